/*
 * Runs in-app purchases through the Amazon PurchasingManager. It registers a PurchaseObserver when
 * constructed, starts item-data, restore, issue and subscription requests, and takes the results
 * back through its PurchaseCallback methods. Each receipt's item type is checked before the
 * completion logic inherited from BasePurchaseManager and the analytics tracking run. Restore and
 * issue requests open a progress dialog, which closes when the observer reports the purchase
 * finished or its state changed. Item data and state changes are passed on to the listener given
 * to the constructor.
 */
package pricing;

import android.content.Context;
import android.util.Log;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.dorvavo.magclonerreader.analytics.PreviewController;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.SubsInfoAppData;
import com.dorvavo.magclonerreader.utils.AppUtils;
import com.dorvavo.magclonerreader.utils.DeviceUtils;
import com.dorvavo.magclonerreader.utils.DialogUtils;
import com.dorvavo.magclonerreader.utils.Logger;

import analytics.AnalyticsTracker;

import java.util.Set;

public class AmazonPurchaseManager extends BasePurchaseManager implements PurchaseCallback {

	/**
	 * Receives forwarded item data and purchase-state changes; it is called without a null check,
	 * so it must not be null.
	 */
	private PurchaseCallback purchaseListener;
	/**
	 * Null unless a restore was started through the overload that takes a listener.
	 */
	private PurchaseFlow.RestoreListener restoreListener;

	public AmazonPurchaseManager(Context context, PreviewController preview, PurchaseCompleteListener purchaseCompleteFn, PurchaseCallback purchaseCallback,
			PurchaseObserver.RegisterListener registerCallback) {
		// Set before the observer is built, because the observer is created from this.context and
		// the inherited completion methods use it too.
		this.context = context;
		previewController = preview;
		purchaseCompleteListener = purchaseCompleteFn;

		purchaseListener = purchaseCallback;

		// Amazon IAP setup stuff
		// create a new observer class to be notified of the purchase events
		PurchaseObserver maverickObserver = new PurchaseObserver(this.context, this, previewController, registerCallback);
		// The observer was given this object as its PurchaseCallback, so the on… methods below are
		// where its results come back.
		PurchasingManager.registerObserver(maverickObserver);
	}

	public void requestItemData(Set<String> skus) {
		PurchasingManager.initiateItemDataRequest(skus);
	}

	@Override
	public void restorePurchases() {
		DialogUtils.showProgress(context);

		// The preview controller is optional, so it is only told about the restore when one was
		// supplied.
		if (previewController != null) {
			previewController.onRestorePurchases();
		}

		// request the full list of purchases
		PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
	}

	/** The listener is told in onPurchaseFinished. */
	@Override
	public void restorePurchases(PurchaseFlow.RestoreListener listener) {
		restoreListener = listener;
		restorePurchases();
	}

	// issue purchase
	@Override
	public boolean purchaseIssue(Context context, Issue issue, String skuString) {
		// The Amazon request starts only when the base class returns false, and it uses the
		// issue's AmazonSku. skuString goes to the base class alone.
		boolean couldPurchase = super.purchaseIssue(context, issue, skuString);
		if (!couldPurchase) {
			try {
				DialogUtils.showProgress(context);
				PurchasingManager.initiatePurchaseRequest(issue.AmazonSku);
				Log.v("AmazonIAP", "Start issue purchase: " + issue.AmazonSku);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Returns true whether the base class handled the purchase, the Amazon request started, or
		// starting it threw.
		return true;
	};

	@Override
	public void purchaseSubscription(SubsInfoAppData subsInfo) {
		// With no network the user sees the no-connection dialog and nothing is requested. A null
		// subsInfo also requests nothing.
		if (!DeviceUtils.isNetworkAvailable(context)) {
			DialogUtils.showNoConnectionDialog(context);
		} else {
			if (subsInfo != null) {
				// The SKU is either the plain string or the package-prefixed form. For example,
				// package com.example.app and string monthly give com.example.app.monthly.
				if (AppUtils.usePlainSubscriptionSkus(context)) {
					PurchasingManager.initiatePurchaseRequest(subsInfo.InAppPurchaseString);
				} else {
					PurchasingManager.initiatePurchaseRequest(context.getPackageName() + "." + subsInfo.InAppPurchaseString);
					Logger.log("AmazonIAP", "Start subscription purchase: " + context.getPackageName() + "." + subsInfo.InAppPurchaseString);
				}
			}
		}
	};

	@Override
	public void onSubscriptionMagazine(SubsInfoAppData subsInfo, Magazine magazine) {
		// Don't need to do anything here
	}

	// forward the item data to the listener
	@Override
	public void onItemDataResponse(ItemDataResponse response) {
		purchaseListener.onItemDataResponse(response);
	}

	@Override
	public void onSubscriptionReceipt(Receipt receipt) {
		// Only SUBSCRIPTION receipts complete the purchase. Any other type is logged and returned
		// from, with no completion or analytics.
		if (receipt.getItemType() != Item.ItemType.SUBSCRIPTION) {
			Log.e("AmazonPurchasing", "Error completing subscription purchase");
			return;
		}

		completeSubscriptionPurchase(context, true);
		
		// record the Amazon purchase in analytics
		AnalyticsTracker.getInstance(context).trackSubscriptionPurchase(receipt);
	}

	@Override
	public void onIssueReceipt(Receipt receipt, Issue issue) {
		// Only ENTITLED receipts complete the issue purchase and get tracked. Any other type is
		// logged and ignored.
		if (receipt.getItemType() != Item.ItemType.ENTITLED) {
			Log.e("AmazonPurchasing", "Error completing issue purchase");
			return;
		}

		completeIssuePurchase(null, true, false, false, true, issue);
		
		// record the Amazon purchase in analytics
		AnalyticsTracker.getInstance(context).trackIssuePurchase(issue, receipt);
	}

	@Override
	public void onPurchaseFinished() {
		// Closes the dialog opened by restorePurchases or purchaseIssue, then tells the restore
		// listener if there is one.
		DialogUtils.dismissProgress();
		if (restoreListener != null) {
			restoreListener.onRestoreComplete();
		}
	}

	@Override
	public void onPurchaseStateChanged(boolean state) {
		// The listener is told before the dialog closes.
		purchaseListener.onPurchaseStateChanged(state);
		DialogUtils.dismissProgress();
	}

}
