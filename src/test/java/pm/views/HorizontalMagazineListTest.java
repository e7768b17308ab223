package pm.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.widget.LinearLayout;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.oblenex.StoreCategory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pm.callbacks.HomeCallback;

@RunWith(RobolectricTestRunner.class)
public class HorizontalMagazineListTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Object[]> calls = new ArrayList<>();
	/** Records each call as {method name, arguments...}. */
	private final HomeCallback callback = (HomeCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] {HomeCallback.class}, (proxy, method, args) -> {
				Object[] call = new Object[args.length + 1];
				call[0] = method.getName();
				System.arraycopy(args, 0, call, 1, args.length);
				calls.add(call);
				return null;
			});

	private static Issue issue(String name) {
		Issue issue = new Issue();
		issue.Name = name;
		issue.Url = "http://127.0.0.1:9/content/1/";
		return issue;
	}

	private void tapCard(HorizontalMagazineList shelf, int index) {
		((LinearLayout) shelf.findViewById(R.id.pm_shelf_cards)).getChildAt(index).performClick();
	}

	@Test
	public void headerAndCoverTapsReachTheCallback() {
		ArrayList<Issue> issues = new ArrayList<>(Arrays.asList(issue("May"), issue("June")));
		HorizontalMagazineList shelf = new HorizontalMagazineList(context, callback);
		shelf.setIssues(issues, true, 70, false, false, false);
		shelf.setTitle("Latest Issues");

		shelf.findViewById(R.id.pm_shelf_header).performClick();
		tapCard(shelf, 1);

		assertEquals(Arrays.asList("onIssuesSectionClick", 70, issues, "Latest Issues"), Arrays.asList(calls.get(0)));
		assertEquals("onIssueCoverClick", calls.get(1)[0]);
		assertSame(issues.get(1), calls.get(1)[1]);
	}

	@Test
	public void aShelfOfACategoryOrOfTitlesOpensThatCategoryOrTitle() {
		StoreCategory category = new StoreCategory();
		HorizontalMagazineList shelf = new HorizontalMagazineList(context, callback);
		shelf.setIssues(new ArrayList<>(Arrays.asList(issue("May"))), false, 5, true, false, false, category);
		shelf.findViewById(R.id.pm_shelf_header).performClick();

		Magazine title = new Magazine();
		ArrayList<Magazine> titles = new ArrayList<>(Arrays.asList(title));
		shelf.setMagazines(titles, false, 4);
		shelf.setTitle("Similar Magazines");
		shelf.findViewById(R.id.pm_shelf_header).performClick();
		tapCard(shelf, 0);

		assertEquals(Arrays.asList("onCategoryClick", 5, category), Arrays.asList(calls.get(0)));
		assertEquals(Arrays.asList("onMagazinesSectionClick", 4, titles, "Similar Magazines"), Arrays.asList(calls.get(1)));
		assertEquals("onMagazineCoverClick", calls.get(2)[0]);
		assertSame(title, calls.get(2)[1]);
	}
}
