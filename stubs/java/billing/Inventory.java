package billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play In-app Billing v3's Inventory (Google's billing sample): the SKU details
 * and purchases that IabHelper found.
 */
public class Inventory {

	final Map<String, SkuDetails> skus = new HashMap<>();
	final Map<String, Purchase> purchases = new HashMap<>();

	/** null when the store does not sell sku. */
	public SkuDetails getSkuDetails(String sku) {
		return skus.get(sku);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<>(purchases.values());
	}
}
