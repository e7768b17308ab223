package com.amazon.inapp.purchasing;

/**
 * Stand-in for Receipt of Amazon's In-App Purchasing API v1: one purchase of the user (SKU, kind
 * and token). PurchasingManager's user owns nothing, so it issues none.
 */
public class Receipt {

	private String sku;
	private Item.ItemType itemType;
	private String purchaseToken;

	public String getSku() {
		return sku;
	}

	public Item.ItemType getItemType() {
		return itemType;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}
}
