package com.dorvavo.magclonerreader.reader.base;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.datamodel.Bookmark;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomPage;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomScrollPage;
import com.dorvavo.magclonerreader.downloaders.BitmapDecoder;
import com.dorvavo.magclonerreader.downloaders.ImageLoader;
import com.dorvavo.magclonerreader.model.BookmarkDatabase;
import com.dorvavo.magclonerreader.network.image.RequestLoader;
import com.dorvavo.magclonerreader.reader.picker.PickerActivity;
import com.dorvavo.magclonerreader.reader.picker.activities.VideoPlayer;
import com.dorvavo.magclonerreader.reader.storage.PageNavigator;
import com.dorvavo.magclonerreader.reader.util.ReaderSessionHelper;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.dorvavo.magclonerreader.utils.DownloadUtils;
import com.dorvavo.magclonerreader.utils.Logger;
import com.dorvavo.magclonerreader.utils.ShareHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import ui.adapters.BookmarkListAdapter;

/**
 * The reader screen (layout y): a pager with one screen per row of customIssue, a strip of
 * thumbnails and a seek bar under it, the reader menu, and what hotspots do. Subclasses set issue
 * and customIssue in onCreate and fill the pager in setupLayout, which runs once the pager has its
 * size. Page files are the custom edition's unless getPageFile and getPageUrl say otherwise.
 */
public abstract class BaseReader extends BaseActivity implements PageNavigator {
  protected Issue issue;
  protected CustomIssue customIssue;
  protected Context context;
  protected ViewPager viewPager;
  protected RecyclerView thumbnailList;
  protected SeekBar seekBar;
  /** The pager position shown. */
  protected int currentPosition;
  protected final PageHelper pageHelper = new PageHelper();
  protected ReaderSessionHelper sessionTracker;

  private View controls;
  private final BitmapDecoder decoder = new BitmapDecoder();
  private MediaPlayer audio;
  private Picker audioPicker;
  private int audioPosition;

  /** Fills the pager; runs after onCreate, once the pager is laid out. */
  protected abstract void setupLayout();

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    context = this;
    sessionTracker = new ReaderSessionHelper(this);
  }

  @Override public void onContentChanged() {
    super.onContentChanged();
    viewPager = findViewById(R.id.reader_pager);
    controls = findViewById(R.id.reader_controls);
    thumbnailList = findViewById(R.id.reader_thumbnails);
    thumbnailList.setLayoutManager(
        new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
    seekBar = findViewById(R.id.reader_seek_bar);
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        if (fromUser) {
          viewPager.setCurrentItem(progress, false);
        }
      }

      @Override public void onStartTrackingTouch(SeekBar bar) {
      }

      @Override public void onStopTrackingTouch(SeekBar bar) {
      }
    });
  }

  @Override protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // Posted, so the pager has its size (page margins are computed from it)
    if (customIssue != null) {
      viewPager.post(this::setupLayout);
    }
  }

  protected void setupActionBar() {
    ActionBar actionBar = getSupportActionBar();
    actionBar.setTitle(issue.Name);
    actionBar.setSubtitle(issue.TitleName);
    actionBar.setDisplayHomeAsUpEnabled(true);
  }

  /** The page number a pager position starts with. */
  protected int getPageNumber(int position) {
    return customIssue.scrollPages.get(position).customPages.get(0).page;
  }

  /** Shows the first screen that holds the page number. */
  protected void scrollToPage(int page) {
    for (int position = 0; position < customIssue.scrollPages.size(); position++) {
      for (CustomPage customPage : customIssue.scrollPages.get(position).customPages) {
        if (customPage.page == page) {
          viewPager.setCurrentItem(position);
          return;
        }
      }
    }
  }

  /** A page's stored file, or its small copy when low. */
  protected File getPageFile(int page, boolean low) {
    return new File(DownloadUtils.getIssuePath(context, issue) + (low ? "custom/low/" : "custom/")
        + DownloadUtils.customPageFileName(page));
  }

  /** Where a page is served (the service keeps no small copies of custom pages). */
  protected String getPageUrl(int page, boolean low) {
    return issue.Url + "custom/" + DownloadUtils.customPageFileName(page);
  }

  /**
   * Shows a page from its file; a missing small copy is made from the page. A page not on disk
   * yet comes from the service, and the returned request can cancel that.
   */
  @Override public RequestLoader.ImageRequest loadPage(int page, boolean low, ImageView view) {
    File file = getPageFile(page, low);
    int sample = 1;
    if (low && !file.exists()) {
      file = getPageFile(page, false);
      sample = 4;
    }
    if (file.exists()) {
      view.setImageBitmap(decoder.loadBitmap(file, sample));
      return null;
    }
    return ImageLoader.getInstance(context, 1, false).loadImage(getPageUrl(page, low), view);
  }

  /** A tap outside the hotspots shows or hides the action bar, thumbnails and seek bar. */
  @Override public void dispatchTouch(MotionEvent event, int viewWidth, int viewHeight) {
    if (controls.getVisibility() == View.VISIBLE) {
      controls.setVisibility(View.GONE);
      getSupportActionBar().hide();
    } else {
      controls.setVisibility(View.VISIBLE);
      getSupportActionBar().show();
    }
  }

  /** A tap on the outer tenth of either side turns the page; true when it did. */
  protected boolean handleTouchEvent(MotionEvent event, int viewWidth, int viewHeight) {
    if (event.getX() < viewWidth / 10f) {
      viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
      return true;
    } else if (event.getX() > viewWidth * 9 / 10f) {
      viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
      return true;
    }
    return false;
  }

  /** Whether an overlay hotspot is shown. */
  protected boolean hasOverlayOpen() {
    for (CustomScrollPage scrollPage : customIssue.scrollPages) {
      for (CustomPage customPage : scrollPage.customPages) {
        for (Picker picker : customPage.picker) {
          if (picker.isHotSpotVisible) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Does what a hotspot links to: a page (Name holds its number), a video, a gallery (index: the
   * image to open at) or audio, which a second tap pauses.
   */
  @Override public void handlePicker(Picker picker, int index, View v) {
    switch (picker.LinkTypeId) {
      case 2:
        scrollToPage(Integer.parseInt(picker.Name.replaceAll("\\D+", "")));
        break;
      case 4:
      case 16:
        VideoPlayer.play(context, issue, picker, 0);
        break;
      case 8:
      case 512:
        PickerActivity.start(context, issue, picker, index, false, v);
        break;
      case 256:
        playAudio(picker);
        break;
    }
  }

  private void playAudio(Picker picker) {
    if (audio != null && audioPicker == picker) {
      if (audio.isPlaying()) {
        audio.pause();
      } else {
        audio.start();
      }
      return;
    }
    stopPage(audioPosition);
    File file = new File(DownloadUtils.getIssuePath(context, issue) + "audio/"
        + DownloadUtils.getFileName(picker.Hyperlink));
    audio = new MediaPlayer();
    audioPicker = picker;
    audioPosition = viewPager.getCurrentItem();
    try {
      audio.setDataSource(file.exists() ? file.getPath() : picker.Hyperlink);
      audio.setOnPreparedListener(MediaPlayer::start);
      audio.prepareAsync();
    } catch (IOException e) {
      Logger.e("BaseReader", "Audio not played: " + e);
    }
  }

  /** Leaving a page pauses the audio started on it. */
  protected void leavePage(int position) {
    if (audio != null && audioPosition == position && audio.isPlaying()) {
      audio.pause();
    }
  }

  /** Ends the audio started on the page. */
  protected void stopPage(int position) {
    if (audio != null && audioPosition == position) {
      audio.release();
      audio = null;
    }
  }

  /**
   * Puts the hotspots on the pages, each on the first page with its page number. Hotspots are for
   * owned issues only.
   */
  protected void setHyperlinks(ArrayList<Picker> pickers) {
    if (issue.PricingTier != 0) {
      return;
    }
    for (CustomScrollPage scrollPage : customIssue.scrollPages) {
      for (CustomPage customPage : scrollPage.customPages) {
        customPage.picker.clear();
      }
    }
    for (Picker picker : pickers) {
      search:
      for (CustomScrollPage scrollPage : customIssue.scrollPages) {
        for (CustomPage customPage : scrollPage.customPages) {
          if (customPage.page == picker.PageNumber) {
            customPage.picker.add(picker);
            break search;
          }
        }
      }
    }
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.reader, menu);
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == android.R.id.home) {
      finish();
    } else if (id == R.id.ao) {
      int page = getPageNumber(viewPager.getCurrentItem());
      BookmarkDatabase db = new BookmarkDatabase(context).open();
      db.insertBookmark(issue.TitleGuid, issue.TitleName, issue.Guid, issue.Name, page,
          getString(R.string.page) + " " + (page + 1), new Magazine(issue).getLowCoverUrl(),
          issue.Url);
      db.close();
      Toast.makeText(context, R.string.reader_bookmark_added, Toast.LENGTH_SHORT).show();
    } else if (id == R.id.an) {
      BookmarkDatabase db = new BookmarkDatabase(context).open();
      db.deleteBookmark(issue.Guid, getPageNumber(viewPager.getCurrentItem()));
      db.close();
      Toast.makeText(context, R.string.reader_bookmark_removed, Toast.LENGTH_SHORT).show();
    } else if (id == R.id.aq) {
      showBookmarks();
    } else if (id == R.id.ax) {
      File page = getPageFile(getPageNumber(viewPager.getCurrentItem()), false);
      ShareHelper.shareIssue(context, issue, decoder.loadBitmap(page, 1));
    } else if (id == R.id.ar) {
      viewPager.setCurrentItem(0);
    } else if (id == R.id.aw) {
      ShareHelper.shareIssue(context, issue);
    } else {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  /** The issue's bookmarks; a tap shows the page. */
  private void showBookmarks() {
    BookmarkDatabase db = new BookmarkDatabase(context).open();
    final ArrayList<Bookmark> bookmarks = db.getBookmarks(issue.Guid);
    db.close();
    if (bookmarks.isEmpty()) {
      Toast.makeText(context, R.string.reader_no_bookmarks, Toast.LENGTH_SHORT).show();
      return;
    }
    new AlertDialog.Builder(context).setTitle(R.string.reader_bookmarks)
        .setAdapter(new BookmarkListAdapter(context, bookmarks, issue.TitleId + "/" + issue.Id),
            (dialog, which) -> scrollToPage(bookmarks.get(which).page))
        .show();
  }

  /** Keeps the seek bar and the thumbnails at the pager's position. */
  protected class PageHelper {

    public void attach(ViewPager pager) {
      pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
        @Override public void onPageSelected(int position) {
          seekBar.setProgress(position);
          thumbnailList.scrollToPosition(position);
        }
      });
    }

    public void showPage(int position) {
      viewPager.setCurrentItem(position, false);
      seekBar.setProgress(position);
      thumbnailList.scrollToPosition(position);
    }
  }
}
