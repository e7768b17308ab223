/*
 * These tests drive the app from its launcher entry as a user would, against the LocalApp service.
 * They cover the drawer, categories, search launches, the overflow purchase check and owned issues
 * opened from home shelves. page() reads the fragment in R.id.content_frame. tap() clicks a view
 * and polls until that frame holds the expected fragment type, returning it. waitFor is used both
 * as a boolean wait and as a poll that returns the first non-null value. Started activities are
 * read one at a time from the application shadow's queue.
 */
package pm.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.LocalApp.signIn;
import static testing.LocalApp.waitFor;

import android.app.Application;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssues;
import com.dorvavo.magclonerreader.provider.server.IssueHyperlinksLoader;
import com.dorvavo.magclonerreader.utils.NetworkUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicReference;

import billing.IabHelper;
import oblenex.LibraryIssuesFragment;
import oblenex.PMLibraryTitles;
import pm.ui.drawer.BookmarksFragment;
import pm.ui.drawer.CategoryFragment;
import pm.ui.drawer.DownloadedIssuesFragment;
import pm.ui.drawer.IssueListFragment;
import pm.ui.drawer.PmHomeFragment;
import testing.LocalApp;
import views.PinProgressButton;
import views.cards.RegisterCardView;

/** The app from its launcher entry, against the local service, as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPmHomeTest {

	@Rule
	public final LocalApp local = new LocalApp();
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityPmHome home;

	/** Opens the app's launcher entry and waits for its home page. */
	private void launch() throws Exception {
		// Keeps the launched ActivityPmHome so page() and the drawer helpers can reach it.
		home = LocalApp.launch().get();
	}

	private Fragment page() {
		return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private <T extends Fragment> T tap(View view, Class<T> screen) throws Exception {
		view.performClick();
		// Polls until the content frame holds the requested fragment type, then returns that
		// fragment cast to it.
		return screen.cast(waitFor(() -> screen.isInstance(page()) ? page() : null));
	}

	private <T extends Fragment> T tapDrawer(int button, Class<T> screen) throws Exception {
		return tap(home.findViewById(button), screen);
	}

	private String nextStarted() {
		Intent next = shadowOf(app).getNextStartedActivity();
		// Returns null when no activity was started, which the signed-in login check relies on.
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void theLauncherOpensTheStoreHomeWithTheDrawerAndRegistersForPushes() throws Exception {
		launch();

		ViewGroup categories = (ViewGroup) home.findViewById(R.id.navigation_drawer_pm_categories_root);
		// The drawer's three category buttons arrive from the service; the home button in the
		// brand colour marks the current screen, and a non-empty registration id shows that push
		// registration happened.
		waitFor(() -> categories.getChildCount() == 3);
		assertEquals("News", ((Button) categories.getChildAt(0)).getText().toString());
		assertEquals(home.getResources().getColor(R.color.app_brand_colour),
				((Button) home.findViewById(R.id.drawer_button_home)).getCurrentTextColor());
		waitFor(() -> NetworkUtils.getRegistrationId(app).length() > 0);
	}

	@Test
	public void aFreshDeviceGetsAGuestAccountAndTheRegisterCardWithItsFreeIssues() throws Exception {
		launch();
		ViewGroup list = (ViewGroup) home.findViewById(R.id.pm_home_list);

		// the card offers the service's free issues, which it asks for with the device's guest account
		waitFor(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				if (list.getChildAt(i) instanceof RegisterCardView && "Register now and get 3 free issues".contentEquals(
						((TextView) list.getChildAt(i).findViewById(R.id.pm_card_register_subtext)).getText())) {
					return true;
				}
			}
			return false;
		});
	}

	@Test
	public void tappingTheOpenCategoryAgainDoesNotPushItAgain() throws Exception {
		launch();
		ViewGroup categories = (ViewGroup) home.findViewById(R.id.navigation_drawer_pm_categories_root);
		waitFor(() -> categories.getChildCount() > 1);
		tap(categories.getChildAt(1), CategoryFragment.class);
		int screens = home.getSupportFragmentManager().getBackStackEntryCount();

		categories.getChildAt(1).performClick();
		// Runs any fragment transaction the second click queued, so the back-stack count below
		// reflects it.
		shadowOf(Looper.getMainLooper()).idle();

		// The count must be unchanged: reopening the current category pushes nothing.
		assertEquals(screens, home.getSupportFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void eachDrawerItemOpensItsScreen() throws Exception {
		launch();

		tapDrawer(R.id.drawer_button_library, PMLibraryTitles.class);
		tapDrawer(R.id.drawer_button_on_device, DownloadedIssuesFragment.class);
		tapDrawer(R.id.drawer_button_bookmarks, BookmarksFragment.class);
		ViewGroup categories = (ViewGroup) home.findViewById(R.id.navigation_drawer_pm_categories_root);
		waitFor(() -> categories.getChildCount() > 1);
		// The category screen is tagged with its category's name.
		assertEquals("Lifestyle", tap(categories.getChildAt(1), CategoryFragment.class).getTag());
		tapDrawer(R.id.drawer_button_home, PmHomeFragment.class);

		home.findViewById(R.id.drawer_button_voucher).performClick();
		// Items that leave the home record a started intent, which is checked by class name in
		// click order.
		assertEquals("ui.activities.ActivityGiftActivation", nextStarted());
		home.findViewById(R.id.drawer_button_login).performClick();
		assertEquals("ui.popups.PopupLoginRegister", nextStarted());
		home.findViewById(R.id.drawer_button_settings).performClick();
		assertEquals("ui.preferences.SettingsActivity", nextStarted());
		home.findViewById(R.id.drawer_button_help).performClick();
		Intent help = shadowOf(app).getNextStartedActivity();
		assertEquals("ui.activities.ActivityWebView", help.getComponent().getClassName());
		// Help opens the web view with a URL on the help host.
		assertTrue(help.getStringExtra("keyurl").contains("readerhelp.example"));
	}

	@Test
	public void aSearchLaunchShowsItsResultsOnceThenHomeCanBeOpened() throws Exception {
		// A search intent launches the home straight into a results list tagged "SEARCH_" plus the
		// query.
		home = Robolectric.buildActivity(ActivityPmHome.class, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "weekly")).setup().get();
		waitFor(() -> page() instanceof IssueListFragment && "SEARCH_weekly".equals(page().getTag()));

		tapDrawer(R.id.drawer_button_home, PmHomeFragment.class);
	}

	/** Whether the service counts issue 1012 (of title 101) as the user's. */
	private boolean ownsIssue1012() throws Exception {
		Magazine title = new Magazine();
		title.Guid = "title-101";
		AtomicReference<GetIssues> reply = new AtomicReference<>();
		// Asks the service for title 101's issues; the success callback stores the reply, and
		// waitFor returns it once it is set.
		IssueHyperlinksLoader.getInstance(app).getIssues(app, title, reply::set, null, true);
		for (Issue issue : waitFor(reply::get).getIssuesArray(title)) {
			if (issue.Id == 1012) {
				return issue.isOwned();
			}
		}
		// Fails the test if the service's list has no issue 1012.
		throw new AssertionError("no issue 1012");
	}

	@Test
	public void theOverflowsPurchaseCheckSendsTheStorePurchasesToTheService() throws Exception {
		signIn();
		launch();
		// A local store purchase for 1012 is recorded, but the service does not count it until the
		// purchase check runs.
		IabHelper.addPurchase(app, IabHelper.ITEM_TYPE_INAPP, "issue.1012");
		assertFalse(ownsIssue1012());

		LocalApp.actionBar(home).performIdentifierAction(R.id.menu_home_purchases, 0);

		// The check shows a dialog; once that dialog is no longer showing, the service must count
		// 1012 as owned.
		waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(ownsIssue1012());
	}

	@Test
	public void thePurchaseCheckNeedsAConnection() throws Exception {
		launch();
		// A null active network means no connection at all.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		// Menu choice 0 is the purchase check; with no network it shows the no-connection dialog.
		home.onMenuSelected(0);

		assertEquals(home.getString(R.string.dialog_no_connection_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void theLoginChoiceOpensTheLoginOnlyWhenSignedOut() throws Exception {
		launch();
		home.onMenuSelected(1);
		assertEquals("ui.popups.PopupLoginRegister", nextStarted());

		signIn();
		home.onMenuSelected(1);
		// Once signed in, the same choice starts nothing.
		assertNull(nextStarted());
	}

	/** Taps the issue's card on a shelf of the home and waits for its title's issues in the library grid. */
	private GridView openOwned(String issueName) throws Exception {
		ViewGroup list = (ViewGroup) home.findViewById(R.id.pm_home_list);
		// Searches each row of the home list for a card with this secondary text; rows without a
		// shelf of cards (null) are skipped.
		View card = waitFor(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				ViewGroup cards = (ViewGroup) list.getChildAt(i).findViewById(R.id.pm_shelf_cards);
				for (int c = 0; cards != null && c < cards.getChildCount(); c++) {
					if (issueName.contentEquals(((TextView) cards.getChildAt(c).findViewById(R.id.card_textview_secondary)).getText())) {
						return cards.getChildAt(c);
					}
				}
			}
			return null;
		});
		LibraryIssuesFragment page = tap(card, LibraryIssuesFragment.class);
		return waitFor(() -> ((GridView) page.getView().findViewById(R.id.issue_grid)).getAdapter() != null
				? (GridView) page.getView().findViewById(R.id.issue_grid) : null);
	}

	@Test
	public void twoOwnedIssuesOpenTheirOwnTitlesIssues() throws Exception {
		signIn();
		launch();

		// Each card opens its own title: the first listed issue names that title.
		assertEquals("Cocina Viva", ((Issue) openOwned("Cocina Viva Marzo").getItemAtPosition(0)).TitleName);
		tapDrawer(R.id.drawer_button_home, PmHomeFragment.class);
		assertEquals("Pixel Play", ((Issue) openOwned("Pixel Play 6").getItemAtPosition(0)).TitleName);
	}

	@Test
	public void aLibraryGridsPinFillsWhileItsIssueDownloads() throws Exception {
		signIn();
		LocalApp.wifi();
		launch();
		GridView grid = openOwned("Cocina Viva Marzo");

		// Cocina Viva's second issue is Marzo; a tap reads it and downloads it
		grid.performItemClick(waitFor(() -> grid.getChildAt(1)), 1, 0);

		// The print pin on that cell must fill up to 100 as the download completes.
		waitFor(() -> ((PinProgressButton) grid.getChildAt(1).findViewById(R.id.card_pinprogressbtn_print)).getProgress() == 100);
	}
}
