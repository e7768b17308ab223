package billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play In-app Billing v3's Purchase (Google's billing sample): a purchase as the
 * store reports it, its purchase data (JSON) and signature, read from IabHelper's store account.
 */
public class Purchase {

	private final String itemType;
	private final String originalJson;
	private final String signature;
	private final JSONObject data;

	public Purchase(String itemType, String originalJson, String signature) {
		this.itemType = itemType;
		this.originalJson = originalJson;
		this.signature = signature;
		try {
			data = new JSONObject(originalJson);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public String getItemType() {
		return itemType;
	}

	public String getOrderId() {
		return data.optString("orderId");
	}

	public String getSku() {
		return data.optString("productId");
	}

	public String getToken() {
		return data.optString("purchaseToken");
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}
}
