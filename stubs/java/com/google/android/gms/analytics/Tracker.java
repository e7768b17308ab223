/*
 * Stand-in for the Google Analytics Tracker (com.google.android.gms.analytics.Tracker of Google
 * Play services). A hit is a map of Measurement Protocol parameters ("&t", "&cd", "&ec", ...).
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

	private final GoogleAnalytics analytics;
	private final String trackingId;

	Tracker(GoogleAnalytics analytics, String trackingId) {
		this.analytics = analytics;
		this.trackingId = trackingId;
	}

	/** Queues the hit with this tracker's id. */
	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(params);
		hit.put("&tid", trackingId);
		analytics.queue(hit);
	}
}
