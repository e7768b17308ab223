/*
 * Settings screen for regular accounts. It loads its own preference XML and then lets the base
 * class wire the shared entries; that setup calls updateAccountPreferences, which marks a
 * non-guest account as linked, disables partner opt-in for guests, and drops the account category
 * when the app says to hide it.
 */
package ui.preferences;

import android.os.Bundle;
import android.preference.PreferenceCategory;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.account.AccountUtils;
import com.dorvavo.magclonerreader.utils.AppUtils;

public class AccountSettingsFragment extends BaseSettingsFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.sa_settings);

        setupPreferences();
    }

    @Override
    public void updateAccountPreferences() {
        AccountUtils.UserDetails user = AccountUtils.getUserDetails(context);

        // Any exception while reading the user details is ignored, which leaves these preferences
        // as loaded.
        try {
            if (!user.isGuest) { // if linked account
                linkAccountPreference.setEnabled(false);
                String summary = getString(R.string.settings_account_linked_to) + " " + user.accountName;
                linkAccountPreference.setSummary(summary);
            } else {
                optInPartnerPreference.setEnabled(false);
            }
        } catch (Exception e) {}

        if(AppUtils.shouldHideAccountSettings(context)) {
            PreferenceCategory category = (PreferenceCategory) findPreference(getResources().getString(R.string.settings_account));
            if (category != null) {
                // screen is set by setupPreferences before it calls this method.
                screen.removePreference(category);
            }
        }

    }

}
