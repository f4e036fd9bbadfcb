/*
 * Application subclass whose onCreate runs before any screen or service and fills the static
 * fields the rest of the app reads. These are the log file, the preferences and token, the request
 * queue, analytics, the database, the cart manager, the cut-off height and a contacts watcher.
 * Static helpers then share this state: log appends to a file, updateToken keeps the token in
 * memory and in the preferences, and getActions loads the shop map on a worker thread that
 * updateAction later edits in place. getActions, updateAction and log all lock on the class.
 */
package com.mideno.mideno.storage.nonpersistent;

import android.app.Application;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import com.flurry.android.FlurryAgent;
import com.gameanalytics.android.GameAnalytics;
import com.mideno.mideno.config.FlurryManager;
import com.mideno.mideno.config.GameAnalyticsManager;
import com.mideno.mideno.model.Action;
import com.mideno.mideno.model.ActionCategory;
import com.mideno.mideno.rest.VolleyRequestManager;
import com.mideno.mideno.storage.persistent.DatabaseManager;
import com.mideno.mideno.storage.persistent.SharedPreferencesManager;
import com.mideno.mideno.ui.listeners.OnActionsRetrievedListener;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The application: sets up the request queue, the database, the cart and the analytics before
 * any screen or service runs, and holds the state they share.
 */
public class MideNoApplication extends Application {

    private static final String LOG_FILE_NAME = "mideno.log";
    private static final String DIR_ANDROID_DATA = "/Android/data/";

    /**
     * Created in onCreate and null before it; getActions reads it from a worker thread.
     */
    public static DatabaseManager sDatabaseManager;
    public static ShoppingCartAndDefaultClothesDataManager sDataManager;

    /**
     * Phone number to the verification code sent to it.
     */
    public static Map<String, Integer> sSmsVerificationCodes = new HashMap<>();

    /**
     * Set when the device contacts change, so the next friends sync reads the address book again.
     */
    public static volatile boolean sAddressBookChanged;

    private static String sUserToken;
    private static File sLogFile;
    private static int sCutOffHeight;
    /**
     * The last map built by getActions, null until the first load finishes. It is written and read
     * under the class lock.
     */
    private static TreeMap<ActionCategory, List<Action>> sActions;
    private static SharedPreferencesManager sPreferences;

    @Override
    public void onCreate() {
        super.onCreate();

        // The log lives in the app's folder on external storage. Only the path is built here; the
        // folder is made on the first write.
        String appDir = Environment.getExternalStorageDirectory() + DIR_ANDROID_DATA + getPackageName();
        sLogFile = new File(appDir, LOG_FILE_NAME);
        // The preferences are loaded before the token is read from them and before updateToken can
        // write through them.
        sPreferences = SharedPreferencesManager.getInstance(this);
        sUserToken = sPreferences.getUserToken();

        VolleyRequestManager.initialize(this);
        FlurryAgent.init(this, FlurryManager.FLURRY_KEY_PROD);
        GameAnalytics.initialise(this, GameAnalyticsManager.SECRET_KEY_PROD, GameAnalyticsManager.GAME_KEY_PROD);

        // The database must exist before the cart, whose restore thread reads it.
        sDatabaseManager = new DatabaseManager(this);
        sDataManager = new ShoppingCartAndDefaultClothesDataManager(this);

        // Read once at start; getCutOffHeight returns this cached value.
        sCutOffHeight = getNavigationBarHeight();

        try {
            // Passing true for descendants makes the observer fire on changes to any contact row
            // under the contacts URI.
            getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true,
                    new ContentObserver(new Handler(Looper.getMainLooper())) {
                        @Override
                        public void onChange(boolean selfChange) {
                            // The main-looper handler runs this on the main thread, and the field
                            // is volatile so sync threads see the flag.
                            sAddressBookChanged = true;
                        }
                    });
        } catch (SecurityException e) {
            // Registration throws without contacts permission; the app starts anyway and the flag
            // simply never gets set.
            log("Contacts observer not registered: " + e.getMessage());
        }
    }

    /**
     * The height of the system navigation bar, which covers the bottom of the screen-tall
     * animation view; 0 when the system has none.
     */
    private int getNavigationBarHeight() {
        Resources resources = getResources();
        // getIdentifier returns 0 when the platform has no such dimension, and the next line turns
        // that into a height of 0.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * The part at the bottom of the animation view that the screen does not show, in pixels.
     */
    public static int getCutOffHeight() {
        return sCutOffHeight;
    }

    /**
     * Appends a time-stamped line to <external storage>/Android/data/<package>/mideno.log, the
     * file Settings mails with feedback. Does nothing before onCreate; write errors are ignored.
     */
    public static synchronized void log(String message) {
        // sLogFile is set only in onCreate, so calls made earlier are dropped.
        if (sLogFile == null) {
            return;
        }
        File dir = sLogFile.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        FileWriter writer = null;
        try {
            // The file is opened in append mode and closed on every call, so each line reaches the
            // file before the lock is released.
            writer = new FileWriter(sLogFile, true);
            // Locale.US fixes the timestamp format across device locales, and the milliseconds
            // tell apart lines written in the same second.
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                    + " " + message + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Keeps the token sent with every request, in memory and in the preferences. Null clears it.
     */
    public static void updateToken(String token) {
        sUserToken = token;
        if (sPreferences != null) {
            sPreferences.storeUserToken(token);
        }
    }

    public static String getUserToken() {
        return sUserToken;
    }

    /**
     * Reloads the shop actions from the database on a worker thread: the "Featured" category
     * first, then every category in ActionCategory.sKeyComparator order with its actions that are
     * not featured; categories without actions are left out. The map is kept for updateAction and
     * handed to the listener, if any, on that worker thread.
     */
    public static void getActions(final OnActionsRetrievedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Keys are ordered by ActionCategory.sKeyComparator, so iterating the map gives
                // the categories in display order.
                TreeMap<ActionCategory, List<Action>> actions = new TreeMap<>(ActionCategory.sKeyComparator);
                List<ActionCategory> categories = sDatabaseManager.getActionCategories();
                // Starts at 0 so the featured key goes below every category order and below 0. For
                // example, orders 2 and 5 leave featuredOrder at 0 and give the featured key -1;
                // orders -3 and 1 give -3 and a featured key of -4.
                int featuredOrder = 0;
                if (categories != null) {
                    for (ActionCategory category : categories) {
                        featuredOrder = Math.min(featuredOrder, category.getOrder());
                        List<Action> categoryActions = sDatabaseManager.getActionsByCategory(category);
                        // Empty or null results are skipped, so the map holds only categories with
                        // at least one action.
                        if (categoryActions != null && !categoryActions.isEmpty()) {
                            actions.put(category, categoryActions);
                        }
                    }
                }
                List<Action> featured = sDatabaseManager.getFeaturedActions();
                if (featured != null && !featured.isEmpty()) {
                    // This key is built here rather than read from the database; its order alone
                    // places the featured list first.
                    actions.put(new ActionCategory(featuredOrder - 1, ActionCategory.FEATURED), featured);
                }
                // This is the same lock as the static synchronized updateAction, so an edit never
                // runs while the map is being swapped.
                synchronized (MideNoApplication.class) {
                    sActions = actions;
                }
                if (listener != null) {
                    // Called on the worker thread, so a listener that touches views must move to
                    // the main thread itself.
                    listener.onFinish(actions);
                }
            }
        }).start();
    }

    /**
     * Puts the action in place of the equal one (same id) in the kept map, so screens that hold
     * the map show its new state (e.g. purchased).
     */
    public static synchronized void updateAction(Action action) {
        // There is nothing to update before the first getActions completes.
        if (sActions == null || action == null) {
            return;
        }
        for (List<Action> actions : sActions.values()) {
            // indexOf uses the action's equals, so the new object replaces the stored one that
            // matches it. Every list is searched, but only the first match within each list is
            // replaced.
            int index = actions.indexOf(action);
            if (index >= 0) {
                actions.set(index, action);
            }
        }
    }
}
