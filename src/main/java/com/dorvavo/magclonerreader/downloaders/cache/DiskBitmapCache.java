package com.dorvavo.magclonerreader.downloaders.cache;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * Bitmaps on disk as "<key>.0" files in one folder, compressed as JPEG at the given quality. The
 * oldest files are deleted once the folder grows past maxBytes.
 */
public class DiskBitmapCache {
	private final long maxBytes;
	private final int quality;
	private final File dir;

	public DiskBitmapCache(Context context, int maxBytes, int quality, File dir) {
		this.maxBytes = maxBytes;
		this.quality = quality;
		this.dir = dir;
		dir.mkdirs();
	}

	/** Writes to a temporary file first, so readers never see a half-written file. */
	public void put(String key, Bitmap bitmap) {
		File tmp = null;
		try {
			tmp = File.createTempFile("bmp", null, dir);
			try (FileOutputStream out = new FileOutputStream(tmp)) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			}
			tmp.renameTo(new File(dir, key + ".0"));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (tmp != null) {
				tmp.delete();
			}
		}
		trim();
	}

	private void trim() {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
		long total = 0;
		for (File f : files) {
			total += f.length();
		}
		for (int i = 0; total > maxBytes && i < files.length; i++) {
			total -= files[i].length();
			files[i].delete();
		}
	}
}
