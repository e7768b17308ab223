package ui.activities;

import android.support.v4.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.datamodel.GetSubscriptions;
import com.dorvavo.magclonerreader.utils.AppUtils;

import app.remote.MagazineServiceClient;
import pm.ui.activities.ActivityPmHome;
import pm.ui.drawer.DetailFragment;
import ui.drawer.NavigationDrawer;
import ui.drawer.PublisherDrawer;

/**
 * The home of a branded single-title build: the store home whose home page is the app's own title
 * page. Its drawer, the publisher drawer, tells it when it closes (selectNav(CLOSED_DRAWER)), which
 * changes nothing.
 */
public class ActivityBrandedHome extends ActivityPmHome {

    private boolean subscriptionActive;

    @Override
    protected void showHome() {
        Fragment f = getSupportFragmentManager().findFragmentByTag("HOME");
        if (f == null) {
            f = DetailFragment.newInstance(AppUtils.getMagazine(this), true);
        }
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, f, "HOME")
                .commitAllowingStateLoss();
    }

    @Override
    protected NavigationDrawer createDrawer() {
        return new PublisherDrawer(this, 0);
    }

    /** Once signed in, looks up whether the user subscribes to the app's title. */
    @Override
    protected void onContentLoaded() {
        MagazineServiceClient.getInstance(this).fetchSubscriptions(this, AppUtils.getMagazine(this),
                new Response.Listener<GetSubscriptions>() {
                    @Override
                    public void onResponse(GetSubscriptions response) {
                        subscriptionActive = response != null && response.value != null
                                && response.value.HasActiveSubscription;
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }, false);
    }

    /** Whether the signed-in user subscribes to the app's title; false until known. */
    public boolean isSubscriptionActive() {
        return subscriptionActive;
    }
}
