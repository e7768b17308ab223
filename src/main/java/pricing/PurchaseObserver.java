package pricing;

import android.content.Context;
import android.preference.PreferenceManager;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.dorvavo.magclonerreader.analytics.PreviewController;
import com.dorvavo.magclonerreader.network.request.CachingApiClient;

import java.util.Map;

import app.remote.MagazineServiceClient;

/**
 * Receives Amazon's replies: keeps the Amazon user id and registers it with the service, saves item
 * prices, and sends every receipt to the service before reporting it to the callback.
 */
public class PurchaseObserver extends BasePurchasingObserver {

	/** Told whether the Amazon user is registered with the service. */
	public interface RegisterListener {
		void onRegistered(boolean success);
	}

	private final Context context;
	private final PurchaseCallback callback;
	private final RegisterListener registerListener;

	public PurchaseObserver(Context context, PurchaseCallback callback, PreviewController previewController, RegisterListener registerListener) {
		super(context);
		this.context = context;
		this.callback = callback;
		this.registerListener = registerListener;
	}

	@Override
	public void onSdkAvailable(boolean isSandboxMode) {
		PurchasingManager.initiateGetUserIdRequest();
	}

	@Override
	public void onGetUserIdResponse(GetUserIdResponse response) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(CachingApiClient.AMAZON_ID_SETTING, response.getUserId()).commit();
		MagazineServiceClient.getInstance(context).registerAnonAmazonUser(context, reply -> {
			if (registerListener != null) {
				registerListener.onRegistered(reply != null && reply.success);
			}
		}, error -> {
			if (registerListener != null) {
				registerListener.onRegistered(false);
			}
		});
	}

	@Override
	public void onItemDataResponse(ItemDataResponse response) {
		for (Map.Entry<String, Item> item : response.getItemData().entrySet()) {
			PriceFormatter.savePrice(context, item.getKey(), item.getValue().getPrice(), 0, null);
		}
		callback.onItemDataResponse(response);
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		if (response.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
			record(response.getReceipt());
		} else {
			callback.onPurchaseStateChanged(false);
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		for (Receipt receipt : response.getReceipts()) {
			record(receipt);
		}
		callback.onPurchaseFinished();
	}

	/** Sends the receipt to the service, then reports it. */
	private void record(final Receipt receipt) {
		MagazineServiceClient client = MagazineServiceClient.getInstance(context);
		if (receipt.getItemType() == Item.ItemType.SUBSCRIPTION) {
			client.createAmazonSubscription(context, receipt.getSku(), reply -> {
				if (reply != null && reply.success) {
					callback.onSubscriptionReceipt(receipt);
				} else {
					callback.onPurchaseStateChanged(false);
				}
			}, error -> callback.onPurchaseStateChanged(false));
		} else {
			client.purchaseAmazonIssue(context, receipt.getSku(), receipt.getPurchaseToken(), false, reply -> {
				if (reply != null && reply.success) {
					callback.onIssueReceipt(receipt, reply.getIssue());
				} else {
					callback.onPurchaseStateChanged(false);
				}
			}, error -> callback.onPurchaseStateChanged(false));
		}
	}
}
