package pricing;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import billing.IabHelper;
import billing.SkuDetails;

/**
 * Asks the store for a price not saved yet, shows it and saves it. The saved prices are read here
 * too.
 */
public class PriceFormatter {

	private static PriceFormatter instance;

	private final Context context;
	private final IabHelper billingHelper;
	private final List<Runnable> pending = new ArrayList<>();
	private boolean ready;

	private PriceFormatter(Context context) {
		this.context = context;
		billingHelper = new IabHelper(context);
		billingHelper.startSetup(result -> {
			ready = result.isSuccess();
			if (ready) {
				for (Runnable task : pending) {
					task.run();
				}
			}
			pending.clear();
		});
	}

	public static synchronized PriceFormatter getInstance(Context context) {
		if (instance == null) {
			instance = new PriceFormatter(context.getApplicationContext());
		}
		return instance;
	}

	/** Writes prefix and the store's price of sku into view once known; unknown SKUs leave it as it is. */
	public void loadPrice(final String sku, final TextView view, final String prefix) {
		Runnable query = () -> billingHelper.queryInventoryAsync(true, Collections.singletonList(sku), (result, inventory) -> {
			SkuDetails details = result.isSuccess() ? inventory.getSkuDetails(sku) : null;
			if (details != null) {
				savePrice(context, sku, details.getPrice(), details.getPriceMicros(), details.getCurrencyLocale());
				view.setText(prefix + details.getPrice());
			}
		});
		if (ready) {
			query.run();
		} else {
			pending.add(query);
		}
	}

	/** The store prices last seen, saved per key: an issue's SKU or a plan's SubscriptionId. */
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
