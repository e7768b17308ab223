/*
 * Receives clicks from home-screen rows: section headers, categories, whole sections with their
 * list and title, and cover taps with the tapped ImageView. HomeAdapter passes one instance to the
 * shelf views it creates and to the IssueView setters.
 */
package pm.callbacks;

import android.widget.ImageView;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.oblenex.RecommendedTitle;
import com.dorvavo.magclonerreader.datamodel.oblenex.StoreCategory;

import java.util.ArrayList;

public interface HomeCallback {

    void onSectionHeaderClick(int position);

    void onCategoryClick(int position, StoreCategory category);

    void onRecommendedClick(int position, ArrayList<RecommendedTitle> recommendedTitles);

    void onIssuesSectionClick(int position, ArrayList<Issue> issues, String title);

    void onIssueCoverClick(Issue issue, ImageView coverView);

    void onMagazineCoverClick(Magazine magazine, ImageView coverView, boolean showSubs);

    void onCategorySelected(StoreCategory storeCategory);

    void onMagazinesSectionClick(int position, ArrayList<Magazine> magazines, String title);
}
