/*
 * Hosts the home screen and routes all its navigation: drawer picks arrive through selectNav,
 * intent extras through onNewIntent and showHome, and menu choices through onMenuSelected. Each
 * show method swaps one fragment into R.id.content_frame, reusing a fragment the manager still
 * holds under the same tag or else building a new one, and then tells the drawer presenter which
 * item to highlight. Every screen but home is pushed onto the back stack. onCreate builds the
 * drawer through initNavigation before the purchase helper is created and started;
 * checkPurchaseState reuses that helper and refreshes a store listing when it finishes.
 */
package pm.ui.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.account.AccountUtils;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.oblenex.RecommendedTitle;
import com.dorvavo.magclonerreader.datamodel.oblenex.StoreCategory;
import com.dorvavo.magclonerreader.datamodel.oblenex.StoreSubCategory;
import com.dorvavo.magclonerreader.utils.DeviceUtils;
import com.dorvavo.magclonerreader.utils.DialogUtils;
import com.dorvavo.magclonerreader.utils.Logger;

import java.util.ArrayList;

import pm.drawer.PmNavigationDrawer;
import pm.ui.drawer.BookmarksFragment;
import pm.ui.drawer.CategoryFragment;
import pm.ui.drawer.DetailFragment;
import pm.ui.drawer.DownloadedIssuesFragment;
import pm.ui.drawer.IssueListFragment;
import oblenex.LibraryIssuesFragment;
import oblenex.PMLibraryTitles;
import pm.ui.drawer.PmHomeFragment;
import pm.ui.drawer.TitleInfoFragment;
import pricing.PurchaseHelper;
import pricing.PurchaseTask;
import support.FeedbackEmailer;
import ui.activities.ActivityGiftActivation;
import ui.activities.ActivityHome;
import ui.drawer.NavigationDrawer;
import ui.drawer.NavigationListener;
import ui.popups.PopupLoginRegister;
import ui.store.BaseStoreIssuesFragment;

public class ActivityPmHome extends ActivityHome implements NavigationListener {

  private static final String TAG = "ActivityPmHome";

  protected static final String TAG_SEARCH = "SEARCH";
  protected static final String TAG_ON_DEVICE = "ON_DEVICE";

  /**
   * Built in initNavigation; the show methods null-check it, while onOptionsItemSelected assumes
   * it is already set.
   */
  private NavigationDrawer presenter;

  /**
   * Created lazily by createHelper; onCreate starts it and checkPurchaseState runs purchase tasks
   * on it.
   */
  private PurchaseHelper helper;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_pm_homepage);
    initNavigation(savedInstanceState);

    if(helper == null) {
      createHelper();
    }
    helper.start();
  }


  /**
   * A "query" extra shows its search; a "nav" extra (a drawer item of another screen) its screen.
   * getIntent() is not replaced, so showHome still reads the launch intent's query.
   */
  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    String query = intent.getStringExtra("query");
    if(query != null) {
      showSearch(query);
      return;
    }
    if(intent.hasExtra("nav")) {
      // The extra must be a NavItem; any other serializable type makes this cast throw
      // ClassCastException.
      selectNav((NavigationDrawer.NavItem) intent.getSerializableExtra("nav"));
    }
  }


  /**
   * Callers check for null before calling this, so one helper is built and then reused by onCreate
   * and checkPurchaseState.
   */
  private void createHelper() {
    helper = PurchaseHelper.create(
      context,
      null,
      this,
      null,
      null,
      null
    );
  }


  /**
   * If the launch intent carries a query, search is shown instead of home, once: the query is
   * taken off the intent. Home is never added to the back stack, so it stays the root screen and
   * Back from it leaves the activity.
   */
  @Override protected void showHome() {

    String query = getIntent().getStringExtra("query");
    if(query != null) {
      // Removing the extra makes the redirect happen only once; later showHome calls, for example
      // from the drawer's HOME item, show home itself.
      getIntent().removeExtra("query");
      showSearch(query);
      return;
    }

    try {
      // findFragmentByTag also finds a fragment kept only by the back stack, so returning home
      // reuses that instance instead of building a new one.
      Fragment f = getSupportFragmentManager().findFragmentByTag("HOME");
      if(f == null) {
        f = new PmHomeFragment();
      }
      getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.content_frame, f, "HOME")
        .commit();
      // The null check lets this run before initNavigation has built the drawer.
      if(presenter != null) {
        presenter.selectNav(NavigationDrawer.NavItem.HOME);
      }
    } catch(IllegalStateException e) {
      e.printStackTrace();
    }
  }

  private void showLibrary() {
    try {
      Fragment f = getSupportFragmentManager().findFragmentByTag("LIBRARY");
      if(f == null) {
        f = PMLibraryTitles.newInstance();
      }
      getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.content_frame, f, "LIBRARY")
        .addToBackStack(null)
        .commit();
      if(presenter != null) {
        presenter.selectNav(NavigationDrawer.NavItem.LIBRARY);
      }
    } catch(IllegalStateException e) {
      e.printStackTrace();
    }
  }

  private void showOnDevice() {
    try {
      Fragment f = getSupportFragmentManager().findFragmentByTag(TAG_ON_DEVICE);
      if(f == null) {
        f = new DownloadedIssuesFragment();
      }
      getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.content_frame, f, TAG_ON_DEVICE)
        .addToBackStack(null)
        .commit();
      if(presenter != null) {
        presenter.selectNav(NavigationDrawer.NavItem.ON_DEVICE);
      }
    } catch(IllegalStateException e) {
      e.printStackTrace();
    }
  }

  private void showBookmarks() {
    try {
      Fragment f = getSupportFragmentManager().findFragmentByTag("BOOKMARKS");
      if(f == null) {
        f = new BookmarksFragment();
      }
      getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.content_frame, f, "BOOKMARKS")
        .addToBackStack(null)
        .commit();
      if(presenter != null) {
        presenter.selectNav(NavigationDrawer.NavItem.BOOKMARKS);
      }
    } catch(IllegalStateException e) {
      e.printStackTrace();
    }
  }

  /**
   * The tag is fixed: a "LIBRARYISSUES" fragment still held is reused only for the same magazine.
   * The drawer highlights LIBRARY, not OTHER.
   */
  public void showLibraryIssues(Magazine magazine) {

    try {
      Fragment f = getSupportFragmentManager().findFragmentByTag("LIBRARYISSUES");
      // Assumes the held fragment has arguments holding a "magobj" Magazine. Example: if the held
      // fragment shows title 12 and title 15 is asked for, a new fragment replaces it under the
      // same tag.
      if(f == null || ((Magazine) f.getArguments().getParcelable("magobj")).TitleId != magazine.TitleId) {
        f = LibraryIssuesFragment.newInstance(false, magazine);
      }
      getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.content_frame, f, "LIBRARYISSUES")
        .addToBackStack(null)
        .commit();
      if(presenter != null) {
        presenter.selectNav(NavigationDrawer.NavItem.LIBRARY);
      }
    } catch(IllegalStateException e) {
      e.printStackTrace();
    }

  }

  public void showIssues(final int type, final ArrayList<Issue> issues, final String title) {
    try {
      // The title alone is the tag, so a second call with the same title but a different issue
      // list reuses the held fragment, which keeps the issues it was built with.
      Fragment f = getSupportFragmentManager().findFragmentByTag(title);
      if(f == null) {
        f = IssueListFragment.newIssueFragment(
          type,
          issues,
          title,
          true);
      }
      getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.content_frame, f, title)
        .addToBackStack(null)
        .commit();
      if(presenter != null) {
        presenter.selectNav(NavigationDrawer.NavItem.OTHER);
      }
    } catch(IllegalStateException e) {
      e.printStackTrace();
    }
  }

  public void showMagazines(final int type, final ArrayList<Magazine> magazines, final String title) {
    try {
      // Tagged by title only, as in showIssues: the magazines list is used only when no fragment
      // with this title is held.
      Fragment f = getSupportFragmentManager().findFragmentByTag(title);
      if(f == null) {
        f = IssueListFragment.newMagazineFragment(
          type,
          magazines,
          title);
      }
      getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.content_frame, f, title)
        .addToBackStack(null)
        .commit();
      if(presenter != null) {
        presenter.selectNav(NavigationDrawer.NavItem.OTHER);
      }
    } catch(IllegalStateException e) {
      e.printStackTrace();
    }
  }


  public void showRecommendedTitles(final int type, final ArrayList<RecommendedTitle> recommendedTitles, final String title) {
    try {
      // Same tag rule as showMagazines; recommendedTitles is read only when a new fragment is
      // built.
      Fragment f = getSupportFragmentManager().findFragmentByTag(title);
      if(f == null) {
        f = IssueListFragment.newRecommendedFragment(
          type,
          recommendedTitles,
          title);
      }
      getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.content_frame, f, title)
        .addToBackStack(null)
        .commit();
      if(presenter != null) {
        presenter.selectNav(NavigationDrawer.NavItem.OTHER);
      }
    } catch(IllegalStateException e) {
      e.printStackTrace();
    }
  }

  public void showSubCategory(final StoreSubCategory subCategory) {
    try {
      // Keyed by the subcategory name, so two subcategories with the same name share one fragment.
      Fragment f = getSupportFragmentManager().findFragmentByTag(subCategory.Name);
      if(f == null) {
        f = IssueListFragment.newSubCategoryFragment(
          IssueListFragment.TYPE_SUBCATEGORY,
          subCategory,
          true);
      }
      getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.content_frame, f, subCategory.Name)
        .addToBackStack(null)
        .commit();
      if(presenter != null) {
        presenter.selectNav(NavigationDrawer.NavItem.OTHER);
      }
    } catch(IllegalStateException e) {
      e.printStackTrace();
    }
  }

  public void showMagazineDetail(Magazine magazine, boolean showSubs) {

    try {
      // Keyed by the magazine Guid; showSubs takes effect only when the fragment is new, and a
      // reused detail keeps its earlier setting.
      Fragment f = getSupportFragmentManager().findFragmentByTag(magazine.Guid);
      if(f == null) {
        f = DetailFragment.newInstance(magazine, showSubs);
      }
      getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.content_frame, f, magazine.Guid)
        .addToBackStack(null)
        .commit();
      if(presenter != null) {
        presenter.selectNav(NavigationDrawer.NavItem.OTHER);
      }
    } catch(IllegalStateException e) {
      e.printStackTrace();
    }
  }

  public void showIssueDetail(Issue issue) {

    try {
      // Keyed by the issue Guid, so reopening the same issue returns to its held detail fragment.
      Fragment f = getSupportFragmentManager().findFragmentByTag(issue.Guid);
      if(f == null) {
        f = DetailFragment.newInstance(issue);
      }
      getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.content_frame, f, issue.Guid)
        .addToBackStack(null)
        .commit();
      if(presenter != null) {
        presenter.selectNav(NavigationDrawer.NavItem.OTHER);
      }
    } catch(IllegalStateException e) {
      e.printStackTrace();
    }
  }

  public void showCategory(StoreCategory cat) {

    try {
      Fragment f = getSupportFragmentManager().findFragmentByTag(cat.Name);
      if(f == null) {
        f = CategoryFragment.newInstance(cat);
      }
      getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.content_frame, f, cat.Name)
        .addToBackStack(null)
        .commit();
      // Only the PM drawer tracks a selected category; it is set before the highlight changes to
      // OTHER.
      if(presenter instanceof PmNavigationDrawer) {
        ((PmNavigationDrawer) presenter).setSelectedCategory(cat);
      }
      if(presenter != null) {
        presenter.selectNav(NavigationDrawer.NavItem.OTHER);
      }
    } catch(IllegalStateException e) {
      e.printStackTrace();
    }
  }


  public void showMagazineInfo(Magazine magazine) {

    try {
      // The "info_" prefix keeps this tag apart from tags built from plain names, so a category
      // named like the magazine does not clash with its info screen.
      Fragment f = getSupportFragmentManager().findFragmentByTag("info_" + magazine.getName());
      if(f == null) {
        f = TitleInfoFragment.newInstance(magazine);
      }
      getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.content_frame, f, "info_" + magazine.getName())
        .addToBackStack(null)
        .commit();
      if(presenter != null) {
        presenter.selectNav(NavigationDrawer.NavItem.OTHER);
      }
    } catch(IllegalStateException e) {
      e.printStackTrace();
    }
  }

  public void showSearch(String query) {
    try {
      // Example: query "cars" gives tag "SEARCH_cars", so repeating a search reuses its held
      // listing fragment.
      Fragment f = getSupportFragmentManager().findFragmentByTag(TAG_SEARCH + "_" + query);

      if(f == null) {
        Bundle bundle = new Bundle();
        // store type 3 is the search listing
        bundle.putInt("type", IssueListFragment.TYPE_SEARCH);
        bundle.putString("query", query);

        f = new IssueListFragment();
        // Type and query go in as raw arguments here instead of through a factory method as the
        // other listings do.
        f.setArguments(bundle);
      }
      getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.content_frame, f, TAG_SEARCH + "_" + query)
        .addToBackStack(null)
        .commit();
      if(presenter != null) {
        presenter.selectNav(NavigationDrawer.NavItem.OTHER);
      }
    } catch(IllegalStateException e) {
      e.printStackTrace();
    }
  }


  @Override public void initNavigation(Bundle savedInstanceState) {
    // createDrawer is the hook subclasses override; setup is handed the saved state along with
    // this activity as both context and listener.
    presenter = createDrawer();
    presenter.setup(savedInstanceState, this, this);
  }

  /** The drawer of this home; the branded home has its own. */
  protected NavigationDrawer createDrawer() {
    return new PmNavigationDrawer(this, 0, this);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    // onPostCreate runs after saved state is restored, so the toggle is synced against the
    // restored drawer rather than during onCreate.
    super.onPostCreate(savedInstanceState);
    if(presenter != null) {
      presenter.syncToggle();
    }
  }

  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if(presenter != null) {
      // Forwarded so the drawer can adjust to the new configuration, such as a rotation.
      presenter.onConfigurationChanged(newConfig);
    }
  }

  @Override public void selectNav(NavigationDrawer.NavItem navigationItem) {
    // Items not matched here, such as OTHER, do nothing. VOUCHER opens gift activation from the
    // current content fragment without swapping the content.
    if(navigationItem == NavigationDrawer.NavItem.HOME) {
      showHome();
    } else if(navigationItem == NavigationDrawer.NavItem.LIBRARY) {
      showLibrary();
    } else if(navigationItem == NavigationDrawer.NavItem.ON_DEVICE) {
      showOnDevice();
    } else if(navigationItem == NavigationDrawer.NavItem.BOOKMARKS) {
      showBookmarks();
    } else if(navigationItem == NavigationDrawer.NavItem.VOUCHER) {
      // getContentFragment returns null when no fragment sits in the content frame yet.
      ActivityGiftActivation.start(getContentFragment());
    }
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    // The drawer gets the first chance at each item; anything it does not consume goes to the
    // superclass. presenter must already be set, which onCreate ensures.
    if(presenter.onMenuItemSelected(item)) {
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override public void onMenuSelected(int which) {
    // option 4 (feedback) is the only one that works offline
    if(which != 4 && !DeviceUtils.isNetworkAvailable(context)) {
      DialogUtils.showNoConnectionDialog(context);
    } else {
      // Example: which 0 offline shows the no-connection dialog; which 4 offline still sends
      // feedback; which 3, or any value not listed, does nothing even online.
      switch(which) {
        case 0:
          checkPurchaseState();
          break;
        case 1:
          promptLogin();
          break;
        case 2:
          ActivityGiftActivation.start(getContentFragment());
          break;
        case 4:
          FeedbackEmailer.sendFeedbackEmail(context);
          break;
      }
    }
  }

  private void promptLogin() {
    // Users already logged in get no popup; the case is only logged as an error.
    if(AccountUtils.isLoggedOut(context)) {
      PopupLoginRegister.show(this);
    } else {
      Logger.e(TAG, "User is already logged in");
    }
  }

  private Fragment getContentFragment() {
    return getSupportFragmentManager().findFragmentById(R.id.content_frame);
  }

  public void checkPurchaseState() {
    // Repeats the network check of onMenuSelected since this method is public and can be reached
    // without that menu path.
    if(!DeviceUtils.isNetworkAvailable(context)) {
      DialogUtils.showNoConnectionDialog(context);
      return;
    }

    if(helper == null) {
      createHelper();
    }
    helper.run(new PurchaseTask.Callback() {
      @Override public void onComplete() {
        // The callback can arrive after the user has moved on, so the content fragment is looked
        // up at completion; only a store listing shown then is refreshed.
        if(getContentFragment() instanceof BaseStoreIssuesFragment) {
          ((BaseStoreIssuesFragment) getContentFragment()).onRefreshRequested();
        }
      }
    });
  }


}
