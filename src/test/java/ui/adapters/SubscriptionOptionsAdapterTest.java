/*
 * Checks that SubscriptionOptionsAdapter fills a plan's price view even when the plan carries no
 * price of its own. The plan sets only its in-app purchase string and auto-renewal, so the
 * expected £4.99 text must come from outside the plan object.
 */
package ui.adapters;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.datamodel.v5.SubsInfoAppData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionOptionsAdapterTest {

	@Test
	public void aPlanWithoutAPriceShowsTheStoresPrice() {
		Context context = RuntimeEnvironment.getApplication();
		// The row is inflated with this context, so the app theme is applied first for any theme
		// attributes its layout refers to.
		context.setTheme(R.style.AppTheme);
		SubsInfoAppData plan = new SubsInfoAppData();
		plan.InAppPurchaseString = "sub.worldweekly.3months";
		plan.IsAutorenewable = true;
		ArrayList<SubsInfoAppData> plans = new ArrayList<>();
		plans.add(plan);

		TextView price = (TextView) new SubscriptionOptionsAdapter(plans, context).getView(0, null, new FrameLayout(context))
				.findViewById(R.id.textViewSubscriptionOptionsPrice);

		assertEquals("£4.99", price.getText().toString());
	}
}
