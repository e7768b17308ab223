/*
 * Drives a full app launch under Robolectric to a title's store page and checks what the page
 * shows and what it starts. openTitle launches the home through LocalApp and polls until it finds
 * the shelf whose header shows the given string, scrolling the home list meanwhile. It then finds
 * the card's clickable ancestor inside that shelf, taps it, and polls until the content frame
 * holds a DetailFragment whose loading screen is gone. The static home field keeps the launched
 * controller so tests can pause and resume it later. The tests then read views by id, grid cards
 * by issue id, and started activities from the application shadow.
 */
package pm.ui.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.LocalApp.signIn;
import static testing.LocalApp.waitFor;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.network.request.CachingApiClient;
import com.dorvavo.magclonerreader.reader.ReadMagazine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.remote.MagazineServiceClient;
import oblenex.PMLibraryTitles;
import oblenex.PMMyOblenexActivity;
import pm.ui.activities.ActivityPmHome;
import pm.views.HorizontalMagazineList;
import testing.LocalApp;
import ui.popups.PopupIssue;
import ui.popups.PopupSubscriptions;
import views.PinProgressButton;

/**
 * A title's store page as a user reaches it: the launcher's store home, then a card of a shelf,
 * against the local service.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailFragmentTest {

	/**
	 * Kept as a field so tests can use its base address and its shortener.
	 */
	@Rule
	public final LocalApp local = new LocalApp();

	/** The launcher activity of the last openTitle. */
	public static ActivityController<ActivityPmHome> home;

	/** Opens the launcher, taps the card on the store home's shelf and waits for the loaded title page. */
	public static DetailFragment openTitle(int shelfTitle, String card) throws Exception {
		return openTitle(shelfTitle, card, null);
	}

	/** As openTitle; beforeTap runs once the home shows the card. */
	public static DetailFragment openTitle(final int shelfTitle, final String card, Runnable beforeTap) throws Exception {
		// home is reassigned on every call, so it refers only to the latest launch, which is the
		// one the lifecycle test pauses and resumes.
		home = LocalApp.launch();
		final ActivityPmHome activity = home.get();
		final View shelf = waitFor(() -> {
			// find matches the visible TextView showing the shelf's title, and up climbs to its
			// HorizontalMagazineList. This confines the card search below to that one shelf, so
			// the same text on another shelf is never matched.
			View found = up(find(activity.getWindow().getDecorView(), activity.getString(shelfTitle)), HorizontalMagazineList.class);
			ListView list = (ListView) activity.findViewById(R.id.pm_home_list);
			if (found == null && list != null) {
				// rows above it (the register card) can push it below the screen: scroll as a user would
				list.scrollListBy(100);
			}
			return found;
		});
		// With View.class, up returns the nearest ancestor that has click listeners, which is the
		// card itself rather than its label.
		View cardView = waitFor(() -> up(find(shelf, card), View.class));
		// beforeTap runs after the card is shown but before the tap, so it can read state as it
		// stands before the page loads.
		if (beforeTap != null) {
			beforeTap.run();
		}
		cardView.performClick();
		// The tap swaps the content frame asynchronously, so page is polled until it stops
		// returning null.
		return waitFor(() -> page(activity));
	}

	/** The title page shown, once loaded, or null. */
	private static DetailFragment page(ActivityPmHome activity) {
		Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// The view is checked first because the fragment can be in the frame before its view
		// exists. The page only counts as loaded once storePurchaseLoadingScreen is GONE.
		return f instanceof DetailFragment && f.getView() != null
				&& f.getView().findViewById(R.id.storePurchaseLoadingScreen).getVisibility() == View.GONE
				? (DetailFragment) f : null;
	}

	/** The shown TextView with this text, or null. */
	private static View find(View view, String text) {
		// Hidden subtrees are skipped, so a label that isn't shown never matches.
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return null;
		}
		// contentEquals compares characters with the CharSequence, so styled text matches as well
		// as plain text.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		// The search is depth-first in child order, so when two shown views have the same text,
		// the earlier child wins.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The view's nearest ancestor of the type (for View: the nearest that takes taps), or null. */
	private static View up(View view, Class<? extends View> type) {
		// Climbing stops at the root, whose parent is not a View.
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			// v != view skips the start, so only a strict ancestor is returned. For View.class the
			// type test always passes and hasOnClickListeners alone decides.
			if (v != view && type.isInstance(v) && (type != View.class || v.hasOnClickListeners())) {
				return v;
			}
		}
		return null;
	}

	/** The grid card of the issue, once laid out. */
	private static View card(final DetailFragment page, final int issueId) throws Exception {
		return waitFor(() -> cardOrNull(page, issueId));
	}

	/**
	 * Only laid-out children are checked, so an issue scrolled off screen gives null and card
	 * keeps polling.
	 */
	private static View cardOrNull(DetailFragment page, int issueId) {
		GridView grid = (GridView) page.getView().findViewById(R.id.homepage_gridView);
		for (int i = 0; i < grid.getChildCount(); i++) {
			// The adapter position is the first visible position plus the child index. For
			// example, with position 2 first visible, child 0 is item 2. The cast requires the
			// grid's items to be Issue objects.
			if (((Issue) grid.getItemAtPosition(grid.getFirstVisiblePosition() + i)).Id == issueId) {
				return grid.getChildAt(i);
			}
		}
		return null;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String nextStarted() {
		// getNextStartedActivity takes the intent off the queue, so successive calls return
		// successive starts.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void thePageListsTheIssuesWithPricesOrFree() throws Exception {
		DetailFragment page = openTitle(R.string.pm_feature_recommended_magazines, "World Weekly");

		View v = page.getView();
		assertEquals("World Weekly", ((AppCompatActivity) page.getActivity()).getSupportActionBar().getTitle());
		// The header shows the newest issue. The grid is checked per card: issue 1012 is priced
		// and 1011 is free.
		assertEquals("World Weekly 15 March", text(v, R.id.home_latest_issue_textview_title));
		assertEquals("£1.99", text(v, R.id.home_latest_issue_button_buy));
		assertEquals("£1.99", text(card(page, 1012), R.id.card_textview_price));
		assertEquals("Free", text(card(page, 1011), R.id.card_textview_price));
	}

	@Test
	public void readOnAnOwnedIssueOpensTheReader() throws Exception {
		signIn();
		// Tapping an issue card on the Issues shelf also starts PopupIssue. It is asserted here to
		// take it off the queue before the reader intent is read.
		DetailFragment page = openTitle(R.string.pm_feature_issues, "World Weekly 15 March");
		assertEquals(PopupIssue.class.getName(), nextStarted());
		GridView grid = (GridView) page.getView().findViewById(R.id.homepage_gridView);
		View owned = card(page, 1011);

		// This goes through the grid's item-click listener. For the owned issue 1011, it starts
		// ReadMagazine with the issue parcelled under "issueobject".
		grid.performItemClick(owned, grid.getPositionForView(owned), 0);

		Intent reader = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ReadMagazine.class.getName(), reader.getComponent().getClassName());
		assertEquals(1011, ((Issue) reader.getParcelableExtra("issueobject")).Id);
	}

	@Test
	public void thePinFollowsTheDownloadAlsoAfterTheLibrariesWereOpened() throws Exception {
		signIn();
		LocalApp.wifi();
		final DetailFragment page = openTitle(R.string.pm_feature_issues, "World Weekly 15 March");
		// My Oblenex's library, another screen, binds the service for itself and goes
		home.pause();
		ActivityController<PMMyOblenexActivity> myOblenex = Robolectric.buildActivity(PMMyOblenexActivity.class,
				new Intent().putExtra("keystarttab", PMMyOblenexActivity.TAB_LIBRARY)).setup();
		// Waiting for a known title confirms that the library tab actually loaded before it is
		// torn down.
		waitFor(() -> find(myOblenex.get().getWindow().getDecorView(), "Cocina Viva"));
		// The full teardown runs before the home resumes, as it would when the user goes back.
		myOblenex.pause().stop().destroy();
		home.resume();
		// the home's own library, opened and left
		home.get().findViewById(R.id.drawer_button_library).performClick();
		waitFor(() -> home.get().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PMLibraryTitles);
		home.get().onBackPressed();

		card(page, 1011).findViewById(R.id.card_imagebutton_overflow).performClick();
		// Robolectric does not show popups, so the menu's listener is called directly with a fake
		// menu_download item.
		shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
				.onMenuItemClick(new RoboMenuItem(R.id.menu_download));

		// cardOrNull is called again on each poll because the grid can rebind and reuse its child
		// views while the download progresses.
		waitFor(() -> ((PinProgressButton) cardOrNull(page, 1011).findViewById(R.id.card_pinprogressbtn_print)).getProgress() == 100);
	}

	@Test
	public void buyOnTheUnpaidStandInLeavesTheIssueUnowned() throws Exception {
		DetailFragment page = openTitle(R.string.pm_feature_recommended_magazines, "World Weekly");

		page.getView().findViewById(R.id.home_latest_issue_button_buy).performClick();
		// The purchase dialog is dismissed with its negative button, so the purchase is not
		// completed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(page.getActivity()).clickMenuItem(R.id.menu_refresh);
		// Refresh brings the loading screen back, and the price is read only after it is gone
		// again.
		waitFor(() -> page.getView().findViewById(R.id.storePurchaseLoadingScreen).getVisibility() == View.GONE);

		// The unchanged price shows that issue 1012 is still unowned.
		assertEquals("£1.99", text(page.getView(), R.id.home_latest_issue_button_buy));
	}

	@Test
	public void subscribeOpensTheOffersPopup() throws Exception {
		DetailFragment page = openTitle(R.string.pm_feature_recommended_magazines, "World Weekly");

		page.getView().findViewById(R.id.home_latest_issue_button_subscribe).performClick();

		assertEquals(PopupSubscriptions.class.getName(), nextStarted());
	}

	@Test
	public void refreshReloadsFromTheService() throws Exception {
		signIn();
		final DetailFragment page = openTitle(R.string.pm_feature_issues, "World Weekly 15 March");
		// Before the redemption, issue 1012 shows a price, which means it is not owned.
		assertEquals(View.VISIBLE, card(page, 1012).findViewById(R.id.card_textview_price).getVisibility());
		final AtomicReference<Object> redeemed = new AtomicReference<>();
		Magazine title = new Magazine();
		title.Guid = "title-101";
		// The gift code is redeemed through the service client directly. redeemed::set is the
		// callback that receives its result.
		MagazineServiceClient.getInstance(page.getActivity()).redeemGiftCode(page.getActivity(), "WELCOME-1012", title, redeemed::set, null);
		// This blocks until the callback has stored a non-null result.
		waitFor(redeemed::get);

		shadowOf(page.getActivity()).clickMenuItem(R.id.menu_refresh);

		// After the refresh, the download pin on card 1012 becoming visible is the sign that the
		// issue is now owned.
		waitFor(() -> cardOrNull(page, 1012).findViewById(R.id.card_pinprogressbtn_print).getVisibility() == View.VISIBLE);
	}

	@Test
	public void shareSendsTheServicesShortLinkToTheStore() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		local.shortener();
		DetailFragment page = openTitle(R.string.pm_feature_recommended_magazines, "World Weekly");

		shadowOf(page.getActivity()).clickMenuItem(R.id.menu_share_single);

		// Polling consumes any non-chooser starts until the share chooser appears.
		Intent chooser = waitFor(() -> {
			Intent next = shadowOf(app).getNextStartedActivity();
			return next != null && Intent.ACTION_CHOOSER.equals(next.getAction()) ? next : null;
		});
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		// Pattern.quote makes the base address literal, so its dots and colon match only
		// themselves, followed by "/s/" and a word.
		Matcher link = Pattern.compile(Pattern.quote(local.base) + "/s/\\w+").matcher(text);
		assertTrue(text, link.find());
		HttpURLConnection get = (HttpURLConnection) new URL(link.group()).openConnection();
		// Redirects are turned off so that the Location header is read from the service's own
		// reply.
		get.setInstanceFollowRedirects(false);
		assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), get.getHeaderField("Location"));
	}

	@Test
	public void onAnAmazonDeviceThePageShowsAmazonPricesAndBuyEndsUnpaid() throws Exception {
		// The manufacturer is set before launch so the app sees it from startup.
		ShadowBuild.setManufacturer("Amazon");
		final Application app = RuntimeEnvironment.getApplication();
		final AtomicReference<String> idAtStart = new AtomicReference<>();
		// The lambda captures the preference at tap time. The assertion then checks it equals the
		// userId kept in the separate preferences file named here.
		final DetailFragment page = openTitle(R.string.pm_feature_recommended_magazines, "World Weekly", () -> idAtStart.set(
				PreferenceManager.getDefaultSharedPreferences(app).getString(CachingApiClient.AMAZON_ID_SETTING, null)));
		assertEquals(app.getSharedPreferences("amazon_standin", Context.MODE_PRIVATE).getString("userId", null), idAtStart.get());
		waitFor(() -> "£1.99".equals(text(page.getView(), R.id.home_latest_issue_button_buy)));

		page.getView().findViewById(R.id.home_latest_issue_button_buy).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		// Declining the dialog should end with the purchase_not_recorded toast. The refresh that
		// follows must still show the price.
		waitFor(() -> page.getString(R.string.purchase_not_recorded).equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(page.getActivity()).clickMenuItem(R.id.menu_refresh);
		waitFor(() -> page.getView().findViewById(R.id.storePurchaseLoadingScreen).getVisibility() == View.GONE
				&& "£1.99".equals(text(page.getView(), R.id.home_latest_issue_button_buy)));
	}
}
