/*
 * Models one chat message and converts it between three forms: a Parcel, the org.json objects used
 * for push payloads, and a new outgoing message built from text and two users. The JSON
 * constructor accepts a payload wrapped in pn_gcm.data or a flat object, and toJsonForGcm produces
 * the wrapped data shape again. writeToParcel and the Parcel constructor must keep the same field
 * order. getActions scans the text for colon-delimited tokens and turns each one into an Action,
 * marked by whether the message is the user's own.
 */
package com.mideno.mideno.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.mideno.mideno.utils.FileUtils;
import com.mideno.mideno.utils.MessageUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Message implements Parcelable {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    public static final long DEFAULT_MSG_HISTORY = 24L * 60L * 60L * 1000L;
    private static final String DATA = "data";
    private static final String PN_GCM = "pn_gcm";

    // JSON fields
    public static final String SUMMARY = "summary";
    public static final String MESSAGE = "message";
    /**
     * toJsonObject writes the content type under both this key and CONTENT_TYPE, but the JSON
     * constructor reads only CONTENT_TYPE.
     */
    public static final String CONTENT_TYPE_IOS_DEPRECATED = "contentType";
    // Database fields
    public static final String TABLE_NAME = "Messages";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_TEXT = "text";
    public static final String COLUMN_PUBLISHER_ID = "publisher_id";
    public static final String COLUMN_FRIEND_ID = "friend_id";
    public static final String COLUMN_OWN_MESSAGE = "own_message";
    public static final String CONTENT_TYPE = "content_type";
    public static final String ATTACHMENT_URL = "attachment_url";
    public static final String ATTACHMENT_STATUS = "attachment_status";
    public static final String COLUMN_STATUS = "status";
    /**
     * Values held in status.
     */
    public static int STATUS_UNREAD = 0;
    public static int STATUS_SENDING = 1;
    public static int STATUS_SENT = 2;

    public static int STATUS_NOT_SENT = 3;
    // Constants
    public static final String FRIEND_ID = "friendId";
    public static final String MESSAGE_DATA = "messageData";
    public static final String NOTIFICATION_DISPLAY_NAME = "notificationDisplayName";
    public static final String PUBLISHER_ID = "publisherId";
    public static final String TIMESTAMP = "timestamp";

    public static final String COLON = ":";
    /**
     * Joins the sender label and the text in a summary, as in "Ann: hi".
     */
    public static final String COLON_SPACE = ": ";
    public static final String COMMA = ", ";
    public static final String SPACE = " ";

    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel parcel) {
            return new Message(parcel);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    private int contentType;
    private int attachmentStatus = 0;
    private boolean ownMessage = false;
    private int status;
    private Integer friendId;
    private Integer messageId;
    private String text;
    private long timeStamp;
    private Integer publisherId;
    private String notificationName;
    private String summary;
    private String attachmentUrl;
    private String toChannelId;
    private boolean seen;
    /**
     * Matches lowercase letters, digits or underscores between two colons, so ":smile_2:" yields
     * group 1 "smile_2"; ":Smile:" and ": a:" do not match.
     */
    private Pattern pattern = Pattern.compile(Pattern.quote(":") + "([_0-9a-z]+)" + Pattern.quote(":"));

    /**
     * Leaves the Integer ids null; writeToParcel writes them as 0.
     */
    public Message(){}

    //region Construction
    public Message(Parcel in) {
        messageId = in.readInt();
        text = in.readString();
        timeStamp = in.readLong();
        publisherId = in.readInt();
        friendId = in.readInt();
        notificationName = in.readString();
        status = in.readInt();
        summary = in.readString();
        contentType = in.readInt();
        attachmentUrl = in.readString();
        ownMessage = in.readInt() == 1;
        toChannelId = in.readString();
        attachmentStatus = in.readInt();
    }

    /**
     * Handles three shapes: pn_gcm.data with a message object and an optional summary beside it; a
     * flat object with summary; and a flat object without one. Input that is not a JSONObject, or
     * a pn_gcm object without data or message, leaves the fields at their defaults. A missing
     * required key makes getString, getInt or getLong throw JSONException.
     */
    public Message(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            /** Check for gcm notification json object  */
            final JSONObject o = (JSONObject) json;
            if (o.has(PN_GCM)) {
                final JSONObject pnGcm = o.getJSONObject(PN_GCM);
                if (pnGcm.has(DATA)) {
                    JSONObject data = pnGcm.getJSONObject(DATA);
                    if (data.has(Message.MESSAGE)) {
                        JSONObject messageObject = data.getJSONObject(Message.MESSAGE);
                        // message, publisherId, timestamp and friendId are required here, while
                        // content type, attachment URL and display name are optional.
                        this.text = messageObject.getString(Message.MESSAGE);
                        this.publisherId = messageObject.getInt(Message.PUBLISHER_ID);
                        this.timeStamp = messageObject.getLong(Message.TIMESTAMP);
                        this.friendId = messageObject.getInt(Message.FRIEND_ID);
                        if (messageObject.has(CONTENT_TYPE)) {
                            contentType = messageObject.getInt(CONTENT_TYPE);
                        }
                        if (messageObject.has(ATTACHMENT_URL)) {
                            attachmentUrl = messageObject.getString(ATTACHMENT_URL);
                        }
                        if(messageObject.has(Message.NOTIFICATION_DISPLAY_NAME)){
                            notificationName = messageObject.getString(Message.NOTIFICATION_DISPLAY_NAME);
                        }
                    }
                    // The summary sits beside the message object in data, not inside it.
                    if (data.has(Message.SUMMARY)) {
                        this.summary = data.getString(Message.SUMMARY);
                    }
                }
            } else {
                if (o.has(SUMMARY)) {
                    // In this flat form "message" is a plain string, unlike the nested object in
                    // the pn_gcm branch.
                    this.text = o.getString(MESSAGE);
                    this.publisherId = o.getInt(PUBLISHER_ID);
                    this.summary = o.getString(SUMMARY);
                    this.timeStamp = o.getLong(TIMESTAMP);
                    this.friendId = o.getInt(FRIEND_ID);
                    if (o.has(CONTENT_TYPE)) {
                        contentType = o.getInt(CONTENT_TYPE);
                    }
                    if (o.has(ATTACHMENT_URL)) {
                        attachmentUrl = o.getString(ATTACHMENT_URL);
                    }
                    if(o.has(Message.NOTIFICATION_DISPLAY_NAME)){
                        notificationName = o.getString(Message.NOTIFICATION_DISPLAY_NAME);
                    }
                } else {
                    // Same as the flat form above, except that summary stays null.
                    this.publisherId = o.getInt(PUBLISHER_ID);
                    this.text = o.getString(MESSAGE);
                    this.timeStamp = o.getLong(TIMESTAMP);
                    this.friendId = o.getInt(FRIEND_ID);
                    if (o.has(CONTENT_TYPE)) {
                        contentType = o.getInt(CONTENT_TYPE);
                    }
                    if (o.has(ATTACHMENT_URL)) {
                        attachmentUrl = o.getString(ATTACHMENT_URL);
                    }
                    if(o.has(Message.NOTIFICATION_DISPLAY_NAME)){
                        notificationName = o.getString(Message.NOTIFICATION_DISPLAY_NAME);
                    }
                }
            }
        }
    }

    /**
     * Builds an outgoing text message. Its channel comes from the friend and its notificationName
     * is the friend's user name. The summary prefix is the friend's notification name when that is
     * non-empty, otherwise the current user's phone number: text "hi" with notification name "Ann"
     * gives "Ann: hi".
     */
    public Message(final String text, final User currentUser, final User friendUser) {
        this.text = text;
        toChannelId = friendUser.getChannelName();
        timeStamp = System.currentTimeMillis();
        publisherId = currentUser.getId();
        friendId = friendUser.getId();
        notificationName = friendUser.getUserName();
        ownMessage = true;

        if(!TextUtils.isEmpty(friendUser.getNotificationName())) {
            this.summary = friendUser.getNotificationName() + COLON_SPACE + text;
        }else{
            this.summary = currentUser.getPhoneNumber() + COLON_SPACE + text;
        }
        contentType = MessageUtils.MESSAGE_CONTENT_TYPE_TEXT;
    }
    //endregion

    //region Getters

    public Integer getFriendId() {
        return friendId;
    }

    public String getText() {
        return text;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public Integer getPublisherId() {
        return publisherId;
    }

    public String getNotificationName() {
        return notificationName;
    }

    public boolean isOwnMessage() {
        return ownMessage;
    }

    public String getSummary() {
        return summary;
    }

    public Integer getMessageId() {
        return messageId;
    }

    public int getStatus() {
        return status;
    }

    public int getContentType() {
        return contentType;
    }

    public String getToChannelId() {
        return toChannelId;
    }

    public String getAttachmentUrl() {
        return attachmentUrl;
    }

    public String getLocalAttachmentUrl(boolean addFileScheme) {
        return (addFileScheme ? "file://" : "") + FileUtils.getResizedImageLocationUrl(null) + attachmentUrl;
    }

    public ArrayList<Action> getActions() {
        // Text ":wave: hi :ok:" yields two actions, "wave" and "ok", each tagged 0 if the message
        // is the user's own and 1 otherwise; null text yields an empty list.
        ArrayList<Action> actions = new ArrayList<>();
        if (text != null && pattern != null) {
            Matcher matcher = pattern.matcher(text);
            int actionsCount = 0;
            // at most 50 actions are taken from one message
            while (matcher.find() && actionsCount < 50) {
                actionsCount++;
                if (ownMessage) {
                    actions.add(new Action(matcher.group(1), 0));
                } else {
                    actions.add(new Action(matcher.group(1), 1));
                }
            }
        }
        return actions;
    }
    //endregion

    //region Setters

    public void setFriendId(Integer friendId) {
        this.friendId = friendId;
    }

    public void setOwnMessage(boolean isOwn) {
        ownMessage = isOwn;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setPublisherId(Integer publisherId) {
        this.publisherId = publisherId;
    }

    public void setNotificationName(String notificationName) {
        this.notificationName = notificationName;
    }

    public void setToChannelId(String toChannelId) {
        this.toChannelId = toChannelId;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setMessageId(Integer messageId) {
        this.messageId = messageId;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public void setAttachmentUrl(String attachmentUrl) {
        this.attachmentUrl = attachmentUrl;
    }
    //endregion

    public JSONObject toJsonForGcm(final String messageSummary) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(MESSAGE, toJsonObject(messageSummary));
            jsonObject.put(SUMMARY, messageSummary);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * In org.json, put with a null value removes the key, so null ids or a null display name are
     * left out. The attachment URL is added only for non-text content, and the summary only when
     * it is non-empty.
     */
    public JSONObject toJsonObject(final String summary) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(PUBLISHER_ID, publisherId);
            jsonObject.put(MESSAGE, text);
            // The timestamp goes out as a string; org.json's getLong in the JSON constructor
            // parses numeric strings, so it still reads back.
            jsonObject.put(TIMESTAMP, "" + timeStamp);
            jsonObject.put(NOTIFICATION_DISPLAY_NAME, notificationName);
            jsonObject.put(FRIEND_ID, friendId);
            jsonObject.put(CONTENT_TYPE, contentType);
            if (contentType != MessageUtils.MESSAGE_CONTENT_TYPE_TEXT) {
                jsonObject.put(ATTACHMENT_URL, attachmentUrl);
            }
            jsonObject.put(CONTENT_TYPE_IOS_DEPRECATED, contentType);
            if (!TextUtils.isEmpty(summary)) {
                jsonObject.put(SUMMARY, summary);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Message
                && ((Message)o).getTimeStamp() == this.getTimeStamp()
                && (((Message)o).getPublisherId() == null ? this.getPublisherId() == null : ((Message)o).getPublisherId().equals(this.getPublisherId()))
                && TextUtils.equals(((Message)o).getText(), this.getText());
    }

    @Override
    public String toString() {
        return "friend_id: " + getFriendId() + COMMA
                + "publisherId: " + getPublisherId() + COMMA
                + "timestamp: " + getTimeStamp() + COMMA
                + "message: " + getText();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Null messageId is written as 0.
        parcel.writeInt(messageId != null ? messageId : 0);
        parcel.writeString(text);
        parcel.writeLong(timeStamp);
        // A message without a publisherId or friendId, such as a summary-only push, writes 0.
        parcel.writeInt(publisherId != null ? publisherId : 0);
        parcel.writeInt(friendId != null ? friendId : 0);
        parcel.writeString(notificationName);
        parcel.writeInt(status);
        parcel.writeString(summary);
        parcel.writeInt(contentType);
        parcel.writeString(attachmentUrl);
        // Stored as 1 or 0, and the Parcel constructor treats only 1 as true.
        parcel.writeInt(ownMessage ? 1 : 0);
        parcel.writeString(toChannelId);
        parcel.writeInt(attachmentStatus);
    }

    public int getAttachmentStatus() {
        return attachmentStatus;
    }

    public void setAttachmentStatus(int attachmentStatus) {
        this.attachmentStatus = attachmentStatus;
    }

    /**
     * seen is not written to the Parcel or to JSON.
     */
    public boolean isSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }
}
