/*
 * Produces a copy of a bitmap scaled to a set width, keeping its aspect ratio, with its corners
 * rounded by mRadius. transform ignores the target size it is given and derives both sides from
 * mWidth and the source. getId folds both settings into the cache key.
 */
package com.mideno.mideno.utils.transformation;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Scales an image to a fixed width, keeping its aspect ratio, and rounds its corners, for photos
 * in chat bubbles. Relies on Glide's bitmap pool for the result bitmap.
 */
public class RoundedRectTransformation extends BitmapTransformation {

    private int mRadius;
    private int mWidth;

    public RoundedRectTransformation(BitmapPool pool, int radius, int width) {
        super(pool);
        mRadius = radius;
        mWidth = width;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // A width of zero or less keeps the source width, so the scale below becomes exactly 1.
        int width = mWidth > 0 ? mWidth : toTransform.getWidth();
        float scale = (float) width / toTransform.getWidth();
        // Example: a 400x300 source with mWidth 200 gives scale 0.5 and height 150; Math.max keeps
        // a very flat image at least 1 pixel high.
        int height = Math.max(1, Math.round(toTransform.getHeight() * scale));

        // A pooled bitmap of the exact size is reused when one is available; otherwise a new one
        // is allocated below.
        Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        BitmapShader shader = new BitmapShader(toTransform, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // The shader maps source pixels through the same scale, so the rounded rectangle drawn at
        // result size shows the whole scaled image.
        shader.setLocalMatrix(matrix);

        Paint paint = new Paint();
        paint.setShader(shader);
        paint.setAntiAlias(true);
        new Canvas(result).drawRoundRect(new RectF(0, 0, width, height), mRadius, mRadius, paint);
        return result;
    }

    @Override
    public String getId() {
        // Radius and width are part of the id, so transformations with different settings never
        // share a cached result.
        return "com.mideno.mideno.utils.transformation.RoundedRectTransformation" + mRadius + "x" + mWidth;
    }
}
