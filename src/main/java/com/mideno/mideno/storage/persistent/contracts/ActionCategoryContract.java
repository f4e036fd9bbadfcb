/*
 * Copies action categories between model objects and an SQLite table. A batch of categories is
 * written inside one transaction, with each row replacing any conflicting one, and reads return
 * every row sorted by its stored order. getContentValues and getActionCategory map the same three
 * columns in opposite directions, so a column added to one must be added to the other.
 */
package com.mideno.mideno.storage.persistent.contracts;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.mideno.mideno.model.ActionCategory;
import com.mideno.mideno.utils.ListUtils;

import java.util.ArrayList;
import java.util.List;

public class ActionCategoryContract {

    private static String getTableName() {
        return "localDatabase.ActionCategories";
    }

    /**
     * A null or empty list returns before any transaction is opened; null entries are skipped one
     * by one in insertOrUpdateCategory.
     */
    public static void insertOrUpdateList(@NonNull SQLiteDatabase database, List<ActionCategory> categories) {
        if (ListUtils.isEmpty(categories)) {
            return;
        }

        database.beginTransaction();
        for (ActionCategory category : categories) {
            insertOrUpdateCategory(database, category);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    private static void insertOrUpdateCategory(@NonNull SQLiteDatabase database, ActionCategory category) {
        if (category != null) {
            try {
                // CONFLICT_REPLACE turns an insert of an existing key into a replacement of that
                // row, which lets the same call both insert and update; a failure is printed and
                // the loop carries on with the next category.
                database.insertWithOnConflict(getTableName(), null,
                        getContentValues(category), SQLiteDatabase.CONFLICT_REPLACE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns null, not an empty list, when the table has no rows, so callers must check for null.
     */
    public static List<ActionCategory> getAll(@NonNull SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + getTableName() +
                 " ORDER BY order_position", new String[]{});
        List<ActionCategory> categories = null;
        if (cursor.moveToFirst()) {
            categories = new ArrayList<>();
            while (!cursor.isAfterLast()){
                categories.add(getActionCategory(cursor));
                cursor.moveToNext();
            }
        }
        if(!cursor.isClosed()){
            cursor.close();
        }
        return categories;
    }

    private static ContentValues getContentValues(ActionCategory category) {
        ContentValues values = new ContentValues();
            values.put("id", category.getId());
            values.put("category_name", category.getName());
            values.put("order_position", category.getOrder());
        return values;
    }

    private static ActionCategory getActionCategory(Cursor cursor){
        ActionCategory category = new ActionCategory();
            category.setId(cursor.getInt(cursor.getColumnIndex("id")));
            category.setName(cursor.getString(cursor.getColumnIndex("category_name")));
            category.setOrder(cursor.getInt(cursor.getColumnIndex("order_position")));
        return category;
    }


}
