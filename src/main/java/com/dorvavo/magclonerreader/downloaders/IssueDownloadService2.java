package com.dorvavo.magclonerreader.downloaders;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssueHyperlinks;
import com.dorvavo.magclonerreader.downloaders.custombuild.IssueDownloader;
import com.dorvavo.magclonerreader.downloaders.issuepage.DownloadNotifier;
import com.dorvavo.magclonerreader.downloaders.issuepage.DownloadRequest;
import com.dorvavo.magclonerreader.downloaders.issuepage.IssuePageDownloader;
import com.dorvavo.magclonerreader.model.files.IssueFileReader;
import com.dorvavo.magclonerreader.provider.server.IssueHyperlinksLoader;
import com.dorvavo.magclonerreader.utils.DownloadUtils;
import com.dorvavo.magclonerreader.utils.Logger;
import com.dorvavo.magclonerreader.utils.NetworkUtils;
import com.dorvavo.magclonerreader.utils.ThreadUtils;

import java.util.ArrayList;

/**
 * Downloads issues for offline reading. Regular issues (high/ and low/ pages plus the assets of
 * their hotspots) download one at a time and later ones wait in a queue; custom issues run in the
 * IssueDownloader given by getCustomIssueDownloader(). Progress goes to the UI's progress handler
 * as messages with "issueid" and "page", or to a notification while no handler is set.
 */
public class IssueDownloadService2 extends Service implements DownloadCallback {

	public static final String ACTION_CANCEL_ISSUE = "actioncancelissue";
	public static final String ACTION_CANCEL_CUSTOM_ISSUE = "actioncancelcustomissue";
	private static final String TAG = "IssueDownloadService2";

	public class DownloadBinder extends Binder {
		public IssueDownloadService2 getService() {
			return IssueDownloadService2.this;
		}
	}

	private final IBinder binder = new DownloadBinder();
	private IssueDownloader customIssueDownloader;
	private DownloadNotifier notifier;
	private Handler uiProgressHandler;
	private Handler finishHandler;
	private int threadCount;

	private Issue currentIssue;
	/** Issues waiting, each as a request for its first page. */
	private final ArrayList<DownloadRequest> queuedIssues = new ArrayList<>();
	private ArrayList<DownloadRequest> pendingPages = new ArrayList<>();
	private ArrayList<DownloadRequest> activePages = new ArrayList<>();

	@Override
	public void onCreate() {
		super.onCreate();
		customIssueDownloader = new IssueDownloader(this);
		notifier = DownloadNotifier.getInstance(this);
		threadCount = Math.max(1, ThreadUtils.getThreadCount(this) - 1);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Handles the Cancel actions of the download notifications.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();
		if (ACTION_CANCEL_ISSUE.equals(action)) {
			Issue issue = currentIssue;
			if (issue != null) {
				removeIssue(issue);
			}
		} else if (ACTION_CANCEL_CUSTOM_ISSUE.equals(action)) {
			customIssueDownloader.stop();
		}
		return START_NOT_STICKY;
	}

	public IssueDownloader getCustomIssueDownloader() {
		return customIssueDownloader;
	}

	/** Handler for progress messages; null shows progress in a notification instead. */
	public void setUiProgressHandler(Handler handler) {
		uiProgressHandler = handler;
		customIssueDownloader.setProgressHandler(handler);
	}

	/** Handler told with the "issueid" of each issue that completes. */
	public void setFinishHandler(Handler handler) {
		finishHandler = handler;
		customIssueDownloader.setCompletionHandler(handler);
	}

	/**
	 * Downloads the issue from startPage on (then the pages before it), or queues it while another
	 * issue downloads. Without allowMobileData it runs only where the settings allow downloads.
	 */
	public synchronized void startIssueDownload(Issue issue, boolean allowMobileData, int startPage) {
		if (issue == null || isDownloading(issue.Id)) {
			return;
		}
		if (!allowMobileData && !NetworkUtils.isDownloadAllowed(this)) {
			Logger.log(TAG, "Downloads are not allowed on this network");
			return;
		}
		if (currentIssue != null) {
			queuedIssues.add(new DownloadRequest(startPage, issue, null));
		} else {
			startIssue(issue, startPage);
		}
	}

	/** True while the regular issue downloads or waits in the queue. */
	public synchronized boolean isDownloading(int issueId) {
		if (currentIssue != null && currentIssue.Id == issueId) {
			return true;
		}
		for (DownloadRequest queued : queuedIssues) {
			if (queued.issue.Id == issueId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Stops the issue's download or takes it out of the queue. Pages already saved stay on disk.
	 */
	public synchronized void removeIssue(Issue issue) {
		for (int i = queuedIssues.size() - 1; i >= 0; i--) {
			if (queuedIssues.get(i).issue.Id == issue.Id) {
				queuedIssues.remove(i);
			}
		}
		if (currentIssue != null && currentIssue.Id == issue.Id) {
			currentIssue = null;
			notifier.clearAll(this);
			startNextIssue();
		}
	}

	/**
	 * Writes issue.bin, then loads the hotspots, whose assets download with their pages; the
	 * pages download without them if that fails.
	 */
	private void startIssue(final Issue issue, final int startPage) {
		currentIssue = issue;
		IssueFileReader.prepare(this, issue);
		IssueHyperlinksLoader.getInstance(this).loadHyperlinks(this, issue, new Response.Listener<GetIssueHyperlinks>() {
			@Override
			public void onResponse(GetIssueHyperlinks response) {
				startPages(issue, startPage, response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				startPages(issue, startPage, null);
			}
		}, true, true);
	}

	private synchronized void startPages(Issue issue, int startPage, GetIssueHyperlinks hyperlinks) {
		if (issue != currentIssue) {
			return;
		}
		pendingPages = new ArrayList<>();
		activePages = new ArrayList<>();
		for (int i = 0; i < issue.NumberOfPages; i++) {
			int page = (startPage + i) % issue.NumberOfPages;
			ArrayList<Picker> pickers = new ArrayList<>();
			if (hyperlinks != null && hyperlinks.success && hyperlinks.value != null) {
				for (Picker picker : hyperlinks.value) {
					if (picker.PageNumber == page) {
						pickers.add(picker);
					}
				}
			}
			pendingPages.add(new DownloadRequest(page, issue, pickers));
		}
		for (int i = 0; i < threadCount; i++) {
			startNextPage();
		}
	}

	/** Starts the first pending page that no thread is fetching. */
	private void startNextPage() {
		for (DownloadRequest request : pendingPages) {
			if (!activePages.contains(request)) {
				activePages.add(request);
				new IssuePageDownloader(this, this, request).start();
				return;
			}
		}
	}

	/**
	 * A page that failed after its retries ends the issue's download as failed and the queue goes
	 * on; the issue completes once every page is saved. Callbacks for an issue no longer current
	 * are ignored.
	 */
	@Override
	public synchronized void onPageDownloaded(DownloadRequest request, boolean success) {
		if (request.issue != currentIssue || !activePages.remove(request)) {
			return;
		}
		pendingPages.remove(request);
		if (!success) {
			sendIssueMessage(finishHandler, request.page);
			removeIssue(currentIssue);
			return;
		}

		if (pendingPages.size() > 0) {
			startNextPage();
			sendIssueMessage(uiProgressHandler, request.page);
			if (uiProgressHandler == null) {
				notifier.updateIssueProgress(this, currentIssue, DownloadUtils.getDownloadProgress(this, currentIssue));
			}
		} else {
			sendIssueMessage(finishHandler, request.page);
			notifier.clearAll(this);
			notifier.showCompletedIssue(this, currentIssue);
			currentIssue = null;
			startNextIssue();
		}
	}

	private void startNextIssue() {
		if (queuedIssues.size() > 0) {
			DownloadRequest next = queuedIssues.remove(0);
			startIssue(next.issue, next.page);
		}
	}

	/** Sends the current issue's id and the page as "issueid" and "page". */
	private void sendIssueMessage(Handler handler, int page) {
		if (handler != null) {
			Message message = handler.obtainMessage();
			Bundle data = new Bundle();
			data.putInt("issueid", currentIssue.Id);
			data.putInt("page", page);
			message.setData(data);
			handler.sendMessage(message);
		}
	}
}
