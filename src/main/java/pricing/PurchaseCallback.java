package pricing;

import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Receipt;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.SubsInfoAppData;

/**
 * What PurchaseObserver reports of Amazon's replies. Receipts arrive once the service has recorded
 * them.
 */
public interface PurchaseCallback {
	void onItemDataResponse(ItemDataResponse response);

	void onSubscriptionReceipt(Receipt receipt);

	void onIssueReceipt(Receipt receipt, Issue issue);

	/** The purchase updates have all been handled. */
	void onPurchaseFinished();

	/** A purchase ended without a recorded receipt (false). */
	void onPurchaseStateChanged(boolean state);

	/** The magazine a subscription belongs to. */
	void onSubscriptionMagazine(SubsInfoAppData subsInfo, Magazine magazine);
}
