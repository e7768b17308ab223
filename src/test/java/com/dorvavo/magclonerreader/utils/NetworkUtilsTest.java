/*
 * These tests check whether downloads are allowed on the active network type and under the
 * "prefsallowmobiledata" default shared preference. The helper connect() replaces the active
 * network through the Robolectric ConnectivityManager shadow. The preference is then flipped
 * between checks to cover mobile data with and without consent, and Wi-Fi without it.
 */
package com.dorvavo.magclonerreader.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Installs a connected, available NetworkInfo of the given type, with subtype 0, as the active
     * network that the utility will see.
     */
    private void connect(int type) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void downloadsUseMobileDataOnlyWhenTheUserAllowsIt() {
        connect(ConnectivityManager.TYPE_MOBILE);
        // The preference has not been written yet, so a mobile connection is refused.
        assertFalse(NetworkUtils.isDownloadAllowed(context));

        // commit() writes synchronously, so the very next check already reads true.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("prefsallowmobiledata", true).commit();
        assertTrue(NetworkUtils.isDownloadAllowed(context));

        // On Wi-Fi the preference is set back to false, yet downloads are still expected to be
        // allowed.
        connect(ConnectivityManager.TYPE_WIFI);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("prefsallowmobiledata", false).commit();
        assertTrue(NetworkUtils.isDownloadAllowed(context));
    }
}
