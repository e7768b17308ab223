package com.amazon.inapp.purchasing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for PurchasingManager of Amazon's In-App Purchasing API v1, which talks to the Amazon
 * Appstore app. No Appstore is reachable here: this one has its own catalogue (SKU and price) and
 * an Amazon user (an id made once per install, kept in the preferences file "amazon_standin") who
 * owns nothing, so every purchase request fails. Replies reach the registered observer on the main
 * thread, as the SDK's do.
 */
public class PurchasingManager {

	/** The app's items in this store: SKU (subscription SKUs may carry a package prefix) and price. */
	private static final String[] ITEMS = {
			"amzn.issue.1012", "£1.99", "amzn.issue.1013", "£1.99", "amzn.issue.1021", "£2.99", "amzn.issue.1022", "£2.99",
			"amzn.issue.1031", "£0.99", "amzn.issue.1032", "£0.99", "amzn.issue.1033", "£1.99", "amzn.issue.1041", "£1.99",
			"amzn.issue.1042", "£1.99", "amzn.issue.1051", "£1.99", "amzn.issue.1062", "£0.99", "amzn.issue.1063", "£2.99",
			"sub.worldweekly.3months", "£4.99", "sub.worldweekly.12issues", "£17.99", "sub.marketmonthly.1month", "£2.49",
			"sub.cocinaviva.6issues", "£4.49", "sub.pixelplay.12months", "£19.99"};

	private static final Handler main = new Handler(Looper.getMainLooper());
	private static BasePurchasingObserver observer;

	public static void registerObserver(final BasePurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
		main.post(() -> purchasingObserver.onSdkAvailable(true));
	}

	public static String initiateGetUserIdRequest() {
		SharedPreferences prefs = observer.context.getSharedPreferences("amazon_standin", Context.MODE_PRIVATE);
		if (!prefs.contains("userId")) {
			prefs.edit().putString("userId", "amzn1.account." + UUID.randomUUID()).commit();
		}
		final String userId = prefs.getString("userId", null);
		return reply(() -> observer.onGetUserIdResponse(new GetUserIdResponse(userId)));
	}

	public static String initiateItemDataRequest(Set<String> skus) {
		final Map<String, Item> items = new HashMap<>();
		for (String sku : skus) {
			for (int i = 0; i < ITEMS.length; i += 2) {
				if (sku.equals(ITEMS[i]) || sku.endsWith("." + ITEMS[i])) {
					items.put(sku, new Item(ITEMS[i + 1]));
				}
			}
		}
		return reply(() -> observer.onItemDataResponse(new ItemDataResponse(items)));
	}

	/** The user buys nothing here: the request fails. */
	public static String initiatePurchaseRequest(String sku) {
		return reply(() -> observer.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.FAILED, null)));
	}

	/** The user's receipts since offset: none, as the user owns nothing. */
	public static String initiatePurchaseUpdatesRequest(Offset offset) {
		return reply(() -> observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(new HashSet<Receipt>())));
	}

	private static String reply(Runnable toObserver) {
		main.post(toObserver);
		return UUID.randomUUID().toString();
	}
}
