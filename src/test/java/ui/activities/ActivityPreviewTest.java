/*
 * Checks the preview pager. A priced issue gets an extra upsell page after its preview pages, a
 * screen started without extras finishes, and the upsell page shows a loaded image of the issue's
 * next page. The last test reaches the preview as a user would: through the title's issue list,
 * the issue popup and its preview button.
 */
package ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.LocalApp.waitFor;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import pm.ui.drawer.DetailFragmentTest;
import testing.LocalApp;
import ui.popups.PopupIssue;

@RunWith(RobolectricTestRunner.class)
public class ActivityPreviewTest {

	@Rule
	public final LocalApp local = new LocalApp();

	/**
	 * Builds an issue with two preview pages and the given pricing tier, opens the preview on it,
	 * and returns the pager's page count.
	 */
	private int pages(int pricingTier) {
		Issue issue = new Issue();
		issue.Url = "http://127.0.0.1:9/content/1012/";
		issue.PricingTier = pricingTier;
		issue.PreviewPages = new ArrayList<>(Arrays.asList(1, 2));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityPreview.class)
				.putExtra("issueobject", issue).putExtra("magobj", new Magazine(issue));
		ActivityPreview preview = Robolectric.buildActivity(ActivityPreview.class, intent).setup().get();
		return ((ViewPager) preview.findViewById(R.id.previewViewPager)).getAdapter().getCount();
	}

	@Test
	public void onlyAPricedIssueGetsTheUpsellPage() {
		// Tier 2 gives 2 preview pages plus the upsell, so 3. Tiers 0 and -1 give just the 2
		// preview pages.
		assertEquals(3, pages(2));
		assertEquals(2, pages(0));
		assertEquals(2, pages(-1));
	}

	@Test
	public void withoutExtrasThePreviewEnds() {
		assertTrue(Robolectric.buildActivity(ActivityPreview.class).setup().get().isFinishing());
	}

	@Test
	public void theUpsellPageShowsTheIssuesNextPage() throws Exception {
		// Opening the issue leaves the popup's intent as the application's next started activity.
		DetailFragmentTest.openTitle(R.string.pm_feature_issues, "World Weekly 15 March");
		PopupIssue popup = Robolectric.buildActivity(PopupIssue.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		popup.findViewById(R.id.popup_issue_preview).performClick();
		final ActivityPreview preview = Robolectric.buildActivity(ActivityPreview.class,
				shadowOf(popup).getNextStartedActivity()).setup().get();
		ViewPager pager = (ViewPager) preview.findViewById(R.id.previewViewPager);

		// The last page is the upsell page.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);

		// Waits until the upsell view exists and its image has loaded as a BitmapDrawable.
		waitFor(() -> preview.findViewById(R.id.preview_upsell_image) != null
				&& ((ImageView) preview.findViewById(R.id.preview_upsell_image)).getDrawable() instanceof BitmapDrawable);
	}
}
