package pricing;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The store prices last seen, saved per key: an issue's SKU or a plan's SubscriptionId.
 */
public class PriceFormatter2 {

	private static SharedPreferences prices(Context context) {
		return context.getSharedPreferences("storeprices", Context.MODE_PRIVATE);
	}

	/** The formatted price, or null before the store has given one. */
	public static String getHumanPrice(Context context, Object key) {
		return prices(context).getString(key + ".price", null);
	}

	public static long getPriceMicros(Context context, Object key) {
		return prices(context).getLong(key + ".micros", 0);
	}

	public static String getCurrencyLocale(Context context, Object key) {
		return prices(context).getString(key + ".currency", null);
	}

	public static void savePrice(Context context, Object key, String price, long priceMicros, String currencyLocale) {
		prices(context).edit().putString(key + ".price", price).putLong(key + ".micros", priceMicros)
				.putString(key + ".currency", currencyLocale).apply();
	}
}
