/*
 * Opens SettingsActivity and checks its account entry for signed-out and signed-in users, and its
 * storage-location entry moving downloaded issues to a mounted card. open() builds the activity
 * and returns the settings fragment placed in the content view. Tests that need stored state write
 * it before calling open(), because the preferences read it as the screen is built. A Robolectric
 * shadow replaces StorageMounts.getMounts, so the test controls which cards are mounted.
 */
package ui.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.LocalApp.waitFor;

import android.app.Dialog;
import android.content.Context;
import android.preference.Preference;

import com.dorvavo.magclonerreader.account.AccountUtils;
import com.dorvavo.magclonerreader.datamodel.v5.GetLogin;
import com.dorvavo.magclonerreader.downloaders.storage.StorageManager;
import com.dorvavo.magclonerreader.downloaders.storage.StorageMounts;

import ui.popups.PopupLoginRegister;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Kept so tests can inspect the intents the activity started, through its shadow.
	 */
	private SettingsActivity activity;

	private BaseSettingsFragment open() {
		activity = Robolectric.setupActivity(SettingsActivity.class);
		return (BaseSettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
	}

	@Test
	public void aSignedOutUserIsOfferedTheLoginFromTheAccountEntry() {
		Preference link = open().findPreference("linkaccount");
		assertTrue(link.isEnabled());

		link.getOnPreferenceClickListener().onPreferenceClick(link);

		// The click must start PopupLoginRegister for a result, which the shadow records as the
		// next such intent.
		assertEquals(PopupLoginRegister.class.getName(),
				shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void aSignedInAccountIsShownAsLinked() {
		GetLogin login = new GetLogin();
		login.value = new GetLogin.LoginValue();
		login.value.Email = "reader@example.com";
		login.value.AccountName = "Ada Reader";
		// The login is stored before open(), so the screen reads it when built; the expected
		// summary uses the account name, not the email.
		AccountUtils.storeLogin(context, login);

		Preference link = open().findPreference("linkaccount");

		assertFalse(link.isEnabled());
		assertEquals("Linked to Ada Reader", link.getSummary());
	}

	/** The storage cards the device has mounted. */
	@Implements(StorageMounts.class)
	public static class ShadowStorageMounts {
		/**
		 * Static because getMounts is static; each test that uses the shadow must set it before
		 * the activity opens.
		 */
		static ArrayList<String> mounts;

		@Implementation
		public static ArrayList<String> getMounts() {
			// Returns a copy, so code that changes the list it receives cannot alter the test's
			// mounts.
			return new ArrayList<>(mounts);
		}
	}

	/**
	 * The shadow reaches StorageMounts only because the Config below also lists its package as
	 * instrumented.
	 */
	@Test
	@Config(shadows = ShadowStorageMounts.class, instrumentedPackages = "com.dorvavo.magclonerreader.downloaders.storage")
	public void theStorageLocationMovesTheIssuesToTheCardOnce() throws Exception {
		File card = folder.newFolder("sdcard1");
		ShadowStorageMounts.mounts = new ArrayList<>(List.of(card.getPath()));
		// One 3-byte page for issue 7 in the current issue directory gives the move something to
		// carry and a size to compare afterwards.
		File page = new File(StorageManager.getIssueDir(context), "7/low/0000.bin");
		page.getParentFile().mkdirs();
		Files.write(page.toPath(), new byte[] {1, 2, 3});
		Preference location = open().findPreference("storagelocation");

		location.getOnPreferenceClickListener().onPreferenceClick(location);
		// Item 1 of the location dialog is the card; the progress dialog shown next is captured so
		// the test can wait until the move closes it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Dialog moving = ShadowDialog.getLatestDialog();
		waitFor(() -> !moving.isShowing());

		// The issue lands in the card's app-specific files directory with its relative path kept.
		File moved = new File(card, "Android/data/" + context.getPackageName() + "/files/7/low/0000.bin");
		assertTrue(moved.exists());
		assertFalse(page.exists());
		assertEquals("SD card", location.getSummary());

		// picking the card again moves nothing and closes the progress dialog
		location.getOnPreferenceClickListener().onPreferenceClick(location);
		// Choosing the card already in use must not start a move: the progress dialog is closed
		// without any wait, and the file still holds its 3 bytes.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(3, Files.readAllBytes(moved.toPath()).length);
	}
}
