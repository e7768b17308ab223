/*
 * Shows one store category as a three-page pager with tabs beneath a featured banner. The category
 * arrives as a parcelable argument set by newInstance and is read in onCreateView. Each onResume
 * then rebuilds the pager, sets the action bar title, tracks the screen and requests the
 * category's recommended issues. The banner shows the category name until the first recommended
 * item arrives, and keeps it if the request fails. The pager holds a featured page followed by
 * top-seller and new-issue lists, and the featured page's width comes from a resource.
 */
package pm.ui.drawer;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.oblenex.GetCategoryRecommended;
import com.dorvavo.magclonerreader.datamodel.oblenex.StoreCategory;
import com.dorvavo.magclonerreader.ui.BaseActivity;

import analytics.AnalyticsTracker;
import pm.views.PMFeaturedBanner;
import app.remote.MagazineServiceClient;

import com.astuetz.PagerSlidingTabStrip;

/**
 * Creates the full pager with three fragments used to handle the store categories
 */

public class CategoryFragment extends PmBaseFragment {

    private static final String TAG = "PMCategoryPage";
    /**
     * The Bundle key that newInstance writes and onCreateView reads.
     */
    public static final String ARG_CATEGORY = "storecategory";
    /**
     * These page indices are shared by the adapter's getItem and getPageWidth and by setupPager's
     * initial page.
     */
    private static final int PAGE_FEATURED = 0;
    private static final int PAGE_FIRST_LIST = 1;
    private static final int PAGE_SECOND_LIST = 2;
    //UI Components
    private PagerSlidingTabStrip tabs;
    private ViewPager pager;
    private PMFeaturedBanner featuredBanner;
    private StoreCategory category;

    public static CategoryFragment newInstance(StoreCategory storeCategory) {
        CategoryFragment f = new CategoryFragment();
        Bundle b = new Bundle();
        b.putParcelable(ARG_CATEGORY, storeCategory);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        // Without this call onCreateOptionsMenu is never invoked, and the search menu would not be
        // added.
        setHasOptionsMenu(true);

        View v = inflater.inflate(R.layout.fragment_pm_store_category, container, false);
        // The category comes only from the arguments that newInstance sets, so a fragment created
        // any other way has null arguments here.
        category = getArguments().getParcelable(ARG_CATEGORY);

        bindViews(v);

        return v;

    }

    private void bindViews(View v) {
        pager = (ViewPager) v.findViewById(R.id.pm_store_category_page_pager);
        tabs = (PagerSlidingTabStrip) v.findViewById(R.id.pm_store_category_page_tabs);
        featuredBanner = (PMFeaturedBanner) v.findViewById(R.id.pm_store_category_featured_banner);

    }

    /**
     * Runs on every onResume, so each resume installs a new adapter, reloads the banner and tracks
     * the screen again.
     */
    private void setupPager() {

        // set the Category Title
        ((BaseActivity) getActivity()).getSupportActionBar().setTitle(category.Name);

        // Get the recommended issues and build the banner
        loadRecommended();

        // Track the category that is open
        AnalyticsTracker.getInstance(getActivity()).trackScreen("Store Category - " + category.Name);

        // Build the pager fragments
        pager.setAdapter(new CategoryPagerAdapter(getChildFragmentManager()));
        // Opening on page 1 shows top sellers first, and the featured page is reached by swiping
        // back.
        pager.setCurrentItem(PAGE_FIRST_LIST);
        // With three pages and a limit of 3, every page stays built once created instead of being
        // destroyed when scrolled away.
        pager.setOffscreenPageLimit(3);

        // Build the tabs
        tabs.setViewPager(pager);

    }

    @Override
    public void onResume() {
        super.onResume();
        // category is null when the argument held no parcel, and in that case the pager is never
        // set up.
        if (category != null) {
            setupPager();
        }
    }

    private void loadRecommended() {
        // Show the category name on the banner
        // while waiting for the items to load
        featuredBanner.setPlaceholder(category.Name);

        // The start time is captured before the request and read by the response listener to
        // measure latency.
        long benchmark = System.currentTimeMillis();

        MagazineServiceClient networkClient = MagazineServiceClient.getInstance(getActivity());
        networkClient.fetchRecommendedCategoryIssues(getActivity(), category.Id, new Response.Listener<GetCategoryRecommended>() {
            @Override
            public void onResponse(GetCategoryRecommended response) {
                // Only a non-empty Recommended list counts, and only its first item is shown.
                // Timing is tracked only in this case: a request sent at 1000 ms and answered at
                // 1350 ms records 350.
                if (response != null && response.value != null && response.value.Recommended != null && !response.value.Recommended.isEmpty()) {

                    // Calculate the time it took to fetch the recommended items
                    long timing = System.currentTimeMillis() - benchmark;
                    // Track latency for recommended items
                    AnalyticsTracker.getInstance(getActivity()).trackTiming(timing, "GetReccommendedForCategory");
                    // Load the banner
                    showBanner(response.value.Recommended.get(0));
                }
            }
        }, new Response.ErrorListener() {
            // A failure leaves the placeholder name visible.
            @Override
            public void onErrorResponse(VolleyError error) {
                //Keep the placeholder visible
            }
        }, false);
    }

    private void showBanner(Magazine recommendedMagazine) {
        // The fragment passes itself as the callback, so clicks on the banner go through its
        // handlers.
        featuredBanner.bindMagazine(recommendedMagazine, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // setupSearchMenu looks up menu_search, so that item must be in the menu inflated here.
        inflater.inflate(R.menu.pm_category, menu);
        setupSearchMenu(menu);
    }

    /**
     * Handles the setting and creation of the fragments for the pager
     */
    public class CategoryPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * This count has to match the cases in getItem and the length of pageTitles. A larger
         * count would give null pages or an out-of-range index in getPageTitle.
         */
        private static final int PAGE_COUNT = 3;
        private String[] pageTitles;
        private float pageWidth;

        public CategoryPagerAdapter(FragmentManager fm) {
            super(fm);
            // The titles are indexed directly by page position.
            pageTitles = getResources().getStringArray(R.array.pm_store_category_page_titles);
            // Get the width of the first page from the resources
            TypedValue val = new TypedValue();
            // The value is read as a float because ViewPager treats page width as a fraction of
            // its own width. A value of 0.5, for example, would make the featured page half as
            // wide as the pager.
            getResources().getValue(R.dimen.pm_subcat_page_width, val, true);
            pageWidth = val.getFloat();
        }


        @Override
        public Fragment getItem(int position) {
            // A position outside the three cases returns null.
            Fragment f = null;
            //The view has three pages in the category
            switch (position) {
                //First page will contain the sub category featured fragment
                case PAGE_FEATURED:
                    f = CategoryFeaturedFragment.newInstance(category);
                    break;
                //The second and third pages contain issue lists
                case PAGE_FIRST_LIST:
                    f = IssueListFragment.newCategoryFragment(IssueListFragment.TYPE_TOP_SELLERS, category.Id, false);
                    break;
                case PAGE_SECOND_LIST:
                    f = IssueListFragment.newCategoryFragment(IssueListFragment.TYPE_NEW_ISSUES, category.Id, false);
                    break;
            }
            return f;
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public float getPageWidth(int position) {
            // Only the featured page uses the resource width; the list pages keep the default full
            // width.
            return position == PAGE_FEATURED ? pageWidth : super.getPageWidth(position);
        }

        @Override
        public CharSequence getPageTitle(int pos) {
            return pageTitles[pos];
        }
    }
}
