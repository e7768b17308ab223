package testing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.android.volley.RequestQueue;
import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.account.AccountUtils;
import com.dorvavo.magclonerreader.datamodel.v5.GetLogin;
import com.dorvavo.magclonerreader.downloaders.ImageLoader;
import com.dorvavo.magclonerreader.downloaders.IssueDownloadService2;
import com.dorvavo.magclonerreader.downloaders.issuepage.DownloadNotifier;
import com.dorvavo.magclonerreader.network.request.CachingApiClient;
import com.dorvavo.magclonerreader.provider.server.IssueHyperlinksLoader;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import app.remote.MagazineServiceClient;
import localservice.MagazineService;
import pm.ui.activities.ActivityPmHome;
import pm.ui.drawer.PmHomeFragment;
import support.UrlShortener;

/**
 * The app against a fresh local service: points the app at it, resets the app's singletons, gives
 * the device an id and a download service to bind; stops it all after the test.
 */
public class LocalApp extends ExternalResource {

	public String base;
	/** The download service the app binds. */
	public IssueDownloadService2 service;
	private HttpServer front;

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	@Override
	protected void before() throws Exception {
		Application app = app();
		base = MagazineService.start(0);
		host(base);
		ReflectionHelpers.setStaticField(MagazineServiceClient.class, "sInstance", null);
		ReflectionHelpers.setStaticField(IssueHyperlinksLoader.class, "sInstance", null);
		ReflectionHelpers.setStaticField(ImageLoader.class, "instance", null);
		ReflectionHelpers.setStaticField(DownloadNotifier.class, "instance", null);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		service = Robolectric.setupService(IssueDownloadService2.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IssueDownloadService2.class), service.onBind(null));
	}

	@Override
	protected void after() {
		MagazineService.stop();
		if (front != null) {
			front.stop(0);
		}
		System.clearProperty(UrlShortener.URL_SETTING);
	}

	private static void host(String url) {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(CachingApiClient.HOST_SETTING, url).commit();
	}

	/** Puts a front before the service that notes each request (path and query); the list of them. */
	public List<String> noteRequests() throws Exception {
		List<String> received = new CopyOnWriteArrayList<>();
		front = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		front.createContext("/", x -> {
			received.add(x.getRequestURI().toString());
			HttpURLConnection c = (HttpURLConnection) new URL(base + x.getRequestURI()).openConnection();
			byte[] sent = x.getRequestBody().readAllBytes();
			if (sent.length > 0) {
				// a POST body (the password of a sign-in) goes on as it came
				c.setDoOutput(true);
				c.getOutputStream().write(sent);
			}
			try (InputStream in = c.getInputStream()) {
				byte[] body = in.readAllBytes();
				x.sendResponseHeaders(c.getResponseCode(), body.length);
				x.getResponseBody().write(body);
			}
			x.close();
		});
		front.start();
		host("http://127.0.0.1:" + front.getAddress().getPort());
		return received;
	}

	/** Holds the app's service requests back until the returned queue is started again. */
	public static RequestQueue holdRequests() {
		RequestQueue queue = ReflectionHelpers.getField(MagazineServiceClient.getInstance(app()), "requestQueue");
		queue.stop();
		return queue;
	}

	/** Points the URL shortener at the service. */
	public void shortener() {
		System.setProperty(UrlShortener.URL_SETTING, base + "/urlshortener/v1/url");
	}

	/** Runs the main looper until the value is there, other than null or false (30 s at most). */
	public static <T> T waitFor(Callable<T> value) throws Exception {
		for (int i = 0; i < 3000; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			T v = value.call();
			if (v != null && !Boolean.FALSE.equals(v)) {
				return v;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	/** Signs in reader@example.com (user 1), who owns issue 1011 of World Weekly. */
	public static void signIn() throws Exception {
		Application app = app();
		AtomicReference<Object> reply = new AtomicReference<>();
		MagazineServiceClient.getInstance(app).logIn(app, "reader@example.com", "reader123", reply::set, reply::set);
		AccountUtils.storeLogin(app, (GetLogin) waitFor(reply::get));
	}

	/** Stores the catalogue's user (1: the reader) as a sign-in does, without the service. */
	public static void storeUser(int user) {
		GetLogin login = new GetLogin();
		login.value = new GetLogin.LoginValue();
		login.value.UserGuid = "0f8c2d6e-4b1a-4c3e-9a51-00000000000" + user;
		AccountUtils.storeLogin(app(), login);
	}

	/** Connects the device to Wi-Fi. */
	public static void wifi() {
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The action bar's menu, as shown. */
	public static Menu actionBar(Activity activity) throws Exception {
		Toolbar bar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
		return waitFor(() -> bar.getMenu().size() > 0 ? bar.getMenu() : null);
	}

	/** Opens the app's launcher entry and waits for its store home. */
	public static ActivityController<ActivityPmHome> launch() throws Exception {
		Application app = app();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(ActivityPmHome.class.getName(), launcher.getComponent().getClassName());
		ActivityController<ActivityPmHome> home = Robolectric.buildActivity(ActivityPmHome.class, launcher).setup();
		waitFor(() -> home.get().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PmHomeFragment);
		return home;
	}
}
