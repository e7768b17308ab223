package ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.GridView;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.account.AccountUtils;
import com.dorvavo.magclonerreader.network.request.CachingApiClient;

import app.remote.MagazineServiceClient;
import localservice.MagazineService;
import oblenex.PmRegisterIssueSelect;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ActivityAccountCreateTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(CachingApiClient.HOST_SETTING, MagazineService.start(0)).commit();
		ReflectionHelpers.setStaticField(MagazineServiceClient.class, "sInstance", null);
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-2");
	}

	@After
	public void tearDown() {
		MagazineService.stop();
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private static AlertDialog dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog instanceof ProgressDialog ? null : dialog;
	}

	/** Fills the form (the first name as given) and sends it. */
	private ActivityAccountCreate register(String firstName) throws InterruptedException {
		ActivityAccountCreate activity = Robolectric.setupActivity(ActivityAccountCreate.class);
		((EditText) activity.findViewById(R.id.editAccountCreateFirstname)).setText(firstName);
		((EditText) activity.findViewById(R.id.editAccountCreateLastname)).setText("Page");
		((EditText) activity.findViewById(R.id.editAccountCreateEmail)).setText("lena@example.com");
		((EditText) activity.findViewById(R.id.editAccountCreatePassword)).setText("lena2024");
		((EditText) activity.findViewById(R.id.editAccountCreatePassword2)).setText("lena2024");
		activity.findViewById(R.id.btnAccountCreateNext).performClick();
		await(() -> activity.isFinishing() || dialog() != null);
		return activity;
	}

	@Test
	public void aNewAccountClaimsItsComplimentaryIssue() throws Exception {
		ActivityAccountCreate activity = register("Lena");

		assertEquals(100, shadowOf(activity).getResultCode());
		assertEquals("Lena Page", AccountUtils.getUserDetails(context).accountName);

		// the store build goes on to the complimentary issues
		PmRegisterIssueSelect select = Robolectric.buildActivity(PmRegisterIssueSelect.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		GridView grid = select.findViewById(R.id.pm_register_issue_select_gridview);
		await(() -> grid.getAdapter() != null);
		grid.performItemClick(null, 0, 0);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		await(() -> dialog() != null && dialog().isShowing());

		assertEquals(select.getString(R.string.store_free_successful), shadowOf(dialog()).getTitle());
	}

	@Test
	public void anEmptyFieldStopsTheForm() throws Exception {
		ActivityAccountCreate activity = register("");

		assertFalse(activity.isFinishing());
		assertEquals(activity.getString(R.string.account_create_missing_details), shadowOf(dialog()).getMessage());
		assertTrue(AccountUtils.isLoggedOut(context));
	}
}
