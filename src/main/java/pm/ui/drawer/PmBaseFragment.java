package pm.ui.drawer;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.oblenex.RecommendedTitle;
import com.dorvavo.magclonerreader.datamodel.oblenex.StoreCategory;

import java.util.ArrayList;

import pm.callbacks.HomeCallback;
import pm.ui.activities.ActivityPmHome;
import pm.util.NetworkUtils;

/**
 * Base fragment that provides common functionality to other pm fragments
 */
public abstract class PmBaseFragment extends Fragment
        implements HomeCallback{

    /**
     * Section type codes matched in onIssuesSectionClick. Callers must pass these exact values.
     */
    protected static final int featuredIssuesType = 5;
    protected static final int latestIssuesType = 70;

    protected ActivityPmHome homeActivity;
    protected Context appContext;

    /**
     * Called when the fragment is first attached
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException unless hosted by ActivityPmHome. Every click handler below
        // relies on homeActivity.
        homeActivity = (ActivityPmHome) activity;
        appContext = activity;
    }

    /**
     * Starts a search of the library
     * (triggered once the user hits enter)
     */
    private void startSearch(String q) {
        homeActivity.showSearch(q);
    }

    /**
     * Sets up the search menu for each tab where the user can begin to search the library
     */
    protected void setupSearchMenu(Menu menu) {

        // Requires the menu to contain R.id.menu_search with a SearchView action view, otherwise
        // this throws NullPointerException.
        final MenuItem menuSearch = menu.findItem(R.id.menu_search);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuSearch);
        searchView.setQueryHint(getString(R.string.search));
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setIconifiedByDefault(true);
        searchView.setFocusable(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                startSearch(s);
                // Returning true marks the submit as handled, so SearchView does not launch the
                // searchable activity itself. The search opens through homeActivity instead.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Returning false leaves text changes to SearchView's default handling, so there
                // is no live filtering.
                return false;
            }
        });
    }

    /**
     * Opens the library issues of an owned issue, otherwise the issue detail view
     */
    @Override
    public void onIssueCoverClick(Issue issueMagazine, ImageView v) {
        // show details
        //only if not already owned
        if (issueMagazine.isOwned()) {
            // Owned issues open the library for their title, wrapped as a Magazine, instead of the
            // detail view.
            homeActivity.showLibraryIssues(new Magazine(issueMagazine));
        } else {
            homeActivity.showIssueDetail(issueMagazine);
        }
    }

    /**opens the title detail view
     */
    @Override
    public void onMagazineCoverClick(Magazine mag, ImageView v, boolean showSubs) {
        homeActivity.showMagazineDetail(mag, showSubs);
    }

    @Override
    public void onSectionHeaderClick(int type) {
    }

    @Override
    public void onCategorySelected(StoreCategory cat) {
        // The connection is checked first, so the dialog appears even when cat is null.
        if (NetworkUtils.checkConnection(appContext) && cat != null) {
            homeActivity.showCategory(cat);
        }
    }

    /**
     * Works out which list of issues the user has clicked on and shows it with the matching title
     */
    @Override
    public void onIssuesSectionClick(int type, ArrayList<Issue> issuesList, String title) {
        if (NetworkUtils.checkConnection(appContext)) {
            switch (type) {
                case featuredIssuesType:
                    homeActivity.showIssues(type, issuesList, getString(R.string.pm_feature_issues));
                    break;
                case latestIssuesType:
                    // Latest issues reuse the featured type code but keep their own title. Unknown
                    // types also use the featured code, with the caller's title.
                    homeActivity.showIssues(featuredIssuesType,
                                            issuesList,
                                            getString(R.string.pm_feature_latest_issues_title));
                    break;
                default:
                    homeActivity.showIssues(featuredIssuesType, issuesList, title);
                    break;
            }
        }
    }

    /**
     * Shows the list of magazines the user has clicked on
     */
    @Override
    public void onMagazinesSectionClick(int type, ArrayList<Magazine> magList, String title) {
        if (NetworkUtils.checkConnection(appContext))
            homeActivity.showMagazines(type, magList, title);
    }

    /**
     * Shows the list of all of the recommended magazines
     */
    @Override
    public void onRecommendedClick(int type, ArrayList<RecommendedTitle> recList) {
        homeActivity.showRecommendedTitles(type,
                                           recList,
                                           getString(R.string.pm_feature_recommended_magazines));
    }

    @Override
    public void onCategoryClick(int type, StoreCategory mainCategory) {
        if (NetworkUtils.checkConnection(appContext)){
            homeActivity.showCategory(mainCategory);
        }
    }
}
