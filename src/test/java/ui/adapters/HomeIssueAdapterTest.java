/*
 * Checks how HomeIssueAdapter fills and refills one issue card. An issue in ArchiveManager is
 * drawn with a hardware layer and no visible price. Rebinding the same card to other issues clears
 * that layer and shows their price text. The first card is passed back as convertView, so every
 * assertion after the first bind checks recycled state.
 */
package ui.adapters;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.GridView;

import com.dorvavo.magclonerreader.datamodel.Issue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import storage.ArchiveManager;
import ui.adapters.holders.CardHolder;

@RunWith(RobolectricTestRunner.class)
public class HomeIssueAdapterTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private static Issue issue(int id, String name, int tier, String price) {
		Issue issue = new Issue();
		issue.Id = id;
		issue.Name = name;
		issue.PricingTier = tier;
		issue.humanPrice = price;
		issue.Url = "http://127.0.0.1:9/content/" + id + "/";
		return issue;
	}

	@Test
	public void cardsShowCoverNameAndPriceOrFreeAndHiddenIssuesAreGrey() {
		Issue owned = issue(1, "May", 0, null);
		// Archiving the issue before the adapter is built marks it hidden, which the hardware
		// layer on the first card reflects.
		ArchiveManager.addArchivedIssue(context, owned);
		HomeIssueAdapter adapter = new HomeIssueAdapter(context,
				new ArrayList<>(Arrays.asList(owned, issue(2, "June", -1, null), issue(3, "July", 4, "2,99 €"))), null);
		GridView grid = new GridView(context);

		View card = adapter.getView(0, null, grid);
		CardHolder holder = (CardHolder) card.getTag();
		// The holder is read only once; the later assertions hold only if getView rebinds the
		// recycled card's existing holder instead of creating a new one.
		assertEquals(owned.getLowCoverUrl(), holder.coverRequest.getUrl());
		assertEquals("May", holder.primaryText.getText().toString());
		assertEquals(View.INVISIBLE, holder.priceText.getVisibility());
		assertEquals(View.VISIBLE, holder.printButton.getVisibility());
		assertEquals(View.LAYER_TYPE_HARDWARE, card.getLayerType());

		// The recycled card loses the grey of the hidden issue.
		adapter.getView(1, card, grid);
		assertEquals("June", holder.primaryText.getText().toString());
		assertEquals("Free", holder.priceText.getText().toString());
		assertEquals(View.LAYER_TYPE_NONE, card.getLayerType());

		// The third issue is neither archived nor free, so its card is expected to show the tier-4
		// price text with the overflow button invisible.
		adapter.getView(2, card, grid);
		assertEquals("2,99 €", holder.priceText.getText().toString());
		assertEquals(View.INVISIBLE, holder.overflowButton.getVisibility());
	}
}
