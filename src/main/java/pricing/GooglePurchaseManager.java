/*
 * Wraps an IabHelper whose setup runs once, in the constructor. Every store call goes through
 * whenReady, which runs it at once, queues it until setup ends, or drops it after a failed setup.
 * Prices are reported to the PurchaseListener, and completed store purchases are passed to the
 * base class or sent to the service to be recorded. Restoring queries all owned purchases, sends
 * each one to the service, and calls the restore listener after every reply has come back.
 */
package pricing;

import android.app.Activity;
import android.content.Context;

import com.android.volley.Response;
import com.dorvavo.magclonerreader.analytics.PreviewController;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.v5.BaseJsonResponse;
import com.dorvavo.magclonerreader.datamodel.v5.SubsInfoAppData;
import com.dorvavo.magclonerreader.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import app.remote.MagazineServiceClient;
import billing.IabHelper;
import billing.Inventory;
import billing.Purchase;

/**
 * Buying through Google Play: store prices, issue and subscription purchases, and restoring the
 * purchases the store account holds. Operations wait until billing is set up.
 */
public class GooglePurchaseManager extends BasePurchaseManager {

	private static final String TAG = "GooglePurchaseManager";
	/**
	 * Request code the purchase flow uses for its activity result.
	 */
	private static final int PURCHASE_REQUEST = 10001;

	/** The store page: prices as the store reports them, and restore requests. */
	public interface PurchaseListener {
		void onIssueInventory(Inventory inventory);

		void onSubscriptionInventory(Inventory inventory);

		void onSubscriptionRequested();

		void onRestoreRequested();
	}

	/** Billing results of a purchase flow must be passed to its handleActivityResult. */
	public IabHelper billingHelper;

	private final Activity activity;
	private final PurchaseListener purchaseListener;
	private final PurchaseFlow.RestoreListener restoreListener;
	/**
	 * Tasks queued while setup is still running. Only whenReady and the setup callback touch this
	 * list.
	 */
	private final List<Runnable> pending = new ArrayList<>();
	/**
	 * setupDone marks that setup has finished at all, and ready that it succeeded. Together they
	 * decide whether whenReady runs, queues or drops a task.
	 */
	private boolean setupDone;
	private boolean ready;
	/** The title of the issues priced last: the title of the plans on the same page. */
	private String titleGuid;

	public static GooglePurchaseManager create(Context context, PreviewController preview, Activity activity,
			PurchaseListener listener, PurchaseCompleteListener completeListener, PurchaseFlow.RestoreListener restoreListener) {
		return new GooglePurchaseManager(context, preview, activity, listener, completeListener, restoreListener);
	}

	private GooglePurchaseManager(Context context, PreviewController preview, Activity activity,
			PurchaseListener listener, PurchaseCompleteListener completeListener, PurchaseFlow.RestoreListener restoreListener) {
		this.context = context;
		previewController = preview;
		purchaseCompleteListener = completeListener;
		this.activity = activity;
		purchaseListener = listener;
		this.restoreListener = restoreListener;
		billingHelper = new IabHelper(context);
		billingHelper.startSetup(result -> {
			setupDone = true;
			ready = result.isSuccess();
			Logger.log(TAG, "Billing setup: " + result.getMessage());
			if (ready) {
				for (Runnable task : pending) {
					task.run();
				}
			}
			// Cleared even after a failed setup, so queued tasks are then dropped without being
			// run.
			pending.clear();
		});
	}

	private void whenReady(Runnable task) {
		if (ready) {
			task.run();
		} else if (!setupDone) {
			pending.add(task);
		}
	}

	public void loadIssuePrices(ArrayList<Issue> issues) {
		final ArrayList<String> skus = new ArrayList<>();
		for (Issue issue : issues) {
			skus.add(issue.AndroidInAppPurchaseString);
			// Overwritten on each pass, so it ends as the last issue's title. An empty list leaves
			// the earlier value.
			titleGuid = issue.TitleGuid;
		}
		// A failed query reports null instead of an inventory.
		whenReady(() -> billingHelper.queryInventoryAsync(true, skus,
				(result, inventory) -> purchaseListener.onIssueInventory(result.isSuccess() ? inventory : null)));
	}

	public void loadSubscriptionPrices(ArrayList<SubsInfoAppData> subscriptions) {
		final ArrayList<String> skus = new ArrayList<>();
		for (SubsInfoAppData sub : subscriptions) {
			skus.add(sub.InAppPurchaseString);
		}
		whenReady(() -> billingHelper.queryInventoryAsync(true, skus,
				(result, inventory) -> purchaseListener.onSubscriptionInventory(result.isSuccess() ? inventory : null)));
	}

	@Override
	public boolean purchaseIssue(Context context, final Issue issue, String sku) {
		// Free issues are claimed by the base class and never reach the store.
		if (super.purchaseIssue(context, issue, sku)) {
			return true;
		}
		// verified is false, so the service is asked to verify the store purchase before the issue
		// counts as owned and starts downloading.
		launch(sku, IabHelper.ITEM_TYPE_INAPP, purchase -> completeIssuePurchase(purchase, false, false, false, true, issue));
		return false;
	}

	/** Auto-renewing plans are store subscriptions; the others are products that add issue credits. */
	@Override
	public void purchaseSubscription(final SubsInfoAppData sub) {
		final Response.Listener<BaseJsonResponse> recorded = reply -> completeSubscriptionPurchase(context, reply != null && reply.success);
		final Response.ErrorListener failed = error -> completeSubscriptionPurchase(context, false);
		launch(sub.InAppPurchaseString, sub.IsAutorenewable ? IabHelper.ITEM_TYPE_SUBS : IabHelper.ITEM_TYPE_INAPP, purchase -> {
			if (sub.IsAutorenewable) {
				recordSubscription(purchase, recorded, failed);
			} else {
				// Uses titleGuid from the last loadIssuePrices call, so if issue prices were never
				// loaded, null is sent.
				MagazineServiceClient.getInstance(context).createCreditSubscription(context, titleGuid, sub.SubscriptionId,
						purchase.getOrderId(), recorded, failed);
			}
		});
	}

	@Override
	public void restorePurchases() {
		restorePurchases(restoreListener);
	}

	/** Sends every purchase of the store account to the service, then tells the listener. */
	@Override
	public void restorePurchases(final PurchaseFlow.RestoreListener listener) {
		whenReady(() -> billingHelper.queryInventoryAsync(false, null, (result, inventory) -> {
			// A failed query is treated as no purchases, so the listener is still told.
			List<Purchase> purchases = result.isSuccess() ? inventory.getAllPurchases() : new ArrayList<Purchase>();
			// One count per purchase, plus one held back by the final oneDone call below. Replies
			// that arrive while the loop is still running cannot end the count early, and zero
			// purchases still finish. With two purchases, left starts at 3: the two replies and
			// the last call bring it to 0.
			final int[] left = {purchases.size() + 1};
			final Runnable oneDone = () -> {
				if (--left[0] == 0 && listener != null) {
					listener.onRestoreComplete();
				}
			};
			for (Purchase purchase : purchases) {
				if (IabHelper.ITEM_TYPE_SUBS.equals(purchase.getItemType())) {
					// Success and error both count down, so a failed record does not stall the
					// restore.
					recordSubscription(purchase, reply -> oneDone.run(), error -> oneDone.run());
				} else {
					MagazineServiceClient.getInstance(context).verifyIssuePurchase(context, purchase.getOriginalJson(),
							purchase.getSignature(), reply -> oneDone.run(), error -> oneDone.run());
				}
			}
			oneDone.run();
		}));
	}

	private void recordSubscription(Purchase purchase, Response.Listener<BaseJsonResponse> listener, Response.ErrorListener errorListener) {
		MagazineServiceClient.getInstance(context).createAutoRenewableSubscription(context, purchase.getSku(), purchase.getOrderId(),
				purchase.getToken(), context.getPackageName(), purchase.getSku(), listener, errorListener);
	}

	/** Starts the store's purchase flow; a cancelled or failed one is only logged. */
	private void launch(final String sku, final String itemType, final Purchased purchased) {
		// Queued like the other store calls, so a purchase started before setup ends opens once
		// billing is ready.
		whenReady(() -> billingHelper.launchPurchaseFlow(activity, sku, itemType, PURCHASE_REQUEST, (result, purchase) -> {
			if (result.isSuccess()) {
				purchased.onPurchased(purchase);
			} else {
				Logger.log(TAG, "No purchase of " + sku + ": " + result.getMessage());
			}
		}, ""));
	}

	private interface Purchased {
		void onPurchased(Purchase purchase);
	}
}
