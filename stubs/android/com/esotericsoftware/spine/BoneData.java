/*
 * Stand-in for the Spine runtime (spine-libgdx), whose 2.x API the app calls and no registry serves,
 * written from the app's calls: only the members it uses. File format: stubs/android/com/esotericsoftware/spine/FORMAT.md.
 */
package com.esotericsoftware.spine;

/**
 * Setup pose of one bone, read from the skeleton JSON (positions already scaled).
 */
public class BoneData {

    final String name;
    final BoneData parent;
    float x, y, rotation, length, scaleX = 1, scaleY = 1;

    BoneData(String name, BoneData parent) {
        this.name = name;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getRotation() {
        return rotation;
    }
}
