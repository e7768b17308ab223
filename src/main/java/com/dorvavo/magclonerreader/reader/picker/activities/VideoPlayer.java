/*
 * Plays a video hotspot in a VideoView with media controls. play picks the source: the file named
 * after the link in the issue's video folder if it exists, or else the link itself. It sends that
 * as the intent's data, with a start position in milliseconds, and onCreate seeks there and starts
 * playback.
 */
package com.dorvavo.magclonerreader.reader.picker.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.utils.DownloadUtils;

import java.io.File;

/**
 * Plays a video hotspot full screen: the copy the download saved in the issue's video folder,
 * else the video's address.
 */
public class VideoPlayer extends Activity {

  /** position: where to start, in milliseconds. */
  public static void play(Context context, Issue issue, Picker picker, int position) {
    File file = new File(DownloadUtils.getIssuePath(context, issue) + "video/"
        + DownloadUtils.getFileName(picker.Hyperlink));
    Intent intent = new Intent(context, VideoPlayer.class);
    // A saved copy plays from disk; without one, the hyperlink is parsed as the stream's address.
    intent.setData(file.exists() ? Uri.fromFile(file) : Uri.parse(picker.Hyperlink));
    intent.putExtra("position", position);
    context.startActivity(intent);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    VideoView video = new VideoView(this);
    video.setMediaController(new MediaController(this));
    video.setVideoURI(getIntent().getData());
    // The seek comes before start so playback begins at the given position. BaseReader passes 0,
    // the start.
    video.seekTo(getIntent().getIntExtra("position", 0));
    setContentView(video);
    video.start();
  }
}
