package com.dorvavo.magclonerreader.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.dorvavo.magclonerreader.R;

/**
 * The app's common dialogs. One progress dialog is shown at a time.
 */
public class DialogUtils {

	private static ProgressDialog progressDialog;

	public static void showProgress(Context context) {
		showProgress(context, context.getString(R.string.dialog_loading));
	}

	/** Shows a progress dialog with the message, in place of any shown before. */
	public static void showProgress(Context context, String message) {
		dismissProgress();
		progressDialog = ProgressDialog.show(context, null, message, true, false);
	}

	public static void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}

	private static void showMessage(Context context, int title, int message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	public static void showNoConnectionDialog(Context context) {
		showMessage(context, R.string.dialog_no_connection_title, R.string.dialog_no_connection);
	}

	public static void showIssuesLoadError(Context context) {
		showMessage(context, R.string.dialog_error_title, R.string.dialog_issues_load_error);
	}

	public static void showDeveloperModeDialog(Context context) {
		showMessage(context, R.string.dialog_developer_mode_title, R.string.dialog_developer_mode);
	}

	/** Positive removes the issue's download, negative keeps it. */
	public static void showArchiveDialog(Context context, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context).setMessage(R.string.dialog_archive)
				.setPositiveButton(R.string.dialog_archive_yes, listener)
				.setNegativeButton(android.R.string.cancel, listener).show();
	}

	/** Positive claims the complimentary issue, neutral previews it, negative cancels. */
	public static void showOptionsDialog(Context context, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context).setMessage(R.string.dialog_options)
				.setPositiveButton(R.string.dialog_options_claim, listener)
				.setNeutralButton(R.string.dialog_options_preview, listener)
				.setNegativeButton(android.R.string.cancel, listener).show();
	}

	/** Positive subscribes, negative buys the single issue. */
	public static void showSubscribeOffer(Context context, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context).setMessage(R.string.dialog_subscribe_offer)
				.setPositiveButton(R.string.dialog_subscribe, listener)
				.setNegativeButton(R.string.dialog_buy_issue, listener).show();
	}

	/** Positive uses a subscription issue, neutral buys the issue, negative cancels. */
	public static void showUseSubscriptionOffer(Context context, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context).setMessage(R.string.dialog_use_subscription_offer)
				.setPositiveButton(R.string.dialog_use_subscription, listener)
				.setNeutralButton(R.string.dialog_buy_issue, listener)
				.setNegativeButton(android.R.string.cancel, listener).show();
	}
}
