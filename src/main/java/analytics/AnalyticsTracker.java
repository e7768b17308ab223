/*
 * Builds Google Analytics hits as raw parameter maps and sends them through one tracker shared by
 * the whole process. getInstance creates that instance once from the application context, and the
 * constructor applies the analytics setting as the opt-out only at that moment. Every public track
 * method ends in trackScreen, trackEvent or trackTiming. Each of those starts from hit(type) and
 * adds Measurement Protocol keys before calling send.
 */
package analytics;

import android.content.Context;
import android.preference.PreferenceManager;

import com.dorvavo.magclonerreader.R;
import com.amazon.inapp.purchasing.Receipt;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends screens, events and timings to Google Analytics. The user's choice in the settings
 * ("prefsenableanalytics", on by default) is applied as the app opt-out.
 */
public class AnalyticsTracker {

	private static AnalyticsTracker instance;

	private final Tracker tracker;

	private AnalyticsTracker(Context context) {
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
		// The opt-out is the inverse of the setting; with no stored value the setting reads true,
		// so tracking is on.
		analytics.setAppOptOut(!PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("prefsenableanalytics", true));
		tracker = analytics.newTracker(context.getString(R.string.app_ga_tracking_id));
	}

	public static synchronized AnalyticsTracker getInstance(Context context) {
		if (instance == null) {
			// Using the application context keeps the cached instance from holding on to an
			// Activity.
			instance = new AnalyticsTracker(context.getApplicationContext());
		}
		return instance;
	}

	public void trackScreen(String screenName) {
		trackScreen(screenName, false);
	}

	/** A screen view; newSession starts a new analytics session with it. */
	public void trackScreen(String screenName, boolean newSession) {
		Map<String, String> hit = hit("screenview");
		hit.put("&cd", screenName);
		if (newSession) {
			// A "start" session control makes this screen view open a new session.
			hit.put("&sc", "start");
		}
		tracker.send(hit);
	}

	/** A screen about one title. */
	public void trackMagazine(String screenName, Magazine magazine) {
		// For example, "Reader" and a title named "Golf" give the screen name "Reader - Golf".
		trackScreen(screenName + " - " + magazine.getName());
	}

	public void trackEvent(String category, String action) {
		trackEvent(category, action, null);
	}

	public void trackEvent(String category, String action, String label) {
		Map<String, String> hit = hit("event");
		hit.put("&ec", category);
		hit.put("&ea", action);
		// A null label leaves the key out instead of sending an empty one.
		if (label != null) {
			hit.put("&el", label);
		}
		tracker.send(hit);
	}

	/** How long a server call took, in milliseconds. */
	public void trackTiming(long milliseconds, String name) {
		trackTiming(milliseconds, name, null);
	}

	public void trackTiming(long milliseconds, String name, String label) {
		Map<String, String> hit = hit("timing");
		hit.put("&utc", "Server");
		hit.put("&utv", name);
		// The duration is sent as decimal text; for example, 1500 ms becomes "1500".
		hit.put("&utt", String.valueOf(milliseconds));
		if (label != null) {
			hit.put("&utl", label);
		}
		tracker.send(hit);
	}

	public void trackRegistration() {
		trackEvent("Account", "Register");
	}

	public void trackLogin() {
		trackEvent("Account", "Login");
	}

	public void trackRateApp() {
		trackEvent("Settings", "Rate App");
	}

	/** A subscription bought through Amazon. */
	public void trackSubscriptionPurchase(Receipt receipt) {
		trackEvent("Purchase", "Subscription", receipt.getSku());
	}

	/** An issue bought through Amazon. */
	public void trackIssuePurchase(Issue issue, Receipt receipt) {
		// The label joins the SKU and the issue name with one space.
		trackEvent("Purchase", "Issue", receipt.getSku() + " " + issue.Name);
	}

	/**
	 * Each hit gets a fresh map, so parameters from one send never carry into the next.
	 */
	private static Map<String, String> hit(String type) {
		Map<String, String> hit = new HashMap<String, String>();
		hit.put("&t", type);
		return hit;
	}
}
