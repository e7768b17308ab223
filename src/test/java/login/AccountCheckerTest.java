/*
 * These tests drive the account check that a home screen runs at start, using the local service
 * supplied by the LocalApp rule. Home subclasses ActivityBaseHome, starts a refresh in onCreate
 * and appends each content callback to heard. start() launches it and waits until the refreshing
 * flag clears. A device linked to an account beforehand should hear "unavailable" then "loaded"
 * and end signed in. An unknown device hears only "unavailable" and stays logged out.
 */
package login;

import static org.junit.Assert.assertEquals;
import static testing.LocalApp.waitFor;

import android.content.Context;

import com.dorvavo.magclonerreader.account.AccountUtils;

import app.remote.MagazineServiceClient;
import testing.LocalApp;
import ui.activities.ActivityBaseHome;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountCheckerTest {

	/** A home screen that runs the account check at start and notes what it heard. */
	public static class Home extends ActivityBaseHome {
		/**
		 * Callback names are appended in call order, each followed by a space, so one string
		 * comparison checks both which callbacks ran and their order.
		 */
		String heard = "";

		@Override
		protected void onCreate(android.os.Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Starts the refresh right after base setup, so refreshing is set by the time start()
			// begins polling it.
			refreshContent(false, false);
		}

		@Override
		protected void onContentLoaded() {
			heard += "loaded ";
		}

		@Override
		protected void onContentUnavailable() {
			heard += "unavailable ";
		}

		/**
		 * Left empty: the tests read only heard.
		 */
		@Override
		protected void onLoadComplete(Boolean signedIn, Boolean noLogin, String loadError) {
		}

		@Override
		protected void onSearch(String query) {
		}

		/**
		 * Returning false keeps any options menu from being shown.
		 */
		@Override
		public boolean onCreateOptionsMenu(android.view.Menu menu) {
			return false;
		}
	}

	@Rule
	public final LocalApp local = new LocalApp();
	private final Context context = RuntimeEnvironment.getApplication();

	private Home start() throws Exception {
		Home home = Robolectric.setupActivity(Home.class);
		// Blocks until the refresh has finished, so the assertions see every callback it produced.
		waitFor(() -> !home.refreshing);
		return home;
	}

	@Test
	public void aDeviceLinkedToAnAccountStartsSignedIn() throws Exception {
		// an earlier sign-in on this device linked it to the reader's account
		AtomicBoolean linked = new AtomicBoolean();
		// Links this device to the account through the service client; the callback records
		// r.success, and waitFor blocks until it is true.
		MagazineServiceClient.getInstance(context).linkAccounts(context, "reader@example.com", r -> linked.set(r.success), null);
		waitFor(linked::get);

		Home home = start();

		// Content is first reported unavailable, then loaded once the linked account is
		// recognised.
		assertEquals("unavailable loaded ", home.heard);
		assertEquals("reader@example.com", AccountUtils.getUserDetails(context).email);
	}

	@Test
	public void anUnknownDeviceStartsSignedOut() throws Exception {
		Home home = start();

		// With no linked account only the unavailable callback fires.
		assertEquals("unavailable ", home.heard);
		assertEquals(true, AccountUtils.isLoggedOut(context));
	}
}
