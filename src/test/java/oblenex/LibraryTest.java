/*
 * These tests cover the signed-in reader's library and dashboard screens, driven through
 * PMMyOblenexActivity and its child activities. Each test starts on Wi-Fi and signed in. Helpers
 * find fragments, gather on-screen texts, open card overflow menus and read the intent an activity
 * started. Child activities are never launched automatically: each is rebuilt from the recorded
 * intent. Download checks read page-file progress through DownloadUtils and the local service's
 * isDownloading. Titles appear in the fixed order World Weekly, Cocina Viva, Pixel Play; an issue
 * id is its title id followed by one digit.
 */
package oblenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.LocalApp.waitFor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.reader.ReadMagazine;
import com.dorvavo.magclonerreader.reader.custombuild.ReadMagazineCustom;
import com.dorvavo.magclonerreader.utils.DownloadUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pm.ui.activities.ActivityPmHome;
import pm.ui.drawer.BookmarksFragment;
import pm.ui.drawer.PmHomeFragment;
import pm.views.PMSubscriptionsView;
import pm.views.PointsView;
import testing.LocalApp;
import ui.activities.ActivityGiftActivation;

/** The signed-in reader's library screens against the local service. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	@Rule
	public final LocalApp local = new LocalApp();
	private final Application context = RuntimeEnvironment.getApplication();

	@Before
	public void signIn() throws Exception {
		// Runs before every test, so each begins from LocalApp.wifi() and a signed-in reader.
		LocalApp.wifi();
		LocalApp.signIn();
	}

	/**
	 * Depth-first walk in child order. TextView is tested first, so a Button or other TextView
	 * subclass counts as a leaf with its text. Views that are neither TextViews nor ViewGroups add
	 * nothing.
	 */
	private static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		if (v instanceof TextView) {
			out.add(((TextView) v).getText().toString());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return out;
	}

	/**
	 * Returns the first attached support fragment of the type, or null, so waitFor callers can
	 * poll until it appears.
	 */
	private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		return null;
	}

	private PMMyOblenexActivity myOblenex(int tab) {
		Intent intent = new Intent(context, PMMyOblenexActivity.class).putExtra("keystarttab", tab);
		// setup() runs the activity through create, start and resume before returning it.
		return Robolectric.buildActivity(PMMyOblenexActivity.class, intent).setup().get();
	}

	/** The library tab's grid once the titles arrived. */
	private GridView libraryGrid(FragmentActivity activity) throws Exception {
		// The fragment and grid are looked up again on every poll and every call, so after a hide
		// or view-archived reload the grid returned is the current one.
		waitFor(() -> fragment(activity, PMLibraryTitles.class) != null
				&& ((GridView) fragment(activity, PMLibraryTitles.class).getView().findViewById(R.id.store_list)).getAdapter() != null);
		return (GridView) fragment(activity, PMLibraryTitles.class).getView().findViewById(R.id.store_list);
	}

	private static List<String> names(GridView grid) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			names.add(((Magazine) grid.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	/** Opens the card's overflow menu and picks the item. */
	private static void popup(GridView grid, int position, int itemId) {
		// getView with a null convertView inflates a fresh card; clicking its overflow button
		// shows the popup menu that ShadowPopupMenu then exposes.
		grid.getAdapter().getView(position, null, grid).findViewById(R.id.card_imagebutton_overflow).performClick();
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(itemId, 0);
	}

	private static Intent started(Activity activity, Class<?> type) {
		// getNextStartedActivity takes the next recorded intent off the queue, so each call checks
		// a different launch.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void aHiddenTitleShowsAgainUnderViewArchived() throws Exception {
		PMMyOblenexActivity activity = myOblenex(PMMyOblenexActivity.TAB_LIBRARY);
		GridView grid = libraryGrid(activity);
		// The library lists the three titles in this order.
		assertEquals(List.of("World Weekly", "Cocina Viva", "Pixel Play"), names(grid));

		// Hiding the first title, World Weekly, removes it from the reloaded grid.
		popup(grid, 0, R.id.menu_hide);
		grid = libraryGrid(activity);
		assertEquals(List.of("Cocina Viva", "Pixel Play"), names(grid));

		// View archived brings the hidden title back in its original place.
		shadowOf(activity).clickMenuItem(R.id.menu_view_archived);
		grid = libraryGrid(activity);
		assertEquals(List.of("World Weekly", "Cocina Viva", "Pixel Play"), names(grid));
	}

	@Test
	public void theLibraryLeftBeforeItsTitlesArriveOpensAgain() throws Exception {
		// Requests are held while a screen is built and torn down, so the titles reply arrives
		// only after that screen is destroyed; a new screen must still fill its grid with all
		// three titles.
		RequestQueue held = LocalApp.holdRequests();
		Robolectric.buildActivity(ReadOnlyHomepage.class).setup().pause().stop().destroy();
		held.start();

		assertEquals(3, libraryGrid(Robolectric.setupActivity(ReadOnlyHomepage.class)).getAdapter().getCount());
	}

	private static GridView issueGrid(Activity activity) {
		return (GridView) activity.findViewById(R.id.issue_grid);
	}

	/** Opens the library's title at the position: its issues, once listed (newest first). */
	private PMLibraryIssues titleIssues(PMMyOblenexActivity library, int position) throws Exception {
		GridView titles = libraryGrid(library);
		// The click only records an intent; it is then used to build PMLibraryIssues so the issues
		// screen actually runs.
		titles.performItemClick(titles.getAdapter().getView(position, null, titles), position, 0);
		PMLibraryIssues activity = Robolectric.buildActivity(PMLibraryIssues.class, started(library, PMLibraryIssues.class)).setup().get();
		waitFor(() -> issueGrid(activity).getAdapter() != null);
		return activity;
	}

	@Test
	public void aTitleOpensItsIssuesAndAnOwnedOneReads() throws Exception {
		PMLibraryIssues activity = titleIssues(myOblenex(PMMyOblenexActivity.TAB_LIBRARY), 0);
		assertEquals("World Weekly", activity.getSupportActionBar().getTitle());
		GridView grid = issueGrid(activity);

		// the reader owns 1011 only
		int owned = 0;
		// Scans for 1011 instead of using a fixed position, because the position depends on the
		// service's ordering.
		while (((Issue) grid.getAdapter().getItem(owned)).Id != 1011) {
			owned++;
		}
		grid.performItemClick(grid.getAdapter().getView(owned, null, grid), owned, 0);
		Issue read = started(activity, ReadMagazine.class).getParcelableExtra("issueobject");
		// The owned issue is handed to the reader with a PricingTier of 0.
		assertEquals(0, read.PricingTier);
	}

	@Test
	public void theCustomOnlyIssueOpensTheCustomReaderAndNoPrintDownload() throws Exception {
		// Pixel Play's second issue, the Landscape Special, is custom-only
		PMLibraryIssues activity = titleIssues(myOblenex(PMMyOblenexActivity.TAB_LIBRARY), 2);
		GridView grid = issueGrid(activity);
		// Position 1 of Pixel Play's list is issue 1063.
		assertEquals(1063, ((Issue) grid.getAdapter().getItem(1)).Id);
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 0);

		started(activity, ReadMagazineCustom.class);
		// Opening the custom-only issue must not start a print download for it.
		assertFalse(local.service.isDownloading(1063));
	}

	@Test
	public void downloadInATitlesIssuesStoresThePages() throws Exception {
		// World Weekly's third issue is 1011, the reader's
		popup(issueGrid(titleIssues(myOblenex(PMMyOblenexActivity.TAB_LIBRARY), 0)), 2, R.id.menu_download);

		// Waits until all four page files count (100 percent) and the service has finished the
		// download.
		waitFor(() -> progress(1011) == 100 && !local.service.isDownloading(1011));
	}

	@Test
	public void aHiddenIssueLeavesTheListUntilViewArchived() throws Exception {
		PMMyOblenexActivity library = myOblenex(PMMyOblenexActivity.TAB_LIBRARY);
		GridView grid = issueGrid(titleIssues(library, 0));
		popup(grid, 2, R.id.menu_hide);
		// Hiding the third issue leaves two of World Weekly's three issues in the open grid.
		assertEquals(2, grid.getAdapter().getCount());

		shadowOf(library).clickMenuItem(R.id.menu_view_archived);
		// After view archived, reopening the title lists all three again.
		assertEquals(3, issueGrid(titleIssues(library, 0)).getAdapter().getCount());
	}

	@Test
	public void downloadAllQueuesOnlyOwnedIssues() throws Exception {
		GridView grid = libraryGrid(myOblenex(PMMyOblenexActivity.TAB_LIBRARY));

		// World Weekly: the reader owns 1011 only
		popup(grid, 0, R.id.menu_archive);

		waitFor(() -> progress(1011) == 100 && !local.service.isDownloading(1011));
		// The unowned 1012 and 1013 are neither queued nor have any page files: 0 + 0.
		assertFalse(local.service.isDownloading(1012) || local.service.isDownloading(1013));
		assertEquals(0, progress(1012) + progress(1013));
	}

	@Test
	public void downloadAllLeavesOutACustomOnlyIssue() throws Exception {
		GridView grid = libraryGrid(myOblenex(PMMyOblenexActivity.TAB_LIBRARY));

		// Pixel Play: the reader subscribes; 1063 is custom-only, queued between 1062 and 1061
		popup(grid, 2, R.id.menu_archive);

		waitFor(() -> progress(1062) == 100 && progress(1061) == 100 && !local.service.isDownloading(1061));
		// Pixel Play's owned issues reach 100 percent, while 1063 never even gets a directory.
		assertFalse(new File(DownloadUtils.getIssuePath(context, issue(1063))).exists());
	}

	/** A catalogue issue of four pages; its id is its title's id and a digit. */
	private static Issue issue(int id) {
		Issue issue = new Issue();
		issue.Id = id;
		issue.TitleId = id / 10;
		issue.NumberOfPages = 4;
		return issue;
	}

	/**
	 * Builds the issue locally with issue(id), so progress is read without asking the service.
	 */
	private int progress(int id) {
		return DownloadUtils.getDownloadProgress(context, issue(id));
	}

	/** Sections not arrived yet: the blank views holding their places. */
	private static int placeholders(PMMyOblenexActivity activity) {
		// Counts the root's direct children that are not ViewGroups; a section that has arrived is
		// a ViewGroup and adds 0.
		ViewGroup root = (ViewGroup) fragment(activity, MyOblenexFragment.class).getView().findViewById(R.id.pmMyOblenexFragmentRoot);
		int count = 0;
		for (int i = 0; i < root.getChildCount(); i++) {
			count += root.getChildAt(i) instanceof ViewGroup ? 0 : 1;
		}
		return count;
	}

	@Test
	public void myOblenexShowsFourSectionsAndOpensSubscriptions() throws Exception {
		PMMyOblenexActivity activity = myOblenex(PMMyOblenexActivity.TAB_MY_OBLENEX);
		// Waits until the fragment exists and every section has replaced its placeholder.
		waitFor(() -> fragment(activity, MyOblenexFragment.class) != null && placeholders(activity) == 0);
		ViewGroup root = (ViewGroup) fragment(activity, MyOblenexFragment.class).getView().findViewById(R.id.pmMyOblenexFragmentRoot);
		List<String> shown = texts(root);
		// points: GBP 150 - 40 + EUR 20 (pending points are not counted)
		for (String text : new String[] {"My latest issues", "Recommended magazines", "Cocina Viva", "Pixel Play", "130"}) {
			assertTrue(text + " in " + shown, shown.contains(text));
		}

		((PMSubscriptionsView) root.getChildAt(3)).getChildAt(0).performClick();
		PMMySubscriptionsActivity subscriptions = Robolectric.buildActivity(PMMySubscriptionsActivity.class,
				started(activity, PMMySubscriptionsActivity.class)).setup().get();
		GridView grid = (GridView) subscriptions.findViewById(R.id.pmMySubsActivityGridView);
		waitFor(() -> grid.getAdapter() != null);
		// The reader has two subscriptions.
		assertEquals(2, grid.getAdapter().getCount());

		View first = grid.getAdapter().getView(0, null, grid);
		grid.performItemClick(first, 0, 0);
		Magazine opened = started(subscriptions, PMLibraryIssues.class).getParcelableExtra("magobj");
		// The opened title's name must be one of the texts on the card that was clicked.
		assertTrue(texts(first).contains(opened.getName()));
	}

	@Test
	public void theDashboardsPointsOpenPoints() throws Exception {
		PMMyOblenexActivity activity = myOblenex(PMMyOblenexActivity.TAB_MY_OBLENEX);
		waitFor(() -> fragment(activity, MyOblenexFragment.class) != null && placeholders(activity) == 0);
		ViewGroup root = (ViewGroup) fragment(activity, MyOblenexFragment.class).getView().findViewById(R.id.pmMyOblenexFragmentRoot);

		((PointsView) root.getChildAt(4)).performClick();
		started(activity, PMPointsActivity.class);
	}

	@Test
	public void theDashboardsDrawerShowsTheLibraryTabAndTheHomesScreens() throws Exception {
		PMMyOblenexActivity activity = myOblenex(PMMyOblenexActivity.TAB_MY_OBLENEX);
		// The library button switches this activity's pager to the library tab in place, while the
		// voucher button starts another activity.
		activity.findViewById(R.id.drawer_button_library).performClick();
		assertEquals(PMMyOblenexActivity.TAB_LIBRARY, ((ViewPager) activity.findViewById(R.id.pm_my_oblenex_pager)).getCurrentItem());
		activity.findViewById(R.id.drawer_button_voucher).performClick();
		started(activity, ActivityGiftActivation.class);

		activity.findViewById(R.id.drawer_button_bookmarks).performClick();
		// Bookmarks sends an intent back to the store home. A fresh home is built and shows its
		// home page first; only then is the intent delivered with newIntent, which switches it to
		// bookmarks.
		Intent back = started(activity, ActivityPmHome.class);
		ActivityController<ActivityPmHome> home = Robolectric.buildActivity(ActivityPmHome.class).setup();
		waitFor(() -> home.get().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PmHomeFragment);
		home.newIntent(back);
		waitFor(() -> home.get().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof BookmarksFragment);
	}

	@Test
	public void pointsShowTheSumAndEachCurrency() throws Exception {
		PMPointsActivity activity = Robolectric.buildActivity(PMPointsActivity.class).setup().get();
		TextView total = (TextView) activity.findViewById(R.id.pm_points_detail_total);
		// Waits until the total is filled in, which means the points reply has arrived.
		waitFor(() -> total.getText().length() > 0);

		assertEquals("130", total.getText().toString());
		// Currency names on the left and amounts on the right share the same order: GBP 150 - 40 =
		// 110, plus EUR 20, gives the 130 total.
		assertEquals(List.of("GBP", "EUR"), texts((LinearLayout) activity.findViewById(R.id.pm_point_detail_balance_left)));
		assertEquals(List.of("110", "20"), texts((LinearLayout) activity.findViewById(R.id.pm_point_detail_balance_right)));
		assertEquals("Spend points", ((TextView) activity.findViewById(R.id.pm_point_button_spend)).getText().toString());
	}
}
