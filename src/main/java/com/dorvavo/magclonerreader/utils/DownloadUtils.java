package com.dorvavo.magclonerreader.utils;

import android.content.Context;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomPage;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomScrollPage;

import java.io.File;

/**
 * Where issues are stored and how far their download got, as read from the disk. An issue lives
 * in <storage location>/<TitleId>/<Id>/ with its pages in high/ (custom edition: custom/).
 */
public class DownloadUtils {

	/** The issue's folder, ending in "/". */
	public static String getIssuePath(Context context, Issue issue) {
		return NetworkUtils.getStorageLocation(context) + "/" + issue.TitleId + "/" + issue.Id + "/";
	}

	/** The last segment of a url: "http://host/a/clip.mp4" gives "clip.mp4". */
	public static String getFileName(String url) {
		return url.substring(url.lastIndexOf('/') + 1);
	}

	/** A page's file: page 7 is "0007.bin"; only the last 4 digits are kept. */
	public static String getPageFileName(int page) {
		String name = "0000" + page;
		return name.substring(name.length() - 4) + ".bin";
	}

	/** A custom edition page's file: page 7 is "00007.bin". */
	public static String customPageFileName(int page) {
		String name = "00000" + page;
		return name.substring(name.length() - 5) + ".bin";
	}

	/** The number of print pages the issue has, as the service gives it; a custom-only issue has none. */
	public static int getTotalPages(Context context, Issue issue) {
		return issue.CustomOnly ? 0 : issue.NumberOfPages;
	}

	/** Percent (0-100) of the issue's pages that are on disk. */
	public static int getDownloadProgress(Context context, Issue issue) {
		int total = getTotalPages(context, issue);
		if (total <= 0) {
			return 0;
		}
		String folder = getIssuePath(context, issue) + "high/";
		int stored = 0;
		for (int page = 0; page < total; page++) {
			if (isStored(new File(folder + getPageFileName(page)))) {
				stored++;
			}
		}
		return stored * 100 / total;
	}

	/** Percent (0-100) of the custom edition's pages that are on disk. */
	public static int getDownloadProgress(Context context, CustomIssue customIssue) {
		String folder = getIssuePath(context, customIssue.issue) + "custom/";
		int total = 0;
		int stored = 0;
		if (customIssue.scrollPages != null) {
			for (CustomScrollPage scrollPage : customIssue.scrollPages) {
				for (CustomPage page : scrollPage.customPages) {
					total++;
					if (isStored(new File(folder + customPageFileName(page.page)))) {
						stored++;
					}
				}
			}
		}
		return total == 0 ? 0 : stored * 100 / total;
	}

	/** A file counts as downloaded when it holds more than 5 bytes, as the page fetcher decides. */
	private static boolean isStored(File file) {
		return file.length() > 5;
	}

	/** Deletes everything downloaded for the issue; true when nothing is left. */
	public static boolean archiveDownloadedIssue(Context context, Issue issue) {
		File folder = new File(getIssuePath(context, issue));
		delete(folder);
		return !folder.exists();
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
