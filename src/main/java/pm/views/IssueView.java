package pm.views;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.oblenex.StoreCategory;

import pm.callbacks.HomeCallback;

/**
 * A titled home row holding one featured banner: an issue, a title, or a category's banner.
 */
public class IssueView extends LinearLayout {

  private final TextView titleView;
  private final TextView subtitleView;
  private final PMFeaturedBanner banner;

  public IssueView(Context context) {
    super(context);
    setOrientation(VERTICAL);
    titleView = new TextView(context);
    subtitleView = new TextView(context);
    banner = new PMFeaturedBanner(context);
    addView(titleView);
    addView(subtitleView);
    addView(banner);
  }

  /**
   * With a category the banner shows its name and opens it; otherwise it shows the issue's title.
   */
  public void setBanner(Issue issue, HomeCallback callback, StoreCategory category) {
    if (category != null) {
      banner.bindIssueWithCategory(issue, callback, category);
    } else {
      banner.bindIssue(issue, callback);
    }
  }

  public void setIssue(Issue issue, HomeCallback callback) {
    banner.bindIssue(issue, callback);
  }

  public void setMagazine(Magazine magazine, HomeCallback callback) {
    banner.bindMagazine(magazine, callback);
  }

  public void setTitle(String title) {
    setTitle(title, null);
  }

  public void setTitle(String title, String subtitle) {
    titleView.setText(title);
    subtitleView.setText(subtitle);
    subtitleView.setVisibility(subtitle == null ? GONE : VISIBLE);
  }
}
