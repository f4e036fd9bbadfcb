/*
 * Stand-in for the Spine runtime (spine-libgdx), whose 2.x API the app calls and no registry serves,
 * written from the app's calls: only the members it uses. File format: stubs/android/com/esotericsoftware/spine/FORMAT.md.
 */
package com.esotericsoftware.spine;

import com.badlogic.gdx.utils.Array;

/**
 * What SkeletonJson read from one file: bones and slots in file order, skins, animations and the
 * skeleton height. The default skin is never null (empty when the file has none).
 */
public class SkeletonData {

    final Array<BoneData> bones = new Array<>();
    final Array<SlotData> slots = new Array<>();
    final Array<Skin> skins = new Array<>();
    final Array<Animation> animations = new Array<>();
    Skin defaultSkin;
    float height;

    public BoneData findBone(String name) {
        // A null name matches nothing and gives null here, unlike Spine, where findBone throws
        // IllegalArgumentException for it.
        for (BoneData bone : bones) {
            if (bone.name.equals(name)) {
                return bone;
            }
        }
        return null;
    }

    int findSlotIndex(String name) {
        for (int i = 0; i < slots.size; i++) {
            if (slots.get(i).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    Skin findSkin(String name) {
        for (Skin skin : skins) {
            if (skin.name.equals(name)) {
                return skin;
            }
        }
        return null;
    }

    Animation findAnimation(String name) {
        for (Animation animation : animations) {
            if (animation.name.equals(name)) {
                return animation;
            }
        }
        return null;
    }

    public float getHeight() {
        return height;
    }

    public Skin getDefaultSkin() {
        return defaultSkin;
    }

    public Array<SlotData> getSlots() {
        return slots;
    }
}
