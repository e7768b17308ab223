package com.dorvavo.magclonerreader.downloaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.LruCache;
import android.widget.ImageView;

import com.dorvavo.magclonerreader.network.image.RequestLoader;
import com.dorvavo.magclonerreader.utils.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Loads cover and page images (".bin" files whose first two bytes BitmapDecoder restores) into
 * ImageViews and callbacks. Downloaded files stay in the DiskCache; decoded bitmaps in memory.
 */
public class ImageLoader {

	public interface LoadCallback {
		void onLoaded(Bitmap bitmap);
	}

	private static ImageLoader instance;
	private final int sample;
	private final DiskCache diskCache;
	/** An eighth of the heap, counted in bytes. */
	private final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};
	private final RequestLoader requestLoader = new RequestLoader();

	private ImageLoader(Context context, int sample) {
		this.sample = sample;
		diskCache = new DiskCache(context);
	}

	/**
	 * sample: the BitmapDecoder sample size (1 = full size), set by the first call; the flag does
	 * not change the loader.
	 */
	public static synchronized ImageLoader getInstance(Context context, int sample, boolean flag) {
		if (instance == null) {
			instance = new ImageLoader(context.getApplicationContext(), sample);
		}
		return instance;
	}

	public static ImageLoader getInstance(Context context, int sample, boolean flag, boolean flag2) {
		return getInstance(context, sample, flag);
	}

	public RequestLoader.ImageRequest loadImage(String url, ImageView view) {
		return loadImage(url, view, false);
	}

	/** The flags and sizes callers pass do not change the load. */
	public RequestLoader.ImageRequest loadImage(String url, ImageView view, boolean flag, boolean flag2) {
		return loadImage(url, view, flag);
	}

	public RequestLoader.ImageRequest loadImage(String url, ImageView view, boolean flag, int rank, int height) {
		return loadImage(url, view, flag);
	}

	/**
	 * Shows the image at once when it is in memory (and returns null); otherwise shows a grey
	 * placeholder until the image arrives.
	 */
	public RequestLoader.ImageRequest loadImage(String url, final ImageView view, boolean flag) {
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
			return null;
		}
		view.setImageDrawable(new ColorDrawable(Color.LTGRAY));
		return load(url, loaded -> {
			if (loaded != null) {
				view.setImageBitmap(loaded);
			}
		});
	}

	/** Passes the image, or null on failure, to callback on the main thread. */
	public RequestLoader.ImageRequest load(final String url, final LoadCallback callback) {
		return requestLoader.request(url, () -> load(url, (String) null), (u, bitmap) -> callback.onLoaded(bitmap));
	}

	/**
	 * Synchronous: from memory, else from the disk cache, else downloaded into it; null on
	 * failure. The url names the file, so folder is not needed.
	 */
	public Bitmap load(String url, String folder) {
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap == null) {
			File file = diskCache.getCacheFile(url);
			if (!file.exists()) {
				download(url, file);
			}
			bitmap = new BitmapDecoder().loadBitmap(file, sample);
			if (bitmap != null) {
				memoryCache.put(url, bitmap);
			}
		}
		return bitmap;
	}

	/** Writes to a temporary file first, so a half-written file is never read. */
	private static void download(String url, File file) {
		File tmp = null;
		try {
			tmp = File.createTempFile("img", null, file.getParentFile());
			try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(tmp)) {
				StreamUtils.copy(in, out);
			}
			tmp.renameTo(file);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (tmp != null) {
				tmp.delete();
			}
		}
	}
}
