/*
 * Callback that receives a finished screenshot as a byte array or a Bitmap.
 */
package com.mideno.mideno.utils;

import android.graphics.Bitmap;

public interface OnScreenshotCreatedListener {
    void onScreenshotCreated(byte[] bytesPicture);
    void onScreenshotCreated(Bitmap bitmap);
}
