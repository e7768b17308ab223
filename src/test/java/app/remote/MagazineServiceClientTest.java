/*
 * Checks the shared client's store-categories call against the local service. The first call
 * reaches the service. A second call made after the service stops still yields parsed categories.
 * A call with the last argument true yields a Volley error. Success and error callbacks both store
 * into one AtomicReference, which await polls and clears.
 */
package app.remote;

import static org.junit.Assert.assertTrue;
import static testing.LocalApp.waitFor;

import android.content.Context;

import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.datamodel.oblenex.GetStoreCategories;

import localservice.MagazineService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import testing.LocalApp;

@RunWith(RobolectricTestRunner.class)
public class MagazineServiceClientTest {

	@Rule
	public final LocalApp local = new LocalApp();
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Both callbacks write here, so it holds whichever arrived last, a reply or an error, until
	 * await takes it.
	 */
	private final AtomicReference<Object> reply = new AtomicReference<>();

	/** The reply (or error) of the last call, once delivered on the main thread. */
	private Object await() throws Exception {
		// getAndSet(null) clears the slot as it returns it, so the next await cannot see this
		// reply again.
		return waitFor(() -> reply.getAndSet(null));
	}

	@Test
	public void aSecondCallWithinADayIsServedFromTheCacheAndARefreshGoesToTheNetwork() throws Exception {
		MagazineServiceClient client = MagazineServiceClient.getInstance(context);
		client.fetchStoreCategories(context, reply::set, reply::set, false);
		assertTrue(await() instanceof GetStoreCategories);
		// From here any call that needs the network fails, so the next success must come from what
		// the first call left behind.
		MagazineService.stop();

		client.fetchStoreCategories(context, reply::set, reply::set, false);
		assertTrue(await() instanceof GetStoreCategories);

		client.fetchStoreCategories(context, reply::set, reply::set, true);
		// With true as the last argument, the client goes to the network; with the service
		// stopped, that ends in the error callback.
		assertTrue(await() instanceof VolleyError);
	}
}
