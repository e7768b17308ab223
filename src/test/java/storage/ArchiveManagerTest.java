/*
 * Tests the archive lists that hide issues and titles. They are kept in the default shared
 * preferences as sets of id strings. The first test reads the preferences XML file straight from
 * disk, so it proves that each add and remove is written out and not only held in memory. The
 * second test checks that a title list is filtered in place.
 */
package storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.internal.util.XmlUtils;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ArchiveManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds an issue with only its id set, enough for archive matching by id.
     */
    private static Issue issue(int id) {
        Issue issue = new Issue();
        issue.Id = id;
        return issue;
    }

    private static Magazine magazine(int titleId) {
        Magazine magazine = new Magazine();
        magazine.TitleId = titleId;
        return magazine;
    }

    /** The preferences as a restarted app reads them: from the file. */
    private Map<String, ?> afterRestart() throws Exception {
        // The default preferences file lives at shared_prefs/<package>_preferences.xml under the
        // app's data directory.
        File file = new File(context.getDataDir(), "shared_prefs/" + context.getPackageName() + "_preferences.xml");
        try (FileInputStream in = new FileInputStream(file)) {
            // readMapXml returns a string-set entry as a Set, which is why the assertions compare
            // with HashSets of strings.
            return XmlUtils.readMapXml(in);
        }
    }

    @Test
    public void everyHideAndUnhideOfIssuesAndTitlesIsStored() throws Exception {
        ArchiveManager.addArchivedIssue(context, issue(1));
        ArchiveManager.addArchivedIssue(context, issue(2));
        ArchiveManager.addArchivedIssue(context, issue(3));
        // After adding 1, 2 and 3, removing 1 leaves {"2", "3"}. The same steps on titles leave
        // {"102"}.
        ArchiveManager.removeArchivedIssue(context, issue(1));
        ArchiveManager.addArchivedMagazine(context, magazine(101));
        ArchiveManager.addArchivedMagazine(context, magazine(102));
        ArchiveManager.removeArchivedMagazine(context, magazine(101));

        Map<String, ?> stored = afterRestart();
        assertEquals(new HashSet<>(Arrays.asList("2", "3")), stored.get("archived_issues"));
        assertEquals(new HashSet<>(Arrays.asList("102")), stored.get("archived_magazines"));
        assertTrue(ArchiveManager.isIssueArchived(context, issue(3)));
        assertFalse(ArchiveManager.isMagazineArchived(context, magazine(101)));
    }

    @Test
    public void hiddenTitlesAreFilteredOut() {
        ArchiveManager.addArchivedMagazine(context, magazine(102));
        ArrayList<Magazine> titles = new ArrayList<>(Arrays.asList(magazine(101), magazine(102), magazine(103)));

        // Title 102 is archived, so it is removed from the list, and 101 and 103 stay in their
        // first order.
        ArchiveManager.removeArchivedMagazines(context, titles);

        assertEquals(2, titles.size());
        assertEquals(101, titles.get(0).TitleId);
        assertEquals(103, titles.get(1).TitleId);
    }
}
