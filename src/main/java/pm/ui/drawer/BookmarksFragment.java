/*
 * Shows the user's saved bookmarks in a list on the left of a sliding pane and opens the chosen
 * issue in a reader in the right pane. When the view is created it reads the bookmarks from the
 * local database and then asks the service for the user's titles in the background. A tap matches
 * the bookmark's title Guid against those titles, loads that title's issues, matches the issue
 * Guid and places a reader fragment in the right pane. The `magazines` list filled by the first
 * request is state the tap path depends on, so taps do nothing until it arrives. The pane is
 * opened at setup and closed on each tap so the reader comes into view.
 */
package pm.ui.drawer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.oblenex.PMBookmarkIssue;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssues;
import com.dorvavo.magclonerreader.datamodel.v5.GetMagazines;
import com.dorvavo.magclonerreader.model.BookmarkDatabase;
import com.dorvavo.magclonerreader.provider.server.IssueHyperlinksLoader;
import com.dorvavo.magclonerreader.ui.BaseActivity;

import analytics.AnalyticsTracker;
import pm.ui.activities.ActivityPmHome;
import app.remote.MagazineServiceClient;
import ui.adapter.BookmarkIssueAdapter;
import ui.store.IssueReaderFragment;

import java.util.ArrayList;

public class BookmarksFragment extends Fragment  {

    /**
     * Set from getActivity in onCreateView and used for the database, the adapter and both network
     * requests.
     */
    private Context context;

    private MagazineServiceClient requestManager;

    private SlidingPaneLayout slidingPane;
    private PaneActionBar actionBarHelper;
    private FrameLayout rightPane;
    private ListView bookmarkList;

    //HomePage
    private ActivityPmHome homeActivity;

    //Data
    private ArrayList<PMBookmarkIssue> bookmarks;
    /**
     * Stays null until fetchUserTitles answers with a non-null value, and openBookmark does
     * nothing while it is null.
     */
    protected ArrayList<Magazine> magazines;

    //Create a new instance of this fragment
    public static BookmarksFragment newInstance() {
        return new BookmarksFragment();
    }

    //Attach the fragment to its parent activity
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be an ActivityPmHome, because any other activity makes this cast throw
        // ClassCastException.
        homeActivity = (ActivityPmHome) activity;
    }

    //Create the view for this fragment
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pm_bookmarks, container, false);
        context = getActivity();

        // setupViews has to run before loadBookmarks, because loadBookmarks sets the adapter on
        // bookmarkList and changes the visibility of rightPane.
        setupViews(v);

        requestManager = MagazineServiceClient.getInstance(context);

        loadBookmarks();

        AnalyticsTracker.getInstance(context).trackScreen("Bookmarks");

        return v;
    }

    //Setup the view
    private void setupViews(View view) {
        slidingPane = (SlidingPaneLayout) view.findViewById(R.id.sliding_pane_layout);
        bookmarkList = (ListView) view.findViewById(R.id.pmBookmarksIssueList);
        bookmarkList.setEmptyView(view.findViewById(R.id.empty));
        bookmarkList.setOnItemClickListener(new BookmarkItemClickListener());

        slidingPane.setPanelSlideListener(new PaneSlideListener());

        rightPane = (FrameLayout) view.findViewById(R.id.right_pane);
        // The right pane stays hidden until showIssue makes it visible.
        rightPane.setVisibility(View.GONE);

        //Custom Actionbar Helper
        actionBarHelper = new PaneActionBar();
        // The helper's constructor reads the action bar from the host activity, so it can only be
        // built once the fragment is attached.
        actionBarHelper.enableHomeButton();

        //Listen for view changes
        slidingPane.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener());
        // The pane starts open so the bookmark list is what the user sees first.
        slidingPane.openPane();


        // onAttach runs before onCreateView, so homeActivity is normally already set at this
        // point.
        if (homeActivity != null) homeActivity.getSupportActionBar().setTitle(R.string.bookmarks);

    }

    //Loads the bookmarks from the database and fetches the titles they belong to
    private void loadBookmarks() {

        BookmarkDatabase bookmarkDB = new BookmarkDatabase(context);
        bookmarkDB.open();

         // The database is opened only for this single read. The list is kept in a field so that
         // list positions can later be mapped to titleGuid and issueGuid.
         bookmarks = bookmarkDB.getPMBookmarkIssues();

        bookmarkDB.close();

        // A null result hides the reader and closes the pane. An empty but non-null list still
        // gets an adapter, and the list's empty view shows instead.
        if (bookmarks != null) {

            bookmarkList.setAdapter(new BookmarkIssueAdapter(context, bookmarks, true));

            requestManager = MagazineServiceClient.getInstance(context);
            requestManager.fetchUserTitles(context, new Response.Listener<GetMagazines>() {
                @Override
                public void onResponse(GetMagazines response) {
                    // magazines is replaced only when the response carries a value, and the error
                    // listener ignores failures, so after an error magazines keeps its previous
                    // value or stays null.
                    if (response != null && response.value != null) magazines = response.value;

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {}
            }, false);

        } else {
            rightPane.setVisibility(View.GONE);
            slidingPane.closePane();
        }
    }

    //Handle the selection of the "Home" button
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int id = item.getItemId();
        // On Home, a closed pane is opened and the event is consumed. If the pane is already open,
        // the event goes to the default handling.
        if (id == android.R.id.home) {

            //Open the sliding layout
            if (!slidingPane.isOpen()) {
                slidingPane.openPane();
            } else return super.onOptionsItemSelected(item);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //Opens the Bookmark that was selected
    private class BookmarkItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The lookup is asynchronous, so the pane closes at once whether or not an issue is
            // found later.
            openBookmark(position);
            slidingPane.closePane();
        }
    }

    //Open the Bookmark
    public void openBookmark(final int position) {
        // For example, a tap on position 2 with titleGuid X and issueGuid Y finds the magazine
        // whose Guid is X and requests its issues. The break stops the loop after that first
        // match, so only one request is made, and the response then looks for Y.
        if (magazines != null) {

            for (final Magazine magazine : magazines) {
                try {
                    // Any exception here, such as a null Guid or a position outside bookmarks, is
                    // printed and the loop moves on to the next magazine.
                    if (magazine.Guid.equals(bookmarks.get(position).titleGuid)) {

                        //Load the issues for the title
                        IssueHyperlinksLoader.getInstance(context).getIssues(context, magazine, new Response.Listener<GetIssues>() {
                            @Override
                            public void onResponse(GetIssues response) {
                                if (response != null
                                        && response.getIssuesArray(magazine) != null) {

                                    for (Issue issue : response.getIssuesArray(magazine)) {
                                        // bookmarks is read when the response arrives, using the
                                        // position captured at the time of the tap.
                                        if (issue.Guid.equals(bookmarks.get(position).issueGuid)) {
                                            showIssue(issue);
                                            break;
                                        }
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {}
                        }, false);
                        break;
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    //Displays the issue fragment
    protected void showIssue(Issue issue) {

        // The pane is made visible before the transaction so the reader has a visible container.
        rightPane.setVisibility(View.VISIBLE);

        // The reader lives in the child manager, as the pane is in this fragment's own layout.
        IssueReaderFragment f = (IssueReaderFragment) this
                .getChildFragmentManager()
                .findFragmentById(R.id.right_pane);

        try {
            // The reader is replaced only when there is none or when it holds a different Issue
            // object; the comparison is by reference, not by Guid.
            if (f == null || f.issue != issue) {
                f = IssueReaderFragment.newInstance(issue);

                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.replace(R.id.right_pane, f);

                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                // Any exception thrown while building or committing the transaction is printed and
                // swallowed, and the right pane stays visible.
                ft.commit();

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //Actionbar helper for the sliding layout
    private class PaneActionBar {

        /**
         * Fetched once from the host, which must be a BaseActivity.
         */
        private final ActionBar actionBar;

        PaneActionBar() {
            actionBar = ((BaseActivity) getActivity()).getSupportActionBar();

        }

        /**
         * Enable home button
         */
        public void enableHomeButton() {
            this.actionBar.setDisplayHomeAsUpEnabled(true);
            this.actionBar.setHomeButtonEnabled(true);
        }


        /**
         * These hooks are called from PaneSlideListener and LayoutListener, but they have empty
         * bodies, so those events change nothing.
         */
        public void onPaneClosed() {
        }


        public void onPaneOpened() {
        }

        public void onLayoutComplete() {
        }
    }

    //Handle the layout on completion
    private class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void onGlobalLayout() {
            actionBarHelper.onLayoutComplete();
            try {
                // On devices where this method is missing, the error is caught and the listener
                // stays registered, so onLayoutComplete runs on every later layout.
                slidingPane.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } catch (NoSuchMethodError e) {
                // Not available before API 16
            }
        }
    }

    // Handle Sliding Pane slides
    private class PaneSlideListener extends SlidingPaneLayout.SimplePanelSlideListener {
        @Override
        public void onPanelOpened(View view) {
            actionBarHelper.onPaneOpened();
        }

        @Override
        public void onPanelClosed(View view) {
            actionBarHelper.onPaneClosed();
        }
    }
}
