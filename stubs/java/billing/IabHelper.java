package billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * Stand-in for Google Play In-app Billing v3's IabHelper (Google's billing sample), which talks to
 * the Play Store app. No Play Store is reachable here: this helper has its own product list (SKU and
 * price) and a store account that owns nothing, so every purchase flow ends cancelled. Only a test's
 * own call to {@link #addPurchase} puts a purchase into the account, which lives in memory while
 * the app runs.
 */
public class IabHelper {

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;

	/** The app's products in this store: SKU, price in micros of CURRENCY. */
	private static final String CURRENCY = "GBP";
	private static final String[] PRODUCTS = {
			"issue.1012", "1990000", "issue.1013", "1990000", "issue.1021", "2990000", "issue.1022", "2990000",
			"issue.1031", "990000", "issue.1032", "990000", "issue.1033", "1990000", "issue.1041", "1990000",
			"issue.1042", "1990000", "issue.1051", "1990000", "issue.1062", "990000", "issue.1063", "2990000",
			"sub.worldweekly.3months", "4990000", "sub.worldweekly.12issues", "17990000",
			"sub.marketmonthly.1month", "2490000", "sub.cocinaviva.6issues", "4490000", "sub.pixelplay.12months", "19990000"};

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	private final Context context;
	private int requestCode = -1;
	private OnIabPurchaseFinishedListener purchaseListener;

	public IabHelper(Context context) {
		this.context = context.getApplicationContext();
	}

	/** The store account of each running app: SKU → item type and purchase JSON. */
	private static final Map<Context, Map<String, String>> ACCOUNTS = new WeakHashMap<>();

	private static Map<String, String> account(Context context) {
		return ACCOUNTS.computeIfAbsent(context.getApplicationContext(), app -> new HashMap<>());
	}

	/** For tests: the store account now owns sku, as after a completed purchase in Play. */
	public static void addPurchase(Context context, String itemType, String sku) {
		String json = "{\"orderId\":\"GPA." + UUID.randomUUID() + "\",\"packageName\":\"" + context.getPackageName()
				+ "\",\"productId\":\"" + sku + "\",\"purchaseTime\":" + System.currentTimeMillis()
				+ ",\"purchaseState\":0,\"purchaseToken\":\"" + UUID.randomUUID() + "\"}";
		account(context).put(sku, itemType + "\n" + json);
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(RESULT_OK, "Setup successful."));
	}

	/** The account's purchases and, with querySkuDetails, the details of the listed SKUs this store sells. */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
		Inventory inventory = new Inventory();
		for (Map.Entry<String, String> owned : account(context).entrySet()) {
			String[] typeAndJson = owned.getValue().split("\n", 2);
			inventory.purchases.put(owned.getKey(), new Purchase(typeAndJson[0], typeAndJson[1], ""));
		}
		if (querySkuDetails && moreSkus != null) {
			for (int i = 0; i < PRODUCTS.length; i += 2) {
				if (moreSkus.contains(PRODUCTS[i])) {
					inventory.skus.put(PRODUCTS[i], new SkuDetails(Long.parseLong(PRODUCTS[i + 1]), CURRENCY));
				}
			}
		}
		listener.onQueryInventoryFinished(new IabResult(RESULT_OK, "Inventory refresh successful."), inventory);
	}

	/** There is no store screen to buy in: the flow ends at once, as when the user leaves it. */
	public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		this.requestCode = requestCode;
		purchaseListener = listener;
		handleActivityResult(requestCode, Activity.RESULT_CANCELED, null);
	}

	/** True when the result belongs to the purchase flow under way, which then ends unpaid. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != this.requestCode || purchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		listener.onIabPurchaseFinished(new IabResult(RESULT_USER_CANCELED, "User canceled."), null);
		return true;
	}
}
