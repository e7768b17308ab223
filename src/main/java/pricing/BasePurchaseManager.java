package pricing;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.Response;
import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.analytics.PreviewController;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.v5.PurchaseIssueResponse;
import com.dorvavo.magclonerreader.datamodel.v5.SubsInfoAppData;
import com.dorvavo.magclonerreader.downloaders.IssueDownloadService2;

import app.remote.MagazineServiceClient;
import billing.Purchase;

/**
 * Buying issues and subscriptions through a store. Free issues and subscription credits are taken
 * from the service directly; a store purchase counts once the service has verified it.
 */
public abstract class BasePurchaseManager {

	/** The store page, told when a purchase has gone through. */
	public interface PurchaseCompleteListener {
		void onRefreshRequested();

		void refreshSubscriptions();

		IssueDownloadService2 getDownloadService();
	}

	protected Context context;
	protected PreviewController previewController;
	protected PurchaseCompleteListener purchaseCompleteListener;

	/**
	 * A free issue (tier -1, or marked free) is claimed from the service here. Returns true when
	 * the issue needs no store purchase.
	 */
	public boolean purchaseIssue(Context context, Issue issue, String sku) {
		if (issue.PricingTier == -1 || issue.Free && issue.PricingTier > 0) {
			completeIssuePurchase(null, false, true, false, true, issue);
			return true;
		}
		return false;
	}

	/** With useCredit the issue is taken from the user's subscription; otherwise it is bought. */
	public void purchaseIssueAsync(boolean useCredit, Issue issue) {
		if (useCredit) {
			completeIssuePurchase(null, false, false, true, true, issue);
		} else {
			purchaseIssue(context, issue, issue.AndroidInAppPurchaseString);
		}
	}

	public abstract void restorePurchases();

	/** Restores as restorePurchases does, then tells the listener. */
	public abstract void restorePurchases(PurchaseFlow.RestoreListener listener);

	public abstract void purchaseSubscription(SubsInfoAppData subsInfo);

	/**
	 * Records an issue with the service as a free claim, a subscription credit or a store purchase,
	 * unless the purchase is already verified. Then the page reloads and, with download, the issue
	 * starts downloading.
	 */
	protected void completeIssuePurchase(Purchase purchase, boolean verified, boolean free, boolean credit,
			final boolean download, final Issue issue) {
		if (verified) {
			issueOwned(issue, download);
			return;
		}
		Response.Listener<PurchaseIssueResponse> listener = response -> {
			if (response != null && response.success) {
				issueOwned(response.getIssue() != null ? response.getIssue() : issue, download);
			} else {
				purchaseFailed();
			}
		};
		Response.ErrorListener errorListener = error -> purchaseFailed();
		MagazineServiceClient client = MagazineServiceClient.getInstance(context);
		if (free) {
			client.purchaseFreeAppleIssue(context, issue.Id, listener, errorListener);
		} else if (credit) {
			client.purchaseCreditIssue(context, issue.Id, listener, errorListener);
		} else {
			client.verifyIssuePurchase(context, purchase.getOriginalJson(), purchase.getSignature(), listener, errorListener);
		}
	}

	/** A subscription the service has (success) or has not recorded. */
	protected void completeSubscriptionPurchase(Context context, boolean success) {
		if (!success) {
			purchaseFailed();
		} else if (purchaseCompleteListener != null) {
			purchaseCompleteListener.refreshSubscriptions();
			purchaseCompleteListener.onRefreshRequested();
		}
	}

	private void issueOwned(Issue issue, boolean download) {
		if (purchaseCompleteListener == null) {
			return;
		}
		purchaseCompleteListener.onRefreshRequested();
		IssueDownloadService2 service = purchaseCompleteListener.getDownloadService();
		if (download && service != null) {
			service.startIssueDownload(issue, false, 0);
		}
	}

	private void purchaseFailed() {
		Toast.makeText(context, R.string.purchase_not_recorded, Toast.LENGTH_LONG).show();
	}
}
