/*
 * Checks the cards TitleCardAdapter builds for its ISSUES, TITLE and RECOMMENDED_TITLE types,
 * reading each result from the CardHolder that getView stores as the card's tag. issue() fills the
 * fields an issue card shows, and card() inflates a fresh card with a GridView as parent.
 */
package ui.adapter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.GridView;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.oblenex.RecommendedTitle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import ui.adapters.holders.CardHolder;

@RunWith(RobolectricTestRunner.class)
public class TitleCardAdapterTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private static Issue issue(String title, String name, int tier, String price) {
		Issue issue = new Issue();
		issue.TitleName = title;
		issue.Name = name;
		issue.PricingTier = tier;
		issue.humanPrice = price;
		issue.AndroidInAppPurchaseString = "issue." + name;
		issue.Url = "http://127.0.0.1:9/content/1/";
		return issue;
	}

	private static CardHolder card(TitleCardAdapter<?> adapter, int position) {
		// No convertView is passed, so each call inflates and tags a new card.
		return (CardHolder) adapter.getView(position, null, new GridView(RuntimeEnvironment.getApplication())).getTag();
	}

	@Test
	public void issueCardsShowRankTitleIssueAndPurchasedFreeOrPrice() {
		// The price text follows the tier: tier 0 with no price expects Purchased, tier -1 expects
		// Free, and tier 3 with a human price shows that price unchanged.
		TitleCardAdapter<Issue> adapter = new TitleCardAdapter<>(context, new ArrayList<>(Arrays.asList(
				issue("World Weekly", "May", 0, null), issue("Cocina Viva", "Abril", -1, null),
				issue("Pixel Play", "June", 3, "2,99 €"))), TitleCardAdapter.CardType.ISSUES, true);

		CardHolder first = card(adapter, 0);
		// The primary text is the one-based position, a dot and the title, so position 0 gives 1.
		// World Weekly and position 2 gives 3. Pixel Play.
		assertEquals("1. World Weekly", first.primaryText.getText().toString());
		assertEquals("May", first.secondaryText.getText().toString());
		assertEquals("Purchased", first.priceText.getText().toString());
		assertEquals("Free", card(adapter, 1).priceText.getText().toString());
		CardHolder third = card(adapter, 2);
		assertEquals("3. Pixel Play", third.primaryText.getText().toString());
		assertEquals("2,99 €", third.priceText.getText().toString());
	}

	@Test
	public void titleCardsLoadTheTitleCoverAndRecommendedOnesSayWhyTheyAreShown() {
		Magazine title = new Magazine();
		title.Name = "World Weekly";
		title.ThumbnailUrl = "http://127.0.0.1:9/titles/101";
		CardHolder card = card(new TitleCardAdapter<>(context, new ArrayList<>(Arrays.asList(title)),
				TitleCardAdapter.CardType.TITLE, true), 0);
		assertEquals("1. World Weekly", card.primaryText.getText().toString());
		// A title card hides its secondary line and requests the title's low-resolution cover URL.
		assertEquals(View.GONE, card.secondaryText.getVisibility());
		assertEquals(title.getLowCoverUrl(), card.coverRequest.getUrl());

		RecommendedTitle popular = new RecommendedTitle();
		popular.ReferredName = "Market Monthly";
		RecommendedTitle top = new RecommendedTitle();
		// The recommended card's reason depends on ReferredName: when it is set the text is
		// Popular with plus that name, and without it the text is the top-selling line.
		TitleCardAdapter<RecommendedTitle> recommended = new TitleCardAdapter<>(context,
				new ArrayList<>(Arrays.asList(popular, top)), TitleCardAdapter.CardType.RECOMMENDED_TITLE, false);
		assertEquals("Popular with Market Monthly", card(recommended, 0).secondaryText.getText().toString());
		assertEquals("Top selling magazine", card(recommended, 1).secondaryText.getText().toString());
	}
}
