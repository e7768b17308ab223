package ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.account.AccountUtils;
import com.dorvavo.magclonerreader.network.request.CachingApiClient;

import app.remote.MagazineServiceClient;
import localservice.MagazineService;
import oblenex.PmRegisterIssueSelect;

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
public class ActivityAccountMainTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(CachingApiClient.HOST_SETTING, MagazineService.start(0)).commit();
		ReflectionHelpers.setStaticField(MagazineServiceClient.class, "sInstance", null);
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
	}

	@After
	public void tearDown() {
		MagazineService.stop();
	}

	/** Runs the main looper until the screen closes or shows a dialog other than its progress. */
	private static void await(Activity activity) throws InterruptedException {
		for (int i = 0; i < 500 && !activity.isFinishing() && (ShadowAlertDialog.getLatestAlertDialog() == null
				|| ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private ActivityAccountMain signIn(String password) throws InterruptedException {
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
		assertEquals(100, shadowOf(activity).getResultCode());
		assertEquals("reader@example.com", AccountUtils.getUserDetails(context).email);
		// the store build goes on to the complimentary issue
		assertEquals(PmRegisterIssueSelect.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aWrongPasswordShowsAnErrorAndSignsNobodyIn() throws Exception {
		ActivityAccountMain activity = signIn("reader124");

		assertFalse(activity.isFinishing());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(AccountUtils.isLoggedOut(context));
	}
}
