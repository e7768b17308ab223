/*
 * Reduces the device configuration's orientation to a two-value enum for the reader.
 */
package com.dorvavo.magclonerreader.reader.util;

import android.content.Context;
import android.content.res.Configuration;

/**
 * The screen's current orientation.
 */
public class ScreenOrientation {

  public enum Orientation {
    PORTRAIT, LANDSCAPE
  }

  public static Orientation getOrientation(Context context) {
    // Any value other than landscape, including undefined or square, yields PORTRAIT.
    return context.getResources().getConfiguration().orientation
        == Configuration.ORIENTATION_LANDSCAPE ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
  }
}
