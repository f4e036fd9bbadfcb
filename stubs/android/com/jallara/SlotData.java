/*
 * Stand-in for the skeletal-animation runtime the app calls as com.jallara (a Spine 2.x-era API),
 * written from the app's calls: only the members it uses. File format: stubs/android/com/jallara/FORMAT.md.
 */
package com.jallara;

/**
 * A slot as the JSON declares it: its bone and the name of its setup attachment (null for none).
 */
public class SlotData {

    final String name;
    final BoneData boneData;
    String attachmentName;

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
