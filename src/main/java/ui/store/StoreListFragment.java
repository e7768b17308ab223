package ui.store;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.downloaders.DownloadServiceConnector;
import com.dorvavo.magclonerreader.downloaders.IssueDownloadService2;
import com.dorvavo.magclonerreader.utils.NetworkUtils;

import provider.DownloaderProvider;
import storage.ArchiveManager;
import ui.adapters.listeners.PopupMenuListener;

/**
 * A grid of cards with progress, empty and error views. Subclasses load the data and fill the
 * grid; this class keeps the "view archived" choice and queues downloads with the download service.
 */
public abstract class StoreListFragment extends Fragment
        implements AdapterView.OnItemClickListener, PopupMenuListener {

    protected Activity activity;
    protected GridView listView;
    protected ArchiveManager.Visibility archiveVisibility;
    /** Set by subclasses that have a refresh item; disabled while a load runs. */
    protected MenuItem refreshMenuItem;
    private View progressView;
    private View emptyView;
    private View errorView;
    private DownloadServiceConnector downloader;

    /** Starts the first load, once the views exist. */
    protected abstract void startLoading();

    /** Drops the loaded data when the fragment is destroyed. */
    protected abstract void clearData();

    /** Fills the grid from the loaded data. */
    protected abstract void updateList();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        activity = getActivity();
        refreshViewState();
        // the host's connector when it has one: a second one would take the host's handlers
        if (activity instanceof DownloaderProvider) {
            downloader = ((DownloaderProvider) activity).getDownloader();
            return;
        }
        downloader = new DownloadServiceConnector(new DownloadServiceConnector.Callback() {
            public Handler getProgressHandler() {
                return new Handler();
            }

            public Handler getFinishHandler() {
                return new Handler();
            }

            public void onServiceReady() {
            }
        });
        downloader.bind(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.store_list_fragment, container, false);
        listView = (GridView) v.findViewById(R.id.store_list);
        progressView = v.findViewById(R.id.store_list_progress);
        emptyView = v.findViewById(R.id.store_list_empty);
        errorView = v.findViewById(R.id.store_list_error);
        listView.setOnItemClickListener(this);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        startLoading();
    }

    @Override
    public void onDestroy() {
        if (!(activity instanceof DownloaderProvider)) {
            downloader.unbind(activity);
        }
        clearData();
        super.onDestroy();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.menu_view_archived).setChecked(archiveVisibility == ArchiveManager.Visibility.SHOWN);
    }

    /** Shows the progress; subclasses then request the data. */
    protected void loadData(boolean forceRefresh) {
        progressView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        if (refreshMenuItem != null) {
            refreshMenuItem.setEnabled(false);
        }
    }

    protected void hideProgress() {
        progressView.setVisibility(View.GONE);
        if (refreshMenuItem != null) {
            refreshMenuItem.setEnabled(true);
        }
    }

    /** From now on the empty view shows whenever the grid has no items. */
    protected void showEmpty() {
        listView.setEmptyView(emptyView);
    }

    protected void showError() {
        listView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    /** Reads the saved "view archived" choice again (another screen may have changed it). */
    protected void refreshViewState() {
        archiveVisibility = NetworkUtils.getShowArchived(activity) ? ArchiveManager.Visibility.SHOWN
                : ArchiveManager.Visibility.HIDDEN;
    }

    /** Queues the issue with the download service; nothing happens before the service is bound. */
    protected void downloadIssue(Issue issue) {
        IssueDownloadService2 service = downloader.getService();
        if (service != null) {
            service.startIssueDownload(issue, false, 0);
        }
    }

    public void onIssueInfoClick(View v, Issue issue) {
    }

    public void onMagazineClick(View v, Magazine magazine) {
    }
}
