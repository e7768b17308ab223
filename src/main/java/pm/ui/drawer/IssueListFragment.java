/*
 * Shows one grid of issues, magazines or recommended titles in the store. The type argument set by
 * the factory methods decides where the list comes from and what a tap does. onCreateView reads
 * the arguments and sets the title. It then either fills the matching list field straight from the
 * arguments or starts a MagazineServiceClient request whose Volley listener fills that field
 * later. Each load ends in a populate method that puts a new TitleCardAdapter on gridView. Only
 * one of issues, magazines and recommendedTitles is used for a given type, and the click handler
 * indexes that same list by grid position.
 */
package pm.ui.drawer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.oblenex.GetIssueMagazine;
import com.dorvavo.magclonerreader.datamodel.oblenex.RecommendedTitle;
import com.dorvavo.magclonerreader.datamodel.oblenex.StoreSubCategory;
import com.dorvavo.magclonerreader.datamodel.v5.GetMagazines;
import com.dorvavo.magclonerreader.ui.BaseActivity;

import analytics.AnalyticsTracker;
import app.remote.MagazineServiceClient;
import pm.util.NetworkUtils;
import pm.views.ObservableScrollView;
import pricing.PriceFormatter;
import ui.adapter.TitleCardAdapter;
import views.ListErrorView;

import java.util.ArrayList;

public class IssueListFragment extends BaseTitleListFragment implements ObservableScrollView.ScrollListener {

    /**
     * Type codes stored under ARG_TYPE. onCreateView switches on them to choose the load, and the
     * click handler switches on them to choose the action. A code without its own case, including
     * TYPE_RESERVED, falls to the default branch of both and uses a magazine list from
     * ARG_MAGAZINES.
     */
    public static final int TYPE_SUBCATEGORY = 0;
    public static final int TYPE_TOP_SELLERS = 1;
    public static final int TYPE_NEW_ISSUES = 2;
    public static final int TYPE_SEARCH = 3;
    public static final int TYPE_RESERVED = 4;
    public static final int TYPE_FEATURED_ISSUES = 5;
    public static final int TYPE_FEATURED_TITLES = 6;
    public static final int TYPE_RECOMMENDED_TITLES = 7;
    public static final int TYPE_MAGAZINE_INFO = 8;
    public static final String ARG_TYPE = "type";
    public static final String ARG_CATEGORY_ID = "categoryid";
    public static final String ARG_ISSUES = "issues";
    /**
     * Carries either a Magazine list or a RecommendedTitle list. The type decides which field the
     * list is read into.
     */
    public static final String ARG_MAGAZINES = "magazines";
    public static final String ARG_TITLE = "activitytitle";
    /**
     * The magazine and recommended factories do not set this, so onCreateView's default of true
     * applies and the menu is shown for them.
     */
    private static final String ARG_SHOW_OPTIONS = "showoptions";
    /**
     * Read from the arguments in onCreateView before any load starts. The click listener reads it
     * again at tap time.
     */
    private int type;
    private MagazineServiceClient serviceClient;
    /**
     * Each list stays null until it is filled from the arguments or from a service reply. Until
     * then the grid has no adapter.
     */
    private ArrayList<Issue> issues;
    private ArrayList<Magazine> magazines;
    private ArrayList<RecommendedTitle> recommendedTitles;
    private GridView gridView;
    private View emptyView;
    private ListErrorView errorView;

    /**
     * Passes a ready issue list. onCreateView reads ARG_ISSUES only for TYPE_FEATURED_ISSUES; the
     * top seller and new issue types fetch their own lists instead.
     */
    public static Fragment newIssueFragment(int type, ArrayList<Issue> issues, String title, boolean showOptions) {
        IssueListFragment fragment = new IssueListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        args.putParcelableArrayList(ARG_ISSUES, issues);
        args.putString(ARG_TITLE, title);
        args.putBoolean(ARG_SHOW_OPTIONS, showOptions);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Passes a ready magazine list. It is used for TYPE_FEATURED_TITLES, TYPE_MAGAZINE_INFO and
     * any type that falls to the default branch.
     */
    public static Fragment newMagazineFragment(int type, ArrayList<Magazine> magazines, String title) {
        IssueListFragment fragment = new IssueListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        args.putParcelableArrayList(ARG_MAGAZINES, magazines);
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The recommended list also goes under ARG_MAGAZINES. It is read back as RecommendedTitle only
     * for TYPE_RECOMMENDED_TITLES.
     */
    public static Fragment newRecommendedFragment(int type, ArrayList<RecommendedTitle> recommendedTitles, String title) {
        IssueListFragment fragment = new IssueListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        args.putParcelableArrayList(ARG_MAGAZINES, recommendedTitles);
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only the sub-category's Id and Name are kept. The titles themselves are fetched in
     * onCreateView.
     */
    public static IssueListFragment newSubCategoryFragment(int type, StoreSubCategory subCategory, boolean showOptions) {
        IssueListFragment fragment = new IssueListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        args.putInt(ARG_CATEGORY_ID, subCategory.Id);
        args.putString(ARG_TITLE, subCategory.Name);
        args.putBoolean(ARG_SHOW_OPTIONS, showOptions);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * No title is stored, so the action bar title stays as it was. The category id drives the top
     * seller and new issue requests.
     */
    public static IssueListFragment newCategoryFragment(int type, int categoryId, boolean showOptions) {
        IssueListFragment fragment = new IssueListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        args.putInt(ARG_CATEGORY_ID, categoryId);
        args.putBoolean(ARG_SHOW_OPTIONS, showOptions);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as newIssueFragment but without ARG_TITLE, so the current action bar title stays.
     */
    public static IssueListFragment newIssueFragmentWithoutTitle(int type, ArrayList<Issue> issues, boolean showOptions) {
        IssueListFragment fragment = new IssueListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        args.putParcelableArrayList(ARG_ISSUES, issues);
        fragment.setArguments(args);
        args.putBoolean(ARG_SHOW_OPTIONS, showOptions);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        activity = getActivity();

        // Defaults to true, so only a factory that passes false hides the menu.
        final boolean showOptions = getArguments().getBoolean(ARG_SHOW_OPTIONS, true);
        if (showOptions) {
            setHasOptionsMenu(true);
        }
        final View v = inflater.inflate(R.layout.fragment_pm_titlelist, container, false);

        gridView = (GridView) v.findViewById(R.id.pm_titles_list_gridview);

        emptyView = v.findViewById(R.id.empty);
        // The grid shows emptyView while it has no adapter or no items. That covers the time
        // before a load finishes and any load that returns nothing.
        gridView.setEmptyView(emptyView);
        errorView = (ListErrorView) v.findViewById(R.id.pmTitleListErrorView);

        /** On Click listener */
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // position indexes the list that belongs to the current type, so these cases must
                // match the branches in onCreateView that fill those lists.
                switch (type) {
                    case TYPE_FEATURED_ISSUES:
                    case TYPE_NEW_ISSUES:
                    case TYPE_TOP_SELLERS:
                        final Issue issue = issues.get(position);
                        // Owned issues go to openMagazine with a Magazine built from the issue.
                        // Unowned ones go to showIssueDetail.
                        if (issue.isOwned()) {
                            listener.openMagazine(new Magazine(issue));
                        } else {
                            listener.showIssueDetail(issue);
                        }
                        break;
                    case TYPE_SUBCATEGORY:
                    case TYPE_SEARCH:
                    case TYPE_FEATURED_TITLES:
                        final Magazine magazine = magazines.get(position);
                        listener.showMagazineDetail(magazine, false);
                        break;
                    case TYPE_MAGAZINE_INFO:
                        final Magazine featuredMagazine = magazines.get(position);
                        // Same as the title types, except that true is passed as the second
                        // argument.
                        listener.showMagazineDetail(featuredMagazine, true);
                        break;
                    case TYPE_RECOMMENDED_TITLES:
                        final RecommendedTitle recommendedTitle = recommendedTitles.get(position);
                        listener.showRecommendedDetail(recommendedTitle, false);
                        break;
                    default:
                        final Magazine subCatMagazine = magazines.get(position);
                        listener.showMagazineDetail(subCatMagazine, false);
                        break;

                }
            }

        });

        serviceClient = MagazineServiceClient.getInstance(activity);
        type = getArguments().getInt(ARG_TYPE);
        String title = getArguments().getString(ARG_TITLE);

        // Search always uses the search string as its title, replacing any title that was passed
        // in.
        if (getArguments().getInt(ARG_TYPE, -1) == TYPE_SEARCH) {
            title = getString(R.string.search);
        }

        // A null or empty title leaves the action bar title unchanged.
        if (title != null && title.length() > 0) {
            ((BaseActivity) getActivity()).getSupportActionBar().setTitle(title);
        }
        switch (type) {
            case TYPE_SEARCH:
                // The query is read from a "query" argument, which the factories above do not
                // write. The caller must add it, or the value is null.
                final String searchQuery = getArguments().getString("query");
                loadSearch(searchQuery);
                AnalyticsTracker.getInstance(activity).trackScreen("Store Titles List - Search");
                break;
            case TYPE_SUBCATEGORY:
                final int subCatId = getArguments().getInt(ARG_CATEGORY_ID);
                loadSubCategory(subCatId);
                AnalyticsTracker.getInstance(activity).trackScreen("Store Titles List - Subcategory");
                break;
            case TYPE_FEATURED_TITLES:
                // Featured and info lists are shown with ranking on, so populateMagazines keeps
                // their order and does not sort them by country.
                magazines = getArguments().getParcelableArrayList(ARG_MAGAZINES);
                populateMagazines(true);
                AnalyticsTracker.getInstance(activity).trackScreen("Store Titles List - Featured Titles");
                break;
            case TYPE_RECOMMENDED_TITLES:
                recommendedTitles = getArguments().getParcelableArrayList(ARG_MAGAZINES);
                populateRecommended();
                AnalyticsTracker.getInstance(activity).trackScreen("Store Titles List - Recommended Titles");
                break;
            case TYPE_FEATURED_ISSUES:
                // Issues taken from the arguments get unranked cards.
                issues = getArguments().getParcelableArrayList(ARG_ISSUES);
                populateIssues(false);
                AnalyticsTracker.getInstance(activity).trackScreen("Store Titles List - Featured Issues");
                break;
            case TYPE_TOP_SELLERS:
                final int categoryId = getArguments().getInt(ARG_CATEGORY_ID);
                loadTopSellers(categoryId);
                AnalyticsTracker.getInstance(activity).trackScreen("Store Titles List - Top Sellers");
                break;
            case TYPE_NEW_ISSUES:
                final int catId = getArguments().getInt(ARG_CATEGORY_ID);
                loadNewIssues(catId);
                AnalyticsTracker.getInstance(activity).trackScreen("Store Titles List - New Issues");
                break;
            case TYPE_MAGAZINE_INFO:
                magazines = getArguments().getParcelableArrayList(ARG_MAGAZINES);
                populateMagazines(true);
                AnalyticsTracker.getInstance(activity).trackScreen("Store Titles List - Featured Titles");
                break;
            // The default branch shows the passed magazines unranked and sorted by country, and
            // records no screen view.
            default:
                magazines = getArguments().getParcelableArrayList(ARG_MAGAZINES);
                populateMagazines(false);
                break;
        }
        return v;
    }

    private void loadSearch(final String searchQuery) {
        // startTime is taken before the request, so the timing sent on a non-empty reply covers
        // the full round trip.
        final long startTime = System.currentTimeMillis();
        this.serviceClient.searchTitles(
                activity,
                searchQuery,
                new Response.Listener<GetMagazines>() {
                    @Override
                    public void onResponse(GetMagazines response) {
                        // A null or empty reply counts as no results. The message is the
                        // no-results text followed by the query and a closing quote.
                        if (response != null && response.value != null && response.value.size() > 0) {
                            final long timeSpentTime = System.currentTimeMillis() - startTime;
                            AnalyticsTracker.getInstance(activity)
                                    .trackTiming(timeSpentTime, "SearchTitles", searchQuery);
                            magazines = response.value;
                            populateMagazines(false);
                        } else {
                            try {
                                // getString throws IllegalStateException if the reply arrives
                                // after the fragment has detached. The catch then drops the
                                // message.
                                showError(
                                        getString(R.string.pm_search_no_results) + searchQuery + "'",
                                        R.drawable.error_search);
                            } catch (IllegalStateException e) {
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            showError(getString(R.string.pm_search_error), R.drawable.error_search);
                        } catch (IllegalStateException e) {
                        }
                    }
                });
    }

    /**
     * Does nothing unless the fragment is still added. Otherwise it hides the empty view and shows
     * the error view with the given text and icon.
     */
    private void showError(String text, int image) {
        try {
            if (isAdded()) {
                emptyView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                errorView.setMessage(text);
                errorView.setIcon(image);
            }
        } catch (IllegalStateException e) {
        }
    }

    private void loadSubCategory(final int subCatId) {

        // Unlike search, an empty reply or an error shows no message: the grid keeps no adapter
        // and only emptyView appears.
        final long startTime = System.currentTimeMillis();

        this.serviceClient.fetchSubCategoryTitles(
                activity,
                subCatId,
                new Response.Listener<GetMagazines>() {
                    @Override
                    public void onResponse(GetMagazines response) {
                        if (response != null && response.value != null && response.value.size() > 0) {
                            final long timeSpentTime = System.currentTimeMillis() - startTime;
                            AnalyticsTracker.getInstance(activity)
                                    .trackTiming(timeSpentTime, "GetTitlesForSubCategory", String.valueOf(subCatId));
                            magazines = response.value;
                            populateMagazines(false);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                },
                true);
    }

    private void loadTopSellers(final int categoryId) {
        final long startTime = System.currentTimeMillis();
        this.serviceClient.fetchTopCategoryIssuesDefaultStore(
                activity,
                categoryId,
                new Response.Listener<GetIssueMagazine>() {
                    @Override
                    public void onResponse(GetIssueMagazine response) {
                        if (response != null && response.value != null && response.value.size() > 0) {
                            final long timeSpentTime = System.currentTimeMillis() - startTime;
                            AnalyticsTracker.getInstance(activity)
                                    .trackTiming(timeSpentTime, "GetTopCategoryIssues", String.valueOf(categoryId));
                            issues = response.value;
                            // Top sellers get ranked cards, unlike the new issues list below.
                            populateIssues(true);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                },
                false);
    }

    /**
     * Same flow as loadTopSellers, but against the latest-issues request. An empty or failed reply
     * leaves the grid empty.
     */
    private void loadNewIssues(final int categoryId) {
        final long startTime = System.currentTimeMillis();
        this.serviceClient.fetchLatestCategoryIssues(
                activity,
                categoryId,
                new Response.Listener<GetIssueMagazine>() {
                    @Override
                    public void onResponse(GetIssueMagazine response) {
                        if (response != null && response.value != null && response.value.size() > 0) {
                            final long timeSpentTime = System.currentTimeMillis() - startTime;
                            AnalyticsTracker.getInstance(activity)
                                    .trackTiming(timeSpentTime, "GetNewIssuesForCategory", String.valueOf(categoryId));
                            issues = response.value;
                            populateIssues(false);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                },
                false);
    }

    private void populateMagazines(boolean showRanking) {
        // Only unranked lists put the device's country first; ranked lists keep their order.
        if (!showRanking) NetworkUtils.sortMagazinesByCountry(magazines);

        // gridView is assigned in onCreateView before any load starts. This check only skips the
        // adapter if that has not happened.
        if (gridView != null) {
            TitleCardAdapter<Magazine> adapter = new TitleCardAdapter<Magazine>(
                    activity,
                    magazines,
                    TitleCardAdapter.CardType.TITLE,
                    showRanking);
            gridView.setAdapter(adapter);
        }
    }

    /**
     * Recommended titles are never ranked and never sorted.
     */
    private void populateRecommended() {
        if (gridView != null) {
            TitleCardAdapter<RecommendedTitle> adapter = new TitleCardAdapter<RecommendedTitle>(
                    activity,
                    recommendedTitles,
                    TitleCardAdapter.CardType.RECOMMENDED_TITLE,
                    false);
            gridView.setAdapter(adapter);
        }
    }

    private void populateIssues(boolean showRanking) {
        // Prices are filled from the PriceFormatter cache under each issue's Google SKU, the key
        // DetailFragment saves Google prices under. issues must be non-null here, because the loop
        // runs before any check.
        for (Issue issue : issues) {
            issue.humanPrice = PriceFormatter.getHumanPrice(activity, issue.AndroidInAppPurchaseString);
        }

        if (gridView != null) {
            TitleCardAdapter<Issue> adapter = new TitleCardAdapter<Issue>(
                    activity,
                    issues,
                    TitleCardAdapter.CardType.ISSUES,
                    showRanking);
            gridView.setAdapter(adapter);
        }
    }

    /**
     * Scroll positions from ObservableScrollView are received but not used.
     */
    @Override
    public void onScrolled(int scrollY) {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Android calls this only after onCreateView has called setHasOptionsMenu, which happens
        // when showOptions is true. setupMenu then works on the freshly inflated items.
        super.onCreateOptionsMenu(menu, inflater);
        //Magazine title list menu options
        inflater.inflate(R.menu.pm_titlelist, menu);
        setupMenu(menu);
    }
}
