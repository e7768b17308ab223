/*
 * Gives the store list fragments a shared Listener, whose four methods forward a tapped magazine,
 * issue or recommended title to the home activity, and a menu setup that adds the search box.
 * Subclasses can use the listener field only once onAttach has run; before that it is null.
 */
package pm.ui.drawer;

import android.app.Activity;
import android.view.Menu;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.oblenex.RecommendedTitle;

/**
 * Base of the store lists: the host activity, where a tapped entry opens, and the search menu.
 */
public abstract class BaseTitleListFragment extends PmBaseFragment {

    protected Activity activity;
    protected Listener listener;

    /**
     * Opens what a list entry leads to.
     */
    public interface Listener {
        void openMagazine(Magazine magazine);

        void showIssueDetail(Issue issue);

        void showMagazineDetail(Magazine magazine, boolean showSubs);

        void showRecommendedDetail(RecommendedTitle title, boolean showSubs);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Built after super.onAttach has run. Each method reads homeActivity only when it is
        // called, so it uses whatever that field holds at tap time.
        listener = new Listener() {
            @Override
            public void openMagazine(Magazine magazine) {
                // Opening a magazine goes to its issues in the library, not to its detail page.
                homeActivity.showLibraryIssues(magazine);
            }

            @Override
            public void showIssueDetail(Issue issue) {
                homeActivity.showIssueDetail(issue);
            }

            @Override
            public void showMagazineDetail(Magazine magazine, boolean showSubs) {
                homeActivity.showMagazineDetail(magazine, showSubs);
            }

            @Override
            public void showRecommendedDetail(RecommendedTitle title, boolean showSubs) {
                homeActivity.showMagazineDetail(title, showSubs);
            }
        };
    }

    /**
     * The list menu holds the search box.
     */
    protected void setupMenu(Menu menu) {
        setupSearchMenu(menu);
    }
}
