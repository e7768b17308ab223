/*
 * Helpers shared by the reader tests. They fetch an issue as the local service lists it for the
 * signed-in user. They download regular or custom issues by running the page downloader on the
 * calling thread. They also take the intent from the newest notification, find page views in the
 * reader's pager, and drive the reader with synthetic taps and swipes. The download helpers expect
 * an Issue returned by issue, since its URL and page count come from the service reply.
 */
package com.dorvavo.magclonerreader.reader;

import static org.robolectric.Shadows.shadowOf;
import static testing.LocalApp.waitFor;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomPage;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomScrollPage;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssues;
import com.dorvavo.magclonerreader.downloaders.issuepage.DownloadRequest;
import com.dorvavo.magclonerreader.downloaders.issuepage.IssuePageDownloader;
import com.dorvavo.magclonerreader.provider.CustomIssueBuilder;
import com.dorvavo.magclonerreader.provider.server.IssueHyperlinksLoader;
import com.dorvavo.magclonerreader.reader.custombuild.CustomPageView;

import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Issues of the local service as a user gets them, downloaded by the app's page downloader; taps
 * and swipes on the reader.
 */
public class ReaderFixture {

  /** The issue as the service lists it for the user. */
  public static Issue issue(Context context, int titleId, int issueId) throws Exception {
    Magazine magazine = new Magazine();
    // The title is built by hand; getIssuesArray copies its fields onto each returned issue, so
    // these values reach the issues.
    magazine.Guid = "title-" + titleId;
    magazine.TitleId = titleId;
    magazine.Name = "Title " + titleId;
    AtomicReference<GetIssues> reply = new AtomicReference<>();
    // No error callback is given, so a failed request never sets reply.
    IssueHyperlinksLoader.getInstance(context).getIssues(context, magazine, reply::set, null, true);
    waitFor(reply::get);
    for (Issue issue : reply.get().getIssuesArray(magazine)) {
      if (issue.Id == issueId) {
        return issue;
      }
    }
    // Returns null when the title lists no issue with that id.
    return null;
  }

  /** Downloads the pages of a regular issue. */
  public static void download(Context context, Issue issue) {
    for (int page = 0; page < issue.NumberOfPages; page++) {
      // Pages are numbered from 0, and each download runs to completion on the calling thread, so
      // the whole issue is on disk when this returns.
      new IssuePageDownloader(context, null, new DownloadRequest(page, issue, null)).run();
    }
  }

  /** Downloads a custom edition: its layout, its pages and their hotspot media. */
  public static CustomIssue downloadCustom(Context context, Issue issue) {
    CustomIssue customIssue = new CustomIssueBuilder(context).build(issue, null, true);
    // Each scroll page is a row holding one or more custom pages; each page is downloaded with its
    // picker so that its hotspot media arrive too.
    for (CustomScrollPage scrollPage : customIssue.scrollPages) {
      for (CustomPage page : scrollPage.customPages) {
        new IssuePageDownloader(context, null,
            new DownloadRequest(page.page, customIssue, page.picker, false)).run();
      }
    }
    return customIssue;
  }

  /** What a tap on the last notification posted starts. */
  public static Intent tapNotification(Context context) throws Exception {
    ShadowNotificationManager notifications =
        shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    // The notification may be posted after this is called, so it waits until at least one exists.
    waitFor(() -> !notifications.getAllNotifications().isEmpty());
    List<Notification> all = notifications.getAllNotifications();
    // The last entry in the list is taken as the newest; the Intent saved in its content
    // PendingIntent is what a tap would start.
    return shadowOf(all.get(all.size() - 1).contentIntent).getSavedIntent();
  }

  /** The page view at the pager position, or null. */
  public static CustomPageView pageAt(ViewPager pager, int position) {
    for (int i = 0; i < pager.getChildCount(); i++) {
      View child = pager.getChildAt(i);
      // A pager child is either the page view itself or a wrapper whose first child is one. Views
      // are matched on pagePosition rather than child index because the pager does not keep its
      // children in position order.
      View page = child instanceof CustomPageView ? child : ((ViewGroup) child).getChildAt(0);
      if (((CustomPageView) page).pagePosition == position) {
        return (CustomPageView) page;
      }
    }
    return null;
  }

  /** Taps the point at the fractions of the row's page at the index. */
  public static void tap(CustomPageView row, int index, float x, float y) {
    ViewGroup pages = (ViewGroup) row.getChildAt(0);
    View page = pages.getChildAt(index);
    // Example: a page 400 wide with its left edge at 200 and x 0.25 gives 200 + 100 = 300. y adds
    // the top offsets of the pages group and the page, then subtracts the row's scroll, so the
    // point is in the row's own coordinates.
    tap(row, page.getLeft() + x * page.getWidth(),
        pages.getTop() + page.getTop() + y * page.getHeight() - row.getScrollY());
  }

  public static void tap(View view, float x, float y) {
    long t = SystemClock.uptimeMillis();
    // A DOWN and an UP at the same point 50 ms apart read as a single tap.
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
  }

  /** A quick swipe from right to left across the view. */
  public static void swipeLeft(View view) {
    long t = SystemClock.uptimeMillis();
    // The swipe runs along the vertical middle of the view.
    float y = view.getHeight() / 2f;
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() * 0.8f, y, 0));
    // Three moves step x to 0.6, 0.4 and 0.2 of the width at 10 ms intervals, so the whole gesture
    // takes 40 ms.
    for (int i = 1; i <= 3; i++) {
      view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
          view.getWidth() * (0.8f - 0.2f * i), y, 0));
    }
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, view.getWidth() * 0.2f, y, 0));
  }
}
