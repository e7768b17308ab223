package login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.dorvavo.magclonerreader.account.AccountUtils;
import com.dorvavo.magclonerreader.network.request.CachingApiClient;

import app.remote.MagazineServiceClient;
import localservice.MagazineService;
import ui.activities.ActivityBaseHome;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AccountCheckerTest {

	/** A home screen that runs the account check at start and notes what it heard. */
	public static class Home extends ActivityBaseHome {
		String heard = "";

		@Override
		protected void onCreate(android.os.Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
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

		@Override
		protected void onLoadComplete(Boolean signedIn, Boolean noLogin, String loadError) {
		}

		@Override
		protected void onSearch(String query) {
		}

		@Override
		public boolean onCreateOptionsMenu(android.view.Menu menu) {
			return false;
		}
	}

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(CachingApiClient.HOST_SETTING, MagazineService.start(0)).commit();
		ReflectionHelpers.setStaticField(MagazineServiceClient.class, "sInstance", null);
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-3");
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

	private Home start() throws InterruptedException {
		Home home = Robolectric.setupActivity(Home.class);
		await(() -> !home.refreshing);
		return home;
	}

	@Test
	public void aDeviceLinkedToAnAccountStartsSignedIn() throws Exception {
		// an earlier sign-in on this device linked it to the reader's account
		AtomicBoolean linked = new AtomicBoolean();
		MagazineServiceClient.getInstance(context).linkAccounts(context, "reader@example.com", r -> linked.set(r.success), null);
		await(linked::get);

		Home home = start();

		assertEquals("unavailable loaded ", home.heard);
		assertEquals("reader@example.com", AccountUtils.getUserDetails(context).email);
	}

	@Test
	public void anUnknownDeviceStartsSignedOut() throws Exception {
		Home home = start();

		assertEquals("unavailable ", home.heard);
		assertEquals(true, AccountUtils.isLoggedOut(context));
	}
}
