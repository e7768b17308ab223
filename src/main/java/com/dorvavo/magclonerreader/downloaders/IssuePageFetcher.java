/*
 * Downloads an issue's page images and media into the issue's local folder and returns the saved
 * path as a String, or else "Error" or "Wrong page number". Each download goes to a .tmp file
 * through FileDownloader and is renamed to its final name only after it succeeds. A final file
 * over five bytes is reused without a network call. Page downloads with the high-resolution flag
 * also write a smaller JPEG copy through BitmapDecoder. Pages come from the issue's URL, and media
 * come from the URL passed in.
 */
package com.dorvavo.magclonerreader.downloaders;

import android.content.Context;
import android.graphics.Bitmap;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.utils.DownloadUtils;
import com.dorvavo.magclonerreader.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

public class IssuePageFetcher {

	public Issue issue;
	private Context context;
	private URL pageUrl;
	private BitmapDecoder bitmapLoader;
	/**
	 * Set only by the CustomIssue constructor; when it is non-null, page names use five digits
	 * instead of four.
	 */
	private CustomIssue customIssue;


	public IssuePageFetcher(Context context, Issue issue) {
		this.issue = issue;
		this.context = context;
		bitmapLoader = new BitmapDecoder();
	}

	public IssuePageFetcher(Context context, CustomIssue issue) {
		this.context = context;
		customIssue = issue;
		this.issue = customIssue.issue;
		bitmapLoader = new BitmapDecoder();
	}

	public synchronized String downloadPage(int page, String screenSize, boolean HighRes) {

		String nameOfFile;
		String tempOfFile;
		String prefix = "0000";// normal issue
		String returnValue;
		int squeeze = 4;// normal issue

		if (page < 0) {
			returnValue = "Wrong page number";
		} else {

			if (customIssue != null) {//custom build release
				prefix = "00000";
				squeeze = 5;
			}

			nameOfFile = prefix + page;
			// Zero-pads the number and keeps the last digits: page 7 becomes "0007", or "00007"
			// for a custom issue, which then gives "0007.bin" and "0007.tmp".
			nameOfFile = nameOfFile.substring(nameOfFile.length() - squeeze, nameOfFile.length());
			tempOfFile = nameOfFile + ".tmp";
			nameOfFile += ".bin";

			// screenSize becomes the subfolder and HighRes becomes the isPage flag, so only
			// high-res page downloads produce the low-resolution copy.
			returnValue = downloadToFolder(nameOfFile, tempOfFile, screenSize, false, HighRes, 0, "");
		}
		return returnValue;
	}

	public String downloadVideo(String url) {

		Logger.log("ImageDownloader.downloadVideo", "Downloading Video: " + url);

		String nameOfFile = DownloadUtils.getFileName(url);
		// Replaces the last four characters, so "clip.mp4" becomes "clip.tmp"; a name shorter than
		// four characters throws.
		String tempOfFile = nameOfFile.substring(0, nameOfFile.length()
				- 4)
				+ ".tmp";

		return downloadToFolder(nameOfFile, tempOfFile,
				"video", true, false, 0, url);
	}

	public String downloadAudio(String url) {

		Logger.log("ImageDownloader.downloadAudio", "Downloading Audio: " + url);
		String nameOfFile = DownloadUtils.getFileName(url);
		String tempOfFile = nameOfFile.substring(0, nameOfFile.length() - 4) + ".tmp";
		return downloadToFolder(nameOfFile, tempOfFile, "audio", true, false, 0, url);
	}

	public String downloadHtml(String url) {
		Logger.log("ImageDownloader.downloadHtml", "Downloading Html: " + url);
		String nameOfFile = DownloadUtils.getFileName(url);
		String tempOfFile = nameOfFile.substring(0, nameOfFile.length() - 4) + ".tmp";
		return downloadToFolder(nameOfFile, tempOfFile, "html", true, false, 0, url);
	}

	private synchronized String downloadToFolder(String nameOfFile, String tempNameOfFile, String subFolder, boolean isVideo, boolean isPage, int attemptNumber, String url) {

		// The local folder drops any "/retina/" segment, while the remote page URL below keeps
		// subFolder unchanged; the folder name is appended to the issue path without a separator.
		String saveFolder = subFolder.replace("/retina/", "");

		File issueFolder = new File(DownloadUtils.getIssuePath(context, issue) + saveFolder);
		File fileToSave;
		File tempFileToSave;
		String successString;

		if (!issueFolder.exists()) {
			Logger.log("ImageDownloader.download", "Creating folder: " + issueFolder.getAbsolutePath());
			issueFolder.mkdirs();
		}

		fileToSave = new File(issueFolder.toString() + "/" + nameOfFile);

		// length() is 0 for a missing file, so both absent files and files of five bytes or fewer
		// are downloaded again.
		if (fileToSave.length() > 5) {
			successString = fileToSave.toString();
		} else {

			tempFileToSave = new File(
					issueFolder.toString() + "/" + tempNameOfFile);

			try {

				if (!tempFileToSave.exists()) {
					tempFileToSave.createNewFile();
				}

				if (!isVideo) {
					pageUrl = new URL(issue.Url + subFolder + "/" + nameOfFile);// pages live under the issue url and subfolder
				} else {
					pageUrl = new URL(url);// media is fetched from the given url
				}

				// FileDownloader retries internally and returns null when it gives up, which maps
				// to "Error" here.
				tempFileToSave = FileDownloader.downloadFile(tempFileToSave, pageUrl, 0);

				if (tempFileToSave == null) {
					return "Error";
				} else {
					// Only a completed download takes the final name, so a partial file never
					// passes the size check above.
					tempFileToSave.renameTo(fileToSave);
				}

			} catch (IOException e) {
				e.printStackTrace();
				return "Error";
			} catch (NullPointerException e) {
				e.printStackTrace();
				if (tempFileToSave != null) {
					tempFileToSave.delete();
				}
				return "Error";
			}

			Logger.log("ImageDownloader.download", fileToSave.toString());

			//Save Low Resolution images
			if (isPage) {

				String location = "/low/";

				if (subFolder.contains("custom")) {
					location = "/custom/low/";
				}

				try {
					saveLowResolution(fileToSave, 4, location);
				} catch (OutOfMemoryError oor) {
					// Makes one more attempt after requesting garbage collection; a second failure
					// is not retried.
					System.gc();
					try {
						saveLowResolution(fileToSave, 4, location);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			successString = fileToSave.toString();
		}

		return successString;
	}

	private synchronized void saveLowResolution(File bitmapFile, int sample, String folder) {

		try {
			Bitmap bitmap = bitmapLoader.loadBitmap(bitmapFile, sample);

			File saveLow;

			if (folder.contains("custom")) {
				// Derives the copy's path from the original: ".../high/0007.bin" becomes
				// ".../low/0007.bin", and ".../custom/00007.bin" becomes
				// ".../custom/low/00007.bin".
				saveLow = new File(bitmapFile.toString().replace("/custom/", folder));
			} else {
				saveLow = new File(bitmapFile.toString().replace("/high/", folder));
			}

			if (!saveLow.exists()) {
				saveLow.getParentFile().mkdirs();
			}

			try {
				saveLow.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}

			FileOutputStream fos = null;

			try {
				fos = new FileOutputStream(saveLow);
				// Re-encodes the image as JPEG at quality 80 under the original .bin name; with
				// sample 4, a 2048x2732 JPEG page becomes 512x683.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (bitmap != null) {
					// Frees the pixel memory right away instead of waiting for collection.
					bitmap.recycle();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
