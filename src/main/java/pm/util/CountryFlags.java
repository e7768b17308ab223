package pm.util;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import java.util.Locale;

import pm.views.PriceBadgeView;

/**
 * Helper class to set the country flag based on the country code that is passed through
 */
public class CountryFlags {

    /**
     * Sets the drawable flag resource matching the country code and shows the flag
     */
    public static void setFlagImage(Context context, String code, ImageView flag) {
        try {
            // Resource names are lower case, so "GB" is drawable flag_gb. getIdentifier returns 0
            // when no such drawable exists. The flag is still made visible in that case.
            int resId = context.getResources().getIdentifier("flag_" + code.toLowerCase(Locale.ROOT), "drawable", context.getPackageName());
            flag.setImageResource(resId);
            flag.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            //do nothing
        }
    }

    /**
     * Hides the new flag if one is given.
     */
    public static void hideFlag(boolean isIssue, Context context, int id, int pricingTier, PriceBadgeView newFlag) {
        // newFlag may be null, in which case nothing happens.
        if (newFlag != null) {
            newFlag.setVisibility(View.GONE);
        }
     }
}
