/*
 * Callback reporting whether saving a screenshot succeeded.
 */
package com.mideno.mideno.utils;

public interface OnScreenshotSavedListener {
    void onScreenshotSaved(boolean isSuccessfullySaved);
}
