package ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.TextView;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.network.request.CachingApiClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.remote.MagazineServiceClient;
import localservice.MagazineService;

/** "More from this publisher" against the local service: the app is World Weekly (Northwind Media). */
@RunWith(RobolectricTestRunner.class)
public class ActivityMoreFromPublisherTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		MagazineService.stop();
	}

	@Test
	public void listsThePublishersOtherTitlesAndOpensTheirStorePage() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(CachingApiClient.HOST_SETTING, MagazineService.start(0)).commit();
		ReflectionHelpers.setStaticField(MagazineServiceClient.class, "sInstance", null);
		ActivityMoreFromPublisher screen = Robolectric.setupActivity(ActivityMoreFromPublisher.class);

		GridView grid = (GridView) screen.findViewById(R.id.moreFromPubGridView);
		for (int i = 0; i < 500 && grid.getAdapter() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		if (grid.getAdapter() == null) {
			fail("no titles");
		}
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("Market Monthly", ((TextView) grid.getAdapter().getView(0, null, grid)
				.findViewById(R.id.moreFromPubRowTitleText)).getText().toString());

		grid.performItemClick(null, 0, 0);
		assertTrue(shadowOf(app).getNextStartedActivity().getDataString()
				.startsWith("market://details?id=com.northwind.marketmonthly"));
	}
}
