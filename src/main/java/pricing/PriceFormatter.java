package pricing;

import android.content.Context;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import billing.IabHelper;
import billing.SkuDetails;

/**
 * Asks the store for a price not saved yet, shows it and saves it with PriceFormatter2.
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
				PriceFormatter2.savePrice(context, sku, details.getPrice(), details.getPriceMicros(), details.getCurrencyLocale());
				view.setText(prefix + details.getPrice());
			}
		});
		if (ready) {
			query.run();
		} else {
			pending.add(query);
		}
	}
}
