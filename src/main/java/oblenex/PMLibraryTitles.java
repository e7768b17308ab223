/*
 * Shows the user's library of magazine titles in a list inherited from StoreListFragment, filtered
 * by the archive-visibility setting. startLoading forces a server refresh at most once per day
 * number, and only when the network is up. loadData fetches the titles, retries once without
 * forcing on error, prefetches each title's issues, and then calls updateList. updateList records
 * the refresh day only after a forced reply, and rebuilds visibleMagazines and the adapter. The
 * popup and item clicks index into visibleMagazines, so they depend on the adapter built in
 * updateList.
 */
package oblenex;

import analytics.AnalyticsTracker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupMenu;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssues;
import com.dorvavo.magclonerreader.datamodel.v5.GetMagazines;
import com.dorvavo.magclonerreader.provider.server.IssueHyperlinksLoader;
import com.dorvavo.magclonerreader.utils.DeviceUtils;
import com.dorvavo.magclonerreader.utils.AppUtils;
import com.dorvavo.magclonerreader.utils.NetworkUtils;
import com.dorvavo.magclonerreader.utils.DownloadUtils;

import app.remote.MagazineServiceClient;
import storage.ArchiveManager;
import support.FeedbackEmailer;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;

import ui.activities.ActivityWebView;
import ui.adapter.HomeMagazineAdapter;
import ui.preferences.SettingsActivity;
import ui.store.StoreListFragment;

/**
 * Displays a list of the magazines in the user's library
 */
public class PMLibraryTitles extends StoreListFragment {

	/**
	 * This stays null until the first non-empty reply. An empty reply later leaves the earlier
	 * list in place.
	 */
	private ArrayList<Magazine> magazines;
	/**
	 * This copy of magazines has archived titles removed when they are hidden. List positions
	 * index into it, not into magazines.
	 */
	private ArrayList<Magazine> visibleMagazines;
	/**
	 * Once set, this stays set for this instance, so only one retry is ever made. After that,
	 * every error goes to showError.
	 */
	private boolean retryAttempted;
	/** Set by a forced load's reply; only that counts as the day's refresh. */
	private boolean forcedLoad;

	public static PMLibraryTitles newInstance() {
		return new PMLibraryTitles();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		AnalyticsTracker.getInstance(getActivity()).trackScreen("Library Titles");

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	protected void loadData(boolean forceRefresh) {
		super.loadData(forceRefresh);
		final long startTime = System.currentTimeMillis();
		MagazineServiceClient server = MagazineServiceClient.getInstance(getActivity());
		server.fetchUserTitles(getActivity(), new Response.Listener<GetMagazines>() {
			@Override
			public void onResponse(GetMagazines response) {
				// A reply after the fragment left its activity is dropped; it loads again when added.
				if (!isAdded()) {
					return;
				}
				if(null!= response && null != response.value) {

					// Timing is reported only for forced loads.
					if(forceRefresh) {
						long totalTime = System.currentTimeMillis()-startTime;
						AnalyticsTracker.getInstance(activity).trackTiming(totalTime, "GetAllUserTitles");
					}

					if (response.value.size() > 0) {
						magazines = response.value;
						// Each title's issues are requested with the same force flag. The null
						// listeners mean the results are not handled here.
						refreshMagazineIssues(forceRefresh);
						// This must be set before updateList, which reads it and clears it. A
						// retried load passes false, so a forced load that failed and then
						// succeeded on retry does not record the day.
						forcedLoad = forceRefresh;
						updateList();
					}
					else {
						// An empty list shows the empty state and keeps any earlier magazines.
						showEmpty();
					}
				}
				// Progress is hidden after any reply, including a null one.
				hideProgress();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (retryAttempted) {
					showError();
					hideProgress();
				}
				else {
					retryAttempted = true;
					// The retry is never forced, whatever the first request asked for.
					loadData(false);
				}
			}
		}, forceRefresh);
	}

	private void refreshMagazineIssues(boolean forceRefresh) {
		if(null != magazines) {
			IssueHyperlinksLoader loader = IssueHyperlinksLoader.getInstance(getActivity());
			for(Magazine m : magazines) {
				loader.getIssues(getActivity(), m, null, null, forceRefresh);
			}
		}
	}

	protected void updateList() {
		if (magazines == null) {
			showEmpty();
		}
		else {
			// Any NullPointerException in this block is swallowed, and the adapter is left as it
			// was.
			try {
				Calendar cal = Calendar.getInstance();
				// The day number is computed the same way as in startLoading, so the two values
				// compare directly.
				Date date = new Date(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) , cal.get(Calendar.DAY_OF_MONTH));
				long epochMillis = date.getTime();
				long epochDays = epochMillis / DateUtils.DAY_IN_MILLIS;
				if (forcedLoad) {
					NetworkUtils.setLastUpdateDay(getActivity(), epochDays);
					forcedLoad = false;
				}
				// Filtering works on a copy so that hiding archived titles never shrinks
				// magazines.
				visibleMagazines = new ArrayList<Magazine>(magazines);
				if (archiveVisibility == ArchiveManager.Visibility.HIDDEN) {
					ArchiveManager.removeArchivedMagazines(getActivity(), visibleMagazines);
				}
				listView.setAdapter(new HomeMagazineAdapter(getActivity(), visibleMagazines, this));
			}
			catch (NullPointerException e) {}
		}
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.pm_library_titles, menu);
		// This keeps the refresh item for the superclass before it handles the menu.
		refreshMenuItem = menu.findItem(R.id.menu_refresh);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The settings item is made visible only when the app has settings. Otherwise it keeps
		// whatever state the menu resource gives it.
		if (AppUtils.hasSettings(activity)) {
			menu.findItem(R.id.menu_settings).setVisible(true);
		}
	}

	protected void onActionModeDestroyed(ActionMode mode) {
		// Nothing required
	}

	/**
	 * Any issue change rebuilds the whole list.
	 */
	protected void onIssueChanged(Issue issue) {
		updateList();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;
		if (item.getItemId() == R.id.menu_refresh) {
			// A refresh is silently ignored while offline.
			if (DeviceUtils.isNetworkAvailable(getActivity())) {
				loadData(true);
			}
		}
		else if (item.getItemId() == R.id.menu_view_archived) {
			// The check state is flipped first, and then it drives the visibility, the stored
			// preference and the re-filtered list.
			item.setChecked(!item.isChecked());
			if (item.isChecked()) {
				archiveVisibility = ArchiveManager.Visibility.SHOWN;
			}
			else {
				archiveVisibility = ArchiveManager.Visibility.HIDDEN;
			}
			NetworkUtils.setShowArchived(getActivity(), item.isChecked());
			updateList();
		}
		else if (item.getItemId() == R.id.menu_settings) {
			SettingsActivity.start(activity);
		}
		else if (item.getItemId() == R.id.menu_help) {
			showHelpDialog("http://www.magazine-store.example/information/amazon/help.htm");
		}
		else {
			// Unhandled items go to the superclass, whose result is returned.
			success = super.onOptionsItemSelected(item);
		}
		return success;
	}

	public void onResume() {
		super.onResume();
		// Nothing is redrawn until a first load has filled magazines.
		if (magazines != null) {
			refreshViewState();
			updateList();
		}
	}

	public void onIssueClick(View v, final int position) {
		final Magazine m = visibleMagazines.get(position);
		PopupMenu popup = new PopupMenu(getActivity(), v);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				// Archive starts the free-issue downloads but falls through to return false. Hide
				// and unhide return true after updating the list.
				if (item.getItemId() == R.id.menu_archive) {
					downloadFreeIssues(m);
				}
				else if (item.getItemId() == R.id.menu_hide) {
					ArchiveManager.addArchivedMagazine(getActivity(), m);
					updateList();
					return true;
				}
				else if (item.getItemId() == R.id.menu_unhide) {
					ArchiveManager.removeArchivedMagazine(getActivity(), m);
					updateList();
					return true;
				}
				return false;
			}
		});
		popup.inflate(R.menu.popup_library_titles);
		boolean isHidden = ArchiveManager.isMagazineArchived(getActivity(), m);
		// Only one of hide or unhide is shown, chosen by the title's current archived state.
		popup.getMenu().findItem(R.id.menu_hide).setVisible(!isHidden);
		popup.getMenu().findItem(R.id.menu_unhide).setVisible(isHidden);
		popup.show();
	}

	protected void downloadFreeIssues(final Magazine m) {
		IssueHyperlinksLoader.getInstance(getActivity()).getIssues(activity, m, new Response.Listener<GetIssues>() {
			@Override
			public void onResponse(GetIssues response) {
				if(null!= response && null != response.getIssuesArray(m)) {
					for (Issue issue : response.getIssuesArray(m)) {
						// An issue is downloaded only when its PricingTier is 0 and DownloadUtils
						// reports more than zero pages.
						if (issue.PricingTier == 0) {
							int totalPages = DownloadUtils.getTotalPages(activity, issue);
							if (totalPages > 0) {
								downloadIssue(issue);
							}
						}
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

			}
		}, false);
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Magazine m = visibleMagazines.get(position);
		if (m != null) {
			PMLibraryIssues.startWithMagazine(activity, m, view);
		}
	}

	@Override
	protected void startLoading() {
		// Here is a worked example. If the stored day is N and today is N+1, the load is forced,
		// while a second start on day N+1 is not. Any exception while reading the dates leaves the
		// load unforced.
		boolean forceRefresh = false;
		try {
			Calendar cal = Calendar.getInstance();
			Date date = new Date(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			long today = date.getTime() / DateUtils.DAY_IN_MILLIS;
			long lastUpdate = NetworkUtils.getLastUpdateDay(getActivity());
			if (today > lastUpdate) {
				forceRefresh = true;
			}
		}
		catch (Exception e) {}
		// Being offline always overrides the daily refresh.
		if (!DeviceUtils.isNetworkAvailable(getActivity())) {
			forceRefresh = false;
		}
		loadData(forceRefresh);
	}

	@Override
	protected void clearData() {
		// Nothing required
	}

	protected void showHelpDialog(final String url) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.menu_help_faqs).setItems(R.array.helpdialog, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Choice 0 opens the help page in a web view and choice 1 starts a feedback email.
				// Any other choice does nothing.
				switch (which) {
				case 0:
					ActivityWebView.start(activity, url);
					break;
				case 1:
					FeedbackEmailer.sendFeedbackEmail(activity);
					break;
				default:
					break;
				}
			}
		});
		Dialog dialog = builder.create();
		dialog.show();
	}

}
