package pricing;

import android.app.Activity;
import android.content.Context;

import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Receipt;
import com.dorvavo.magclonerreader.analytics.PreviewController;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.SubsInfoAppData;
import com.dorvavo.magclonerreader.utils.DeviceUtils;
import com.dorvavo.magclonerreader.utils.DialogUtils;

/**
 * Checks the store's purchases against the service: at launch (quietly on Google Play), and on
 * request with a progress dialog. The store is Amazon's on an Amazon device, Google Play otherwise.
 */
public class PurchaseHelper implements PurchaseCallback {

	private final Activity activity;
	private BasePurchaseManager manager;

	private PurchaseHelper(Activity activity) {
		this.activity = activity;
	}

	public static PurchaseHelper create(Context context, PreviewController preview, Activity activity,
			GooglePurchaseManager.PurchaseListener listener, BasePurchaseManager.PurchaseCompleteListener completeListener,
			PurchaseFlow.RestoreListener restoreListener) {
		PurchaseHelper helper = new PurchaseHelper(activity);
		helper.manager = DeviceUtils.isAmazonDevice(context)
				? new AmazonPurchaseManager(context, preview, completeListener, helper, null)
				: GooglePurchaseManager.create(context, preview, activity, listener, completeListener, restoreListener);
		return helper;
	}

	public void start() {
		manager.restorePurchases();
	}

	public void run(final PurchaseTask.Callback callback) {
		DialogUtils.showProgress(activity);
		manager.restorePurchases(() -> {
			DialogUtils.dismissProgress();
			callback.onComplete();
		});
	}

	// Amazon's answers need nothing more here: receipts are completed by the manager.
	public void onItemDataResponse(ItemDataResponse response) {
	}

	public void onSubscriptionReceipt(Receipt receipt) {
	}

	public void onIssueReceipt(Receipt receipt, Issue issue) {
	}

	public void onPurchaseFinished() {
	}

	public void onPurchaseStateChanged(boolean state) {
	}

	public void onSubscriptionMagazine(SubsInfoAppData subsInfo, Magazine magazine) {
	}
}
