/*
 * Runs the regular issue reader end to end. setUp signs in a stored user, fetches issue 1011 of
 * title 101 from the local service and downloads its pages. read then opens the issue the way
 * PromptUtils.openIssue does: it captures the intent that call starts and launches ReadMagazine
 * with it. open waits until the pager holds a view for its current page. The tests cover moving
 * between pages, reopening where reading stopped, and bookmarks stored in the database and shown
 * in the bookmarks pane and adapter.
 */
package com.dorvavo.magclonerreader.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.LocalApp.waitFor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.model.BookmarkDatabase;
import com.dorvavo.magclonerreader.reader.custombuild.CustomPageView;
import com.dorvavo.magclonerreader.reader.util.ReaderSessionHelper;
import com.dorvavo.magclonerreader.utils.PromptUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import testing.LocalApp;

import ui.adapter.BookmarkIssueAdapter;
import ui.store.IssueReaderFragment;

/**
 * Native graphics mode gives real bitmaps, so decoded page sizes and drawn covers can be checked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadMagazineTest {

  @Rule
  public final LocalApp local = new LocalApp();
  private final Application context = RuntimeEnvironment.getApplication();
  private Issue issue;
  private ViewPager pager;

  @Before
  public void setUp() throws Exception {
    LocalApp.storeUser(1);
    issue = ReaderFixture.issue(context, 101, 1011);
    ReaderFixture.download(context, issue);
  }

  /** Reads the issue as its Read action does. */
  private ReadMagazine read() throws Exception {
    Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
    PromptUtils.openIssue(screen, issue, null, null, "Test");
    // openIssue starts the reader from a throwaway activity; the intent it started is captured and
    // used to build the real reader.
    return open(shadowOf(screen).getNextStartedActivity());
  }

  private ReadMagazine open(Intent intent) throws Exception {
    ReadMagazine reader = Robolectric.buildActivity(ReadMagazine.class, intent).setup().get();
    pager = reader.findViewById(R.id.reader_pager);
    // The pager builds its page views only after layout, so the test polls until the current
    // page's view exists.
    waitFor(() -> ReaderFixture.pageAt(pager, pager.getCurrentItem()));
    return reader;
  }

  @Test
  public void theReaderOpensAtTheCoverMovesBySwipeAndThumbnailAndReopensThere() throws Exception {
    ReadMagazine reader = read();

    assertEquals(issue.NumberOfPages, pager.getAdapter().getCount());
    assertEquals(0, pager.getCurrentItem());
    CustomPageView cover = ReaderFixture.pageAt(pager, 0);
    ImageView page = (ImageView) ((ViewGroup) cover.getChildAt(0)).getChildAt(0);
    // The bitmap in the cover's image view must have the width decoded from the downloaded page,
    // which shows the real file reached the view.
    assertEquals(120, ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth());
    // Opening the reader records this issue as the last one read.
    assertEquals(issue.Id, ReaderSessionHelper.getLastReadIssue(context).Id);

    ReaderFixture.swipeLeft(pager);
    assertEquals(1, pager.getCurrentItem());
    RecyclerView thumbnails = reader.findViewById(R.id.reader_thumbnails);
    // Tapping thumbnail 3 jumps straight to that page, and the seek bar follows the pager.
    thumbnails.findViewHolderForAdapterPosition(3).itemView.performClick();
    assertEquals(3, pager.getCurrentItem());
    assertEquals(3, ((SeekBar) reader.findViewById(R.id.reader_seek_bar)).getProgress());

    // Reading again from scratch reopens at page 3, where the previous session stopped.
    read();
    assertEquals(3, pager.getCurrentItem());
  }

  @Test
  public void aBookmarkedPageIsListedReadFromTheBookmarksPaneAndRemoved() throws Exception {
    ReadMagazine reader = read();
    pager.setCurrentItem(2);

    shadowOf(reader).clickMenuItem(R.id.ao);
    BookmarkDatabase db = new BookmarkDatabase(context).open();
    // Bookmarks are looked up by the issue's Guid; the first one must point at page 2, the page
    // shown when the menu item was clicked.
    assertEquals(2, db.getBookmarks(issue.Guid).get(0).page);

    IssueReaderFragment pane = IssueReaderFragment.newInstance(issue);
    // commitNow attaches the pane synchronously, so its list view exists on the next line.
    reader.getSupportFragmentManager().beginTransaction().add(android.R.id.content, pane).commitNow();
    ListView list = (ListView) pane.getView();
    // performItemClick needs a row view, which is taken from the list's own adapter for position
    // 0.
    list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    // The click starts a reader through the application context, and that intent is opened as a
    // second reader.
    Intent read = shadowOf(context).getNextStartedActivity();
    open(read);
    assertEquals(2, pager.getCurrentItem());

    shadowOf(reader).clickMenuItem(R.id.an);
    assertTrue(db.getBookmarks(issue.Guid).isEmpty());
    db.close();
  }

  @Test
  public void aBookmarksCoverLoadsFromItsIssuesFolder() throws Exception {
    shadowOf(read()).clickMenuItem(R.id.ao);

    // as the bookmarks screen lists it
    BookmarkDatabase db = new BookmarkDatabase(context).open();
    // The adapter takes its rows from the bookmark database; the cover is loaded into the row's
    // image view later, hence the wait.
    BookmarkIssueAdapter adapter = new BookmarkIssueAdapter(context, db.getPMBookmarkIssues(), true);
    db.close();
    ImageView cover = adapter.getView(0, null, new ListView(context)).findViewById(R.id.pmBookmarkIssueImage);
    waitFor(() -> cover.getDrawable() instanceof BitmapDrawable);
    assertTrue(cover.getDrawable() instanceof BitmapDrawable);
  }
}
