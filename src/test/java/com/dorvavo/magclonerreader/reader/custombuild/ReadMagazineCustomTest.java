/*
 * Reads custom issue 1033 end to end. read fetches the issue as the stored user sees it, downloads
 * it synchronously, posts the completed-download notification, and opens ReadMagazineCustom with
 * the intent a tap on that notification starts. Pager positions are rows, so a link to page 4
 * lands on row 2. Hotspots are hit by taps at fractions of a page. Overlays are detected by
 * drawing the row into a bitmap and comparing the red channel at two points on the page. Each call
 * to read fetches, downloads and opens again, which lets the reopen test check the saved position.
 */
package com.dorvavo.magclonerreader.reader.custombuild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.LocalApp.waitFor;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.downloaders.issuepage.DownloadNotifier;
import com.dorvavo.magclonerreader.reader.ReaderFixture;
import com.dorvavo.magclonerreader.reader.picker.PickerActivity;
import com.dorvavo.magclonerreader.reader.picker.activities.VideoPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import testing.LocalApp;

/**
 * Issue 1033's custom edition: rows [1], [2 3], [4], [5 6]. Hotspots: page 1 links to page 4,
 * page 2 holds a gallery of 3 images, page 4 a full-screen video, page 5 shows a closing overlay.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadMagazineCustomTest {

  @Rule
  public final LocalApp local = new LocalApp();
  private final Application context = RuntimeEnvironment.getApplication();
  private ReadMagazineCustom reader;
  private ViewPager pager;

  @Before
  public void setUp() {
    // Signs in user 1 for every test; the ownership test replaces that user with user 2 before
    // calling read.
    LocalApp.storeUser(1);
  }

  /**
   * Downloads the issue as the signed-in user sees it and reads it from the completed-download
   * notification.
   */
  private void read() throws Exception {
    Issue issue = ReaderFixture.issue(context, 103, 1033);
    CustomIssue customIssue = ReaderFixture.downloadCustom(context, issue);
    // The notification is posted here directly rather than by the download service, so the test
    // starts from the intent a user would tap.
    DownloadNotifier.getInstance(context).showCompletedCustomIssue(context, customIssue);
    Intent intent = ReaderFixture.tapNotification(context);
    reader = Robolectric.buildActivity(ReadMagazineCustom.class, intent).setup().get();
    pager = reader.findViewById(R.id.reader_pager);
    waitFor(() -> ReaderFixture.pageAt(pager, pager.getCurrentItem()));
  }

  private void tapThumbnail(int position) throws Exception {
    RecyclerView thumbnails = reader.findViewById(R.id.reader_thumbnails);
    thumbnails.findViewHolderForAdapterPosition(position).itemView.performClick();
    // A thumbnail tap moves the pager, but the target row's view may appear only after layout, so
    // the test waits for it.
    waitFor(() -> ReaderFixture.pageAt(pager, position));
  }

  @Test
  public void theIssueOpensAtItsFirstRowAndAThumbnailShowsItsRow() throws Exception {
    read();
    assertEquals(4, pager.getAdapter().getCount());
    assertEquals(0, pager.getCurrentItem());

    tapThumbnail(1);
    assertEquals(1, pager.getCurrentItem());
  }

  @Test
  public void aPageLinkJumpsToItsPageAndTheIssueReopensThere() throws Exception {
    read();
    // A quarter across and near the foot of page 1 is its link to page 4, which sits on row 2.
    ReaderFixture.tap(ReaderFixture.pageAt(pager, 0), 0, 0.25f, 0.9f);
    assertEquals(2, pager.getCurrentItem());

    // A fresh read reopens at row 2, where the link left the reader.
    read();
    assertEquals(2, pager.getCurrentItem());
  }

  @Test
  public void galleryAndVideoHotspotsStartTheirActivities() throws Exception {
    read();
    tapThumbnail(1);
    // Row 1 holds pages 2 and 3, so index 0 is page 2, whose gallery hotspot covers this point.
    ReaderFixture.tap(ReaderFixture.pageAt(pager, 1), 0, 0.5f, 0.35f);
    Intent gallery = shadowOf(context).getNextStartedActivity();
    assertEquals(PickerActivity.class.getName(), gallery.getComponent().getClassName());
    PickerActivity pickerActivity = Robolectric.buildActivity(PickerActivity.class, gallery).setup().get();
    ViewGroup content = pickerActivity.findViewById(android.R.id.content);
    // The picker shows its gallery in a ViewPager that is the content's first child, with one page
    // per image.
    assertEquals(3, ((ViewPager) content.getChildAt(0)).getAdapter().getCount());

    tapThumbnail(2);
    // Row 2 holds only page 4, so index 0 is that page, and its middle is the video hotspot.
    ReaderFixture.tap(ReaderFixture.pageAt(pager, 2), 0, 0.5f, 0.5f);
    Intent video = shadowOf(context).getNextStartedActivity();
    assertEquals(VideoPlayer.class.getName(), video.getComponent().getClassName());
    // The video is played from a file on the device, not streamed from the service.
    assertEquals("file", video.getData().getScheme());
  }

  /**
   * Whether the row draws a hotspot at (0.6, y) of its page at the index: the page's colour (a
   * plain one, give or take its JPEG noise) against a spot near its foot.
   */
  private static boolean hotspotAt(CustomPageView row, int index, float y) {
    ViewGroup pages = (ViewGroup) row.getChildAt(0);
    View page = pages.getChildAt(index);
    // The bitmap reaches only to the bottom of the pages group, which is enough to cover every
    // page in the row.
    Bitmap shot = Bitmap.createBitmap(row.getWidth(), pages.getBottom(), Bitmap.Config.ARGB_8888);
    row.draw(new Canvas(shot));
    int x = (int) (page.getLeft() + 0.6f * page.getWidth());
    int top = pages.getTop() + page.getTop();
    // The probed point's red value is compared with a point at 95% of the page height. A gap above
    // 16 counts as drawn content, which allows for JPEG noise: red 200 against 190 is noise, 200
    // against 120 is an overlay.
    return Math.abs(Color.red(shot.getPixel(x, (int) (top + y * page.getHeight())))
        - Color.red(shot.getPixel(x, (int) (top + 0.95f * page.getHeight())))) > 16;
  }

  /**
   * On row [5 6], the page at the index: no overlay at overlayY, a tap on the hotspot at hotspotY
   * shows it, a tap on the overlay's close picker hides it again.
   */
  private void overlayOpensAndCloses(int index, float hotspotY, float overlayY) throws Exception {
    read();
    tapThumbnail(3);
    CustomPageView row = ReaderFixture.pageAt(pager, 3);
    // Page heights are zero until the row is laid out, and a bitmap drawn before then would show
    // nothing.
    waitFor(() -> ((ViewGroup) row.getChildAt(0)).getChildAt(index).getHeight() > 0);
    assertFalse(hotspotAt(row, index, overlayY));

    // The tap uses the same x of 0.6 that hotspotAt probes.
    ReaderFixture.tap(row, index, 0.6f, hotspotY);
    assertTrue(hotspotAt(row, index, overlayY));
    // The second tap lands on the overlay itself, at the point where hotspotAt just found it.
    ReaderFixture.tap(row, index, 0.6f, overlayY);
    assertFalse(hotspotAt(row, index, overlayY));
  }

  @Test
  public void theIngredientsHotspotShowsItsOverlayAndCloseHidesIt() throws Exception {
    // Index 1 is page 6 of row [5 6]: the hotspot is tapped at 55% of its height and the overlay
    // is looked for at 75%.
    overlayOpensAndCloses(1, 0.55f, 0.75f);
  }

  @Test
  public void theTipsHotspotShowsItsOverlayAndTheOverlayClosesItself() throws Exception {
    // Index 0 is page 5 of row [5 6]: the hotspot is at 15% of its height and the overlay is
    // looked for at 35%.
    overlayOpensAndCloses(0, 0.15f, 0.35f);
  }

  @Test
  public void hotspotsRunForOwnedIssuesOnly() throws Exception {
    // Replaces the user stored in setUp before read, so the issue is fetched as user 2 sees it.
    LocalApp.storeUser(2);
    read();
    ReaderFixture.tap(ReaderFixture.pageAt(pager, 0), 0, 0.25f, 0.9f);
    // The same tap that took user 1 to row 2 leaves user 2 on row 0, because the link does not
    // run.
    assertEquals(0, pager.getCurrentItem());
  }
}
