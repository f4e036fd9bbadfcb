/*
 * Persists users in the Users table and reads them back, optionally joined with their skin color.
 * Writes go through getContentValues with replace-on-conflict. Reads run raw SELECT * queries and
 * map each row with getUser, which reads columns by position, so the column order of Users and of
 * the join is part of the contract. Lookups by id or by the uuid channel name include the joined
 * SkinColors columns, while getAllExceptCurrent reads Users alone. removeAllData empties the
 * table.
 */
package com.mideno.mideno.storage.persistent.contracts;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.support.annotation.NonNull;

import com.mideno.mideno.model.SkinColor;
import com.mideno.mideno.model.User;

import java.util.ArrayList;
import java.util.List;

public class UserContract {

    /**
     * Shared prefixes for the raw SELECT statements.
     */
    private static final String SELECT = "SELECT * FROM ";
    private static final String WHERE = " WHERE ";

    public static String getTableName() {
        return "localDatabase.Users";
    }

    /**
     * Returns every user whose id differs from currentUserId, or null when there is none. No join
     * is made here, so each user's SkinColor object is set only if the Users table alone has more
     * columns than getUser reads for a user.
     */
    public static List<User> getAllExceptCurrent(@NonNull final SQLiteDatabase database, @NonNull Integer currentUserId) {

        List<User> users = null;
        String query = SELECT + UserContract.getTableName() + WHERE + "id != ?";
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(currentUserId)});

        if (cursor.moveToFirst()) {
            users = new ArrayList<>();

            while (!cursor.isAfterLast()) {
                users.add(getUser(cursor));
                cursor.moveToNext();
            }
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        return users;
    }

    public static User getUserByChannelName(@NonNull final SQLiteDatabase database, @NonNull String userChannelId) {
        User user = null;
        // The LEFT JOIN keeps users that have no matching skin color. SELECT * lists the Users
        // columns first and the SkinColors columns after them, which is the order getUser relies
        // on.
        String query = SELECT + UserContract.getTableName() + " LEFT JOIN SkinColors ON Users.skin_color_id = SkinColors.id" + WHERE + "Users.uuid = ?";
        // The uuid column holds the channel name, as written from getChannelName in
        // getContentValues. Only the first matching row is used.
        Cursor cursor = database.rawQuery(query, new String[]{userChannelId});

        if (cursor.moveToFirst()) {
            user = getUser(cursor);
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        return user;
    }

    public static User getUserById(final SQLiteDatabase database, final Integer userId) {
        User user = null;
        // Same join as getUserByChannelName, but keyed on id. Returns null when no user has that
        // id.
        String query = SELECT + UserContract.getTableName() + " LEFT JOIN SkinColors ON Users.skin_color_id = SkinColors.id" + WHERE + "Users.id = ?";
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(userId)});

        if (cursor.moveToFirst()) {
            user = getUser(cursor);
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        return user;
    }

    /**
     * Returns -1 for a null user and otherwise the result of insertWithOnConflict. No transaction
     * is opened, so the write stands alone unless the caller already holds one.
     */
    public static long insertOrUpdate(@NonNull final SQLiteDatabase database, User user) throws SQLiteException {
        long rowId = -1;
        if (user != null) {
            // Replace-on-conflict overwrites an existing row with the same key, and optional
            // columns left out of the values below revert to their defaults.
            rowId = database.insertWithOnConflict(getTableName(), null, getContentValues(user), SQLiteDatabase.CONFLICT_REPLACE);
        }

        return rowId;
    }

    private static ContentValues getContentValues(User user) {
        ContentValues values = new ContentValues();
        values.put("id", user.getId());

        if (user.getDeviceName() != null) {
            values.put("device_name", user.getDeviceName());
        }

        if (user.getUserName() != null) {
            values.put("user_name", user.getUserName());
        }

        if (user.getHashedPhoneNumber() != null) {
            values.put("hashed_phone_number", user.getHashedPhoneNumber());
        }

        if (user.getPhoneNumber() != null) {
            values.put("phone_number", user.getPhoneNumber());
        }

        values.put("gender", user.getGenderIndex());

        // A loaded SkinColor object takes precedence over the bare skinColorId, and both ways of
        // setting the color end up in the same column.
        if (user.getSkinColor() != null) {
            values.put("skin_color_id", user.getSkinColor().getId());
        } else {
            values.put("skin_color_id", user.getSkinColorId());
        }

        if (user.getAvatarUrl() != null) {
            values.put("avatar_thumbnail_url", user.getAvatarUrl());
        }

        if (user.getLastMessage() != null) {
            values.put("last_message", user.getLastMessage());
        }

        values.put("last_message_date", user.getLastMessageDate());
        values.put("number_of_unread_messages", user.getNrOfUnreadMessages());
        values.put("is_deleted", user.isDeleted() ? 1 : 0);

        if (user.getNotificationName() != null) {
            values.put("notification_name", user.getNotificationName());
        }

        values.put("message_draft", user.getDraft());
        values.put("uuid", user.getChannelName());
        values.put("last_message_seen_date", user.getLastMessageSeenDate());

        return values;
    }

    /**
     * Reads columns by position, so it needs the table's columns in exactly the order the setters
     * below follow, including the extra column after gender.
     */
    private static User getUser(Cursor cursor) {
        int index = 0;

        User user = new User();
        user.setId(cursor.getInt(index++));
        user.setDeviceName(cursor.getString(index++));
        user.setUserName(cursor.getString(index++));
        user.setHashedPhoneNumber(cursor.getString(index++));
        user.setPhoneNumber(cursor.getString(index++));
        user.setGender(cursor.getInt(index++));
        // the column after gender is not read
        index++;
        user.setSkinColorId(cursor.getInt(index++));
        user.setAvatarUrl(cursor.getString(index++));
        user.setLastMessage(cursor.getString(index++));
        user.setLastMessageDate(cursor.getLong(index++));
        user.setNrOfUnreadMessages(cursor.getInt(index++));
        user.setDeleted(cursor.getInt(index++) == 1);
        user.setNotificationName(cursor.getString(index++));
        user.setDraft(cursor.getString(index++));
        user.setChannelName(cursor.getString(index++));
        user.setLastMessageSeenDate(cursor.getLong(index++));

        // The Users fields occupy positions 0 to 16, which leaves index at 17. A wider cursor,
        // such as one from the SkinColors join, then has positions 17 to 21 read as the skin
        // color's id, display name, short id, color and order.
        if (cursor.getColumnCount() > index) {
            SkinColor skinColor = new SkinColor();
            skinColor.setId(cursor.getInt(index++));
            skinColor.setDisplayName(cursor.getString(index++));
            skinColor.setShortId(cursor.getString(index++));
            skinColor.setColor(cursor.getString(index++));
            skinColor.setOrder(cursor.getInt(index++));

            user.setSkinColor(skinColor);
        }

        return user;
    }

    /**
     * Deletes every user row in its own transaction. The listed exceptions, for a bad transaction
     * state, a full database or a database that cannot be opened, are printed and swallowed, so
     * the caller gets no signal that the delete failed.
     */
    public static void removeAllData(@NonNull final SQLiteDatabase database) {
        try {
            database.beginTransaction();
            try {
                // A null where clause deletes all rows.
                database.delete(UserContract.getTableName(), null, null);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }

        } catch (IllegalStateException | SQLiteFullException | SQLiteCantOpenDatabaseException exception) {
            exception.printStackTrace();
        }
    }
}
