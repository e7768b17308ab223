package support;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvavo.magclonerreader.utils.NetworkUtils;

/**
 * getPrefs and getPrefsEditor are inherited from NetworkUtils.
 */
public class PreferenceFlags extends NetworkUtils {

	private static final String NAV_DRAWER_PREF_KEY = "prefsshouldshownavdrawer";
	private static final String ANIMATE_SPECIALS_PREF_KEY = "prefsshouldanimatespecials";

	// read the nav drawer flag (true until first read), and then clear it
	public static boolean consumeShouldShowNavDrawer(Context appContext) {
		// get the current flag's value
		SharedPreferences sharedPref = getPrefs(appContext);
		// The default is true, so the very first call returns true and every later call returns
		// false.
		boolean shouldShow = sharedPref.getBoolean(NAV_DRAWER_PREF_KEY, true);

		// then clear the flag
		SharedPreferences.Editor edit = getPrefsEditor(appContext);
		edit.putBoolean(NAV_DRAWER_PREF_KEY, false);
		// commit before returning, so an immediate second call already sees false.
		edit.commit();

		return shouldShow;
	}

	// read the specials animation flag (true until first read), and then clear it
	public static boolean consumeShouldAnimateSpecials(Context appContext) {
		// get the current flag's value
		SharedPreferences sharedPref = getPrefs(appContext);
		boolean shouldAnimate = sharedPref.getBoolean(ANIMATE_SPECIALS_PREF_KEY, true);

		// then clear the flag
		SharedPreferences.Editor edit = getPrefsEditor(appContext);
		edit.putBoolean(ANIMATE_SPECIALS_PREF_KEY, false);
		edit.commit();

		return shouldAnimate;
	}

}
