package com.dorvavo.magclonerreader.analytics;

import android.content.Context;
import android.content.res.Configuration;

import com.google.android.gms.analytics.GoogleAnalytics;

import analytics.AnalyticsTracker;

/**
 * Reports what the user does outside the screens' own tracking: titles opened from a push, the
 * restore of purchases, and sends the queued hits when a screen pauses.
 */
public class PreviewController {

	private static PreviewController instance;

	private final Context context;

	private PreviewController(Context context) {
		this.context = context;
	}

	public static synchronized PreviewController getInstance(Context context) {
		if (instance == null) {
			instance = new PreviewController(context.getApplicationContext());
		}
		return instance;
	}

	/** A title opened from push notification pushId, with the screen's orientation. */
	public void openPushTitle(int titleId, Configuration configuration, int pushId) {
		String orientation = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
		AnalyticsTracker.getInstance(context).trackEvent("Push Notification", "Open Title " + titleId,
				"Push " + pushId + " " + orientation);
	}

	public void onRestorePurchases() {
		AnalyticsTracker.getInstance(context).trackEvent("Purchases", "Restore");
	}

	/** Sends the hits queued so far. */
	public void pause() {
		GoogleAnalytics.getInstance(context).dispatchLocalHits();
	}
}
