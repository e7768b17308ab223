package pm.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.oblenex.RecommendedTitle;
import com.dorvavo.magclonerreader.datamodel.oblenex.StoreCategory;
import com.dorvavo.magclonerreader.downloaders.ImageLoader;

import java.util.ArrayList;

import pm.callbacks.HomeCallback;

/**
 * A titled shelf: a header over a row of covers that scrolls sideways. A tap on the header opens
 * the whole section (the type passed in comes back to the callback); a tap on a cover opens that
 * issue or title.
 */
public class HorizontalMagazineList extends LinearLayout {

  private final HomeCallback callback;
  private final TextView titleView;
  private final TextView subtitleView;
  private final LinearLayout covers;
  private int coverWidth;

  public HorizontalMagazineList(Context context, HomeCallback callback) {
    super(context);
    this.callback = callback;
    setOrientation(VERTICAL);
    LayoutInflater.from(context).inflate(R.layout.pm_shelf, this, true);
    titleView = (TextView) findViewById(R.id.pm_shelf_title);
    subtitleView = (TextView) findViewById(R.id.pm_shelf_subtitle);
    covers = (LinearLayout) findViewById(R.id.pm_shelf_covers);
    coverWidth = getResources().getDimensionPixelSize(R.dimen.pm_shelf_cover_width);
  }

  /**
   * Sizes the covers so that three and a half fit the width; 0 (not laid out yet) keeps the
   * default size.
   */
  public void setWidth(int width) {
    if (width > 0) {
      coverWidth = width * 2 / 7;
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
    covers.removeAllViews();
    for (final Issue issue : issues) {
      final ImageView cover = addCover(issue.getLowCoverUrl(), issue.Name, showPrice ? priceOf(issue) : null);
      cover.setOnClickListener(v -> callback.onIssueCoverClick(issue, cover));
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
    covers.removeAllViews();
    for (Magazine magazine : magazines) {
      addMagazineCover(magazine);
    }
    setHeader(showHeader,
        v -> callback.onMagazinesSectionClick(type, magazines, titleView.getText().toString()));
  }

  public void setRecommendedTitles(final ArrayList<RecommendedTitle> titles, final int type) {
    covers.removeAllViews();
    for (RecommendedTitle title : titles) {
      addMagazineCover(title);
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

  private void addMagazineCover(final Magazine magazine) {
    final ImageView cover = addCover(magazine.getLowCoverUrl(), magazine.getName(), null);
    cover.setOnClickListener(v -> callback.onMagazineCoverClick(magazine, cover, false));
  }

  /**
   * Adds a cover with its name, and a price line when price is not null.
   */
  private ImageView addCover(String url, String name, String price) {
    View item = LayoutInflater.from(getContext()).inflate(R.layout.pm_shelf_item, covers, false);
    item.getLayoutParams().width = coverWidth;
    ImageView cover = (ImageView) item.findViewById(R.id.pm_shelf_item_cover);
    cover.getLayoutParams().height = coverWidth * 4 / 3;
    ((TextView) item.findViewById(R.id.pm_shelf_item_name)).setText(name);
    TextView priceView = (TextView) item.findViewById(R.id.pm_shelf_item_price);
    priceView.setText(price);
    priceView.setVisibility(price == null ? GONE : VISIBLE);
    ImageLoader.getInstance(getContext(), 1, false).loadImage(url, cover);
    covers.addView(item);
    return cover;
  }

  /**
   * "Purchased" for owned issues, "Free" for free ones, else the store price (or nothing).
   */
  private String priceOf(Issue issue) {
    if (issue.PricingTier == 0) {
      return getContext().getString(R.string.pm_card_purchased);
    } else if (issue.PricingTier == -1) {
      return getContext().getString(R.string.pm_card_free);
    }
    return issue.humanPrice == null ? "" : issue.humanPrice;
  }
}
