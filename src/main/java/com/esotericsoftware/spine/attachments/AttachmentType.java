/*
 * Lists the four kinds of attachment as lowercase enum constants.
 */
package com.esotericsoftware.spine.attachments;

public enum AttachmentType {
	region, boundingbox, mesh, skinnedmesh;
}
