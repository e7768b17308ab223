package provider;

import com.dorvavo.magclonerreader.downloaders.DownloadServiceConnector;

/**
 * Supplies a DownloadServiceConnector to code that only holds this interface.
 */
public interface DownloaderProvider {
	DownloadServiceConnector getDownloader();
}
