/*
 * These tests check how download progress for an issue is read from page files in the issue's
 * directory, and that archiving removes that directory. They run under Robolectric with the
 * application context. Each step writes zero-filled files of a chosen size under the path from
 * getIssuePath and compares the percentage the utility reports. The first check runs before any
 * file exists, so an issue with no folder is expected to report 0.
 */
package com.dorvavo.magclonerreader.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomPage;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomScrollPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DownloadUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Four pages, so each counted page is worth 25 percent of the regular issue's progress.
     */
    private static Issue issue() {
        Issue issue = new Issue();
        issue.Id = 1011;
        issue.TitleId = 101;
        issue.NumberOfPages = 4;
        return issue;
    }

    private static void write(String path, int bytes) throws Exception {
        File file = new File(path);
        // Creates the high/ or custom/ subfolder first, because FileOutputStream does not create
        // missing directories.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
    }

    @Test
    public void progressCountsThePagesOnDiskAndArchivingRemovesThem() throws Exception {
        Issue issue = issue();
        String path = DownloadUtils.getIssuePath(context, issue);
        assertEquals(0, DownloadUtils.getDownloadProgress(context, issue));

        write(path + "high/0000.bin", 100);
        write(path + "high/0001.bin", 100);
        write(path + "high/0002.bin", 3); // still empty: not downloaded
        // Only the two 100-byte files count: 2 of 4 pages gives 2 * 100 / 4 = 50.
        assertEquals(50, DownloadUtils.getDownloadProgress(context, issue));

        // One scroll row holding custom pages 1 and 2, with a file only for page 2, so the
        // assertion expects half of this custom issue's progress.
        CustomIssue custom = new CustomIssue(issue);
        custom.scrollPages = new ArrayList<>();
        CustomScrollPage row = new CustomScrollPage();
        row.customPages.add(new CustomPage(1));
        row.customPages.add(new CustomPage(2));
        custom.scrollPages.add(row);
        write(path + "custom/00002.bin", 100);
        assertEquals(50, DownloadUtils.getDownloadProgress(context, custom));

        // Archiving returns true and deletes the whole issue folder, including both subfolders, so
        // progress falls back to 0.
        assertTrue(DownloadUtils.archiveDownloadedIssue(context, issue));
        assertFalse(new File(path).exists());
        assertEquals(0, DownloadUtils.getDownloadProgress(context, issue));
    }
}
