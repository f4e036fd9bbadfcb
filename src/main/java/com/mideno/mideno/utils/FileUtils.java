/*
 * Builds the app's storage paths and moves files between them: chat images sit in per-channel
 * folders under the app directory, gallery copies go to the public pictures folder, and cloth
 * packages are unzipped into the Clothes folder and later removed by base name.
 * getResizedImageLocationUrl is the root that other code appends "channel/file" keys to, so an
 * attachment's download path and its local path line up. saveImageToGallery builds on
 * getFileToSave and copyFile. copyFile and unzip both consume and close the streams they are
 * given.
 */
package com.mideno.mideno.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.mideno.mideno.model.Message;
import com.mideno.mideno.storage.persistent.SharedPreferencesManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Files of the app on external storage, all under <external storage>/Android/data/<package>/
 * (the layout the services and the animation use), plus the public pictures folder for photos
 * that go to the gallery.
 */
public class FileUtils {

    /**
     * Every path here starts with the external storage root followed by this fragment, so it
     * begins and ends with a separator. The subfolder constants below end with "/" for the same
     * plain concatenation.
     */
    private static final String APP_DIR = "/Android/data/com.mideno.mideno/";
    private static final String DIR_IMAGES = "Images/";
    private static final String DIR_CLOTHES = "Clothes/";
    private static final String DIR_GALLERY = "MideNo";
    /**
     * Number of bytes moved per read in copyFile and unzip.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * The folder of resized chat images, ending with "/": with a channel id, that channel's
     * folder; with null, the parent folder, to which an attachment url "channel/file" is appended.
     */
    public static String getResizedImageLocationUrl(String chatChannelId) {
        // Example: for channel "abc" the result is root + APP_DIR + "Images/abc/". For null it
        // stops at "Images/", and appending "abc/IMG_1.jpg" to that gives the same file.
        return Environment.getExternalStorageDirectory() + APP_DIR + DIR_IMAGES
                + (chatChannelId != null ? chatChannelId + File.separator : "");
    }

    /**
     * The folder of a channel's resized images, created when missing.
     */
    public static File getResizedImageLocation(String chatChannelId) {
        File dir = new File(getResizedImageLocationUrl(chatChannelId));
        // The mkdirs result is ignored. If creation fails, the returned File still names a missing
        // folder, and the failure only shows when a file is written into it.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * A new file name for a resized image, unique by the current time.
     */
    public static String getResizedImageName() {
        // Two calls within the same millisecond return the same name.
        return "IMG_" + System.currentTimeMillis() + ".jpg";
    }

    /**
     * A new file in the gallery's MideNo pictures folder (created when missing): a JPEG name for
     * a camera shot, a PNG name for a screenshot of the avatars.
     */
    public static File getFileToSave(boolean isCameraShot) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), DIR_GALLERY);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Both name forms use the millisecond clock, so two calls within the same millisecond give
        // the same file name.
        return new File(dir, (isCameraShot ? "IMG_" : "MideNo_") + System.currentTimeMillis()
                + (isCameraShot ? ".jpg" : ".png"));
    }

    /**
     * Copies a message's local image into the gallery folder and has the media scanner index it.
     * Unless userRequested, this happens only while the "save photos" setting is on. Returns true
     * when the copy was made.
     */
    public static boolean saveImageToGallery(Message message, Context context, boolean userRequested) {
        // The preference is checked first, so automatic saves touch no files while the setting is
        // off; an explicit user request skips this check.
        if (!userRequested && !SharedPreferencesManager.getInstance(context).getSavePhotos()) {
            return false;
        }
        // The source path comes from getLocalAttachmentUrl(false). A missing file ends the save
        // with false rather than an exception.
        File source = new File(message.getLocalAttachmentUrl(false));
        if (!source.exists()) {
            return false;
        }
        File target = getFileToSave(true);
        try {
            // copyFile closes the streams it is given when it finishes or fails.
            copyFile(new FileInputStream(source), new FileOutputStream(target));
        } catch (IOException e) {
            e.printStackTrace();
            // On failure the scanner broadcast below is skipped, so the gallery is not told about
            // the target file.
            return false;
        }
        // Without this broadcast the copy exists on disk but does not appear in the gallery until
        // the next media scan.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(Uri.fromFile(target));
        context.sendBroadcast(mediaScanIntent);
        return true;
    }

    /**
     * Copies in to out and closes both.
     */
    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            // read returns -1 only at the end of the stream; a read of 0 bytes just loops again.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } finally {
            // The finally block runs whether the copy succeeded or threw; in is closed first, then
            // out.
            in.close();
            out.close();
        }
    }

    /**
     * Unpacks a zip stream into destDir, which must end with "/", creating folders as needed.
     * With overwrite false, files that already exist are kept. The stream is closed at the end.
     */
    public static void unzip(InputStream in, String destDir, boolean overwrite) throws IOException {
        ZipInputStream zip = new ZipInputStream(in);
        try {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // destDir must end with "/" because the entry name is appended directly: destDir
                // "x/" and entry "a/b.png" give "x/a/b.png".
                File file = new File(destDir + entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else if (overwrite || !file.exists()) {
                    // Parent folders are made here as well, because an archive need not list
                    // directory entries before the files inside them.
                    File parent = file.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[BUFFER_SIZE];
                        int read;
                        // zip.read returns -1 at the end of the current entry, not of the whole
                        // archive, so this loop copies exactly one file.
                        while ((read = zip.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    } finally {
                        out.close();
                    }
                }
                // Moves to the end of the entry whether or not it was read, so that getNextEntry
                // starts at the next header.
                zip.closeEntry();
            }
        } finally {
            // Closing the ZipInputStream also closes the wrapped stream in.
            zip.close();
        }
    }

    /**
     * Deletes a cloth's unpacked files (atlas, json, images) from the Clothes folder: every file
     * whose name up to the first dot is fileName.
     */
    public static void removeClothRelatedFiles(String fileName) {
        // Null means there is no cloth, so nothing is deleted.
        if (fileName == null) {
            return;
        }
        // listFiles returns null when the folder is missing or unreadable, hence the null check
        // below.
        File[] files = new File(Environment.getExternalStorageDirectory() + APP_DIR + DIR_CLOTHES).listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                int dot = name.indexOf('.');
                // Example: with fileName "shirt", the files "shirt.atlas", "shirt.json" and
                // "shirt.png" match, but "shirt2.png" does not. "shirt.v2.png" also matches,
                // because only the first dot counts. A name with no dot is compared whole.
                if ((dot >= 0 ? name.substring(0, dot) : name).equals(fileName)) {
                    // The delete result is ignored; a file that cannot be deleted stays.
                    file.delete();
                }
            }
        }
    }
}
