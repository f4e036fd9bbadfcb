/*
 * Stores actions in an SQLite table and reads them back under fixed filters on their flag columns.
 * Writes go through getContentValues and reads through getAction, which map each column to a model
 * field, store booleans as 1 or 0, and use the resolution string as the name of the thumbnail
 * column that carries the chosen thumbnail URL. A batch sync deletes actions flagged as deleted
 * and saves the rest as not downloaded, which is the set getActionsToDownload later returns;
 * update can then write a row back as downloaded. Each query returns null rather than an empty
 * list when nothing matches.
 */
package com.mideno.mideno.storage.persistent.contracts;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.mideno.mideno.model.Action;
import com.mideno.mideno.model.ActionCategory;
import com.mideno.mideno.utils.ListUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ActionContract {
    /**
     * Query fragments shared by the selects; WHERE carries its own spaces so it can go straight
     * between the table name and the selection string.
     */
    private static final String SELECT = "SELECT * FROM ";
    private static final String WHERE = " WHERE ";

    private static String getTableName() {
        return "localDatabase.Actions";
    }

    /**
     * Runs the whole batch in one outer transaction, so none of the deletes or writes is committed
     * until the loop ends and the outer transaction is marked successful; an exception escaping
     * the loop ends it unmarked and rolls back the batch. A null or empty list returns without
     * opening a transaction.
     */
    public static void insertOrUpdateList(@NonNull SQLiteDatabase database, List<Action> actions, String resolution) {
        if (ListUtils.isEmpty(actions)) {
            return;
        }

        database.beginTransaction();
        try {
            for (Action action : actions) {
                if (action.isDeleted()) {
                    // Android nests this transaction inside the outer one: marking it successful
                    // only allows the outer transaction to commit, and the delete becomes
                    // permanent when the outer one ends.
                    database.beginTransaction();
                    try {
                        database.delete("Actions", "id = ?", new String[]{String.valueOf(action.getId())});
                        database.setTransactionSuccessful();
                    } finally {
                        database.endTransaction();
                    }
                } else {
                    // Changes the caller's object as well as the stored row; writing downloaded =
                    // 0 is what puts the action in the result of getActionsToDownload.
                    action.setDownloaded(false); // Stored as not downloaded yet
                    insertOrUpdateActionWithoutTransaction(database, action, resolution);
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Relies on the caller's transaction; CONFLICT_REPLACE replaces the row whose key clashes, and
     * an exception is printed and swallowed so one bad action does not stop the batch.
     */
    private static void insertOrUpdateActionWithoutTransaction(@NonNull SQLiteDatabase database, Action action, String resolution) {
        if (action != null) {
            try {
                database.insertWithOnConflict(getTableName(), null,
                        getContentValues(action, resolution), SQLiteDatabase.CONFLICT_REPLACE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns the row ID from insertWithOnConflict, or -1 when action is null or the insert
     * throws; in the throwing case the transaction ends without being marked successful, so
     * nothing is written.
     */
    public static long insertOrUpdateAction(@NonNull SQLiteDatabase database, Action action, String resolution) {
        long rowId = -1;
        if (action != null) {
            database.beginTransaction();
            try {
                rowId = database.insertWithOnConflict(getTableName(), null,
                        getContentValues(action, resolution), SQLiteDatabase.CONFLICT_REPLACE);
                database.setTransactionSuccessful();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                database.endTransaction();
            }
        }
        return rowId;
    }

    /**
     * Matches released, downloaded, in-store actions of the given category whose featured flag is
     * 0; category must not be null, since its id is read.
     */
    public static List<Action> getActionsNotFeaturedByCategoryWithPrice(
            @NonNull SQLiteDatabase db, ActionCategory category, String resolution) {
        String selection =
                "released = ? AND " +
                "downloaded = ? AND " +
                "featured = ? AND " +
                "in_store = ? AND " +
                "category_id = ?";
        // Arguments pair with the placeholders in order: released 1, downloaded 1, featured 0,
        // in_store 1, then the category id.
        String[] arguments = new String[]{
                String.valueOf(1),
                String.valueOf(1),
                String.valueOf(0),
                String.valueOf(1),
                String.valueOf(category.getId())
        };
        Cursor cursor = db.rawQuery(SELECT + getTableName() +
                WHERE + selection,
                arguments);
        List<Action> actions = null;
        if (cursor.moveToFirst()) {
            actions = new ArrayList<>();
            while (!cursor.isAfterLast()){
                actions.add(getAction(cursor, resolution));
                cursor.moveToNext();
            }
        }
        if(!cursor.isClosed()){
            cursor.close();
        }
        return actions;
    }

    /**
     * Picks every row with downloaded = 0 regardless of the other flags, which includes each
     * action saved by insertOrUpdateList.
     */
    public static List<Action> getActionsToDownload(@NonNull SQLiteDatabase db, String resolution) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + getTableName() +
                " WHERE downloaded = 0", new String[]{});
        List<Action> actions = null;
        if (cursor.moveToFirst()) {
            actions = new ArrayList<>();
            while (!cursor.isAfterLast()){
                actions.add(getAction(cursor, resolution));
                cursor.moveToNext();
            }
        }
        if(!cursor.isClosed()){
            cursor.close();
        }
        return actions;
    }

    /**
     * The shortcut is lowercased before it is bound, so a null shortcut throws here; only a
     * downloaded, released row counts, and when several match, the first row the cursor returns is
     * used.
     */
    public static Action getActionByShortcutName(@NonNull SQLiteDatabase db, String shortcut, String resolution) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + getTableName() +
                " WHERE shortcut_name = ? AND " +
                            "downloaded = ? AND " +
                            "released = ?",
                new String[]{shortcut.toLowerCase(), "1", "1"});

        Action action = null;
        if (cursor.moveToFirst()) {
            action = getAction(cursor, resolution);
        }
        if(!cursor.isClosed()){
            cursor.close();
        }
        return action;
    }

    /**
     * Same filter as the per-category query but with featured = 1 and no category restriction.
     */
    public static List<Action> getAllFeaturedWithPrice(SQLiteDatabase db, String resolution) {
        String selection =
                "released = ? AND " +
                "downloaded = ? AND " +
                "featured = ? AND " +
                "in_store = ?";
        String[] arguments = new String[]{
                String.valueOf(1),
                String.valueOf(1),
                String.valueOf(1),
                String.valueOf(1)
        };
        Cursor cursor = db.rawQuery(SELECT + getTableName() +
                        WHERE + selection,
                arguments);
        List<Action> actions = null;
        if (cursor.moveToFirst()) {
            actions = new ArrayList<>();
            while (!cursor.isAfterLast()){
                actions.add(getAction(cursor, resolution));
                cursor.moveToNext();
            }
        }
        if(!cursor.isClosed()){
            cursor.close();
        }
        return actions;
    }

    /**
     * Builds one placeholder per id, joined by OR, inside a released-and-downloaded filter; for
     * ids {"3", "7"} the clause becomes " AND (Actions.id = ? OR Actions.id = ?)" with arguments
     * ["3", "7"]. A null or empty collection returns null without querying.
     */
    public static List<Action> getActionsByIdsWithPrice(SQLiteDatabase db, Collection<String> ids, String resolution) {
        if(ids == null || ids.isEmpty())
            return null;
        String idSelection = " AND (";
        int size = ids.size();
        String[] arguments = new String[size];
        int count = 0;
        for(String id : ids) {
            idSelection = idSelection + "Actions.id = ?";
            arguments[count++] = id;
            // count is the number of ids added so far, so " OR " goes between terms and never
            // after the last one.
            if(count < size)
                idSelection += " OR ";
        }
        idSelection += ")";
        Cursor cursor = db.rawQuery(SELECT + getTableName() +
                WHERE + "released = 1 AND downloaded = 1" + idSelection,
                arguments);
        List<Action> actions = null;
        if (cursor.moveToFirst()) {
            actions = new ArrayList<>();
            while (!cursor.isAfterLast()){
                actions.add(getAction(cursor, resolution));
                cursor.moveToNext();
            }
        }
        if(!cursor.isClosed()){
            cursor.close();
        }
        return actions;
    }

    /**
     * When the given action is not downloaded, the stored row replaces it and only the purchased
     * flag is taken from the argument, so a purchase is recorded without the argument's other
     * fields overwriting the row; a downloaded action is written as given. If no row with that id
     * exists, the argument itself is passed to db.update, which then changes no rows.
     */
    public static void update(@NonNull SQLiteDatabase db, Action action, String resolution) {
        if (action != null) {
            if(!action.isDownloaded()) {
                Cursor cursor = db.rawQuery(SELECT +
                        getTableName() + WHERE + "id = ?", new String[]{String.valueOf(action.getId())});
                if(cursor.moveToFirst()) {
                    Action updatedAction = getAction(cursor, resolution);
                    if(updatedAction != null) {
                        updatedAction.setPurchased(action.isPurchased());
                        // Reassigning here makes the db.update below write the reloaded values,
                        // including the stored downloaded flag.
                        action = updatedAction;
                    }
                }
                if(!cursor.isClosed()){
                    cursor.close();
                }
            }
            db.update(getTableName(),
                    getContentValues(action, resolution),
                    "id = ?",
                    new String[]{String.valueOf(action.getId())});
        }
    }

    /**
     * Reads the current cursor row; any flag column holding a value other than 1 becomes false.
     * resolution must not be null, as a switch on a null String throws.
     */
    private static Action getAction(Cursor cursor, String resolution){
        Action action = new Action();
            action.setId(cursor.getInt(cursor.getColumnIndex("id")));
            action.setFileName(cursor.getString(
                    cursor.getColumnIndex("file_name")));
            action.setDisplayName(cursor.getString(
                    cursor.getColumnIndex("display_name")));
            action.setActionType(cursor.getInt(
                    cursor.getColumnIndex("action_type")));
            action.setFileUrl(cursor.getString(
                    cursor.getColumnIndex("file_url")));
            action.setCategoryId(cursor.getInt(
                    cursor.getColumnIndex("category_id")));
            action.setCoins(cursor.getInt(
                    cursor.getColumnIndex("coins")));
            action.setRefundCoins(cursor.getInt(
                    cursor.getColumnIndex("refund_coins")));
            action.setInStore(cursor.getInt(
                    cursor.getColumnIndex("in_store")) == 1);
            action.setNewItem(cursor.getInt(
                    cursor.getColumnIndex("new")) == 1);
            action.setFeatured(cursor.getInt(
                    cursor.getColumnIndex("featured")) == 1);
            action.setDownloaded(cursor.getInt(
                    cursor.getColumnIndex("downloaded")) == 1);
            action.setReleased(cursor.getInt(
                    cursor.getColumnIndex("released")) == 1);
            action.setShortcutName(cursor.getString(
                    cursor.getColumnIndex("shortcut_name")));
            action.setViolent(cursor.getInt(
                    cursor.getColumnIndex("violent")) == 1);
            action.setPurchased(cursor.getInt(
                    cursor.getColumnIndex("is_purchased")) == 1);
            action.setThumbnail_hdpi(cursor.getString(
                    cursor.getColumnIndex("thumbnail_hdpi")));
            action.setThumbnail_mdpi(cursor.getString(
                    cursor.getColumnIndex("thumbnail_mdpi")));
            action.setThumbnail_xhdpi(cursor.getString(
                    cursor.getColumnIndex("thumbnail_xhdpi")));
            action.setThumbnail_xxhdpi(cursor.getString(
                    cursor.getColumnIndex("thumbnail_xxhdpi")));
            action.setThumbnail_xxxhdpi(cursor.getString(
                    cursor.getColumnIndex("thumbnail_xxxhdpi")));
            // resolution is the thumbnail column name, like "thumbnail_hdpi"
            switch (resolution) {
                // An unrecognised resolution falls to default and leaves thumbnailUrl as the new
                // Action had it.
                case "thumbnail_hdpi":
                    action.setThumbnailUrl(action.getThumbnail_hdpi());
                    break;
                case "thumbnail_xhdpi":
                    action.setThumbnailUrl(action.getThumbnail_xhdpi());
                    break;
                case "thumbnail_xxhdpi":
                    action.setThumbnailUrl(action.getThumbnail_xxhdpi());
                    break;
                case "thumbnail_xxxhdpi":
                    action.setThumbnailUrl(action.getThumbnail_xxxhdpi());
                    break;
                case "thumbnail_mdpi":
                    action.setThumbnailUrl(action.getThumbnail_mdpi());
                    break;
                default:
                    break;
            }
        return action;
    }

    /**
     * Mirrors getAction column by column; category_id comes from the attached category when
     * present, else from the stored category id.
     */
    private static ContentValues getContentValues(Action action, String resolution) {
        ContentValues values = new ContentValues();
            values.put("id", action.getId());
            values.put("file_name", action.getFileName());
            values.put("display_name", action.getDisplayName());
            values.put("action_type", action.getActionType());
            // A null URL is left out rather than written as null, so db.update keeps the stored
            // value.
            if(action.getFileUrl() != null)
                values.put("file_url", action.getFileUrl());
            if(action.getCategory() != null)
                values.put("category_id", action.getCategory().getId());
            else
                values.put("category_id", action.getCategoryId());
            values.put("coins", action.getCoins());
            values.put("refund_coins", action.getRefundCoins());
            values.put("in_store", action.isInStore()? 1 : 0);
            values.put("new", action.isNewItem()? 1 : 0);
            values.put("featured", action.isFeatured()? 1 : 0);
            values.put("downloaded", action.isDownloaded()? 1 : 0);
            values.put("released", action.isReleased()? 1 : 0);
            values.put("shortcut_name", action.getShortcutName());
            values.put("violent", action.isViolent()? 1 : 0);
            values.put("is_purchased", action.isPurchased()? 1 : 0);
            values.put("thumbnail_mdpi", action.getThumbnail_mdpi());
            values.put("thumbnail_hdpi", action.getThumbnail_hdpi());
            values.put("thumbnail_xhdpi", action.getThumbnail_xhdpi());
            values.put("thumbnail_xxhdpi", action.getThumbnail_xxhdpi());
            values.put("thumbnail_xxxhdpi", action.getThumbnail_xxxhdpi());

            // Put after the per-density columns so that, because ContentValues keeps the last
            // value for a key, the chosen thumbnail URL overrides the density column named by
            // resolution; for example, resolution "thumbnail_hdpi" writes thumbnailUrl into
            // thumbnail_hdpi.
            if(action.getThumbnailUrl() != null)
                values.put(resolution, action.getThumbnailUrl());

        return values;
    }


}
