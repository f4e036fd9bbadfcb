/*
 * The first overload pairs the layer's position with its scene, reusing
 * OnAnimConfigChangedListener.AnimationType. The second only toggles whether the profile can be
 * opened.
 */
package com.mideno.mideno.ui.listeners;

/**
 * Lets a container fragment tell its host where the animation layer sits and what it shows.
 */
public interface OnAnimationLayoutChangedListener {

    enum LayoutType {
        TOP_LAYOUT, BOTTOM_LAYOUT
    }

    void onLayoutChanged(LayoutType layoutType, OnAnimConfigChangedListener.AnimationType animationType);

    void onLayoutChanged(boolean canGoToProfile);
}
