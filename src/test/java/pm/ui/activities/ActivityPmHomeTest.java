package pm.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.account.AccountUtils;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssues;
import com.dorvavo.magclonerreader.datamodel.v5.GetLogin;
import com.dorvavo.magclonerreader.downloaders.IssueDownloadService2;
import com.dorvavo.magclonerreader.network.request.CachingApiClient;
import com.dorvavo.magclonerreader.provider.server.IssueHyperlinksLoader;
import com.dorvavo.magclonerreader.utils.NetworkUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import app.remote.MagazineServiceClient;
import billing.IabHelper;
import localservice.MagazineService;
import oblenex.LibraryIssuesFragment;
import oblenex.PMLibraryTitles;
import pm.ui.drawer.BookmarksFragment;
import pm.ui.drawer.CategoryFragment;
import pm.ui.drawer.DetailFragment;
import pm.ui.drawer.DownloadedIssuesFragment;
import pm.ui.drawer.IssueListFragment;
import pm.ui.drawer.PmHomeFragment;
import pm.views.HorizontalMagazineList;
import views.PinProgressButton;
import views.cards.RegisterCardView;

/** The app from its launcher entry, against the local service, as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPmHomeTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityPmHome home;

	@Before
	public void setUp() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(CachingApiClient.HOST_SETTING, MagazineService.start(0)).commit();
		ReflectionHelpers.setStaticField(MagazineServiceClient.class, "sInstance", null);
		ReflectionHelpers.setStaticField(IssueHyperlinksLoader.class, "sInstance", null);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-17");
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IssueDownloadService2.class),
				Robolectric.setupService(IssueDownloadService2.class).onBind(null));
	}

	@After
	public void tearDown() {
		MagazineService.stop();
	}

	/** Runs the main thread (and its frames) until the value is there. */
	private static <T> T await(Supplier<T> value) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			T v = value.get();
			if (v != null && !Boolean.FALSE.equals(v)) {
				return v;
			}
			Thread.sleep(10);
		}
		fail("timed out");
		return null;
	}

	/** Opens the app's launcher entry and waits for its home page. */
	private void launch() throws Exception {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(ActivityPmHome.class.getName(), launcher.getComponent().getClassName());
		home = Robolectric.buildActivity(ActivityPmHome.class, launcher).setup().get();
		await(() -> page() instanceof PmHomeFragment);
	}

	private Fragment page() {
		return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private <T extends Fragment> T tap(View view, Class<T> screen) throws Exception {
		view.performClick();
		return screen.cast(await(() -> screen.isInstance(page()) ? page() : null));
	}

	private <T extends Fragment> T tapDrawer(int button, Class<T> screen) throws Exception {
		return tap(home.findViewById(button), screen);
	}

	private String nextStarted() {
		Intent next = shadowOf(app).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	/** The action bar's menu, as shown. */
	private Menu actionBar() throws Exception {
		Toolbar bar = (Toolbar) home.findViewById(android.support.v7.appcompat.R.id.action_bar);
		return await(() -> bar.getMenu().size() > 0 ? bar.getMenu() : null);
	}

	private void signIn() throws Exception {
		AtomicReference<Object> reply = new AtomicReference<>();
		MagazineServiceClient.getInstance(app).logIn(app, "reader@example.com", "reader123", reply::set, reply::set);
		AccountUtils.storeLogin(app, (GetLogin) await(reply::get));
	}

	@Test
	public void theLauncherOpensTheStoreHomeWithTheDrawerAndRegistersForPushes() throws Exception {
		launch();

		ViewGroup categories = (ViewGroup) home.findViewById(R.id.navigation_drawer_pm_categories_root);
		await(() -> categories.getChildCount() == 3);
		assertEquals("News", ((Button) categories.getChildAt(0)).getText().toString());
		assertEquals(home.getResources().getColor(R.color.app_brand_colour),
				((Button) home.findViewById(R.id.drawer_button_home)).getCurrentTextColor());
		await(() -> NetworkUtils.getRegistrationId(app).length() > 0);
	}

	@Test
	public void aFreshDeviceGetsAGuestAccountAndTheRegisterCardWithItsFreeIssues() throws Exception {
		launch();
		ViewGroup list = (ViewGroup) home.findViewById(R.id.pm_home_list);

		// the card offers the service's free issues, which it asks for with the device's guest account
		await(() -> {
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
		await(() -> categories.getChildCount() > 1);
		tap(categories.getChildAt(1), CategoryFragment.class);
		int screens = home.getSupportFragmentManager().getBackStackEntryCount();

		categories.getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(screens, home.getSupportFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void eachDrawerItemOpensItsScreen() throws Exception {
		launch();

		tapDrawer(R.id.drawer_button_library, PMLibraryTitles.class);
		tapDrawer(R.id.drawer_button_on_device, DownloadedIssuesFragment.class);
		tapDrawer(R.id.drawer_button_bookmarks, BookmarksFragment.class);
		ViewGroup categories = (ViewGroup) home.findViewById(R.id.navigation_drawer_pm_categories_root);
		await(() -> categories.getChildCount() > 1);
		assertEquals("Lifestyle", tap(categories.getChildAt(1), CategoryFragment.class).getTag());
		tapDrawer(R.id.drawer_button_home, PmHomeFragment.class);

		home.findViewById(R.id.drawer_button_voucher).performClick();
		assertEquals("ui.activities.ActivityGiftActivation", nextStarted());
		home.findViewById(R.id.drawer_button_login).performClick();
		assertEquals("ui.popups.PopupLoginRegister", nextStarted());
		home.findViewById(R.id.drawer_button_settings).performClick();
		assertEquals("ui.preferences.SettingsActivity", nextStarted());
		home.findViewById(R.id.drawer_button_help).performClick();
		Intent help = shadowOf(app).getNextStartedActivity();
		assertEquals("ui.activities.ActivityWebView", help.getComponent().getClassName());
		assertTrue(help.getStringExtra("keyurl").contains("readerhelp.example"));
	}

	@Test
	public void searchFromTheActionBarOpensItsResults() throws Exception {
		launch();
		tapDrawer(R.id.drawer_button_bookmarks, BookmarksFragment.class);

		MenuItem search = actionBar().findItem(R.id.menu_search);
		search.expandActionView();
		((SearchView) search.getActionView()).setQuery("cocina", true);

		assertEquals("SEARCH_cocina", await(() -> page() instanceof IssueListFragment ? page() : null).getTag());
	}

	/** Whether the service counts issue 1012 (of title 101) as the user's. */
	private boolean ownsIssue1012() throws Exception {
		Magazine title = new Magazine();
		title.Guid = "title-101";
		AtomicReference<GetIssues> reply = new AtomicReference<>();
		IssueHyperlinksLoader.getInstance(app).getIssues(app, title, reply::set, null, true);
		for (Issue issue : await(reply::get).getIssuesArray(title)) {
			if (issue.Id == 1012) {
				return issue.isOwned();
			}
		}
		throw new AssertionError("no issue 1012");
	}

	@Test
	public void theOverflowsPurchaseCheckSendsTheStorePurchasesToTheService() throws Exception {
		signIn();
		launch();
		IabHelper.addPurchase(app, IabHelper.ITEM_TYPE_INAPP, "issue.1012");
		assertFalse(ownsIssue1012());

		actionBar().performIdentifierAction(R.id.menu_home_purchases, 0);

		await(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(ownsIssue1012());
	}

	@Test
	public void thePurchaseCheckNeedsAConnection() throws Exception {
		launch();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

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
		assertNull(nextStarted());
	}

	/** Taps the issue's card on a shelf of the home and waits for its title's issues in the library grid. */
	private GridView openOwned(String issueName) throws Exception {
		ViewGroup list = (ViewGroup) home.findViewById(R.id.pm_home_list);
		View card = await(() -> {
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
		return await(() -> ((GridView) page.getView().findViewById(R.id.issue_grid)).getAdapter() != null
				? (GridView) page.getView().findViewById(R.id.issue_grid) : null);
	}

	@Test
	public void twoOwnedIssuesOpenTheirOwnTitlesIssues() throws Exception {
		signIn();
		launch();

		assertEquals("Cocina Viva", ((Issue) openOwned("Cocina Viva Marzo").getItemAtPosition(0)).TitleName);
		tapDrawer(R.id.drawer_button_home, PmHomeFragment.class);
		assertEquals("Pixel Play", ((Issue) openOwned("Pixel Play 6").getItemAtPosition(0)).TitleName);
	}

	@Test
	public void aLibraryGridsPinFillsWhileItsIssueDownloads() throws Exception {
		signIn();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		launch();
		GridView grid = openOwned("Cocina Viva Marzo");

		// Cocina Viva's second issue is Marzo; a tap reads it and downloads it
		grid.performItemClick(await(() -> grid.getChildAt(1)), 1, 0);

		await(() -> ((PinProgressButton) grid.getChildAt(1).findViewById(R.id.card_pinprogressbtn_print)).getProgress() == 100);
	}

	@Test
	public void aTitleOnTheHomeOpensItsPage() throws Exception {
		launch();
		ViewGroup list = (ViewGroup) home.findViewById(R.id.pm_home_list);
		String recommended = home.getString(R.string.pm_feature_recommended_magazines);

		HorizontalMagazineList shelf = await(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				View row = list.getChildAt(i);
				if (row instanceof HorizontalMagazineList && recommended.contentEquals(
						((TextView) row.findViewById(R.id.pm_shelf_title)).getText())) {
					return (HorizontalMagazineList) row;
				}
			}
			// the register card above it can push it below the screen: scroll as a user would
			((ListView) list).scrollListBy(100);
			return null;
		});
		((ViewGroup) shelf.findViewById(R.id.pm_shelf_cards)).getChildAt(0).performClick();

		assertTrue(await(() -> page() instanceof DetailFragment ? page() : null).getTag().startsWith("title-"));
	}
}
