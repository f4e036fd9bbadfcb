/*
 * Stand-in for the Spine runtime (spine-libgdx), whose 2.x API the app calls and no registry serves,
 * written from the app's calls: only the members it uses. File format: stubs/android/com/esotericsoftware/spine/FORMAT.md.
 */
package com.esotericsoftware.spine;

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
