/*
 * Stand-in for the Spine runtime (spine-libgdx), whose 2.x API the app calls and no registry serves,
 * written from the app's calls: only the members it uses. File format: stubs/android/com/esotericsoftware/spine/FORMAT.md.
 */
package com.esotericsoftware.spine;

/**
 * A slot as the JSON declares it: its bone and the name of its setup attachment (null for none).
 */
public class SlotData {

    final String name;
    final BoneData boneData;
    String attachmentName;

    /**
     * Null values are kept here, whereas Spine's SlotData constructor throws
     * IllegalArgumentException for a null name or bone.
     */
    SlotData(String name, BoneData boneData) {
        this.name = name;
        this.boneData = boneData;
    }

    public String getName() {
        return name;
    }

    public String getAttachmentName() {
        return attachmentName;
    }
}
