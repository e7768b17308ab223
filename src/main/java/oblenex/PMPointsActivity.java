/*
 * Shows the user's points balance as a total, plus a per-currency breakdown in two columns when
 * there is more than one entry. The sign-in state is read once in onCreate. It decides both the
 * label and the action of the single button, which either opens account sign-in or opens a fixed
 * web page in the browser. Points come from MagazineServiceClient.fetchPoints, and showPoints
 * renders them into the views that bindViews found.
 */
package oblenex;

import analytics.AnalyticsTracker;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.account.AccountUtils;
import com.dorvavo.magclonerreader.datamodel.oblenex.GetPMPointsData;
import com.dorvavo.magclonerreader.datamodel.oblenex.PMPointsData;
import com.dorvavo.magclonerreader.ui.BaseActivity;

import app.remote.MagazineServiceClient;

import java.util.ArrayList;

import ui.activities.ActivityAccountMain;

public class PMPointsActivity extends BaseActivity {

	private TextView totalText;
	private Context context;
	private boolean needsSignIn;
	private LinearLayout leftBalance;
	private LinearLayout rightBalance;

	public static void start(Context context) {
		Intent intent = new Intent(context, PMPointsActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pm_points_activity);
		context = this;
		AccountUtils.UserDetails details = AccountUtils.getUserDetails(PMPointsActivity.this);
		// needsSignIn must be set before bindViews, which uses it for the button label. It is not
		// read again, so signing in elsewhere does not change this screen until it is created
		// anew.
		needsSignIn = details.needsSignIn;
		bindViews();
		loadPoints();
		AnalyticsTracker.getInstance(context).trackScreen("My Magstore Points");
	}

	private void bindViews() {
		totalText = (TextView) findViewById(R.id.pm_points_detail_total);
		leftBalance = (LinearLayout) findViewById(R.id.pm_point_detail_balance_left);
		rightBalance = (LinearLayout) findViewById(R.id.pm_point_detail_balance_right);
		Button spendButton = (Button) findViewById(R.id.pm_point_button_spend);
		if (needsSignIn) {
			spendButton.setText(R.string.account_signin_btn);
		}
		spendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (needsSignIn) {
					startActivity(new Intent(context, ActivityAccountMain.class));
				} else {
					String url = "http://www.magstore.example";
					// ACTION_VIEW with an http Uri hands the address to whichever browser the
					// system resolves.
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				}
			}
		});
	}

	private void loadPoints() {
		MagazineServiceClient clientApp = MagazineServiceClient.getInstance(context);
		// Only this first request's response is displayed; the second request, whose last argument
		// is true, has its response discarded.
		clientApp.fetchPoints(context, new Response.Listener<GetPMPointsData>() {
			@Override
			public void onResponse(GetPMPointsData response) {
				// A null response, a null value or a request error leaves the total text as the
				// layout set it.
				if (response != null && response.value != null) {
					showPoints(response.value);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		}, false);
		
		clientApp.fetchPoints(context, new Response.Listener<GetPMPointsData>() {
			@Override
			public void onResponse(GetPMPointsData response) {
				// Do nothing with points
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		}, true);
	}

	private void showPoints(ArrayList<PMPointsData> pointsList) {
		// Amounts are summed across all entries, and breakdown rows are appended without clearing
		// earlier ones. Entries (A, 120) and (B, 30) give 150 and two rows in each column; a
		// single entry (A, 50) gives 50 and no rows; a null list shows 0.
		int total = 0;
		if (pointsList != null) {
			for (PMPointsData data : pointsList) {
				total += data.Amount;
				//Only show currency to points breakdown if there's more than one type of points
				if (pointsList.size() > 1) {
					// Code
					leftBalance.addView(createValueView(data.CurrencyCode, Gravity.END));
					// Count
					rightBalance.addView(
							createValueView(String.valueOf(data.Amount), Gravity.START));
				}
			}
		}
		totalText.setText(String.valueOf(total));
	}

	/**
	 * Builds one breakdown cell. The left column passes END and the right passes START, so each
	 * currency code sits against its amount across the gap.
	 */
	private TextView createValueView(String text, int gravity) {
		TextView tv = new TextView(context);
		tv.setTextColor(getResources().getColor(R.color.grey));
		tv.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		// getDimension already returns pixels for the current density, so the size is applied as
		// COMPLEX_UNIT_PX to avoid scaling it a second time.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimension(R.dimen.text_size_medium));
		tv.setGravity(gravity);
		tv.setText(text);
		return tv;
	}
}
