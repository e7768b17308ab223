package com.dorvavo.magclonerreader.analytics;

import android.content.Context;

import com.dorvavo.magclonerreader.utils.Logger;

import analytics.AnalyticsTracker;

/**
 * Analytics calls that never throw into the screen that makes them.
 */
public class AnalyticsHelper {

	public static void sendEventSafely(Context context, String category, String action, String label) {
		try {
			AnalyticsTracker.getInstance(context).trackEvent(category, action, label);
		} catch (Exception e) {
			Logger.e("AnalyticsHelper", "Event not sent: " + e);
		}
	}

	/** A screen view; newSession starts a new analytics session. */
	public static void sendScreenView(Context context, String screenName, boolean newSession) {
		try {
			AnalyticsTracker.getInstance(context).trackScreen(screenName, newSession);
		} catch (Exception e) {
			Logger.e("AnalyticsHelper", "Screen view not sent: " + e);
		}
	}
}
