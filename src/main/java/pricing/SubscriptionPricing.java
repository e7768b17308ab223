package pricing;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.v5.SubsInfoAppData;

import java.text.NumberFormat;
import java.util.Currency;

/**
 * A plan's price per issue, and what it saves against buying the issues singly. Frequency is the
 * title's issues per year.
 */
public class SubscriptionPricing {

	private final SubsInfoAppData sub;
	private final Issue issue;
	private final int frequency;

	public SubscriptionPricing(SubsInfoAppData sub, Issue issue, int frequency) {
		this.sub = sub;
		this.issue = issue;
		this.frequency = frequency;
	}

	/** Issues the plan brings: its months of the title, or its issue count. */
	private double issues() {
		return sub.IsAutorenewable ? sub.NumberOfMonths * frequency / 12.0 : sub.NumberOfIssues;
	}

	/** The percentage saved per issue; 0 while either price is unknown. */
	public int getSavingPercent() {
		if (sub.priceMicros < 1 || issue == null || issue.priceMicros < 1 || issues() <= 0) {
			return 0;
		}
		return (int) Math.round(100 - 100 * sub.priceMicros / issues() / issue.priceMicros);
	}

	/** The plan's price per issue in its currency, or "" while unknown. */
	public String getIssuePrice() {
		if (sub.priceMicros < 1 || sub.currencyLocale == null || issues() <= 0) {
			return "";
		}
		NumberFormat format = NumberFormat.getCurrencyInstance();
		format.setCurrency(Currency.getInstance(sub.currencyLocale));
		return format.format(sub.priceMicros / issues() / 1000000);
	}
}
