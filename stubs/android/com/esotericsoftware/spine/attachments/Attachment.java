/*
 * Stand-in for the Spine runtime (spine-libgdx), whose 2.x API the app calls and no registry serves,
 * written from the app's calls: only the members it uses. File format: stubs/android/com/esotericsoftware/spine/FORMAT.md.
 */
package com.esotericsoftware.spine.attachments;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * One attachment of a skin: its kind, its atlas region (null for a bounding box) and its place on
 * the bone.
 */
public class Attachment {

    private final String name;
    private final AttachmentType type;
    private final TextureRegion region;
    private final float x, y, rotation, width, height;

    /**
     * Spine's Attachment is abstract, holds only a name and throws on a null one; regions and
     * placement belong to subclasses such as RegionAttachment.
     */
    public Attachment(String name, AttachmentType type, TextureRegion region,
                      float x, float y, float rotation, float width, float height) {
        this.name = name;
        this.type = type;
        this.region = region;
        this.x = x;
        this.y = y;
        this.rotation = rotation;
        this.width = width;
        this.height = height;
    }

    public String getName() {
        return name;
    }

    public AttachmentType getType() {
        return type;
    }

    public TextureRegion getRegion() {
        return region;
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

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
