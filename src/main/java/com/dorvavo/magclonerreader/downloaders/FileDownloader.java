package com.dorvavo.magclonerreader.downloaders;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dorvavo.magclonerreader.utils.StreamUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileDownloader {

	private static final int MAX_RETRIES = 3;

	/**
	 * Synchronized on the class, so only one download runs at a time across all callers. Returns
	 * null if the file cannot be created or the retries run out.
	 */
	public static synchronized File downloadFile(File fileToSave, URL url, int attemptNumber) {

		//repair urls that lost a slash after the scheme
		if (url.toString().contains("http:/cdn")) {
			try {
				url = new URL(url.toString().replace("http:/cdn", "http://cdn"));
			} catch (MalformedURLException e2) {
				e2.printStackTrace();
				return null;
			}
		}

		// getContentLength reports -1 when the length is unknown; the download then counts when
		// nothing was thrown.
		int lengthOfFile = -1;
		boolean failed = false;

		if (!fileToSave.exists()) {
			try {
				fileToSave.createNewFile();
			} catch (IOException e) {
				return null;
			}
		}

		HttpURLConnection conn = null;
		InputStream input = null;
		FileOutputStream output = null;
		try {

			conn = (HttpURLConnection) url.openConnection();
			lengthOfFile = conn.getContentLength();

			input = conn.getInputStream();
			BufferedInputStream bufferedInput = new BufferedInputStream(input);

			output = new FileOutputStream(fileToSave);
			StreamUtils.copy(bufferedInput, output);

			input.close();
			output.close();

		} catch (IOException e) {
			e.printStackTrace();
			failed = true;
			// closes what a failure part way left open, before any retry
			try { if (input != null) input.close(); } catch (IOException ignore) {}
			try { if (output != null) output.close(); } catch (IOException ignore) {}
			if (conn != null) conn.disconnect();
		}

		// Retries by recursion while an attempt failed or the saved size differs from
		// Content-Length. A null from a deeper attempt is passed back up to the caller.
		boolean complete = !failed && (lengthOfFile == -1 || fileToSave.length() == lengthOfFile);
		if (!complete && attemptNumber < MAX_RETRIES) {
			attemptNumber++;
			fileToSave = downloadFile(fileToSave, url, attemptNumber);
		} else if (!complete) {
			fileToSave.delete();
			return null;
		}

		return fileToSave;

	}

	/**
	 * Returns null on any decode failure. On out-of-memory it requests GC before returning.
	 */
	public static Bitmap decodeFile(File bitmapFile, BitmapFactory.Options bitmapOptions) {

		Bitmap returnBitmap = null;

		try (FileInputStream input = new FileInputStream(bitmapFile)) {
			returnBitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
		} catch (OutOfMemoryError oor) {
			System.gc();
		} catch (Exception e) {

		}
		return returnBitmap;
	}
}
