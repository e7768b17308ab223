/*
 * Launches the home through LocalApp and walks the store's screens the way a user reaches them:
 * shelves, drawer buttons, categories, search, title info, bookmarks and downloads. page reads
 * whichever fragment fills the content frame, and await polls until that fragment is of the wanted
 * class. search and type both end in results, which waits for an IssueListFragment tagged
 * "SEARCH_" plus the query. cards waits until a grid's adapter holds an exact count, then builds
 * each card view and reads its holder's primary text. setUp points storage at a folder that
 * doesn't exist yet, before each test's own launch.
 */
package pm.ui.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.LocalApp.waitFor;

import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.model.BookmarkDatabase;
import com.dorvavo.magclonerreader.model.files.IssueFileReader;
import com.dorvavo.magclonerreader.utils.DownloadUtils;
import com.dorvavo.magclonerreader.utils.NetworkUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import pm.ui.activities.ActivityPmHome;
import pm.views.HorizontalMagazineList;
import testing.LocalApp;
import ui.adapters.holders.CardHolder;
import ui.store.IssueReaderFragment;
import views.ListErrorView;
import views.cards.RegisterCardView;

/** The store's screens as a user reaches them from the launcher, against the local service. */
@RunWith(RobolectricTestRunner.class)
public class StoreScreensTest {

	@Rule
	public final LocalApp local = new LocalApp();
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<ActivityPmHome> controller;
	private ActivityPmHome home;

	@Before
	public void setUp() throws Exception {
		// first run: the issue folder does not exist yet
		NetworkUtils.setStorageLocation(app, new File(app.getFilesDir(), "issues").getPath());
	}

	/**
	 * Tests call this only after their own setup, such as signing in or inserting bookmarks, so
	 * the app starts with that state. controller is kept for newIntent in search.
	 */
	private void launch() throws Exception {
		controller = LocalApp.launch();
		home = controller.get();
	}

	private Fragment page() {
		return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private <T extends Fragment> T await(Class<T> screen) throws Exception {
		// The cast is done through Class.cast after the instance check inside the poll.
		return screen.cast(waitFor(() -> screen.isInstance(page()) ? page() : null));
	}

	/** The card texts of a grid once it has count cards. */
	private static List<String> cards(View screen, int grid, int count) throws Exception {
		GridView view = (GridView) screen.findViewById(grid);
		// The poll waits for an exact count, so a grid that fills in steps, for example 2 and then
		// 3, is not read early.
		waitFor(() -> view.getAdapter() != null && view.getAdapter().getCount() == count);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			// Passing a null convertView builds a fresh view for each position, so cards that are
			// not laid out are read too.
			texts.add(((CardHolder) view.getAdapter().getView(i, null, view).getTag()).primaryText.getText().toString());
		}
		return texts;
	}

	private static String shelfTitle(View row) {
		return ((TextView) row.findViewById(R.id.pm_shelf_title)).getText().toString();
	}

	/** The results of the query as the search dialog sends it. */
	private IssueListFragment search(String query) throws Exception {
		// Delivers ACTION_SEARCH to the running activity, as the system search dialog would.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
		return results(query);
	}

	/** The results of the query typed into the action bar's search: a store page's own, on another screen the activity's. */
	private IssueListFragment type(String query) throws Exception {
		MenuItem item = LocalApp.actionBar(home).findItem(R.id.menu_search);
		item.expandActionView();
		// Store pages put a support-library SearchView in the item, while other screens use the
		// platform one, so the cast must match the screen. Passing true to setQuery submits the
		// query.
		if (page() instanceof PmBaseFragment) {
			((SearchView) item.getActionView()).setQuery(query, true);
		} else {
			((android.widget.SearchView) item.getActionView()).setQuery(query, true);
		}
		return results(query);
	}

	private IssueListFragment results(String query) throws Exception {
		// The tag ties the results to this query, for example "SEARCH_viva", so an earlier
		// search's list is not taken.
		return waitFor(() -> page() instanceof IssueListFragment && ("SEARCH_" + query).equals(page().getTag()) ? (IssueListFragment) page() : null);
	}

	@Test
	public void homeShowsItsSectionsAndAHeaderOpensItsList() throws Exception {
		// the start makes this device a guest: the register card offers the complimentary issues
		launch();
		ListView list = (ListView) home.findViewById(R.id.pm_home_list);
		waitFor(() -> list.getAdapter().getCount() == 4);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			View row = list.getAdapter().getView(i, null, list);
			// The register card is not a shelf and has no shelf title, so it is recorded as
			// "card".
			rows.add(row instanceof RegisterCardView ? "card" : shelfTitle(row));
		}
		assertEquals(List.of("Featured issues", "card", "Recommended magazines", "Latest issues"), rows);

		// Child 0 is the first laid-out row, which is the featured shelf.
		HorizontalMagazineList featured = (HorizontalMagazineList) waitFor(() -> list.getChildAt(0));
		featured.findViewById(R.id.pm_shelf_header).performClick();

		IssueListFragment featuredList = await(IssueListFragment.class);
		assertEquals("Featured issues", featuredList.getTag());
		assertEquals(List.of("Pixel Play", "World Weekly", "Cocina Viva"),
				cards(featuredList.getView(), R.id.pm_titles_list_gridview, 3));
	}

	@Test
	public void searchFindsATitleByAWordOfItsNameOrShowsNoResults() throws Exception {
		launch();

		// "viva" is the second word of "Cocina Viva", so the search matches any word of the name.
		assertEquals(List.of("Cocina Viva"), cards(type("viva").getView(), R.id.pm_titles_list_gridview, 1));
		home.findViewById(R.id.drawer_button_bookmarks).performClick();
		await(BookmarksFragment.class);
		// From the bookmarks screen, type takes the platform SearchView branch.
		type("cocina");

		ListErrorView error = (ListErrorView) search("zebra").getView().findViewById(R.id.pmTitleListErrorView);
		waitFor(() -> error.getVisibility() == View.VISIBLE);
		// The error view's second child holds the message, which quotes the query.
		assertEquals("No results for 'zebra'", ((TextView) error.getChildAt(1)).getText().toString());
	}

	@Test
	public void aCategoryShowsItsBannerSubcategoriesTopSellersAndNewIssues() throws Exception {
		launch();
		ViewGroup categories = (ViewGroup) home.findViewById(R.id.navigation_drawer_pm_categories_root);
		waitFor(() -> categories.getChildCount() == 3);
		// The categories drawer has three entries, and the second one is opened.
		categories.getChildAt(1).performClick();
		CategoryFragment category = await(CategoryFragment.class);

		TextView banner = (TextView) category.getView().findViewById(R.id.pm_featured_banner_text_title);
		// The banner first shows the category's name and is then replaced by one of its titles.
		// Either of two titles may be chosen, so both are accepted.
		waitFor(() -> !banner.getText().toString().equals("Lifestyle"));
		assertTrue(List.of("Cocina Viva", "Reisen und Meer").contains(banner.getText().toString()));
		CategoryFeaturedFragment subcategories = null;
		IssueListFragment[] lists = new IssueListFragment[3];
		for (Fragment f : category.getChildFragmentManager().getFragments()) {
			if (f instanceof CategoryFeaturedFragment) {
				subcategories = (CategoryFeaturedFragment) f;
			} else {
				// Every child except the subcategories is an IssueListFragment indexed by its
				// ARG_TYPE. The array of three requires those types to be 0 to 2.
				lists[f.getArguments().getInt(IssueListFragment.ARG_TYPE)] = (IssueListFragment) f;
			}
		}
		assertEquals(5, cards(lists[IssueListFragment.TYPE_TOP_SELLERS].getView(), R.id.pm_titles_list_gridview, 5).size());
		assertEquals(3, cards(lists[IssueListFragment.TYPE_NEW_ISSUES].getView(), R.id.pm_titles_list_gridview, 3).size());

		ViewGroup buttons = (ViewGroup) subcategories.getView();
		// The subcategory buttons come in order, Food first, and the second one opens Travel.
		waitFor(() -> buttons.getChildCount() == 2);
		assertEquals("Food", ((Button) buttons.getChildAt(0)).getText().toString());
		buttons.getChildAt(1).performClick();
		IssueListFragment travel = await(IssueListFragment.class);
		assertEquals("Travel", travel.getTag());
		assertEquals(List.of("Reisen und Meer"), cards(travel.getView(), R.id.pm_titles_list_gridview, 1));
	}

	@Test
	public void titleInfoShowsFlagsSimilarTitlesAndThePublishersOthers() throws Exception {
		launch();
		GridView results = (GridView) search("weekly").getView().findViewById(R.id.pm_titles_list_gridview);
		// results is the grid itself. cards calls findViewById on it with the grid's own id, which
		// returns the grid.
		assertEquals(List.of("World Weekly"), cards(results, R.id.pm_titles_list_gridview, 1));
		results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
		await(DetailFragment.class);
		Menu bar = LocalApp.actionBar(home);
		// The title-info item exists only once the page has built its menu.
		waitFor(() -> bar.findItem(R.id.menu_title_info) != null);
		bar.performIdentifierAction(R.id.menu_title_info, 0);
		TitleInfoFragment info = await(TitleInfoFragment.class);

		View v = info.getView();
		assertEquals("World Weekly", ((TextView) v.findViewById(R.id.pm_publisher_info_title_text)).getText().toString());
		ImageView country = (ImageView) v.findViewById(R.id.pm_publisher_info_image_country);
		// getCreatedFromResId identifies which drawable resource the country image uses.
		assertEquals(R.drawable.flag_gb, shadowOf(country.getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, country.getVisibility());
		assertNotNull(((ImageView) v.findViewById(R.id.pm_publisher_info_image_language)).getDrawable());
		ViewGroup lists = (ViewGroup) v.findViewById(R.id.pm_publisher_info_linlayout);
		waitFor(() -> lists.getChildCount() == 2);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			titles.add(shelfTitle(lists.getChildAt(i)));
			ViewGroup shelfCards = (ViewGroup) lists.getChildAt(i).findViewById(R.id.pm_shelf_cards);
			assertEquals(1, shelfCards.getChildCount());
		}
		// The order of the two shelves is not fixed, so their titles are sorted before comparing.
		titles.sort(null);
		assertEquals(List.of("More from this publisher", "Similar magazines"), titles);

		// a similar title's cover opens that title's page
		((ViewGroup) lists.getChildAt(0).findViewById(R.id.pm_shelf_cards)).getChildAt(0).performClick();
		waitFor(() -> page() instanceof DetailFragment && "title-102".equals(page().getTag()));
	}

	@Test
	public void bookmarksListAndOpenAnIssueInThePane() throws Exception {
		LocalApp.signIn();
		// The bookmark is written before launch so the list finds it when it opens.
		BookmarkDatabase db = new BookmarkDatabase(app).open();
		db.insertBookmark("title-101", "World Weekly", "issue-1011", "World Weekly 1 March", 2, "Elections", "", "");
		db.close();
		launch();

		home.findViewById(R.id.drawer_button_bookmarks).performClick();
		BookmarksFragment bookmarks = await(BookmarksFragment.class);
		ListView list = (ListView) bookmarks.getView().findViewById(R.id.pmBookmarksIssueList);
		assertEquals(1, list.getAdapter().getCount());

		IssueReaderFragment reader = waitFor(() -> {
			// The click is repeated on each poll until the right pane holds the reader.
			list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
			return (IssueReaderFragment) bookmarks.getChildFragmentManager().findFragmentById(R.id.right_pane);
		});
		assertEquals(1011, reader.issue.Id);
		assertEquals(View.VISIBLE, bookmarks.getView().findViewById(R.id.right_pane).getVisibility());
	}

	@Test
	public void onDeviceIsEmptyBeforeAnyDownloadThenListsADownloadedIssue() throws Exception {
		launch();
		home.findViewById(R.id.drawer_button_on_device).performClick();
		ListErrorView empty = (ListErrorView) await(DownloadedIssuesFragment.class).getView().findViewById(R.id.issue_grid_empty);
		// Storage starts as a folder that doesn't exist, so the screen first shows its empty
		// message.
		waitFor(() -> empty.getVisibility() == View.VISIBLE);
		assertEquals("No downloaded issues", ((TextView) empty.getChildAt(1)).getText().toString());

		Issue issue = new Issue();
		issue.Id = 1011;
		issue.TitleId = 101;
		issue.Name = "World Weekly 1 March";
		issue.NumberOfPages = 2;
		IssueFileReader.prepare(app, issue);
		// Writes 8-byte files for pages 0 and 1, matching NumberOfPages = 2, under the issue's
		// path plus "high/".
		for (int page = 0; page < 2; page++) {
			File file = new File(DownloadUtils.getIssuePath(app, issue) + "high/" + DownloadUtils.getPageFileName(page));
			// mkdirs is needed because neither the issue folder nor the storage folder exists yet.
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(new byte[8]);
			}
		}
		// Leaving and returning builds a new list, which finds the written pages.
		home.findViewById(R.id.drawer_button_home).performClick();
		await(PmHomeFragment.class);
		home.findViewById(R.id.drawer_button_on_device).performClick();
		GridView grid = (GridView) await(DownloadedIssuesFragment.class).getView().findViewById(R.id.issue_grid);
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
		assertEquals("World Weekly 1 March", ((CardHolder) grid.getAdapter().getView(0, null, grid).getTag()).primaryText.getText().toString());
	}
}
