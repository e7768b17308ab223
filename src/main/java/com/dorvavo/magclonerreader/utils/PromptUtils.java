package com.dorvavo.magclonerreader.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.downloaders.IssueDownloadService2;
import com.dorvavo.magclonerreader.reader.ReadMagazine;
import com.dorvavo.magclonerreader.reader.custombuild.ReadMagazineCustom;

import analytics.AnalyticsTracker;

/**
 * Opening an owned issue, and the prompts around it.
 */
public class PromptUtils {

	/**
	 * Opens the issue in the reader, a custom-only issue in the custom one. When a download service
	 * is given and a print issue is not fully on disk, its download starts too. source names the
	 * screen, for analytics.
	 */
	public static void openIssue(Context context, Issue issue, IssueDownloadService2 service, View view, String source) {
		AnalyticsTracker.getInstance(context).trackEvent("Open Issue", source, issue.Name);
		if (service != null && !issue.CustomOnly && DownloadUtils.getDownloadProgress(context, issue) < 100 && !service.isDownloading(issue.Id)) {
			service.startIssueDownload(issue, false, 0);
		}
		Intent intent = new Intent(context, issue.CustomOnly ? ReadMagazineCustom.class : ReadMagazine.class);
		intent.putExtra("issueobject", issue);
		if (view != null) {
			context.startActivity(intent, DeviceUtils.makeTransitionBundle(view));
		} else {
			context.startActivity(intent);
		}
	}

	/** Tells that the issue is in the library; positive reads it now. */
	public static void showAddToLibraryPrompt(final Context context, final Issue issue, final IssueDownloadService2 service, final String source) {
		new AlertDialog.Builder(context).setTitle(R.string.prompt_added_to_library_title)
				.setMessage(context.getString(R.string.prompt_added_to_library, issue.Name))
				.setPositiveButton(R.string.prompt_read_now, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openIssue(context, issue, service, null, source);
					}
				})
				.setNegativeButton(R.string.prompt_later, null).show();
	}

	/** Which edition to download: item 0 the custom (phone) edition, item 1 the print edition. */
	public static void showCustomDownloadDialog(Context context, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context).setTitle(R.string.prompt_custom_download_title)
				.setItems(R.array.prompt_custom_download_items, listener).show();
	}
}
