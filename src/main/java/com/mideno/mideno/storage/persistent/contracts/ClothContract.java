/*
 * Maps rows of the Clothes table to Cloth objects and back, using static methods that each build a
 * raw SQL query, walk the cursor to its end and close it. All reads go through getCloth, which
 * reads columns by position, so it depends on the table's column order and, for joined queries, on
 * the category columns coming right after the cloth columns. All writes build their values in
 * getContentValues. The dpi string names the thumbnail column that receives a cloth's thumbnail
 * URL on write, and the column copied into thumbnailUrl on read. insertOrUpdateList marks incoming
 * clothes as not downloaded, getAllToDownload finds them, and several lookups return only rows
 * whose downloaded flag is 1.
 */
package com.mideno.mideno.storage.persistent.contracts;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.mideno.mideno.model.Cloth;
import com.mideno.mideno.model.ClothCategory;
import com.mideno.mideno.model.UserCloth;
import com.mideno.mideno.utils.FileUtils;
import com.mideno.mideno.utils.ListUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ClothContract {

    private static final String SELECT = "SELECT * FROM ";
    private static final String WHERE = " WHERE ";

    /**
     * The schema-qualified name is used for queries, inserts and updates; join conditions still
     * refer to the table as Clothes.
     */
    private static String getTableName() {
        return "localDatabase.Clothes";
    }

    /**
     * Returns every cloth whose downloaded flag is 0, without its category joined. Returns null
     * rather than an empty list when no row matches.
     */
    public static List<Cloth> getAllToDownload(@NonNull SQLiteDatabase db, String dpi) {
        String query = SELECT + getTableName() +
                WHERE + "downloaded = ? ";

        Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(0) });
        List<Cloth> clothes = null;
        if (cursor.moveToFirst()){
            clothes = new ArrayList<>();

            while (!cursor.isAfterLast()) {
                clothes.add(getCloth(cursor, dpi));
                cursor.moveToNext();
            }
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        return clothes;
    }

    /**
     * Looks up released clothes for the first 21 entries of userClothes, joined with their category.
     * Returns null for a null or empty list and when no row matches.
     */
    public static List<Cloth> getClothesForUser(@NonNull SQLiteDatabase db, List<UserCloth> userClothes, String dpi) {
        if (!ListUtils.isEmpty(userClothes)) {
            String selection = "";
            // at most 21 ids are queried
            String[] values = new String[userClothes.size() > 21 ? 21 : userClothes.size()];
            int counter = 0;

            for (UserCloth userCloth : userClothes) {
                // Adds one placeholder per entry, so three entries give "Clothes.id = ? OR
                // Clothes.id = ? OR Clothes.id = ?".
                selection = selection +
                        (selection.isEmpty() ?
                                "" :
                                " OR " ) +
                        "Clothes.id = ?";
                values[counter++] = String.valueOf(userCloth.getClothId());

                // Stops after the 21st entry, so the number of placeholders always equals the
                // length of values. Without the break, a 22nd entry would write past the end of
                // the array.
                if (counter > 20) {
                    break;
                }
            }

            // The parentheses make the released filter apply to the whole OR chain; without them
            // AND would bind only to the last id test.
            selection = " ( " + selection +" ) ";

            selection += " AND "
                    + "Clothes.released = 1";

            String query = SELECT + getTableName() + " LEFT JOIN " + ClothCategoryContract.getTableName() + " ON " +
                    "Clothes.category_id = ClothesCategories.id"
                    + WHERE + selection;

            Cursor cursor = db.rawQuery(query, values);
            List<Cloth> clothes = null;
            if (cursor.moveToFirst()){
                clothes = new ArrayList<>();

                while (!cursor.isAfterLast()) {
                    clothes.add(getCloth(cursor, dpi));
                    cursor.moveToNext();
                }
            }

            if (!cursor.isClosed()) {
                cursor.close();
            }

            return clothes;
        } else {
            return null;
        }
    }


    /**
     * A deleted cloth is removed in its own transaction and its files are removed only after the
     * delete finishes, so an exception from the delete leaves the files in place. Each other cloth
     * is reset to not downloaded and upserted, which makes getAllToDownload return it again.
     */
    public static void insertOrUpdateList(@NonNull SQLiteDatabase db, List<Cloth> clothes, String dpi) {
        if (!ListUtils.isEmpty(clothes)) {
            for (Cloth cloth : clothes) {
                if (cloth.isDeleted()) {
                    db.beginTransaction();

                    try {
                        db.delete("Clothes", "id = ?",
                                new String[]{String.valueOf(cloth.getId())});

                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }

                    FileUtils.removeClothRelatedFiles(cloth.getFileName());
                } else {
                    cloth.setDownloaded(false);
                    insertOrUpdateCloth(db, cloth, dpi);
                }
            }
        }
    }

    /**
     * Returns the new row id, or -1 for a null cloth or when the insert fails or throws. With
     * CONFLICT_REPLACE a conflicting row is deleted and inserted again, so columns that
     * getContentValues leaves out (file_url, gender, the dpi column) take their defaults instead
     * of keeping the old values.
     */
    public static long insertOrUpdateCloth(@NonNull SQLiteDatabase db, Cloth cloth, String dpi) {
        long rowId = -1;

        if (cloth != null) {
            db.beginTransaction();

            try {
                rowId = db.insertWithOnConflict(getTableName(), null, getContentValues(cloth, dpi), SQLiteDatabase.CONFLICT_REPLACE);

                db.setTransactionSuccessful();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }

        return rowId;
    }

    /**
     * name is matched against file_name when byFileName is true and against id otherwise. Only a
     * downloaded row is returned, and only the first match; otherwise the result is null.
     */
    public static Cloth getClothWithCategoryByIdFileName(@NonNull SQLiteDatabase db, String name, boolean byFileName, String dpi) {
        String query = SELECT + getTableName() + " LEFT JOIN " + ClothCategoryContract.getTableName() + " ON " +
                "Clothes.category_id = ClothesCategories.id" +
                WHERE + "Clothes." + (byFileName ? "file_name" : "id") + " = ?"
                + " AND " + "downloaded" + " = ?";

        Cloth cloth = null;
        Cursor cursor = db.rawQuery(query, new String[]{name, "1"});
        if (cursor.moveToFirst()) {
            cloth = getCloth(cursor, dpi);
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        return cloth;
    }

    /**
     * When the incoming cloth is not downloaded, the stored row is written back with only the
     * incoming purchased flag. For example, a cloth with purchased true and stale fields changes
     * only is_purchased. A downloaded cloth is written with all of its own fields. If no row has
     * the id, nothing is updated and nothing is inserted.
     */
    public static void update(@NonNull SQLiteDatabase db, Cloth cloth, String dpi) {
        if (cloth != null) {
            if (cloth.isDownloaded() == false) {
                String query = SELECT + getTableName() + WHERE + "id = ?";

                Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(cloth.getId())});

                if (cursor.moveToFirst()){
                    // This query has no join, so the stored cloth has no category object, and
                    // getContentValues falls back to its categoryId.
                    Cloth storedCloth = getCloth(cursor, dpi);

                    if(storedCloth != null) {
                        storedCloth.setPurchased(cloth.isPurchased());
                        cloth = storedCloth;
                    }
                }

                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }


            db.update(getTableName(), getContentValues(cloth, dpi), "id = ?",
                    new String[] { String.valueOf(cloth.getId()) });
        }
    }

    /**
     * The category id comes from the category object when one is set, and from the plain
     * categoryId field otherwise.
     */
    private static ContentValues getContentValues(Cloth cloth, String dpi) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("id", cloth.getId());
        contentValues.put("file_name", cloth.getFileName());

        // file_url, gender and the dpi thumbnail are left out when null. An update then keeps the
        // stored values, while a replace insert resets them to their defaults.
        if (cloth.getFileUrl() != null) {
            contentValues.put("file_url", cloth.getFileUrl());
        }

        if (cloth.getCategory() != null) {
            contentValues.put("category_id", cloth.getCategory().getId());
        } else {
            contentValues.put("category_id", cloth.getCategoryId());
        }

        if (cloth.getGender() != null) {
            contentValues.put("gender", cloth.getGenderIndex());
        }

        contentValues.put("coins", cloth.getCoins());
        contentValues.put("refund_coins", cloth.getRefundCoins());
        contentValues.put("in_store", cloth.isInStore() ? 1 : 0);
        contentValues.put("new", cloth.isNewItem() ? 1 : 0);
        contentValues.put("featured", cloth.isFeatured() ? 1 : 0);
        contentValues.put("name", cloth.getName());
        contentValues.put("downloaded", cloth.isDownloaded() ? 1 : 0);
        contentValues.put("released", cloth.isReleased() ? 1 : 0);
        contentValues.put("order_position", cloth.getOrdering());

        contentValues.put("thumbnail_mdpi", cloth.getThumbnail_mdpi());
        contentValues.put("thumbnail_hdpi", cloth.getThumbnail_hdpi());
        contentValues.put("thumbnail_xhdpi", cloth.getThumbnail_xhdpi());
        contentValues.put("thumbnail_xxhdpi", cloth.getThumbnail_xxhdpi());
        contentValues.put("thumbnail_xxxhdpi", cloth.getThumbnail_xxxhdpi());
        contentValues.put("is_purchased", cloth.isPurchased() ? 1 : 0);

        if (cloth.getThumbnailUrl() != null) {
            // dpi is used as a column name, so this replaces the matching thumbnail put above. For
            // example, with dpi "thumbnail_xhdpi" and a non-null thumbnail URL, thumbnail_xhdpi is
            // stored as getThumbnailUrl rather than getThumbnail_xhdpi.
            contentValues.put(dpi, cloth.getThumbnailUrl());
        }

        return contentValues;
    }

    /**
     * counter tracks the column position and must move past every column, mapped or not, in table
     * order. Adding or reordering columns in the Clothes table shifts every read after that point.
     */
    private static Cloth getCloth(Cursor cursor, String dpi) {
        Cloth cloth = new Cloth();

        int counter = 0;

        cloth.setId(cursor.getInt(counter++));
        cloth.setFileName(cursor.getString(counter++));
        cloth.setFileUrl(cursor.getString(counter++));

        ClothCategory category;
        cloth.setCategoryId(cursor.getInt(counter++));
        cloth.setGender(cursor.getInt(counter++));
        cloth.setCoins(cursor.getInt(counter++));
        cloth.setRefundCoins(cursor.getInt(counter++));
        cloth.setInStore(cursor.getInt(counter++) == 1);
        cloth.setNewItem(cursor.getInt(counter++) == 1);
        cloth.setFeatured(cursor.getInt(counter++) == 1);
        cloth.setName(cursor.getString(counter++));
        cloth.setDownloaded(cursor.getInt(counter++) == 1);
        // column not mapped
        counter++;
        cloth.setReleased(cursor.getInt(counter++) == 1);
        cloth.setOrdering(cursor.getInt(counter++));
        // two columns not mapped
        counter++;
        counter++;
        // hdpi is read before mdpi to match the positional order of the table's columns;
        // getContentValues writes by name, so its order does not matter.
        cloth.setThumbnail_hdpi(cursor.getString(counter++));
        cloth.setThumbnail_mdpi(cursor.getString(counter++));
        cloth.setThumbnail_xhdpi(cursor.getString(counter++));
        cloth.setThumbnail_xxhdpi(cursor.getString(counter++));
        cloth.setThumbnail_xxxhdpi(cursor.getString(counter++));
        cloth.setPurchased(cursor.getInt(counter++) == 1);

        // A dpi that matches no case leaves thumbnailUrl unset.
        if (!TextUtils.isEmpty(dpi)) {
            switch (dpi) {
                case "thumbnail_hdpi":
                    cloth.setThumbnailUrl(cloth.getThumbnail_hdpi());
                    break;
                case "thumbnail_mdpi":
                    cloth.setThumbnailUrl(cloth.getThumbnail_mdpi());
                    break;
                case "thumbnail_xhdpi":
                    cloth.setThumbnailUrl(cloth.getThumbnail_xhdpi());
                    break;
                case "thumbnail_xxhdpi":
                    cloth.setThumbnailUrl(cloth.getThumbnail_xxhdpi());
                    break;
                case "thumbnail_xxxhdpi":
                    cloth.setThumbnailUrl(cloth.getThumbnail_xxxhdpi());
                    break;
            }
        }

        // category columns are present when the query joined the categories table
        if (cursor.getColumnCount() > counter) {
            // The check counts columns, not matches, so under the LEFT JOIN a cloth without a
            // matching category still gets a ClothCategory filled from NULL columns.
            category = new ClothCategory();
            category.setId(cursor.getInt(counter++));
            category.setName(cursor.getString(counter++));
            category.setGender(cursor.getInt(counter++));
            category.setCategoryGroup(cursor.getString(counter++));
            category.setOrder(cursor.getInt(counter++));
            // two columns not mapped
            counter++;
            counter++;

            category.setThumbnail_hdpi(cursor.getString(counter++));
            category.setThumbnail_mdpi(cursor.getString(counter++));
            category.setThumbnail_xhdpi(cursor.getString(counter++));
            category.setThumbnail_xxhdpi(cursor.getString(counter++));
            category.setThumbnail_xxxhdpi(cursor.getString(counter++));

            if (!TextUtils.isEmpty(dpi)) {
                switch (dpi) {
                    case "thumbnail_hdpi":
                        category.setThumbnailUrl(category.getThumbnail_hdpi());
                        break;
                    case "thumbnail_mdpi":
                        category.setThumbnailUrl(category.getThumbnail_mdpi());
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
                }
            }

            cloth.setCategory(category);
        }

        return cloth;
    }

    /**
     * Returns the released, downloaded, in-store clothes of one category whose featured flag
     * equals isFeatured, in ascending order_position. clothCategory must be non-null. Returns null
     * when nothing matches.
     */
    public static List<Cloth> getClothesByCategoryWithPrice(@NonNull SQLiteDatabase db, ClothCategory clothCategory, String dpi, boolean isFeatured) {

        String query = SELECT + getTableName() + " LEFT JOIN ClothesCategories ON " +
                "Clothes.category_id = ClothesCategories.id" +
                WHERE + "category_id = ? AND released = ? AND downloaded = ? AND in_store = ? AND featured = ? ORDER BY order_position";

        List<Cloth> clothes = null;
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(clothCategory.getId()), String.valueOf(1), String.valueOf(1), String.valueOf(1), isFeatured ? String.valueOf(1) : String.valueOf(0)});
        if (cursor.moveToFirst()) {
            clothes = new ArrayList<>();

            while (!cursor.isAfterLast()) {
                clothes.add(getCloth(cursor, dpi));
                cursor.moveToNext();
            }
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        return clothes;
    }

    /**
     * Unlike getClothesForUser, this binds every id with no cap. Two ids give " AND ( Clothes.id =
     * ? OR Clothes.id = ? )". Returns null for a null or empty collection or when nothing matches.
     */
    public static List<Cloth> getClothesByIdsWithPrice(SQLiteDatabase database, Collection<String> clothIds, String dpi) {
        List<Cloth> result = null;
        if (clothIds != null && !clothIds.isEmpty()) {
            StringBuilder wherePart = new StringBuilder(" AND ( ");
            String[] params = new String[clothIds.size()];

            int i = 0;
            for (String id : clothIds) {
                wherePart.append("Clothes.id = ?");
                params[i++] = id;

                // An OR is appended only between ids, never after the last one.
                if (i < clothIds.size())
                {
                    wherePart.append(" OR ");
                }
            }
            wherePart.append(" )");

            String query = SELECT + getTableName() + " LEFT JOIN " + ClothCategoryContract.getTableName() + " ON " +
                    "Clothes.category_id = ClothesCategories.id" +
                    WHERE + "released = 1 AND downloaded = 1"
                    + wherePart.toString();


            Cursor cursor = database.rawQuery(query, params);
            if (cursor.moveToFirst()) {
                result = new ArrayList<>();

                while (!cursor.isAfterLast()) {
                    result.add(getCloth(cursor, dpi));
                    cursor.moveToNext();
                }
            }

            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }
}
