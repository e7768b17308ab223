package com.amazon.inapp.purchasing;

import java.util.Map;

/**
 * Stand-in for ItemDataResponse of Amazon's In-App Purchasing API v1: the requested items that
 * PurchasingManager's catalogue sells, by SKU.
 */
public class ItemDataResponse {

	private final Map<String, Item> items;

	ItemDataResponse(Map<String, Item> items) {
		this.items = items;
	}

	public Map<String, Item> getItemData() {
		return items;
	}
}
