/*
 * Recognises in-band control messages: a special text is a fixed marker, a decimal message type,
 * then the same marker again, and getSpecialMessageType reads that type back out of a Message's
 * text, falling back to the normal-message type.
 */
package com.mideno.mideno.utils;

import com.mideno.mideno.model.Message;

public class MessageUtils {
    // message type
    public static final int MESSAGE_TYPE_NORMAL_MESSAGE = 1000;
    public static final int MESSAGE_TYPE_CONNECTED = 1001;
    public static final int MESSAGE_TYPE_CLOTHING_CHANGES_NOTIFICATION = 1002;
    public static final int MESSAGE_TYPE_STARTED_TYPING_NOTIFICATION = 1003;
    public static final int MESSAGE_TYPE_FINISHED_TYPING_NOTIFICATION = 1004;
    public static final int MESSAGE_TYPE_MESSAGE_SEEN_NOTIFICATION = 1005;

    // message content type
    public static final int MESSAGE_CONTENT_TYPE_TEXT = 0;
    public static final int MESSAGE_CONTENT_TYPE_IMAGE = 1;
    public static final int MESSAGE_CONTENT_TYPE_VIDEO = 2;
    public static final int MESSAGE_CONTENT_TYPE_AUDIO = 3;
    public static final int MESSAGE_CONTENT_TYPE_URL = 4;

    // messages status
    // not downloaded
    public static final int ATTACHMENT_STATUS_NOT_DOWNLOADED = 0;
    // not uploaded
    public static final int ATTACHMENT_STATUS_NOT_UPLOADED = 1;
    // uploading
    public static final int ATTACHMENT_STATUS_UPLOADING = 2;
    // uploaded
    public static final int ATTACHMENT_STATUS_UPLOADED = 3;
    // upload failed
    public static final int ATTACHMENT_STATUS_UPLOAD_FAILED = 4;
    // downloaded
    public static final int ATTACHMENT_STATUS_DOWNLOADED = 7;

    /**
     * Delimiter used on both sides of the type number; only its exact characters matter for
     * detection.
     */
    private static final String SPECIAL_MESSAGE_HEADER = "<6283#36NhIj091Nm!>";

    /**
     * Prebuilt control texts; parsing SPECIAL_MESSAGE_SEEN yields 1005.
     */
    public static final String SPECIAL_MESSAGE_CLOTHING_CHANGES = SPECIAL_MESSAGE_HEADER + MESSAGE_TYPE_CLOTHING_CHANGES_NOTIFICATION + SPECIAL_MESSAGE_HEADER;
    public static final String SPECIAL_MESSAGE_SEEN = SPECIAL_MESSAGE_HEADER + MESSAGE_TYPE_MESSAGE_SEEN_NOTIFICATION + SPECIAL_MESSAGE_HEADER;

    public static int getSpecialMessageType(final Message message) {
        if(message != null) {
            String messageString = message.getText();
            if (messageString != null && messageString.startsWith(SPECIAL_MESSAGE_HEADER) && messageString.endsWith(SPECIAL_MESSAGE_HEADER)) {
                // Strips one marker from each end and parses the rest; a non-numeric middle throws
                // NumberFormatException, and text that is a single marker alone makes the
                // substring bounds cross and throw.
                return Integer.valueOf(messageString.substring(SPECIAL_MESSAGE_HEADER.length(), messageString.length() - SPECIAL_MESSAGE_HEADER.length()));
            } else {
                return MESSAGE_TYPE_NORMAL_MESSAGE;
            }
        }
        return MESSAGE_TYPE_NORMAL_MESSAGE;
    }
}
