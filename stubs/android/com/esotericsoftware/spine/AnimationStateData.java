/*
 * Stand-in for the Spine runtime (spine-libgdx), whose 2.x API the app calls and no registry serves,
 * written from the app's calls: only the members it uses. File format: stubs/android/com/esotericsoftware/spine/FORMAT.md.
 */
package com.esotericsoftware.spine;

/**
 * The skeleton data whose animations an AnimationState plays (no mixing between animations).
 */
public class AnimationStateData {

    final SkeletonData skeletonData;

    public AnimationStateData(SkeletonData skeletonData) {
        this.skeletonData = skeletonData;
    }
}
