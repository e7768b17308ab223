package com.dorvavo.magclonerreader.provider.server;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dorvavo.magclonerreader.account.AccountUtils;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssues;
import com.dorvavo.magclonerreader.datamodel.v5.GetLogin;
import com.dorvavo.magclonerreader.network.request.CachingApiClient;

import localservice.MagazineService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class IssueHyperlinksLoaderTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private IssueHyperlinksLoader loader;

	@Before
	public void setUp() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(CachingApiClient.HOST_SETTING, MagazineService.start(0)).commit();
		loader = new IssueHyperlinksLoader(context);
	}

	@After
	public void tearDown() {
		MagazineService.stop();
	}

	@Test
	public void theIssuesOfATitleShowWhatTheUserOwns() throws Exception {
		GetLogin login = new GetLogin();
		login.value = new GetLogin.LoginValue();
		login.value.UserGuid = "0f8c2d6e-4b1a-4c3e-9a51-000000000001";
		AccountUtils.storeLogin(context, login);
		Magazine magazine = new Magazine();
		magazine.Guid = "title-101";
		AtomicReference<GetIssues> reply = new AtomicReference<>();

		loader.getIssues(context, magazine, reply::set, null, true);
		for (int i = 0; i < 500 && reply.get() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}

		ArrayList<Issue> issues = reply.get().getIssuesArray(magazine);
		assertEquals(3, issues.size());
		for (Issue issue : issues) {
			assertEquals(issue.Id == 1011 ? 0 : 2, issue.PricingTier);
		}
	}

	@Test
	public void theHyperlinksOfAnIssueLoadSynchronously() {
		Issue issue = new Issue();
		issue.Id = 1012;

		assertEquals(2, loader.getIssueHyperlinks(context, issue, false).value.size());
	}
}
