/*
 * Stand-in for the Spine runtime (spine-libgdx), whose 2.x API the app calls and no registry serves,
 * written from the app's calls: only the members it uses. File format: stubs/android/com/esotericsoftware/spine/FORMAT.md.
 */
package com.esotericsoftware.spine;

/**
 * A bone of one Skeleton: its local values (reset by Skeleton.setToSetupPose) and the world
 * transform worked out by updateWorldTransform, parents first.
 */
public class Bone {

    final BoneData data;
    final Bone parent;
    float x, y, rotation, scaleX, scaleY;
    float worldX, worldY, worldRotation;
    float m00, m01, m10, m11;

    Bone(BoneData data, Bone parent) {
        this.data = data;
        this.parent = parent;
        setToSetupPose();
    }

    void setToSetupPose() {
        x = data.x;
        y = data.y;
        rotation = data.rotation;
        scaleX = data.scaleX;
        scaleY = data.scaleY;
    }

    /**
     * Relies on the parent having been updated first (bones are kept parents first).
     */
    void updateWorldTransform(boolean flipX) {
        if (parent != null) {
            worldX = x * parent.m00 + y * parent.m01 + parent.worldX;
            worldY = x * parent.m10 + y * parent.m11 + parent.worldY;
            worldRotation = parent.worldRotation + rotation;
        } else {
            worldX = flipX ? -x : x;
            worldY = y;
            worldRotation = rotation;
        }
        double radians = Math.toRadians(worldRotation);
        float cos = (float) Math.cos(radians), sin = (float) Math.sin(radians);
        // Only this bone's own scale enters the matrix, unlike Spine's Bone, which also multiplies
        // in the parent's world scale, so nested scaling differs here.
        m00 = cos * scaleX;
        m10 = sin * scaleX;
        m01 = -sin * scaleY;
        m11 = cos * scaleY;
        if (flipX) {
            m00 = -m00;
            m01 = -m01;
        }
    }

    public BoneData getData() {
        return data;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }
}
