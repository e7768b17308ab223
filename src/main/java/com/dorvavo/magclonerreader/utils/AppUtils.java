package com.dorvavo.magclonerreader.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.datamodel.Magazine;

/**
 * The app's flavour and identity, from its resources (values/app_helpers.xml). This build is the
 * multi-title store app.
 */
public class AppUtils {

	private static boolean flag(Context context, int id) {
		return context.getResources().getBoolean(id);
	}

	/** The magazine store (home ActivityPmHome), as opposed to a branded title app. */
	public static boolean isPmBuild(Context context) {
		return flag(context, R.bool.app_oblenex);
	}

	/** Whether the app talks to the live service rather than the test one. */
	public static boolean isStoreApp(Context context) {
		return flag(context, R.bool.app_store);
	}

	public static boolean isSingleTitleApp(Context context) {
		return flag(context, R.bool.app_single_title);
	}

	public static boolean isMultiTitleApp(Context context) {
		return !isSingleTitleApp(context);
	}

	public static boolean isSubscriptionOnlyApp(Context context) {
		return flag(context, R.bool.app_subscription_only);
	}

	public static boolean isProofingApp(Context context) {
		return flag(context, R.bool.app_proofing);
	}

	public static boolean isAutoRenewHidden(Context context) {
		return flag(context, R.bool.app_hide_auto_renew);
	}

	public static boolean hasWelcomeRestriction(Context context) {
		return flag(context, R.bool.app_welcome_restriction);
	}

	public static boolean showIssueTitle(Context context) {
		return flag(context, R.bool.app_show_issue_title);
	}

	public static boolean shouldHideAccountSettings(Context context) {
		return flag(context, R.bool.app_hide_account_settings);
	}

	public static boolean shouldHideAmazonAccountSettings(Context context) {
		return flag(context, R.bool.app_hide_amazon_account_settings);
	}

	/** Subscription SKUs without the package name in front. */
	public static boolean usePlainSubscriptionSkus(Context context) {
		return flag(context, R.bool.app_plain_subscription_skus);
	}

	public static boolean hasSettings(Context context) {
		return flag(context, R.bool.app_settings);
	}

	public static boolean canHideIssues(Context context) {
		return flag(context, R.bool.app_hide_issues);
	}

	/** Builds whose users have paid for every issue: no store, no upsell. */
	public static boolean hasPaidAccess(Context context) {
		return flag(context, R.bool.app_paid_access);
	}

	/** Whether the signed-in user has claimed the complimentary issue of registering. */
	public static boolean hasRegisteredIssue(Context context) {
		return NetworkUtils.getBoolean(context, "prefsregisteredissue");
	}

	/** Both opt-in boxes share the publisher opt-in setting, on until the user turns it off. */
	public static boolean isOptedOut(Context context) {
		return !NetworkUtils.getPrefs(context).getBoolean("optinpublishers", true);
	}

	public static String getTitleId(Context context) {
		return context.getString(R.string.title_id);
	}

	/** The app's own title. */
	public static Magazine getMagazine(Context context) {
		Magazine magazine = new Magazine();
		magazine.TitleId = Integer.parseInt(getTitleId(context));
		magazine.Guid = context.getString(R.string.app_title_guid);
		magazine.Name = context.getString(R.string.app_name);
		return magazine;
	}

	public static void openStoreLink(Context context, String link) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** Opens a store link that tells the store where the user came from. */
	public static void openStoreLinkWithReferrer(Context context, String link, String referrer) {
		openStoreLink(context, link + (link.contains("?") ? "&" : "?") + "referrer=" + Uri.encode("utm_source=" + referrer));
	}

	/** The store's page of an app: Amazon's on Amazon devices, Google Play's elsewhere. */
	public static void openStorePage(Context context, String packageName) {
		if (DeviceUtils.isAmazonDevice(context)) {
			openStoreLink(context, "amzn://apps/android?p=" + packageName);
		} else {
			openStoreLink(context, "market://details?id=" + packageName);
		}
	}
}
