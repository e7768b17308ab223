package oblenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.downloaders.IssueDownloadService2;
import com.dorvavo.magclonerreader.network.request.CachingApiClient;

import app.remote.MagazineServiceClient;
import localservice.MagazineService;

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
public class ReadOnlyHomepageTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private ReadOnlyHomepage home;

	@Before
	public void setUp() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(CachingApiClient.HOST_SETTING, MagazineService.start(0)).commit();
		ReflectionHelpers.setStaticField(MagazineServiceClient.class, "sInstance", null);
		// the library binds the download service
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(context,
				IssueDownloadService2.class), Robolectric.setupService(IssueDownloadService2.class).onBind(null));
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

	private Fragment shown() {
		return home.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	private void logIn(String password) throws InterruptedException {
		home = Robolectric.setupActivity(ReadOnlyHomepage.class);
		assertTrue(shown() instanceof ReadOnlyLoginFragment);
		((EditText) home.findViewById(R.id.readOnlyLoginEmail)).setText("reader@example.com");
		((EditText) home.findViewById(R.id.readOnlyLoginPassword)).setText(password);
		home.findViewById(R.id.readOnlyLoginButton).performClick();
		await(() -> !(shown() instanceof ReadOnlyLoginFragment) || (ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
	}

	@Test
	public void theLibraryOpensOnceTheUserLogsIn() throws Exception {
		logIn("reader123");

		assertTrue(shown() instanceof PMLibraryTitles);
	}

	@Test
	public void aWrongPasswordKeepsTheLoginGate() throws Exception {
		logIn("reader124");

		assertTrue(shown() instanceof ReadOnlyLoginFragment);
		assertEquals(home.getString(R.string.account_create_missing_details),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
