/*
 * Callback contract reporting whether a skeleton finished loading or failed, with an error
 * message.
 */
package com.mideno.mideno.animation;

public interface OnAnimationLayerListener {
    void onSkeletonLoadFinished();

    void onSkeletonLoadFailed(String error);
}
