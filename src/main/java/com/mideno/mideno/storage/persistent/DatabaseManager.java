/*
 * Wraps one SQLiteDatabase handle and forwards each call to a table contract, adding the thumbnail
 * column for the screen density where the contract takes it. The constructor builds the handle:
 * first an empty in-memory database, then the app's database file attached as localDatabase, then
 * every SCHEMA statement so that missing tables and indexes are created. All public methods are
 * synchronized on the manager. Some compose others through the reentrant lock:
 * getUserByChannelName calls getClothes, and insertOrUpdateUsers calls insertOrUpdateUser. Where a
 * contract may answer null, each method either passes that null on or turns it into an empty list,
 * as its comment states.
 */
package com.mideno.mideno.storage.persistent;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.DisplayMetrics;

import com.mideno.mideno.model.Action;
import com.mideno.mideno.model.ActionCategory;
import com.mideno.mideno.model.Cloth;
import com.mideno.mideno.model.ClothCategory;
import com.mideno.mideno.model.Message;
import com.mideno.mideno.model.Skeleton;
import com.mideno.mideno.model.SkinColor;
import com.mideno.mideno.model.User;
import com.mideno.mideno.storage.persistent.contracts.ActionCategoryContract;
import com.mideno.mideno.storage.persistent.contracts.ActionContract;
import com.mideno.mideno.storage.persistent.contracts.ClothCategoryContract;
import com.mideno.mideno.storage.persistent.contracts.ClothContract;
import com.mideno.mideno.storage.persistent.contracts.MessageContract;
import com.mideno.mideno.storage.persistent.contracts.SkeletonContract;
import com.mideno.mideno.storage.persistent.contracts.SkinColorContract;
import com.mideno.mideno.storage.persistent.contracts.UserClothContract;
import com.mideno.mideno.storage.persistent.contracts.UserContract;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The app's local database, run through the contracts. The contracts name their tables
 * "localDatabase.X", so the file databases/mideno.sqlite is attached under that name to an empty
 * in-memory main database (which holds no tables of those names). One handle is shared by the
 * main thread and the worker threads; every method holds the manager's lock, so compound reads
 * and writes do not interleave. Thumbnails are read and written in the column of the screen's
 * density.
 */
public class DatabaseManager {

    /**
     * File name under the app's databases folder, resolved by getDatabasePath in the constructor.
     */
    public static final String DATABASE_NAME = "mideno.sqlite";

    /**
     * Users (17 columns) and Clothes (23 columns) are read by position, with a joined SkinColors
     * or ClothesCategories row following them, so their column orders are fixed. Columns the
     * contracts skip are kept as unused_N.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE IF NOT EXISTS localDatabase.Users (id INTEGER PRIMARY KEY, device_name TEXT,"
                    + " user_name TEXT, hashed_phone_number TEXT, phone_number TEXT, gender INTEGER DEFAULT 0,"
                    + " unused_6 TEXT, skin_color_id INTEGER DEFAULT 0, avatar_thumbnail_url TEXT,"
                    + " last_message TEXT, last_message_date INTEGER DEFAULT 0,"
                    + " number_of_unread_messages INTEGER DEFAULT 0, is_deleted INTEGER DEFAULT 0,"
                    + " notification_name TEXT, message_draft TEXT, uuid TEXT,"
                    + " last_message_seen_date INTEGER DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS localDatabase.SkinColors (id INTEGER PRIMARY KEY, display_name TEXT,"
                    + " short_id TEXT, color TEXT, order_position INTEGER DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS localDatabase.Clothes (id INTEGER PRIMARY KEY, file_name TEXT,"
                    + " file_url TEXT, category_id INTEGER, gender INTEGER DEFAULT 0, coins INTEGER DEFAULT 0,"
                    + " refund_coins INTEGER DEFAULT 0, in_store INTEGER DEFAULT 0, new INTEGER DEFAULT 0,"
                    + " featured INTEGER DEFAULT 0, name TEXT, downloaded INTEGER DEFAULT 0, updatedAt INTEGER,"
                    + " released INTEGER DEFAULT 0, order_position INTEGER DEFAULT 0, unused_15 TEXT,"
                    + " unused_16 TEXT, thumbnail_hdpi TEXT, thumbnail_mdpi TEXT, thumbnail_xhdpi TEXT,"
                    + " thumbnail_xxhdpi TEXT, thumbnail_xxxhdpi TEXT, is_purchased INTEGER DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS localDatabase.ClothesCategories (id INTEGER PRIMARY KEY,"
                    + " category_name TEXT, gender INTEGER DEFAULT 0, category_group TEXT,"
                    + " order_position INTEGER DEFAULT 0, unused_5 TEXT, unused_6 TEXT, thumbnail_hdpi TEXT,"
                    + " thumbnail_mdpi TEXT, thumbnail_xhdpi TEXT, thumbnail_xxhdpi TEXT, thumbnail_xxxhdpi TEXT)",
            "CREATE TABLE IF NOT EXISTS localDatabase.Actions (id INTEGER PRIMARY KEY, file_name TEXT,"
                    + " display_name TEXT, action_type INTEGER DEFAULT 1, file_url TEXT, category_id INTEGER,"
                    + " coins INTEGER DEFAULT 0, refund_coins INTEGER DEFAULT 0, in_store INTEGER DEFAULT 0,"
                    + " new INTEGER DEFAULT 0, featured INTEGER DEFAULT 0, downloaded INTEGER DEFAULT 0,"
                    + " released INTEGER DEFAULT 0, shortcut_name TEXT, violent INTEGER DEFAULT 0,"
                    + " is_purchased INTEGER DEFAULT 0, thumbnail_mdpi TEXT, thumbnail_hdpi TEXT,"
                    + " thumbnail_xhdpi TEXT, thumbnail_xxhdpi TEXT, thumbnail_xxxhdpi TEXT)",
            "CREATE TABLE IF NOT EXISTS localDatabase.ActionCategories (id INTEGER PRIMARY KEY,"
                    + " category_name TEXT, order_position INTEGER DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS localDatabase.Skeleton (id INTEGER PRIMARY KEY, file_url TEXT,"
                    + " file_name TEXT, downloaded INTEGER DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS localDatabase.UserClothes (user_id INTEGER NOT NULL,"
                    + " cloth_id INTEGER NOT NULL, PRIMARY KEY (user_id, cloth_id))",
            "CREATE TABLE IF NOT EXISTS localDatabase.Messages (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " text TEXT, publisher_id INTEGER, friend_id INTEGER, timestamp INTEGER,"
                    + " own_message INTEGER DEFAULT 0, status INTEGER DEFAULT 0, attachment_url TEXT,"
                    + " content_type INTEGER DEFAULT 0, attachment_status INTEGER DEFAULT 0)",
            "CREATE INDEX IF NOT EXISTS localDatabase.messages_friend ON Messages (friend_id, timestamp)",
            "CREATE INDEX IF NOT EXISTS localDatabase.messages_publisher ON Messages (publisher_id, timestamp)",
            "CREATE INDEX IF NOT EXISTS localDatabase.users_uuid ON Users (uuid)",
            "CREATE INDEX IF NOT EXISTS localDatabase.actions_shortcut ON Actions (shortcut_name)"
    };

    /**
     * The application context when one is available, since this manager lives as long as the
     * process.
     */
    private final Context mContext;
    /**
     * One handle serves all threads; the synchronized methods make them take turns on it.
     */
    private final SQLiteDatabase mDatabase;
    /**
     * Column name chosen once from the screen density and passed to every contract that reads or
     * writes thumbnails.
     */
    private final String mResolution;

    /**
     * Opens (creating when missing) databases/mideno.sqlite of the context's app.
     */
    public DatabaseManager(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        File file = mContext.getDatabasePath(DATABASE_NAME);
        // SQLite does not create missing folders, so the databases directory is made before the
        // file is attached.
        if (file.getParentFile() != null && !file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        // A null path gives an in-memory database that only hosts the attached file; anything
        // created in it would be gone once the handle closes.
        mDatabase = SQLiteDatabase.create(null);
        // The path is bound as a parameter instead of spliced into the SQL, so its characters are
        // taken literally. ATTACH creates the file when it does not exist yet.
        mDatabase.execSQL("ATTACH DATABASE ? AS localDatabase", new Object[]{file.getAbsolutePath()});
        // Runs on every open. IF NOT EXISTS makes each statement a no-op for tables and indexes
        // already present, so stored rows survive. In the index statements the schema prefix sits
        // on the index name, and SQLite builds the index on the table of that same schema.
        for (String statement : SCHEMA) {
            mDatabase.execSQL(statement);
        }
        // Read once at construction, so every later call uses the same thumbnail column.
        mResolution = getResolution(mContext.getResources().getDisplayMetrics().densityDpi);
    }

    /**
     * The thumbnail column for a screen density: up to 160 dpi mdpi, then hdpi, xhdpi, xxhdpi,
     * and xxxhdpi above 480.
     */
    private static String getResolution(int densityDpi) {
        // The thresholds are the platform buckets of 160, 240, 320 and 480 dpi, each inclusive:
        // 240 gives hdpi, 241 gives xhdpi, 420 gives xxhdpi and 560 gives xxxhdpi.
        if (densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
            return "thumbnail_mdpi";
        } else if (densityDpi <= DisplayMetrics.DENSITY_HIGH) {
            return "thumbnail_hdpi";
        } else if (densityDpi <= DisplayMetrics.DENSITY_XHIGH) {
            return "thumbnail_xhdpi";
        } else if (densityDpi <= DisplayMetrics.DENSITY_XXHIGH) {
            return "thumbnail_xxhdpi";
        }
        return "thumbnail_xxxhdpi";
    }

    // Users

    /**
     * The user with its skin colour, without clothes; null when absent.
     */
    public synchronized User getUserById(Integer id) {
        // The id is passed through unchanged, and unlike getUserByChannelName no clothes list is
        // loaded.
        return UserContract.getUserById(mDatabase, id);
    }

    /**
     * The user with its skin colour and its stored clothes (an empty list when none); null when
     * absent.
     */
    public synchronized User getUserByChannelName(String channelName) {
        User user = UserContract.getUserByChannelName(mDatabase, channelName);
        if (user != null) {
            // getClothes is synchronized on this same manager; the lock is reentrant, so calling
            // it while the lock is already held does not block.
            user.setUserClothes(getClothes(user));
        }
        return user;
    }

    /**
     * Every stored user except the logged-in one, or null when there are none.
     */
    public synchronized List<User> getUsers() {
        // The logged-in id is read on every call, so a user who logs in later is excluded without
        // rebuilding the manager.
        Integer loggedInUserId = SharedPreferencesManager.getInstance(mContext).getLoggedInUserId();
        // -1 is passed when nobody is logged in, so the contract always receives an int.
        return UserContract.getAllExceptCurrent(mDatabase, loggedInUserId != null ? loggedInUserId : -1);
    }

    /**
     * Stores the user; with withClothes also replaces its clothes by getUserClothes() (or
     * getClothIds() when that is empty). Database errors of the user row reach the caller.
     */
    public synchronized void insertOrUpdateUser(User user, boolean withClothes) throws SQLiteException {
        // The user row is written first; an exception here skips the clothes step entirely.
        UserContract.insertOrUpdate(mDatabase, user);
        // A null user still reaches UserContract.insertOrUpdate, but the clothes step is skipped
        // for it.
        if (withClothes && user != null) {
            UserClothContract.replaceUserClothes(mDatabase, user);
        }
    }

    /**
     * insertOrUpdateUser for each user, in one transaction.
     */
    public synchronized void insertOrUpdateUsers(List<User> users, boolean withClothes) throws SQLiteException {
        // A null list is a no-op and opens no transaction.
        if (users == null) {
            return;
        }
        // One transaction wraps all rows, so an exception from any user leaves none of them stored
        // and the rows share a single commit.
        mDatabase.beginTransaction();
        try {
            for (User user : users) {
                insertOrUpdateUser(user, withClothes);
            }
            // Success is marked only after the whole loop. endTransaction in finally then commits,
            // or rolls back if an exception skipped this line.
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
    }

    /**
     * The user's released clothes with their categories, or an empty list.
     */
    public synchronized List<Cloth> getClothes(User user) {
        // Works in two steps: the join table gives the user's cloth entries, then ClothContract
        // resolves them into clothes with categories, using the density's thumbnail column.
        List<Cloth> clothes = ClothContract.getClothesForUser(mDatabase, UserClothContract.getAll(mDatabase, user), mResolution);
        // Callers can iterate the result without a null check.
        return clothes != null ? clothes : new ArrayList<Cloth>();
    }

    /**
     * Removes all users and messages (logout).
     */
    public synchronized void removeAllData() {
        // Only these two contracts are cleared; clothes, actions, categories, skin colours and
        // skeletons stay stored.
        UserContract.removeAllData(mDatabase);
        MessageContract.removeAllData(mDatabase);
    }

    // Clothes and categories

    /**
     * The released, downloaded clothes with these ids, or an empty list.
     */
    public synchronized List<Cloth> getClothesByIds(Collection<String> ids) {
        // A null answer from the contract becomes an empty list, as in getActionsByIds.
        List<Cloth> clothes = ClothContract.getClothesByIdsWithPrice(mDatabase, ids, mResolution);
        return clothes != null ? clothes : new ArrayList<Cloth>();
    }

    public synchronized List<Cloth> getClothesToDownload() {
        // The contract's result, null included, is passed on unchanged.
        return ClothContract.getAllToDownload(mDatabase, mResolution);
    }

    public synchronized void insertOrUpdateCloth(Cloth cloth) {
        ClothContract.insertOrUpdateCloth(mDatabase, cloth, mResolution);
    }

    public synchronized void updateCloth(Cloth cloth) {
        ClothContract.update(mDatabase, cloth, mResolution);
    }

    public synchronized void insertOrUpdateClothes(List<Cloth> clothes) {
        ClothContract.insertOrUpdateList(mDatabase, clothes, mResolution);
    }

    /**
     * A downloaded cloth with its category, looked up by file name or else by id text; null when
     * absent.
     */
    public synchronized Cloth getClothByIdFileName(String key, boolean byFileName) {
        return ClothContract.getClothWithCategoryByIdFileName(mDatabase, key, byFileName, mResolution);
    }

    public synchronized List<Cloth> getClothesByCategory(ClothCategory category) {
        // Same query as getFeaturedClothesByCategory; the two differ only in the final flag, which
        // is false here.
        return ClothContract.getClothesByCategoryWithPrice(mDatabase, category, mResolution, false);
    }

    public synchronized List<Cloth> getFeaturedClothesByCategory(ClothCategory category) {
        return ClothContract.getClothesByCategoryWithPrice(mDatabase, category, mResolution, true);
    }

    /**
     * genderIndex is passed as is, to be matched against the gender column of ClothesCategories.
     */
    public synchronized List<ClothCategory> getClothCategoriesByGender(int genderIndex) {
        return ClothCategoryContract.getAllByGender(mDatabase, genderIndex, mResolution);
    }

    public synchronized void insertOrUpdateClothCategories(List<ClothCategory> categories) {
        ClothCategoryContract.insertOrUpdateCategories(mDatabase, categories, mResolution);
    }

    // Actions and categories

    /**
     * The released, downloaded actions with these ids, or an empty list.
     */
    public synchronized List<Action> getActionsByIds(Collection<String> ids) {
        List<Action> actions = ActionContract.getActionsByIdsWithPrice(mDatabase, ids, mResolution);
        // Callers can iterate the result without a null check.
        return actions != null ? actions : new ArrayList<Action>();
    }

    public synchronized Action getActionByShortcutName(String shortcutName) {
        // The actions_shortcut index in SCHEMA covers this lookup by shortcut_name.
        return ActionContract.getActionByShortcutName(mDatabase, shortcutName, mResolution);
    }

    public synchronized List<Action> getActionsToDownload() {
        return ActionContract.getActionsToDownload(mDatabase, mResolution);
    }

    public synchronized void insertOrUpdateAction(Action action) {
        ActionContract.insertOrUpdateAction(mDatabase, action, mResolution);
    }

    public synchronized void updateAction(Action action) {
        ActionContract.update(mDatabase, action, mResolution);
    }

    public synchronized void insertOrUpdateActions(List<Action> actions) {
        ActionContract.insertOrUpdateList(mDatabase, actions, mResolution);
    }

    public synchronized void insertOrUpdateActionCategories(List<ActionCategory> categories) {
        // ActionCategories has no thumbnail columns in SCHEMA, so no density column is passed.
        ActionCategoryContract.insertOrUpdateList(mDatabase, categories);
    }

    /**
     * All action categories by order, or null when there are none.
     */
    public synchronized List<ActionCategory> getActionCategories() {
        // MideNoApplication.getActions treats a null answer here as no categories.
        return ActionCategoryContract.getAll(mDatabase);
    }

    /**
     * The featured shop actions of all categories, or null.
     */
    public synchronized List<Action> getFeaturedActions() {
        // MideNoApplication.getActions places this list under its own first category, next to the
        // per-category lists of getActionsByCategory.
        return ActionContract.getAllFeaturedWithPrice(mDatabase, mResolution);
    }

    /**
     * The shop actions of one category that are not featured, or null.
     */
    public synchronized List<Action> getActionsByCategory(ActionCategory category) {
        return ActionContract.getActionsNotFeaturedByCategoryWithPrice(mDatabase, category, mResolution);
    }

    // Skin colours and skeleton

    public synchronized List<SkinColor> getSkinColors() {
        // SkinColors and Skeleton have no thumbnail columns in SCHEMA, so these calls take no
        // density column.
        return SkinColorContract.getAll(mDatabase);
    }

    public synchronized SkinColor getSkinColorById(int id) {
        return SkinColorContract.getById(mDatabase, id);
    }

    public synchronized SkinColor getSkinColorByShortId(int shortId) {
        return SkinColorContract.getByShortId(mDatabase, shortId);
    }

    public synchronized void insertOrUpdateSkinColors(List<SkinColor> skinColors) {
        SkinColorContract.insertOrUpdateList(mDatabase, skinColors);
    }

    public synchronized void insertOrUpdateSkeleton(Skeleton skeleton) {
        SkeletonContract.insertOrUpdateSkeleton(mDatabase, skeleton);
    }

    public synchronized List<Skeleton> getSkeletonsToDownload() {
        return SkeletonContract.getSkeletonsToDownload(mDatabase);
    }

    public synchronized void setSkeletonDownloaded(Skeleton skeleton) {
        SkeletonContract.setDownloaded(mDatabase, skeleton);
    }

    public synchronized void resetDownloadedSkeletons() {
        SkeletonContract.resetDownloaded(mDatabase);
    }

    // Messages

    public synchronized void insertOrUpdateMessage(Message message) {
        MessageContract.insertOrUpdate(mDatabase, message, true);
    }

    /**
     * The stored copy of the message, or null after storing it.
     */
    public synchronized Message insertOrGetMessage(Message message) {
        // A non-null result lets a caller tell a duplicate, returned as the stored copy, from a
        // new message, returned as null.
        return MessageContract.insertOrIgnoreMessage(mDatabase, message);
    }

    public synchronized void insertOrUpdateMessages(List<Message> messages) {
        MessageContract.insertOrUpdateList(mDatabase, messages);
    }

    /**
     * Up to 300 messages with the partner, newest first, after offset; null when none.
     */
    public synchronized List<Message> getMessagesByChatPartnerIdWithOffset(String partnerId, int offset) {
        // The messages_friend and messages_publisher indexes, both keyed with timestamp, back
        // lookups by partner in time order.
        return MessageContract.getMessagesByChatPartnerIdWithOffset(mDatabase, partnerId, offset);
    }
}
