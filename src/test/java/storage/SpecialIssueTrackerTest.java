/*
 * Checks that the count of new special issues for a title compares the given list with the list
 * stored for that same title on the previous call, then stores the new list in its place.
 */
package storage;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.dorvavo.magclonerreader.datamodel.Issue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SpecialIssueTrackerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static ArrayList<Issue> issues(int... ids) {
        ArrayList<Issue> list = new ArrayList<>();
        for (int id : ids) {
            Issue issue = new Issue();
            issue.Id = id;
            list.add(issue);
        }
        return list;
    }

    @Test
    public void countsTheSpecialsNotSeenLastTimePerTitle() {
        // A title's first call has nothing stored, so the count is 0, and {1, 2} is stored.
        assertEquals(0, SpecialIssueTracker.countNewSpecialIssues(context, issues(1, 2), "101"));
        // Against {1, 2}, issues 3 and 4 are new, giving 2; {2, 3, 4} is now stored.
        assertEquals(2, SpecialIssueTracker.countNewSpecialIssues(context, issues(2, 3, 4), "101"));
        // The same list again has nothing unseen, so the count is 0.
        assertEquals(0, SpecialIssueTracker.countNewSpecialIssues(context, issues(2, 3, 4), "101"));
        // another title keeps its own list
        assertEquals(0, SpecialIssueTracker.countNewSpecialIssues(context, issues(5), "102"));
    }
}
