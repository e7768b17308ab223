/*
 * Shows one issue as a popup started for result from a fragment, with the issue and an optional
 * subscriptions value passed as parcelable extras. onCreate fills the cover, title, synopsis, buy
 * label, preview button and plan list from those extras. Every action ends the popup through
 * finishWith with a result code and optional data. A matching result from the preview is passed
 * back to the caller unchanged.
 */
package ui.popups;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.datamodel.GetSubscriptions;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.downloaders.ImageLoader;
import com.dorvavo.magclonerreader.utils.DeviceUtils;

import pricing.PurchaseHelper;
import ui.activities.ActivityPreview;
import ui.adapters.SubscriptionOptionsAdapter;

/**
 * Details of an issue not owned yet. Opened for result with request code 1001; results: 3001 buy
 * the issue ("issue"), 3002 take a plan ("selectedsub"), 3003 purchases restored (reload), 3004 see
 * the subscription offers (from the preview).
 */
public class PopupIssue extends PopupBase {

    /**
     * ISSUE_EXTRA is used both for the incoming issue and for the result data of code 3001.
     */
    private static final String ISSUE_EXTRA = "issue";
    private static final String SUBS_EXTRA = "subs";

    private Issue issue;

    /**
     * Passing null subscriptions means hasPlans is false, so no plan list is shown.
     */
    public static void show(Fragment fragment, Issue issue, View view) {
        showWithSubscriptions(fragment, issue, null, view);
    }

    /** With subs, the plans on offer are listed too. */
    public static void showWithSubscriptions(Fragment fragment, Issue issue, GetSubscriptions.GetSubscriptionsValue subs, View view) {
        Intent intent = new Intent(fragment.getActivity(), PopupIssue.class);
        intent.putExtra(ISSUE_EXTRA, issue);
        intent.putExtra(SUBS_EXTRA, subs);
        // A non-null view supplies a transition bundle; null starts the popup without options. The
        // result goes to the fragment, since the fragment starts the activity.
        fragment.startActivityForResult(intent, 1001, view != null ? DeviceUtils.makeTransitionBundle(view) : null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate, so a touch outside the popup closes it.
        setupWindow();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_issue);
        issue = getIntent().getParcelableExtra(ISSUE_EXTRA);
        final GetSubscriptions.GetSubscriptionsValue subs = getIntent().getParcelableExtra(SUBS_EXTRA);
        // Plans are offered only when subscriptions were passed, the user has no active
        // subscription, and the list is non-empty. For example, HasActiveSubscription true gives
        // false. The same flag goes to the preview.
        final boolean hasPlans = subs != null && !subs.HasActiveSubscription && !subs.ListSubsInfoAppData.isEmpty();

        ImageLoader.getInstance(this, 1, false).loadImage(issue.getMidCoverUrl(), (ImageView) findViewById(R.id.popup_issue_cover), false);
        ((TextView) findViewById(R.id.popup_issue_title)).setText(issue.Name);
        ((TextView) findViewById(R.id.popup_issue_synopsis)).setText(issue.IssueSynopsis);

        Button buy = (Button) findViewById(R.id.popup_issue_buy);
        // Tier -1 or a Free flag shows the free label. Otherwise the known price is shown, and
        // with no price the label from the layout stays. Every case returns 3001.
        if (issue.PricingTier == -1 || issue.Free) {
            buy.setText(R.string.popup_issue_free);
        } else if (issue.humanPrice != null) {
            buy.setText(getString(R.string.popup_issue_buy_price, issue.humanPrice));
        }
        buy.setOnClickListener(v -> finishWith(3001, new Intent().putExtra(ISSUE_EXTRA, issue)));

        View preview = findViewById(R.id.popup_issue_preview);
        // Hidden when PreviewPages is null or empty.
        preview.setVisibility(issue.PreviewPages != null && !issue.PreviewPages.isEmpty() ? View.VISIBLE : View.GONE);
        preview.setOnClickListener(v -> ActivityPreview.startPreview(this, issue, new Magazine(issue), hasPlans, 0, v));

        ListView plans = (ListView) findViewById(R.id.popup_issue_plans);
        if (hasPlans) {
            plans.setAdapter(new SubscriptionOptionsAdapter(subs.ListSubsInfoAppData, this));
            // The tapped position indexes the same list the adapter was built from.
            plans.setOnItemClickListener((AdapterView<?> parent, View v, int position, long id) ->
                    finishWith(3002, new Intent().putExtra(PopupSubscriptions.SELECTED_SUB_EXTRA, subs.ListSubsInfoAppData.get(position))));
        } else {
            plans.setVisibility(View.GONE);
        }

        // Restoring returns 3003 with no data, from the PurchaseHelper run callback.
        findViewById(R.id.popup_issue_restore).setOnClickListener(v ->
                PurchaseHelper.create(this, null, this, null, null, null).run(() -> finishWith(3003, null)));
    }

    /** The preview's choice (3001 buy, 3004 subscribe) is this popup's result. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request or result codes, such as a cancelled preview, leave this popup open.
        if (requestCode == 1001 && (resultCode == 3001 || resultCode == 3004)) {
            finishWith(resultCode, data);
        }
    }

    /**
     * The result is set before finish so it reaches the starting fragment.
     */
    private void finishWith(int resultCode, Intent data) {
        setResult(resultCode, data);
        finish();
    }
}
