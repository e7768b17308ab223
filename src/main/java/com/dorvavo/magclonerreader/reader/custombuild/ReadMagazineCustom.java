/*
 * Shows a custom-built magazine issue as a horizontal pager of scroll pages, each a CustomPageView
 * inside a LinearLayout wrapper. onCreate builds the CustomIssue on a worker thread, sets
 * orientation and the thumbnail list, then the base reader calls setupLayout to attach the pager.
 * Page selection drives tracking, bookmarking and the page lifecycle calls (changed, selected,
 * settled, left). Picker taps either jump to a page and sub-page, or toggle hotspot visibility
 * flags on the issue's pickers and then redraw every live page. pageLayouts holds the wrappers the
 * adapter has created and not yet destroyed, and it is the list that selection and picker handling
 * search.
 */
package com.dorvavo.magclonerreader.reader.custombuild;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.analytics.AnalyticsHelper;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomPage;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomScrollPage;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssueHyperlinks;
import com.dorvavo.magclonerreader.provider.CustomIssueBuilder;
import com.dorvavo.magclonerreader.provider.server.IssueHyperlinksLoader;
import com.dorvavo.magclonerreader.model.files.IssueFileReader;
import com.dorvavo.magclonerreader.reader.adapter.IssuePagesAdapter;
import com.dorvavo.magclonerreader.reader.base.BaseReader;
import com.dorvavo.magclonerreader.reader.util.ReaderSessionHelper;
import com.dorvavo.magclonerreader.reader.util.ScreenOrientation;
import com.dorvavo.magclonerreader.reader.picker.PickerActivity;
import com.dorvavo.magclonerreader.reader.picker.activities.VideoPlayer;
import com.dorvavo.magclonerreader.reader.storage.PageNavigator;
import com.dorvavo.magclonerreader.reader.storage.PageViewTracker;
import com.dorvavo.magclonerreader.utils.AndroidVersion;
import com.dorvavo.magclonerreader.utils.DeviceUtils;
import com.dorvavo.magclonerreader.utils.NetworkUtils;
import com.dorvavo.magclonerreader.utils.ShareHelper;

import java.util.ArrayList;

public class ReadMagazineCustom extends BaseReader {
  /**
   * Created during activity construction on the main thread, so posted runnables run on the UI
   * thread; onPageSelected clears it so that only the latest selection's delayed settle runs.
   */
  private Handler handler = new Handler();
  /**
   * Set the first time the adapter builds the page at initialPage, so that page is settled and
   * selected only once.
   */
  private boolean initialPageShown = false;
  private PagePagerAdapter pagerAdapter;
  private Magazine magazine;
  /**
   * Delay between a page being selected and its onPageSettled call.
   */
  private static final long scrollDelayMs = 750;
  private PageNavigator pageCallback;
  /**
   * Wrappers currently held by the pager. instantiateItem adds them and destroyItem removes them,
   * so only live pages are searched.
   */
  private ArrayList<LinearLayout> pageLayouts;
  /**
   * Pager position to open at: the bookmark when resuming, otherwise 0.
   */
  public int initialPage;

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public static void start(Context context, CustomIssue customIssue, View view) {
    // A null issue starts nothing. The extra key must match the one onCreate reads.
    if (customIssue != null) {
      Intent intent = new Intent(context, ReadMagazineCustom.class);
      intent.putExtra("issueobject", customIssue.issue);
      // The shared-element transition bundle is used only on Jelly Bean or later and only when
      // there is a view to animate from.
      if (AndroidVersion.isJellyBeanOrLater() && view != null) {
        context.startActivity(intent, DeviceUtils.makeTransitionBundle(view));
      } else {
        context.startActivity(intent);
      }
    }
  }

  @TargetApi(Build.VERSION_CODES.GINGERBREAD)
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.y);

    // Get and set issue from intent
    issue = getIntent().getParcelableExtra("issueobject");

    // Prepare the file reader
    IssueFileReader.prepare(getApplicationContext(), issue);

    // Setup a reader session tracker
    ReaderSessionHelper.begin(context, issue);

    // Passed only to the issue builder below.
    magazine =
        new Magazine(getString(R.string.cD), getString(R.string.X), "", "", 0, "", "", "", "", "");

    // Make the custom issue on a worker thread and wait for it: the builder may fetch over the
    // network, which the main thread may not do
    CustomIssueBuilder issueBuilder = new CustomIssueBuilder(context);
    // join gives a happens-before edge, so after it returns the main thread sees the customIssue
    // the worker wrote. The UI thread is blocked until build returns.
    Thread buildThread = new Thread(() -> customIssue = issueBuilder.build(issue, magazine, true));
    buildThread.start();
    try {
      buildThread.join();
    } catch (InterruptedException e) {
      // customIssue stays null, so the reader finishes
    }

    // Could not build issue
    if (customIssue == null) {
      // Nothing past this point runs without a built issue.
      finish();
      return;
    }

    // Set orientation
    if (customIssue.isLandscape) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    } else if (DeviceUtils.isTablet(context)) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    // Ensure action bar
    setupActionBar();

    // Init pages
    initPages();

    // Analytics
    AnalyticsHelper.sendScreenView(context, "Read Custom Issue - " + issue.Name, true);
  }

  private void initPages() {
    if (customIssue != null) {
      // The activity itself is the PageNavigator that every CustomPageView receives in bind.
      pageCallback = this;
      pageLayouts = new ArrayList<>();

      // Set adapter
      thumbnailList.setAdapter(
          new IssuePagesAdapter(this, customIssue, new IssuePagesAdapter.OnPageClickListener() {
            @Override public void onPageClicked(int position) {
              // Thumbnail positions go through getPageNumber before scrolling, so the list and the
              // pager may number pages differently.
              scrollToPage(getPageNumber(position));
            }
          }));
      // The seek bar spans one step per scroll page, not per custom page.
      seekBar.setMax(customIssue.scrollPages.size());

      // Reopen at the bookmarked page?
      if (NetworkUtils.shouldResumeReading(context)) {
        initialPage = NetworkUtils.getBookmarkPage(context, issue, true);
      } else {
        initialPage = 0;
      }
      // Seeding currentPosition means the first onPageSelected reports the change and calls
      // leavePage from the page that was actually open.
      currentPosition = initialPage;

      loadHyperlinks();
    }
  }

  private void loadHyperlinks() {
    // Hyperlinks arrive asynchronously and are applied only on a non-null response with a value.
    // Errors are ignored, so the reader works without them.
    IssueHyperlinksLoader.getInstance(context)
        .loadHyperlinks(context, customIssue.issue, new Response.Listener<GetIssueHyperlinks>() {
          @Override public void onResponse(GetIssueHyperlinks response) {
            if (response != null && response.value != null) {
              setHyperlinks(response.value);
            }
          }
        }, new Response.ErrorListener() {
          @Override public void onErrorResponse(VolleyError error) {

          }
        }, true, false);
  }

  /**
   * Called by the base reader. initPages must already have set initialPage, which setupViewPager
   * opens.
   */
  @Override protected void setupLayout() {
    // Setup pager
    setupViewPager();
  }

  private void setupViewPager() {
    // Set the page adapter
    pagerAdapter = new PagePagerAdapter();
    viewPager.setAdapter(pagerAdapter);
    // pageHelper is attached before showPage below, which relies on it.
    pageHelper.attach(viewPager);

    // Listen for page change events
    viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override public void onPageScrolled(int position, float positionOffset,
          int positionOffsetPixels) {

      }

      @Override public void onPageSelected(int position) {
        // Update page tracking
        int oldPage = getPageNumber(currentPosition);
        int newPage = getPageNumber(position);
        PageViewTracker.trackPageChange(context, oldPage, newPage, issue, customIssue != null);

        // Lets the pager intercept touches again after a page may have claimed them.
        viewPager.requestDisallowInterceptTouchEvent(false);

        // Update bookmark
        NetworkUtils.saveBookmarkPage(context, issue, position, true);

        // Notify every page of the change
        int childCount = viewPager.getChildCount();
        // Each child is cast to LinearLayout and its first child to CustomPageView. A failing cast
        // or a page's exception is logged and the loop moves on to the next child.
        for (int i = 0; i < childCount; i++) {
          try {
            LinearLayout lin = (LinearLayout) viewPager.getChildAt(i);
            CustomPageView scrollViewPage = (CustomPageView) lin.getChildAt(0);
            if (scrollViewPage != null) {
              scrollViewPage.onPageChanged();
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

        // Notify the newly selected page, once now and once after a delay
        try {
          // Cancels a settle still pending from an earlier quick swipe, so after swiping through
          // pages 2, 3 and 4 within 750 ms only page 4 settles.
          handler.removeCallbacksAndMessages(null);
          handler.postDelayed(new Runnable() {
            @Override public void run() {
              // The page is looked up when the runnable fires, so a page destroyed in the meantime
              // is simply not found.
              for (LinearLayout lin : pageLayouts) {
                CustomPageView scrollViewPage = (CustomPageView) lin.getChildAt(0);
                if (scrollViewPage.pagePosition == position) {
                  scrollViewPage.onPageSettled();
                  break;
                }
              }
            }
          }, scrollDelayMs);

          // onPageSelected fires at once, while onPageSettled waits for scrollDelayMs.
          for (LinearLayout lin : pageLayouts) {
            CustomPageView scrollViewPage = (CustomPageView) lin.getChildAt(0);
            if (scrollViewPage.pagePosition == position) {
              scrollViewPage.onPageSelected();
              break;
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }

        // Handle exiting a page
        leavePage(currentPosition);

        // Update reference point
        currentPosition = position;
      }

      @Override public void onPageScrollStateChanged(int state) {

      }
    });

    // Open to the desired page
    pageHelper.showPage(initialPage);
  }

  @Override protected void onResume() {
    super.onResume();

    if (viewPager != null) {
      viewPager.requestDisallowInterceptTouchEvent(false);
    }
    if (sessionTracker != null) {
      // Resumes the session only if the base reader created a tracker.
      sessionTracker.resumeSession(issue.Name, issue.TitleId, getResources().getConfiguration(),
          issue.Id, true);
    }
  }

  @Override
  public void dispatchTouch(MotionEvent event, int viewWidth, int viewHeight) {
    // Use the default handling when an overlay is open or the event is not handled here
    if (hasOverlayOpen() || event == null) {
      super.dispatchTouch(event, viewWidth, viewHeight);
    } else {
      if (!handleTouchEvent(event, viewWidth, viewHeight)) {
        super.dispatchTouch(event, viewWidth, viewHeight);
      }
    }
  }

  private class PagePagerAdapter extends PagerAdapter {

    @Override public int getCount() {
      // One pager item per scroll page. Each scroll page may hold several custom pages.
      return customIssue.scrollPages.size();
    }

    @Override public void startUpdate(View container) {
    }

    @Override public Object instantiateItem(View collection, int position) {
      LinearLayout lin = new LinearLayout(context);
      ViewGroup.LayoutParams linp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT);
      lin.setLayoutParams(linp);

      CustomPageView scrollPage = new CustomPageView(context);
      // Every page gets the same pager, navigator and session tracker, plus its own position,
      // which later lookups compare against pagePosition.
      scrollPage.bind(customIssue.scrollPages.get(position), customIssue, viewPager, pageCallback,
          position, sessionTracker);

      // Activate the first shown page once
      if (!initialPageShown && position == initialPage) {
        initialPageShown = true;
        scrollPage.onPageSettled();
        scrollPage.onPageSelected();
      }

      // Pages with scroll type 1 in portrait, and pages with a single custom page, get vertical margins
      LinearLayout.LayoutParams lp =
          new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT);
      // Only these pages get vertical letterbox margins and lose overscroll. Multi-page scroll
      // pages in landscape, or types other than 1, fill the pager.
      if ((ScreenOrientation.getOrientation(context) == ScreenOrientation.Orientation.PORTRAIT
          && customIssue.scrollPages.get(position).scrollType == 1)
          || customIssue.scrollPages.get(position).customPages.size() == 1) {
        // Handle margins
        int margin = computePageMargin();
        // The same margin is applied at top and bottom, centring the page vertically.
        lp.setMargins(0, margin, 0, margin);
        scrollPage.setOverScrollMode(View.OVER_SCROLL_NEVER);
      }
      scrollPage.setLayoutParams(lp);

      lin.addView(scrollPage);
      // The wrapper is recorded so selection, picker and hotspot code can reach this page.
      pageLayouts.add(lin);
      ((ViewPager) collection).addView(lin, 0);
      return lin;
    }

    private int computePageMargin() {
      // Handle supplied bitmap size
      int bitmapWidth;
      int bitmapHeight;
      // Reference bitmap sizes: high-density screens use twice the size of the others, and
      // landscape swaps width and height.
      if (DeviceUtils.getDensity(context) == DeviceUtils.DensityBucket.HIGHRES) {
        if (!customIssue.isLandscape) {
          bitmapWidth = 1536;
        } else {
          bitmapWidth = 2008;
        }
        if (!customIssue.isLandscape) {
          bitmapHeight = 2008;
        } else {
          bitmapHeight = 1536;
        }
      } else {
        if (!customIssue.isLandscape) {
          bitmapWidth = 768;
        } else {
          bitmapWidth = 1004;
        }
        if (!customIssue.isLandscape) {
          bitmapHeight = 1004;
        } else {
          bitmapHeight = 768;
        }
      }

      // The larger ratio is the scale that fits the whole bitmap inside the pager. Example:
      // 768x1004 in a 1080x1920 pager gives ratioX 0.711 and ratioY 0.523, so newHeight = 1004 /
      // 0.711 = 1411 and the margin is (1920 - 1411) / 2 = 254.
      float ratioX = (float) bitmapWidth / viewPager.getWidth();
      float ratioY = (float) bitmapHeight / viewPager.getHeight();

      float sampleSize = ratioX > ratioY ? ratioX : ratioY;

      int newHeight = (int) ((bitmapHeight) / sampleSize);

      int margin = 0;
      // A page that already fills the height gets no margin.
      if (viewPager.getHeight() > newHeight) {
        margin = ((viewPager.getHeight() - newHeight) / 2);
      }
      return margin;
    }

    @Override public void destroyItem(View collection, int position, Object view) {
      LinearLayout lin = (LinearLayout) view;
      CustomPageView scrollViewPage = (CustomPageView) lin.getChildAt(0);
      // The page is destroyed before its wrapper is dropped from both the pager and pageLayouts.
      scrollViewPage.destroy();
      ((ViewPager) collection).removeView(lin);
      pageLayouts.remove(lin);
    }

    @Override public boolean isViewFromObject(View view, Object object) {
      // instantiateItem returns the wrapper view itself as the key, so identity comparison
      // suffices.
      return view == object;
    }

    @Override public void finishUpdate(View container) {
    }

    @Override public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override public Parcelable saveState() {
      // No adapter state is saved. The pager position comes back through the bookmark instead.
      return null;
    }
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    // findItem returns null for a missing id, and the resulting exception is caught. Items listed
    // after the missing one then stay visible.
    try {
      // Hide some menu options
      menu.findItem(R.id.ao).setVisible(false);
      menu.findItem(R.id.an).setVisible(false);
      menu.findItem(R.id.aq).setVisible(false);
      menu.findItem(R.id.ax).setVisible(false);
      menu.findItem(R.id.ar).setVisible(false);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return true;
  }

  @Override public void handlePicker(Picker picker, int index, View v) {
    // Link type 2 jumps to a page named by the picker. Every other type takes the base action plus
    // the hotspot handling below.
    if (picker.LinkTypeId == 2) {
      // Get the page index
      String temp = picker.Name;
      // All digits in the name form the page number, e.g. "12b" gives 12. A name with no digits
      // makes Integer.valueOf throw NumberFormatException.
      int pageNo = Integer.valueOf(temp.replaceAll("\\D+", ""));
      scrollToPage(pageNo);

      // A letter suffix selects a position within the page
      temp = picker.Name.replaceAll("\\d", "");
      temp = temp.toLowerCase();
      char initialOffset = 'a';
      if (!temp.equals("")) {
        char letter = temp.charAt(0);
        // The first letter is an offset from 'a': "12b" gives 1, and "12a" gives 0 and stops,
        // since the page is already shown at its start.
        int skipTo = letter - initialOffset;
        if (skipTo == 0) return;

        for (LinearLayout lin : pageLayouts) {
          CustomPageView scrollViewPage = (CustomPageView) lin.getChildAt(0);
          // We only need the current page
          if (scrollViewPage.pagePosition == viewPager.getCurrentItem()) {
            scrollViewPage.scrollToSubPage(skipTo);
            break;
          }
        }
      }
    } else {
      // Do the default action
      super.handlePicker(picker, index, v);

      switch (picker.LinkTypeId) {
        case 2048:

          for (CustomScrollPage scrollPage : customIssue.scrollPages) {
            for (CustomPage customPage : scrollPage.customPages) {
              for (Picker itr : customPage.picker) {
                // Only the picker matching PickerElementId is acted on. Every other picker in the
                // issue is hidden, so at most the target stays visible.
                if (itr.Id == picker.PickerElementId) {
                  // Full-screen hotspots launch rather than toggle: type 4 plays video, and types
                  // 512 and 8 open the picker activity. Other types do nothing.
                  if (itr.IsFullScreenHotSpot()) {
                    // Now check the action type
                    if (itr.LinkTypeId == 4) {
                      VideoPlayer.play(context, customIssue.issue, itr, 0);
                    } else if (itr.LinkTypeId == 512
                        || itr.LinkTypeId == 8) {
                      PickerActivity.start(context, customIssue.issue, itr, 0, true, v);
                    }
                  } else {
                    if (itr.isHotSpotVisible) {
                      itr.isHotSpotVisible = false;
                    } else {
                      itr.isHotSpotVisible = true;
                    }
                  }
                } else {
                  itr.isHotSpotVisible = false;
                }
              }
            }
          }
          break;
        case 32768:

          // Each listed overlay id is toggled independently, and pickers not in the list keep
          // their state.
          for (int id : picker.ListOverlayItems) {
            for (CustomScrollPage scrollPage : customIssue.scrollPages) {
              for (CustomPage customPage : scrollPage.customPages) {
                for (Picker itr : customPage.picker) {
                  if (itr.Id == id) {
                    if (itr.isHotSpotVisible) {
                      itr.isHotSpotVisible = false;
                    } else {
                      itr.isHotSpotVisible = true;
                    }
                  }
                }
              }
            }
          }
          break;
        case 65536:
          Picker originPicker = null;

          for (CustomScrollPage scrollPage : customIssue.scrollPages) {
            for (CustomPage customPage : scrollPage.customPages) {
              for (Picker itr : customPage.picker) {
                // break leaves only the innermost loop, so if several pages hold the id, the last
                // match wins.
                if (itr.Id == picker.OverlayParentId) {
                  originPicker = itr;
                  break;
                }
              }
            }
          }

          if (originPicker != null) {
            // Closes whatever the parent opened: its single element for 2048, or all of its listed
            // overlays for 32768.
            if (originPicker.LinkTypeId == 2048) {
              for (CustomScrollPage scrollPage : customIssue.scrollPages) {
                for (CustomPage customPage : scrollPage.customPages) {
                  for (Picker itr : customPage.picker) {
                    if (itr.Id == originPicker.PickerElementId) {
                      itr.isHotSpotVisible = false;
                    }
                  }
                }
              }
            } else if (originPicker.LinkTypeId == 32768) {
              for (int id : originPicker.ListOverlayItems) {
                for (CustomScrollPage scrollPage : customIssue.scrollPages) {
                  for (CustomPage customPage : scrollPage.customPages) {
                    for (Picker itr : customPage.picker) {
                      if (itr.Id == id) {
                        itr.isHotSpotVisible = false;
                      }
                    }
                  }
                }
              }
            }
          }
          break;
      }

      try {
        // Hotspot flags live on the shared Picker objects, so every live page is redrawn, not just
        // the current one.
        for (LinearLayout lin : pageLayouts) {
          CustomPageView scrollViewPage = (CustomPageView) lin.getChildAt(0);
          if (scrollViewPage != null) {
            scrollViewPage.refreshHotspots();
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override protected void onPause() {
    super.onPause();
    // Order matters: leave, then stop the current page, then pause every live page.
    leavePage(currentPosition);
    stopPage(currentPosition);
    pausePages();
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // Sharing is handled here, and every other item goes to the base reader.
    if (id == R.id.aw) {
      ShareHelper.shareIssue(context, issue);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  public void pausePages() {
    // Only pages currently attached to the pager are paused. A non-matching child is logged and
    // skipped.
    int childCount = viewPager.getChildCount();
    for (int i = 0; i < childCount; i++) {
      try {
        LinearLayout lin = (LinearLayout) viewPager.getChildAt(i);
        CustomPageView scrollViewPage = (CustomPageView) lin.getChildAt(0);
        if (scrollViewPage != null) {
          scrollViewPage.pause();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
