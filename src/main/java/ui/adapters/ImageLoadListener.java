/*
 * Callback that receives a loaded bitmap together with the URL it came from.
 */
package ui.adapters;

import android.graphics.Bitmap;

public interface ImageLoadListener {
	public abstract void onImageLoaded(String url, Bitmap result);
}
