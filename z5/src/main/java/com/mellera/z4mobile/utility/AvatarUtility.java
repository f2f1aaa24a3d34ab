package com.mellera.z4mobile.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.cyveza.libzfive.service.ZCoreService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.List;

/**
 * This class handles the downloading and caching of avatars from the ZCore server.
 *
 * You can request an avatar by going through
 * AvatarUtility.getAvatar(context, remoteFilePart, callback);
 *
 * This will automatically cache the avatar locally, and will then fire the callback when the
 * avatar is ready. The path to the avatar will be passed to the callback.
 *
 * For other operations, you can use this utility class.
 */
public class AvatarUtility {
    /**
     * To use, you will have to pass this down an instance as necessary
     */
    public interface AvatarDownloader {
        /**
         * Called on the download thread after a fetch, but on the caller's thread for a cache hit.
         * It also fires after a failed download, so the file at avatarPath may not exist.
         */
        void onAvatarDownloaded(String avatarPath);
    }

    List<String> downloadQueue;

    /**
     * Convenience function to start a download
     * @param remoteFilePart : relative path to the remote file.
     * @param avatarDirectory : This should hold the path to the local data directory where we should download files
     */
    private static void startDownload(String remoteFilePart, String avatarDirectory, AvatarDownloader downloader) {
        // create the download object, which will do the download
        Download avDownload = new Download(remoteFilePart, AvatarUtility.getAvatarPath(remoteFilePart, avatarDirectory), downloader);

        // do the download
        avDownload.doDownload();
    }

    /**
     * Checks to see if we have an avatar stored locally, and refreshes its modification time if so
     * @param remoteFilePart : relative path to the remote file.
     * @param avatarDirectory : This should hold the path to the local data directory where we should download files
     * @return : returns true if we've already downloaded, false otherwise
     */
    private static boolean hasAvatar(String remoteFilePart, String avatarDirectory) {
        // check to see if we have a local copy
        File avatarFile = new File(AvatarUtility.getAvatarPath(remoteFilePart, avatarDirectory));
        // Touching the modification time keeps avatars that are still requested from being removed
        // by deleteOldFiles, which deletes files untouched for 14 days.
        if (avatarFile.exists()) {
            avatarFile.setLastModified(Calendar.getInstance().getTimeInMillis());
        }

        return avatarFile.exists();
    }

    /**
     * Turns /user/av/example.png?123456 into example.png.123456.png
     * @param fileName
     * @return the local file name, or null if the path contains no '/'
     */
    private static String getFilenameFromPath(String fileName) {
        // Without a '/', this returns null, and getAvatarPath appends it as the text "null".
        if (fileName.lastIndexOf('/') == -1) {
            return null;
        } else {
            // The '?' becomes '.', so the query part stays in the name. Each query value of the
            // same image gets its own cache file.
            String name = fileName.substring(fileName.lastIndexOf('/') + 1).replace('?', '.');
            return name + ".png";
        }
    }

    /**
     * Get the absolute path to the local avatar
     * @param fileName Remote file name
     * @param localAvatarDir The local avatar directory on the phone
     * @return The path of the local avatar for use in BitmapFactory
     */
    private static String getAvatarPath(String fileName, String localAvatarDir) {
        // Example: dataDir "/data/data/app" and "/user/av/a.png?7" give
        // "/data/data/app/a.png.7.png".
        return localAvatarDir + "/" + getFilenameFromPath(fileName);
    }

    /**
     * This will get an avatar from the server. This is the primary access point for this interface
     * @param context from the calling Activity. This is used to locate the cache dir to which we should cache the files
     * @param avatarUrl The filename of the avatar file to download
     * @param downloader The interface which will return the local filename upon completion
     */
    public static void getAvatar(Context context, String avatarUrl, AvatarDownloader downloader) {
        // no avatar
        if (avatarUrl == null || avatarUrl.isEmpty() || avatarUrl.equals("null")) {
            // No callback is fired for a missing, empty or literal "null" URL.
            return;
        }
        // Without a context nothing is fetched and the callback never fires.
        if (context != null && context.getApplicationInfo() != null) {
            // retrieve the data directory
            String localAvatarDir = context.getApplicationInfo().dataDir;

            // check if we already have the avatar
            if (hasAvatar(avatarUrl, localAvatarDir)) {
                if (downloader != null) {
                    downloader.onAvatarDownloaded(AvatarUtility.getAvatarPath(avatarUrl, localAvatarDir));
                }
            } else {
                startDownload(avatarUrl, localAvatarDir, downloader);
            }
        }
    }

    /**
     * Flushes the cache
     * @param avatarUrl : this is the URL to the avatar
     * @param context : this is the context of the calling activity
     * @return : returns true on success, false otherwise
     */
    public static boolean flushCache(String avatarUrl, Context context) {
        if (context == null || context.getApplicationInfo() == null)
            return  false;

        // This also returns false when the avatar is not cached. The check refreshes the file's
        // modification time just before it is deleted.
        if (!hasAvatar(avatarUrl, context.getApplicationInfo().dataDir)) {
            return false;
        }

        File localAvatar = new File(getAvatarPath(avatarUrl, context.getApplicationInfo().dataDir));
        return localAvatar.delete();
    }

    /**
     * Decodes with a sample size of shorter side / 100. Example: 1200x800 gives 800 / 100 = 8, so
     * it decodes at 150x100.
     */
    public static Bitmap loadScaledBitmap(String path) {
        // First pull the bounds, so we can figure out our scaling info without loading the entire bitmap
        BitmapFactory.Options dimensions = new BitmapFactory.Options();
        dimensions.inJustDecodeBounds = true;
        // In bounds-only mode nothing is allocated; only outWidth and outHeight are filled. An
        // unreadable file leaves them at -1.
        BitmapFactory.decodeFile(path, dimensions);

        // calculate how much we have to scale
        int sampleSize = Math.min(dimensions.outWidth, dimensions.outHeight) / 100;

        // A shorter side under 100 px, or an unreadable file, yields 0 or less. Clamping to 1
        // decodes at full size.
        if (sampleSize <= 0)
            sampleSize = 1;

        // This is the real reason for this function. The BitmapFactory options get set
        dimensions.inJustDecodeBounds = false;
        dimensions.inScaled = true;
        dimensions.inSampleSize = sampleSize;

        return BitmapFactory.decodeFile(path, dimensions);
    }

    /**
     * Unlike the path overload, this applies no sampling and decodes at full resolution.
     */
    public static Bitmap loadScaledBitmap(Context context, Uri imageUri) throws FileNotFoundException {
        // Open an InputStream for the Uri and decode the image from it into a bitmap
        InputStream input = context.getContentResolver().openInputStream(imageUri);
        try {
            return BitmapFactory.decodeStream(input);
        } finally {
            try {
                input.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * This is a class used to do downloads. This should probably be moved out of this class to somewhere more appropriate
     */
    private static class Download {
        String fileName = "";
        String remoteFileName = "";
        AvatarDownloader avatarDownloader;

        /**
         * Default constructor. Grabs callback and filename info from caller's constructor.
         */
        public Download(String remoteFileName, String localFileName, AvatarDownloader downloader) {
            this.fileName = localFileName;
            // The relative part is appended to the server string as-is, with no separator added.
            this.remoteFileName = ZCoreService.getRemoteServer() + remoteFileName;
            this.avatarDownloader = downloader;
        }

        /**
         * Will go out to the network and download the file you need, then fire the callback
         */
        public void doDownload() {
            // Each request starts its own thread. Two requests for the same uncached avatar
            // download it twice into the same file.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    InputStream is = null;
                    try {
                        // load the resource as raw
                        URL url = new URL(remoteFileName);
                        is = url.openStream();

                        // Opening the output truncates any existing file before new data arrives.
                        OutputStream output = new FileOutputStream(new File(fileName));
                        boolean whole = false;
                        try {
                            byte[] data = new byte[512];
                            int read;
                            while ((read = is.read(data, 0, data.length)) >= 0) {
                                output.write(data, 0, read);
                            }
                            whole = true;
                        } finally {
                            output.close();
                            // A download cut off midway leaves no file, so the next request fetches it again.
                            if (!whole) {
                                new File(fileName).delete();
                            }
                        }

                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (FileNotFoundException e2) {
                        e2.printStackTrace();
                    } catch (IOException e3) {
                        e3.printStackTrace();
                    } finally {
                        try {
                            // The callback runs whether or not the download succeeded. If
                            // openStream failed, is stays null, and the exception from is.close()
                            // is swallowed here.
                            if (avatarDownloader != null) {
                                avatarDownloader.onAvatarDownloaded(fileName);
                            }
                            is.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }).start();
        }
    }

    public static void deleteOldFiles(Context context){

        // Files whose modification time is more than 14 days old are removed; hasAvatar refreshes
        // that time on each use.
        Calendar tooOld = Calendar.getInstance();
        tooOld.add(Calendar.DATE, -14);

        // Every plain file at the top of dataDir is a candidate, not only avatars; subdirectories
        // are skipped. Context must be non-null.
        File folder = new File(context.getApplicationInfo().dataDir);
        if(folder.exists()) {
            File[] files = folder.listFiles();
            if (files != null) {
                int delCount = 0;
                for (File f : files) {
                    if (!f.isDirectory()) {
                        if (f.lastModified() < tooOld.getTimeInMillis()) {
                            f.delete();
                            Log.w("Deleting Files","File "+ f.getName() + " deleted.");
                            delCount++;
                        }
                    }
                }
                Log.w("Deleting Files", "Deleted " + delCount + " files.");
            }
        }
    }
}
