package pricing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dorvavo.magclonerreader.account.AccountUtils;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.v5.GetLogin;
import com.dorvavo.magclonerreader.downloaders.IssueDownloadService2;
import com.dorvavo.magclonerreader.network.request.CachingApiClient;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStreamReader;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import app.remote.MagazineServiceClient;
import billing.IabHelper;
import localservice.MagazineService;

/** Purchases against the unpaid Google Play stand-in and the local service (user reader@example.com). */
@RunWith(RobolectricTestRunner.class)
public class PurchaseManagersTest {

	private static final String USER = "0f8c2d6e-4b1a-4c3e-9a51-000000000001";
	private final AtomicBoolean refreshed = new AtomicBoolean();
	private Activity activity;
	private String base;

	private final BasePurchaseManager.PurchaseCompleteListener page = new BasePurchaseManager.PurchaseCompleteListener() {
		public void onRefreshRequested() {
			refreshed.set(true);
		}

		public void refreshSubscriptions() {
		}

		public IssueDownloadService2 getDownloadService() {
			return null;
		}
	};

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		base = MagazineService.start(0);
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(CachingApiClient.HOST_SETTING, base).commit();
		ReflectionHelpers.setStaticField(MagazineServiceClient.class, "sInstance", null);
		GetLogin login = new GetLogin();
		login.value = new GetLogin.LoginValue();
		login.value.UserGuid = USER;
		AccountUtils.storeLogin(activity, login);
	}

	@After
	public void tearDown() {
		MagazineService.stop();
	}

	private void await(AtomicBoolean done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.get(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** The issue's tier for the user as the service has it. */
	private int tierOf(int issueId) throws Exception {
		URL url = new URL(base + "/GetIssues/GetIssues?titleGuid=title-" + issueId / 10 + "&userGuid=" + USER);
		for (JsonElement issue : JsonParser.parseReader(new InputStreamReader(url.openStream())).getAsJsonObject().getAsJsonArray("value")) {
			if (issue.getAsJsonObject().get("Id").getAsInt() == issueId) {
				return issue.getAsJsonObject().get("PricingTier").getAsInt();
			}
		}
		throw new AssertionError("no issue " + issueId);
	}

	private Issue issue(int id, int tier) {
		Issue issue = new Issue();
		issue.Id = id;
		issue.PricingTier = tier;
		issue.AndroidInAppPurchaseString = "issue." + id;
		return issue;
	}

	@Test
	public void aBuyAttemptOnTheUnpaidStoreLeavesTheIssueUnowned() throws Exception {
		GooglePurchaseManager manager = GooglePurchaseManager.create(activity, null, activity, null, page, null);

		assertFalse(manager.purchaseIssue(activity, issue(1012, 2), "issue.1012"));

		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(refreshed.get());
		assertEquals(2, tierOf(1012));
	}

	@Test
	public void aStorePurchaseIsVerifiedWithTheServiceOnRestore() throws Exception {
		IabHelper.addPurchase(activity, IabHelper.ITEM_TYPE_INAPP, "issue.1012");
		AtomicBoolean done = new AtomicBoolean();

		PurchaseHelper.create(activity, null, activity, null, null, null).run(() -> done.set(true));
		await(done);

		assertTrue(done.get());
		assertEquals(0, tierOf(1012));
	}

	@Test
	public void aFreeIssueIsClaimedWithoutTheStore() throws Exception {
		GooglePurchaseManager manager = GooglePurchaseManager.create(activity, null, activity, null, page, null);

		assertTrue(manager.purchaseIssue(activity, issue(1061, -1), "issue.1061"));
		await(refreshed);

		assertTrue(refreshed.get());
		assertEquals(0, tierOf(1061));
	}
}
