/*
 * Stand-in for the Spine runtime (spine-libgdx), whose 2.x API the app calls and no registry serves,
 * written from the app's calls: only the members it uses. File format: stubs/android/com/esotericsoftware/spine/FORMAT.md.
 */
package com.esotericsoftware.spine;

import com.esotericsoftware.spine.attachments.Attachment;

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

    /**
     * Only stores the attachment, whereas Spine's setAttachment also resets the slot's attachment
     * time.
     */
    public void setAttachment(Attachment attachment) {
        this.attachment = attachment;
    }
}
