package com.dorvavo.magclonerreader.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.dorvavo.magclonerreader.account.AccountUtils;
import com.dorvavo.magclonerreader.datamodel.Issue;

import java.io.File;

/**
 * Settings and stored values, all in the default shared preferences (the settings screen's keys).
 */
public class NetworkUtils {

	/** Settings key: download over mobile data as well as Wi-Fi. */
	private static final String ALLOW_MOBILE_DATA_KEY = "prefsallowmobiledata";
	/** Settings key: reopen an issue at the page last read. */
	private static final String RESUME_READING_KEY = "prefsresumereading";

	private static final String STORAGE_LOCATION_KEY = "prefsstoragelocation";
	private static final String LAST_UPDATE_DAY_KEY = "prefslastupdateday";
	private static final String SHOW_ARCHIVED_KEY = "prefsshowarchived";
	private static final String WELCOME_UNLOCKED_KEY = "prefswelcomeunlocked";
	private static final String REGISTER_CARD_SNOOZE_KEY = "prefsregistercardsnoozed";
	private static final String REGISTER_CARD_DISABLED_KEY = "prefsregistercarddisabled";
	private static final String REGISTRATION_ID_KEY = "prefsregistrationid";
	private static final String REGISTERED_VERSION_KEY = "prefsregisteredversion";
	private static final String REGISTRATION_EXPIRY_KEY = "prefsregistrationexpiry";

	protected static SharedPreferences getPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	protected static SharedPreferences.Editor getPrefsEditor(Context context) {
		return getPrefs(context).edit();
	}

	public static boolean getBoolean(Context context, String key) {
		return getPrefs(context).getBoolean(key, false);
	}

	public static void setBoolean(Context context, String key, boolean value) {
		getPrefsEditor(context).putBoolean(key, value).commit();
	}

	/**
	 * The folder issues are stored in: the external files folder unless the user moved it, or the
	 * internal files folder when there is no external storage.
	 */
	public static String getStorageLocation(Context context) {
		String location = getPrefs(context).getString(STORAGE_LOCATION_KEY, null);
		if (location == null) {
			File external = context.getExternalFilesDir(null);
			location = (external != null ? external : context.getFilesDir()).getPath();
		}
		return location;
	}

	public static void setStorageLocation(Context context, String location) {
		getPrefsEditor(context).putString(STORAGE_LOCATION_KEY, location).commit();
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Downloads run on Wi-Fi, and on mobile data only when the user allowed it in the settings.
	 */
	public static boolean isDownloadAllowed(Context context) {
		if (isWifiConnected(context)) {
			return true;
		}
		return DeviceUtils.isNetworkAvailable(context) && getPrefs(context).getBoolean(ALLOW_MOBILE_DATA_KEY, false);
	}

	/** The day (days since 1970) the library was last loaded from the server; 0 if never. */
	public static long getLastUpdateDay(Context context) {
		return getPrefs(context).getLong(LAST_UPDATE_DAY_KEY, 0);
	}

	public static void setLastUpdateDay(Context context, long day) {
		getPrefsEditor(context).putLong(LAST_UPDATE_DAY_KEY, day).commit();
	}

	/** The day a title's issues were last loaded from the server; 0 if never. */
	public static long getLastUpdateDay(Context context, int titleId) {
		return getPrefs(context).getLong(LAST_UPDATE_DAY_KEY + "_" + titleId, 0);
	}

	public static void setLastUpdateDay(Context context, long day, int titleId) {
		getPrefsEditor(context).putLong(LAST_UPDATE_DAY_KEY + "_" + titleId, day).commit();
	}

	public static void setShowArchived(Context context, boolean show) {
		setBoolean(context, SHOW_ARCHIVED_KEY, show);
	}

	/** Whether lists show hidden titles as well; false until the user chooses "view archived". */
	public static boolean getShowArchived(Context context) {
		return getBoolean(context, SHOW_ARCHIVED_KEY);
	}

	public static boolean isWelcomeUnlocked(Context context) {
		return getBoolean(context, WELCOME_UNLOCKED_KEY);
	}

	/** Both opt-ins, under the keys of the settings screen's check boxes. */
	public static void saveOptIns(Context context, boolean optIn, boolean partnerOptIn) {
		getPrefsEditor(context).putBoolean("optinpublishers", optIn).putBoolean("optinpartner", partnerOptIn).commit();
	}

	/** Hides the registration card until the next day. */
	public static void snoozeRegisterCard(Context context) {
		getPrefsEditor(context).putLong(REGISTER_CARD_SNOOZE_KEY, System.currentTimeMillis() / DateUtils.DAY_IN_MILLIS).commit();
	}

	public static void disableRegisterCard(Context context) {
		setBoolean(context, REGISTER_CARD_DISABLED_KEY, true);
	}

	/** Whether the reader reopens issues at the bookmarked page. */
	public static boolean shouldResumeReading(Context context) {
		return getPrefs(context).getBoolean(RESUME_READING_KEY, true);
	}

	/** The page position last read in the issue (or its custom edition); 0 if none. */
	public static int getBookmarkPage(Context context, Issue issue, boolean custom) {
		return getPrefs(context).getInt(bookmarkKey(issue, custom), 0);
	}

	public static void saveBookmarkPage(Context context, Issue issue, int position, boolean custom) {
		getPrefsEditor(context).putInt(bookmarkKey(issue, custom), position).commit();
	}

	private static String bookmarkKey(Issue issue, boolean custom) {
		return "prefsbookmark_" + (custom ? "custom_" : "") + issue.Id;
	}

	public static String getUserId(Context context) {
		return AccountUtils.getUserDetails(context).userId;
	}

	public static String getUserToken(Context context) {
		return AccountUtils.getUserDetails(context).authToken;
	}

	/** The push registration id; "" when there is none. */
	public static String getRegistrationId(Context context) {
		return getPrefs(context).getString(REGISTRATION_ID_KEY, "");
	}

	public static void saveRegistrationId(Context context, String registrationId) {
		getPrefsEditor(context).putString(REGISTRATION_ID_KEY, registrationId).commit();
	}

	/** The app version the push id was registered with; Integer.MIN_VALUE when none. */
	public static int getRegisteredAppVersion(Context context) {
		return getPrefs(context).getInt(REGISTERED_VERSION_KEY, Integer.MIN_VALUE);
	}

	public static void saveRegisteredAppVersion(Context context, int version) {
		getPrefsEditor(context).putInt(REGISTERED_VERSION_KEY, version).commit();
	}

	/** When the push registration expires (ms since 1970); -1 when there is none. */
	public static long getRegistrationExpiry(Context context) {
		return getPrefs(context).getLong(REGISTRATION_EXPIRY_KEY, -1);
	}

	public static void saveRegistrationExpiry(Context context, long expiry) {
		getPrefsEditor(context).putLong(REGISTRATION_EXPIRY_KEY, expiry).commit();
	}
}
