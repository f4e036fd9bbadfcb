/*
 * Stores and reads skin colors in the SkinColors table. A batch writer replaces rows inside one
 * transaction, and the readers return either all colors sorted by order_position or a single color
 * looked up by id or short_id. Every reader builds its objects through getSkinColor, which reads
 * columns by name, and closes its cursor before returning. The list reader and both lookups return
 * null when nothing matches.
 */
package com.mideno.mideno.storage.persistent.contracts;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.mideno.mideno.model.SkinColor;
import com.mideno.mideno.utils.ListUtils;

import java.util.ArrayList;
import java.util.List;

public class SkinColorContract {

    /**
     * Shared prefixes for the SELECT statements built below.
     */
    private static final String SELECT = "SELECT * FROM ";
    private static final String WHERE = " WHERE ";

    public static String getTableName() {
        return "localDatabase.SkinColors";
    }

    /**
     * Writes all colors inside one transaction. A null or empty list does nothing, and entries
     * with a null short id are skipped. insertOrUpdateSkinColor catches its own exceptions, so one
     * failing row does not stop the others and the transaction is still marked successful.
     */
    public static void insertOrUpdateList(@NonNull final SQLiteDatabase database, List<SkinColor> skinColors) {
        if (ListUtils.isEmpty(skinColors)) {
            return;
        }

        database.beginTransaction();
        for (SkinColor skinColor : skinColors) {
            if (skinColor.getShortId() != null) {
                insertOrUpdateSkinColor(database, skinColor);
            }
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Opens no transaction of its own, so it runs inside the one opened by insertOrUpdateList.
     * Returns -1 for a null color or a failed insert.
     */
    private static long insertOrUpdateSkinColor(@NonNull final SQLiteDatabase database, SkinColor skinColor) {
        long rowId = -1;
        if (skinColor != null) {
            try {
                // CONFLICT_REPLACE swaps out any row that clashes on a unique key, so sending a
                // color again with the same id overwrites the stored one.
                rowId = database.insertWithOnConflict(getTableName(), null, getContentValues(skinColor), SQLiteDatabase.CONFLICT_REPLACE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rowId;
    }

    public static List<SkinColor> getAll(@NonNull final SQLiteDatabase database) {
        List<SkinColor> skinColors = null;

        // Sorting by order_position in SQL keeps the list in display order; for example, rows with
        // positions 3, 1 and 2 come back as 1, 2, 3.
        String sql = SELECT + SkinColorContract.getTableName() + " ORDER BY order_position";
        Cursor cursor = database.rawQuery(sql, null);

        // Returns null rather than an empty list when the table has no rows. The null check on the
        // cursor is repeated before the close below.
        if (cursor != null && cursor.getCount() > 0) {
            skinColors = new ArrayList<>();

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    skinColors.add(getSkinColor(cursor));
                    cursor.moveToNext();
                }
            }
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return skinColors;
    }

    private static ContentValues getContentValues(SkinColor skinColor) {
        ContentValues values = new ContentValues();
        values.put("id", skinColor.getId());

        // display_name is left out when null, so a replace resets it to the column default.
        if (skinColor.getDisplayName() != null) {
            values.put("display_name", skinColor.getDisplayName());
        }

        values.put("short_id", skinColor.getShortId());

        values.put("color", skinColor.getColor());
        // The model's order is stored under order_position, the column getAll sorts by.
        values.put("order_position", skinColor.getOrder());

        return values;
    }

    /**
     * Reads each column by name, so the table's column order does not matter here, unlike in
     * UserContract.getUser.
     */
    private static SkinColor getSkinColor(Cursor cursor) {
        SkinColor skinColor = new SkinColor();
        skinColor.setId(cursor.getInt(cursor.getColumnIndex("id")));
        skinColor.setShortId(cursor.getString(cursor.getColumnIndex("short_id")));
        skinColor.setDisplayName(cursor.getString(cursor.getColumnIndex("display_name")));
        skinColor.setColor(cursor.getString(cursor.getColumnIndex("color")));
        skinColor.setOrder(cursor.getInt(cursor.getColumnIndex("order_position")));

        return skinColor;
    }

    /**
     * Returns the first row whose id matches, or null if there is none.
     */
    public static SkinColor getById(SQLiteDatabase database, int skinColorId) {
        SkinColor skinColor = null;

        String query = SELECT + SkinColorContract.getTableName() + WHERE + "id = ?";
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(skinColorId)});

        if (cursor.moveToFirst()) {
            skinColor = getSkinColor(cursor);
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        return skinColor;
    }


    /**
     * The int argument is bound as its decimal string and compared with the short_id column.
     * Returns null when no row matches.
     */
    public static SkinColor getByShortId(SQLiteDatabase database, int shortId) {
        SkinColor skinColor = null;

        String query = SELECT + SkinColorContract.getTableName() + WHERE + "short_id = ?";
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(shortId)});

        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                skinColor = getSkinColor(cursor);
            }
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return skinColor;
    }
}
