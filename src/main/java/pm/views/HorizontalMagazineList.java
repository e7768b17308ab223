package pm.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.oblenex.RecommendedTitle;
import com.dorvavo.magclonerreader.datamodel.oblenex.StoreCategory;

import java.util.ArrayList;

import pm.callbacks.HomeCallback;
import views.cards.CardView;

/**
 * A titled shelf: a header over a row of cards (views.cards.CardView) that scrolls sideways. A tap
 * on the header opens the whole section (the type passed in comes back to the callback); a tap on
 * a card opens that issue or title.
 */
public class HorizontalMagazineList extends LinearLayout {

  private final HomeCallback callback;
  private final TextView titleView;
  private final TextView subtitleView;
  private final LinearLayout cards;
  private int cardWidth;

  public HorizontalMagazineList(Context context, HomeCallback callback) {
    super(context);
    this.callback = callback;
    setOrientation(VERTICAL);
    LayoutInflater.from(context).inflate(R.layout.pm_shelf, this, true);
    titleView = (TextView) findViewById(R.id.pm_shelf_title);
    subtitleView = (TextView) findViewById(R.id.pm_shelf_subtitle);
    cards = (LinearLayout) findViewById(R.id.pm_shelf_cards);
    cardWidth = getResources().getDimensionPixelSize(R.dimen.pm_shelf_cover_width);
  }

  /**
   * Sizes the cards so that three and a half fit the width; 0 (not laid out yet) keeps the
   * default size.
   */
  public void setWidth(int width) {
    if (width > 0) {
      cardWidth = width * 2 / 7;
    }
  }

  public void setTitle(String title) {
    setTitle(title, null);
  }

  public void setTitle(String title, String subtitle) {
    titleView.setText(title);
    subtitleView.setText(subtitle);
    subtitleView.setVisibility(subtitle == null ? GONE : VISIBLE);
  }

  public void setIssues(ArrayList<Issue> issues, boolean showHeader, int type, boolean showPrice,
      boolean showDate, boolean showBadge) {
    setIssues(issues, showHeader, type, showPrice, showDate, showBadge, null);
  }

  /**
   * With a category the header opens that category instead of the list. Issues carry no date or
   * badge, so showDate and showBadge change nothing.
   */
  public void setIssues(final ArrayList<Issue> issues, boolean showHeader, final int type,
      boolean showPrice, boolean showDate, boolean showBadge, final StoreCategory category) {
    cards.removeAllViews();
    for (final Issue issue : issues) {
      CardView card = addCard();
      card.bindIssue(issue, false, 0);
      card.findViewById(R.id.card_textview_price).setVisibility(showPrice ? VISIBLE : GONE);
      final ImageView cover = (ImageView) card.findViewById(R.id.card_imageview_cover);
      card.setOnClickListener(v -> callback.onIssueCoverClick(issue, cover));
    }
    setHeader(showHeader, v -> {
      if (category != null) {
        callback.onCategoryClick(type, category);
      } else {
        callback.onIssuesSectionClick(type, issues, titleView.getText().toString());
      }
    });
  }

  public void setMagazines(final ArrayList<Magazine> magazines, boolean showHeader, final int type) {
    cards.removeAllViews();
    for (Magazine magazine : magazines) {
      CardView card = addCard();
      card.bindMagazine(magazine, false, 0);
      opensTitle(card, magazine);
    }
    setHeader(showHeader,
        v -> callback.onMagazinesSectionClick(type, magazines, titleView.getText().toString()));
  }

  public void setRecommendedTitles(final ArrayList<RecommendedTitle> titles, final int type) {
    cards.removeAllViews();
    for (RecommendedTitle title : titles) {
      CardView card = addCard();
      card.bindRecommendedTitle(title);
      opensTitle(card, title);
    }
    setHeader(true, v -> callback.onRecommendedClick(type, titles));
  }

  /**
   * The header always opens the section; showHeader adds the "see all" hint to it.
   */
  private void setHeader(boolean showHeader, OnClickListener action) {
    findViewById(R.id.pm_shelf_more).setVisibility(showHeader ? VISIBLE : GONE);
    findViewById(R.id.pm_shelf_header).setOnClickListener(action);
  }

  private CardView addCard() {
    CardView card = new CardView(getContext());
    card.setLayoutParams(new LayoutParams(cardWidth, LayoutParams.WRAP_CONTENT));
    cards.addView(card);
    return card;
  }

  private void opensTitle(CardView card, final Magazine magazine) {
    final ImageView cover = (ImageView) card.findViewById(R.id.card_imageview_cover);
    card.setOnClickListener(v -> callback.onMagazineCoverClick(magazine, cover, false));
  }
}
