/*
 * Turns what is drawn on the libGDX screen into Android bitmaps, trims them to their visible
 * content, and stores images as files. getBitmap reads a framebuffer region through getScreenshot,
 * and its result can go to getBytesForThumbnail for small PNG bytes, or to getBitmapForSave and
 * then saveWhiteBgImageToGallery. That last step flattens transparency onto white on a worker
 * thread, writes a PNG and asks the media scanner to index it. Separately, saveAndResizeImage
 * decodes an image URI, limits its longer side to 1080 pixels, applies an EXIF rotation through
 * scaleBitmap and writes a JPEG.
 */
package com.mideno.mideno.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.utils.ScreenUtils;
import com.mideno.mideno.storage.nonpersistent.MideNoApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class ScreenshotFactory {

    /**
     * Map key under which saveAndResizeImage returns the written file's name; KEY_FILE_LOCAL_URL
     * holds its full path.
     */
    public static final String KEY_FILE_NAME = "file_name";

    public static final String KEY_FILE_LOCAL_URL = "file_local_url";
    /**
     * Lower bound on the width of a bitmap cropped for saving; narrower content is widened around
     * its centre.
     */
    private static final int MIN_SAVED_BITMAP_WIDTH = 180;
    /**
     * Longest side, in pixels, of the JPEG that saveAndResizeImage writes.
     */
    private static final double MAX_IMAGE_SIZE = 1080;
    private static final int IMAGE_QUALITY_PERCENTAGE = 80;
    /**
     * Height in pixels that taller thumbnails are scaled down to.
     */
    private static final double BITMAP_SIZE = 192;

    public static byte[] getBytesForThumbnail(Bitmap origBitmap) {
        if (origBitmap != null) {
            try {
                // Crops with saveBitmap false, so only the upper part of the content plus top
                // padding is kept before scaling.
                origBitmap = cropBitmapToBoundingBox(origBitmap, Color.TRANSPARENT, false);
                if (origBitmap.getHeight() > BITMAP_SIZE) {
                    // Height becomes 192 and width shrinks by the same factor; for example 400 by
                    // 600 gives a scale of 0.32 and a 128 by 192 thumbnail. Smaller bitmaps keep
                    // their size.
                    double scale = BITMAP_SIZE/origBitmap.getHeight();
                    origBitmap = Bitmap.createScaledBitmap(origBitmap, (int)(origBitmap.getWidth()*scale),
                            (int)(origBitmap.getHeight()*scale), false);

                }
                byte[] imageData = null;
                if (origBitmap != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value 50 does not change the output.
                    origBitmap.compress(Bitmap.CompressFormat.PNG, 50, baos);
                    imageData = baos.toByteArray();
                    try {
                        baos.flush();
                        baos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
                // Null comes back for null input and for any exception or OutOfMemoryError, so
                // callers must check the result.
                return imageData;
            }
            catch (Exception | OutOfMemoryError e) {
                MideNoApplication.log("Screenshot creation failed: " + e.getMessage());
                e.printStackTrace();
            }
        }
        return null;
    }

    public static Bitmap getBitmapForSave(Bitmap origBitmap){
        if(origBitmap != null){
            try{
                // The saving crop keeps the full content height and widens content to 180 pixels
                // where the bitmap is wide enough.
                return cropBitmapToBoundingBox(origBitmap, Color.TRANSPARENT, true);
            }
            catch (Exception | OutOfMemoryError e) {
                MideNoApplication.log("Screenshot creation failed: " + e.getMessage());
                e.printStackTrace();
            }
        }
        return null;
    }

    public static Bitmap getBitmap(){
        Bitmap origBitmap = null;
        try{
            // Reads a region at the framebuffer origin with the full screen width and half its
            // height; yDown reorders its rows so the bitmap's first row is the top of that region.
            Pixmap pixmap = getScreenshot(0,0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight()/2,true);
            final ByteBuffer pixels= pixmap.getPixels();
            // The flip leaves the buffer position after the bytes it wrote, and
            // copyPixelsFromBuffer reads from the current position, so without the rewind the copy
            // would find no data.
            pixels.rewind();
            // The Pixmap's four bytes per pixel are copied raw into an ARGB_8888 bitmap of the
            // same size.
            origBitmap = Bitmap.createBitmap(pixmap.getWidth(), pixmap.getHeight(), Bitmap.Config.ARGB_8888);
            origBitmap.copyPixelsFromBuffer(pixels);
            pixmap.dispose();
        }
        catch (OutOfMemoryError | Exception e){
            e.printStackTrace();
            origBitmap = null;
        }
        // Null on any failure, including OutOfMemoryError.
        return origBitmap;
    }

    private static Pixmap getScreenshot(int x, int y, int w, int h, boolean yDown){
        // OpenGL framebuffer reads return rows from the bottom of the window upwards, which is why
        // yDown reverses them.
        Pixmap pixmap = ScreenUtils.getFrameBufferPixmap(x, y, w, h);

        if (yDown) {
            try {
                // Flip the pixmap upside down
                ByteBuffer pixels = pixmap.getPixels();
                // Assumes four bytes per pixel, matching the RGBA data of the framebuffer read.
                int numBytes = w * h * 4;
                byte[] lines = new byte[numBytes];
                int numBytesPerLine = w * 4;
                for (int i = 0; i < h; i++) {
                    // Output row i takes source row h-1-i; for h = 3, source rows 2, 1, 0 become
                    // rows 0, 1, 2.
                    pixels.position((h - i - 1) * numBytesPerLine);
                    pixels.get(lines, i * numBytesPerLine, numBytesPerLine);
                }
                // clear resets the position to 0, so put overwrites the pixmap's own pixels with
                // the reversed rows.
                pixels.clear();
                pixels.put(lines);
            } catch (Exception | Error e) {
                // On failure the pixmap is returned unflipped instead of being dropped.
                e.printStackTrace();
            }
        }
        return pixmap;
    }

    /**
     * Trims margins of backgroundColor around the content and adds a tenth of the content height
     * as padding above it, or as much as there is room for. If every pixel is background, all
     * margins stay 0 and the whole bitmap is used. pixelArray holds width*height ints, so large
     * bitmaps can raise OutOfMemoryError, which both callers catch.
     */
    private static Bitmap cropBitmapToBoundingBox(Bitmap picToCrop, int backgroundColor, boolean saveBitmap) throws OutOfMemoryError, Exception {
        int[] pixelArray = new int[picToCrop.getHeight() * picToCrop.getWidth()];
        int topFound = 0;
        int bottomFound = 0;
        int leftFound = 0;
        int rightFound = 0;
        // A pixel is background only when its packed ARGB int equals backgroundColor exactly, so a
        // fully transparent pixel with nonzero colour bits counts as content.
        picToCrop.getPixels(pixelArray, 0, picToCrop.getWidth(),0,0,picToCrop.getWidth(),picToCrop.getHeight());
        int i = 0;
        // Scans row-major; the row of the first content pixel equals the number of background rows
        // at the top.
        for (i = 0; i < pixelArray.length; i++) {
            if(pixelArray[i] != backgroundColor) {
                topFound = i / picToCrop.getWidth();
                break;
            }
        }

        // Walks columns left to right, stepping down each column by the width; the first hit gives
        // the empty columns on the left, and setting i to the width ends the outer loop as well.
        for (i = 0; i < picToCrop.getWidth(); i++) {
            for(int j = i; j < pixelArray.length; j += picToCrop.getWidth()) {
                if(pixelArray[j] != backgroundColor) {
                    leftFound = j % picToCrop.getWidth();
                    i = picToCrop.getWidth();
                    break;
                }
            }
        }

        for (i = pixelArray.length -1; i >= 0; i--) {
            if(pixelArray[i] != backgroundColor) {
                // Counts whole background rows below the last content pixel; for width 10 and
                // height 10 with the last content at index 75, (99 - 75) / 10 gives 2.
                bottomFound = (pixelArray.length - 1 - i) / picToCrop.getWidth();
                break;
            }
        }

        // Starts at the bottom-right pixel and walks each column upwards, moving one column left
        // per outer step, so the first hit is the rightmost column with content; i = -1 ends both
        // loops.
        for (i = pixelArray.length -1; i >= 0; i--) {
            for(int j = i; j >= 0; j -= picToCrop.getWidth()) {
                if(pixelArray[j] != backgroundColor) {
                    rightFound = picToCrop.getWidth() - 1 - (j % picToCrop.getWidth());
                    i = -1;
                    break;
                }
            }
        }
        int croppedWidth = picToCrop.getWidth() - leftFound - rightFound;
        int croppedHeight = picToCrop.getHeight() -  topFound - bottomFound;
        // Padding is a tenth of the content height but never more than the empty rows above, so
        // topFound - topPadding stays at or above 0.
        int topPadding = Math.min(croppedHeight / 10, topFound);
        if(!saveBitmap){
            // Thumbnails keep 73 percent of the content height; for content height 200 with 50
            // empty rows above, topPadding is 20 and the crop is 166 rows starting at row 30.
            croppedHeight = (int)(croppedHeight*0.73+topPadding);
        }
        else{
            if(croppedWidth< MIN_SAVED_BITMAP_WIDTH){
                // Widens narrow content around its centre, kept inside the bitmap. For example,
                // width 100 at left 50 becomes width 180 at left 10.
                leftFound -= (MIN_SAVED_BITMAP_WIDTH-croppedWidth)/2;
                croppedWidth = Math.min(MIN_SAVED_BITMAP_WIDTH, picToCrop.getWidth());
                leftFound = Math.min(leftFound, picToCrop.getWidth() - croppedWidth);
                if(leftFound<0){
                    leftFound = 0;
                }
            }
            // Saved bitmaps keep the whole content height plus padding, so the example above
            // becomes 220 rows from row 30.
            croppedHeight += topPadding;
        }
        return Bitmap.createBitmap(picToCrop,leftFound,topFound-topPadding,croppedWidth,croppedHeight);
    }

    /**
     * The input bitmap is changed in place, so it must be mutable; an immutable one makes setPixel
     * throw, which is caught and reported as false. The outcome reaches the listener on the worker
     * thread.
     */
    public static void saveWhiteBgImageToGallery(final Bitmap imageBitmap, final Context context, final OnScreenshotSavedListener onScreenshotSavedListener) {
        Thread saveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (imageBitmap != null) {
                        //image data to set white background
                        for (int ix = 0; ix < imageBitmap.getWidth(); ix++) {
                            for (int iy = 0; iy < imageBitmap.getHeight(); iy++) {
                                int a, r, g, b;
                                int p = imageBitmap.getPixel(ix, iy);

                                // Channels are unpacked and repacked at the same bit positions,
                                // and the blend treats all three colour channels alike.
                                r = p & 0xff;
                                g = p >> 8 & 0xff;
                                b = p >> 16 & 0xff;
                                a = p >> 24 & 0xff;
                                // Fully transparent pixels become opaque white.
                                if (a == 0) {
                                    a = 255;
                                    r = 255;
                                    g = 255;
                                    b = 255;
                                }
                                else if (a != 255) {
                                    // Partly transparent black becomes a grey that is lighter the
                                    // more transparent it is; alpha 64 gives 191 on each channel.
                                    if (r == 0 && g == 0 && b == 0) {
                                        r = 255 - a;
                                        g = 255 - a;
                                        b = 255 - a;
                                        a = 255;
                                    } else {
                                        // Blends each channel toward white by alpha; 200 at alpha
                                        // 128 gives 200 * 0.502 + 255 * 0.498, about 227.
                                        r = (int) (r * (a / 255d) + 255 * ((255 - a) / 255d));
                                        g = (int) (g * (a / 255d) + 255 * ((255 - a) / 255d));
                                        b = (int) (b * (a / 255d) + 255 * ((255 - a) / 255d));
                                        a = 255;
                                    }
                                }
                                // With a at 255 the shift sets the sign bit, which is the normal
                                // form of an opaque ARGB int.
                                p = (a << 24) + (b << 16) + (g << 8) + r;
                                imageBitmap.setPixel(ix, iy, p);
                            }
                        }
                        File file = FileUtils.getFileToSave(false);
                        FileOutputStream fos = null;
                        boolean saved = false;
                        try {
                            fos = new FileOutputStream(file);
                            // saved stays false if opening the file or encoding fails, which skips
                            // the media scan.
                            saved = imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if (saved) {
                            ScreenshotFactory.galleryAddPic(file.getPath(), context);
                        }

                        onScreenshotSavedListener.onScreenshotSaved(saved);
                    } else {
                        onScreenshotSavedListener.onScreenshotSaved(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onScreenshotSavedListener.onScreenshotSaved(false);
                }
            }
        });
        saveThread.start();
    }

    /**
     * Broadcasts a media scanner request so the written file appears in gallery apps.
     */
    public static void galleryAddPic(String photoPath, Context context) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(Uri.fromFile(new File(photoPath)));
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * All exceptions and OutOfMemoryError are caught inside, so callers get null on failure rather
     * than an exception.
     */
    public static Map<String, String> saveAndResizeImage(Uri imageUri, String chatChannelId, Context context, boolean shouldCorrectOrientationAndroid4) throws Exception {
        Map<String, String> imageData = null;
        try{
            int rotationAngle = 0;
            if (shouldCorrectOrientationAndroid4) {
                try {
                    // The URI's path is read as a file path for EXIF; if that fails or the tag is
                    // absent, the angle stays 0 and nothing is rotated.
                    File f = new File(imageUri.getPath());
                    ExifInterface exif = new ExifInterface(f.getAbsolutePath());
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            rotationAngle = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            rotationAngle = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            rotationAngle = 270;
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            InputStream is = context.getContentResolver().openInputStream(
                    imageUri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // First pass decodes only the dimensions, without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory
                    .decodeStream(is, null, options);
            // The first decode consumes the stream, so it is closed and a fresh one is opened for
            // the real decode.
            is.close();
            int width = options.outWidth;
            int height = options.outHeight;
            is = context.getContentResolver().openInputStream(
                    imageUri);
            options = new BitmapFactory.Options();
            // Sample size is the truncated ratio of the larger side to 1080; 4000 by 3000 gives 3,
            // which the decoder rounds down to a power of two, 2, producing 2000 by 1500. Images
            // within 1080 give 0 and decode at full size.
            options.inSampleSize = (int) Math.max(width / MAX_IMAGE_SIZE, height / MAX_IMAGE_SIZE);
            Bitmap toResize = BitmapFactory
                    .decodeStream(is, null, options);
            is.close();
            double scaleFactor = 1;
            if (toResize.getHeight() > MAX_IMAGE_SIZE || toResize.getWidth() > MAX_IMAGE_SIZE) {
                // The longer side is brought to exactly 1080; for 2000 by 1500 the factor is 0.54,
                // giving 1080 by 810.
                scaleFactor = (MAX_IMAGE_SIZE / (toResize.getWidth() > toResize.getHeight() ? toResize.getWidth() : toResize.getHeight()));
            }
            Bitmap resized = scaleBitmap(toResize, (int) (toResize.getWidth() * scaleFactor), (int) (toResize.getHeight() * scaleFactor), rotationAngle);
            String fileName = FileUtils.getResizedImageName();
            File file = new File(FileUtils.getResizedImageLocation(chatChannelId), fileName);

            FileOutputStream fOut = new FileOutputStream(file);
            // JPEG has no alpha channel, so transparency is not kept.
            resized.compress(Bitmap.CompressFormat.JPEG, IMAGE_QUALITY_PERCENTAGE,
                    fOut);
            fOut.flush();
            fOut.close();
            toResize.recycle();
            resized.recycle();
            imageData = new HashMap<>();
            imageData.put(KEY_FILE_NAME, fileName);
            imageData.put(KEY_FILE_LOCAL_URL, file.getPath());
        }
        catch (Exception | OutOfMemoryError e){
            e.printStackTrace();
        }

        return imageData;
    }

    /**
     * Draws the bitmap, rotated first if needed, scaled onto a new ARGB_8888 bitmap of the wanted
     * size with bitmap filtering. The bitmap drawn from is recycled: the input when no rotation
     * applies, otherwise the rotated copy.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int wantedWidth, int wantedHeight, int rotateAngle) throws OutOfMemoryError, Exception {
        // Angles that are not nonzero multiples of 90 are ignored.
        if (rotateAngle != 0 && rotateAngle % 90 == 0) {
            // Wanted sides are given for the unrotated image, so a quarter turn swaps them: 1080
            // by 810 rotated 90 degrees becomes 810 by 1080.
            if (rotateAngle == 90 || rotateAngle == 270) {
                int temp = wantedWidth;
                wantedWidth = wantedHeight;
                wantedHeight = temp;
            }
            Matrix rotateMatrix = new Matrix();
            rotateMatrix.postRotate(rotateAngle);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotateMatrix, true);
        }
        Bitmap output = Bitmap.createBitmap(wantedWidth, wantedHeight,
                Bitmap.Config.ARGB_8888);
        float scaleX = (float) wantedWidth / bitmap.getWidth();
        float scaleY = (float) wantedHeight / bitmap.getHeight();
        float pivotX = 0;
        float pivotY = 0;

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(scaleX, scaleY, pivotX, pivotY);

        Canvas canvas = new Canvas(output);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(bitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
        bitmap.recycle();
        return output;
    }
}
