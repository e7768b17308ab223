package com.dorvavo.magclonerreader.downloaders.storage;

import android.content.Context;

import com.dorvavo.magclonerreader.utils.Logger;
import com.dorvavo.magclonerreader.utils.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class is designed to try and help with operations to do with hard storage. The primary use is
 * to help with moving storage of data on downloads between the phones main storage and the external
 * sdcard.
 */
public class StorageManager {

    protected static final String STORAGE_LOG_TAG = "StorageLocation";
    public static final String GALLERIES_FOLDER = "galleries";
    private static final String ANDROID_DATA_PATH = "/Android/data/";
    public static final String CACHE_FOLDER = "store_cache";

    /**
     * Method which moves the data found inside the current storage directory to a new location.
     * @param context
     * @param newLocation the new base location. Unless it is the external files root, the app data
     *                    path with the package name is added to this path.
     * @param listener the listener to get after any changes to the file storage progress
     */
    public static void moveStorage(Context context, String newLocation, StorageMoveListener listener) {
        // The stored location is updated before the copy starts, so new writes go to the new path.
        // The method returns before the copy finishes.
        String currentLocation = NetworkUtils.getStorageLocation(context);
        File currentLocationFile = new File(currentLocation);

        // Add the app data path unless this is the external files root
        String folder = "";
        // The external files root is used as given. Any other base gets
        // /Android/data/<package>/files/ appended, e.g. /storage/sdcard1 becomes
        // /storage/sdcard1/Android/data/<package>/files/.
        if (!new File(newLocation).equals(getExternalFilesRoot(context))) {
            folder = ANDROID_DATA_PATH + context.getPackageName() + "/files/";
        }
        File newLocationFile = new File(newLocation + folder);
        newLocationFile.mkdirs();

        NetworkUtils.setStorageLocation(context, newLocationFile.getPath());
        copyDirectoryAsync(currentLocationFile, newLocationFile, listener);
    }

    /**
     * This method is designed to get the directory which galleries will be saved into. This isnt
     * based on the currently active app directory, but the base issue path.
     * @param context The context for downloading
     * @return the base issue path with the /galleries/ folder added.
     */
    public static File getGalleriesDir(Context context) {
        // Returns null when context is null. Otherwise it returns <issue dir>/galleries.
        return context == null ? null : new File(getIssueDir(context).getPath() + File.separator + GALLERIES_FOLDER);
    }

    /**
     * This is the root directory for where the app stores issues on disk. It doesn't include the
     * specific sub directories for each issue, but the root that then contains them. The user can
     * change this directory as needed and eg. store all the issues on the sd card.
     * @param context The context for downloading
     * @return the base issue directory as a file object
     */
    public static File getIssueDir(Context context) {
        File dir = null;
        if (context != null) {
            try {
                dir = new File(NetworkUtils.getStorageLocation(context));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dir;
    }

    /**
     * This path is the root of the external files directory. It is used to know the default root
     * when moving the storage.
     * @param context the context for accessing the external storage folder
     * @return the external files root directory
     */
    public static File getExternalFilesRoot(Context context) {
        // Returns null when context is null, when no external storage is available, or when the
        // call throws.
        File appData = null;
        if (context != null) {
            try {
                appData = context.getExternalFilesDir(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return appData;
    }

    /**
     * This method returns the global issue cache folder. This folder contains cached images and
     * files used for things like share images when a user shares a magazine.
     * @param context the context for accessing the context storage folder
     * @return the issue cache directory
     */
    public static File getStoreCacheDir(Context context) {

        File appCache = null;

        try {
            if (context != null) {
                // Keep all issue cache inside its own dir
                appCache = new File(context.getExternalCacheDir(), CACHE_FOLDER);

                if (!appCache.exists()) {
                    appCache.mkdirs();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return appCache;
    }

    /**
     * This method defines the share directory which will be used to store files generated when sharing
     * magazines.
     * @param context the context for accessing the cache folder
     * @return the share directory
     */
    public static File getShareDir(Context context) {
        // mkdirs runs on every call and has no effect when the folder already exists.
        File shareDir = new File(getStoreCacheDir(context), "/share/");
        shareDir.mkdirs();
        return shareDir;
    }

    /**
     * This method moves all directories found in the external cache dir, except the store cache
     * folder, into the issue directory.
     * @param context
     */
    public static void moveExternalCacheFolders(Context context) {
        // Runs on a background thread and gives no completion signal. Callers can't tell when the
        // folders have moved.
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    // Get the cache dir
                    File external = context.getExternalCacheDir();
                    String cacheDirPath = external.getPath();
                    String issueLocation = StorageManager.getIssueDir(context).getPath();

                    // Find all files in the cache dir
                    File[] allFiles = external.listFiles();
                    if (allFiles != null) {

                        Logger.d(StorageManager.STORAGE_LOG_TAG, "Files found: " + allFiles.length);

                        // Move and rename all directories to the proper directory
                        for (File file : allFiles) {

                            // Make sure this is not the new issue cache folder
                            if (file.isDirectory() && !file.getName().equals(StorageManager.CACHE_FOLDER)) {

                                try {
                                    Logger.d(StorageManager.STORAGE_LOG_TAG, "Moving file: " + file.getPath());

                                    // Figure out the new name of the file
                                    String newLocation = file.getPath();
                                    // Swaps the cache path prefix for the issue location, e.g.
                                    // <cache>/123 becomes <issue dir>/123. renameTo only works
                                    // within one file system, and a failed rename leaves the
                                    // folder where it is.
                                    newLocation = newLocation.replace(cacheDirPath, issueLocation);

                                    // Move the file to the new location
                                    file.renameTo(new File(newLocation));

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Move folders
        t.start();
    }

    /**
     * Copy a directory and its contents on a new thread, then delete the original.
     *
     * @param originalDir the original directory
     * @param newDir the directory to where the original dir's contents should be copied
     * @param listener the listener notified about the move
     */
    private static void copyDirectoryAsync(final File originalDir, final File newDir, final StorageMoveListener listener) {

        Thread t = new Thread() {
            public void run() {
                try {
                    // Continues when list() is null or the folder is not empty. An existing empty
                    // folder causes no copy and no listener calls.
                    if(originalDir.list() == null || originalDir.list().length != 0) {
                        if(listener != null) {
                            // fileCount is always passed as 0 here.
                            listener.onMoveStarted(0);
                        }

                        // Copy the whole directory over
                        copyRecursive(originalDir, newDir);

                        // Delete the old files
                        deleteRecursive(originalDir);

                        if(listener != null) {
                            listener.onMoveComplete();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    if(listener != null) {
                        // The listener is called on the copy thread, not on the caller's thread.
                        listener.onMoveError(e);
                    }
                }
            }
        };

        t.start();
    }

    private static void copyRecursive(File sourceLocation, File targetLocation) throws IOException {

        if (sourceLocation.isDirectory()) {

            if (!targetLocation.exists()) {
                // mkdir creates only the last level, so the parent must already exist. moveStorage
                // creates the root with mkdirs.
                targetLocation.mkdir();
            }

            String[] children = sourceLocation.list();

            for (int i=0; i<sourceLocation.listFiles().length; i++) {

                copyRecursive(new File(sourceLocation, children[i]), new File(targetLocation, children[i]));
            }

        } else {
            try {
                Logger.d(STORAGE_LOG_TAG, "Copying: " + sourceLocation.getPath() + " to " + targetLocation.getPath());
                // A failed copy ends the move before the originals are deleted.
                if (!copyFile(sourceLocation, targetLocation)) {
                    throw new IOException("Could not copy " + sourceLocation.getPath());
                }

            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Returns true only when every byte was copied. Copy errors give false, but an IOException
     * from close in finally is thrown to the caller.
     */
    private static boolean copyFile(File src, File dst) throws IOException {

        InputStream in = null;
        OutputStream out = null;
        boolean result = false;

        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

            // On success the streams are closed here and again in finally, and the second close
            // has no effect.
            in.close();
            out.close();

            result = true;

        } catch (Exception e) {
        } finally {
            if(in != null) {
                in.close();
            }

            if(out != null) {
                out.close();
            }
        }

        return result;
    }

    /**
     * Deletes a file, or a directory together with all its contents.
     * @param fileOrDirectory the file or directory to delete
     */
    private static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {

            // child.delete() fails on a non-empty folder. The recursive call then empties that
            // folder and deletes it.
            for (File child : fileOrDirectory.listFiles()) {
                child.delete();
                deleteRecursive(child);
            }
        }

        // File.delete removes a directory only once it is empty, so the children above must be
        // deleted first.
        fileOrDirectory.delete();
    }

    public interface StorageMoveListener {

        /**
         * Called once before copying starts.
         */
        void onMoveStarted(int fileCount);

        void onMoveProgress(int progress);

        void onMoveError(Exception e);

        void onMoveComplete();

    }


}
