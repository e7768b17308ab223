/*
 * Claims a free issue through GooglePurchaseManager and checks that the local service records it
 * without the store. setUp builds a plain activity and stores user 1 for the service. The
 * anonymous listener sets refreshed when the manager asks for a refresh. tierOf then reads the
 * title's issues over HTTP as JSON and returns one issue's PricingTier.
 */
package pricing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testing.LocalApp.waitFor;

import android.app.Activity;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.downloaders.IssueDownloadService2;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStreamReader;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import testing.LocalApp;

/** Purchases against the unpaid Google Play stand-in and the local service (user reader@example.com). */
@RunWith(RobolectricTestRunner.class)
public class PurchaseManagersTest {

	private static final String USER = "0f8c2d6e-4b1a-4c3e-9a51-000000000001";
	@Rule
	public final LocalApp local = new LocalApp();
	private final AtomicBoolean refreshed = new AtomicBoolean();
	private Activity activity;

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
		LocalApp.storeUser(1);
	}

	/** The issue's tier for the user as the service has it. */
	private int tierOf(int issueId) throws Exception {
		// The title guid is derived by integer division, so issue 1061 gives "title-106".
		URL url = new URL(local.base + "/GetIssues/GetIssues?titleGuid=title-" + issueId / 10 + "&userGuid=" + USER);
		for (JsonElement issue : JsonParser.parseReader(new InputStreamReader(url.openStream())).getAsJsonObject().getAsJsonArray("value")) {
			if (issue.getAsJsonObject().get("Id").getAsInt() == issueId) {
				return issue.getAsJsonObject().get("PricingTier").getAsInt();
			}
		}
		// An issue id that isn't in the service's list fails the test here.
		throw new AssertionError("no issue " + issueId);
	}

	@Test
	public void aFreeIssueIsClaimedWithoutTheStore() throws Exception {
		GooglePurchaseManager manager = GooglePurchaseManager.create(activity, null, activity, null, page, null);
		Issue issue = new Issue();
		issue.Id = 1061;
		// A tier of -1 marks the issue as free for the manager.
		issue.PricingTier = -1;
		issue.AndroidInAppPurchaseString = "issue.1061";

		assertTrue(manager.purchaseIssue(activity, issue, "issue.1061"));
		// The refresh request is the manager's signal that the claim is finished.
		waitFor(refreshed::get);

		assertTrue(refreshed.get());
		// After the claim, the service reports tier 0 for issue 1061.
		assertEquals(0, tierOf(1061));
	}
}
