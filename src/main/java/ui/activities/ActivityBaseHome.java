/*
 * Abstract base for home screens. It runs an account check whose callbacks drive the abstract
 * content hooks, and supplies a shared search menu, error and help dialogs, and the opening of
 * push notifications. refreshContent sets refreshing and starts AccountChecker.checkAccount. The
 * result arrives in the callback built in onCreate: onContentUnavailable always runs first, and
 * for an already logged-in user onLoadComplete(true, true, null), onContentLoaded and onReady
 * follow in that order. The public flags loading, refreshing and loginSucceeded are shared state
 * that the callbacks set and subclasses can read.
 */
package ui.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

import login.AccountChecker;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.account.AccountUtils;
import com.dorvavo.magclonerreader.analytics.PreviewController;
import com.dorvavo.magclonerreader.downloaders.storage.StorageManager;
import com.dorvavo.magclonerreader.utils.AppUtils;
import com.dorvavo.magclonerreader.utils.DeviceUtils;
import com.dorvavo.magclonerreader.utils.DialogUtils;
import com.dorvavo.magclonerreader.ui.BaseActivity;

import support.FeedbackEmailer;

/** A base home activity that checks the account, loads content and provides search and help. */
public abstract class ActivityBaseHome extends BaseActivity {

    public Context context;
    public final static int MODE_SIGNED_OUT = 0;
    public final static int MODE_SIGNED_IN = 1;
    public boolean loginSucceeded = false;
    public PreviewController dataHelper;
    public boolean loading;
    protected AccountChecker accountChecker;
    /**
     * Starts true and stays true until the account check reports a result; a check that fails
     * leaves it unchanged.
     */
    public boolean refreshing = true;
    public boolean startupCheckPending = true;
    protected MenuItem searchItem;
    protected MenuItem refreshItem;
    public MenuItem menuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        context = this;
        // Reuses the device's PreviewController; handlePushNotification fetches it again rather
        // than using this field.
        dataHelper = DeviceUtils.getPreviewController(context);

        // Callback for the account check
        accountChecker = new AccountChecker(new AccountChecker.Callback() {

            @Override
            public void onFailure(boolean alreadyLoggedIn) {
                DialogUtils.dismissProgress();
            }

            @Override
            public void onResult(boolean alreadyLoggedIn) {

                refreshing = false;
                // Runs before the logged-in branch, so subclasses see content marked unavailable
                // even when it is about to be loaded.
                onContentUnavailable();
                DialogUtils.dismissProgress();

                if (alreadyLoggedIn) {

                    loginSucceeded = true;
                    refreshing = false;
                    loading = false;
                    onLoadComplete(true, true, null);
                    onContentLoaded();
                    onReady();
                } else {

                    loginSucceeded = false;
                }
            }

            @Override
            public void onNoGoogleAccount() {

                // The dialog's OK button finishes this activity, since it goes through
                // showErrorDialog.
                showErrorDialog(R.string.error, R.string.dialog_no_google_account);

            }
        });

        StorageManager.moveExternalCacheFolders(context);
    }

    protected abstract void onContentLoaded();

    protected abstract void onContentUnavailable();

    /**
     * This method is called when the loading of the content (issues) is
     * complete.
     */
    protected abstract void onLoadComplete(Boolean signedIn, Boolean noLogin,
                                           String loadError);

    /**
     * Empty by default; called only after a check finds the user already logged in, once the
     * content hooks have run.
     */
    protected void onReady() {

    }

    protected abstract void onSearch(String query);


    /**
     * Loads content, checks if the user needs to be signed in
     */
    public void refreshContent(boolean showDialog, boolean refresh) {

        // The outcome arrives later through the AccountChecker callback; showDialog is passed to
        // the checker, and invalidateOptionsMenu rebuilds the menu through onCreateOptionsMenu.
        refreshing = true;
        accountChecker.checkAccount(context, showDialog);
        invalidateOptionsMenu();
    }

    // Reload the content when an activity started with request code 0 returns
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any screen started with request code 0 triggers a new account check without a dialog
        // when it returns, whatever its result code; exceptions from the refresh are printed and
        // ignored.
        if (requestCode == 0) {
            try {
                DialogUtils.dismissProgress();
                refreshContent(false, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Alert the user we cant connect
    protected void showNoInternet() {
        showErrorDialog(R.string.toast_no_internet,
                R.string.dialog_startup_no_internet);
    }

    /**
     * Show a warning dialog with customisable message and title resources
     */
    protected void showErrorDialog(int title, int message) {

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setMessage(message);
            // Not cancelable and OK finishes the activity, so every error shown here ends this
            // screen.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityBaseHome.this.finish();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {
            // If the dialog cannot be built or shown, the activity closes at once instead.
            finish();
        }
    }

    // Without stored account details, require an active connection to the
    // internet.
    protected boolean hasAccountDetails() {

        AccountUtils.UserDetails details;
        boolean result = false;
        // A null context returns false without showing anything.
        if (context != null) {
            details = AccountUtils.getUserDetails(context);
            // Stored details allow offline use. For example, an empty email and token with no
            // network give false and show the no-internet dialog, which closes the screen; a
            // stored email passes even when offline.
            if (!details.email.equals("") || !details.authToken.equals("")
                    || DeviceUtils.isNetworkAvailable(context))
                result = true;
            else
                showNoInternet();
        }

        return result;
    }

    // Setup the search and refresh button
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Clears the animation and action view of the refresh item from the previous menu before
        // the items are looked up again, so a rebuilt menu does not keep an old spinner.
        if (refreshItem != null) {
            if (MenuItemCompat.getActionView(refreshItem) != null)
                MenuItemCompat.getActionView(refreshItem).clearAnimation();
            MenuItemCompat.setActionView(refreshItem, null);
        }

        refreshItem = menu.findItem(R.id.menu_refresh);
        searchItem = menu.findItem(R.id.menu_search);

        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        // The search action view may be missing, in which case search setup is skipped; the search
        // item can still be handled in onOptionsItemSelected.
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
        if (searchView != null) {
            searchView.setQueryHint(getString(R.string.search));
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setIconifiedByDefault(true);
            searchView.setFocusable(false);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {

                    // Clearing focus before onSearch hides the keyboard; returning true tells the
                    // SearchView the submit has been handled.
                    searchView.clearFocus();
                    onSearch(query);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean action = false;

        if (item.getItemId() == R.id.menu_search) {
            onSearchRequested();
            action = true;
        } else {
            action = super.onOptionsItemSelected(item);

        }

        return action;
    }

    /**
     * Show a help dialog
     *
     * @param url - The Help & Faqs URL for that device
     */
    protected void showHelpDialog(final String url) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.menu_help_faqs).setItems(R.array.helpdialog,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Item index 0 opens the given URL in a web view and index 1 starts a
                        // feedback email; any other index does nothing.
                        switch (which) {
                            case 0:
                                ActivityWebView.start(context, url);
                                break;
                            case 1:
                                FeedbackEmailer.sendFeedbackEmail(context);
                                break;
                        }

                    }
                });
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Handle opening a push notification
     */
    protected void handlePushNotification() {

        try {
            int pushId = getIntent().getIntExtra(
                    "PushNotificationPlatformId", -1);
            // The extra defaults to -1, meaning the activity was not opened from a push, and
            // nothing happens then; any exception while opening the title is ignored.
            if (pushId != -1) {
                DeviceUtils.getPreviewController(context).openPushTitle(AppUtils.getMagazine(context).TitleId, 
                		getResources().getConfiguration(), pushId);
            }
        } catch (Exception e) {
            // Ignore
        }
    }

}
