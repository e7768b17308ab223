/*
 * Two-tab screen whose ViewPager holds the user's own page and the library title list. The tabs
 * are drawn by a PagerSlidingTabStrip placed in the action bar in place of the title, and the tab
 * to open arrives as an intent extra from start. A PmNavigationDrawer supplies the side menu. The
 * activity forwards menu preparation, item selection, toggle sync and configuration changes to it.
 * Drawer choices come back through selectNav, which either switches tabs here or opens another
 * screen.
 */
package oblenex;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.ui.BaseActivity;

import pm.drawer.PmNavigationDrawer;
import pm.ui.activities.ActivityPmHome;

import ui.activities.ActivityGiftActivation;
import ui.drawer.NavigationDrawer;
import ui.drawer.NavigationListener;

import com.astuetz.PagerSlidingTabStrip;

public class PMMyOblenexActivity extends BaseActivity implements NavigationListener {
	public static final int TAB_MY_OBLENEX = 0;
	public static final int TAB_LIBRARY = 1;

	private static final String KEY_START_TAB = "keystarttab";
	private PmNavigationDrawer menuHelper;
	private int startTab;
	private Context context;

	/**
	 * Callers pass TAB_MY_OBLENEX or TAB_LIBRARY; if the extra is absent, onCreate falls back to
	 * TAB_MY_OBLENEX.
	 */
	public static void start(Context context, int tab) {
		Intent intent = new Intent(context, PMMyOblenexActivity.class);
		intent.putExtra(KEY_START_TAB, tab);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pm_my_oblenex_activity);
		// context must be set before the pager adapter is created, because the adapter's titles
		// field calls context.getResources() while the adapter is constructed.
		context = this;

		startTab = getIntent().getIntExtra(KEY_START_TAB, TAB_MY_OBLENEX);

		setupMenu(savedInstanceState);

		ViewPager viewPager = (ViewPager) findViewById(R.id.pm_my_oblenex_pager);
		MyOblenexPagerAdapter adapter = new MyOblenexPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(adapter);
		// setCurrentItem runs after setAdapter so the count is known. ViewPager clamps an
		// out-of-range index, so start(context, 5) opens the last tab, the library.
		viewPager.setCurrentItem(startTab);
		// The tab strip is created in code and becomes the action bar's custom view; the title is
		// switched off so only the tabs show.
		PagerSlidingTabStrip tabs = new PagerSlidingTabStrip(this);
		tabs.setViewPager(viewPager);
		tabs.setTextColor(Color.WHITE);
		tabs.setIndicatorColor(Color.WHITE);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setCustomView(tabs);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
	}

	private void setupMenu(Bundle savedInstanceState) {
		menuHelper = new PmNavigationDrawer(this, 1, null);
		menuHelper.setup(savedInstanceState, this, this);
		// Only ActivityPmHome can open a category, so this screen's drawer lists none.
		findViewById(R.id.navigation_drawer_pm_categories_root).setVisibility(View.GONE);
	}

	/**
	 * Drawer items that are not named in these branches are ignored.
	 */
	@Override
	public void selectNav(NavigationDrawer.NavItem item) {
		// Library is this screen's own tab; Home, Bookmarks and On device are screens of the home.
		if (item == NavigationDrawer.NavItem.LIBRARY) {
			((ViewPager) findViewById(R.id.pm_my_oblenex_pager)).setCurrentItem(TAB_LIBRARY);
		} else if (item == NavigationDrawer.NavItem.VOUCHER) {
			startActivity(new Intent(this, ActivityGiftActivation.class));
		} else if (item == NavigationDrawer.NavItem.HOME || item == NavigationDrawer.NavItem.BOOKMARKS
				|| item == NavigationDrawer.NavItem.ON_DEVICE) {
			// CLEAR_TOP together with SINGLE_TOP reuses a running ActivityPmHome in this task. It
			// finishes the activities above it and delivers the chosen item under "nav" to that
			// instance instead of creating a new one.
			startActivity(new Intent(this, ActivityPmHome.class).putExtra("nav", item)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// menuHelper is assigned only in setupMenu, so these null checks cover callbacks that
		// arrive before onCreate reaches it.
		if (menuHelper != null) {
			menuHelper.updateMenuVisibility(menu);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer gets the first chance at the item, and the base class handles it only if the
		// drawer returns false.
		return menuHelper == null ? super.onOptionsItemSelected(item)
				: menuHelper.onMenuItemSelected(item) ? true : super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// syncToggle is left to onPostCreate so that it runs after onCreate, including the drawer
		// setup with savedInstanceState, has completed.
		if (menuHelper != null) menuHelper.syncToggle();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (menuHelper != null) menuHelper.onConfigurationChanged(newConfig);
	}

	/**
	 * Positions match TAB_MY_OBLENEX and TAB_LIBRARY. PAGE_COUNT, the switch in getItem and the
	 * titles array must stay in step. Any other position yields a null fragment.
	 */
	public class MyOblenexPagerAdapter extends FragmentStatePagerAdapter {
		private final static int PAGE_COUNT = 2;
		/**
		 * Read from the outer activity's context as the adapter is constructed. The array needs at
		 * least PAGE_COUNT entries, or getPageTitle throws for the last tab.
		 */
		private String[] titles = context.getResources().getStringArray(R.array.pm_my_oblenex_tabs);

		public MyOblenexPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment retval = null;
			switch (position) {
			case TAB_MY_OBLENEX:
				// FragmentStatePagerAdapter calls getItem only when a page needs a fragment, so
				// each call builds a fresh instance.
				retval = MyOblenexFragment.newInstance();
				break;
			case TAB_LIBRARY:
				retval = PMLibraryTitles.newInstance();
				break;
			}
			return retval;
		}

		@Override
		public int getCount() {
			return PAGE_COUNT;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}
	}
}
