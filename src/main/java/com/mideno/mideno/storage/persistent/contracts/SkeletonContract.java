/*
 * Maps Skeleton objects to rows of the Skeleton table and back, and uses a 0/1 downloaded column
 * to track which skeleton files still need fetching. Rows are written with replace-on-conflict and
 * read back through getSkeleton. setDownloaded sets the flag for one row and resetDownloaded
 * clears it for all rows, so getSkeletonsToDownload reflects whichever of these calls ran last.
 */
package com.mideno.mideno.storage.persistent.contracts;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.mideno.mideno.model.Skeleton;

import java.util.ArrayList;
import java.util.List;

public class SkeletonContract {

    public static String getTableName() {
        // The prefix qualifies the table with the SQLite schema name localDatabase, so queries run
        // against the database attached under that name.
        return "localDatabase.Skeleton";
    }

    /**
     * Returns null, not an empty list, when no row has downloaded = 0, so callers must check for
     * null.
     */
    public static List<Skeleton> getSkeletonsToDownload(@NonNull final SQLiteDatabase database) {

        List<Skeleton> skeletons = null;
        String query = "SELECT * FROM " + SkeletonContract.getTableName() + " WHERE downloaded = ?";
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(0)});

        if (cursor.moveToFirst()) {
            skeletons = new ArrayList<>();

            while (!cursor.isAfterLast()) {
                skeletons.add(getSkeleton(cursor));
                cursor.moveToNext();
            }
        }

        // The cursor is closed whether or not any rows were found.
        if (!cursor.isClosed()) {
            cursor.close();
        }

        return skeletons;
    }

    /**
     * Returns the new row id, or -1 when skeleton is null or the insert throws. A thrown exception
     * is only printed, and the transaction then ends without being marked successful, which rolls
     * it back.
     */
    public static long insertOrUpdateSkeleton(@NonNull final SQLiteDatabase database, Skeleton skeleton) {
        long rowId = -1;
        if (skeleton != null) {
            database.beginTransaction();
            try {
                // With CONFLICT_REPLACE, SQLite deletes any row that clashes on a unique key and
                // inserts this one. Columns left out of the ContentValues therefore take their
                // defaults instead of keeping their old values.
                rowId = database.insertWithOnConflict(SkeletonContract.getTableName(), null, getContentValues(skeleton), SQLiteDatabase.CONFLICT_REPLACE);
                database.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                database.endTransaction();
            }
        }
        return rowId;
    }

    /**
     * Sets the flag on the passed object first, then rewrites the row with the same id using all
     * of the object's values. If no row has that id, nothing is written, but the object is still
     * changed.
     */
    public static void setDownloaded(@NonNull final SQLiteDatabase database, Skeleton skeleton) {
        if (skeleton != null) {
            skeleton.setDownloaded(true);
            database.update(getTableName(), getContentValues(skeleton), "id = ?", new String[]{String.valueOf(skeleton.getId())});
        }
    }

    /**
     * With no where clause this clears the flag on every row, so getSkeletonsToDownload returns all
     * skeletons again.
     */
    public static void resetDownloaded(@NonNull final SQLiteDatabase database) {
        database.update(getTableName(), getReDownloadContentValues(), null, null);
    }

    private static ContentValues getReDownloadContentValues() {
        ContentValues values = new ContentValues();
        values.put("downloaded", 0);
        return values;
    }

    private static ContentValues getContentValues(Skeleton skeleton) {
        ContentValues values = new ContentValues();
        values.put("id", skeleton.getId());
        // file_url is left out when null, so a replace leaves that column at its default.
        if (skeleton.getFileUrl() != null) {
            values.put("file_url", skeleton.getFileUrl());
        }
        values.put("file_name", skeleton.getFileName());
        // The boolean is stored as 1 or 0, and getSkeleton reads only 1 as true.
        values.put("downloaded", skeleton.isDownloaded() ? 1 : 0);

        return values;
    }

    private static Skeleton getSkeleton(Cursor cursor) {
        Skeleton skeleton = new Skeleton();
        skeleton.setFileName(cursor.getString(cursor.getColumnIndex("file_name")));
        skeleton.setFileUrl(cursor.getString(cursor.getColumnIndex("file_url")));
        skeleton.setId(cursor.getInt(cursor.getColumnIndex("id")));
        skeleton.setDownloaded(cursor.getInt(cursor.getColumnIndex("downloaded")) == 1);

        return skeleton;
    }
}
