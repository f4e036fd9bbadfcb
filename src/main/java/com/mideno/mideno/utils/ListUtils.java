/*
 * Collection helper that treats null the same as an empty collection.
 */
package com.mideno.mideno.utils;

import java.util.Collection;

public class ListUtils {

    /**
     * True for a null or empty collection.
     */
    public static boolean isEmpty(Collection<?> collection) {
        // Short-circuits, so isEmpty is never called on null.
        return collection == null || collection.isEmpty();
    }
}
