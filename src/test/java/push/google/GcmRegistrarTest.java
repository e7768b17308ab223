/*
 * Checks that push registration stores an id, sends it to the service once, leaves the stored
 * expiry unchanged on a second check while that expiry is still ahead, and sends again once it has
 * passed. The LocalApp rule starts the local service, and noteRequests puts a recording front
 * before it. Paused AsyncTasks run on the calling thread, so each registration step finishes
 * inside checkRegistration.
 */
package push.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testing.LocalApp.waitFor;

import android.content.Context;

import com.dorvavo.magclonerreader.utils.NetworkUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

import testing.LocalApp;

@RunWith(RobolectricTestRunner.class)
public class GcmRegistrarTest {

	@Rule
	public final LocalApp local = new LocalApp();
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the front's handler thread, so it is set at the start of the test, before any
	 * request can arrive.
	 */
	private List<String> received;

	/**
	 * Runs the main looper until at least count requests have arrived, then asserts exactly count,
	 * so an unexpected extra send also fails the test.
	 */
	private void awaitRequests(int count) throws Exception {
		waitFor(() -> received.size() >= count);
		assertEquals(count, received.size());
	}

	@Test
	public void theIdIsStoredAndSentOnceThenAgainAfterAWeek() throws Exception {
		received = local.noteRequests();
		// Runnable::run makes each AsyncTask body run at once on the calling thread instead of
		// waiting on an executor.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		GcmRegistrar registrar = new GcmRegistrar(context);
		registrar.checkRegistration();

		String id = NetworkUtils.getRegistrationId(context);
		assertTrue(id, id.startsWith("APA91"));
		awaitRequests(1);
		assertTrue(received.get(0), received.get(0).startsWith("/Android/RegisterDevice?registrationId=" + id + "&"));

		// An expiry that stays the same across a second check shows that no new registration was
		// done.
		long expiry = NetworkUtils.getRegistrationExpiry(context);
		registrar.checkRegistration();
		assertEquals(expiry, NetworkUtils.getRegistrationExpiry(context));

		// A week later the stored expiry has passed.
		NetworkUtils.saveRegistrationExpiry(context, System.currentTimeMillis() - 1);
		// With the expiry one millisecond in the past, this check must register again: that is the
		// second request, and it sets an expiry in the future.
		registrar.checkRegistration();
		awaitRequests(2);
		assertTrue(NetworkUtils.getRegistrationExpiry(context) > System.currentTimeMillis());
	}
}
