/*
 * Shows a popup that lists the subscription offers passed in by the caller, with the issue cover,
 * the single-issue price and the delivery frequency, and returns the offer the user picks. Callers
 * launch it through one of the two start methods, which put the offers, price text and issue into
 * the intent. onCreate reads them back in loadSubscriptions, which inflates one row per offer and
 * hands each row to bindSubscription. A row's button puts the chosen offer under
 * SELECTED_SUB_EXTRA, sets result code 3002 and finishes, so the launching screen receives it in
 * its result callback for request 1001.
 */
package ui.popups;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.analytics.AnalyticsHelper;
import com.dorvavo.magclonerreader.datamodel.GetSubscriptions;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.v5.SubsInfoAppData;
import com.dorvavo.magclonerreader.downloaders.ImageLoader;
import com.dorvavo.magclonerreader.utils.DeviceUtils;
import com.dorvavo.magclonerreader.utils.DialogUtils;
import com.dorvavo.magclonerreader.utils.Logger;

import pricing.SubscriptionPricing;

import ui.dialogs.SubscriptionInfoDialog;

public class PopupSubscriptions extends PopupBase {

    /**
     * Offers read from the launch intent. loadSubscriptions sets it and bindSubscription reads its
     * Frequency, so rows can only be bound after it is loaded.
     */
    private GetSubscriptions.GetSubscriptionsValue subscriptions;

    /**
     * Kept for the row click listeners, which run inside anonymous classes and call network and
     * dialog helpers with it.
     */
    private Context context;

    private ImageView coverImage;
    private TextView frequencyView;
    private TextView priceView;
    private LinearLayout subsContainer;

    /**
     * Public because the caller reads the chosen SubsInfoAppData back from the result intent under
     * this key.
     */
    public static final String SELECTED_SUB_EXTRA = "selectedsub";
    private static final String SUBS_EXTRA = "subs";
    private static final String PRICE_EXTRA = "price";
    private static final String ISSUE_EXTRA = "issue";

    /**
     * Issue used for the cover image and, together with Frequency, for per-offer pricing in both
     * the best-value loop and each row.
     */
    private Issue issue;

    /**
     * The result arrives in the fragment's onActivityResult with request code 1001, and with
     * result code 3002 when an offer is picked.
     */
    public static void startFromFragment(Fragment fragment, GetSubscriptions.GetSubscriptionsValue subs, String singleIssuePrice, Issue issue) {
        Intent i = new Intent(fragment.getActivity(), PopupSubscriptions.class);
        i.putExtra(SUBS_EXTRA, subs);
        i.putExtra(PRICE_EXTRA, singleIssuePrice);
        i.putExtra(ISSUE_EXTRA, issue);
        fragment.startActivityForResult(i, 1001);
    }

    public static void startFromActivity(Activity activity, GetSubscriptions.GetSubscriptionsValue subs, String singleIssuePrice, Issue issue){
        Intent i = new Intent(activity, PopupSubscriptions.class);
        i.putExtra(SUBS_EXTRA, subs);
        i.putExtra(PRICE_EXTRA, singleIssuePrice);
        i.putExtra(ISSUE_EXTRA, issue);
        activity.startActivityForResult(i, 1001);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setupWindow runs before super.onCreate and setContentView, so any window setup it does
        // is in place before content is attached.
        setupWindow();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_subscriptions);
        context = this;
        initViews();
        loadSubscriptions();
    }

    private void initViews() {
        coverImage = (ImageView) findViewById(R.id.popup_subscriptions_imageview_cover);
        frequencyView = (TextView) findViewById(R.id.popup_subscriptions_textview_frequency_amount);
        priceView = (TextView) findViewById(R.id.popup_subscriptions_textview_issue_price_amount);
        subsContainer = (LinearLayout) findViewById(R.id.popup_subscriptions_linearlayout_subs);
    }

    private void loadSubscriptions() {
        // Without offers only an error is logged, and the views stay as inflated with no rows
        // added.
        subscriptions = getIntent().getParcelableExtra(SUBS_EXTRA);
        if (subscriptions == null) {
            Logger.e("PopupSubscription", "Subscriptions were null");
        } else {
            issue = getIntent().getParcelableExtra(ISSUE_EXTRA);
            ImageLoader.getInstance(this, 1, false).loadImage(issue.getLowCoverUrl(), coverImage, false);
            String singleIssuePrice = getIntent().getStringExtra(PRICE_EXTRA);
            // An empty or missing price hides the field with INVISIBLE, which keeps its layout
            // space so the surrounding views do not shift.
            if (singleIssuePrice != null && !singleIssuePrice.equals("")) {
                priceView.setVisibility(View.VISIBLE);
                priceView.setText(singleIssuePrice);
            } else {
                priceView.setVisibility(View.INVISIBLE);
            }
            frequencyView.setText("" + subscriptions.Frequency);

            //figure out best value, if there is more than 1 subscription
            int bestValueSubId = 0;
            // Stays 0 unless more than one offer exists, so a lone offer is not compared against
            // anything.
            long bestValuePercent = 0;
            if (subscriptions.ListSubsInfoAppData.size() > 1) {
                for (SubsInfoAppData sub : subscriptions.ListSubsInfoAppData) {
                    SubscriptionPricing pricer = new SubscriptionPricing(sub, issue, subscriptions.Frequency);
                    // Strict greater-than keeps the first of equal savings: savings of 10, 20 and
                    // 20 percent badge the second offer. An offer saving 0 percent never wins.
                    if(pricer.getSavingPercent() > bestValuePercent) {
                        bestValueSubId = sub.SubscriptionId;
                        bestValuePercent = pricer.getSavingPercent();
                    }
                }
            }


            // Each row gets weight 1, so the rows share the container's space equally.
            for (final SubsInfoAppData sub : subscriptions.ListSubsInfoAppData) {
                View v = LayoutInflater.from(this).inflate(R.layout.popup_subscriptions_sub, null, false);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.weight = 1;
                v.setLayoutParams(lp);
                bindSubscription(sub, v, sub.SubscriptionId == bestValueSubId);
                subsContainer.addView(v);
            }
        }
    }

    /**
     * Fills one row. The button, its click handling and the best-value badge are set up only when
     * the pricer gives a non-empty per-issue price. The two detail texts are also set only when
     * the offer saves more than 5 percent; otherwise the row keeps its layout defaults.
     */
    private void bindSubscription(final SubsInfoAppData sub, View v, boolean bestValue) {

        TextView durationView = (TextView) v.findViewById(R.id.popup_subscriptions_sub_textview_duration);
        durationView.setText(sub.name);

        //calculate percentage saving and single price here
        SubscriptionPricing pricer = new SubscriptionPricing(sub, issue, subscriptions.Frequency);

        String percentageDiscount = pricer.getSavingPercent() + "%";
        String singlePrice = pricer.getIssuePrice();

        if (singlePrice != null && !singlePrice.equals("")) {
            if (pricer.getSavingPercent() > 5) {
                String priceDetailsText = String.format(getString(R.string.subscriptions_price_per_issue), singlePrice);
                // indexOf finds the first place the price appears in the formatted sentence, and
                // the span colours exactly that stretch in the brand colour.
                int singleIssuePriceStart = priceDetailsText.indexOf(singlePrice);
                int singleIssuePriceEnd = priceDetailsText.indexOf(singlePrice) + singlePrice.length();
                SpannableString priceDetailsTextFormatted = new SpannableString(priceDetailsText);
                priceDetailsTextFormatted.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.app_brand_colour)), singleIssuePriceStart, singleIssuePriceEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                TextView detailsView = (TextView) v.findViewById(R.id.popup_subscriptions_sub_textview_details);
                detailsView.setText(priceDetailsTextFormatted);


                // The trial text needs both the flag and a positive length; a flagged trial of 0
                // days falls back to the saving sentence.
                if (sub.HasFreeTrial && sub.TrialLenghtDays > 0) {
                    String text = String.format(getString(R.string.subscriptions_free_trial_length), sub.TrialLenghtDays, sub.humanPrice);
                    ((TextView) v.findViewById(R.id.popup_subscriptions_sub_textview_details2)).setText(text);
                } else {
                    ((TextView) v.findViewById(R.id.popup_subscriptions_sub_textview_details2)).setText(String.format(getString(R.string.subscriptions_save_percentage), percentageDiscount));
                }
            }

            Button b = (Button) v.findViewById(R.id.popup_subscriptions_sub_button);
            // Trial offers show a start-trial label instead of the price on the button.
            if (sub.HasFreeTrial) {
                b.setText(R.string.subscriptions_start_trial);
            } else {
                b.setText(sub.humanPrice);
            }
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without a network connection the popup stays open and shows a dialog, so no
                    // result is returned.
                    if (DeviceUtils.isNetworkAvailable(context)) {
                        // The analytics label depends on the offer type: an auto-renewing 12 month
                        // offer gives ClickSubscription_12_Months, otherwise the issue count is
                        // used, as in ClickSubscription_4_Issues.
                        Intent i = new Intent();
                        i.putExtra(SELECTED_SUB_EXTRA, sub);
                        setResult(3002, i);

                        //analytics
                        AnalyticsHelper.sendEventSafely(
                                context,
                                "Homepage",
                                "Subscriptions",
                                "ClickSubscription_" + (sub.IsAutorenewable ? (sub.NumberOfMonths + "_Months") : (sub.NumberOfIssues + "_Issues"))
                        );

                        finish();
                    } else {
                        DialogUtils.showNoConnectionDialog(context);
                    }
                }
            });

            if (bestValue) {
                v.findViewById(R.id.popup_subscriptions_sub_best_value).setVisibility(View.VISIBLE);
            }

        }
    }

    // options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.subscription_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the info item is handled here; every other item goes to the superclass.
        if (item.getItemId() == R.id.menu_subs_info) {
            showSubsInfo();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showSubsInfo() {
        SubscriptionInfoDialog.show(PopupSubscriptions.this);
    }

}
