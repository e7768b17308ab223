package com.amazon.inapp.purchasing;

/**
 * Stand-in for Receipt of Amazon's In-App Purchasing API v1: one purchase of the user (SKU, kind
 * and token). PurchasingManager's user owns nothing, so it issues none.
 */
public class Receipt {

	private final String sku;
	private final Item.ItemType itemType;
	private final String purchaseToken;

	Receipt(String sku, Item.ItemType itemType, String purchaseToken) {
		this.sku = sku;
		this.itemType = itemType;
		this.purchaseToken = purchaseToken;
	}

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
