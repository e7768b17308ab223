/*
 * Launches PopupIssue with an issue and one subscription plan, and checks that each of its four
 * choices ends the popup with its own result code. Buy gives 3001 with the issue, choosing a plan
 * gives 3002 with that plan, restore gives 3003, and preview passes back ActivityPreview's result.
 * open() builds a fresh activity for each choice because every choice finishes the previous one.
 */
package ui.popups;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.datamodel.GetSubscriptions;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.v5.SubsInfoAppData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

import ui.activities.ActivityPreview;

@RunWith(RobolectricTestRunner.class)
public class PopupIssueTest {

	private PopupIssue open() {
		Issue issue = new Issue();
		issue.Id = 1012;
		issue.Url = "http://127.0.0.1:9/content/1012/";
		issue.PricingTier = 2;
		// One preview page is supplied, so the preview button has a page to open.
		issue.PreviewPages = new ArrayList<>(Arrays.asList(1));
		GetSubscriptions.GetSubscriptionsValue subs = new GetSubscriptions.GetSubscriptionsValue();
		SubsInfoAppData plan = new SubsInfoAppData();
		plan.SubscriptionId = 2;
		plan.humanPrice = "£17.99";
		subs.ListSubsInfoAppData.add(plan);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PopupIssue.class).putExtra("issue", issue).putExtra("subs", subs);
		return Robolectric.buildActivity(PopupIssue.class, intent).setup().get();
	}

	@Test
	public void eachChoiceEndsThePopupWithItsResult() {
		PopupIssue popup = open();
		popup.findViewById(R.id.popup_issue_buy).performClick();
		assertEquals(3001, shadowOf(popup).getResultCode());
		assertEquals(1012, ((Issue) shadowOf(popup).getResultIntent().getParcelableExtra("issue")).Id);

		popup = open();
		ListView plans = (ListView) popup.findViewById(R.id.popup_issue_plans);
		// The list has not been laid out, so the row view is taken straight from the adapter and
		// passed to performItemClick for position 0.
		plans.performItemClick(plans.getAdapter().getView(0, null, plans), 0, 0);
		assertEquals(3002, shadowOf(popup).getResultCode());
		assertEquals(2, ((SubsInfoAppData) shadowOf(popup).getResultIntent().getParcelableExtra("selectedsub")).SubscriptionId);

		popup = open();
		popup.findViewById(R.id.popup_issue_restore).performClick();
		assertEquals(3003, shadowOf(popup).getResultCode());

		popup = open();
		popup.findViewById(R.id.popup_issue_preview).performClick();
		ShadowActivity.IntentForResult preview = shadowOf(popup).getNextStartedActivityForResult();
		assertEquals(ActivityPreview.class.getName(), preview.intent.getComponent().getClassName());
		// Returning code 3004 from the preview shows the popup finishing with the same code it
		// received.
		shadowOf(popup).receiveResult(preview.intent, 3004, null);
		assertEquals(3004, shadowOf(popup).getResultCode());
	}
}
