/*
 * Drives the issue download service, bound through DownloadServiceConnector, against the local
 * service. It checks the files, progress reports and notifications the service leaves. bind runs
 * before each test and connects handlers that collect the issue ids posted for progress and for
 * finishing. Regular issues start with startIssueDownload and custom ones through the custom issue
 * downloader. Failures are forced by turning a page's temporary file path into a non-empty folder.
 * Cancellation comes from the notification's action intent or from an ACTION_CANCEL_CUSTOM_ISSUE
 * intent.
 */
package com.dorvavo.magclonerreader.downloaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.LocalApp.waitFor;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.downloaders.issuepage.IssueIdHandler;
import com.dorvavo.magclonerreader.model.files.IssueFileReader;
import com.dorvavo.magclonerreader.provider.CustomIssueBuilder;
import com.dorvavo.magclonerreader.utils.DownloadUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import testing.LocalApp;

/** Downloads through the service as DownloadServiceConnector binds it, from the local service. */
@RunWith(RobolectricTestRunner.class)
public class IssueDownloadService2Test {

	@Rule
	public final LocalApp local = new LocalApp();
	private final Application context = RuntimeEnvironment.getApplication();
	/**
	 * Issue ids in the order the progress handler received them; one issue adds its id many times,
	 * once per report. Copy-on-write lists let handlers add while the test thread reads.
	 */
	private final List<Integer> progress = new CopyOnWriteArrayList<>();
	/**
	 * Ids of issues the service reported as finished, in order; the queue tests compare this list
	 * as a whole.
	 */
	private final List<Integer> finished = new CopyOnWriteArrayList<>();
	private DownloadServiceConnector connector;
	private IssueDownloadService2 service;

	@Before
	public void bind() throws Exception {
		LocalApp.wifi();
		connector = new DownloadServiceConnector(new DownloadServiceConnector.Callback() {
			// Each handler passes the issue id it receives to the matching list.
			@Override public Handler getProgressHandler() { return new IssueIdHandler(progress::add); }
			@Override public Handler getFinishHandler() { return new IssueIdHandler(finished::add); }
			@Override public void onServiceReady() { }
		});
		connector.bind(context);
		// Binding completes asynchronously, and getService stays null until the connection is
		// made, so the service is read only after the wait.
		waitFor(() -> connector.getService() != null);
		service = connector.getService();
	}

	private Issue issue(int id, int titleId, int pages, boolean custom) {
		Issue issue = new Issue();
		issue.Id = id;
		issue.TitleId = titleId;
		issue.NumberOfPages = pages;
		issue.Custom = custom;
		issue.Name = "Issue " + id;
		issue.TitleName = "Title " + titleId;
		// Each issue's content comes from the local service's base URL, with the issue id in the
		// path.
		issue.Url = local.base + "/content/" + id + "/";
		return issue;
	}

	private CustomIssue customIssue(int id, int titleId) {
		return new CustomIssueBuilder(context).build(issue(id, titleId, 0, true), null, false);
	}

	private File file(Issue issue, String path) {
		// The path is appended to the issue folder as given, with no separator added.
		return new File(DownloadUtils.getIssuePath(context, issue) + path);
	}

	/** Turns the page's .tmp file into a non-empty folder, so every download of the page fails. */
	private File blockPage(Issue issue, String page) {
		// For example, custom/00003.bin becomes the folder custom/00003.tmp holding x, so writes
		// to that temporary file fail.
		File block = file(issue, page.replace(".bin", ".tmp") + "/x");
		block.mkdirs();
		return block;
	}

	private static void unblock(File block) {
		// The child is removed first because File.delete removes a folder only when it is empty.
		block.delete();
		block.getParentFile().delete();
	}

	private Notification notification(String text) {
		// Returns the first posted notification whose text matches exactly, or null.
		// String.valueOf turns a missing text into "null", which matches none of the texts used
		// here.
		for (Notification n : shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
				return n;
			}
		}
		return null;
	}

	private static boolean decodes(File page) {
		// A page counts as downloaded only if BitmapDecoder turns it into a bitmap, not merely
		// because the file exists.
		return new BitmapDecoder().loadBitmap(page, 1) != null;
	}

	@Test
	public void aRegularIssueDownloadsCompletely() throws Exception {
		Issue issue = issue(1012, 101, 5, false);

		// Issue 1012 has five pages; below, the high and low copy of each page is checked, along
		// with its video and issue.bin.
		service.startIssueDownload(issue, false, 0);
		waitFor(() -> finished.contains(1012));

		for (int page = 0; page < 5; page++) {
			assertTrue(decodes(file(issue, "high/" + DownloadUtils.getPageFileName(page))));
			assertTrue(decodes(file(issue, "low/" + DownloadUtils.getPageFileName(page))));
		}
		assertTrue(file(issue, "video/report.mp4").length() > 0);
		// Reading issue.bin back must give the same id that was downloaded.
		assertEquals(1012, IssueFileReader.readIssue(file(issue, "issue.bin")).Id);
		assertTrue(progress.contains(1012));
		// Once finished, the service no longer lists the issue as downloading.
		assertFalse(service.isDownloading(1012));
		// The completion notification may be posted after the finish handler runs, so it is waited
		// for rather than asserted at once.
		waitFor(() -> notification("Download complete") != null);
	}

	@Test
	public void aCustomIssueDownloadsCompletely() throws Exception {
		CustomIssue customIssue = customIssue(1033, 103);

		service.getCustomIssueDownloader().startIssue(customIssue, false);
		waitFor(() -> finished.contains(1033));

		// Custom page files are numbered from 1, while regular pages start at 0.
		for (int page = 1; page <= 6; page++) {
			assertTrue(decodes(file(customIssue.issue, "custom/" + DownloadUtils.customPageFileName(page))));
			assertTrue(decodes(file(customIssue.issue, "custom/low/" + DownloadUtils.customPageFileName(page))));
		}
		assertTrue(file(customIssue.issue, "audio/entrevista.wav").length() > 0);
		// the audio on a gallery image
		assertTrue(file(customIssue.issue, "audio/consejo.wav").length() > 0);
		assertTrue(file(customIssue.issue, "video/receta.mp4").length() > 0);
		assertTrue(file(customIssue.issue, "html/7/index.html").length() > 0);
		// Each of the edition's three gallery entries leaves one entry in the shared galleries
		// folder.
		assertEquals(3, new File(context.getExternalFilesDir(null), "galleries").list().length);
		// Progress is a percentage; 100 means every file the custom edition needs is on the
		// device.
		assertEquals(100, DownloadUtils.getDownloadProgress(context, customIssue));
		waitFor(() -> notification("Download complete") != null);
	}

	@Test
	public void aFailedPageIsRetried() throws Exception {
		CustomIssue customIssue = customIssue(1033, 103);
		// Blocks page 3, so its first attempt fails and the service has to try it again.
		File block = blockPage(customIssue.issue, "custom/00003.bin");

		service.getCustomIssueDownloader().startIssue(customIssue, false);
		// five pages arrive, then page 3 reports its failure
		waitFor(() -> progress.size() >= 6);
		// The block is removed only after the failure is reported, so the later success can only
		// come from a retry.
		unblock(block);
		waitFor(() -> finished.contains(1033));

		assertTrue(decodes(file(customIssue.issue, "custom/00003.bin")));
	}

	@Test
	public void aPageThatKeepsFailingEndsItsIssueAndTheQueueGoesOn() throws Exception {
		Issue failing = issue(1011, 101, 4, false);
		// Page 2 of issue 1011 stays blocked for the whole test, so every retry of it fails.
		blockPage(failing, "high/0002.bin");

		service.startIssueDownload(failing, false, 0);
		service.startIssueDownload(issue(1012, 101, 5, false), false, 0);
		waitFor(() -> finished.contains(1012));

		// 1011 is reported finished even though it failed, and before 1012: the failure ends that
		// issue and the queue moves on in order.
		assertEquals(List.of(1011, 1012), finished);
		assertTrue(DownloadUtils.getDownloadProgress(context, failing) < 100);
	}

	@Test
	public void aSecondIssueWaitsInTheQueue() throws Exception {
		CustomIssue first = customIssue(1033, 103);
		CustomIssue second = customIssue(1063, 106);

		service.getCustomIssueDownloader().startIssue(first, false);
		service.getCustomIssueDownloader().startIssue(second, false);

		// Checked right after both starts: only the first issue is active, while the second waits
		// queued.
		assertTrue(service.getCustomIssueDownloader().isIssueActive(1033));
		assertFalse(service.getCustomIssueDownloader().isIssueActive(1063));
		waitFor(() -> finished.size() == 2);
		assertEquals(List.of(1033, 1063), finished);
		// The queued issue still completes fully once the first is done.
		assertEquals(100, DownloadUtils.getDownloadProgress(context, second));
	}

	@Test
	public void anIssueCancelledBeforeItsHotspotsArriveDownloadsNothing() throws Exception {
		CustomIssue cancelled = customIssue(1033, 103);
		CustomIssue next = customIssue(1063, 106);

		service.getCustomIssueDownloader().startIssue(cancelled, false);
		// The cancel intent arrives right after the start, before the first issue's hotspots are
		// downloaded.
		service.onStartCommand(new Intent(IssueDownloadService2.ACTION_CANCEL_CUSTOM_ISSUE), 0, 1);
		service.getCustomIssueDownloader().startIssue(next, false);
		waitFor(() -> finished.contains(1063));

		assertEquals(List.of(1063), finished);
		// Not even the first custom page of the cancelled issue was written.
		assertFalse(file(cancelled.issue, "custom/" + DownloadUtils.customPageFileName(1)).exists());
	}

	@Test
	public void cancelInTheNotificationStopsTheDownload() throws Exception {
		Issue issue = issue(1011, 101, 4, false);
		// pages 1 to 3 are on the device already; page 0 waits while the test holds the downloads' lock
		for (int page = 1; page < 4; page++) {
			File saved = file(issue, "high/" + DownloadUtils.getPageFileName(page));
			saved.getParentFile().mkdirs();
			Files.write(saved.toPath(), new byte[64]);
		}
		// without the UI attached, progress shows in a notification
		connector.unbind(context);

		// The cancel is sent while the lock is still held, so it reaches the service before the
		// stalled page can finish.
		synchronized (FileDownloader.class) {
			service.startIssueDownload(issue, false, 1);
			waitFor(() -> notification("Downloading…") != null);
			// The notification's first action carries the cancel intent; the test hands that
			// intent to the service directly instead of firing the PendingIntent.
			Intent cancel = shadowOf(notification("Downloading…").actions[0].actionIntent).getSavedIntent();
			service.onStartCommand(cancel, 0, 1);
		}
		// After the lock is released, the stalled download gets a second to post anything it still
		// would. The main looper then runs queued messages, so late progress or completion would
		// reach the lists and notifications.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();

		// no more progress is posted, and the issue never completes
		assertFalse(service.isDownloading(1011));
		// Cancelling also removes the progress notification.
		assertNull(notification("Downloading…"));
		assertNull(notification("Download complete"));
		assertTrue(finished.isEmpty());
	}
}
