package billing;

import java.text.NumberFormat;
import java.util.Currency;

/**
 * Stand-in for Google Play In-app Billing v3's SkuDetails (Google's billing sample): a product's
 * price, formatted, in micros and its currency code, from IabHelper's product list.
 */
public class SkuDetails {

	private final long priceMicros;
	private final String currency;

	SkuDetails(long priceMicros, String currency) {
		this.priceMicros = priceMicros;
		this.currency = currency;
	}

	public String getPrice() {
		NumberFormat format = NumberFormat.getCurrencyInstance();
		format.setCurrency(Currency.getInstance(currency));
		return format.format(priceMicros / 1000000.0);
	}

	public long getPriceMicros() {
		return priceMicros;
	}

	/** The ISO 4217 code of the price's currency. */
	public String getCurrencyLocale() {
		return currency;
	}
}
