package com.mideno.mideno.storage.persistent.contracts;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.mideno.mideno.model.Message;
import com.mideno.mideno.utils.ListUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers that map rows of the Messages table to and from Message objects. Unlike
 * ClothContract, columns are read by name.
 */
public class MessageContract {

    private static final String SELECT = "SELECT * FROM ";
    private static final String WHERE = " WHERE ";
    /**
     * Page size for paging by offset. An offset of 300 returns the second-newest page.
     */
    private static final int MESSAGES_PER_PAGE = 300;

    public static String getTableName() {
        return "localDatabase.Messages";
    }

    /**
     * Returns up to 300 messages with one partner, newest first, skipping offset rows. Returns
     * null when the database is closed or nothing matches.
     */
    public static List<Message> getMessagesByChatPartnerIdWithOffset(@NonNull SQLiteDatabase db, String chatPartnerId, int offset) {
        String query = SELECT + getTableName() +
                WHERE + "friend_id = ? ORDER BY timestamp DESC LIMIT ? OFFSET ?";

        List<Message> ret = null;

        Cursor cursor = null;
        if (db.isOpen()) {
            cursor = db.rawQuery(query, new String[]{chatPartnerId, String.valueOf(MESSAGES_PER_PAGE), String.valueOf(offset)});
        }

        if (cursor != null && cursor.moveToFirst()) {
            ret = new ArrayList<>();

            while (!cursor.isAfterLast()) {
                ret.add(getMessage(cursor));
                cursor.moveToNext();
            }
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return ret;
    }

    /**
     * Finds a stored message by publisher, timestamp and text, for messages that carry no id yet.
     */
    private static Message getMessage(@NonNull SQLiteDatabase db, Message m) {
        // A message without text (such as an attachment) is stored with a NULL text, which only
        // IS NULL matches and which cannot be bound as an argument.
        String query = SELECT + getTableName() +
                WHERE + "publisher_id = ? AND timestamp = ? AND " + (m.getText() != null ? "text = ? " : "text IS NULL ");

        Message ret = null;
        String[] args = m.getText() != null
                ? new String[] { String.valueOf(m.getPublisherId()), Long.toString(m.getTimeStamp()), m.getText() }
                : new String[] { String.valueOf(m.getPublisherId()), Long.toString(m.getTimeStamp()) };
        Cursor cursor = db.rawQuery(query, args);
        if (cursor.moveToFirst()) {
            ret = getMessage(cursor);
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        return ret;
    }

    /**
     * Wraps all inserts in one transaction, which is why insertOrUpdate is called with false.
     * Returns true if at least one message had no id and no stored match.
     */
    public static boolean insertOrUpdateList(@NonNull SQLiteDatabase db, List<Message> messages) {
        boolean ret = false;

        if (!ListUtils.isEmpty(messages)) {
            db.beginTransaction();

            try {
                for (Message message : messages) {
                    if (insertOrUpdate(db, message, false)) {
                        ret = true;
                    }
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        return ret;
    }

    /**
     * Returns the stored match if there is one and then writes nothing. A null result means no
     * match was found and an insert was attempted.
     */
    public static Message insertOrIgnoreMessage(@NonNull SQLiteDatabase db, Message message) {
        Message ret = null;

        db.beginTransaction();

        try {
            ret = getMessage(db, message);

            if (ret == null) {
                db.insertWithOnConflict(getTableName(), null, getContentValues(message), SQLiteDatabase.CONFLICT_REPLACE);
            }

            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return ret;
    }

    /**
     * Copying the id of a matching stored message makes the replace overwrite that row instead of
     * adding a second copy. Returns true only when the message had no id and no stored match.
     */
    public static boolean insertOrUpdate(@NonNull SQLiteDatabase db, Message message, boolean hasToUseTransaction) {
        boolean ret = false;

        if (message != null) {
            if (message.getMessageId() == null) {
                Message m = getMessage(db, message);
                if (m != null) {
                    message.setMessageId(m.getMessageId());
                } else {
                    ret = true;
                }
            }

            if (hasToUseTransaction) {
                db.beginTransaction();
            }

            try {
                db.insertWithOnConflict(getTableName(), null, getContentValues(message), SQLiteDatabase.CONFLICT_REPLACE);

                if (hasToUseTransaction) {
                    db.setTransactionSuccessful();
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (hasToUseTransaction) {
                    db.endTransaction();
                }
            }
        }

        return ret;
    }

    private static ContentValues getContentValues(Message message) {
        ContentValues contentValues = new ContentValues();

        // The id, text and an empty attachment URL are left out of the values rather than written
        // as null.
        if (message.getMessageId() != null) {
            contentValues.put("id", message.getMessageId());
        }

        if (message.getText() != null) {
            contentValues.put("text", message.getText());
        }

        contentValues.put("friend_id", message.getFriendId());
        contentValues.put("timestamp", message.getTimeStamp());
        contentValues.put("publisher_id", message.getPublisherId());
        contentValues.put("status", message.getStatus());

        if (message.isOwnMessage()) {
            contentValues.put("own_message", 1);
        } else {
            contentValues.put("own_message", 0);
        }

        if (!TextUtils.isEmpty(message.getAttachmentUrl())) {
            contentValues.put("attachment_url", message.getAttachmentUrl());
        }
        contentValues.put("content_type", message.getContentType());
        contentValues.put("attachment_status", message.getAttachmentStatus());

        return contentValues;
    }

    private static Message getMessage(Cursor cursor) {
        Message ret = new Message();

        ret.setMessageId(cursor.getInt(cursor.getColumnIndex("id")));
        ret.setPublisherId(cursor.getInt(cursor.getColumnIndex("publisher_id")));
        ret.setFriendId(cursor.getInt(cursor.getColumnIndex("friend_id")));
        ret.setText(cursor.getString(cursor.getColumnIndex("text")));
        ret.setTimeStamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
        ret.setOwnMessage(cursor.getInt(cursor.getColumnIndex("own_message")) == 1);
        ret.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
        ret.setAttachmentUrl(cursor.getString(cursor.getColumnIndex("attachment_url")));
        ret.setContentType(cursor.getInt(cursor.getColumnIndex("content_type")));
        ret.setAttachmentStatus(cursor.getInt(cursor.getColumnIndex("attachment_status")));

        return ret;
    }

    /**
     * Deletes every message. An IllegalStateException from the transaction calls is printed and
     * not rethrown.
     */
    public static void removeAllData(@NonNull SQLiteDatabase database) {
        try{
            database.beginTransaction();
            try {
                database.delete(getTableName(), null, null);

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }
    }
}
