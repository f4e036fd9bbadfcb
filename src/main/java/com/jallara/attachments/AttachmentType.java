package com.jallara.attachments;

/**
 * The constants are lower-case, so name() and valueOf() use exactly these spellings.
 */
public enum AttachmentType {
	region, boundingbox, mesh, skinnedmesh;
}
