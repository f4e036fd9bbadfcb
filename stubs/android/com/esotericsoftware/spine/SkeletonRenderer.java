/*
 * Stand-in for the Spine runtime (spine-libgdx), whose 2.x API the app calls and no registry serves,
 * written from the app's calls: only the members it uses. File format: stubs/android/com/esotericsoftware/spine/FORMAT.md.
 */
package com.esotericsoftware.spine;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.esotericsoftware.spine.attachments.Attachment;

/**
 * Draws each slot's region attachment as one quad placed and turned by its bone. A plain stand-in:
 * meshes are drawn as their region's quad, bounding boxes not at all.
 */
public class SkeletonRenderer {

    private boolean premultipliedAlpha;

    public void setPremultipliedAlpha(boolean premultipliedAlpha) {
        this.premultipliedAlpha = premultipliedAlpha;
    }

    /**
     * Relies on batch.begin() having been called and on skeleton.updateWorldTransform().
     */
    public void draw(Batch batch, Skeleton skeleton) {
        batch.setBlendFunction(premultipliedAlpha ? GL20.GL_ONE : GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        // Slots are drawn in setup order with no slot or skeleton color tint, unlike Spine's
        // renderer, which walks the skeleton's draw order and tints each attachment.
        for (Slot slot : skeleton.slots) {
            Attachment attachment = slot.attachment;
            if (attachment == null || attachment.getRegion() == null) {
                continue;
            }
            Bone bone = slot.bone;
            TextureRegion region = attachment.getRegion();
            float x = skeleton.x + bone.worldX + attachment.getX() * bone.m00 + attachment.getY() * bone.m01;
            float y = skeleton.y + bone.worldY + attachment.getX() * bone.m10 + attachment.getY() * bone.m11;
            float rotation = bone.worldRotation + attachment.getRotation();
            float width = attachment.getWidth(), height = attachment.getHeight();
            batch.draw(region, x - width / 2, y - height / 2, width / 2, height / 2, width, height,
                    skeleton.flipX ? -1 : 1, 1, skeleton.flipX ? -rotation : rotation);
        }
    }
}
