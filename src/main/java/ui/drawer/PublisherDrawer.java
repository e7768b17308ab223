/*
 * Extends the navigation drawer with a more-from-publisher button and starts two network lookups
 * during setup. The titles lookup reveals that button when the publisher has more than one title.
 * The print subscription lookup sets hasPrintSub, which the restore button later passes to its
 * dialog. Both run through MagazineServiceClient with Volley callbacks, and errors are ignored,
 * leaving the button as the layout sets it and hasPrintSub false.
 */
package ui.drawer;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.analytics.AnalyticsHelper;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.GetPrintSubs;
import com.dorvavo.magclonerreader.datamodel.v5.GetPublisherTitles;
import com.dorvavo.magclonerreader.utils.AppUtils;
import com.dorvavo.magclonerreader.ui.BaseActivity;

import app.remote.MagazineServiceClient;
import ui.activities.ActivityMoreFromPublisher;

public class PublisherDrawer extends NavigationDrawer {

    private Button morePublisherButton;


    /**
     * Fills the base class's listener and position; setup must still be called before the drawer
     * is used.
     */
    public PublisherDrawer(NavigationListener callback, int pos) {
        listener = callback;
        position = pos;
    }


    @Override
    public void setup(Bundle savedInstanceState, final BaseActivity activity, Context context) {
        // The base setup runs first so that context and drawerLayout are set before this click
        // handler and the lookups use them.
        super.setup(savedInstanceState, activity, context);

        morePublisherButton = (Button)activity.findViewById(R.id.drawer_button_morefrompub);
        morePublisherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.sendEventSafely(PublisherDrawer.this.context,
                        "Navigation",
                        "NavigationDrawer",
                        "MoreFromPublisher");
                ActivityMoreFromPublisher.start(activity);

                drawerLayout.closeDrawers();
            }
        });

        // Both requests start back to back, and their responses can arrive in either order.
        loadPublisherTitles();
        loadPrintSubscription();
    }

    private void loadPrintSubscription() {
        Magazine magazine = AppUtils.getMagazine(context);
        MagazineServiceClient.getInstance(context).fetchPrintSubscriptions(
                context,
                magazine.Guid,
                new Response.Listener<GetPrintSubs>() {
                    @Override
                    public void onResponse(GetPrintSubs response) {
                        // The flag is only ever set to true here; a later response without a
                        // subscription does not clear it.
                        if(response != null && response.value != null && response.value.HasPrintSubscription) {
                            hasPrintSub = true;
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        );
    }

    private void loadPublisherTitles(){
            MagazineServiceClient.getInstance(context).fetchPublisherTitles(
                    context,
                    context.getString(R.string.guid),
                    new Response.Listener<GetPublisherTitles>() {
                        @Override
                        public void onResponse(GetPublisherTitles response) {
                            // The button appears only for more than one title. For example, a list
                            // of size 2 shows it, while a list of size 1 (just this title) leaves
                            // it as laid out.
                            if (response != null && response.value != null && response.value.PublisherTitlesInfo != null && response.value.PublisherTitlesInfo.size() > 1) {
                                morePublisherButton.setVisibility(View.VISIBLE);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    }
            );
    }

}
