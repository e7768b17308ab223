/*
 * Builds a subscriptions panel with a fixed header at index 0, which opens the subscriptions
 * section. The rows below the header are rebuilt by setMagazines from the titles it is given.
 */
package pm.views;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.datamodel.Magazine;

import java.util.ArrayList;

import oblenex.MyOblenexFragment;
import pm.callbacks.HomeCallback;
import ui.adapter.SubscriptionAdapter;

/**
 * The first few of the user's subscriptions under a heading; a tap on the heading opens them all.
 */
public class PMSubscriptionsView extends LinearLayout {

  private static final int MAX_ROWS = 3;

  public PMSubscriptionsView(Context context, final HomeCallback callback) {
    super(context);
    setOrientation(VERTICAL);
    TextView header = new TextView(context);
    header.setText(R.string.pm_my_subscriptions);
    header.setOnClickListener(v -> callback.onSectionHeaderClick(MyOblenexFragment.TYPE_SUBSCRIPTIONS));
    addView(header);
  }

  /**
   * Shows the titles that have subscription data, as PMMySubscriptionsActivity does.
   */
  public void setMagazines(ArrayList<Magazine> magazines) {
    // Drops the rows of any earlier call but keeps the header at index 0.
    removeViews(1, getChildCount() - 1);
    ArrayList<Magazine> subscribed = new ArrayList<Magazine>();
    for (Magazine magazine : magazines) {
      // A title counts only when its active subscription list is present and non-empty.
      if (magazine.listActiveSubscriptionInfoAppData != null && !magazine.listActiveSubscriptionInfoAppData.isEmpty()) {
        subscribed.add(magazine);
      }
    }
    SubscriptionAdapter adapter = new SubscriptionAdapter(getContext(), subscribed, MAX_ROWS);
    // Each row is a fresh view from the adapter, since no convertView is passed. The adapter is
    // given MAX_ROWS, and its getCount decides how many rows appear.
    for (int i = 0; i < adapter.getCount(); i++) {
      addView(adapter.getView(i, null, this));
    }
  }
}
