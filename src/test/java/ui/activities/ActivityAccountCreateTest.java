/*
 * Drives the account-creation screen against the local service set up by the LocalApp rule.
 * register fills every field, presses next, and runs the main looper until the screen finishes or
 * shows an alert other than its progress dialog. The tests cover a successful sign-up with result
 * code 100 and the follow-on picker for the complimentary issue, the password never appearing in
 * any request path or query, and an empty first name stopping the form with nobody signed in.
 */
package ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.LocalApp.waitFor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.account.AccountUtils;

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
public class ActivityAccountCreateTest {

	@Rule
	public final LocalApp local = new LocalApp();
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * A ProgressDialog counts as no dialog because one shows while the request runs; waiting on
	 * any dialog would stop before the outcome.
	 */
	private static AlertDialog dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog instanceof ProgressDialog ? null : dialog;
	}

	/** Fills the form (the first name as given) and sends it. */
	private ActivityAccountCreate register(String firstName) throws Exception {
		ActivityAccountCreate activity = Robolectric.setupActivity(ActivityAccountCreate.class);
		((EditText) activity.findViewById(R.id.editAccountCreateFirstname)).setText(firstName);
		((EditText) activity.findViewById(R.id.editAccountCreateLastname)).setText("Page");
		((EditText) activity.findViewById(R.id.editAccountCreateEmail)).setText("lena@example.com");
		((EditText) activity.findViewById(R.id.editAccountCreatePassword)).setText("lena2024");
		((EditText) activity.findViewById(R.id.editAccountCreatePassword2)).setText("lena2024");
		activity.findViewById(R.id.btnAccountCreateNext).performClick();
		// Waits for either outcome: finishing on success, or an error alert.
		waitFor(() -> activity.isFinishing() || dialog() != null);
		return activity;
	}

	@Test
	public void aNewAccountClaimsItsComplimentaryIssue() throws Exception {
		ActivityAccountCreate activity = register("Lena");

		// 100 is the result code the screen sets after a successful sign-up.
		assertEquals(100, shadowOf(activity).getResultCode());
		// The stored account name joins the first and last names.
		assertEquals("Lena Page", AccountUtils.getUserDetails(context).accountName);

		// the store build goes on to the complimentary issues
		PmRegisterIssueSelect select = Robolectric.buildActivity(PmRegisterIssueSelect.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		// The grid has its adapter only after the issues have loaded, hence the wait.
		GridView grid = select.findViewById(R.id.pm_register_issue_select_gridview);
		waitFor(grid::getAdapter);
		// Clicking the first issue asks for confirmation, which the next line accepts.
		grid.performItemClick(null, 0, 0);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the work posted by the click run before the wait for the result dialog.
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> dialog() != null && dialog().isShowing());

		assertEquals(select.getString(R.string.store_free_successful), shadowOf(dialog()).getTitle());
	}

	@Test
	public void thePasswordStaysOutOfTheAddresses() throws Exception {
		// noteRequests runs before register so that the sign-up requests pass through the
		// recording front.
		List<String> received = local.noteRequests();

		register("Lena");

		assertEquals("Lena Page", AccountUtils.getUserDetails(context).accountName);
		assertTrue(received.toString(), received.stream().anyMatch(r -> r.startsWith("/Android/AndroidRegister")));
		// The front forwards a POST body but records only the path and query, so the password may
		// be sent only in a body.
		assertFalse(received.toString(), received.stream().anyMatch(r -> r.contains("lena2024")));
	}

	@Test
	public void anEmptyFieldStopsTheForm() throws Exception {
		ActivityAccountCreate activity = register("");

		assertFalse(activity.isFinishing());
		assertEquals(activity.getString(R.string.account_create_missing_details), shadowOf(dialog()).getMessage());
		// The empty field stops the form before any login is stored.
		assertTrue(AccountUtils.isLoggedOut(context));
	}
}
