/*
 * These tests cover the login gate of ReadOnlyHomepage, whose content fragment switches from
 * ReadOnlyLoginFragment to PMLibraryTitles once the service accepts the credentials. shown() reads
 * whichever fragment holds android.R.id.content. logIn() fills in and submits the form, then waits
 * for either outcome. pendingLogIn() submits without waiting, so tests can hold the request and
 * recreate or background the screen before the answer arrives.
 */
package oblenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.LocalApp.waitFor;

import android.app.ProgressDialog;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.android.volley.RequestQueue;
import com.axelspringer.lossimsrevista.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import testing.LocalApp;

@RunWith(RobolectricTestRunner.class)
public class ReadOnlyHomepageTest {

	@Rule
	public final LocalApp local = new LocalApp();
	private ReadOnlyHomepage home;

	private Fragment shown() {
		return home.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	/**
	 * Builds a new screen each time and first asserts that the gate is showing before the form is
	 * filled in.
	 */
	private void logIn(String password) throws Exception {
		home = Robolectric.setupActivity(ReadOnlyHomepage.class);
		assertTrue(shown() instanceof ReadOnlyLoginFragment);
		((EditText) home.findViewById(R.id.readOnlyLoginEmail)).setText("reader@example.com");
		((EditText) home.findViewById(R.id.readOnlyLoginPassword)).setText(password);
		home.findViewById(R.id.readOnlyLoginButton).performClick();
		// ProgressDialog is itself an AlertDialog, so it is excluded; otherwise the wait would end
		// on the progress spinner instead of the error alert.
		waitFor(() -> !(shown() instanceof ReadOnlyLoginFragment) || (ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
	}

	/** The screen with the reader's login sent and not yet answered. */
	private ActivityController<ReadOnlyHomepage> pendingLogIn() {
		// Unlike logIn, this returns the controller right after the click, so the caller can hold
		// the request and drive the lifecycle.
		ActivityController<ReadOnlyHomepage> screen = Robolectric.buildActivity(ReadOnlyHomepage.class).setup();
		home = screen.get();
		((EditText) home.findViewById(R.id.readOnlyLoginEmail)).setText("reader@example.com");
		((EditText) home.findViewById(R.id.readOnlyLoginPassword)).setText("reader123");
		home.findViewById(R.id.readOnlyLoginButton).performClick();
		return screen;
	}

	@Test
	public void theLibraryOpensOnceTheUserLogsIn() throws Exception {
		logIn("reader123");

		assertTrue(shown() instanceof PMLibraryTitles);
	}

	@Test
	public void aLoginPendingWhenTheScreenTurnsCanBeSentAgain() throws Exception {
		RequestQueue held = LocalApp.holdRequests();
		// The request stays unanswered while the activity is recreated. The second tap, on the new
		// instance, must send the login again and reach the library.
		home = pendingLogIn().recreate().get();
		held.start();

		home.findViewById(R.id.readOnlyLoginButton).performClick();
		waitFor(() -> shown() instanceof PMLibraryTitles);
	}

	@Test
	public void aLoginAnsweredWhileTheAppIsAwayOpensTheLibrary() throws Exception {
		RequestQueue held = LocalApp.holdRequests();
		// The screen is paused and stopped before the answer is released; the library must still
		// replace the gate.
		pendingLogIn().pause().stop();
		held.start();

		waitFor(() -> shown() instanceof PMLibraryTitles);
	}

	@Test
	public void aWrongPasswordKeepsTheLoginGate() throws Exception {
		logIn("reader124");

		assertTrue(shown() instanceof ReadOnlyLoginFragment);
		// A wrong password keeps the gate and shows the missing-details message in an alert.
		assertEquals(home.getString(R.string.account_create_missing_details),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
