/*
 * Checks the application object that Robolectric builds from the manifest. Starting it must leave
 * the request queue, the database manager and the cart ready. The session token and the stored
 * token must stay equal, and log lines must land in order in a file under external storage. A
 * contacts change must raise the address-book flag, and getActions must deliver the downloaded
 * actions grouped by category. Each test first resets the preferences singleton through
 * Prefs.reset, so the manager reads the store of the application built for that test.
 */
package com.mideno.mideno.storage;

import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;

import com.mideno.mideno.model.Action;
import com.mideno.mideno.model.ActionCategory;
import com.mideno.mideno.rest.VolleyRequestManager;
import com.mideno.mideno.storage.nonpersistent.MideNoApplication;
import com.mideno.mideno.storage.persistent.DatabaseManager;
import com.mideno.mideno.storage.persistent.SharedPreferencesManager;
import com.mideno.mideno.ui.listeners.OnActionsRetrievedListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The application as Android starts it from the manifest, and the state it keeps for the screens.
 */
@RunWith(RobolectricTestRunner.class)
public class MideNoApplicationTest {

    /**
     * The application Robolectric created for this test; its onCreate has already run once before
     * setUp receives it.
     */
    private MideNoApplication mApp;
    private SharedPreferencesManager mPrefs;

    @Before
    public void setUp() throws Exception {
        // The reset runs before anything reads preferences, so mPrefs and the application share
        // this test's store rather than one left by an earlier test.
        mPrefs = Prefs.reset();
        mApp = (MideNoApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void startSetsUpQueueDatabaseAndCart() {
        // All three are static, so these checks pass only because onCreate ran for this
        // application before the test body.
        assertNotNull(VolleyRequestManager.getRequestQueue());
        assertNotNull(MideNoApplication.sDatabaseManager);
        assertNotNull(MideNoApplication.sDataManager.getCartList());
    }

    @Test
    public void tokenIsKeptInStepWithPreferences() {
        // One call must update both the in-memory token and the stored one, as the two asserts
        // below check.
        MideNoApplication.updateToken("token-1");
        assertEquals("token-1", MideNoApplication.getUserToken());
        assertEquals("token-1", mPrefs.getUserToken());

        // A restart reads the stored token back.
        mPrefs.storeUserToken("token-2");
        // Calling onCreate again acts as a restart: it must replace the token-1 held in memory
        // with token-2 read from preferences.
        mApp.onCreate();
        assertEquals("token-2", MideNoApplication.getUserToken());

        MideNoApplication.updateToken(null);
        // A null token is stored as the empty string, not as null, as this assert pins down.
        assertEquals("", mPrefs.getUserToken());
    }

    @Test
    public void logLinesAreAppendedToTheFileSettingsMails() throws Exception {
        MideNoApplication.log("first line");
        MideNoApplication.log("second line");

        // The path is built from the external storage root and the package name Robolectric runs
        // under.
        File log = new File(Environment.getExternalStorageDirectory(), "Android/data/" + mApp.getPackageName() + "/mideno.log");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.indexOf("first line") < text.indexOf("second line"));
        // Splitting on newline drops a trailing empty piece, so two log calls give exactly two
        // parts; leftover lines or a missing line break between the entries would change the
        // count.
        assertEquals(2, text.split("\n").length);
    }

    @Test
    public void contactsChangeMakesTheNextSyncReadTheAddressBook() {
        // The flag is cleared first, so the assert can only pass through the observer's reaction
        // to the change below.
        MideNoApplication.sAddressBookChanged = false;
        mApp.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        // The change reaches the content observer through the main looper, so the looper is
        // drained before the flag is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MideNoApplication.sAddressBookChanged);
    }

    /**
     * Turns the callback-based getActions into a blocking call: the listener stores the map and
     * releases the latch, and the helper fails if nothing arrives within ten seconds.
     */
    private static TreeMap<ActionCategory, List<Action>> getActions() throws InterruptedException {
        // A list serves as a mutable holder because the anonymous listener can capture only
        // effectively final locals.
        final List<TreeMap<ActionCategory, List<Action>>> result = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        MideNoApplication.getActions(new OnActionsRetrievedListener() {
            @Override
            public void onFinish(TreeMap<ActionCategory, List<Action>> list) {
                result.add(list);
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Only the first delivery is used; the latch counts down once, so later calls of onFinish
        // are not awaited.
        return result.get(0);
    }

    @Test
    public void actionsComeGroupedFeaturedFirstThenByCategoryOrder() throws Exception {
        DatabaseManager db = MideNoApplication.sDatabaseManager;
        // The expected order, Love before Fun, shows that the first argument is the category
        // order: 0 for Love and 2 for Fun, whatever the ids or the insert order.
        ActionCategory fun = new ActionCategory(2, "Fun");
        fun.setId(1);
        ActionCategory love = new ActionCategory(0, "Love");
        love.setId(2);
        // This category gets no downloaded action, and the expected key list shows that it is left
        // out of the map.
        ActionCategory empty = new ActionCategory(1, "Empty");
        empty.setId(3);
        db.insertOrUpdateActionCategories(Arrays.asList(fun, love, empty));
        // The third argument of action is the category id and the fourth the featured flag, so Fun
        // holds wave and dance, with dance featured.
        DatabaseManagerTest.storeDownloadedActions(db,
                DatabaseManagerTest.action(20, "wave", 1, false),
                DatabaseManagerTest.action(21, "hug", 2, false),
                DatabaseManagerTest.action(22, "dance", 1, true),
                DatabaseManagerTest.action(23, "kiss", 2, false));
        // Synced but not downloaded yet: not in the shop.
        db.insertOrUpdateActions(new ArrayList<>(Arrays.asList(DatabaseManagerTest.action(24, "run", 1, false))));

        TreeMap<ActionCategory, List<Action>> actions = getActions();

        List<String> names = new ArrayList<>();
        for (ActionCategory category : actions.keySet()) {
            names.add(category.getName());
        }
        // The featured key comes first. Empty is absent because it has no downloaded action, and
        // run is absent because it was never downloaded.
        assertEquals(Arrays.asList(ActionCategory.FEATURED, "Love", "Fun"), names);
        List<Map.Entry<ActionCategory, List<Action>>> entries = new ArrayList<>(actions.entrySet());
        // Dance is listed under the featured key and not again under Fun, which is why Fun is
        // expected to hold a single action.
        assertEquals("dance", entries.get(0).getValue().get(0).getShortcutName());
        assertEquals(2, entries.get(1).getValue().size());
        assertEquals(1, entries.get(2).getValue().size());
        assertEquals("wave", entries.get(2).getValue().get(0).getShortcutName());

        // A purchase shows in the map the screens hold.
        Action bought = DatabaseManagerTest.action(20, "wave", 1, false);
        bought.setPurchased(true);
        MideNoApplication.updateAction(bought);
        // The entries list was taken before the update and refers to the same lists the map holds,
        // so the change shows here without calling getActions again.
        assertTrue(entries.get(2).getValue().get(0).isPurchased());
        // Love's first action keeps purchased false, so only the action with the matching id is
        // touched.
        assertFalse(entries.get(1).getValue().get(0).isPurchased());
    }
}
