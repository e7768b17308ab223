/*
 * Exercises the title page that DetailFragmentTest.openTitle opens against the LocalApp
 * environment. It covers the error dialog when the issues request fails, a refresh after that
 * failure, and the latest-issue button after the page is recreated. It also covers the overflow
 * menu in the specials grid and the subscription row for a signed-in reader after a reload.
 * Several tests stop MagazineService to drive the failure paths.
 */
package ui.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.LocalApp.waitFor;

import android.app.AlertDialog;
import android.support.v4.view.MenuItemCompat;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.datamodel.Issue;

import localservice.MagazineService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import pm.ui.drawer.DetailFragment;
import pm.ui.drawer.DetailFragmentTest;
import storage.ArchiveManager;
import testing.LocalApp;

/** The title page's error and restore paths and its specials panel, reached as DetailFragmentTest does. */
@RunWith(RobolectricTestRunner.class)
public class BaseStoreIssuesFragmentTest {

	@Rule
	public final LocalApp local = new LocalApp();

	@Test
	public void aFailedIssuesReplyEndsTheLoadingWithAnError() throws Exception {
		// Stopping the service through openTitle is what leads to the issues-load error message
		// checked below.
		DetailFragment page = DetailFragmentTest.openTitle(R.string.pm_feature_recommended_magazines, "World Weekly",
				MagazineService::stop);

		assertEquals(page.getString(R.string.dialog_issues_load_error),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void afterAFailedLoadTheRefreshTriesAgainAndItsSpinnerStops() throws Exception {
		DetailFragment page = DetailFragmentTest.openTitle(R.string.pm_feature_recommended_magazines, "World Weekly",
				MagazineService::stop);
		// The failed dialog is remembered, so the wait below can tell when the retry has shown a
		// new one.
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();

		shadowOf(page.getActivity()).clickMenuItem(R.id.menu_refresh);

		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != failed);
		// No action view on the refresh item means its progress spinner has been removed.
		assertNull(MenuItemCompat.getActionView(LocalApp.actionBar(page.getActivity()).findItem(R.id.menu_refresh)));
	}

	@Test
	public void anOwnedCustomOnlyLatestIssueOffersDownloadAfterARestore() throws Exception {
		DetailFragment page = DetailFragmentTest.openTitle(R.string.pm_feature_recommended_magazines, "World Weekly");
		// The first issue is edited in place to be free, custom and custom-only before the home
		// activity is recreated, with the service stopped beforehand.
		Issue latest = page.issues.get(0);
		latest.PricingTier = 0;
		latest.Custom = true;
		latest.CustomOnly = true;
		MagazineService.stop();

		DetailFragmentTest.home.recreate();

		TextView buy = (TextView) DetailFragmentTest.home.get().findViewById(R.id.home_latest_issue_button_buy);
		assertEquals("Download", buy.getText().toString());
	}

	/**
	 * A wide-screen configuration, under which the page has the specials grid this test reads.
	 */
	@Test
	@Config(qualifiers = "sw800dp-w1280dp-h800dp")
	public void theSpecialsOverflowMenuActsOnTheSpecialIssue() throws Exception {
		final DetailFragment page = DetailFragmentTest.openTitle(R.string.pm_feature_recommended_magazines, "World Weekly");
		page.issues.get(1).IsSpecial = true;
		page.issues.get(2).IsSpecial = true;
		// After issues 1 and 2 are marked special, the lists are rebuilt so the specials grid
		// picks them up.
		page.setupIssueLists();
		final GridView specials = (GridView) page.getView().findViewById(R.id.homepage_gridview_specials);

		// waitFor hands back the card once the grid has created a second child.
		View card = waitFor(() -> specials.getChildAt(1));
		card.findViewById(R.id.card_imagebutton_overflow).performClick();
		// The hide choice goes straight to the popup's listener as a RoboMenuItem with that id.
		shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
				.onMenuItemClick(new RoboMenuItem(R.id.menu_hide));

		// The second special card belongs to issue 2, so hiding from it archives that issue.
		assertTrue(ArchiveManager.isIssueArchived(page.getActivity(), page.issues.get(2)));
	}

	@Test
	public void aSubscribersTitlePageKeepsTheTrialRowHiddenAfterAReload() throws Exception {
		final DetailFragment page = DetailFragmentTest.openTitle(R.string.pm_feature_issues, "Cocina Viva Marzo");
		// Signing in after the page has opened means only the refresh can bring in the subscriber
		// state.
		LocalApp.signIn();

		shadowOf(page.getActivity()).clickMenuItem(R.id.menu_refresh);
		final TextView buy = (TextView) page.getView().findViewById(R.id.home_latest_issue_button_buy);
		// The wait ends when the buy button shows the read label, which marks the reload as
		// finished.
		waitFor(() -> page.getString(R.string.read).equals(buy.getText().toString()));

		assertEquals(View.GONE, page.getView().findViewById(R.id.home_latest_issue_relativelayout_subs).getVisibility());
	}
}
