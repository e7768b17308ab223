/*
 * A deprecated bitmap hook that ignores its arguments and returns null.
 */
package com.dorvavo.magclonerreader.downloaders.images;

import android.content.Context;
import android.graphics.Bitmap;

public class ImageUtils {

	@Deprecated
	public static Bitmap processBitmap(Context context, Bitmap bitmapIn) {
		return null;

	}

}
