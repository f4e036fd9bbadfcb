/*
 * The three standard constructors keep it usable from XML layouts. A font is applied only when
 * setFont is called, not through an attribute.
 */
package com.mideno.mideno.ui.views.typeface;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mideno.mideno.utils.TypeFaceManager;

/**
 * TextView whose font can be switched at run time to one of the fonts in the APK assets.
 */
public class TypefaceTextView extends TextView {

    public TypefaceTextView(Context context) {
        super(context);
    }

    public TypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TypefaceTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Relies on fontName being an asset path (the roboto_* strings), loaded through TypeFaceManager.
     */
    public void setFont(Context context, String fontName) {
        // The typeface comes from TypeFaceManager.get, using the passed context rather than the
        // view's own.
        setTypeface(TypeFaceManager.get(context, fontName));
    }
}
