package ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import com.dorvavo.magclonerreader.utils.NetworkUtils;
import com.sun.net.httpserver.HttpServer;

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

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
	public void signingInLinksThePushIdToTheUser() throws Exception {
		NetworkUtils.saveRegistrationId(context, "APA91-start");
		// Notes each request on its way to the local service.
		List<String> received = new CopyOnWriteArrayList<>();
		String base = MagazineService.start(0);
		HttpServer front = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		front.createContext("/", x -> {
			received.add(x.getRequestURI().toString());
			try (InputStream in = new URL(base + x.getRequestURI()).openStream()) {
				byte[] body = in.readAllBytes();
				x.sendResponseHeaders(200, body.length);
				x.getResponseBody().write(body);
			}
			x.close();
		});
		front.start();
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(CachingApiClient.HOST_SETTING, "http://127.0.0.1:" + front.getAddress().getPort()).commit();

		signIn("reader123");
		for (int i = 0; i < 500 && received.stream().noneMatch(r -> r.startsWith("/Android/RegisterDevice")); i++) {
			Thread.sleep(10);
		}
		front.stop(0);
		assertTrue(received.toString(), received.stream().anyMatch(r -> r.startsWith("/Android/RegisterDevice?registrationId=APA91-start&userId=1&")));
	}

	@Test
	public void aWrongPasswordShowsAnErrorAndSignsNobodyIn() throws Exception {
		ActivityAccountMain activity = signIn("reader124");

		assertFalse(activity.isFinishing());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(AccountUtils.isLoggedOut(context));
	}

	@Test
	public void aClaimedComplimentaryIssueIsNotOfferedAgainAtTheNextSignIn() throws Exception {
		ActivityAccountMain first = signIn("reader123");
		PmRegisterIssueSelect select = Robolectric.buildActivity(PmRegisterIssueSelect.class,
				shadowOf(first).getNextStartedActivity()).setup().get();
		GridView grid = select.findViewById(R.id.pm_register_issue_select_gridview);
		for (int i = 0; i < 500 && grid.getAdapter() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		grid.performItemClick(null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(select);
		ShadowAlertDialog.reset();

		ActivityAccountMain second = signIn("reader123");

		assertTrue(second.isFinishing());
		assertNull(shadowOf(second).getNextStartedActivity());
	}
}
