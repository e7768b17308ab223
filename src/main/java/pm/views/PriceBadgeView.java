package pm.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Small label laid over a card's corner (a price or "new"); hidden with CountryFlags.hideFlag.
 */
public class PriceBadgeView extends TextView {

  public PriceBadgeView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
