/*
 * Shows a grid of the publisher's other titles and opens the matching store page when one is
 * tapped. onCreate reads the device kind into amazonBuild, builds the grid, then asks the remote
 * service for the titles. The success callback drops entries that lack the store link this device
 * needs, and drops the current title. The remaining list is stored in magazines and given to
 * PublisherGridAdapter. The click listener later indexes that same list by grid position. Any
 * failure, or an empty result, goes through showError, which swaps the grid and the progress view
 * for a message.
 */
package ui.activities;

import analytics.AnalyticsTracker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.GetPublisherTitles;
import com.dorvavo.magclonerreader.downloaders.ImageLoader;
import com.dorvavo.magclonerreader.utils.AppUtils;
import com.dorvavo.magclonerreader.utils.DeviceUtils;
import com.dorvavo.magclonerreader.ui.BaseActivity;

import app.remote.MagazineServiceClient;

import java.util.ArrayList;

import ui.adapters.ListenerHolder;
import ui.drawer.NavigationDrawer;
import ui.drawer.NavigationListener;

public class ActivityMoreFromPublisher extends BaseActivity implements NavigationListener {

    /**
     * Holds the activity itself, so the anonymous listeners and callbacks below can use it as a
     * Context.
     */
    private Context context;

    private GridView gridView;
    /**
     * Stays null until a response leaves at least one usable title. The click listener looks up
     * entries here by grid position, so it must be the same list the adapter shows.
     */
    private ArrayList<Magazine> magazines;
    private TextView emptyText;
    /**
     * Set once in onCreate. It decides which link field the response filter checks and which link
     * a tap opens.
     */
    private boolean amazonBuild;

    /**
     * Needs no extras, because everything the screen shows comes from resources and the service.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, ActivityMoreFromPublisher.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_more_from_pub);
        context = this;
        // Must be set before loadPublisherTitles, because the response filter reads it.
        amazonBuild = DeviceUtils.isAmazonDevice(context);

        // The grid must be set up before loading, because both the response callback and showError
        // use gridView and emptyText.
        setupGrid();
        loadPublisherTitles();

        // Analytics
        AnalyticsTracker.getInstance(context).trackScreen("More From This Publisher");

    }

    private void setupGrid() {
        gridView = (GridView) findViewById(R.id.moreFromPubGridView);
        // While no adapter with items is set, the grid is empty, so the progress view is shown in
        // its place.
        gridView.setEmptyView(findViewById(R.id.moreFromPubProgress));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any exception from looking up the entry or opening the link is only printed, so
                // a tap that cannot be served does nothing visible.
                try {
                    if (amazonBuild) {
                        // Amazon Store
                        AppUtils.openStoreLink(context, magazines.get(position).AmazonLink);
                    } else {
                        // Google Play
                        AppUtils.openStoreLinkWithReferrer(context, magazines.get(position).AndroidLink, "inapp_morefrompublisher");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        emptyText = (TextView) findViewById(R.id.moreFromPubText);

        // The Up button is handled in onOptionsItemSelected, which just finishes.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    /**
     * The publisher is identified by R.string.guid, and results arrive later on one of the two
     * listeners. A null response gives the loading error. A null value, or a missing or empty
     * title list, gives the no-more-apps message.
     */
    private void loadPublisherTitles() {
        MagazineServiceClient client = MagazineServiceClient.getInstance(context);
        client.fetchPublisherTitles(context, getString(R.string.guid),
                                                            new Response.Listener<GetPublisherTitles>() {
                                                                @Override
                                                                public void onResponse(GetPublisherTitles response) {
                                                                    // Check response.
                                                                    if (response != null) {
                                                                        if (response.value != null) {
                                                                            if (response.value.PublisherTitlesInfo != null && response.value.PublisherTitlesInfo.size() > 0) {
                                                                                // Removals are collected and applied after the loop,
                                                                                // because removing from the list during the for-each
                                                                                // would throw ConcurrentModificationException.
                                                                                ArrayList<Magazine> magsToRemove = new ArrayList<>();
                                                                                for (Magazine pubTitleInfo : response.value.PublisherTitlesInfo) {
                                                                                    // Remove any that do not have required store links
                                                                                    // Amazon build doesn't show the Google Play apps and vice-versa
                                                                                    try {
                                                                                        // Example: on an Amazon device, a title whose
                                                                                        // AmazonLink is null is dropped even if its
                                                                                        // AndroidLink is set. The third check drops the
                                                                                        // title whose TitleId equals R.string.title_id read
                                                                                        // as an integer.
                                                                                        if (amazonBuild && pubTitleInfo.AmazonLink == null) {
                                                                                            magsToRemove.add(pubTitleInfo);
                                                                                        } else if (!amazonBuild && pubTitleInfo.AndroidLink == null) {
                                                                                            magsToRemove.add(pubTitleInfo);
                                                                                        } else if (pubTitleInfo.TitleId == Integer.valueOf(getString(R.string.title_id))) {
                                                                                            magsToRemove.add(pubTitleInfo);  // Remove current title because we're already here.
                                                                                        }
                                                                                    } catch (Exception ex) {
                                                                                        // An exception in any check, such as
                                                                                        // R.string.title_id not parsing as an integer,
                                                                                        // leaves that title in the list.
                                                                                        ex.printStackTrace();
                                                                                    }
                                                                                }
                                                                                // Example: five titles, one without the needed link
                                                                                // and one being the current title, leave three in
                                                                                // the grid.
                                                                                response.value.PublisherTitlesInfo.removeAll(magsToRemove);

                                                                                // If filtering removed every entry, the user sees
                                                                                // the same message as for an empty list.
                                                                                if (response.value.PublisherTitlesInfo.size() == 0) {
                                                                                    showError(R.string.error_no_more_apps_available);
                                                                                } else {
                                                                                    // Populate the list
                                                                                    magazines = response.value.PublisherTitlesInfo;
                                                                                    // An adapter with items replaces the progress empty
                                                                                    // view with the grid cells.
                                                                                    gridView.setAdapter(new PublisherGridAdapter(context, magazines));
                                                                                }
                                                                            } else {
                                                                                showError(R.string.error_no_more_apps_available);
                                                                            }
                                                                        } else {
                                                                            showError(R.string.error_no_more_apps_available);
                                                                        }
                                                                    } else {
                                                                        showError(R.string.error_loading_apps);
                                                                    }
                                                                }

                                                            },
                                                            new Response.ErrorListener() {
                                                                @Override
                                                                public void onErrorResponse(VolleyError error) {
                                                                    // Network or server failures get the loading
                                                                    // message, which is distinct from the no-more-apps
                                                                    // one.
                                                                    showError(R.string.error_loading_apps);
                                                                }
                                                            });
    }

    /**
     * Used for every failure path. The progress view is hidden directly so that only the message
     * remains on screen.
     */
    private void showError(int errorMessage) {
        gridView.setVisibility(View.GONE);
        emptyText.setText(errorMessage);
        emptyText.setVisibility(View.VISIBLE);
        findViewById(R.id.moreFromPubProgress).setVisibility(View.GONE);
    }


    /**
     * Adapter for grid images
     */

    private static class PublisherGridAdapter extends BaseAdapter {

        private ArrayList<Magazine> magazines;
        /**
         * Static, so it is shared by all adapter instances, and each constructor reassigns it from
         * ImageLoader.getInstance.
         */
        private static ImageLoader imageLoader;
        private LayoutInflater inflater;

        public PublisherGridAdapter(Context context, ArrayList<Magazine> pubList) {
            this.magazines = pubList;
            imageLoader = ImageLoader.getInstance(context, 1, false);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            return magazines == null ? 0 : magazines.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null, and getItemId returns 0, because the click listener reads the
            // activity's magazines list by position instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PublisherViewHolder holder;
            // A new view is inflated and its children looked up once. A recycled view brings its
            // holder back through the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.card_more_from_pub, parent, false);

                holder = new PublisherViewHolder();
                holder.coverImage = (ImageView) convertView.findViewById(R.id.moreFromPubRowImage);
                holder.titleText = (TextView) convertView.findViewById(R.id.moreFromPubRowTitleText);
                holder.descriptionText = (TextView) convertView.findViewById(R.id.moreFromPubRowDescriptionText);
                convertView.setTag(holder);
            } else {
                holder = (PublisherViewHolder) convertView.getTag();
            }
            // Cancel any earlier image request for a recycled view
            if (holder.coverRequest != null) {
                holder.coverRequest.cancel();
            }

            // The request is kept so the next reuse of this view can cancel it. Otherwise a late
            // image for an earlier row could overwrite this row's cover.
            holder.coverRequest = imageLoader.loadImage(magazines.get(position).getLowCoverUrl(), holder.coverImage, false);
            holder.titleText.setText(magazines.get(position).getName());
            holder.descriptionText.setText(magazines.get(position).TitleSynopsis);

            return convertView;
        }

        /**
         * ListenerHolder supplies the coverRequest field used to cancel image requests.
         */
        class PublisherViewHolder extends ListenerHolder {
            ImageView coverImage;
            TextView titleText;
            TextView descriptionText;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        // Up just finishes, returning to whatever screen started this one.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    /**
     * Left empty, so drawer selections have no effect on this screen.
     */
    @Override
    public void selectNav(NavigationDrawer.NavItem navigationItem) {

    }

}
