/*
 * Builds and shows the per-issue popup menu, offering archive, hide, unhide and download, and
 * carries out the chosen action. Which items are visible depends on whether hiding is allowed, the
 * issue's flag in ArchiveManager, its download progress and whether the download service is
 * already busy with its id. Archiving cancels any download through the service, then runs
 * DownloadUtils.archiveDownloadedIssue on an AsyncTask and reports the result through
 * IssueMenuCallback. Hide and unhide only change ArchiveManager state and notify the callback.
 */
package ui.issuemenu;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.downloaders.IssueDownloadService2;
import com.dorvavo.magclonerreader.provider.CustomIssueBuilder;
import com.dorvavo.magclonerreader.utils.AppUtils;
import com.dorvavo.magclonerreader.utils.DialogUtils;
import com.dorvavo.magclonerreader.utils.DownloadUtils;
import com.dorvavo.magclonerreader.utils.PromptUtils;

import storage.ArchiveManager;

public class IssueMenu {

    public static void showIssueMenu(final Context context, final Issue issue, Magazine magazine, View issueView, final IssueDownloadService2 service, final IssueMenuCallback callback) {

        // Built once up front, for custom issues only, so both the progress check and the custom
        // download dialog use the same object.
        final CustomIssue customIssue = issue.Custom ? new CustomIssueBuilder(context).build(issue, magazine, false) : null;

        // The popup is anchored to the tapped issue's view.
        PopupMenu popup = new PopupMenu(context, issueView);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Archiving asks for confirmation first. The positive button archives, and any
                // other button dismisses the dialog.
                if (item.getItemId() == R.id.menu_archive) {
                    DialogUtils.showArchiveDialog(context, new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                IssueMenu.archiveIssue(context, issue, service, callback);
                            } else {
                                dialog.dismiss();
                            }
                        }
                    });
                } else if (item.getItemId() == R.id.menu_hide) {
                    ArchiveManager.addArchivedIssue(context, issue);
                    callback.onVisibilityChanged();
                    // Hide and unhide report the click as consumed. Archive and download fall
                    // through to the final return false.
                    return true;
                } else if (item.getItemId() == R.id.menu_unhide) {
                    ArchiveManager.removeArchivedIssue(context, issue);
                    callback.onVisibilityChanged();
                    return true;
                } else if (item.getItemId() == R.id.menu_download) {
                    if (!issue.Custom) {
                        downloadIssue(issue, service);
                    } else {
                        // In the choice dialog, 0 downloads the custom build and 1 downloads the
                        // plain issue. Any other value does nothing.
                        PromptUtils.showCustomDownloadDialog(context, new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        downloadCustomIssue(customIssue, service);
                                        break;
                                    case 1:
                                        downloadIssue(issue, service);
                                        break;
                                }
                            }
                        });

                    }
                }
                return false;
            }
        });
        popup.inflate(R.menu.popup_library_issues);
        // When hiding is allowed, exactly one of hide and unhide is visible, chosen by the issue's
        // current archived flag.
        if (AppUtils.canHideIssues(context)) {
            boolean isHidden = ArchiveManager.isIssueArchived(context, issue);
            popup.getMenu().findItem(R.id.menu_hide).setVisible(!isHidden);
            popup.getMenu().findItem(R.id.menu_unhide).setVisible(isHidden);
        } else {
            popup.getMenu().findItem(R.id.menu_hide).setVisible(false);
            popup.getMenu().findItem(R.id.menu_unhide).setVisible(false);
        }

        // Archive
        int percentDownloaded = DownloadUtils.getDownloadProgress(context, issue);
        // Custom issues fall back to the custom build's progress when the plain issue shows none.
        // For example, plain 0 and custom 40 gives 40, which shows both archive and download.
        if (percentDownloaded == 0 && issue.Custom) {
            percentDownloaded = DownloadUtils.getDownloadProgress(context, customIssue);
        }

        // Archive is offered for any progress above 0, including a partial download.
        popup.getMenu().findItem(R.id.menu_archive).setVisible(percentDownloaded > 0);

        // Downloading
        popup.getMenu().findItem(R.id.menu_download).setVisible(percentDownloaded < 100);
        // With a null service the busy check is skipped, so download can still appear, but both
        // download helpers do nothing without a service.
        if (service != null) {
            // Download is also hidden while either the service or its custom issue downloader is
            // already downloading this issue id.
            if (service.isDownloading(issue.Id) ||
                    service.getCustomIssueDownloader().isIssueActive(issue.Id)) {
                popup.getMenu().findItem(R.id.menu_download).setVisible(false);
            }
        }
        popup.show();
    }

    /**
     * Calls removeIssue first so an active download of this issue is cancelled before archiving. A
     * null service throws NullPointerException, which is caught and printed, and archiving still
     * goes ahead.
     */
    public static void archiveIssue(Context context, Issue issue, IssueDownloadService2 service, IssueMenuCallback callback) {
        try {
            // Cancel the download if it's downloading
            service.removeIssue(issue);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // Archive the downloaded product.
        ArchiveTask task = new ArchiveTask(context, issue, callback);
        task.execute();
    }


    /**
     * Skips the request when there is no service or this issue id is already downloading.
     */
    private static void downloadIssue(Issue issue, IssueDownloadService2 service) {
        if (service != null && !service.isDownloading(issue.Id)) {
            service.startIssueDownload(issue, false, 0);
        }
    }

    /**
     * Requires both the service and its custom downloader, and skips the request if that
     * downloader already has this issue id active.
     */
    private static void downloadCustomIssue(CustomIssue customIssue, IssueDownloadService2 service) {
        if (service != null && service.getCustomIssueDownloader() != null &&
                !service.getCustomIssueDownloader().isIssueActive(customIssue.issue.Id)) {

            service.getCustomIssueDownloader().startIssue(customIssue, false);

        }
    }

    /**
     * Runs the archive step off the main thread and delivers the result back on the main thread
     * through onPostExecute.
     */
    private static class ArchiveTask extends AsyncTask<Void, Void, Boolean> {

        private final Context context;
        private final IssueMenuCallback callback;
        private Issue issue;

        public ArchiveTask(Context context, Issue issue, IssueMenuCallback callback) {
            this.issue = issue;
            this.context = context;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            return DownloadUtils.archiveDownloadedIssue(context, issue);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showResult(result);
        }

        /**
         * true calls onArchived with the issue, while false only shows an error toast, so the
         * callback hears nothing on failure.
         */
        protected void showResult(Boolean result) {
            if (result) {
                callback.onArchived(issue);
            } else {
                Toast.makeText(context, R.string.library_archive_error, Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Implemented by the screen that hosts the menu, so it can refresh after hide, unhide or a
     * successful archive.
     */
    public interface IssueMenuCallback {
        public void onVisibilityChanged();

        public void onArchived(Issue i);
    }
}
