/*
 * Shows a downloadable issue list, either for one magazine or for the user's latest issues, and
 * reuses the list and download behaviour of BaseDownloadFragment. newInstance packs the mode flag
 * and the magazine into the arguments. onCreateView reads them back into the inherited mode,
 * magazine and title fields, sets the action bar title and reports the screen to analytics, then
 * lets the base class build the view. The options menu offers store, settings and help. Their
 * visibility depends on the host activity and the account state, and help opens a two-choice
 * dialog.
 */
package oblenex;

import analytics.AnalyticsTracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.dorvavo.magclonerreader.utils.AppUtils;

import pm.ui.activities.ActivityPmHome;

import support.FeedbackEmailer;

import ui.activities.ActivityWebView;
import ui.preferences.SettingsActivity;
import ui.store.BaseDownloadFragment;

public class LibraryIssuesFragment extends BaseDownloadFragment {

	private ActivityPmHome pmHome;

	/**
	 * The argument keys match the intent extras that PMLibraryIssues copies into the fragment, so
	 * the fragment reads the same values however it was created.
	 */
	public static LibraryIssuesFragment newInstance(boolean isLatestIssues, Magazine magazine) {
		LibraryIssuesFragment retval = new LibraryIssuesFragment();
		Bundle args = new Bundle();
		args.putBoolean("keyislatestissues", isLatestIssues);
		args.putParcelable("magobj", magazine);
		retval.setArguments(args);
		return retval;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Only ActivityPmHome can show the store page; under PMLibraryIssues pmHome stays null.
		if (activity instanceof ActivityPmHome) pmHome = (ActivityPmHome) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		hasOptionsMenu = true;
		activity = getActivity();

		// A missing flag means magazine mode, which then needs a magazine under "magobj"; without
		// one, magazine.getName() throws.
		isLatestIssues = getArguments().getBoolean("keyislatestissues", false);
		if (isLatestIssues) {
			AnalyticsTracker.getInstance(activity).trackScreen("My Latest Issues");
		} else {
			magazine = getArguments().getParcelable("magobj");
			magazineName = magazine.getName();
			magazineGuid = magazine.Guid;

			((BaseActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
			((BaseActivity) getActivity()).getSupportActionBar().setTitle(magazineName);

			AnalyticsTracker.getInstance(activity).trackMagazine("Library Issues", magazine);
		}

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The drawer is looked up inside this fragment's own view and locked closed so it cannot
		// be swiped open here; layouts without a drawer skip this step.
		DrawerLayout drawer = (DrawerLayout) getView().findViewById(R.id.drawer_layout);

		if (drawer != null) {
			drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("magobj", magazine);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;
		// onPrepareOptionsMenu hides the store item whenever pmHome is null or the fragment is in
		// latest-issues mode, so this branch only runs with a home activity and a magazine.
		if (item.getItemId() == R.id.menu_store) {
			pmHome.showMagazineDetail(magazine, false);
		} else if (item.getItemId() == R.id.menu_settings) {
			SettingsActivity.start(activity);
		} else if (item.getItemId() == R.id.menu_help) {
			showHelpDialog("http://www.magstore.example/information/amazon/magstore.htm");
		} else {
			// Unknown items go to the base class and its answer is returned; the three items
			// handled here always report true.
			retval = super.onOptionsItemSelected(item);
		}
		return retval;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// The store entry is hidden without the home activity, in latest-issues mode, with paid
		// access, or in a single-title app. Settings are forced visible only for paid access or
		// single-title apps.
		if (pmHome == null || isLatestIssues || AppUtils.hasPaidAccess(activity)
				|| AppUtils.isSingleTitleApp(activity)) {
			menu.findItem(R.id.menu_store).setVisible(false);
		}

		if (AppUtils.hasPaidAccess(activity) || AppUtils.isSingleTitleApp(activity)) {
			menu.findItem(R.id.menu_settings).setVisible(true);
		}
	}

	/**
	 * Both click overrides are empty, so issue-info and magazine clicks have no effect on this
	 * screen.
	 */
	@Override
	public void onIssueInfoClick(View v, Issue issue) {
	}

	@Override
	public void onMagazineClick(View v, Magazine magazine) {
	}
	
	protected void showHelpDialog(final String url) {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.menu_help_faqs).setItems(R.array.helpdialog,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Positions follow the order of the help dialog's item array. The first
						// opens the given url in the in-app web view and the second starts a
						// feedback email; any other index does nothing.
						switch (which) {
							case 0:
								ActivityWebView.start(activity, url);
								break;
							case 1:
								FeedbackEmailer.sendFeedbackEmail(activity);
								break;
						}
					}
				});
		Dialog d = builder.create();
		d.show();

	}	
	
}
