/*
 * Stores clothing categories in an SQLite table and reads them back filtered by gender, sorted by
 * their stored order. Writes run through getContentValues, which joins the category's group ids
 * into one colon-separated string and writes the chosen thumbnail URL into the column named by
 * resolution. Reads run through getClothCategory, which maps the columns back and picks the
 * thumbnail URL for that same resolution. A batch write runs in one transaction, with each row
 * replacing any conflicting one.
 */
package com.mideno.mideno.storage.persistent.contracts;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.mideno.mideno.model.ClothCategory;
import com.mideno.mideno.utils.ListUtils;

import java.util.ArrayList;
import java.util.List;

public class ClothCategoryContract {

    public static String getTableName() {
        return "localDatabase.ClothesCategories";
    }

    /**
     * gender is compared with the integer that getGenderIndex supplied on write; returns null
     * rather than an empty list when no row matches.
     */
    public static List<ClothCategory> getAllByGender(@NonNull SQLiteDatabase database, int gender, String resolution) {
        String query = "SELECT * FROM " + getTableName() + " WHERE gender = ? " +
                "ORDER BY order_position";
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(gender)});
        List<ClothCategory> categories = null;
        if (cursor.moveToFirst()) {
            categories = new ArrayList<>();
            while (!cursor.isAfterLast()){
                categories.add(getClothCategory(cursor, resolution));
                cursor.moveToNext();
            }
        }
        if(!cursor.isClosed()){
            cursor.close();
        }
        return categories;
    }

    /**
     * A null or empty list returns before a transaction opens; null entries are skipped, and a
     * failed row is printed while the rest of the batch goes on.
     */
    public static void insertOrUpdateCategories(@NonNull SQLiteDatabase database, List<ClothCategory> categories, String resolution) {
        if (ListUtils.isEmpty(categories)) {
            return;
        }

        database.beginTransaction();
        for (ClothCategory category : categories) {
            insertOrUpdateCategory(database, category, resolution);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    private static void insertOrUpdateCategory(@NonNull SQLiteDatabase database, ClothCategory category, String resolution) {
        if (category != null) {
            try {
                // CONFLICT_REPLACE makes an insert of an existing key replace that row, so the
                // same call serves for new and changed categories.
                database.insertWithOnConflict(getTableName(), null,
                        getContentValues(category, resolution), SQLiteDatabase.CONFLICT_REPLACE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private static ContentValues getContentValues(ClothCategory category, String resolution) {
        ContentValues values = new ContentValues();
            values.put("id", category.getId());
            values.put("category_name", category.getName());
            values.put("gender", category.getGenderIndex());
            // A null or empty group list leaves category_group out of the values rather than
            // writing an empty string.
            if(category.getCategoryGroup() != null && !category.getCategoryGroup().isEmpty()) {
                String categoryGroup = "";
                for (Integer groupId : category.getCategoryGroup())
                    categoryGroup += (categoryGroup.isEmpty() ? "" : ":") + groupId.toString();
                values.put("category_group", categoryGroup);
            }
            values.put("order_position", category.getOrder());
            values.put("thumbnail_mdpi", category.getThumbnail_mdpi());
            values.put("thumbnail_hdpi", category.getThumbnail_hdpi());
            values.put("thumbnail_xhdpi", category.getThumbnail_xhdpi());
            values.put("thumbnail_xxhdpi", category.getThumbnail_xxhdpi());
            values.put("thumbnail_xxxhdpi", category.getThumbnail_xxxhdpi());

            // Comes after the density columns, so it overrides the column named by resolution; for
            // example, resolution "thumbnail_xhdpi" puts thumbnailUrl into thumbnail_xhdpi.
            if(category.getThumbnailUrl() != null)
                values.put(resolution, category.getThumbnailUrl());

        return values;
    }

    private static ClothCategory getClothCategory(Cursor cursor, String resolution){
        ClothCategory category = new ClothCategory();
            category.setId(cursor.getInt(cursor.getColumnIndex("id")));
            category.setName(cursor.getString(cursor.getColumnIndex("category_name")));
            category.setGender(cursor.getInt(cursor.getColumnIndex("gender")));
            // The colon-joined string written by getContentValues is handed back as stored.
            category.setCategoryGroup(cursor.getString(cursor.getColumnIndex("category_group")));
            category.setOrder(cursor.getInt(cursor.getColumnIndex("order_position")));
            category.setThumbnail_hdpi(cursor.getString(cursor.getColumnIndex("thumbnail_hdpi")));
            category.setThumbnail_mdpi(cursor.getString(cursor.getColumnIndex("thumbnail_mdpi")));
            category.setThumbnail_xhdpi(cursor.getString(cursor.getColumnIndex("thumbnail_xhdpi")));
            category.setThumbnail_xxhdpi(cursor.getString(cursor.getColumnIndex("thumbnail_xxhdpi")));
            category.setThumbnail_xxxhdpi(cursor.getString(cursor.getColumnIndex("thumbnail_xxxhdpi")));
            // resolution is the thumbnail column name, like "thumbnail_hdpi"
            switch (resolution) {
                // An unrecognised resolution reaches default and leaves thumbnailUrl as the new
                // category had it; a null resolution throws at the switch.
                case "thumbnail_hdpi":
                    category.setThumbnailUrl(category.getThumbnail_hdpi());
                    break;
                case "thumbnail_xhdpi":
                    category.setThumbnailUrl(category.getThumbnail_xhdpi());
                    break;
                case "thumbnail_xxhdpi":
                    category.setThumbnailUrl(category.getThumbnail_xxhdpi());
                    break;
                case "thumbnail_xxxhdpi":
                    category.setThumbnailUrl(category.getThumbnail_xxxhdpi());
                    break;
                case "thumbnail_mdpi":
                    category.setThumbnailUrl(category.getThumbnail_mdpi());
                    break;
                default:
                    break;
            }
        return category;
    }

}
