/*
 * The boolean overload is separate from the scene-type overload, so either can change without
 * resending the other.
 */
package com.mideno.mideno.ui.listeners;

/**
 * Tells the animation layer which screen to show and whether the profile tap area is active.
 */
public interface OnAnimConfigChangedListener {

    enum AnimationType {
        SINGLE_CHARACTER, DOUBLE_CHARACTER
    }

    void onConfigurationChanged(AnimationType animationType);

    void onConfigurationChanged(boolean enabled);
}
