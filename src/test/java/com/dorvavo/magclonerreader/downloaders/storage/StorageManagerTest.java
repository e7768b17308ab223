/*
 * Checks StorageManager.moveStorage, which moves the issue folder under another root and reports
 * through a listener. setUp writes one page under the current issue folder, and a temporary
 * directory plays the card. The listener keeps any error and releases a latch on completion or
 * error, so each test waits at most ten seconds. A successful move leaves the page on the card,
 * removes the internal folder and points getIssueDir at the card. A failed copy leaves the
 * original page in place.
 */
package com.dorvavo.magclonerreader.downloaders.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StorageManagerTest {

    /**
     * Seven known bytes, so the copied page can be compared byte for byte.
     */
    private static final byte[] PAGE = {1, 2, 3, 4, 5, 6, 7};
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Counted down once, by completion or by error, so await returns after whichever comes first.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    private Exception error;
    private File card;
    private File page;

    private final StorageManager.StorageMoveListener listener = new StorageManager.StorageMoveListener() {
        @Override public void onMoveStarted(int fileCount) { }
        @Override public void onMoveProgress(int progress) { }
        @Override public void onMoveError(Exception e) { error = e; done.countDown(); }
        @Override public void onMoveComplete() { done.countDown(); }
    };

    @Before
    public void setUp() throws Exception {
        card = Files.createTempDirectory("card").toFile();
        page = new File(StorageManager.getIssueDir(context), "101/1011/high/0001.bin");
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), PAGE);
    }

    private File onCard(String path) {
        // Paths on the card mirror the app's external files layout, Android/data/<package>/files,
        // which is where issues are moved.
        return new File(card, "Android/data/" + context.getPackageName() + "/files/" + path);
    }

    @Test
    public void moveCopiesTheIssuesThenDeletesTheOriginals() throws Exception {
        File internal = StorageManager.getIssueDir(context);

        StorageManager.moveStorage(context, card.getPath(), listener);

        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(null, error);
        assertArrayEquals(PAGE, Files.readAllBytes(onCard("101/1011/high/0001.bin").toPath()));
        assertFalse(internal.exists());
        // getIssueDir now answers with the card's files folder, so later reads and downloads look
        // there.
        assertEquals(onCard("").getPath(), StorageManager.getIssueDir(context).getPath());
    }

    @Test
    public void aFailedCopyKeepsTheOriginals() throws Exception {
        // a file where the title folder must go makes the copy fail
        onCard("").mkdirs();
        // A plain file named 101 sits where the title folder must be created, so creating that
        // folder during the copy fails.
        Files.write(onCard("101").toPath(), PAGE);

        StorageManager.moveStorage(context, card.getPath(), listener);

        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertNotNull(error);
        // The original page is still present and unchanged after the failed move.
        assertArrayEquals(PAGE, Files.readAllBytes(page.toPath()));
    }
}
