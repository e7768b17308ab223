/*
 * Builds the list of issues that are fully downloaded on the device, using three sources in turn:
 * issues saved in the instance state, issue.bin files found on disk, and, if both are empty, the
 * user's titles fetched from the server. For each fetched title, the fragment requests its issues.
 * A background LoadDownloadedTask then keeps only issues whose download progress is at least 99.
 * The inherited issues list is the shared state: addIssues appends to it and updateList shows it.
 * checkedCount against magazineCount decides when every title has been checked and the empty view
 * should appear. For example, with 3 titles, the empty view shows only after the third check ends
 * with no issues collected.
 */
package pm.ui.drawer;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssues;
import com.dorvavo.magclonerreader.datamodel.v5.GetMagazines;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.dorvavo.magclonerreader.downloaders.storage.StorageManager;
import com.dorvavo.magclonerreader.model.files.IssueFileReader;
import com.dorvavo.magclonerreader.provider.CustomIssueBuilder;
import com.dorvavo.magclonerreader.provider.server.IssueHyperlinksLoader;
import com.dorvavo.magclonerreader.utils.DownloadUtils;
import com.dorvavo.magclonerreader.utils.Logger;
import app.remote.MagazineServiceClient;
import analytics.AnalyticsTracker;
import ui.store.BaseDownloadFragment;
import ui.adapters.HomeIssueAdapter;

import java.io.File;
import java.util.ArrayList;

/**
 * Drawer fragment - displays the issues that are fully downloaded on the device.
 */
public class DownloadedIssuesFragment extends BaseDownloadFragment
{
    /**
     * Log tag used for the title-checking progress messages.
     */
    protected static final String TAG = "PmDownloadIssueFragment";

    /**
     * Bundle key for the collected issues, written in onSaveInstanceState and read in
     * onCreateView.
     */
    private static final String KEY_DOWNLOADED = "downloadedissues";

    /**
     * Number of titles whose check has finished, whether it succeeded, found no issues or failed.
     */
    private int checkedCount = 0;
    /**
     * Total titles returned by fetchUserTitles. It stays 0 when the response has no titles.
     */
    private int magazineCount;

    private MagazineServiceClient requestManager;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment DownloadedIssuesFragment.
     */
    public static DownloadedIssuesFragment newInstance()
    {
        return new DownloadedIssuesFragment();
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public DownloadedIssuesFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Resets the inherited loading flag every time the view is rebuilt.
        loadingComplete = false;
        activity = getActivity();
        AnalyticsTracker.getInstance(activity).trackScreen("Downloaded Issues");
        // Restored issues let loadData show them directly, without scanning the disk or calling
        // the server.
        if (savedInstanceState != null) {
            issues = savedInstanceState.getParcelableArrayList(KEY_DOWNLOADED);
        }
        ((BaseActivity) getActivity()).getSupportActionBar().setTitle(R.string.pm_drawer_on_device);
        ((BaseActivity) getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        // The view itself comes from the base class. activity and issues are set above, before it
        // runs.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Looks for a drawer inside this fragment's own view and locks it closed. If the layout
        // has no drawer, nothing changes.
        DrawerLayout drawerLayout = (DrawerLayout) getView().findViewById(R.id.drawer_layout);
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    @Override
    protected void loadData()
    {
        // Fallback order: reuse saved issues, else read the disk, and go to the network only when
        // the disk gave nothing.
        if (issues != null && issues.size() != 0) {
            updateList();
        } else {
            if (!loadIssuesFromDisk()) {
                loadMagazines();
            }
        }
    }

    private void loadMagazines()
    {
        // The loading view stays visible until updateList shows issues or showEmptyView replaces
        // it.
        loadingView.setVisibility(View.VISIBLE);
        requestManager = MagazineServiceClient.getInstance(activity);
        requestManager.fetchUserTitles(activity, new Response.Listener<GetMagazines>()
        {
            @Override
            public void onResponse(final GetMagazines response)
            {
                if (response != null && response.value != null) {
                    // magazineCount is set before any per-title request starts, so checkCompletion
                    // always compares against the full total.
                    magazineCount = response.value.size();
                    Logger.log(TAG, "Magazines to check: " + magazineCount);
                    for (final Magazine magazine : response.value) {
                        checkMagazineIssues(magazine);
                    }
                }
                // If the response carried no titles, both counters are 0 here, so with no issues
                // collected the empty view appears at once.
                checkCompletion();
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // A failed title fetch shows the empty view directly, regardless of the counters.
                showEmptyView();
            }
        }, false);
    }

    /**
     * On success the issue list is filtered off the main thread. On error, or without issues, the
     * title still counts as checked, so one failing title cannot keep the screen loading forever.
     */
    private void checkMagazineIssues(final Magazine magazine)
    {
        IssueHyperlinksLoader.getInstance(activity).getIssues(activity, magazine,
            new Response.Listener<GetIssues>()
            {
                @Override
                public void onResponse(GetIssues response)
                {
                    if (response != null && response.getIssuesArray(magazine) != null) {
                        // Here checkedCount is not incremented. The task's handleResult counts the
                        // title once filtering is done on the main thread.
                        new LoadDownloadedTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, response.getIssuesArray(magazine));
                    } else {
                        checkedCount++;
                        checkCompletion();
                    }
                }
            }, new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    checkedCount++;
                    Logger.log(TAG, "Magazines checked: " + checkedCount);
                    checkCompletion();
                }
            }, false);
    }

    /**
     * Shows the empty view only once all titles are checked and nothing was collected. If any
     * title produced issues, updateList has already shown them and nothing happens here.
     */
    protected void checkCompletion()
    {
        if (checkedCount == magazineCount && (issues == null || issues.size() == 0)) {
            showEmptyView();
        }
    }

    /**
     * The parameter shadows the field. this.issues must already exist, because the new issues are
     * appended to it and the grid is refreshed.
     */
    private synchronized void addIssues(ArrayList<Issue> issues)
    {
        this.issues.addAll(issues);
        updateList();
    }

    private void updateList()
    {
        // Clearing the adapter here means the next non-empty list builds a fresh HomeIssueAdapter.
        if (issues.size() == 0) {
            // No results
            issuesGrid.setAdapter(null);
            adapter = null;
            showEmptyView();
        } else {
            loadingView.setVisibility(View.GONE);
            // The first non-empty result creates the adapter over the issues list. Later results
            // are pushed into it through setFilteredItems.
            if (adapter == null) {
                adapter = new HomeIssueAdapter(activity, issues, this);
                issuesGrid.setAdapter(adapter);
            } else {
                adapter.setFilteredItems(issues);
            }
        }
    }

    private void showEmptyView()
    {
        // Drops the grid's own empty view so that only this fragment's emptyView, with its message
        // and icon, is shown.
        issuesGrid.setEmptyView(null);
        loadingView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setMessage(R.string.pm_no_download_issues);
        emptyView.setIcon(R.drawable.error_download);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.menu_refresh).setVisible(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves the collected issues so the recreated fragment can skip both the disk scan and the
        // network.
        outState.putParcelableArrayList(KEY_DOWNLOADED, issues);
    }

    @Override
    protected void removeIssue(Issue issue)
    {
        // Removing the last issue goes through updateList, which then shows the empty view.
        issues.remove(issue);
        updateList();
    }

    @Override
    public void onMagazineClick(View v, Magazine magazine)
    {
        // We don't need to do anything in here
    }

    @Override
    public void onIssueInfoClick(View v, Issue issue)
    {
        // We don't need to do anything in here
    }

    private class LoadDownloadedTask extends AsyncTask<ArrayList<Issue>, Void, ArrayList<Issue>>
    {
        @Override
        protected ArrayList<Issue> doInBackground(ArrayList<Issue>... params)
        {
            // Filtering runs on a pool thread, because it queries download progress and may build
            // custom issues for every issue of a title.
            return filterDownloaded(params);
        }

        /**
         * Only params[0] is read. An issue counts as downloaded when its progress is at least 99.
         * An owned custom issue is first built as a CustomIssue and judged by that object's
         * progress, but the original Issue is what gets added.
         */
        protected ArrayList<Issue> filterDownloaded(ArrayList<Issue>... params)
        {
            CustomIssueBuilder builder = new CustomIssueBuilder(activity);
            ArrayList<Issue> downloadedIssues = new ArrayList<Issue>();
            for (Issue issue : params[0]) {
                if (DownloadUtils.getDownloadProgress(activity, issue) >= 99) {
                    // Already downloaded
                    downloadedIssues.add(issue);
                } else if (issue.Custom && issue.isOwned()) {
                    // Custom issue - issue needs to be made
                    CustomIssue customIssue = builder.build(issue, new Magazine(issue), false);
                    // The builder may return null, and such an issue is then left out.
                    if (customIssue != null && DownloadUtils.getDownloadProgress(activity, customIssue) >= 99) {
                        downloadedIssues.add(issue);
                    }
                }
            }
            return downloadedIssues;
        }

        @Override
        protected void onPostExecute(ArrayList<Issue> result)
        {
            handleResult(result);
        }

        /**
         * Runs on the main thread. The title counts as checked even when nothing was downloaded,
         * so checkCompletion can reach magazineCount.
         */
        protected void handleResult(ArrayList<Issue> result)
        {
            checkedCount++;
            Logger.log(TAG, "Magazines checked: " + checkedCount);
            if (result != null && result.size() > 0) {
                addIssues(result);
            }
            checkCompletion();
        }
    }

    /**
     * Walks two levels below the issue directory, skipping the store_cache and galleries folders,
     * and reads issue.bin in each issue folder. It keeps issues with progress at least 99 and runs
     * synchronously on the calling thread.
     */
    private boolean loadIssuesFromDisk()
    {
        ArrayList<Issue> issues = new ArrayList<Issue>();
        File issueDir = StorageManager.getIssueDir(activity);
        // listFiles returns null when the path is not a readable directory, and the scan is then
        // skipped.
        if (issueDir != null && issueDir.listFiles() != null) {
            for (File subFolder : issueDir.listFiles()) {
                if (subFolder.isDirectory() && !subFolder.getName().equals("store_cache") && !subFolder.getName().equals("galleries")) {
                    for (File issueFolder : subFolder.listFiles()) {
                        if (issueFolder.isDirectory()) {
                            File issueFile = new File(issueFolder.getPath() + File.separator + "issue.bin");
                            if (issueFile.exists()) {
                                Issue issue = IssueFileReader.readIssue(issueFile);
                                if (issue != null && DownloadUtils.getDownloadProgress(activity, issue) >= 99) {
                                    issues.add(issue);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Returns true only when at least one issue was found, so an empty or missing directory
        // falls through to the network load.
        if (issues.size() > 0) {
            addIssues(issues);
            return true;
        }
        return false;
    }
}
