package push.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.remote.MagazineServiceClient;

import com.dorvavo.magclonerreader.network.request.CachingApiClient;
import com.dorvavo.magclonerreader.utils.NetworkUtils;
import com.sun.net.httpserver.HttpServer;

import localservice.MagazineService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class GcmRegistrarTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> received = new CopyOnWriteArrayList<>();
	private HttpServer front;

	@Before
	public void setUp() throws Exception {
		String base = MagazineService.start(0);
		// Notes each request on its way to the local service.
		front = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		front.createContext("/", x -> {
			received.add(x.getRequestURI().toString());
			HttpURLConnection c = (HttpURLConnection) new URL(base + x.getRequestURI()).openConnection();
			try (InputStream in = c.getInputStream()) {
				byte[] body = in.readAllBytes();
				x.sendResponseHeaders(c.getResponseCode(), body.length);
				x.getResponseBody().write(body);
			}
			x.close();
		});
		front.start();
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(CachingApiClient.HOST_SETTING, "http://127.0.0.1:" + front.getAddress().getPort()).commit();
		ReflectionHelpers.setStaticField(MagazineServiceClient.class, "sInstance", null);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		front.stop(0);
		MagazineService.stop();
	}

	private void awaitRequests(int count) throws InterruptedException {
		for (int i = 0; i < 500 && received.size() < count; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(count, received.size());
	}

	@Test
	public void theIdIsStoredAndSentOnceThenAgainAfterAWeek() throws Exception {
		GcmRegistrar registrar = new GcmRegistrar(context);
		registrar.checkRegistration();

		String id = NetworkUtils.getRegistrationId(context);
		assertTrue(id, id.startsWith("APA91"));
		awaitRequests(1);
		assertTrue(received.get(0), received.get(0).startsWith("/Android/RegisterDevice?registrationId=" + id + "&"));

		long expiry = NetworkUtils.getRegistrationExpiry(context);
		registrar.checkRegistration();
		assertEquals(expiry, NetworkUtils.getRegistrationExpiry(context));

		// A week later the stored expiry has passed.
		NetworkUtils.saveRegistrationExpiry(context, System.currentTimeMillis() - 1);
		registrar.checkRegistration();
		awaitRequests(2);
		assertTrue(NetworkUtils.getRegistrationExpiry(context) > System.currentTimeMillis());
	}
}
