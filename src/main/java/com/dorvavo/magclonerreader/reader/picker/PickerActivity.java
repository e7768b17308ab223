/*
 * Shows a gallery hotspot's images in a pager built in code, one image per swipe. start puts the
 * issue as a parcelable, the picker as Gson JSON, the start index and the full-screen flag into
 * the intent, and onCreate reads them back under the same keys. Each page decodes the image's
 * cache file if it exists, or else asks ImageLoader for the image's OriginalPath. A page is
 * removed from the container when the pager drops it.
 */
package com.dorvavo.magclonerreader.reader.picker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.datamodel.v5.IssueGalleryImage;
import com.dorvavo.magclonerreader.downloaders.BitmapDecoder;
import com.dorvavo.magclonerreader.downloaders.ImageLoader;
import com.dorvavo.magclonerreader.downloaders.images.GalleryImageUtils;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.dorvavo.magclonerreader.utils.DeviceUtils;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;

/**
 * The images of a gallery hotspot, one per swipe: from the gallery cache the download filled,
 * else from the service.
 */
public class PickerActivity extends BaseActivity {

  /** Opens the gallery at the image index; fullScreen hides the action bar. */
  public static void start(Context context, Issue issue, Picker picker, int index,
      boolean fullScreen, View view) {
    Intent intent = new Intent(context, PickerActivity.class);
    intent.putExtra("issueobject", issue);
    // The picker travels as JSON text and is parsed back with Gson in onCreate.
    intent.putExtra("picker", new Gson().toJson(picker));
    intent.putExtra("index", index);
    intent.putExtra("fullscreen", fullScreen);
    // With a view, the transition bundle made from it animates the gallery in from that view.
    // Without one, the activity starts plainly.
    if (view != null) {
      context.startActivity(intent, DeviceUtils.makeTransitionBundle(view));
    } else {
      context.startActivity(intent);
    }
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Picker picker = new Gson().fromJson(getIntent().getStringExtra("picker"), Picker.class);
    Issue issue = getIntent().getParcelableExtra("issueobject");
    final ArrayList<IssueGalleryImage> images = picker.ListIssueGalleryImageAppData;

    ViewPager pager = new ViewPager(this);
    pager.setBackgroundColor(getResources().getColor(R.color.reader_background));
    pager.setAdapter(new PagerAdapter() {
      @Override public int getCount() {
        return images.size();
      }

      @Override public Object instantiateItem(ViewGroup container, int position) {
        ImageView image = new ImageView(PickerActivity.this);
        // Whether this cache file exists decides the source, the disk or the service.
        File cached = GalleryImageUtils.getCacheFile(PickerActivity.this, images.get(position));
        if (cached.exists()) {
          image.setImageBitmap(new BitmapDecoder().loadBitmap(cached, 1));
        } else {
          ImageLoader.getInstance(PickerActivity.this, 1, false)
              .loadImage(images.get(position).OriginalPath, image);
        }
        container.addView(image);
        // The view itself is the page's key, which isViewFromObject compares by identity.
        return image;
      }

      @Override public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
      }

      @Override public boolean isViewFromObject(View view, Object object) {
        return view == object;
      }
    });
    // ViewPager keeps the index within 0 to getCount() - 1.
    pager.setCurrentItem(getIntent().getIntExtra("index", 0));
    setContentView(pager);

    // Full screen hides the action bar. Otherwise the bar shows the picker's name with the issue's
    // name under it.
    if (getIntent().getBooleanExtra("fullscreen", false)) {
      getSupportActionBar().hide();
    } else {
      getSupportActionBar().setTitle(picker.Name);
      getSupportActionBar().setSubtitle(issue.Name);
    }
  }
}
