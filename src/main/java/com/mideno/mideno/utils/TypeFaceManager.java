/*
 * Caches Typeface objects by asset path in a static map, so each font file is parsed only once per
 * process; access is serialized on the map itself.
 */
package com.mideno.mideno.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads fonts from the APK assets once and keeps them for the life of the process.
 */
public class TypeFaceManager {

    private static final Map<String, Typeface> sTypefaces = new HashMap<>();

    /**
     * Relies on assetPath naming a font file in the assets (the roboto_* strings).
     */
    public static Typeface get(Context context, String assetPath) {
        // Locking the whole lookup-and-create step keeps two threads from loading the same font
        // twice.
        synchronized (sTypefaces) {
            Typeface typeface = sTypefaces.get(assetPath);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                sTypefaces.put(assetPath, typeface);
            }
            return typeface;
        }
    }
}
