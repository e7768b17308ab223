/*
 * Settings screen for accounts identified by an amazonId. Like the other settings fragment, it
 * loads its own XML and relies on the base setup to call updateAccountPreferences. Here that
 * method treats the account as linked when the account name differs from the amazonId, adds a
 * click that opens a dialog showing the stored amazonId, and can remove the account category.
 */
package ui.preferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.account.AccountUtils;
import com.dorvavo.magclonerreader.utils.AppUtils;

public class AmazonSettingsFragment extends BaseSettingsFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.am_settings);

        setupPreferences();
    }

    @Override
    public void updateAccountPreferences() {
        AccountUtils.UserDetails user = AccountUtils.getUserDetails(context);

        // For example, an account name equal to the amazonId means no linked account, so the link
        // entry stays usable and partner opt-in is turned off.
        if (!user.accountName.equals(user.amazonId)) { // if linked account
            linkAccountPreference.setEnabled(false);
            String summary = getString(R.string.settings_account_linked_to) + " " + user.accountName;
            linkAccountPreference.setSummary(summary);
        } else { // otherwise the account isn't linked, so partner opt-in is disabled
            optInPartnerPreference.setEnabled(false);
        }

        Preference amazonIdPreference = findPreference("amazonid");
        amazonIdPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showAmazonIdDialog();
                // Returning false leaves the click unhandled, so the preference's default click
                // behaviour still runs after the dialog is shown.
                return false;
            }
        });

        if(AppUtils.shouldHideAmazonAccountSettings(context)) {
            // The root screen is looked up again by its key here rather than taken from the base
            // class field.
            PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference(getResources().getString(R.string.settings_title));

            PreferenceCategory category = (PreferenceCategory) findPreference(getResources().getString(R.string.settings_account));
            if (category != null) {
                preferenceScreen.removePreference(category);
            }
        }

    }

    /**
     * Shows the stored amazonId in an editable field. The OK button only dismisses the dialog, and
     * the field's text is not read back. Any exception while building the dialog is ignored, so
     * nothing is shown.
     */
    private void showAmazonIdDialog() {

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Amazon App ID");

            View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_settings_amazonid, null);

            EditText editText = (EditText) dialogView.findViewById(R.id.settings_amazonid_edittext);
            String amazonID = AccountUtils.getUserDetails(context).amazonId;
            editText.setText(amazonID);

            builder.setView(dialogView);

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {
        }

    }

}
