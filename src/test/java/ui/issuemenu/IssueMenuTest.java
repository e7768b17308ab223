/*
 * Drives IssueMenu.showIssueMenu on a Robolectric activity and checks which popup items are shown
 * and what choosing them does. Hide and unhide toggle the issue in ArchiveManager, archive deletes
 * downloaded pages after a confirm dialog, and download of a custom issue asks for an edition
 * before queuing it. Items are chosen by calling the popup's click listener directly. The callback
 * records each event in calls, so the tests check both order and count.
 */
package ui.issuemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.LocalApp.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.PopupMenu;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.downloaders.IssueDownloadService2;
import com.dorvavo.magclonerreader.utils.DownloadUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import storage.ArchiveManager;

@RunWith(RobolectricTestRunner.class)
public class IssueMenuTest {

	/**
	 * JUnit creates a new instance for each test method, so each test gets its own activity and an
	 * empty calls list.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final List<String> calls = new ArrayList<>();
	private final IssueMenu.IssueMenuCallback callback = new IssueMenu.IssueMenuCallback() {
		@Override
		public void onVisibilityChanged() {
			calls.add("visibility");
		}

		@Override
		public void onArchived(Issue i) {
			calls.add("archived " + i.Id);
		}
	};

	/**
	 * Every issue has Id 7, which the archive callback text and isDownloading are checked against;
	 * custom switches download to the edition prompt.
	 */
	private static Issue issue(boolean custom) {
		Issue issue = new Issue();
		issue.Id = 7;
		issue.TitleId = 101;
		issue.NumberOfPages = 2;
		issue.PricingTier = 3;
		issue.Custom = custom;
		issue.Url = "http://127.0.0.1:9/content/7/";
		return issue;
	}

	/**
	 * ShadowPopupMenu keeps the last popup shown, so this returns the menu built by this call;
	 * tests that never download pass a null service.
	 */
	private PopupMenu show(Issue issue, IssueDownloadService2 service) {
		IssueMenu.showIssueMenu(activity, issue, new Magazine(issue), new View(activity), service, callback);
		return ShadowPopupMenu.getLatestPopupMenu();
	}

	private static void choose(PopupMenu popup, int id) {
		// Calls the registered listener with the menu's own item instead of clicking, so the item
		// need not be laid out.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
	}

	private static boolean shown(PopupMenu popup, int id) {
		return popup.getMenu().findItem(id).isVisible();
	}

	@Test
	public void hideAndUnhideSwapAndTellTheCallback() {
		Issue issue = issue(false);
		PopupMenu popup = show(issue, null);
		assertTrue(shown(popup, R.id.menu_hide));
		assertFalse(shown(popup, R.id.menu_unhide));
		// With no downloaded pages on disk the archive item stays hidden; the next test shows it
		// appearing once a page file exists.
		assertFalse(shown(popup, R.id.menu_archive));
		assertTrue(shown(popup, R.id.menu_download));

		choose(popup, R.id.menu_hide);
		assertTrue(ArchiveManager.isIssueArchived(activity, issue));

		// The menu is rebuilt from current state, so after hiding it offers unhide instead of
		// hide.
		popup = show(issue, null);
		assertFalse(shown(popup, R.id.menu_hide));
		choose(popup, R.id.menu_unhide);
		assertFalse(ArchiveManager.isIssueArchived(activity, issue));
		assertEquals(Arrays.asList("visibility", "visibility"), calls);
	}

	@Test
	public void archiveRemovesTheDownloadedPagesOnceConfirmed() throws Exception {
		Issue issue = issue(false);
		// Writes one 64-byte page where the issue's high-resolution pages are stored, so the issue
		// counts as downloaded and archive is offered.
		File page = new File(DownloadUtils.getIssuePath(activity, issue) + "high/" + DownloadUtils.getPageFileName(0));
		page.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(page)) {
			out.write(new byte[64]);
		}
		PopupMenu popup = show(issue, null);
		assertTrue(shown(popup, R.id.menu_archive));
		assertTrue(shown(popup, R.id.menu_download));

		choose(popup, R.id.menu_archive);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The archive callback arrives asynchronously, so the test waits for it before checking
		// that the file is gone.
		waitFor(() -> !calls.isEmpty());

		assertEquals(Arrays.asList("archived 7"), calls);
		assertFalse(page.exists());
	}

	@Test
	public void downloadOfACustomIssueAsksForTheEditionAndQueuesThePrintOne() {
		// Mobile-data downloads are allowed before the menu is used, so the queued download below
		// can start.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("prefsallowmobiledata", true).commit();
		IssueDownloadService2 service = Robolectric.setupService(IssueDownloadService2.class);
		Issue issue = issue(true);

		choose(show(issue, service), R.id.menu_download);
		AlertDialog editions = ShadowAlertDialog.getLatestAlertDialog();
		// The edition dialog lists two choices; clicking the second one must queue issue 7 on the
		// service.
		assertEquals(2, shadowOf(editions).getItems().length);
		shadowOf(editions).clickOnItem(1);

		assertTrue(service.isDownloading(7));
	}
}
