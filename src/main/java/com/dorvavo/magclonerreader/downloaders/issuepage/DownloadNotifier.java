/*
 * Posts and updates the app's download notifications: one progress notification per issue while
 * pages download and a completed one when it finishes. A single shared instance keeps one
 * DownloadNotification per plain or custom issue, each with its own id, and reuses that record for
 * later updates. The first progress update builds the notification, which is posted from the cover
 * loader's callback. Later updates rebuild it from the kept builder with the new percentage. The
 * completed notification replaces the progress one under the same id, and clearAll cancels every
 * notification the app has posted.
 */
package com.dorvavo.magclonerreader.downloaders.issuepage;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.downloaders.IssueDownloadService2;
import com.dorvavo.magclonerreader.downloaders.ImageLoader;
import com.dorvavo.magclonerreader.utils.DownloadUtils;
import com.dorvavo.magclonerreader.reader.ReadMagazine;
import com.dorvavo.magclonerreader.reader.custombuild.ReadMagazineCustom;

import java.util.ArrayList;

public class DownloadNotifier {

    /**
     * Channel that every notification here is posted on; it is created with low importance on API
     * 26 and later.
     */
    private static final String CHANNEL_ID = "downloads";
    private static DownloadNotifier instance;
    /**
     * Static id counter; the first id is 1, and ids also serve as PendingIntent request codes.
     */
    private static int notificationCounter = 0;
    /**
     * One entry per issue object; nothing here removes entries, so an issue keeps its id for as
     * long as the singleton lives.
     */
    private ArrayList<DownloadNotification> notifications = new ArrayList<>();
    private NotificationManager manager;

    /**
     * The first caller's context supplies the manager and creates the notification channel (API
     * 26+). Constructing the singleton cancels every notification this app has posted.
     */
    private DownloadNotifier(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.download_channel), NotificationManager.IMPORTANCE_LOW));
        }
        clearAll(context);
    }

    public static DownloadNotifier getInstance(Context context) {
        if (instance == null)
            instance = new DownloadNotifier(context);

        return instance;
    }

    /**
     * Tapping opens ReadMagazine with the issue, and the action button sends ACTION_CANCEL_ISSUE
     * to IssueDownloadService2.
     */
    private void buildIssueNotification(final DownloadNotification notification, final Context context, Issue issue, int progress) {
        Intent resultIntent = new Intent(context, ReadMagazine.class);
        resultIntent.putExtra("issueobject", issue);

        Intent cancelIntent = new Intent(context, IssueDownloadService2.class);
        cancelIntent.setAction(IssueDownloadService2.ACTION_CANCEL_ISSUE);

        postNotification(notification, context, issue, resultIntent, progress, cancelIntent);
    }

    /**
     * Tapping relaunches the app through its launcher intent rather than a reader, and the cancel
     * action uses ACTION_CANCEL_CUSTOM_ISSUE.
     */
    private void buildCustomNotification(final DownloadNotification notification, final Context context, CustomIssue customIssue, int progress) {
        final PackageManager pm = context.getPackageManager();
        final Intent resultIntent = pm.getLaunchIntentForPackage(context.getPackageName());
        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        Intent cancelIntent = new Intent(context, IssueDownloadService2.class);
        cancelIntent.setAction(IssueDownloadService2.ACTION_CANCEL_CUSTOM_ISSUE);
        postNotification(notification, context, customIssue.issue, resultIntent, progress, cancelIntent);

    }

    /**
     * Rebuilds the notification from scratch: the old one is cancelled, a new builder replaces the
     * kept one, and notify runs only inside the cover loader callback. Until then
     * notification.notification stays null, so further progress updates come back through here.
     * Failures are printed, not thrown.
     */
    private void postNotification(final DownloadNotification notification, final Context context, final Issue issue, Intent resultIntent, int progress, Intent stopDownloadIntent) {
        try {
            manager.cancel(notification.id);
        } catch (Exception ignore) {}

        try {
            if (notification.notification != null) {
                updateNotificationProgress(notification, progress, context);
            }

            notification.notification = null;
            notification.builder = null;

            String title = issue.TitleName + " | " + issue.Name;

            // Ongoing keeps the user from dismissing it during the download; the bar runs from 0
            // to 100, so progress is taken as a percentage.
            notification.builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(title)
                    .setContentText(context.getString(R.string.downloading))
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setAutoCancel(true)
                    .setProgress(100, progress, false)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setLocalOnly(true)
                    .setColor(context.getResources().getColor(R.color.notification_color))
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setCategory(Notification.CATEGORY_PROGRESS);

            // With the notification id as request code and FLAG_CANCEL_CURRENT, each issue gets
            // its own tap intent, which replaces the earlier one for the same id.
            PendingIntent contentIntent = PendingIntent.getActivity(context, notification.id, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Request code 0 means every notification of one kind shares the same cancel
            // PendingIntent. The issue-specific data is therefore not carried.
            PendingIntent cancelIntent = PendingIntent.getService(context, 0, stopDownloadIntent, PendingIntent.FLAG_IMMUTABLE);

            notification.builder.addAction(R.drawable.ic_cancel, context.getString(R.string.cancel), cancelIntent);
            notification.builder.setContentIntent(contentIntent);

            // The callback keeps the bitmap so later progress updates need not load it again, then
            // posts under the same id.
            ImageLoader.getInstance(context, 1, false).load(issue.getLowCoverUrl(), new ImageLoader.LoadCallback() {
                @Override
                public void onLoaded(Bitmap bitmap) {
                    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notification.largeIcon = bitmap;

                    if (notification.largeIcon != null)
                        notification.builder.setLargeIcon(notification.largeIcon);

                    notification.notification = notification.builder.build();

                    mNotificationManager.notify(notification.id, notification.notification);
                }
            });
        } catch ( Exception ex ){
            ex.printStackTrace();
        }
    }


    /**
     * Acts only on a notification already built and posted. It moves the progress bar, tries again
     * for a cover if none is kept, rebuilds and reposts under the same id.
     */
    private void updateNotificationProgress(DownloadNotification notification, int progress, Context context) {
        try {
            if (notification.notification != null && notification.builder != null) {
                notification.builder.setProgress(100, progress, false);

                if (notification.largeIcon == null) {
                    notification.largeIcon = loadLargeIcon(context, notification);

                    if (notification.largeIcon != null)
                        notification.builder.setLargeIcon(notification.largeIcon);
                }

                notification.notification = notification.builder.build();
                manager.notify(notification.id, notification.notification);
            }

        } catch ( Exception ex ){
            ex.printStackTrace();
        }


    }

    private Bitmap loadLargeIcon(Context context, DownloadNotification notification) {
        // Uses the two-argument load, which returns the bitmap directly rather than through a
        // callback. The cover is the first page's low-res image, taken from the plain issue if
        // set, else from the custom one.
        ImageLoader loader = ImageLoader.getInstance(context, 1, false);
        String url = "";
        if (notification.issue != null) {
            url = notification.issue.Url + "low/" + DownloadUtils.getPageFileName(0);
        } else if (notification.customIssue != null) {
            url = notification.customIssue.issue.Url + "low/" + DownloadUtils.getPageFileName(0);
        }
        return loader.load(url, "low");
    }

    public void showCompletedCustomIssue(Context context, CustomIssue customIssue) {
        if (customIssue != null) {
            DownloadNotification notification = findOrCreateCustomNotification(customIssue);

            Intent resultIntent = new Intent(context, ReadMagazineCustom.class);
            resultIntent.putExtra("issueobject", customIssue.issue);
            postCompletedNotification(notification, context, customIssue.issue.Name, customIssue.issue.TitleName, customIssue.issue.Url, resultIntent);
        }
    }

    public void showCompletedIssue(Context context, Issue issue) {
        if (issue != null) {
            DownloadNotification notification = findOrCreateNotification(issue);

            Intent resultIntent = new Intent(context, ReadMagazine.class);
            resultIntent.putExtra("issueobject", issue);

            postCompletedNotification(notification, context, issue.Name, issue.TitleName, issue.Url, resultIntent);
        }
    }

    /**
     * Cancels the progress notification under this id and builds a plain one with no progress bar
     * and no ongoing flag, so the user can swipe it away or tap it.
     */
    private void postCompletedNotification(final DownloadNotification notification, final Context context, String issueName, String magazineName, String issueUrl, Intent resultIntent) {
        try {
            manager.cancel(notification.id);
        } catch (Exception ignore) {}

        String title = magazineName + " | " + issueName;

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(context.getString(R.string.download_complete))
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setLocalOnly(true)
                .setPriority(Notification.PRIORITY_DEFAULT);


        loadLargeIcon(context, notification);

        PendingIntent contentIntent = PendingIntent.getActivity(context, notification.id, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.setContentIntent(contentIntent);

        // Plain and custom issues both post here, with the first low-res page under issueUrl as cover.
        if (issueUrl != null) {
            // notify runs only in this callback, so a null issueUrl posts nothing; a null bitmap
            // still posts, just without a large icon.
            ImageLoader.getInstance(context, 1, false).load(issueUrl + "low/" + DownloadUtils.getPageFileName(0), new ImageLoader.LoadCallback() {
                @Override
                public void onLoaded(Bitmap bitmap) {
                    if (bitmap != null)
                        builder.setLargeIcon(bitmap);

                    notification.notification = builder.build();
                    manager.notify(notification.id, notification.notification);
                }
            });
        }

    }

    /**
     * The manager is refreshed from the given context first. cancelAll removes every notification
     * of the app, completed ones included, while the kept entries and their ids stay.
     */
    public void clearAll(Context context) {
        if (manager != null) {
            manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancelAll();
        }
    }

    /**
     * The first call for an issue builds and posts; once a notification exists, later calls only
     * update its progress.
     */
    public synchronized void updateIssueProgress(Context context, Issue issue, int progress) {
        if (issue != null) {
            DownloadNotification notification = findOrCreateNotification(issue);

            if (notification.notification != null) {
                updateNotificationProgress(notification, progress, context);
            } else {
                buildIssueNotification(notification, context, issue, progress);
            }
        }
    }

    public synchronized void updateCustomIssueProgress(Context context, CustomIssue customIssue, int progress) {
        if (customIssue != null) {
            DownloadNotification notification = findOrCreateCustomNotification(customIssue);

            if (notification.notification != null) {
                updateNotificationProgress(notification, progress, context);
            } else {
                buildCustomNotification(notification, context, customIssue, progress);
            }
        }
    }

    /**
     * Matches by object reference, so an equal but distinct Issue object gets a new entry and id.
     */
    private DownloadNotification findOrCreateNotification(Issue issue) {
        for (DownloadNotification notification : notifications) {
            if (notification.issue == issue) {
                return notification;
            }
        }

        DownloadNotification notification = new DownloadNotification(nextId(), issue);
        notifications.add(notification);
        return notification;
    }

    /**
     * Entries for plain issues have a null customIssue, and the caught NullPointerException skips
     * them. Matching uses the wrapped Issue reference, so two CustomIssue objects around one Issue
     * share an entry.
     */
    private DownloadNotification findOrCreateCustomNotification(CustomIssue customIssue) {

        for (DownloadNotification notification : notifications) {
            try {
                if (notification.customIssue.issue == customIssue.issue) {
                    return notification;
                }
            } catch (NullPointerException npe) {
                //not a custom issue notification, skip it
            }
        }

        DownloadNotification notification = new DownloadNotification(nextId(), customIssue);
        notifications.add(notification);
        return notification;
    }

    /**
     * Synchronized on the single instance, so concurrent callers get distinct ids.
     */
    private synchronized int nextId() {
        return ++notificationCounter;
    }

    /**
     * Per-issue record; each constructor sets only one of issue and customIssue. notification
     * stays null until the first post, and the update methods use that to choose between building
     * and updating.
     */
    private class DownloadNotification {
        public int id;
        public Notification notification;
        public NotificationCompat.Builder builder;
        public Issue issue;
        public CustomIssue customIssue;
        public Bitmap largeIcon;

        public DownloadNotification(int id, Issue issue) {
            this.id = id;
            this.issue = issue;
        }

        public DownloadNotification(int id, CustomIssue customIssue) {
            this.id = id;
            this.customIssue = customIssue;
        }


    }

}
