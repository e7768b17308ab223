package com.dorvavo.magclonerreader.downloaders.issuepage;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.datamodel.v5.IssueGalleryImage;
import com.dorvavo.magclonerreader.downloaders.BitmapDecoder;
import com.dorvavo.magclonerreader.downloaders.DownloadCallback;
import com.dorvavo.magclonerreader.downloaders.ImageLoader;
import com.dorvavo.magclonerreader.downloaders.IssuePageFetcher;
import com.dorvavo.magclonerreader.downloaders.cache.DiskBitmapCache;
import com.dorvavo.magclonerreader.downloaders.storage.StorageManager;
import com.dorvavo.magclonerreader.utils.DownloadUtils;
import com.dorvavo.magclonerreader.utils.Logger;
import com.dorvavo.magclonerreader.utils.NetworkUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Runs on its own thread. It downloads one page and then the assets of that page's pickers, and
 * reports the page result through the callback once at the end.
 */
public class IssuePageDownloader extends Thread {

	public static final String LOG_TAG = "IssuePageDownloader";
    private static final int MAX_RETRIES = 5;
    private final DownloadRequest request;
    private final BitmapDecoder decoder;
    private final DiskBitmapCache cache;
    private ImageLoader imageLoader;
	private Context context;
	private DownloadCallback callback;
	private IssuePageFetcher mediaDownloader;

	public IssuePageDownloader(Context context, DownloadCallback callback, DownloadRequest data) {
		this.context = context;
		this.callback = callback;
		this.request = data;
		// Priority 2 is below Thread.NORM_PRIORITY (5), so page downloads give way to threads at
		// normal priority.
		setPriority(2);

        decoder = new BitmapDecoder();
        cache = new DiskBitmapCache(context, 2097152000, 100, StorageManager.getGalleriesDir(context));
	}

	@Override
	public void run() {

        boolean result;

        // A request made with the Issue constructor leaves customIssue null, so it takes the
        // high-res path. Only custom requests use downloadCustom.
        if(this.request.customIssue == null) {
            result = downloadHighRes();
        } else {
            result = downloadCustom();
        }

        // Download the gallery images if there are any
        if(this.request.pickers != null && this.request.pickers.size() > 0) {
            // Assets are fetched even when the page download failed. The reported result covers
            // only the page itself.
            downloadGalleryImages();
        }

        if(callback!=null) {
            try {
                // The callback fires only after the page and all assets have finished. An
                // interrupt during this pause is printed and the callback still runs.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            callback.onPageDownloaded(this.request, result);
        }
	}

    /**
     * This method downloads the high res images for a page, retrying when the download fails.
     * @return successfully downloaded
     */
    private boolean downloadHighRes() {
        boolean result = false;

        mediaDownloader = new IssuePageFetcher(context, request.issue);
        // Makes up to MAX_RETRIES (5) attempts. Any return value other than the string "Error"
        // counts as success, so downloadPage must not return null.
        for(int retry = 0; retry < MAX_RETRIES ; retry++) {
            if(!mediaDownloader.downloadPage(request.page, "/high/", true).equals("Error")) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * This method downloads the pages of a custom build issue. The retina folder is used when both
     * the issue and the request support retina.
     * @return successfully downloaded
     */
    private boolean downloadCustom() {
        boolean result = false;

        String folder = "/custom/";

        // The retina folder is used only when both the custom issue and the request allow it.
        // Otherwise the plain /custom/ folder is used.
        if(this.request.customIssue.issue.CustomRetina && this.request.retina) {
            folder = "/custom/retina/";
        }

        // This fetcher stays in mediaDownloader, so any audio, video or html downloads later in
        // this request reuse it instead of building one from request.issue.
        mediaDownloader = new IssuePageFetcher(context, this.request.customIssue);
        for(int retry = 0; retry < MAX_RETRIES ; retry++) {
            if(!mediaDownloader.downloadPage(request.page, folder, true).equals("Error")) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * All gallery images are cached first. Each top-level picker then goes to downloadPicker,
     * which fetches the assets of the pickers nested in the gallery ones.
     */
    private void downloadGalleryImages() {
        ArrayList<IssueGalleryImage> galleryImages = collectGalleryImages(request.pickers);
        Logger.d(LOG_TAG, "Downloading " + galleryImages.size() + " gallery images");
        // download each image found
        for (IssueGalleryImage image : galleryImages) {
            cacheGalleryImage(image);
        }

        // download other assets such as audio
        for(Picker p : request.pickers) {
            downloadPicker(p);
        }
    }

    /**
     * This method looks over the list of pickers to find all images inside a gallery. These
     * images are all populated into a single flat list.
     * @param pickerList the list of pickers and galleries that need to be scanned.
     * @return the list of gallery images found
     */
    private ArrayList<IssueGalleryImage> collectGalleryImages(ArrayList<Picker> pickerList) {

        ArrayList<IssueGalleryImage> images = new ArrayList<>();

        for(Picker picker : pickerList) {
            if(picker.LinkTypeId == 512 || picker.LinkTypeId == 8) {
                // A picker of type 512 or 8 must have a non-null image list here.
                for(IssueGalleryImage image : picker.ListIssueGalleryImageAppData) {
                    images.add(image);

                    // If there is a nested gallery then collapse it down.
                    if (image.ListGalleryPickerItems != null) {
                        // Images are added depth-first: each image comes before the images of its
                        // nested galleries, at any depth.
                        images.addAll(collectGalleryImages(image.ListGalleryPickerItems));
                    }
                }
            }
        }

        return images;
    }

    /**
     * This method downloads interactive assets from the page such as audio, video and html.
     * @param p the picker to be downloaded
     */
    private void downloadPicker(Picker p) {
        // The 100 ms pause comes before every picker, including the gallery pickers.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Skip gallery images, they are downloaded separately; the pickers nested in them are not
        if (p.LinkTypeId == 512 || p.LinkTypeId == 8) {
            for (IssueGalleryImage image : p.ListIssueGalleryImageAppData) {
                if (image.ListGalleryPickerItems != null) {
                    for (Picker nested : image.ListGalleryPickerItems) {
                        downloadPicker(nested);
                    }
                }
            }
        } else if (p.LinkTypeId == 256) {
            downloadAudio(p);

        } else if (p.LinkTypeId == 4 || p.LinkTypeId == 16) {
            downloadVideo(p);

        } else if (p.LinkTypeId == 16384) {
            downloadHtml(p);
        }
    }

    /**
     * This method downloads the images of a gallery and the assets of any pickers nested inside it.
     * @param picker the gallery picker
     */
    private void downloadGallery(Picker picker) {
        try {
            if (imageLoader == null) {
                imageLoader = ImageLoader.getInstance(context, 1, false, true);
            }

            if(picker.ListIssueGalleryImageAppData != null) {
                for (IssueGalleryImage image : picker.ListIssueGalleryImageAppData) {
                    // A failure on one image is logged and the loop moves on, so one bad image
                    // does not stop the rest of the gallery.
                    try {
                        cacheGalleryImage(image);
                        Thread.sleep(100);

                        if(image.ListGalleryPickerItems != null) {
                            for(Picker p : image.ListGalleryPickerItems) {
                                downloadPicker(p);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.e(LOG_TAG, "Error downloading gallery: " + picker.Id);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(LOG_TAG, "Error downloading gallery");
        }
    }

    /**
     * Reads the whole response into memory in 16 KB chunks, decodes it, and stores the bitmap in
     * the disk cache. Any failure is printed and swallowed, so the image is simply absent from the
     * cache.
     */
    private void cacheGalleryImage(IssueGalleryImage image) {
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            URL url = new URL(image.OriginalPath);
            conn = (HttpURLConnection) url.openConnection();
            is = conn.getInputStream();

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int nRead;
            byte[] data = new byte[16384];

            while ((nRead = is.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }

            buffer.flush();
            byte[] imageBytes = buffer.toByteArray();
            buffer.close();
            is.close();

            Bitmap bitmap = decoder.decodeBytes(1, imageBytes);
            if(bitmap != null) {
                // The key is the decimal String.hashCode of the URL, so it can be negative, e.g.
                // "-1234". URLs with equal hash codes share one cache entry.
                String cacheKey = String.valueOf(image.OriginalPath.hashCode());
                cache.put(cacheKey, bitmap);
                Logger.d(LOG_TAG, "Gallery image added to disk cache");
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            try { if (is != null) is.close(); } catch (IOException ignore) {}
            if (conn != null) conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
	 * This method downloads the video of a picker and saves a thumbnail for it.
	 * @param picker the video picker
     */
	private void downloadVideo(Picker picker) {
        // Custom issues download regardless of network settings. Other issues download only when
        // NetworkUtils.isDownloadAllowed returns true.
        if(request.customIssue != null || NetworkUtils.isDownloadAllowed(context)) {
            try {

                if(mediaDownloader == null) {
                    mediaDownloader = new IssuePageFetcher(context, request.issue);
                }

                mediaDownloader.downloadVideo(picker.Hyperlink);
                saveVideoThumbnail(request.issue, picker.Hyperlink);

            } catch (Exception e) {
                Logger.e(LOG_TAG, "Error downloading video");
            }
        }
	}

    /**
     * This method will generate a thumbnail image of a downloaded video and then save it to disk
     * next to the video.
     * @param issue the issue which is being downloaded
     * @param url the url of the video the thumbnail is made for
     */
    private void saveVideoThumbnail(Issue issue, String url) {
        String videoPath = DownloadUtils.getIssuePath(context, issue) + "/video/" + DownloadUtils.getFileName(url);
        // ThumbnailUtils returns null when the video can't be read, and in that case no thumbnail
        // is written.
        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
        if(thumbnail != null) {
            // ".jpg" is appended to the full video file name, so clip.mp4 gets the thumbnail
            // clip.mp4.jpg.
            File saveLoc = new File(videoPath + ".jpg");
            try (FileOutputStream out = new FileOutputStream(saveLoc)) {
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
	 * This method downloads the audio of a picker.
	 * @param picker the audio picker
	 */
	private void downloadAudio(Picker picker) {
        // The same rule as for video: custom issues skip the network check.
        if(request.customIssue != null || NetworkUtils.isDownloadAllowed(context)) {
            try {

                if(mediaDownloader == null) {
                    mediaDownloader = new IssuePageFetcher(context, request.issue);
                }

                mediaDownloader.downloadAudio(picker.Hyperlink);

            } catch (Exception e) {
                Logger.e(LOG_TAG, "Error downloading audio");
            }
        }
	}

	/**
	 * The zip is expected at <issue path>/html/<zip name> after the download, and is extracted
	 * into <issue path>/html/<picker Id>/.
	 */
	private void downloadHtml(Picker picker) {
		try {

            if(mediaDownloader == null) {
                mediaDownloader = new IssuePageFetcher(this.context, request.issue);
            }

			mediaDownloader.downloadHtml(picker.Hyperlink);

			// Need to unzip the file.
			String zipName = DownloadUtils.getFileName(picker.Hyperlink);
			String path = DownloadUtils.getIssuePath(this.context, request.issue);
			File htmlDir = new File(path + "/html/" + picker.Id + "/");
			htmlDir.mkdirs();
			unzip(path + "/html/" + zipName, path + "/html/" + picker.Id + "/");

		} catch (Exception e) {
			Logger.e(LOG_TAG, "Error downloading audio");
		}
	}

	/**
	 * Returns true only when every entry was read without an IOException.
	 */
	private boolean unzip(String zipFilePath, String unZipFilePath) {
		boolean success = false;

		try (InputStream is = new FileInputStream(zipFilePath);
				ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is))) {
			ZipEntry ze;
			byte[] buffer = new byte[1024];
			int count;
			// The trailing separator makes the prefix check exact, so a target of .../html/5/ does
			// not accept .../html/50/.
			String targetPath = new File(unZipFilePath).getCanonicalPath() + File.separator;

			while ((ze = zis.getNextEntry()) != null) {
				String filename = ze.getName();
				File fmd = new File(unZipFilePath + filename);
				// Skip entries that would end up outside the target folder
				if (!fmd.getCanonicalPath().startsWith(targetPath)) {
					// Entries such as "../6/a" resolve outside the target folder and are dropped
					// without notice.
					continue;
				}
				// Create directories if required.
				if (ze.isDirectory()) {
					fmd.mkdirs();
					continue;
				}

				File parentDir = fmd.getParentFile();
				if(!parentDir.exists()) {
					// Zips can list files without separate directory entries, so the parent folder
					// is created here.
					parentDir.mkdirs();
				}

				// An existing file at this path is overwritten.
				try (FileOutputStream fout = new FileOutputStream(unZipFilePath + filename)) {
					// reading and writing
					while ((count = zis.read(buffer)) != -1) {
						fout.write(buffer, 0, count);
					}
				}
				zis.closeEntry();
			}
			zis.close();
			success = true;
		} catch (IOException e) {
			Logger.e(LOG_TAG, "Error unzipping html");
			e.printStackTrace();
		}

		return success;
	}
}
