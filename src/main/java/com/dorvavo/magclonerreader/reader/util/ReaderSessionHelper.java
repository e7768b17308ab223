package com.dorvavo.magclonerreader.reader.util;

import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.dorvavo.magclonerreader.analytics.AnalyticsHelper;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.google.gson.Gson;

/**
 * The reading session: which issue was read last (kept in the default preferences), and the
 * session's analytics.
 */
public class ReaderSessionHelper {

  private static final String LAST_READ_ISSUE_KEY = "prefslastreadissue";

  private final Context context;

  public ReaderSessionHelper(Context context) {
    this.context = context;
  }

  /** Starts reading the issue: it becomes the last read one. */
  public static void begin(Context context, Issue issue) {
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString(LAST_READ_ISSUE_KEY, new Gson().toJson(issue)).commit();
  }

  /** The issue read last, or null. */
  public static Issue getLastReadIssue(Context context) {
    String json =
        PreferenceManager.getDefaultSharedPreferences(context).getString(LAST_READ_ISSUE_KEY, null);
    return json == null ? null : new Gson().fromJson(json, Issue.class);
  }

  /** The reader is shown (again): the session goes to analytics with the orientation read in. */
  public void resumeSession(String issueName, int titleId, Configuration configuration, int issueId,
      boolean custom) {
    String orientation = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        ? "Landscape" : "Portrait";
    AnalyticsHelper.sendEventSafely(context, custom ? "Read Custom Issue" : "Read Issue",
        orientation, issueName + " (" + titleId + "/" + issueId + ")");
  }
}
