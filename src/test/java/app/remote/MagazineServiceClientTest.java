package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.account.AccountUtils;
import com.dorvavo.magclonerreader.datamodel.v5.BaseJsonResponse;
import com.dorvavo.magclonerreader.datamodel.v5.GetLogin;
import com.dorvavo.magclonerreader.datamodel.v5.GetMagazines;
import com.dorvavo.magclonerreader.datamodel.oblenex.GetStoreCategories;
import com.dorvavo.magclonerreader.network.request.CachingApiClient;

import localservice.MagazineService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MagazineServiceClientTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final AtomicReference<Object> reply = new AtomicReference<>();
	private String base;
	private MagazineServiceClient client;

	@Before
	public void setUp() throws Exception {
		base = MagazineService.start(0);
		client = clientFor(base);
	}

	@After
	public void tearDown() {
		MagazineService.stop();
	}

	private MagazineServiceClient clientFor(String host) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(CachingApiClient.HOST_SETTING, host).commit();
		return new MagazineServiceClient(context);
	}

	/** The reply (or error) of the last call, once delivered on the main thread. */
	private Object await() throws InterruptedException {
		for (int i = 0; i < 500 && reply.get() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return reply.getAndSet(null);
	}

	private void signIn() throws InterruptedException {
		client.logIn(context, "reader@example.com", "reader123", reply::set, reply::set);
		AccountUtils.storeLogin(context, (GetLogin) await());
	}

	@Test
	public void storeCategoriesComeFromTheService() throws Exception {
		client.fetchStoreCategories(context, reply::set, reply::set, false);

		assertEquals("News", ((GetStoreCategories) await()).value.Categories.get(0).Name);
	}

	@Test
	public void searchFindsATitleByName() throws Exception {
		client.searchTitles(context, "cocina", reply::set, reply::set);

		GetMagazines found = (GetMagazines) await();
		assertEquals(1, found.value.size());
		assertEquals("Cocina Viva", found.value.get(0).getName());
	}

	@Test
	public void theSignedInUserGetsTheirTitles() throws Exception {
		signIn();

		client.fetchUserTitles(context, reply::set, reply::set, true);

		assertEquals(3, ((GetMagazines) await()).value.size());
	}

	@Test
	public void aReferralIsPostedAsJson() throws Exception {
		signIn();

		client.sendReferralLink(context, "title-101", "friend@example.com", reply::set, reply::set);

		assertTrue(((BaseJsonResponse) await()).success);
	}

	@Test
	public void aSecondCallWithinADayIsServedFromTheCacheAndARefreshGoesToTheNetwork() throws Exception {
		client.fetchStoreCategories(context, reply::set, reply::set, false);
		assertTrue(await() instanceof GetStoreCategories);
		MagazineService.stop();

		client.fetchStoreCategories(context, reply::set, reply::set, false);
		assertTrue(await() instanceof GetStoreCategories);

		client.fetchStoreCategories(context, reply::set, reply::set, true);
		assertTrue(await() instanceof VolleyError);
	}

	@Test
	public void anErrorReplyReachesTheErrorListener() throws Exception {
		client = clientFor(base + "/gone");

		client.fetchPublisherTitles(context, "title-101", reply::set, reply::set);

		assertEquals(404, ((VolleyError) await()).networkResponse.statusCode);
	}
}
