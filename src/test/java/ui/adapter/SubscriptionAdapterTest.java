/*
 * Checks that SubscriptionAdapter shows each magazine's name and a subtitle chosen from its one
 * subscription record, and that the third constructor argument caps the row count. title() builds
 * a Magazine with a single subscription value, and text() inflates a fresh row through getView and
 * reads one TextView from it.
 */
package ui.adapter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.text.format.DateFormat;
import android.widget.ListView;
import android.widget.TextView;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.datamodel.GetSubscriptions;
import com.dorvavo.magclonerreader.datamodel.Magazine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionAdapterTest {

	/**
	 * A fixed expiry instant in milliseconds; the expectation formats it with the same locale date
	 * format the adapter is checked against, so no exact date text is assumed.
	 */
	private static final long EXPIRY = 1798761600000L;

	private final Context context = RuntimeEnvironment.getApplication();

	private static Magazine title(String name, boolean active, Long expiry, int remaining) {
		Magazine magazine = new Magazine();
		magazine.Name = name;
		magazine.ThumbnailUrl = "http://127.0.0.1:9/titles/1";
		GetSubscriptions.GetSubscriptionsValue sub = new GetSubscriptions.GetSubscriptionsValue();
		sub.HasActiveSubscription = active;
		sub.AndroidAutorenewableExpiryTime = expiry;
		sub.SubsRemaining = remaining;
		magazine.listActiveSubscriptionInfoAppData = new ArrayList<>(Arrays.asList(sub));
		return magazine;
	}

	private String text(SubscriptionAdapter adapter, int row, int id) {
		// Passing null as convertView makes getView inflate a new row on every call, so nothing
		// carries over between assertions.
		return ((TextView) adapter.getView(row, null, new ListView(context)).findViewById(id)).getText().toString();
	}

	@Test
	public void rowsShowTheTitleAndItsRenewalRemainingIssuesOrExpiry() {
		// Four cases: active with an expiry expects a renewal date, active without one expects
		// plain active, inactive with 3 left expects the count, and inactive with 0 expects
		// expired.
		ArrayList<Magazine> titles = new ArrayList<>(Arrays.asList(title("World Weekly", true, EXPIRY, 0),
				title("Market Monthly", true, null, 0), title("Cocina Viva", false, null, 3), title("Track Day", false, null, 0)));
		SubscriptionAdapter adapter = new SubscriptionAdapter(context, titles, Integer.MAX_VALUE);

		assertEquals(4, adapter.getCount());
		assertEquals("World Weekly", text(adapter, 0, R.id.pmMySubsTitle));
		assertEquals("Renews on " + DateFormat.getDateFormat(context).format(new Date(EXPIRY)),
				text(adapter, 0, R.id.pmMySubsSubTitle));
		assertEquals("Subscription active", text(adapter, 1, R.id.pmMySubsSubTitle));
		assertEquals("Issues remaining: 3", text(adapter, 2, R.id.pmMySubsSubTitle));
		assertEquals("Subscription expired", text(adapter, 3, R.id.pmMySubsSubTitle));
		// With a cap of 2 only the first two of the four titles are counted; with
		// Integer.MAX_VALUE all four are.
		assertEquals(2, new SubscriptionAdapter(context, titles, 2).getCount());
	}
}
