package com.dorvavo.magclonerreader.reader.custombuild;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomScrollPage;
import com.dorvavo.magclonerreader.network.image.RequestLoader;
import com.dorvavo.magclonerreader.reader.storage.PageNavigator;
import com.dorvavo.magclonerreader.reader.util.ReaderSessionHelper;

import java.util.ArrayList;

/**
 * One reader screen: the pages of a row, top to bottom at the view's width, with their hotspots
 * drawn over them. The pages show their small copies until the screen settles as the current one.
 * Hotspots inside an overlay (OverlayParentId set) count only while shown.
 */
public class CustomPageView extends ScrollView {
  /** The pager position of the row. */
  public int pagePosition;

  private final LinearLayout pages;
  private final Paint hotspotPaint = new Paint();
  private final GestureDetector tapDetector;
  private final ArrayList<RequestLoader.ImageRequest> requests = new ArrayList<>();
  private CustomScrollPage scrollPage;
  private ViewPager viewPager;
  private PageNavigator navigator;
  private boolean fullPages;

  public CustomPageView(Context context) {
    super(context);
    pages = new LinearLayout(context);
    pages.setOrientation(LinearLayout.VERTICAL);
    addView(pages, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    hotspotPaint.setColor(getResources().getColor(R.color.reader_hotspot));
    tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override public boolean onSingleTapUp(MotionEvent event) {
        onTap(event);
        return true;
      }
    });
  }

  /** Shows the row; the issue and the session are the reader's. */
  public void bind(CustomScrollPage scrollPage, CustomIssue customIssue, ViewPager viewPager,
      PageNavigator navigator, int position, ReaderSessionHelper sessionTracker) {
    this.scrollPage = scrollPage;
    this.viewPager = viewPager;
    this.navigator = navigator;
    pagePosition = position;
    for (int i = 0; i < scrollPage.customPages.size(); i++) {
      ImageView image = new ImageView(getContext());
      image.setAdjustViewBounds(true);
      pages.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    showPages(false);
  }

  private void showPages(boolean full) {
    fullPages = full;
    cancelRequests();
    for (int i = 0; i < pages.getChildCount(); i++) {
      RequestLoader.ImageRequest request = navigator.loadPage(scrollPage.customPages.get(i).page,
          !full, (ImageView) pages.getChildAt(i));
      if (request != null) {
        requests.add(request);
      }
    }
  }

  private void cancelRequests() {
    for (RequestLoader.ImageRequest request : requests) {
      request.cancel();
    }
    requests.clear();
  }

  /** A row that is no longer current goes back to its top and its small copies. */
  public void onPageChanged() {
    if (pagePosition != viewPager.getCurrentItem()) {
      scrollTo(0, 0);
      if (fullPages) {
        showPages(false);
      }
    }
  }

  /** The current row takes the focus, so keys scroll it. */
  public void onPageSelected() {
    requestFocus();
  }

  /** The current row shows its pages at full size. */
  public void onPageSettled() {
    if (!fullPages) {
      showPages(true);
    }
  }

  /** Nothing runs in a row: its pages stay for when the reader is back. */
  public void pause() {
  }

  public void destroy() {
    cancelRequests();
    for (int i = 0; i < pages.getChildCount(); i++) {
      ((ImageView) pages.getChildAt(i)).setImageDrawable(null);
    }
  }

  public void refreshHotspots() {
    invalidate();
  }

  /** Scrolls to the row's page at the index. */
  public void scrollToSubPage(final int index) {
    if (index < pages.getChildCount()) {
      post(() -> smoothScrollTo(0, pages.getChildAt(index).getTop()));
    }
  }

  @Override public boolean dispatchTouchEvent(MotionEvent event) {
    tapDetector.onTouchEvent(event);
    return super.dispatchTouchEvent(event);
  }

  private void onTap(MotionEvent event) {
    float x = event.getX() + getScrollX();
    float y = event.getY() + getScrollY();
    for (int i = 0; i < pages.getChildCount(); i++) {
      for (Picker picker : scrollPage.customPages.get(i).picker) {
        if (isActive(picker) && area(pages.getChildAt(i), picker).contains(x, y)) {
          navigator.handlePicker(picker, 0, this);
          return;
        }
      }
    }
    navigator.dispatchTouch(event, getWidth(), getHeight());
  }

  @Override protected void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);
    for (int i = 0; i < pages.getChildCount(); i++) {
      for (Picker picker : scrollPage.customPages.get(i).picker) {
        if (isActive(picker)) {
          canvas.drawRect(area(pages.getChildAt(i), picker), hotspotPaint);
        }
      }
    }
  }

  private static boolean isActive(Picker picker) {
    return picker.OverlayParentId == 0 || picker.isHotSpotVisible;
  }

  /** The hotspot's area in the view's content. */
  private RectF area(View page, Picker picker) {
    float left = pages.getLeft() + page.getLeft();
    float top = pages.getTop() + page.getTop();
    return new RectF(left + picker.X * page.getWidth(), top + picker.Y * page.getHeight(),
        left + (picker.X + picker.Width) * page.getWidth(),
        top + (picker.Y + picker.Height) * page.getHeight());
  }
}
