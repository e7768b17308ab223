package com.dorvavo.magclonerreader.reader.storage;

import android.content.Context;

import com.dorvavo.magclonerreader.analytics.AnalyticsHelper;
import com.dorvavo.magclonerreader.datamodel.Issue;

/**
 * Sends the pages read to analytics.
 */
public class PageViewTracker {

  /** Pages are page numbers; a change to the same page is not sent. */
  public static void trackPageChange(Context context, int oldPage, int newPage, Issue issue,
      boolean custom) {
    if (oldPage != newPage) {
      AnalyticsHelper.sendEventSafely(context, custom ? "Custom Page View" : "Page View",
          issue.TitleName + " - " + issue.Name, String.valueOf(newPage));
    }
  }
}
