/*
 * Connects the store page from BaseStoreIssuesFragment to a billing manager and keeps the page's
 * issue and subscription objects priced. applyIssuePrices and applySubscriptionPrices, which
 * override the base class, send price requests through the manager. The listener methods here take
 * the replies, copy each price onto the matching Issue or SubsInfoAppData, cache Google prices in
 * PriceFormatter and redraw the lists. Each purchase, download and restore entry point first makes
 * sure purchaseManager exists by calling initPurchaseManager, then hands the action to it.
 * Activity results go to the Google billing helper before the superclass sees them.
 */
package pm.ui.drawer;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Receipt;
import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.SubsInfoAppData;
import com.dorvavo.magclonerreader.utils.DeviceUtils;
import com.dorvavo.magclonerreader.utils.DialogUtils;
import com.dorvavo.magclonerreader.utils.Logger;
import com.dorvavo.magclonerreader.ui.BaseActivity;

import java.util.HashSet;

import billing.Inventory;
import billing.SkuDetails;
import pm.ui.activities.ActivityPmHome;
import pricing.AmazonPurchaseManager;
import pricing.BasePurchaseManager;
import pricing.GooglePurchaseManager;
import pricing.PriceFormatter;
import pricing.PurchaseCallback;
import pricing.PurchaseFlow;
import ui.store.BaseStoreIssuesFragment;

/**
 * Store page for one magazine. It gets issue and subscription prices from Google Play through
 * GooglePurchaseManager (on an Amazon device issue prices from AmazonPurchaseManager) and routes
 * purchase and restore actions to it.
 */
public class DetailFragment extends BaseStoreIssuesFragment
        implements GooglePurchaseManager.PurchaseListener, BasePurchaseManager.PurchaseCompleteListener, PurchaseCallback {

    private static final String ARG_MAGAZINE = "magazine";
    private static final String ARG_ISSUE = "issue";
    private static final String ARG_SHOW_SUBS = "showsubs";
    private static final String TAG = "FragmentOblenexStoreTitle";
    /**
     * Amazon or Google manager, depending on the device. It is null until initPurchaseManager
     * first runs, and onResume replaces it with a new instance each time.
     */
    private BasePurchaseManager purchaseManager;

    /**
     * Builds the page for a whole magazine. showSubs is kept in the arguments so that a first
     * creation in onCreateView can copy it into pendingSubscriptionPopup.
     */
    public static DetailFragment newInstance(Magazine mag, boolean showSubs) {
        final DetailFragment fragment = new DetailFragment();
        final Bundle b = new Bundle();
        b.putParcelable(ARG_MAGAZINE, mag);
        b.putBoolean(ARG_SHOW_SUBS, showSubs);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Builds the page for one issue. The magazine is derived from the issue, and the issue is
     * stored so that onCreateView can set it as pendingIssue. ARG_SHOW_SUBS is not written here,
     * so the popup flag reads back as its default of false.
     */
    public static DetailFragment newInstance(Issue issue) {
        final DetailFragment fragment = new DetailFragment();
        final Bundle b = new Bundle();
        final Magazine mag = new Magazine(issue);
        b.putParcelable(ARG_MAGAZINE, mag);
        b.putParcelable(ARG_ISSUE, issue);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        showWelcomeScreen = false;
        context = getActivity();
        View v = inflater.inflate(R.layout.fragment_home_store, container, false);

        initViews(v);

        // A non-null issues field means this instance already holds a loaded list, so it is shown
        // at once and magazine keeps its earlier value. Each branch must leave magazine non-null,
        // because the action bar title below reads its name.
        if (issues != null) {
            loadingScreen.setVisibility(View.GONE);
            onIssuesLoaded();
        } else {
            loadingScreen.setVisibility(View.VISIBLE);
            // A fresh creation reads all three arguments and loads issues without forcing a
            // refresh. After a state restore, only the magazine comes from the arguments and the
            // rest comes from restoreState.
            if (savedInstanceState == null) {
                final boolean forceRefresh = false;
                magazine = getArguments().getParcelable(ARG_MAGAZINE);
                pendingIssue = getArguments().getParcelable(ARG_ISSUE);
                pendingSubscriptionPopup = getArguments().getBoolean(ARG_SHOW_SUBS, false);
                refreshIssues(forceRefresh);
            } else {
                magazine = getArguments().getParcelable(ARG_MAGAZINE);
                restoreState(savedInstanceState);
            }
        }

        ((BaseActivity) getActivity()).getSupportActionBar().setTitle(magazine.getName());
        ((BaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        return v;
    }

    @Override
    protected void applyIssuePrices() {
        // The base pricing step always runs. The store request below is made only when a network
        // connection is available.
        super.applyIssuePrices();
        if (DeviceUtils.isNetworkAvailable(context)) {
            Logger.log("GoogleHome", "Starting get issue prices");

            if (purchaseManager == null) {
                initPurchaseManager();
            }
            // Amazon prices are requested by AmazonSku. A HashSet sends each SKU once even when
            // two issues share it, and onItemDataResponse matches the reply on the same key. The
            // Google manager takes the issue list directly.
            if (purchaseManager instanceof AmazonPurchaseManager) {
                HashSet<String> skus = new HashSet<>();
                for (Issue issue : issues) {
                    skus.add(issue.AmazonSku);
                }
                ((AmazonPurchaseManager) purchaseManager).requestItemData(skus);
            } else {
                ((GooglePurchaseManager) purchaseManager).loadIssuePrices(issues);
            }
        }
    }

    /**
     * Left empty, so this page shows no start-up popup.
     */
    @Override
    protected void showStartUpPopup() {

    }

    @Override
    protected void applySubscriptionPrices() {
        // Nothing happens until subscriptions has been loaded.
        if (subscriptions != null) {
            try {
                // Cached prices go in first. PriceFormatter is read under each SubscriptionId, the
                // same key onSubscriptionInventory saves under, so the last known prices show
                // before the store answers. An exception, such as a null value or list, skips the
                // UI update but not the store request below.
                for (SubsInfoAppData subsObject : subscriptions.value.ListSubsInfoAppData) {
                    subsObject.humanPrice = PriceFormatter.getHumanPrice(context, subsObject.SubscriptionId);
                    subsObject.priceMicros = PriceFormatter.getPriceMicros(context, subsObject.SubscriptionId);
                    subsObject.currencyLocale = PriceFormatter.getCurrencyLocale(context, subsObject.SubscriptionId);
                }
                updateSubscriptionUi();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (purchaseManager == null) {
                initPurchaseManager();
            }
            // Only the Google manager is asked for subscription prices. On an Amazon device, this
            // method leaves subscriptions with their cached values.
            if (purchaseManager instanceof GooglePurchaseManager) {
                ((GooglePurchaseManager) purchaseManager).loadSubscriptionPrices(subscriptions.getSubsInfoAppData());
            }
        }
    }

    private void initPurchaseManager() {
        // The Amazon check comes first, so an Amazon device never gets a GooglePurchaseManager.
        if (DeviceUtils.isAmazonDevice(context)) {
            purchaseManager = new AmazonPurchaseManager(context, null, this, this, null);
            return;
        }
        purchaseManager = GooglePurchaseManager.create(
                context,
                null,
                getActivity(),
                this, this, null);
    }

    @Override
    public void onSubscriptionSelected(SubsInfoAppData sub) {
        // Unlike the restore path, there is no network check before the purchase is handed over.
        if (purchaseManager == null) {
            initPurchaseManager();
        }
        purchaseManager.purchaseSubscription(sub);
    }

    @Override
    public void onSubscriptionRequested() {
        // Despite its name, this restores purchases. When offline it only shows a dialog.
        // Otherwise it calls loadIssues(true, true) once the manager reports that the restore is
        // complete.
        if (!DeviceUtils.isNetworkAvailable(context)) {
            DialogUtils.showNoConnectionDialog(context);
        } else {
            if (purchaseManager == null) {
                initPurchaseManager();
            }
            purchaseManager.restorePurchases(new PurchaseFlow.RestoreListener() {
                @Override
                public void onRestoreComplete() {
                    loadIssues(true, true);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unlike the other entry points, this has no null check: every resume builds a new manager
        // in place of the current one.
        initPurchaseManager();
    }

    @Override
    public void onIssueAction(Issue issue) {
        if (purchaseManager == null) {
            initPurchaseManager();
        }
        // The SKU must match the manager's store: AmazonSku for Amazon, AndroidInAppPurchaseString
        // for Google.
        purchaseManager.purchaseIssue(context, issue,
                purchaseManager instanceof AmazonPurchaseManager ? issue.AmazonSku : issue.AndroidInAppPurchaseString);
    }

    @Override
    public void onRestoreRequested() {
        // Restore requests and subscription requests share one path.
        onSubscriptionRequested();
    }

    @Override
    public void onIssueInventory(Inventory inventory) {
        Logger.log(TAG, "Recieved IAP inventory");
        // The reply is dropped unless both the inventory and the issue list exist.
        if (inventory != null && issues != null) {
            Logger.log(TAG, "Looping through IAPs and issues");
            for (Issue issue : issues) {
                // Issues with no SkuDetails in this inventory keep their previous price. A found
                // price is set on the issue and saved in PriceFormatter under the Google SKU,
                // which is the key IssueListFragment.populateIssues reads.
                SkuDetails skuDetails = inventory.getSkuDetails(issue.AndroidInAppPurchaseString);
                if (skuDetails != null) {
                    issue.humanPrice = skuDetails.getPrice();
                    issue.priceMicros = skuDetails.getPriceMicros();
                    issue.currencyLocale = skuDetails.getCurrencyLocale();

                    PriceFormatter.savePrice(
                            context,
                            issue.AndroidInAppPurchaseString,
                            skuDetails.getPrice(),
                            skuDetails.getPriceMicros(),
                            skuDetails.getCurrencyLocale());
                }
            }

            // The redraw happens once per reply, after the loop, not once per issue.
            updateLatestIssue();
            setupIssueLists();
            updateSubscriptionUi();
        }
    }

    @Override
    public void onSubscriptionInventory(Inventory inv) {
        Logger.log(TAG, "Received Subscription inventory");
        if (inv != null) {
            try {
                // Details are looked up by InAppPurchaseString but saved under SubscriptionId, the
                // key applySubscriptionPrices reads. If subscriptions is null, this line throws,
                // the catch swallows the exception, and all prices stay as they were.
                for (SubsInfoAppData subsObject : subscriptions.value.ListSubsInfoAppData) {
                    SkuDetails skuDetails = inv.getSkuDetails(subsObject.InAppPurchaseString);
                    if (skuDetails != null) {
                        subsObject.humanPrice = skuDetails.getPrice();
                        subsObject.priceMicros = skuDetails.getPriceMicros();
                        subsObject.currencyLocale = skuDetails.getCurrencyLocale();

                        PriceFormatter.savePrice(
                                context,
                                subsObject.SubscriptionId,
                                skuDetails.getPrice(),
                                skuDetails.getPriceMicros(),
                                skuDetails.getCurrencyLocale());
                    }
                }
                updateSubscriptionUi();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /** Amazon's prices, keyed by each issue's Amazon SKU. */
    @Override
    public void onItemDataResponse(ItemDataResponse response) {
        // Only humanPrice is taken from the Amazon reply. priceMicros and currencyLocale keep
        // their old values, and nothing is written to PriceFormatter.
        if (issues != null) {
            for (Issue issue : issues) {
                Item item = response.getItemData().get(issue.AmazonSku);
                if (item != null) {
                    issue.humanPrice = item.getPrice();
                }
            }
            updateLatestIssue();
            setupIssueLists();
            updateSubscriptionUi();
        }
    }

    /** An Amazon purchase that did not go through: the issue stays unowned. */
    @Override
    public void onPurchaseStateChanged(boolean state) {
        Toast.makeText(context, R.string.purchase_not_recorded, Toast.LENGTH_LONG).show();
    }

    // Receipts are completed by the manager, which then asks this page to refresh.
    @Override
    public void onSubscriptionReceipt(Receipt receipt) {
    }

    @Override
    public void onIssueReceipt(Receipt receipt, Issue issue) {
    }

    @Override
    public void onPurchaseFinished() {
    }

    @Override
    public void onSubscriptionMagazine(SubsInfoAppData subsInfo, Magazine magazine) {
    }

    @Override
    protected void onIssueDownloadAction(Issue issue) {
        if (purchaseManager == null) {
            initPurchaseManager();
        }
        // Downloads use the manager's async purchase path with true as the first argument, not
        // purchaseIssue.
        purchaseManager.purchaseIssueAsync(true, issue);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d("GoogleHomeFragment", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        try {
            // The Google billing helper gets the result first. A result it does not handle, any
            // result on an Amazon device, and any exception thrown along the way all go to the
            // superclass, so a result is passed on unless the helper claims it.
            if (purchaseManager == null) {
                initPurchaseManager();
            }

            // Pass on the activity result to the helper for handling
            if (!(purchaseManager instanceof GooglePurchaseManager)
                    || !((GooglePurchaseManager) purchaseManager).billingHelper.handleActivityResult(requestCode, resultCode, data)) {
                // not handled by the billing helper, so pass it on
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                Log.d("billing", "onActivityResult handled by IABUtil.");
            }

        } catch (Exception e) {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The menu must contain menu_title_info: findItem returns null otherwise, and setVisible
        // would throw.
        final MenuItem titleInfo = menu.findItem(R.id.menu_title_info);
        titleInfo.setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up finishes the whole activity instead of going back one fragment. The info item needs
        // the host to be ActivityPmHome, because the cast fails otherwise.
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
            return true;
        } else if (item.getItemId() == R.id.menu_title_info) {
            ((ActivityPmHome) getActivity()).showMagazineInfo(magazine);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
