/*
 * Checks that BookmarkIssueAdapter, bound to a real ListView, gives a title header only to rows
 * whose viewType is 0, and still does so after the data changes and the list is laid out again.
 * row() builds the items, layout() makes the ListView create its child views, and header() reads
 * each header back.
 */
package ui.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.datamodel.oblenex.PMBookmarkIssue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BookmarkIssueAdapterTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private static PMBookmarkIssue row(String title, String issue, int viewType) {
		PMBookmarkIssue row = new PMBookmarkIssue();
		row.titleName = title;
		row.issueName = issue;
		row.issueUrl = "http://127.0.0.1:9/content/1/";
		row.viewType = viewType;
		return row;
	}

	/**
	 * A ListView creates no child views until it is measured and laid out, so without this
	 * getChildAt would return null.
	 */
	private static void layout(ListView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}

	/**
	 * Returns null when the row's view has no view with the header id, so null means the row has
	 * no header view at all, not an empty one.
	 */
	private static String header(ListView list, int row) {
		TextView header = (TextView) list.getChildAt(row).findViewById(R.id.pmBookmarkIssueHeaderText);
		return header == null ? null : header.getText().toString();
	}

	@Test
	public void bookmarksAreGroupedUnderTitleHeadersAlsoWhenRowsAreReused() {
		ArrayList<PMBookmarkIssue> rows = new ArrayList<>(Arrays.asList(row("World Weekly", "May", 0),
				row("World Weekly", "June", 1), row("Cocina Viva", "Abril", 0)));
		BookmarkIssueAdapter adapter = new BookmarkIssueAdapter(context, rows, true);
		ListView list = new ListView(context);
		list.setAdapter(adapter);
		layout(list);

		assertEquals("World Weekly", header(list, 0));
		assertNull(header(list, 1));
		assertEquals("Cocina Viva", header(list, 2));

		// Removing the May row makes June (viewType 1) row 0; notifyDataSetChanged plus a second
		// layout rebinds the existing children, so position 0 must lose the header it showed
		// before.
		rows.remove(0);
		adapter.notifyDataSetChanged();
		layout(list);

		assertNull(header(list, 0));
		assertEquals("Cocina Viva", header(list, 1));
	}
}
