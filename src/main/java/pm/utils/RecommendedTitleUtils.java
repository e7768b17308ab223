package pm.utils;

import com.dorvavo.magclonerreader.datamodel.oblenex.RecommendedTitle;

import java.util.ArrayList;

import pm.util.NetworkUtils;

/**
 * Readies recommended titles for display.
 */
public class RecommendedTitleUtils {

  /**
   * Puts the titles of the device's country first, keeping the order within each group.
   */
  public static void prepareTitles(ArrayList<RecommendedTitle> titles) {
    NetworkUtils.sortRecommendedByCountry(titles);
  }
}
