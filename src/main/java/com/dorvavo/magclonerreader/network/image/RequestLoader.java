package com.dorvavo.magclonerreader.network.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ui.adapters.ImageLoadListener;

/**
 * Runs image loads on a small thread pool and hands each bitmap to the main thread.
 */
public class RequestLoader {
	private final ExecutorService pool = Executors.newFixedThreadPool(3);
	private final Handler handler = new Handler(Looper.getMainLooper());

	/** Runs fetch off the main thread; its bitmap (null on failure) goes to listener on the main thread unless cancelled. */
	public ImageRequest request(final String url, final Callable<Bitmap> fetch, final ImageLoadListener listener) {
		final ImageRequest request = new ImageRequest(url);
		pool.execute(() -> {
			Bitmap bitmap = null;
			try {
				if (!request.cancelled) {
					bitmap = fetch.call();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			final Bitmap result = bitmap;
			handler.post(() -> {
				if (!request.cancelled) {
					listener.onImageLoaded(url, result);
				}
			});
		});
		return request;
	}

	/** A queued image load. */
	public static class ImageRequest {
		private final String url;
		private volatile boolean cancelled;

		ImageRequest(String url) {
			this.url = url;
		}

		/** The result is no longer delivered. */
		public void cancel() {
			cancelled = true;
		}

		public String getUrl() {
			return url;
		}
	}
}
