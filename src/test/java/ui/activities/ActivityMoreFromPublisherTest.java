package ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.axelspringer.lossimsrevista.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import localservice.MagazineService;
import pm.ui.drawer.DetailFragmentTest;

/** "More from this publisher" against the local service: the app is World Weekly (Northwind Media). */
@RunWith(RobolectricTestRunner.class)
public class ActivityMoreFromPublisherTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		DetailFragmentTest.startService();
	}

	@After
	public void tearDown() {
		MagazineService.stop();
	}

	/** The screen's grid once it lists the publisher's other title, Market Monthly. */
	private static GridView otherTitles(ActivityMoreFromPublisher screen) throws Exception {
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
		return grid;
	}

	@Test
	public void listsThePublishersOtherTitlesAndOpensTheirStorePage() throws Exception {
		GridView grid = otherTitles(Robolectric.setupActivity(ActivityMoreFromPublisher.class));

		grid.performItemClick(null, 0, 0);
		assertTrue(shadowOf(app).getNextStartedActivity().getDataString()
				.startsWith("market://details?id=com.northwind.marketmonthly"));
	}

	@Test
	public void theBrandedHomesDrawerLeadsHere() throws Exception {
		Intent push = new Intent(app, ActivityBrandedHome.class).putExtra("forcerefresh", true)
				.putExtra("PushNotificationPlatformId", 42);
		ActivityBrandedHome home = Robolectric.buildActivity(ActivityBrandedHome.class, push).setup().get();
		View more = home.findViewById(R.id.drawer_button_morefrompub);
		DetailFragmentTest.waitFor(() -> more.getVisibility() == View.VISIBLE);

		more.performClick();

		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(ActivityMoreFromPublisher.class.getName(), next.getComponent().getClassName());
		otherTitles(Robolectric.buildActivity(ActivityMoreFromPublisher.class, next).setup().get());
	}
}
