/*
 * Keeps the app's small persistent state in one private SharedPreferences file: the login identity
 * and token, registration data, settings toggles, history and asset update timestamps, cart
 * contents, first-time-experience counters and the coin balance. Callers reach it through
 * getInstance, which creates one shared manager on the first call; every method after that reads
 * or writes the static preference handle. Writes go through an editor and apply(), so later reads
 * in the same process see the new value at once while the disk write happens in the background.
 * Coins are the only value stored encrypted, under a key that includes the logged-in user id.
 */
package com.mideno.mideno.storage.persistent;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.mideno.mideno.model.Action;
import com.mideno.mideno.model.base.ShopItem;
import com.mideno.mideno.service.AssetDownloadService;
import com.mideno.mideno.utils.EncryptionUtils;
import com.mideno.mideno.utils.ListUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class SharedPreferencesManager {

    // member variables
    private static SharedPreferencesManager mSharedInstance;

    /**
     * Static and set only in the constructor, so it is null until getInstance has run once; every
     * instance method depends on that.
     */
    private static SharedPreferences mSharedPref;

    /**
     * Millisecond epoch value of the bundled database, used as the fallback asset timestamp when
     * no download date has been stored.
     */
    public static final long BUNDLE_TIMESTAMP_PRODUCTION = 1437391422800L;
    public static final long BUNDLE_TIMESTAMP_STAGING = 1437391422800L;

    /**
     * Timestamp of database
     *
     * @return the timestamp of the bundled database
     */
    public static long getDatabaseTimestamp() {
        // Always returns the production constant; both bundle constants hold the same value.
        return BUNDLE_TIMESTAMP_PRODUCTION;
    }


    /**
     * Name of the preferences file; changing it would orphan every value already stored on
     * devices.
     */
    private static final String PREFS_NAME = "MideNo";
    private static final String PROPERTY_REG_ID = "registrationId";
    private static final String PROPERTY_APP_VERSION = "appVersion";


    /**
     * Each asset type handled by getUpdateAssetsTimeStamp and storeUpdateAssetsDate has its own
     * key here.
     */
    private static final String UPDATE_ASSETS_DATE_ACTIONS = "updateAssetsDateActions";
    private static final String UPDATE_ASSETS_DATE_ACTION_CATEGORIES = "updateAssetsDateActionCategories";
    private static final String UPDATE_ASSETS_DATE_CLOTHES = "updateAssetsDateClothes";
    private static final String UPDATE_ASSETS_DATE_CLOTH_CATEGORIES = "updateAssetsDateClothCategories";

    private static final String UPDATE_INFO_LAST_CHECK_DATE = "lastUpdateInfoCheckDate";
    private static final String UPDATE_ASSETS_DATE_SKELETON = "updateAssetsDateSkeleton";
    private static final String UPDATE_ASSETS_DATE_SKIN_COLORS = "updateAssetsDateSkinColors";

    private static final String LAST_HISTORY_DATE = "lastHistoryRequestDate";
    private static final String USER_TOKEN = "userToken";
    private static final String SHOW_FRIENDS_FTE = "showFirstTimeExperience";
    private static final String LOGGED_IN_USER_ID = "loggedInUserId";

    /**
     * Used only as a prefix: the real key is this string followed by the logged-in user id, so -1
     * gives "userCoins-1" when nobody is logged in.
     */
    private static final String USER_COINS = "userCoins";
    /**
     * Holds a JSON array string of coin package ids that are still waiting to be synced.
     */
    private static final String UNSYNCED_USER_COINS = "unSyncedUserCoinPackageIds";

    private static final String MIME_BOT_MSG_COUNT = "mimeBotMessageCount";
    private static final String LAST_VISIBLE_FTE_MESSAGE = "last_visible_fte_message";
    private static final String FTE_VISIBILITY_COUNT = "fte_visibility_count";

    private static final String SOUND_ENABLED = "settings_sound_enabled";
    private static final String ASSET_UNZIP_STATE = "assetUnzipState";
    private static final String CONTENT_PUSH_NOTIFICATIONS = "settings_content_push_notifications_enabled";

    private static final String NOTIFICATION_SOUND_ENABLED = "settings_notification_sound_enabled";
    private static final String NOTIFICATION_VIBRATION_ENABLED = "settings_notification_vibration_enabled";
    private static final String SAVE_PHOTOS = "settings_save_photos";

    private static final String USER_PURCHASED_ACTIONS = "user_purchased_actions";
    private static final String USER_PURCHASED_CLOTHES = "user_purchased_clothes";


    /**
     * Synchronized so that two threads calling at once cannot both see null and build two
     * managers. Only the first context passed is used.
     */
    public static synchronized SharedPreferencesManager getInstance(Context context) {
        if(mSharedInstance == null) {
            mSharedInstance = new SharedPreferencesManager(context);
        }

        return mSharedInstance;
    }

    /**
     * Private so that instances come only from getInstance; MODE_PRIVATE limits the file to this
     * app.
     */
    private SharedPreferencesManager(Context ctx) {
        mSharedPref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }


    /**
     * The Integer is unboxed for putInt, so a null userId throws instead of being stored.
     */
    public void storeLoggedInUserId(Integer userId) {
        final SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putInt(LOGGED_IN_USER_ID, userId);
        editor.apply();
    }

    /**
     * Returns -1 when no user id has been stored, and that value then also shapes the coin key.
     */
    public Integer getLoggedInUserId() {
        return mSharedPref.getInt(LOGGED_IN_USER_ID, -1);
    }

    /**
     * Clears the per-user values in one editor commit. Settings, registration data, asset update
     * dates, unsynced package ids and the bot message count survive a reset.
     */
    public void resetSharedPreferences() {
        final SharedPreferences.Editor editor = mSharedPref.edit();
        editor.remove(LOGGED_IN_USER_ID);
        editor.remove(LAST_HISTORY_DATE);
        editor.remove(UPDATE_INFO_LAST_CHECK_DATE);
        editor.remove(USER_TOKEN);
        editor.remove(USER_PURCHASED_ACTIONS);
        editor.remove(USER_PURCHASED_CLOTHES);

        // todo: still leaving this because the value is obtained using the loggedinID as part of the key that is retrieved. if the id has changed, we won't have access to it.
        editor.remove(USER_COINS);
        editor.remove(FTE_VISIBILITY_COUNT);
        editor.remove(LAST_VISIBLE_FTE_MESSAGE);
        editor.remove(SHOW_FRIENDS_FTE);
        editor.apply();
    }

    /**
     * Gets the stored registration id, if there is one.
     *
     * @return registration id, or empty string if none is stored.
     */
    public String getRegistrationId() {
        return mSharedPref.getString(PROPERTY_REG_ID, "");
    }


    /**
     * @return the app version stored with the registration id, or {@code Integer.MIN_VALUE} if none is stored.
     */
    public int getAppVersion() {
        return mSharedPref.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
    }


    /**
     * Stores the registration id and app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param regId registration id
     */
    public void storeRegistrationIdWithAppVersion(String regId, int appVersion) {
        final SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.apply();
    }


    public void setHistoryRequested(long historyEndDate) {
        final SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putLong(LAST_HISTORY_DATE, historyEndDate);
        editor.apply();
    }

    public long getLastHistoryRequestDate() {
        long lastHistDate = mSharedPref.getLong(LAST_HISTORY_DATE, 0);

        // if history was never requested, start from the current time and store it
        if(lastHistDate == 0) {
            // The stored value is the current millisecond time multiplied by 10000, so callers get
            // it in that scale and not as plain milliseconds. It is written back so that later
            // calls return the same start point.
            lastHistDate = System.currentTimeMillis() * 10000;
            setHistoryRequested(lastHistDate);
        }

        return lastHistDate;
    }

    /**
     * Records the current time in milliseconds; getLastUpdateInfoRequestDate returns 0 until this
     * has been called once.
     */
    public void setUpdateInfoRequested() {
        final SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putLong(UPDATE_INFO_LAST_CHECK_DATE, System.currentTimeMillis());
        editor.apply();
    }

    public long getLastUpdateInfoRequestDate() {
        return mSharedPref.getLong(UPDATE_INFO_LAST_CHECK_DATE, 0);
    }


    public void setSoundEnabled(boolean enable) {
        final SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putBoolean(SOUND_ENABLED, enable);
        editor.apply();
    }

    public boolean getSoundEnabled() {
        // The sound, push, notification sound, vibration and save-photo toggles all read as true
        // until the user turns them off.
        return mSharedPref.getBoolean(SOUND_ENABLED, true);
    }


    public void setAssetUnzipSuccess(boolean state) {
        final SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putBoolean(ASSET_UNZIP_STATE, state);
        editor.apply();
    }

    /**
     * Reads false until a successful unzip is recorded, so a fresh install counts as not unpacked.
     */
    public boolean isAssetUnzipSuccess() {
        return mSharedPref.getBoolean(ASSET_UNZIP_STATE, false);
    }



    public boolean getContentPushEnabled() {
        return mSharedPref.getBoolean(CONTENT_PUSH_NOTIFICATIONS, true);
    }

    public void setContentPushEnabled(boolean enabled) {
        final SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putBoolean(CONTENT_PUSH_NOTIFICATIONS, enabled);
        editor.apply();
    }


    public void setNotificationSoundEnabled(boolean enable) {
        final SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putBoolean(NOTIFICATION_SOUND_ENABLED, enable);
        editor.apply();
    }
    public boolean getNotificationSoundEnabled() {
        return mSharedPref.getBoolean(NOTIFICATION_SOUND_ENABLED, true);
    }



    public void setNotificationVibrationEnabled(boolean enable) {
        final SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putBoolean(NOTIFICATION_VIBRATION_ENABLED, enable);
        editor.apply();
    }

    public boolean getNotificationVibrationEnabled() {
        return mSharedPref.getBoolean(NOTIFICATION_VIBRATION_ENABLED, true);
    }

    public boolean getSavePhotos() {
        return mSharedPref.getBoolean(SAVE_PHOTOS, true);
    }

    public void setSavePhotos(boolean canSave) {
        final SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putBoolean(SAVE_PHOTOS, canSave);
        editor.apply();
    }


    public int getUserCoins() {
        // coins are stored encrypted under a key that includes the logged in user id

        String dcryptCoins = null;
        // Each pass re-reads the stored string, decrypts it and parses it. An exception at any of
        // these steps is printed and the whole read is tried again, for at most 15 attempts in
        // total.
        for (int i = 0; i < 15; ++i) {
            try {
                dcryptCoins = mSharedPref.getString(USER_COINS + getLoggedInUserId(), null);
                dcryptCoins = EncryptionUtils.decrypt(dcryptCoins);
                int coins = Integer.parseInt(dcryptCoins);
                return coins;
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // the coins could not be read
        return -1;
    }

    public void setUserCoins(int newCoins) {
        final SharedPreferences.Editor editor = mSharedPref.edit();
        String encryptCoins = null;
        // Encryption is retried until it gives a non-empty string or 15 attempts have run.
        for (int i = 0; i < 15 && TextUtils.isEmpty(encryptCoins); ++i) {
            try {
                encryptCoins = EncryptionUtils.encrypt(Integer.toString(newCoins));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        // When every attempt threw, the result stays null and the previous stored balance is left
        // as it was.
        if(encryptCoins != null) {
            editor.putString(USER_COINS + getLoggedInUserId(), encryptCoins);
            editor.apply();
        }
    }

    /**
     * Returns null when the key has never been written, and an empty list when the stored array is
     * empty; addUnSyncedPackageId handles both cases.
     */
    public List<Integer> getUnSyncedCoinPackageIds() {
        ArrayList<Integer> ids = null;

        if(mSharedPref.contains(UNSYNCED_USER_COINS)) {
            // the pending package ids are stored as a JSON array
            ids = new ArrayList<>();

            String unSyncPackages = mSharedPref.getString(UNSYNCED_USER_COINS, "[]");
            try {
                JSONArray packages = new JSONArray(unSyncPackages);
                for (int i = 0; i < packages.length(); ++i) {
                    // optInt gives 0 for an element that is not a number. A parse error stops the
                    // loop and returns whatever ids were added before it.
                    ids.add(packages.optInt(i));
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return ids;
    }

    /**
     * Rewrites the whole array with the new id appended; duplicates are kept. For example, a
     * stored "[3,7]" plus 9 gives "[3,7,9]". The removal and the put are two separate applies, and
     * the put comes last, so the new array is the value that stays.
     */
    public void addUnSyncedPackageId(int packageId) {
        List<Integer> ids = getUnSyncedCoinPackageIds();
        if(ids == null) {
            ids = new ArrayList<>();
        }

        // remove the stored list from shared prefs, the in memory list is kept
        removeUnSyncedPackageIds();

        // add
        ids.add(packageId);

        // The array is rebuilt from the in-memory list because the stored copy has just been
        // removed.
        JSONArray array = new JSONArray();
        for (Integer id : ids) {
            array.put(id);
        }

        final SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString(UNSYNCED_USER_COINS, array.toString());
        editor.apply();
    }

    public void removeUnSyncedPackageIds() {
        final SharedPreferences.Editor editor = mSharedPref.edit();
        editor.remove(UNSYNCED_USER_COINS);
        editor.apply();
    }


    public void storeCartItems(List<ShopItem> cartList) {
        final SharedPreferences.Editor editor = mSharedPref.edit();

        /*
        a null or empty cart clears both the stored actions and clothes
         */

        Set<String> actions = new HashSet<>();
        Set<String> clothes = new HashSet<>();

        // Each item that is an Action goes into the action set and every other ShopItem goes into
        // the clothes set. Ids are kept as strings in sets, so a repeated id is stored once; a
        // cart of Action 4, Action 4 and a cloth item 9 stores {"4"} and {"9"}.
        if(!ListUtils.isEmpty(cartList)) {
            for (ShopItem item :  cartList) {
                if(item instanceof Action) {
                    actions.add(String.valueOf(item.getId()));
                } else {
                    clothes.add(String.valueOf(item.getId()));
                }
            }
        }

        // always put, even if there are no items in the cart
        editor.putStringSet(USER_PURCHASED_ACTIONS, actions);
        editor.putStringSet(USER_PURCHASED_CLOTHES, clothes);
        editor.apply();
    }

    // returns the list of purchased action ids, or null if there was never any stored
    public Set<String> getCartActionIds() {
        // A null result means nothing was ever stored, while an empty set means an empty cart was
        // stored.
        return mSharedPref.getStringSet(USER_PURCHASED_ACTIONS, null);
    }

    // returns the list of purchased cloth ids, or null if there was never any stored
    public Set<String> getCartClothIds() {
        return mSharedPref.getStringSet(USER_PURCHASED_CLOTHES, null);
    }


    public int getLastVisibleFteChatMessage() {
        return mSharedPref.getInt(LAST_VISIBLE_FTE_MESSAGE, -1);
    }
    public void setLastVisibleFteMessage(int itemID) {
        final SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putInt(LAST_VISIBLE_FTE_MESSAGE, itemID);
        editor.apply();
    }

    public int getFteMessageVisibilityCount() {
        return mSharedPref.getInt(FTE_VISIBILITY_COUNT, 0);
    }

    /**
     * Read-then-write increment with a default of 0, so the first call stores 1.
     */
    public void incFteMessageVisibilityCount() {
        final SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putInt(FTE_VISIBILITY_COUNT, getFteMessageVisibilityCount() + 1);
        editor.apply();
    }

    public boolean showFriendsFte() {
        return mSharedPref.getBoolean(SHOW_FRIENDS_FTE, true);
    }

    public void setShowFriendsFte(boolean showFte) {
        final SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putBoolean(SHOW_FRIENDS_FTE, showFte);
        editor.apply();
    }


    /**
     * Starts from 2 when nothing is stored, the same default that incMimeBotMessageCount uses.
     */
    public Integer getMimeBotMessageCount() {
        return mSharedPref.getInt(MIME_BOT_MSG_COUNT, 2);
    }

    /**
     * The first call stores 3, because the missing value is read as 2.
     */
    public void incMimeBotMessageCount() {
        final SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putInt(MIME_BOT_MSG_COUNT, mSharedPref.getInt(MIME_BOT_MSG_COUNT, 2) + 1);
        editor.apply();
    }


    public void storeUserToken(String token) {
        final SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString(USER_TOKEN, token);
        editor.apply();
    }

    /**
     * Returns an empty string, not null, when no token has been stored or after a reset.
     */
    public String getUserToken() {
        return mSharedPref.getString(USER_TOKEN, "");
    }


    /**
     * For each known asset type, returns the stored download date, or the bundled database
     * timestamp if none has been saved yet. An unknown type also gets the bundled timestamp.
     */
    public long getUpdateAssetsTimeStamp(int type) {

        long time = 0l;

        switch (type) {
            case AssetDownloadService.TYPE_ACTION:
                time = mSharedPref.getLong(UPDATE_ASSETS_DATE_ACTIONS, getDatabaseTimestamp());
                break;
            case AssetDownloadService.TYPE_CLOTH:
                time = mSharedPref.getLong(UPDATE_ASSETS_DATE_CLOTHES, getDatabaseTimestamp());
                break;
            case AssetDownloadService.TYPE_SKELETON:
                time = mSharedPref.getLong(UPDATE_ASSETS_DATE_SKELETON, getDatabaseTimestamp());
                break;
            case AssetDownloadService.TYPE_ACTION_CATEGORIES:
                time = mSharedPref.getLong(UPDATE_ASSETS_DATE_ACTION_CATEGORIES, getDatabaseTimestamp());
                break;
            case AssetDownloadService.TYPE_CLOTH_CATEGORIES:
                time = mSharedPref.getLong(UPDATE_ASSETS_DATE_CLOTH_CATEGORIES, getDatabaseTimestamp());
                break;
            case AssetDownloadService.TYPE_SKIN_COLORS:
                time = mSharedPref.getLong(UPDATE_ASSETS_DATE_SKIN_COLORS, getDatabaseTimestamp());
                break;
            default:
                // default to the compiled timestamp
                time = getDatabaseTimestamp();
                break;
        }

        return time;
    }



    /**
     * Saves the zip date under the key for the given type. An unknown type matches no case, so
     * nothing is written and the apply below commits an empty edit.
     */
    public void storeUpdateAssetsDate(int type, long zipDate) {
        final SharedPreferences.Editor editor = mSharedPref.edit();

        switch (type) {
            case AssetDownloadService.TYPE_ACTION:
                editor.putLong(UPDATE_ASSETS_DATE_ACTIONS, zipDate);
                break;
            case AssetDownloadService.TYPE_CLOTH:
                editor.putLong(UPDATE_ASSETS_DATE_CLOTHES, zipDate);
                break;
            case AssetDownloadService.TYPE_SKELETON:
                editor.putLong(UPDATE_ASSETS_DATE_SKELETON, zipDate);
                break;
            case AssetDownloadService.TYPE_ACTION_CATEGORIES:
                editor.putLong(UPDATE_ASSETS_DATE_ACTION_CATEGORIES, zipDate);
                break;
            case AssetDownloadService.TYPE_CLOTH_CATEGORIES:
                editor.putLong(UPDATE_ASSETS_DATE_CLOTH_CATEGORIES, zipDate);
                break;
            case AssetDownloadService.TYPE_SKIN_COLORS:
                editor.putLong(UPDATE_ASSETS_DATE_SKIN_COLORS, zipDate);
                break;
        }

        editor.apply();
    }
}
