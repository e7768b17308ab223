package pricing;

import android.app.Activity;
import android.content.Context;

import com.dorvavo.magclonerreader.analytics.PreviewController;
import com.dorvavo.magclonerreader.utils.DialogUtils;

/**
 * Checks the store's purchases against the service: quietly at launch, and on request with a
 * progress dialog.
 */
public class PurchaseHelper {

	private final Activity activity;
	private final GooglePurchaseManager manager;

	private PurchaseHelper(Activity activity, GooglePurchaseManager manager) {
		this.activity = activity;
		this.manager = manager;
	}

	public static PurchaseHelper create(Context context, PreviewController preview, Activity activity,
			GooglePurchaseManager.PurchaseListener listener, BasePurchaseManager.PurchaseCompleteListener completeListener,
			PurchaseFlow.RestoreListener restoreListener) {
		return new PurchaseHelper(activity, GooglePurchaseManager.create(context, preview, activity, listener, completeListener, restoreListener));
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
}
