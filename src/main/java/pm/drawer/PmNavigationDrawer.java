/*
 * Extends the app's navigation drawer with store category buttons, a last-read issue shortcut and
 * an on-device button. setup must run first. It looks up the views, then fills the categories from
 * a kept list or a network fetch and shows the last read issue. Tapping a category asks the home
 * activity to show it unless it is already selected. onClick and selectNav add routing and
 * highlighting for the on-device button on top of the base drawer's handling.
 */
package pm.drawer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.remote.MagazineServiceClient;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.oblenex.GetStoreCategories;
import com.dorvavo.magclonerreader.datamodel.oblenex.StoreCategory;
import com.dorvavo.magclonerreader.downloaders.ImageLoader;
import com.dorvavo.magclonerreader.utils.PromptUtils;
import com.dorvavo.magclonerreader.reader.util.ReaderSessionHelper;
import com.dorvavo.magclonerreader.ui.BaseActivity;

import java.util.ArrayList;

import pm.util.NetworkUtils;
import pm.ui.activities.ActivityPmHome;

import ui.drawer.NavigationDrawer;
import ui.drawer.NavigationListener;

public class PmNavigationDrawer extends NavigationDrawer {

    private LinearLayout categoriesContainer;

    private View lastReadView;
    private TextView lastReadTitle;
    private TextView lastReadSubtitle;
    private ImageView lastReadImage;

    private Button onDeviceButton;
    private Issue lastIssue;
    private ActivityPmHome activity;
    private ArrayList<StoreCategory> categories;
    /**
     * Compared against each tapped category's Id; it stays 0 until setSelectedCategory is called.
     */
    private int selectedCategoryId;

    public PmNavigationDrawer(NavigationListener callback, int startPosition, ActivityPmHome activity) {
        super();
        // listener and position belong to the base drawer and are set here, before setup runs.
        this.listener = callback;
        position = startPosition;
        this.activity = activity;
    }

    @Override
    public void setup(final Bundle savedInstanceState, final BaseActivity baseActivity, final Context c) {
        super.setup(savedInstanceState, baseActivity, c);

        // These lookups must come before loadCategories and showLastRead, which write into the
        // views found here.
        this.categoriesContainer = (LinearLayout) baseActivity.findViewById(R.id.navigation_drawer_pm_categories_root);

        this.lastReadView = baseActivity.findViewById(R.id.pm_drawer_last_read);
        this.lastReadImage = (ImageView) baseActivity.findViewById(R.id.pm_drawer_last_read_image);
        this.lastReadTitle = (TextView) baseActivity.findViewById(R.id.pm_drawer_last_read_title);
        this.lastReadSubtitle = (TextView) baseActivity.findViewById(R.id.pm_drawer_last_read_sub_title);

        this.loadCategories();
        this.showLastRead();

        onDeviceButton = (Button) baseActivity.findViewById(R.id.drawer_button_on_device);
        onDeviceButton.setOnClickListener(this);
    }

    private void loadCategories() {
        // A list kept from an earlier load is reused without a network call; otherwise the fetch
        // stores the list and builds the buttons when the response arrives.
        if (this.categories != null && this.categories.size() > 0) {
            this.showCategories();
        } else {
            MagazineServiceClient client = MagazineServiceClient.getInstance(this.context);
            client.fetchStoreCategories(this.context, new Response.Listener<GetStoreCategories>() {
                @Override
                public void onResponse(GetStoreCategories response) {
                    // Null or empty responses are ignored, leaving the container unchanged and
                    // categories null, so the next setup fetches again.
                    if (response != null && response.value != null && response.value.Categories != null && response.value.Categories.size() > 0) {
                        categories = response.value.Categories;
                        showCategories();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }, false);
        }
    }

    private void showCategories() {
        // Clearing first keeps repeated calls from stacking duplicate buttons.
        this.categoriesContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this.context);
        for (final StoreCategory cat : this.categories) {
            // Inflated with a null root, so the layout's root parameters are dropped and addView
            // applies the container's defaults.
            Button button = (Button) inflater.inflate(R.layout.pm_drawer_categories_list_item, null);
            button.setText(cat.Name);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the already selected category only closes the drawer. For any other
                    // category, nothing happens while the network is unavailable, and the drawer
                    // stays open.
                    if (cat.Id == selectedCategoryId) {
                        drawerLayout.closeDrawers();
                    } else {
                        if (NetworkUtils.isNetworkAvailable(context)) {
                            activity.showCategory(cat);
                            drawerLayout.closeDrawers();
                        }
                    }
                }
            });
            this.categoriesContainer.addView(button);
        }
    }

    private void showLastRead() {
        Issue issue = ReaderSessionHelper.getLastReadIssue(this.context);
        // Returns early when the stored last read issue has the same Id as the one already shown,
        // so the cover is not reloaded.
        if (issue != null && this.lastIssue != null && issue.Id == this.lastIssue.Id) {
            return;
        } else {
            this.lastIssue = issue;
            if (this.lastIssue == null) {
                // With no last read issue the shortcut is hidden.
                this.lastReadView.setVisibility(View.GONE);
            } else {
                ImageLoader.getInstance(this.context, 1, false).loadImage(this.lastIssue.getLowCoverUrl(), this.lastReadImage);
                this.lastReadTitle.setText(this.lastIssue.TitleName);
                this.lastReadSubtitle.setText(this.lastIssue.Name);
                this.lastReadView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the lastIssue field at click time, so a later showLastRead that
                        // replaces it changes what this listener opens.
                        PromptUtils.openIssue(context, lastIssue, null, lastReadImage, "NavigationDrawer");
                        drawerLayout.closeDrawers();
                    }
                });
            }
        }
    }

    public void setSelectedCategory(final StoreCategory cat) {
        // Only the Id is kept; the categories list and its buttons are left as they are.
        this.selectedCategoryId = cat.Id;
    }

    @Override
    public void onClick(View view) {
        // The base drawer handles its own buttons first; the on-device button is then routed
        // through listener rather than handled here.
        super.onClick(view);
        if (view == onDeviceButton) {
            listener.selectNav(NavItem.ON_DEVICE);
        }
    }

    @Override
    public void selectNav(final NavItem nav) {
        // Skipped while onDeviceButton is null, before setup has found it. The colour reset clears
        // an earlier highlight before the newly chosen item is marked.
        if (onDeviceButton != null) {
            onDeviceButton.setTextColor(this.context.getResources().getColor(R.color.navigation_drawer_text));
            if (nav == NavItem.ON_DEVICE) {
                this.highlightButton(onDeviceButton);
            }
        }
        super.selectNav(nav);
    }
}
