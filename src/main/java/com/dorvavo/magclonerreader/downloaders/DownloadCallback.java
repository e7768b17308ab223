package com.dorvavo.magclonerreader.downloaders;

import com.dorvavo.magclonerreader.downloaders.issuepage.DownloadRequest;

/**
 * Told by an IssuePageDownloader when its page and the page's assets are done.
 */
public interface DownloadCallback {

	/**
	 * Called on the downloader's thread; success covers the page itself only.
	 */
	void onPageDownloaded(DownloadRequest request, boolean success);
}
