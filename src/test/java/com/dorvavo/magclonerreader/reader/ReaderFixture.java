package com.dorvavo.magclonerreader.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dorvavo.magclonerreader.account.AccountUtils;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomPage;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomScrollPage;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssues;
import com.dorvavo.magclonerreader.datamodel.v5.GetLogin;
import com.dorvavo.magclonerreader.downloaders.ImageLoader;
import com.dorvavo.magclonerreader.downloaders.issuepage.DownloadNotifier;
import com.dorvavo.magclonerreader.downloaders.issuepage.DownloadRequest;
import com.dorvavo.magclonerreader.downloaders.issuepage.IssuePageDownloader;
import com.dorvavo.magclonerreader.network.request.CachingApiClient;
import com.dorvavo.magclonerreader.provider.CustomIssueBuilder;
import com.dorvavo.magclonerreader.provider.server.IssueHyperlinksLoader;
import com.dorvavo.magclonerreader.reader.custombuild.CustomPageView;

import localservice.MagazineService;

import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Issues of the local service as a user gets them, downloaded by the app's page downloader; taps
 * and swipes on the reader.
 */
public class ReaderFixture {

  /** Starts the service, points the app at it and signs the user in (1: the reader, who owns 1011 and 1033). */
  public static void startService(Context context, int user) throws Exception {
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString(CachingApiClient.HOST_SETTING, MagazineService.start(0)).commit();
    ReflectionHelpers.setStaticField(IssueHyperlinksLoader.class, "sInstance", null);
    ReflectionHelpers.setStaticField(ImageLoader.class, "instance", null);
    ReflectionHelpers.setStaticField(DownloadNotifier.class, "instance", null);
    GetLogin login = new GetLogin();
    login.value = new GetLogin.LoginValue();
    login.value.UserGuid = "0f8c2d6e-4b1a-4c3e-9a51-00000000000" + user;
    AccountUtils.storeLogin(context, login);
  }

  /** The issue as the service lists it for the user. */
  public static Issue issue(Context context, int titleId, int issueId) {
    Magazine magazine = new Magazine();
    magazine.Guid = "title-" + titleId;
    magazine.TitleId = titleId;
    magazine.Name = "Title " + titleId;
    AtomicReference<GetIssues> reply = new AtomicReference<>();
    IssueHyperlinksLoader.getInstance(context).getIssues(context, magazine, reply::set, null, true);
    waitFor(() -> reply.get() != null);
    for (Issue issue : reply.get().getIssuesArray(magazine)) {
      if (issue.Id == issueId) {
        return issue;
      }
    }
    return null;
  }

  /** Downloads the pages of a regular issue. */
  public static void download(Context context, Issue issue) {
    for (int page = 0; page < issue.NumberOfPages; page++) {
      new IssuePageDownloader(context, null, new DownloadRequest(page, issue, null)).run();
    }
  }

  /** Downloads a custom edition: its layout, its pages and their hotspot media. */
  public static CustomIssue downloadCustom(Context context, Issue issue) {
    CustomIssue customIssue = new CustomIssueBuilder(context).build(issue, null, true);
    for (CustomScrollPage scrollPage : customIssue.scrollPages) {
      for (CustomPage page : scrollPage.customPages) {
        new IssuePageDownloader(context, null,
            new DownloadRequest(page.page, customIssue, page.picker, false)).run();
      }
    }
    return customIssue;
  }

  /** What a tap on the last notification posted starts. */
  public static Intent tapNotification(Context context) {
    ShadowNotificationManager notifications =
        shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    waitFor(() -> !notifications.getAllNotifications().isEmpty());
    List<Notification> all = notifications.getAllNotifications();
    return shadowOf(all.get(all.size() - 1).contentIntent).getSavedIntent();
  }

  /** Runs the main looper until done, for up to 5 s. */
  public static void waitFor(BooleanSupplier done) {
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /** The page view at the pager position, or null. */
  public static CustomPageView pageAt(ViewPager pager, int position) {
    for (int i = 0; i < pager.getChildCount(); i++) {
      View child = pager.getChildAt(i);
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
    tap(row, page.getLeft() + x * page.getWidth(),
        pages.getTop() + page.getTop() + y * page.getHeight() - row.getScrollY());
  }

  public static void tap(View view, float x, float y) {
    long t = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
  }

  /** A quick swipe from right to left across the view. */
  public static void swipeLeft(View view) {
    long t = SystemClock.uptimeMillis();
    float y = view.getHeight() / 2f;
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() * 0.8f, y, 0));
    for (int i = 1; i <= 3; i++) {
      view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
          view.getWidth() * (0.8f - 0.2f * i), y, 0));
    }
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, view.getWidth() * 0.2f, y, 0));
  }
}
