/*
 * Grid of the titles the user holds an active subscription to, fetched once from
 * MagazineServiceClient when the activity is created. Tapping a title opens its issue list in
 * PMLibraryIssues, with the tapped cell as the transition source. The up button closes the screen.
 */
package oblenex;

import analytics.AnalyticsTracker;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.GetMagazines;
import com.dorvavo.magclonerreader.ui.BaseActivity;

import app.remote.MagazineServiceClient;

import java.util.ArrayList;

import ui.adapter.SubscriptionAdapter;

public class PMMySubscriptionsActivity extends BaseActivity {

	public static final String KEY_MAGAZINES = "keymagazines";

	private ArrayList<Magazine> magazines;
	private GridView gridView;
	private PMMySubscriptionsActivity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pm_my_subscriptions_activity);
		gridView = (GridView) findViewById(R.id.pmMySubsActivityGridView);

		// The listener reads activity and magazines at tap time, so assigning activity after it is
		// enough; taps can only happen once an adapter built from magazines is set.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PMLibraryIssues.startWithMagazine(activity, magazines.get(position), view);
			}
		});
		activity = this;
		loadSubscriptions();

		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);

		AnalyticsTracker.getInstance(activity).trackScreen("My Subscriptions");
	}

	private void loadSubscriptions() {
		MagazineServiceClient clientApp = MagazineServiceClient.getInstance(activity);
		clientApp.fetchUserTitles(this, new Response.Listener<GetMagazines>() {
			@Override
			public void onResponse(GetMagazines response) {
				// A null or empty response, or a request error, leaves the grid without an
				// adapter, so it stays empty.
				if (response != null && response.value != null && response.value.size() > 0) {
					magazines = response.value;
					// Only titles with an active subscription are shown
					ArrayList<Magazine> removeList = new ArrayList<Magazine>();
					// Removals are gathered first and applied with removeAll after the loop,
					// because removing inside a for-each over the same list throws
					// ConcurrentModificationException. For example, three titles where one has no
					// subscription data leave two cells.
					for (Magazine magazine : magazines) {
						if (magazine.listActiveSubscriptionInfoAppData == null) {
							removeList.add(magazine);
						}
					}
					magazines.removeAll(removeList);
					gridView.setAdapter(
							new SubscriptionAdapter(activity, magazines, Integer.MAX_VALUE));
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		}, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = false;
		if (item.getItemId() == android.R.id.home) {
			finish();
			retval = true;
		} else {
			retval = super.onOptionsItemSelected(item);
		}
		return retval;
	}
}
