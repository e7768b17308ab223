/*
 * Shared issue-grid fragment: onCreateView builds the grid and calls loadData, which asks either
 * the user-latest-issues service or the title's issue loader. Both the success and the error paths
 * end in showIssues, which filters archived issues and installs a fresh adapter. The fields
 * activity, magazine, hasOptionsMenu and isLatestIssues are read but never assigned here, so they
 * must be set before onCreateView runs. Download progress redraws the grid, and the issue menu's
 * callbacks re-run showIssues or removeIssue.
 */
package ui.store;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import com.dorvavo.magclonerreader.datamodel.v5.GetIssues;
import com.dorvavo.magclonerreader.downloaders.IssueDownloadService2;
import com.dorvavo.magclonerreader.downloaders.issuepage.PageIndexListener;
import com.dorvavo.magclonerreader.provider.server.IssueHyperlinksLoader;
import com.dorvavo.magclonerreader.utils.NetworkUtils;
import com.dorvavo.magclonerreader.utils.PromptUtils;

import java.util.ArrayList;

import app.remote.MagazineServiceClient;
import provider.DownloaderProvider;
import storage.ArchiveManager;
import ui.adapters.HomeIssueAdapter;
import ui.adapters.listeners.PopupMenuListener;
import ui.issuemenu.IssueMenu;
import views.ListErrorView;

/**
 * Grid of issues with download pins: a tap reads the issue, the overflow opens the issue menu. By
 * default it lists one title's issues, or the user's latest issues when isLatestIssues is set.
 */
public abstract class BaseDownloadFragment extends Fragment implements PopupMenuListener, PageIndexListener {

    protected Activity activity;
    protected ArrayList<Issue> issues;
    protected HomeIssueAdapter adapter;
    protected GridView issuesGrid;
    protected View loadingView;
    protected ListErrorView emptyView;
    protected boolean loadingComplete;
    protected boolean hasOptionsMenu;
    protected boolean isLatestIssues;
    protected Magazine magazine;
    protected String magazineName;
    protected String magazineGuid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses hasOptionsMenu as it stands when the view is created.
        setHasOptionsMenu(hasOptionsMenu);
        View v = inflater.inflate(R.layout.fragment_issue_grid, container, false);
        issuesGrid = (GridView) v.findViewById(R.id.issue_grid);
        loadingView = v.findViewById(R.id.issue_grid_loading);
        emptyView = (ListErrorView) v.findViewById(R.id.issue_grid_empty);
        // Until data arrives the loading view stands in as the grid's empty view; showIssues swaps
        // it for emptyView only when the list comes back empty.
        issuesGrid.setEmptyView(loadingView);
        issuesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes issues, which matches the grid because showIssues hands this
                // same list to HomeIssueAdapter.
                PromptUtils.openIssue(activity, issues.get(position), getDownloadService(), view, "Issue Grid");
            }
        });
        if (issues == null) {
            issues = new ArrayList<Issue>();
        }
        // a new grid gets a new adapter
        adapter = null;
        loadData();
        return v;
    }

    /**
     * The host's download service, or null when the host has none.
     */
    protected IssueDownloadService2 getDownloadService() {
        return activity instanceof DownloaderProvider ? ((DownloaderProvider) activity).getDownloader().getService() : null;
    }

    protected void loadData() {
        loadingView.setVisibility(View.VISIBLE);
        if (isLatestIssues) {
            MagazineServiceClient.getInstance(activity).fetchUserLatestIssues(activity, new Response.Listener<GetIssueMagazine>() {
                @Override
                public void onResponse(GetIssueMagazine response) {
                    showIssues(response == null ? null : response.value);
                }
            }, new EmptyOnError(), false);
        } else {
            // This branch needs magazine set; getIssuesArray receives it again to build the list.
            IssueHyperlinksLoader.getInstance(activity).getIssues(activity, magazine, new Response.Listener<GetIssues>() {
                @Override
                public void onResponse(GetIssues response) {
                    showIssues(response == null ? null : response.getIssuesArray(magazine));
                }
            }, new EmptyOnError(), false);
        }
    }

    private class EmptyOnError implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            // A failed load ends like an empty result, so the library-empty message replaces the
            // loading view.
            showIssues(null);
        }
    }

    private void showIssues(ArrayList<Issue> list) {
        // Responses can arrive after the fragment is detached; without this check the views and
        // activity below would be used after detach.
        if (!isAdded()) {
            return;
        }
        loadingComplete = true;
        issues = list == null ? new ArrayList<Issue>() : list;
        // hidden issues are listed (greyed) only under "View archived"
        if (!NetworkUtils.getShowArchived(activity)) {
            // issues is not reassigned here; the list passed in is the one the adapter receives
            // next.
            ArchiveManager.removeArchivedIssues(activity, issues);
        }
        adapter = new HomeIssueAdapter(activity, issues, this);
        issuesGrid.setAdapter(adapter);
        // With no issues left, after filtering too, the empty view takes over from the loading
        // view. A non-empty list relies on the grid hiding its empty view itself.
        if (issues.size() == 0) {
            issuesGrid.setEmptyView(emptyView);
            loadingView.setVisibility(View.GONE);
            emptyView.setMessage(R.string.library_empty);
        }
    }

    /** A download's progress or end: the pins are redrawn. */
    @Override
    public void onIndexChanged(int index) {
        // invalidateViews redraws the visible cells without rebuilding the adapter, which is
        // enough to update pin progress.
        issuesGrid.invalidateViews();
    }

    /**
     * Called once an issue's download is removed: its pins are redrawn.
     */
    protected void removeIssue(Issue issue) {
        // The list itself is unchanged; only the adapter is told to redraw. This needs showIssues
        // to have run, because adapter stays null until then.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onIssueClick(View v, int position) {
        final Issue issue = issues.get(position);
        // The menu gets a Magazine built from the issue itself, not the fragment's magazine field.
        IssueMenu.showIssueMenu(activity, issue, new Magazine(issue), v, getDownloadService(), new IssueMenu.IssueMenuCallback() {
            @Override
            public void onVisibilityChanged() {
                // Re-running showIssues on the current list applies the archive filter again after
                // the visibility change and rebuilds the adapter.
                showIssues(issues);
            }

            @Override
            public void onArchived(Issue i) {
                removeIssue(i);
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.issue_grid, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            // Refresh repeats the same request; the grid keeps its old adapter until the new
            // response replaces it.
            loadData();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
