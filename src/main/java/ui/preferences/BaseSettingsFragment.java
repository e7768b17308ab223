/*
 * Shared base for the settings screens. Subclasses load their preference XML in onCreate and then
 * call setupPreferences, which needs those preferences already present. Setup attaches click and
 * change handlers to the common entries, calls the subclass's updateAccountPreferences, configures
 * the storage location entry and removes the developer category. Changes to either opt-in checkbox
 * set settingsChanged, and onPause then sends both current opt-in states to the magazine service.
 * Storage moves run from the choice dialog through moveStorage to StorageManager, with a progress
 * dialog shown for the move.
 */
package ui.preferences;

import analytics.AnalyticsTracker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.axelspringer.lossimsrevista.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.dorvavo.magclonerreader.downloaders.storage.StorageManager;
import com.dorvavo.magclonerreader.downloaders.storage.StorageMounts;
import com.dorvavo.magclonerreader.utils.AppUtils;
import com.dorvavo.magclonerreader.utils.DialogUtils;
import com.dorvavo.magclonerreader.utils.Logger;
import com.dorvavo.magclonerreader.utils.NetworkUtils;

import java.util.ArrayList;

import app.remote.MagazineServiceClient;
import ui.activities.ActivityAbout;
import ui.popups.PopupLoginRegister;

public abstract class BaseSettingsFragment extends PreferenceFragment {

    /**
     * The hosting activity, set in onCreate; the handlers and the subclasses use it after that
     * point.
     */
    protected Context context;

    /**
     * Set by the two opt-in listeners and checked in onPause to decide whether to send the opt-in
     * state to the service.
     */
    protected boolean settingsChanged = false;
    /**
     * Root screen found in setupPreferences. Subclasses remove categories from it, so they can use
     * it only after setup has set it.
     */
    protected PreferenceScreen screen;
    private PreferenceCategory developerCategory;
    /**
     * Mount root paths from StorageMounts; mount i appears as item i + 1 in the storage dialog.
     */
    private ArrayList<String> storageMounts;
    protected CheckBoxPreference optInPublishersPreference;
    protected CheckBoxPreference optInPartnerPreference;
    protected Preference linkAccountPreference;
    private static final String TERMS_URL = "http://www.reader.example/terms.aspx";
    private static final String PRIVACY_URL = "http://www.reader.example/privacy.aspx";
    private Toast toast;
    private static final int DEFAULT_VALUE = 7;
    private int selectedStorage = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
    }

    /**
     * Must run after the preference XML is loaded. Most lookups here are used without a null
     * check; only the analytics, rate and category lookups are checked.
     */
    protected void setupPreferences() {

        screen = (PreferenceScreen) findPreference(getResources().getString(R.string.settings_title));
        developerCategory = (PreferenceCategory) findPreference(getResources().getString(R.string.settings_developer_options));

        Preference opensource = findPreference("opensource");
        opensource.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(context, ActivityAbout.class);
                startActivity(i);
                return true;
            }
        });

        Preference terms = findPreference("tos");
        terms.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent tos = new Intent(Intent.ACTION_VIEW);
                tos.setData(Uri.parse(TERMS_URL));
                startActivity(tos);
                return true;
            }
        });

        Preference privacy = findPreference("privacy");
        privacy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent privacy = new Intent(Intent.ACTION_VIEW);
                privacy.setData(Uri.parse(PRIVACY_URL));
                startActivity(privacy);
                return true;
            }
        });

        Preference about = findPreference("about");
        about.setSummary("4.10.7");

        final CheckBoxPreference developerMode = (CheckBoxPreference) findPreference("prefsdevelopermode");
        developerMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The listener runs before the new value is stored, so isChecked still gives the
                // old state and the dialog shows only when developer mode is being turned on.
                // Returning true accepts the change.
                if (!developerMode.isChecked()) {
                    DialogUtils.showDeveloperModeDialog(context);
                }

                return true;
            }
        });

        linkAccountPreference = findPreference("linkaccount");
        linkAccountPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                PopupLoginRegister.show(getActivity());
                return true;
            }
        });

        optInPublishersPreference = (CheckBoxPreference) findPreference("optinpublishers");
        optInPartnerPreference = (CheckBoxPreference) findPreference("optinpartner");

        // Both opt-in listeners only flag the change. The server call waits until onPause, so
        // several toggles result in one request.
        optInPublishersPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {

                settingsChanged = true;

                return true;
            }
        });

        optInPartnerPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {

                settingsChanged = true;

                return true;
            }
        });

        final CheckBoxPreference analytics = (CheckBoxPreference) findPreference("prefsenableanalytics");
        if(analytics != null) {
            analytics.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {

                    // The new value is the checkbox state, so checking the box gives
                    // setAppOptOut(false) and unchecking it opts the app out.
                    GoogleAnalytics.getInstance(context).setAppOptOut(!(Boolean) o);

                    return true;
                }
            });
        }

        // Runs after linkAccountPreference and both opt-in fields are assigned, because the
        // subclass overrides enable or disable them.
        updateAccountPreferences();

        Preference rate = findPreference("rate");
        if (rate != null) {
            rate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                   AppUtils.openStorePage(context, context.getPackageName());
                    AnalyticsTracker.getInstance(context).trackRateApp();
                    return true;
                }
            });
        }

        setupStorageLocation();
        // The developer category is removed on every setup, so its entries are never shown from
        // this screen.
        removeDeveloperOptions();

    }

    abstract public void updateAccountPreferences();

    private void clearPending() {

    }

    private void removeDeveloperOptions() {
        screen.removePreference(developerCategory);
    }

    /**
     * With at least one mount, the summary says internal when the issue directory equals the
     * external files root, and external otherwise. With no mounts, the entry is removed from the
     * general category.
     */
    private void setupStorageLocation() {

        Preference pref = findPreference("storagelocation");

        storageMounts = StorageMounts.getMounts();

        if (storageMounts != null && !storageMounts.isEmpty()) {
            String current = StorageManager.getIssueDir(context).getPath();
            String external = StorageManager.getExternalFilesRoot(context).getPath();
            if (current.equals(external)) {
                pref.setSummary(R.string.prefs_storage_location_internal);
            } else {
                pref.setSummary(R.string.prefs_storage_location_external);
            }

            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showStorageDialog();
                    return true;
                }
            });
        } else {
            // storage not available, so remove preference
            PreferenceCategory category = (PreferenceCategory) findPreference("general_category");
            if (category != null) {
                category.removePreference(pref);
            }
        }

    }

    protected void showStorageDialog() {
        // There is one item more than there are mounts, and the first item stands for the external
        // files root. With two mounts the items read internal, external and external 2.
        String[] items = new String[storageMounts.size() + 1];

        for (int i = 0; i < storageMounts.size() + 1; i++) {
            if (i == 0) {
                items[i] = getString(R.string.prefs_storage_location_internal);
            } else if (i == 1) {
                items[i] = getString(R.string.prefs_storage_location_external);
            } else {
                items[i] = getString(R.string.prefs_storage_location_external) + " " + i;
            }
        }

        int currentSelected = 0;
        // The first mount whose path begins the issue directory is preselected as item i + 1; if
        // none matches, item 0 stays selected.
        for (int i = 0; i < storageMounts.size(); i++) {
            if (StorageManager.getIssueDir(getActivity()).getPath() != null && StorageManager.getIssueDir(getActivity()).getPath().startsWith(storageMounts.get(i))) {
                currentSelected = i + 1;
                break;
            }
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.prefs_storage_location_choose)
                .setSingleChoiceItems(items, currentSelected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        DialogUtils.showProgress(context, getString(R.string.prefs_storage_moving_data));
                        // Item 0 maps to index -1, which moveStorage treats as the external files
                        // root; item k maps to mount k - 1.
                        moveStorage(storageMounts, which - 1);
                        // Refreshes the summary and click handler right after the move is
                        // requested.
                        setupStorageLocation();

                        dialog.dismiss();

                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * An index below 0 selects the external files root. The progress dialog is closed when nothing
     * moves, or by the move listener's complete or error callback.
     */
    public void moveStorage(ArrayList<String> mounts, int which) {

        String location;
        if (which > -1) {
            location = mounts.get(which);
        } else {
            location = StorageManager.getExternalFilesRoot(context).getPath();
        }

        String current = StorageManager.getIssueDir(context).getPath();

        // A mount holds the issues in its app data folder, below its root.
        if ((current + "/").startsWith(location + "/")) {
            Logger.log("Settings", "storage location hasn't changed");
            DialogUtils.dismissProgress();
        } else {
            Logger.log("Settings", "moving to: " + location);
            StorageManager.moveStorage(context, location, new StorageManager.StorageMoveListener() {
                @Override
                public void onMoveStarted(int totalNumber) {

                }

                @Override
                public void onMoveProgress(int moved) {

                }

                @Override
                public void onMoveComplete() {
                    DialogUtils.dismissProgress();
                }

                @Override
                public void onMoveError(Exception e) {
                    DialogUtils.dismissProgress();
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if(settingsChanged) {
            // Sends the registration id with both checkbox states. Any failure is only printed, so
            // the server keeps whatever choice it last received.
            try {
                MagazineServiceClient client = MagazineServiceClient.getInstance(context);
                client.optInUser(
                        context,
                        NetworkUtils.getRegistrationId(context),
                        optInPublishersPreference.isChecked(),
                        optInPartnerPreference.isChecked());
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


}
