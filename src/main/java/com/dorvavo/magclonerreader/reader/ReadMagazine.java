/*
 * Shows a regular issue with the page views of custom issues. onCreate wraps the issue in a
 * CustomIssue with one scroll page per issue page, picks the starting position and asks for the
 * issue's hyperlinks. setupLayout gives the pager one CustomPageView per scroll page and keeps the
 * live views in pageViews. Selection changes, bookmarks and late hotspot updates reach those views
 * through that list. Page files and page URLs follow the same high/ and low/ layout, locally and
 * on the server.
 */
package com.dorvavo.magclonerreader.reader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.analytics.AnalyticsHelper;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomPage;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomScrollPage;
import com.dorvavo.magclonerreader.model.files.IssueFileReader;
import com.dorvavo.magclonerreader.provider.server.IssueHyperlinksLoader;
import com.dorvavo.magclonerreader.reader.adapter.IssuePagesAdapter;
import com.dorvavo.magclonerreader.reader.base.BaseReader;
import com.dorvavo.magclonerreader.reader.custombuild.CustomPageView;
import com.dorvavo.magclonerreader.reader.storage.PageViewTracker;
import com.dorvavo.magclonerreader.reader.util.ReaderSessionHelper;
import com.dorvavo.magclonerreader.utils.DownloadUtils;
import com.dorvavo.magclonerreader.utils.NetworkUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Reads a regular issue (extra "issueobject"): one page a screen, from page 0 (the cover) to
 * NumberOfPages - 1, stored in high/ with small copies in low/. Opens at the extra "page", else
 * at the page last read.
 */
public class ReadMagazine extends BaseReader {
  /**
   * Holds only the views the pager has created and not yet destroyed, so the loops below reach
   * live pages only.
   */
  private final ArrayList<CustomPageView> pageViews = new ArrayList<>();

  /** Opens the issue at the page. */
  public static void start(Context context, Issue issue, int page) {
    Intent intent = new Intent(context, ReadMagazine.class);
    intent.putExtra("issueobject", issue);
    intent.putExtra("page", page);
    context.startActivity(intent);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.y);
    issue = getIntent().getParcelableExtra("issueobject");
    // Creates the issue folder and its issue.bin before any page is read or saved there.
    IssueFileReader.prepare(getApplicationContext(), issue);
    ReaderSessionHelper.begin(context, issue);

    // A screen per page
    customIssue = new CustomIssue(issue);
    customIssue.scrollPages = new ArrayList<>();
    // For example, 3 pages give scroll pages [0], [1] and [2], each holding one CustomPage, so a
    // pager position is the index of its page here.
    for (int page = 0; page < issue.NumberOfPages; page++) {
      CustomScrollPage scrollPage = new CustomScrollPage();
      scrollPage.customPages.add(new CustomPage(page));
      customIssue.scrollPages.add(scrollPage);
    }

    setupActionBar();
    thumbnailList.setAdapter(new IssuePagesAdapter(this, customIssue,
        position -> scrollToPage(getPageNumber(position))));
    // The seek bar covers page indexes, e.g. 0 to 19 for a 20-page issue.
    seekBar.setMax(issue.NumberOfPages - 1);
    // An explicit "page" extra wins, even 0. The bookmark is used only when the resume-reading
    // setting allows it; otherwise currentPosition is left as it is.
    if (getIntent().hasExtra("page")) {
      currentPosition = getIntent().getIntExtra("page", 0);
    } else if (NetworkUtils.shouldResumeReading(context)) {
      currentPosition = NetworkUtils.getBookmarkPage(context, issue, false);
    }

    // cache true and refresh false: the last kept reply is served if it can be read, else the
    // network is asked. The error listener is null, so on failure pages simply get no hotspots.
    IssueHyperlinksLoader.getInstance(context).loadHyperlinks(context, issue, response -> {
      if (response != null && response.value != null) {
        setHyperlinks(response.value);
      }
    }, null, true, false);

    AnalyticsHelper.sendScreenView(context, "Read Issue - " + issue.Name, true);
  }

  @Override protected void setupLayout() {
    viewPager.setAdapter(new PagerAdapter() {
      @Override public int getCount() {
        return customIssue.scrollPages.size();
      }

      @Override public Object instantiateItem(ViewGroup container, int position) {
        CustomPageView pageView = new CustomPageView(context);
        pageView.bind(customIssue.scrollPages.get(position), customIssue, viewPager,
            ReadMagazine.this, position, sessionTracker);
        // A view created at the current item gets the selected and settled calls here. The change
        // listener below only handles later changes, so without this the first page shown would
        // never be started.
        if (position == viewPager.getCurrentItem()) {
          pageView.onPageSelected();
          pageView.onPageSettled();
        }
        pageViews.add(pageView);
        container.addView(pageView);
        return pageView;
      }

      @Override public void destroyItem(ViewGroup container, int position, Object object) {
        CustomPageView pageView = (CustomPageView) object;
        pageView.destroy();
        container.removeView(pageView);
        pageViews.remove(pageView);
      }

      @Override public boolean isViewFromObject(View view, Object object) {
        return view == object;
      }
    });
    pageHelper.attach(viewPager);
    viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override public void onPageSelected(int position) {
        // Tracking and leavePage both need the old currentPosition, so it is replaced only at the
        // end of this method.
        PageViewTracker.trackPageChange(context, getPageNumber(currentPosition),
            getPageNumber(position), issue, false);
        NetworkUtils.saveBookmarkPage(context, issue, position, false);
        // Every live view hears of the change; only the one at the new position is selected and
        // settled.
        for (CustomPageView pageView : pageViews) {
          pageView.onPageChanged();
          if (pageView.pagePosition == position) {
            pageView.onPageSelected();
            pageView.onPageSettled();
          }
        }
        leavePage(currentPosition);
        currentPosition = position;
      }
    });
    // Shows the position chosen in onCreate, once the pager has its adapter and helper.
    pageHelper.showPage(currentPosition);
  }

  /**
   * Hyperlinks may arrive after views already exist, so each live view redraws its hotspots from
   * the stored pickers.
   */
  @Override protected void setHyperlinks(ArrayList<Picker> pickers) {
    super.setHyperlinks(pickers);
    for (CustomPageView pageView : pageViews) {
      pageView.refreshHotspots();
    }
  }

  /**
   * Resolves to the issue folder plus "low/" or "high/" plus the page's file name, matching the
   * URL below.
   */
  @Override protected File getPageFile(int page, boolean low) {
    return new File(DownloadUtils.getIssuePath(context, issue) + (low ? "low/" : "high/")
        + DownloadUtils.getPageFileName(page));
  }

  /**
   * Mirrors getPageFile under issue.Url, so a page's local path and its server path differ only in
   * their root.
   */
  @Override protected String getPageUrl(int page, boolean low) {
    return issue.Url + (low ? "low/" : "high/") + DownloadUtils.getPageFileName(page);
  }

  @Override protected void onResume() {
    super.onResume();
    sessionTracker.resumeSession(issue.Name, issue.TitleId, getResources().getConfiguration(),
        issue.Id, false);
  }

  @Override protected void onPause() {
    super.onPause();
    // Going to the background leaves and stops the current page, just as a page change does with
    // leavePage.
    leavePage(currentPosition);
    stopPage(currentPosition);
  }
}
