/*
 * Stand-in for the Spine runtime (spine-libgdx), whose 2.x API the app calls and no registry serves,
 * written from the app's calls: only the members it uses. File format: stubs/android/com/esotericsoftware/spine/FORMAT.md.
 */
package com.esotericsoftware.spine;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.SerializationException;
import com.esotericsoftware.spine.attachments.Attachment;
import com.esotericsoftware.spine.attachments.AttachmentType;

/**
 * Reads skeleton JSON files (bones, slots, skins, animation durations), taking region attachments
 * from the atlas given. Failures are RuntimeExceptions: SerializationException for bad JSON or
 * structure, GdxRuntimeException for an unreadable file, IllegalArgumentException for an unknown
 * attachment type, and a plain RuntimeException for a region the atlas lacks.
 */
public class SkeletonJson {

    private final TextureAtlas atlas;
    private float scale = 1;

    public SkeletonJson(TextureAtlas atlas) {
        // A null atlas is accepted here and fails only when an attachment needs a region, unlike
        // Spine's atlas attachment loader, which rejects a null atlas at once.
        this.atlas = atlas;
    }

    /**
     * Scales bone positions and lengths and attachment geometry; not the skeleton height.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }

    public SkeletonData readSkeletonData(FileHandle file) {
        if (file == null) {
            throw new IllegalArgumentException("file cannot be null.");
        }
        JsonValue root = new JsonReader().parse(file);
        SkeletonData data = new SkeletonData();

        JsonValue skeleton = root.get("skeleton");
        if (skeleton != null) {
            data.height = skeleton.getFloat("height", 0);
        }

        for (JsonValue boneMap = root.getChild("bones"); boneMap != null; boneMap = boneMap.next) {
            BoneData parent = null;
            String parentName = boneMap.getString("parent", null);
            if (parentName != null) {
                parent = data.findBone(parentName);
                if (parent == null) {
                    throw new SerializationException("Parent bone not found: " + parentName);
                }
            }
            BoneData bone = new BoneData(boneMap.getString("name"), parent);
            bone.x = boneMap.getFloat("x", 0) * scale;
            bone.y = boneMap.getFloat("y", 0) * scale;
            bone.rotation = boneMap.getFloat("rotation", 0);
            bone.length = boneMap.getFloat("length", 0) * scale;
            bone.scaleX = boneMap.getFloat("scaleX", 1);
            bone.scaleY = boneMap.getFloat("scaleY", 1);
            data.bones.add(bone);
        }

        for (JsonValue slotMap = root.getChild("slots"); slotMap != null; slotMap = slotMap.next) {
            String boneName = slotMap.getString("bone");
            BoneData bone = data.findBone(boneName);
            if (bone == null) {
                throw new SerializationException("Slot bone not found: " + boneName);
            }
            SlotData slot = new SlotData(slotMap.getString("name"), bone);
            // Only the setup attachment name is kept; Spine's SkeletonJson also reads the slot's
            // color and additive blending, which this stub drops.
            slot.attachmentName = slotMap.getString("attachment", null);
            data.slots.add(slot);
        }

        for (JsonValue skinMap = root.getChild("skins"); skinMap != null; skinMap = skinMap.next) {
            Skin skin = new Skin(skinMap.name);
            for (JsonValue slotEntry = skinMap.child; slotEntry != null; slotEntry = slotEntry.next) {
                int slotIndex = data.findSlotIndex(slotEntry.name);
                if (slotIndex == -1) {
                    throw new SerializationException("Slot not found: " + slotEntry.name);
                }
                for (JsonValue entry = slotEntry.child; entry != null; entry = entry.next) {
                    skin.addAttachment(slotIndex, entry.name, readAttachment(entry));
                }
            }
            data.skins.add(skin);
            if (skin.name.equals("default")) {
                data.defaultSkin = skin;
            }
        }
        // Spine leaves the default skin null when the file has none; this stub always makes an
        // empty one.
        if (data.defaultSkin == null) {
            data.defaultSkin = new Skin("default");
        }

        for (JsonValue animationMap = root.getChild("animations"); animationMap != null; animationMap = animationMap.next) {
            data.animations.add(new Animation(animationMap.name, lastKeyTime(animationMap)));
        }
        return data;
    }

    private Attachment readAttachment(JsonValue map) {
        String name = map.getString("name", map.name);
        AttachmentType type = AttachmentType.valueOf(map.getString("type", AttachmentType.region.name()));
        TextureAtlas.AtlasRegion region = null;
        if (type != AttachmentType.boundingbox) {
            String path = map.getString("path", name);
            region = atlas == null ? null : atlas.findRegion(path);
            if (region == null) {
                throw new RuntimeException("Region not found in atlas: " + path + " (" + type + " attachment: " + name + ")");
            }
        }
        // The attachment's scaleX, scaleY and color are ignored here, though Spine reads them for
        // region attachments.
        return new Attachment(name, type, region,
                map.getFloat("x", 0) * scale, map.getFloat("y", 0) * scale, map.getFloat("rotation", 0),
                map.getFloat("width", region == null ? 0 : region.originalWidth) * scale,
                map.getFloat("height", region == null ? 0 : region.originalHeight) * scale);
    }

    /**
     * The largest "time" of any key under the animation.
     */
    private static float lastKeyTime(JsonValue map) {
        float time = 0;
        for (JsonValue child = map.child; child != null; child = child.next) {
            if ("time".equals(child.name) && child.isNumber()) {
                time = Math.max(time, child.asFloat());
            } else if (child.isObject() || child.isArray()) {
                time = Math.max(time, lastKeyTime(child));
            }
        }
        return time;
    }
}
