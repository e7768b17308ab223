/*
 * Drives the sign-in screen against the local service. signIn enters the catalogue reader's email
 * and a password, clicks sign-in, and waits through await. The tests cover a right and a wrong
 * password, a stored push id being linked to the user by a RegisterDevice request, the password
 * staying out of request addresses, and a claimed complimentary issue not being offered again. The
 * LocalApp rule gives each test a fresh service and reset singletons, so state does not carry from
 * one test to the next.
 */
package ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.LocalApp.waitFor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.GridView;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.account.AccountUtils;
import com.dorvavo.magclonerreader.utils.NetworkUtils;

import oblenex.PmRegisterIssueSelect;
import testing.LocalApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityAccountMainTest {

	@Rule
	public final LocalApp local = new LocalApp();
	private final Context context = RuntimeEnvironment.getApplication();

	/** Runs the main looper until the screen closes or shows a dialog other than its progress. */
	private static void await(Activity activity) throws Exception {
		// The ProgressDialog is excluded because it shows while the sign-in request runs.
		waitFor(() -> activity.isFinishing() || (ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
	}

	/**
	 * Each call builds a new screen, so the second sign-in in the last test starts from a fresh
	 * form.
	 */
	private ActivityAccountMain signIn(String password) throws Exception {
		ActivityAccountMain activity = Robolectric.setupActivity(ActivityAccountMain.class);
		((EditText) activity.findViewById(R.id.editAccountSigninEmail)).setText("reader@example.com");
		((EditText) activity.findViewById(R.id.editAccountSinginPassword)).setText(password);
		activity.findViewById(R.id.btnAccountSignin).performClick();
		await(activity);
		return activity;
	}

	@Test
	public void theRightPasswordSignsIn() throws Exception {
		ActivityAccountMain activity = signIn("reader123");

		assertTrue(activity.isFinishing());
		// 100 is the result code the screen sets after a successful sign-in.
		assertEquals(100, shadowOf(activity).getResultCode());
		assertEquals("reader@example.com", AccountUtils.getUserDetails(context).email);
		// the store build goes on to the complimentary issue
		assertEquals(PmRegisterIssueSelect.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signingInLinksThePushIdToTheUser() throws Exception {
		// A push id already stored before sign-in is what the sign-in must link to the user.
		NetworkUtils.saveRegistrationId(context, "APA91-start");
		List<String> received = local.noteRequests();

		signIn("reader123");
		// RegisterDevice may come after the sign-in reply, so the test waits for it separately.
		waitFor(() -> received.stream().anyMatch(r -> r.startsWith("/Android/RegisterDevice")));
		// The query must carry the stored id and userId 1, the catalogue's user for this email.
		assertTrue(received.toString(), received.stream().anyMatch(r -> r.startsWith("/Android/RegisterDevice?registrationId=APA91-start&userId=1&")));
	}

	@Test
	public void thePasswordStaysOutOfTheAddresses() throws Exception {
		List<String> received = local.noteRequests();

		signIn("reader123");

		assertEquals("reader@example.com", AccountUtils.getUserDetails(context).email);
		assertTrue(received.toString(), received.stream().anyMatch(r -> r.startsWith("/Login/LoginPmAndroid")));
		// The password may only travel in the POST body, which the front forwards but does not
		// record.
		assertFalse(received.toString(), received.stream().anyMatch(r -> r.contains("reader123")));
	}

	@Test
	public void aWrongPasswordShowsAnErrorAndSignsNobodyIn() throws Exception {
		ActivityAccountMain activity = signIn("reader124");

		assertFalse(activity.isFinishing());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// A refused password must leave no login stored.
		assertTrue(AccountUtils.isLoggedOut(context));
	}

	@Test
	public void aClaimedComplimentaryIssueIsNotOfferedAgainAtTheNextSignIn() throws Exception {
		// The first sign-in claims the complimentary issue: open the picker it started, click the
		// first issue, confirm, and wait for the picker's result.
		ActivityAccountMain first = signIn("reader123");
		PmRegisterIssueSelect select = Robolectric.buildActivity(PmRegisterIssueSelect.class,
				shadowOf(first).getNextStartedActivity()).setup().get();
		GridView grid = select.findViewById(R.id.pm_register_issue_select_gridview);
		waitFor(grid::getAdapter);
		grid.performItemClick(null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(select);
		// Clears the latest dialog, so await in the second sign-in does not stop on the picker's
		// old dialog.
		ShadowAlertDialog.reset();

		ActivityAccountMain second = signIn("reader123");

		assertTrue(second.isFinishing());
		// With the issue already claimed, the screen finishes without starting the picker.
		assertNull(shadowOf(second).getNextStartedActivity());
	}
}
