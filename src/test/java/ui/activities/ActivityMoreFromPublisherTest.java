/*
 * Tests the screen listing a publisher's other titles against the local service. It should list
 * exactly one other title and open that title's store page when clicked, and the branded home's
 * drawer button should lead to it. otherTitles waits for the grid's adapter, then checks the count
 * and the first row's title, and is shared by both tests.
 */
package ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.LocalApp.waitFor;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.axelspringer.lossimsrevista.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.LocalApp;

/** "More from this publisher" against the local service: the app is World Weekly (Northwind Media). */
@RunWith(RobolectricTestRunner.class)
public class ActivityMoreFromPublisherTest {

	@Rule
	public final LocalApp local = new LocalApp();
	private final Application app = RuntimeEnvironment.getApplication();

	/** The screen's grid once it lists the publisher's other title, Market Monthly. */
	private static GridView otherTitles(ActivityMoreFromPublisher screen) throws Exception {
		GridView grid = (GridView) screen.findViewById(R.id.moreFromPubGridView);
		waitFor(grid::getAdapter);
		assertEquals(1, grid.getAdapter().getCount());
		// getView with a null convertView inflates a new row, from which the title text is read.
		assertEquals("Market Monthly", ((TextView) grid.getAdapter().getView(0, null, grid)
				.findViewById(R.id.moreFromPubRowTitleText)).getText().toString());
		return grid;
	}

	@Test
	public void listsThePublishersOtherTitlesAndOpensTheirStorePage() throws Exception {
		GridView grid = otherTitles(Robolectric.setupActivity(ActivityMoreFromPublisher.class));

		// The store page is started through the application, so the intent is read from the app's
		// shadow.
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
		// The drawer button only becomes visible after the home has loaded, so the click waits for
		// it.
		waitFor(() -> more.getVisibility() == View.VISIBLE);

		more.performClick();

		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(ActivityMoreFromPublisher.class.getName(), next.getComponent().getClassName());
		// Builds the screen from the intent the button started and checks that it shows the same
		// list.
		otherTitles(Robolectric.buildActivity(ActivityMoreFromPublisher.class, next).setup().get());
	}
}
