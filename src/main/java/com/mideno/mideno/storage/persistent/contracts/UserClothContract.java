/*
 * Keeps the link rows between a user and the clothes they own, one row per user_id and cloth_id
 * pair. Writes take the pairs from the user's Cloth objects, or from the user's bare cloth ids
 * when that list is empty. replaceUserClothes deletes a user's old rows and writes the new ones in
 * a single transaction, and getAll reads the pairs back for one user.
 */
package com.mideno.mideno.storage.persistent.contracts;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.mideno.mideno.config.FlurryManager;
import com.mideno.mideno.model.Cloth;
import com.mideno.mideno.model.User;
import com.mideno.mideno.model.UserCloth;
import com.mideno.mideno.storage.nonpersistent.MideNoApplication;
import com.mideno.mideno.utils.ListUtils;

import java.util.ArrayList;
import java.util.List;

public class UserClothContract {

    public static String getTableName() {
        return "localDatabase.UserClothes";
    }

    /**
     * Returns null when the user has no rows. user must not be null, because its id is read to
     * build the query.
     */
    public static List<UserCloth> getAll(@NonNull final SQLiteDatabase database, User user) {

        List<UserCloth> userClothes = null;
        String query = "SELECT * FROM " + getTableName() + " WHERE user_id = ? ";
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(user.getId())});

        if (cursor.moveToFirst()) {
            userClothes = new ArrayList<>();

            while (!cursor.isAfterLast()) {
                userClothes.add(getUserCloth(cursor));
                cursor.moveToNext();
            }
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        return userClothes;
    }

    /**
     * Cloth objects take precedence over ids: the id list is used only when ListUtils reports
     * getUserClothes as empty. Null cloth entries are skipped. No transaction is opened here, so
     * callers such as replaceUserClothes supply one.
     */
    public static void insertOrUpdateUserClothes(@NonNull final SQLiteDatabase database, User user) {
        if (user != null) {
            if (!ListUtils.isEmpty(user.getUserClothes())) {
                for (Cloth cloth : user.getUserClothes()) {
                    if (cloth != null) {
                        insertOrUpdateUserCloth(database, new UserCloth(user, cloth));
                    }
                }
            } else if (!ListUtils.isEmpty(user.getClothIds())) {
                for (int clothId : user.getClothIds()) {
                    insertOrUpdateUserCloth(database, new UserCloth(user.getId(), clothId));
                }
            }
        }
    }

    /**
     * Failures are printed and swallowed, so one bad row neither stops the loop nor rolls back an
     * enclosing transaction.
     */
    private static void insertOrUpdateUserCloth(@NonNull final SQLiteDatabase database, UserCloth userCloth) {
        if (userCloth != null) {
            try {
                database.insertWithOnConflict(getTableName(), null, getContentValues(userCloth), SQLiteDatabase.CONFLICT_REPLACE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the two ids are stored, so getUserCloth later rebuilds UserCloth objects with just
     * these ids set.
     */
    private static ContentValues getContentValues(UserCloth userCloth) {
        ContentValues values = new ContentValues();
        values.put("cloth_id", userCloth.getClothId());
        values.put("user_id", userCloth.getUserId());

        return values;
    }

    private static UserCloth getUserCloth(Cursor cursor) {
        UserCloth userCloth = new UserCloth();

        userCloth.setClothId(cursor.getInt(cursor.getColumnIndex("cloth_id")));

        userCloth.setUserId(cursor.getInt(cursor.getColumnIndex("user_id")));

        return userCloth;
    }

    /**
     * The delete and the inserts share one transaction. If anything before
     * setTransactionSuccessful throws, endTransaction rolls back and the user's previous clothes
     * stay in place.
     */
    public static void replaceUserClothes(@NonNull final SQLiteDatabase database, User user) {
        database.beginTransaction();

        try {
            // Deleting first ensures that clothes no longer listed for the user are removed, not
            // just left beside the new rows.
            database.delete(getTableName(), "user_id = ?", new String[]{String.valueOf(user.getId())});
            insertOrUpdateUserClothes(database, user);

            database.setTransactionSuccessful();
        } catch (Exception e) {
            MideNoApplication.log("Failed to delete the old clothes: " + e.getMessage());
            FlurryManager.log("Failed to delete the old clothes: " + e.getMessage());
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }
}
