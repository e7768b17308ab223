/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics.GoogleAnalytics of Google Play
 * services), which no registry serves. Only the members the app calls. Hits are queued in memory
 * and written to the log on dispatch; while the app is opted out no hit is kept.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private final List<Map<String, String>> pendingHits = new ArrayList<Map<String, String>>();
	private boolean appOptOut;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public synchronized void setAppOptOut(boolean optOut) {
		appOptOut = optOut;
		if (optOut) {
			pendingHits.clear();
		}
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(this, trackingId);
	}

	synchronized void queue(Map<String, String> hit) {
		if (!appOptOut) {
			pendingHits.add(hit);
		}
	}

	/** Sends the queued hits: here, writes them to the log. */
	public synchronized void dispatchLocalHits() {
		for (Map<String, String> hit : pendingHits) {
			Log.i("GoogleAnalytics", hit.toString());
		}
		pendingHits.clear();
	}
}
