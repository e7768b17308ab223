package pm.ui.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.account.AccountUtils;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.v5.GetLogin;
import com.dorvavo.magclonerreader.downloaders.IssueDownloadService2;
import com.dorvavo.magclonerreader.model.BookmarkDatabase;
import com.dorvavo.magclonerreader.model.files.IssueFileReader;
import com.dorvavo.magclonerreader.network.request.CachingApiClient;
import com.dorvavo.magclonerreader.provider.server.IssueHyperlinksLoader;
import com.dorvavo.magclonerreader.utils.DownloadUtils;
import com.dorvavo.magclonerreader.utils.NetworkUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import app.remote.MagazineServiceClient;
import localservice.MagazineService;
import pm.ui.activities.ActivityPmHome;
import pm.views.HorizontalMagazineList;
import ui.adapters.holders.CardHolder;
import ui.store.IssueReaderFragment;
import views.ListErrorView;
import views.cards.RegisterCardView;

/** The store's screens as a user reaches them from the launcher, against the local service. */
@RunWith(RobolectricTestRunner.class)
public class StoreScreensTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<ActivityPmHome> controller;
	private ActivityPmHome home;

	@Before
	public void setUp() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(CachingApiClient.HOST_SETTING, MagazineService.start(0)).commit();
		ReflectionHelpers.setStaticField(MagazineServiceClient.class, "sInstance", null);
		ReflectionHelpers.setStaticField(IssueHyperlinksLoader.class, "sInstance", null);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-15");
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IssueDownloadService2.class),
				Robolectric.setupService(IssueDownloadService2.class).onBind(null));
		// first run: the issue folder does not exist yet
		NetworkUtils.setStorageLocation(app, new File(app.getFilesDir(), "issues").getPath());
	}

	@After
	public void tearDown() {
		MagazineService.stop();
	}

	private static <T> T await(Supplier<T> value) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T v = value.get();
			if (v != null && !Boolean.FALSE.equals(v)) {
				return v;
			}
			Thread.sleep(10);
		}
		fail("timed out");
		return null;
	}

	private void launch() throws Exception {
		controller = Robolectric.buildActivity(ActivityPmHome.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		home = controller.get();
		await(() -> page() instanceof PmHomeFragment);
	}

	private Fragment page() {
		return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private <T extends Fragment> T await(Class<T> screen) throws Exception {
		return screen.cast(await(() -> screen.isInstance(page()) ? page() : null));
	}

	private void signIn() throws Exception {
		AtomicReference<Object> reply = new AtomicReference<>();
		MagazineServiceClient.getInstance(app).logIn(app, "reader@example.com", "reader123", reply::set, reply::set);
		AccountUtils.storeLogin(app, (GetLogin) await(reply::get));
	}

	/** The card texts of a grid once it has count cards. */
	private static List<String> cards(View screen, int grid, int count) throws Exception {
		GridView view = (GridView) screen.findViewById(grid);
		await(() -> view.getAdapter() != null && view.getAdapter().getCount() == count);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			texts.add(((CardHolder) view.getAdapter().getView(i, null, view).getTag()).primaryText.getText().toString());
		}
		return texts;
	}

	private static String shelfTitle(View row) {
		return ((TextView) row.findViewById(R.id.pm_shelf_title)).getText().toString();
	}

	private IssueListFragment search(String query) throws Exception {
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
		return await(() -> page() instanceof IssueListFragment && ("SEARCH_" + query).equals(page().getTag()) ? (IssueListFragment) page() : null);
	}

	@Test
	public void homeShowsItsSectionsAndAHeaderOpensItsList() throws Exception {
		// a guest of this device: the register card offers the complimentary issues
		AtomicReference<Object> reply = new AtomicReference<>();
		MagazineServiceClient.getInstance(app).registerAnonAndroidUser(app, reply::set, reply::set);
		await(reply::get);
		launch();
		ListView list = (ListView) home.findViewById(R.id.pm_home_list);
		await(() -> list.getAdapter().getCount() == 4);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(row instanceof RegisterCardView ? "card" : shelfTitle(row));
		}
		assertEquals(List.of("Featured issues", "card", "Recommended magazines", "Latest issues"), rows);

		HorizontalMagazineList featured = (HorizontalMagazineList) await(() -> list.getChildAt(0));
		featured.findViewById(R.id.pm_shelf_header).performClick();

		IssueListFragment featuredList = await(IssueListFragment.class);
		assertEquals("Featured issues", featuredList.getTag());
		assertEquals(List.of("Pixel Play", "World Weekly", "Cocina Viva"),
				cards(featuredList.getView(), R.id.pm_titles_list_gridview, 3));
	}

	@Test
	public void searchFindsATitleByAWordOfItsNameOrShowsNoResults() throws Exception {
		launch();

		assertEquals(List.of("Cocina Viva"), cards(search("viva").getView(), R.id.pm_titles_list_gridview, 1));

		ListErrorView error = (ListErrorView) search("zebra").getView().findViewById(R.id.pmTitleListErrorView);
		await(() -> error.getVisibility() == View.VISIBLE);
		assertEquals("No results for 'zebra'", ((TextView) error.getChildAt(1)).getText().toString());
	}

	@Test
	public void aCategoryShowsItsBannerSubcategoriesTopSellersAndNewIssues() throws Exception {
		launch();
		ViewGroup categories = (ViewGroup) home.findViewById(R.id.navigation_drawer_pm_categories_root);
		await(() -> categories.getChildCount() == 3);
		categories.getChildAt(1).performClick();
		CategoryFragment category = await(CategoryFragment.class);

		TextView banner = (TextView) category.getView().findViewById(R.id.pm_featured_banner_text_title);
		await(() -> !banner.getText().toString().equals("Lifestyle"));
		assertTrue(List.of("Cocina Viva", "Reisen und Meer").contains(banner.getText().toString()));
		CategoryFragment2 subcategories = null;
		IssueListFragment[] lists = new IssueListFragment[3];
		for (Fragment f : category.getChildFragmentManager().getFragments()) {
			if (f instanceof CategoryFragment2) {
				subcategories = (CategoryFragment2) f;
			} else {
				lists[f.getArguments().getInt(IssueListFragment.ARG_TYPE)] = (IssueListFragment) f;
			}
		}
		assertEquals(5, cards(lists[IssueListFragment.TYPE_TOP_SELLERS].getView(), R.id.pm_titles_list_gridview, 5).size());
		assertEquals(3, cards(lists[IssueListFragment.TYPE_NEW_ISSUES].getView(), R.id.pm_titles_list_gridview, 3).size());

		ViewGroup buttons = (ViewGroup) subcategories.getView();
		await(() -> buttons.getChildCount() == 2);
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
		assertEquals(List.of("World Weekly"), cards(results, R.id.pm_titles_list_gridview, 1));
		results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
		await(DetailFragment.class);
		Toolbar bar = (Toolbar) home.findViewById(android.support.v7.appcompat.R.id.action_bar);
		await(() -> bar.getMenu().findItem(R.id.menu_title_info) != null);
		bar.getMenu().performIdentifierAction(R.id.menu_title_info, 0);
		TitleInfoFragment info = await(TitleInfoFragment.class);

		View v = info.getView();
		assertEquals("World Weekly", ((TextView) v.findViewById(R.id.pm_publisher_info_title_text)).getText().toString());
		assertNotNull(((ImageView) v.findViewById(R.id.pm_publisher_info_image_country)).getDrawable());
		assertNotNull(((ImageView) v.findViewById(R.id.pm_publisher_info_image_language)).getDrawable());
		ViewGroup lists = (ViewGroup) v.findViewById(R.id.pm_publisher_info_linlayout);
		await(() -> lists.getChildCount() == 2);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			titles.add(shelfTitle(lists.getChildAt(i)));
			ViewGroup shelfCards = (ViewGroup) lists.getChildAt(i).findViewById(R.id.pm_shelf_cards);
			assertEquals(1, shelfCards.getChildCount());
		}
		titles.sort(null);
		assertEquals(List.of("More from this publisher", "Similar magazines"), titles);

		// a similar title's cover opens that title's page
		((ViewGroup) lists.getChildAt(0).findViewById(R.id.pm_shelf_cards)).getChildAt(0).performClick();
		await(() -> page() instanceof DetailFragment && "title-102".equals(page().getTag()));
	}

	@Test
	public void bookmarksListAndOpenAnIssueInThePane() throws Exception {
		signIn();
		BookmarkDatabase db = new BookmarkDatabase(app).open();
		db.insertBookmark("title-101", "World Weekly", "issue-1011", "World Weekly 1 March", 2, "Elections", "", "");
		db.close();
		launch();

		home.findViewById(R.id.drawer_button_bookmarks).performClick();
		BookmarksFragment bookmarks = await(BookmarksFragment.class);
		ListView list = (ListView) bookmarks.getView().findViewById(R.id.pmBookmarksIssueList);
		assertEquals(1, list.getAdapter().getCount());

		IssueReaderFragment reader = await(() -> {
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
		await(() -> empty.getVisibility() == View.VISIBLE);
		assertEquals("No downloaded issues", ((TextView) empty.getChildAt(1)).getText().toString());

		Issue issue = new Issue();
		issue.Id = 1011;
		issue.TitleId = 101;
		issue.Name = "World Weekly 1 March";
		issue.NumberOfPages = 2;
		IssueFileReader.prepare(app, issue);
		for (int page = 0; page < 2; page++) {
			File file = new File(DownloadUtils.getIssuePath(app, issue) + "high/" + DownloadUtils.getPageFileName(page));
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(new byte[8]);
			}
		}
		home.findViewById(R.id.drawer_button_home).performClick();
		await(PmHomeFragment.class);
		home.findViewById(R.id.drawer_button_on_device).performClick();
		GridView grid = (GridView) await(DownloadedIssuesFragment.class).getView().findViewById(R.id.issue_grid);
		await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
		assertEquals("World Weekly 1 March", ((CardHolder) grid.getAdapter().getView(0, null, grid).getTag()).primaryText.getText().toString());
	}
}
