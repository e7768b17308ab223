/*
 * Maps URLs to files in one cache directory, which sits on external storage when it is mounted and
 * in the app's internal cache otherwise, and is created if needed.
 */
package com.dorvavo.magclonerreader.downloaders;

import android.content.Context;
import android.os.Environment;

import com.dorvavo.magclonerreader.downloaders.storage.StorageManager;

import java.io.File;

public class DiskCache {

	private File cacheDir;

	public DiskCache(Context context) {

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			cacheDir = StorageManager.getStoreCacheDir(context);
		} else {
			cacheDir = context.getCacheDir();
		}

		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
	}

	public File getCacheFile(String url) {
		// The name is the decimal hashCode, which may be negative, for example "-1234"; URLs with
		// the same hash share one file.
		String filename = String.valueOf(url.hashCode());
		return new File(cacheDir, filename);
	}

	public void clear() {
		File[] files = cacheDir.listFiles();
		for(File file : files) {
			file.delete();
		}
	}
}
