/*
 * Stores chat messages in the Messages table and reads them back newest first, one page at a time.
 * A message that arrives without an id is matched to a stored row by publisher, timestamp and
 * text. If a match is found, its stored id is copied onto the message so that the replace insert
 * targets that row; if not, the message counts as new. insertOrUpdateList runs a whole batch in
 * one transaction and calls insertOrUpdate with hasToUseTransaction false, so a single call to
 * insertOrUpdate needs true to get its own transaction. Rows are read by column name, so the order
 * of the table's columns does not matter here.
 */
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

public class MessageContract {

    private static final String SELECT = "SELECT * FROM ";
    private static final String WHERE = " WHERE ";
    /**
     * Bound as the LIMIT of each page query.
     */
    private static final int MESSAGES_PER_PAGE = 300;

    public static String getTableName() {
        return "localDatabase.Messages";
    }

    /**
     * offset counts rows, not pages, so offset 300 returns the second page of 300. Returns null
     * when the database is closed or no message matches.
     */
    public static List<Message> getMessagesByChatPartnerIdWithOffset(@NonNull SQLiteDatabase db, String chatPartnerId, int offset) {
        String query = SELECT + getTableName() +
                WHERE + "friend_id = ? ORDER BY timestamp DESC LIMIT ? OFFSET ?";

        List<Message> messages = null;

        Cursor cursor = null;
        if (db.isOpen()) {
            cursor = db.rawQuery(query, new String[]{chatPartnerId, String.valueOf(MESSAGES_PER_PAGE), String.valueOf(offset)});
        }

        if (cursor != null && cursor.moveToFirst()) {
            messages = new ArrayList<>();

            while (!cursor.isAfterLast()) {
                messages.add(getMessage(cursor));
                cursor.moveToNext();
            }
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return messages;
    }

    /**
     * Returns the first stored row with the same publisher, timestamp and text, or null when no
     * row matches.
     */
    private static Message getMessage(@NonNull SQLiteDatabase db, Message message) {
        // A message without text (such as an attachment) is stored with a NULL text, which only
        // IS NULL matches and which cannot be bound as an argument.
        String query = SELECT + getTableName() +
                WHERE + "publisher_id = ? AND timestamp = ? AND " + (message.getText() != null ? "text = ? " : "text IS NULL ");

        Message storedMessage = null;
        // The argument count must match the placeholders: three when there is text and two for the
        // IS NULL form.
        String[] args = message.getText() != null
                ? new String[] { String.valueOf(message.getPublisherId()), Long.toString(message.getTimeStamp()), message.getText() }
                : new String[] { String.valueOf(message.getPublisherId()), Long.toString(message.getTimeStamp()) };
        Cursor cursor = db.rawQuery(query, args);
        if (cursor.moveToFirst()) {
            storedMessage = getMessage(cursor);
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        return storedMessage;
    }

    /**
     * Returns true if any message in the batch had no id and no stored match. An exception from a
     * lookup skips setTransactionSuccessful, which rolls back the whole batch.
     */
    public static boolean insertOrUpdateList(@NonNull SQLiteDatabase db, List<Message> messages) {
        boolean hasNewMessage = false;

        if (!ListUtils.isEmpty(messages)) {
            db.beginTransaction();

            try {
                for (Message message : messages) {
                    if (insertOrUpdate(db, message, false)) {
                        hasNewMessage = true;
                    }
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        return hasNewMessage;
    }

    /**
     * Returns the already stored copy and inserts nothing when a match exists. Otherwise it
     * inserts and returns null, so null also covers a lookup or insert that threw and was
     * swallowed.
     */
    public static Message insertOrIgnoreMessage(@NonNull SQLiteDatabase db, Message message) {
        Message storedMessage = null;

        db.beginTransaction();

        try {
            storedMessage = getMessage(db, message);

            if (storedMessage == null) {
                db.insertWithOnConflict(getTableName(), null, getContentValues(message), SQLiteDatabase.CONFLICT_REPLACE);
            }

            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return storedMessage;
    }

    /**
     * The result is true only for a message without an id that has no stored match; a message that
     * already has an id always gives false.
     */
    public static boolean insertOrUpdate(@NonNull SQLiteDatabase db, Message message, boolean hasToUseTransaction) {
        boolean isNewMessage = false;

        if (message != null) {
            if (message.getMessageId() == null) {
                Message storedMessage = getMessage(db, message);
                if (storedMessage != null) {
                    message.setMessageId(storedMessage.getMessageId());
                } else {
                    isNewMessage = true;
                }
            }

            // With false, the caller must already hold the transaction, as insertOrUpdateList
            // does.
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

        return isNewMessage;
    }

    /**
     * id and text are left out when null, and attachment_url when null or empty, so those columns
     * take their defaults on insert.
     */
    private static ContentValues getContentValues(Message message) {
        ContentValues contentValues = new ContentValues();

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
        Message message = new Message();

        message.setMessageId(cursor.getInt(cursor.getColumnIndex("id")));
        message.setPublisherId(cursor.getInt(cursor.getColumnIndex("publisher_id")));
        message.setFriendId(cursor.getInt(cursor.getColumnIndex("friend_id")));
        message.setText(cursor.getString(cursor.getColumnIndex("text")));
        message.setTimeStamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
        message.setOwnMessage(cursor.getInt(cursor.getColumnIndex("own_message")) == 1);
        message.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
        message.setAttachmentUrl(cursor.getString(cursor.getColumnIndex("attachment_url")));
        message.setContentType(cursor.getInt(cursor.getColumnIndex("content_type")));
        message.setAttachmentStatus(cursor.getInt(cursor.getColumnIndex("attachment_status")));

        return message;
    }

    /**
     * Deletes every message row. An IllegalStateException from starting or ending the transaction
     * is printed and swallowed, so the call returns normally.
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
