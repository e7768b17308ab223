package com.amazon.inapp.purchasing;

import android.content.Context;

/**
 * Stand-in for BasePurchasingObserver of Amazon's In-App Purchasing API v1: receives the replies
 * of PurchasingManager (see there); every callback does nothing unless overridden.
 */
public abstract class BasePurchasingObserver {

	final Context context;

	public BasePurchasingObserver(Context context) {
		this.context = context;
	}

	public void onSdkAvailable(boolean isSandboxMode) {
	}

	public void onGetUserIdResponse(GetUserIdResponse response) {
	}

	public void onItemDataResponse(ItemDataResponse response) {
	}

	public void onPurchaseResponse(PurchaseResponse response) {
	}

	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
	}
}
