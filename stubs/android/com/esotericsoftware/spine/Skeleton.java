/*
 * Stand-in for the Spine runtime (spine-libgdx), whose 2.x API the app calls and no registry serves,
 * written from the app's calls: only the members it uses. File format: stubs/android/com/esotericsoftware/spine/FORMAT.md.
 */
package com.esotericsoftware.spine;

import com.badlogic.gdx.utils.Array;
import com.esotericsoftware.spine.attachments.Attachment;

/**
 * A posable instance over shared SkeletonData: bones, slots with their current attachments, the
 * current skin, position and horizontal flip.
 */
public class Skeleton {

    final SkeletonData data;
    final Array<Bone> bones = new Array<>();
    final Array<Slot> slots = new Array<>();
    Skin skin;
    float x, y;
    boolean flipX;

    public Skeleton(SkeletonData data) {
        if (data == null) {
            throw new IllegalArgumentException("data cannot be null.");
        }
        this.data = data;
        for (BoneData boneData : data.bones) {
            bones.add(new Bone(boneData, boneData.parent == null ? null : bones.get(data.bones.indexOf(boneData.parent, true))));
        }
        for (SlotData slotData : data.slots) {
            slots.add(new Slot(slotData, bones.get(data.bones.indexOf(slotData.boneData, true))));
        }
        setToSetupPose();
    }

    public SkeletonData getData() {
        return data;
    }

    public Array<Bone> getBones() {
        return bones;
    }

    /**
     * Shows the named skin. With a skin already set, only the attachments that came from it are
     * swapped (clothes stay on); with none, each slot gets the new skin's setup attachment.
     *
     * @throws IllegalArgumentException when the data has no skin of that name
     */
    public void setSkin(String skinName) {
        Skin newSkin = data.findSkin(skinName);
        if (newSkin == null) {
            throw new IllegalArgumentException("Skin not found: " + skinName);
        }
        if (skin != null) {
            newSkin.attachAll(this, skin);
        } else {
            for (int i = 0; i < slots.size; i++) {
                String name = slots.get(i).data.attachmentName;
                if (name != null) {
                    Attachment attachment = newSkin.getAttachment(i, name);
                    if (attachment != null) {
                        slots.get(i).setAttachment(attachment);
                    }
                }
            }
        }
        skin = newSkin;
    }

    /**
     * Looks the attachment up in the current skin, then in the default skin.
     */
    Attachment getAttachment(int slotIndex, String name) {
        if (skin != null) {
            Attachment attachment = skin.getAttachment(slotIndex, name);
            if (attachment != null) {
                return attachment;
            }
        }
        return data.defaultSkin.getAttachment(slotIndex, name);
    }

    public void setToSetupPose() {
        for (Bone bone : bones) {
            bone.setToSetupPose();
        }
        setSlotsToSetupPose();
    }

    public void setSlotsToSetupPose() {
        for (int i = 0; i < slots.size; i++) {
            String name = slots.get(i).data.attachmentName;
            slots.get(i).setAttachment(name == null ? null : getAttachment(i, name));
        }
    }

    public void updateWorldTransform() {
        for (Bone bone : bones) {
            bone.updateWorldTransform(flipX);
        }
    }

    public Slot findSlot(String slotName) {
        // A null name matches nothing and gives null here, unlike Spine, where findSlot throws
        // IllegalArgumentException for it.
        for (Slot slot : slots) {
            if (slot.data.name.equals(slotName)) {
                return slot;
            }
        }
        return null;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setFlipX(boolean flipX) {
        this.flipX = flipX;
    }
}
