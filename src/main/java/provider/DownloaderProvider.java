package provider;

import com.dorvavo.magclonerreader.downloaders.Downloader;

/**
 * Supplies a Downloader to code that only holds this interface.
 */
public interface DownloaderProvider {
	Downloader getDownloader();
}
