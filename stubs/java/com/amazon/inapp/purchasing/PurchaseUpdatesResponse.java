package com.amazon.inapp.purchasing;

import java.util.Set;

/**
 * Stand-in for PurchaseUpdatesResponse of Amazon's In-App Purchasing API v1: the user's receipts.
 */
public class PurchaseUpdatesResponse {

	private final Set<Receipt> receipts;

	PurchaseUpdatesResponse(Set<Receipt> receipts) {
		this.receipts = receipts;
	}

	public Set<Receipt> getReceipts() {
		return receipts;
	}
}
