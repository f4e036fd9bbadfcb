/*
 * The colour is resolved once, at construction, so the span keeps it wherever it is applied later.
 */
package com.mideno.mideno.utils;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * A clickable span drawn in the given colour resource and without the usual underline. Subclasses
 * implement onClick. The text needs a LinkMovementMethod for clicks to arrive.
 */
public abstract class ColouredClickableSpanNoUnderline extends ClickableSpan {

    private final int mColor;

    public ColouredClickableSpanNoUnderline(Context context, int colorResId) {
        mColor = context.getResources().getColor(colorResId);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Replaces the link colour and underline that ClickableSpan would otherwise put on the
        // TextPaint.
        ds.setColor(mColor);
        ds.setUnderlineText(false);
    }
}
