/*
 * Stand-in for the skeletal-animation runtime the app calls as com.jallara (a Spine 2.x-era API),
 * written from the app's calls: only the members it uses. File format: stubs/android/com/jallara/FORMAT.md.
 */
package com.jallara;

/**
 * The skeleton data whose animations an AnimationState plays (no mixing between animations).
 */
public class AnimationStateData {

    final SkeletonData skeletonData;

    public AnimationStateData(SkeletonData skeletonData) {
        this.skeletonData = skeletonData;
    }
}
