/*
 * Finds and measures cached gallery images, whose file name is the hash of the image's original
 * path.
 */
package com.dorvavo.magclonerreader.downloaders.images;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.dorvavo.magclonerreader.datamodel.v5.IssueGalleryImage;
import com.dorvavo.magclonerreader.downloaders.BitmapDecoder;
import com.dorvavo.magclonerreader.downloaders.storage.StorageManager;
import com.dorvavo.magclonerreader.utils.Logger;

import java.io.File;

public class GalleryImageUtils {

	public static BitmapFactory.Options getImageOptions(Context context, IssueGalleryImage image) {

		File f = getCacheFile(context, image);

		// An image that is not cached yields null options instead of an exception.
		if (!f.exists()) {
			Logger.e("GalleryImageUtils", "File is null: " + image.OriginalPath);
			return null;
		} else {
			return new BitmapDecoder().decodeBounds(f, 1);

		}

	}

	public static File getCacheFile(Context context, IssueGalleryImage image) {

		String url = image.OriginalPath;
		// Example: a path of "abc" has hashCode 96354, giving 96354.0 in the galleries dir;
		// negative hashes keep their minus sign.
		return new File(StorageManager.getGalleriesDir(context) + "/" + String.valueOf(url.hashCode()) + ".0");
	}

}
