/*
 * Launches PopupSubscriptions with two plans and a £1.99 issue. It then checks the per-issue
 * figures on each plan row, the best-value badge, and that tapping a plan's button finishes with
 * result 3002 and that plan. plan() fills only the fields the row text is computed from, with
 * prices in GBP micros.
 */
package ui.popups;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.datamodel.GetSubscriptions;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.v5.SubsInfoAppData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PopupSubscriptionsTest {

	private SubsInfoAppData plan(int id, boolean renewing, int months, int issues, long micros) {
		SubsInfoAppData plan = new SubsInfoAppData();
		plan.SubscriptionId = id;
		plan.IsAutorenewable = renewing;
		plan.NumberOfMonths = months;
		plan.NumberOfIssues = issues;
		plan.priceMicros = micros;
		plan.currencyLocale = "GBP";
		return plan;
	}

	@Test
	public void theCheapestPlanPerIssueIsBestValueAndAPlanIsChosen() {
		Issue issue = new Issue();
		issue.Url = "http://127.0.0.1:9/content/1013/";
		issue.priceMicros = 1990000;
		GetSubscriptions.GetSubscriptionsValue subs = new GetSubscriptions.GetSubscriptionsValue();
		subs.Frequency = 52;
		// Plan 1 is 13 issues for 4990000 micros, about 383846 micros or £0.38 per issue; plan 2
		// is 12 issues for 17990000 micros, about £1.50 per issue.
		subs.ListSubsInfoAppData.add(plan(1, true, 3, 13, 4990000));
		subs.ListSubsInfoAppData.add(plan(2, false, 0, 12, 17990000));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PopupSubscriptions.class)
				.putExtra("subs", subs).putExtra("issue", issue).putExtra("price", "£1.99");
		PopupSubscriptions popup = Robolectric.buildActivity(PopupSubscriptions.class, intent).setup().get();

		ViewGroup rows = (ViewGroup) popup.findViewById(R.id.popup_subscriptions_linearlayout_subs);
		// The rows appear in the same order as ListSubsInfoAppData.
		View quarterly = rows.getChildAt(0);
		View issuePack = rows.getChildAt(1);
		// Only the plan with the lowest price per issue, here £0.38 against £1.50, shows the
		// best-value badge.
		assertEquals(View.VISIBLE, quarterly.findViewById(R.id.popup_subscriptions_sub_best_value).getVisibility());
		assertEquals(View.GONE, issuePack.findViewById(R.id.popup_subscriptions_sub_best_value).getVisibility());
		assertEquals("Only £0.38 per issue", ((TextView) quarterly.findViewById(R.id.popup_subscriptions_sub_textview_details)).getText().toString());
		// The expected figure agrees with comparing £17.99 to 12 single issues at 12 × £1.99 =
		// £23.88, about 24.7% less, shown rounded as 25%.
		assertEquals("Save 25%", ((TextView) issuePack.findViewById(R.id.popup_subscriptions_sub_textview_details2)).getText().toString());

		issuePack.findViewById(R.id.popup_subscriptions_sub_button).performClick();
		assertEquals(3002, shadowOf(popup).getResultCode());
		assertEquals(2, ((SubsInfoAppData) shadowOf(popup).getResultIntent().getParcelableExtra("selectedsub")).SubscriptionId);
	}
}
