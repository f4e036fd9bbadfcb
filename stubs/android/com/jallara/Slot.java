/*
 * Stand-in for the skeletal-animation runtime the app calls as com.jallara (a Spine 2.x-era API),
 * written from the app's calls: only the members it uses. File format: stubs/android/com/jallara/FORMAT.md.
 */
package com.jallara;

import com.jallara.attachments.Attachment;

/**
 * A slot of one Skeleton and the attachment it shows (null shows nothing).
 */
public class Slot {

    final SlotData data;
    final Bone bone;
    Attachment attachment;

    Slot(SlotData data, Bone bone) {
        this.data = data;
        this.bone = bone;
    }

    public Attachment getAttachment() {
        return attachment;
    }

    public void setAttachment(Attachment attachment) {
        this.attachment = attachment;
    }
}
