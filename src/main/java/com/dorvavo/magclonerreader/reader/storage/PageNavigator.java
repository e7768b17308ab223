package com.dorvavo.magclonerreader.reader.storage;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.network.image.RequestLoader;

/**
 * What a page view asks of its reader: its images, and what to do with taps.
 */
public interface PageNavigator {

  /**
   * Shows a page in the view: its stored file (low: the small copy), else the served image; the
   * request of a served image, or null.
   */
  RequestLoader.ImageRequest loadPage(int page, boolean low, ImageView view);

  /** A tap on a hotspot. */
  void handlePicker(Picker picker, int index, View v);

  /** A tap on the page outside the hotspots; the size is the tapped view's. */
  void dispatchTouch(MotionEvent event, int viewWidth, int viewHeight);
}
