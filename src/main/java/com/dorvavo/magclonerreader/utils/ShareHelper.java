/*
 * shareIssue starts the flow, and share builds and launches the chooser once a link is known,
 * running in onPostExecute on the main thread. The cover is written as a JPEG into the share
 * folder and handed over as a content uri, so the receiving app can read it.
 */
package com.dorvavo.magclonerreader.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.downloaders.storage.StorageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import support.UrlShortener;

/**
 * Shares an issue through the apps the user picks: a line of text with the app's (shortened) store
 * link and, when given, the cover.
 */
public class ShareHelper {

	public static void shareIssue(Context context, Issue issue) {
		// A null cover makes share send text only.
		shareIssue(context, issue, null);
	}

	/** The store link is shortened off the main thread; the long one is used when that gives nothing. */
	public static void shareIssue(final Context context, final Issue issue, final Bitmap cover) {
		// The link always points at Google Play, even on Amazon devices, unlike
		// AppUtils.openStorePage.
		final String link = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// Runs on a background thread, so shortening does not block the UI.
				return UrlShortener.shortenUrl(link);
			}

			@Override
			protected void onPostExecute(String shortLink) {
				// TextUtils.isEmpty treats null as empty, so a shortener that returns null also
				// falls back to the long link.
				share(context, issue, cover, TextUtils.isEmpty(shortLink) ? link : shortLink);
			}
		}.execute();
	}

	private static void share(Context context, Issue issue, Bitmap cover, String link) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, issue.TitleName + " - " + issue.Name);
		intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_issue_text, issue.TitleName, issue.Name, link));
		if (cover != null) {
			// The file is named by the issue id, so sharing the same issue again overwrites the
			// earlier file.
			File file = new File(StorageManager.getShareDir(context), "issue-" + issue.Id + ".jpg");
			try {
				FileOutputStream out = new FileOutputStream(file);
				cover.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
				// The authority is the package name plus ".fileprovider", so it must equal the
				// authority of the app's FileProvider declaration.
				Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
				intent.setType("image/jpeg");
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				// Lets the chosen app read the content uri without holding any storage permission
				// itself.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} catch (IOException e) {
				// If the write fails, the intent still goes out as plain text, since the type and
				// stream are set only after the write succeeds.
				Logger.e("ShareHelper", "Cover not shared: " + e);
			}
		}
		Intent chooser = Intent.createChooser(intent, context.getString(R.string.share_issue_title));
		// The context may not be an activity, and starting an activity from one that is not needs
		// a new task.
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}
}
