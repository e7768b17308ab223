package com.amazon.inapp.purchasing;

/**
 * Stand-in for Item of Amazon's In-App Purchasing API v1: an item's price from PurchasingManager's
 * catalogue, and the kinds of item.
 */
public class Item {

	public enum ItemType {
		ENTITLED, SUBSCRIPTION
	}

	private final String price;

	Item(String price) {
		this.price = price;
	}

	public String getPrice() {
		return price;
	}
}
