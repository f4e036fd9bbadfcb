/*
 * Stand-in for the skeletal-animation runtime the app calls as com.jallara (a Spine 2.x-era API),
 * written from the app's calls: only the members it uses. File format: stubs/android/com/jallara/FORMAT.md.
 */
package com.jallara;

/**
 * A named animation. Only its duration (the last key time in the JSON) is kept: the stand-in plays
 * its time but poses no bones.
 */
public class Animation {

    final String name;
    final float duration;

    Animation(String name, float duration) {
        this.name = name;
        this.duration = duration;
    }
}
