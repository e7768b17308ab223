/*
 * Wires a DrawerLayout side drawer to the support action bar and sends its buttons to navigation,
 * dialogs, settings and a help page. setup must run first, because it looks up and caches the
 * views, builds the ActionBarDrawerToggle and attaches every click listener, and the other methods
 * use those fields. Clicks on home, library and bookmarks go through onClick to the
 * NavigationListener in the protected listener field, which subclasses assign. Voucher also uses
 * that listener, while the other buttons act on the activity directly. Every drawer button logs an
 * analytics event and then closes the drawer. The remaining public methods give the activity's
 * menu and configuration callbacks access to the toggle and the drawer state.
 */
package ui.drawer;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.account.AccountUtils;
import com.dorvavo.magclonerreader.analytics.AnalyticsHelper;
import com.dorvavo.magclonerreader.utils.AppUtils;
import com.dorvavo.magclonerreader.utils.DeviceUtils;
import com.dorvavo.magclonerreader.ui.BaseActivity;

import ui.activities.ActivityBrandedHome;
import ui.dialogs.RestoreDialog;
import ui.dialogs.WebUtils;
import ui.popups.PopupLoginRegister;
import ui.preferences.SettingsActivity;

/**
 * Class to encapsulate the ActionBarDrawerToggle set up
 */
public abstract class NavigationDrawer implements View.OnClickListener {

    /**
     * Destinations passed to selectNav and NavigationListener. Only HOME, LIBRARY and BOOKMARKS
     * change button highlighting in selectNav, and CLOSED_DRAWER is sent to ActivityBrandedHome
     * when the drawer closes.
     */
    public enum NavItem {
        HOME, LIBRARY, ON_DEVICE, BOOKMARKS, VOUCHER, SETTINGS, HELP, PRINT_SUB, LOGIN, RESTORE, CLOSED_DRAWER, OTHER
    }

    /**
     * Set in setup and used for colour resources, analytics events and login checks, so it is null
     * until setup runs.
     */
    protected Context context;
    /**
     * Not assigned in this class; subclasses such as PublisherDrawer set it in their constructor.
     * The voucher button and the three navigation buttons call it.
     */
    protected NavigationListener listener;
    private ActionBarDrawerToggle drawerToggle;
    private LinearLayout drawerContainer;
    protected DrawerLayout drawerLayout;
    private Button homeButton;
    private Button libraryButton;
    private Button bookmarksButton;
    private Button loginButton;
    private ActionBar actionBar;

    protected int position;

    /**
     * Passed to RestoreDialog when restore is clicked. It stays false unless a subclass sets it,
     * and PublisherDrawer sets it from an asynchronous response.
     */
    protected boolean hasPrintSub;

    /**
     * All views are found by id on the activity, so its content view must already hold the drawer
     * layout and buttons. loginButton is assigned further down but before the drawer can open,
     * which the toggle's onDrawerOpened relies on. The closing selectNav call needs the buttons
     * and actionBar to be set already. savedInstanceState is not read here.
     */
    public void setup(Bundle savedInstanceState, final BaseActivity activity, final Context context) {
        this.context = context;
        actionBar = activity.getSupportActionBar();
        drawerContainer = (LinearLayout) activity.findViewById(R.id.left_drawer);
        drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        drawerToggle = new ActionBarDrawerToggle(
                activity,                  /* host Activity */
                drawerLayout,         /* DrawerLayout object */
                R.string.drawer_open,  /* "open drawer" description for accessibility */
                R.string.drawer_close  /* "close drawer" description for accessibility */
        ) {
            // Invalidating the options menu makes it rebuild, so it can reflect the closed drawer.
            // Only an ActivityBrandedHome host is also told about the close, as CLOSED_DRAWER.
            public void onDrawerClosed(View drawer) {
                super.onDrawerClosed(drawer);
                activity.supportInvalidateOptionsMenu();
                if (activity instanceof ActivityBrandedHome) {
                    ((ActivityBrandedHome) activity).selectNav(NavItem.CLOSED_DRAWER);
                }
            }

            // Login availability is checked again on every open, so the login button follows the
            // current account state rather than the state at setup.
            public void onDrawerOpened(View drawer) {
                super.onDrawerOpened(drawer);
                activity.supportInvalidateOptionsMenu();
                if(AccountUtils.isLoginEnabled(context)){
                    loginButton.setVisibility(View.VISIBLE);
                }else{
                    loginButton.setVisibility(View.GONE);
                }
            }
        };

        // DrawerLayout keeps a single listener, so the toggle replaces any listener set earlier.
        drawerLayout.setDrawerListener(drawerToggle);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        homeButton = ((Button) (activity.findViewById(R.id.drawer_button_home)));
        libraryButton = ((Button) (activity.findViewById(R.id.drawer_button_library)));
        bookmarksButton = ((Button) (activity.findViewById(R.id.drawer_button_bookmarks)));

        homeButton.setOnClickListener(this);
        libraryButton.setOnClickListener(this);
        bookmarksButton.setOnClickListener(this);

        // The login button's visibility is set in three places: at the end of setup, on each
        // drawer open, and in this click handler.
        loginButton = (Button) activity.findViewById(R.id.drawer_button_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.sendEventSafely(NavigationDrawer.this.context,
                        "Navigation",
                        "NavigationDrawer",
                        "Login");
                // Availability is checked again at click time. If login was turned off after the
                // drawer opened, the button is hidden and the drawer simply closes.
                if(AccountUtils.isLoginEnabled(context)){
                    PopupLoginRegister.show(activity);
                }else{
                   loginButton.setVisibility(View.GONE);
                }

                drawerLayout.closeDrawers();
            }
        });

        activity.findViewById(R.id.drawer_button_voucher).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.sendEventSafely(NavigationDrawer.this.context,
                        "Navigation",
                        "NavigationDrawer",
                        "Voucher");
                listener.selectNav(NavItem.VOUCHER);

                drawerLayout.closeDrawers();
            }
        });

        activity.findViewById(R.id.drawer_button_restore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.sendEventSafely(NavigationDrawer.this.context,
                        "Navigation",
                        "NavigationDrawer",
                        "Restore");
                // hasPrintSub is read at click time, so an asynchronous result from a subclass
                // only counts if it has already arrived.
                DialogFragment restoreDialog = RestoreDialog.newInstance(hasPrintSub);
                restoreDialog.show(activity.getSupportFragmentManager(), "restoredialog");
                drawerLayout.closeDrawers();
            }
        });

        activity.findViewById(R.id.drawer_button_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.sendEventSafely(NavigationDrawer.this.context,
                        "Navigation",
                        "NavigationDrawer",
                        "Settings");
                SettingsActivity.start(activity);
                drawerLayout.closeDrawers();
            }
        });

        activity.findViewById(R.id.drawer_button_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.sendEventSafely(NavigationDrawer.this.context,
                        "Navigation",
                        "NavigationDrawer",
                        "Help");
                String url;
                // The help page differs for Amazon devices and all other devices. Both variants
                // append the app's title id.
                if (DeviceUtils.isAmazonDevice(activity)) {
                    url = "http://www.readerhelp.example/information/android/androidamazon.aspx?titleid=" + AppUtils.getTitleId(activity);
                } else {
                    url = "http://www.readerhelp.example/information/android/androidgoogle.aspx?titleid=" + AppUtils.getTitleId(activity);
                }
                WebUtils.openUrl(activity, url);

                drawerLayout.closeDrawers();
            }
        });

        // Enabling home-as-up makes the action bar icon deliver android.R.id.home, which
        // onMenuItemSelected treats as the drawer toggle.
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setHomeButtonEnabled(true);

        // Starts with home highlighted and the action bar elevation reset.
        selectNav(NavItem.HOME);

        // This only shows the button. When login is disabled, the layout's own visibility stays
        // until the drawer first opens.
        if(AccountUtils.isLoginEnabled(context)){
            loginButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing if the drawer is already open, so repeated calls do not restart the animation.
     */
    public void openDrawer() {
        if (!drawerLayout.isDrawerOpen(drawerContainer)) {
            drawerLayout.openDrawer(drawerContainer);
        }
    }

    /**
     * While the drawer is open, every item is hidden. Once it closes, only enabled items are shown
     * again, so disabled items keep whatever visibility they had. Any exception is swallowed,
     * which can leave the menu partly updated.
     */
    public void updateMenuVisibility(Menu menu) {
        final boolean drawerOpen = drawerLayout.isDrawerOpen(drawerContainer);
        try {
            for (int i = 0; i < menu.size(); i++) {

                if (drawerOpen) {
                    menu.getItem(i).setVisible(false);
                } else {
                    if (menu.getItem(i).isEnabled()) {
                        menu.getItem(i).setVisible(true);
                    }
                }

            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Returns true only for the home/up item, which opens or closes the drawer depending on its
     * current state. For every other id it returns false, so the caller can handle the item
     * itself.
     */
    public boolean onMenuItemSelected(final MenuItem item) {
        boolean result = false;
        // The Home/Up button toggles the drawer
        int id = item.getItemId();
        if (id == android.R.id.home) {
            if (drawerLayout.isDrawerOpen(drawerContainer)) {
                drawerLayout.closeDrawer(drawerContainer);
            } else {
                drawerLayout.openDrawer(drawerContainer);
            }
            result = true;
        }
        return result;
    }

    /**
     * Aligns the toggle indicator with the drawer's current open or closed state.
     */
    public void syncToggle() {
        drawerToggle.syncState();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * One shared listener for the three navigation buttons, matched by identity. Any other view
     * passed in is not logged or forwarded, but the drawer still closes.
     */
    @Override
    public void onClick(View v) {
        if (v == homeButton) {
            AnalyticsHelper.sendEventSafely(NavigationDrawer.this.context,
                    "Navigation",
                    "NavigationDrawer",
                    "Home");
            listener.selectNav(NavItem.HOME);
        } else if (v == libraryButton) {
            AnalyticsHelper.sendEventSafely(NavigationDrawer.this.context,
                    "Navigation",
                    "NavigationDrawer",
                    "Library");
            listener.selectNav(NavItem.LIBRARY);
        } else if (v == bookmarksButton) {
            AnalyticsHelper.sendEventSafely(NavigationDrawer.this.context,
                    "Navigation",
                    "NavigationDrawer",
                    "Bookmarks");
            listener.selectNav(NavItem.BOOKMARKS);
        }
        drawerLayout.closeDrawers();
    }

    /**
     * Resets all three buttons to the default text colour and then highlights the one for nav. Any
     * other NavItem leaves all three in the default colour. Action bar elevation is set to 0 on
     * every call.
     */
    public void selectNav(NavItem nav) {
        homeButton.setTextColor(context.getResources().getColor(R.color.navigation_drawer_text));
        libraryButton.setTextColor(context.getResources().getColor(R.color.navigation_drawer_text));
        bookmarksButton.setTextColor(context.getResources().getColor(R.color.navigation_drawer_text));
        actionBar.setElevation(0);

        switch (nav) {
            case HOME:
                highlightButton(homeButton);
                break;
            case LIBRARY:
                highlightButton(libraryButton);
                break;
            case BOOKMARKS:
                highlightButton(bookmarksButton);
                break;
        }
    }

    /**
     * Protected so subclasses can apply the brand colour to their own buttons.
     */
    protected void highlightButton(Button b) {
        b.setTextColor(context.getResources().getColor(R.color.app_brand_colour));
    }
}
