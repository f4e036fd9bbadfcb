/*
 * Stand-in for the Spine runtime (spine-libgdx), whose 2.x API the app calls and no registry serves,
 * written from the app's calls: only the members it uses. File format: stubs/android/com/esotericsoftware/spine/FORMAT.md.
 */
package com.esotericsoftware.spine;

import com.esotericsoftware.spine.attachments.Attachment;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Attachments by slot index (within the skin's own SkeletonData) and attachment name.
 */
public class Skin {

    final String name;
    private final Map<String, Attachment> attachments = new LinkedHashMap<>();
    private final Map<String, Integer> slotIndices = new LinkedHashMap<>();

    /**
     * A null name is kept here, whereas the Spine runtime's Skin constructor throws
     * IllegalArgumentException for it.
     */
    Skin(String name) {
        this.name = name;
    }

    private static String key(int slotIndex, String name) {
        return slotIndex + ":" + name;
    }

    /**
     * A null attachment is stored here, whereas Spine's addAttachment throws
     * IllegalArgumentException for it.
     */
    void addAttachment(int slotIndex, String name, Attachment attachment) {
        attachments.put(key(slotIndex, name), attachment);
        slotIndices.put(key(slotIndex, name), slotIndex);
    }

    /**
     * @return the attachment, or null when the skin has none of that name for the slot
     */
    public Attachment getAttachment(int slotIndex, String name) {
        return attachments.get(key(slotIndex, name));
    }

    /**
     * Swaps every attachment of oldSkin that the skeleton shows for this skin's attachment of the
     * same slot and name, where this skin has one; attachments from elsewhere stay.
     */
    void attachAll(Skeleton skeleton, Skin oldSkin) {
        for (Map.Entry<String, Attachment> entry : oldSkin.attachments.entrySet()) {
            int slotIndex = oldSkin.slotIndices.get(entry.getKey());
            Slot slot = skeleton.slots.get(slotIndex);
            if (slot.attachment == entry.getValue()) {
                Attachment attachment = attachments.get(entry.getKey());
                if (attachment != null) {
                    slot.setAttachment(attachment);
                }
            }
        }
    }
}
