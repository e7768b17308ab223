/*
 * Builds the store home list. The register card goes in at once when it applies, then three
 * service requests each add one row when a non-empty reply arrives. Every addition goes through
 * addRow, which re-sorts the shared items list, so the final order does not depend on which reply
 * comes first. The card's own callbacks open the login popup or drop the card from the list.
 */
package pm.ui.drawer;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.account.AccountUtils;
import com.dorvavo.magclonerreader.datamodel.oblenex.GetIssueMagazine;
import com.dorvavo.magclonerreader.datamodel.oblenex.GetRecommendedTitles;
import com.dorvavo.magclonerreader.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;

import analytics.AnalyticsTracker;
import app.remote.MagazineServiceClient;
import pm.adapters.HomeAdapter;
import pm.adapters.HomeViewItem;
import pm.utils.RecommendedTitleUtils;
import ui.popups.PopupLoginRegister;
import views.cards.RegisterCardView;

/**
 * The store home: featured issues, the register card (while signed out), recommended titles and
 * latest issues, one row each, added as their replies arrive. A row's position is also its
 * section code, which comes back with a header tap.
 */
public class PmHomeFragment extends PmBaseFragment implements RegisterCardView.RegisterListener {

    private static final int recommendedType = IssueListFragment.TYPE_RECOMMENDED_TITLES;
    /**
     * Section code under which the register card is sorted among the other rows.
     */
    private static final int cardPosition = 6;

    /**
     * Shared by the adapter and every row callback. The fragment object, and so this list, can
     * outlive its view.
     */
    private final ArrayList<HomeViewItem> items = new ArrayList<HomeViewItem>();
    private HomeAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View v = inflater.inflate(R.layout.fragment_pm_home, container, false);
        ListView list = (ListView) v.findViewById(R.id.pm_home_list);
        list.setEmptyView(v.findViewById(R.id.empty));
        // Without this, a fragment whose view was destroyed and rebuilt would show every earlier
        // row twice.
        items.clear();
        adapter = new HomeAdapter(appContext, items, this);
        list.setAdapter(adapter);
        homeActivity.getSupportActionBar().setTitle(R.string.app_name);

        // The card goes in synchronously, before any request is sent.
        if (showRegisterCard()) {
            HomeViewItem card = new HomeViewItem();
            card.type = HomeViewItem.TYPE_CARDS;
            card.position = cardPosition;
            card.registerListener = this;
            addRow(card);
        }
        MagazineServiceClient client = MagazineServiceClient.getInstance(appContext);
        client.fetchFeaturedIssues(appContext, new IssuesRow(featuredIssuesType, R.string.pm_feature_issues), null, false);
        client.fetchLatestIssues(appContext, new IssuesRow(latestIssuesType, R.string.pm_feature_latest_issues_title), null, false);
        client.fetchRecommendedTitles(appContext, new Response.Listener<GetRecommendedTitles>() {
            @Override
            public void onResponse(GetRecommendedTitles response) {
                // isAdded guards the getString call below, which throws once the fragment is
                // detached. A missing or empty list adds no row at all.
                if (response != null && response.value != null && response.value.size() > 0 && isAdded()) {
                    // Reorders the titles in place before they are stored in the row.
                    RecommendedTitleUtils.prepareTitles(response.value);
                    HomeViewItem item = new HomeViewItem();
                    item.type = HomeViewItem.TYPE_RECOMMENDED;
                    item.position = recommendedType;
                    item.recommendedTitles = response.value;
                    item.title = getString(R.string.pm_feature_recommended_magazines);
                    addRow(item);
                }
            }
        }, null, false);

        AnalyticsTracker.getInstance(appContext).trackScreen("Store Home");
        return v;
    }

    /**
     * Shown to signed-out users unless dismissed for good or snoozed today.
     */
    private boolean showRegisterCard() {
        // Counts whole days since the epoch, so the day changes at midnight UTC rather than at
        // local midnight.
        long today = System.currentTimeMillis() / DateUtils.DAY_IN_MILLIS;
        // The default -1 lets a card that was never snoozed show. A snooze stored as today's day
        // count N hides the card until the count reaches N + 1.
        return AccountUtils.isLoggedOut(appContext)
                && !NetworkUtils.getBoolean(appContext, "prefsregistercarddisabled")
                && PreferenceManager.getDefaultSharedPreferences(appContext).getLong("prefsregistercardsnoozed", -1) < today;
    }

    private void addRow(HomeViewItem item) {
        items.add(item);
        // Re-sorts by whatever ordering HomeViewItem defines, so a row whose reply comes late
        // still lands in its set place.
        Collections.sort(items);
        adapter.notifyDataSetChanged();
    }

    /**
     * Adds a shelf of issues under the given section code.
     */
    private class IssuesRow implements Response.Listener<GetIssueMagazine> {
        private final int position;
        private final int title;

        IssuesRow(int position, int title) {
            this.position = position;
            this.title = title;
        }

        @Override
        public void onResponse(GetIssueMagazine response) {
            // Same guard as the recommended row: nothing is added for an empty reply or after the
            // fragment is detached.
            if (response != null && response.value != null && response.value.size() > 0 && isAdded()) {
                HomeViewItem item = new HomeViewItem();
                item.type = HomeViewItem.TYPE_ISSUES;
                item.position = position;
                item.issues = response.value;
                item.showHeader = true;
                item.showPrice = true;
                item.title = getString(title);
                addRow(item);
            }
        }
    }

    @Override
    public void onRegister() {
        PopupLoginRegister.show(this);
    }

    @Override
    public void onDismiss() {
        // Only the first card row is removed. Breaking right after the removal stops the loop from
        // using its iterator again, which would throw ConcurrentModificationException.
        for (HomeViewItem item : items) {
            if (item.type == HomeViewItem.TYPE_CARDS) {
                items.remove(item);
                break;
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // This runs only because onCreateView turned on the options menu.
        inflater.inflate(R.menu.pm_category, menu);
        setupSearchMenu(menu);
    }
}
