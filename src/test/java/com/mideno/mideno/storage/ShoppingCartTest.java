/*
 * Checks the cart manager. A new ShoppingCartAndDefaultClothesDataManager loads the items stored
 * in preferences on a background thread, and it keeps the clothes when the stored actions are no
 * longer in the database. Each item must be held once when a bulk add and single adds overlap, and
 * download notices must reach only the registered observers. setUp resets preferences and fills
 * the shared database with the catalogue and one downloaded action, wave with id 20, for the
 * restore to find.
 */
package com.mideno.mideno.storage;

import com.mideno.mideno.model.Action;
import com.mideno.mideno.model.Cloth;
import com.mideno.mideno.model.base.ShopItem;
import com.mideno.mideno.storage.nonpersistent.MideNoApplication;
import com.mideno.mideno.storage.nonpersistent.ShoppingCartAndDefaultClothesDataManager;
import com.mideno.mideno.storage.persistent.DatabaseManager;
import com.mideno.mideno.storage.persistent.SharedPreferencesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The cart kept across restarts in preferences, and the shop tabs told about finished downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class ShoppingCartTest {

    private SharedPreferencesManager mPrefs;
    private DatabaseManager mDb;

    @Before
    public void setUp() throws Exception {
        mPrefs = Prefs.reset();
        // The static database manager the application created at start; the stored cart is
        // resolved against what is put in it here.
        mDb = MideNoApplication.sDatabaseManager;
        DatabaseManagerTest.storeCatalogue(mDb);
        DatabaseManagerTest.storeDownloadedActions(mDb, DatabaseManagerTest.action(20, "wave", 1, false));
    }

    /**
     * Polls every 50 ms, for at most 100 rounds or about five seconds, until the cart reaches the
     * expected count. It then waits 100 ms more, so an item beyond that count would still show up
     * in the size asserts.
     */
    private static List<ShopItem> restoredCart(int expectedSize) throws InterruptedException {
        ShoppingCartAndDefaultClothesDataManager cart =
                new ShoppingCartAndDefaultClothesDataManager(RuntimeEnvironment.getApplication());
        // The restore runs on its own thread.
        for (int i = 0; i < 100 && cart.getCartList().size() < expectedSize; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(100);
        return cart.getCartList();
    }

    @Test
    public void cartIsRestoredFromPreferences() throws Exception {
        List<ShopItem> cart = new ArrayList<>();
        cart.add(mDb.getActionByShortcutName("wave"));
        cart.add(mDb.getClothByIdFileName("11", false));
        // An action is stored before a cloth; the asserts check both the order and that each item
        // comes back as its own type.
        mPrefs.storeCartItems(cart);

        List<ShopItem> restored = restoredCart(2);

        assertEquals(2, restored.size());
        assertTrue(restored.get(0) instanceof Action);
        assertEquals(Integer.valueOf(20), restored.get(0).getId());
        assertTrue(restored.get(1) instanceof Cloth);
        assertEquals(Integer.valueOf(11), restored.get(1).getId());
    }

    @Test
    public void clothesAreRestoredWhenTheStoredActionsAreGone() throws Exception {
        // Id 99 is not in the database, so the restore cannot resolve the action and is expected
        // to keep only the cloth with id 10.
        Action removed = DatabaseManagerTest.action(99, "gone", 1, false);
        mPrefs.storeCartItems(Arrays.<ShopItem>asList(removed, mDb.getClothByIdFileName("10", false)));

        List<ShopItem> restored = restoredCart(1);

        assertEquals(1, restored.size());
        assertEquals(Integer.valueOf(10), restored.get(0).getId());
    }

    @Test
    public void itemsAddedWhileTheRestoreAddsAreEachInTheCartOnce() throws Exception {
        // 2000 distinct actions, ids 1000 to 2999, make the bulk add long enough to overlap with
        // the single adds on this thread.
        final List<Action> saved = new ArrayList<>();
        for (int id = 1000; id < 3000; id++) {
            saved.add(DatabaseManagerTest.action(id, "a" + id, 1, false));
        }
        final ShoppingCartAndDefaultClothesDataManager cart =
                new ShoppingCartAndDefaultClothesDataManager(RuntimeEnvironment.getApplication());
        Thread restore = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each item is added twice, once here and once by the loop below, so the final
                // size equals saved.size only if repeats are dropped and no add is lost.
                cart.addItemsToCart(saved);
            }
        });
        restore.start();
        for (Action action : saved) {
            cart.addItemToCart(action);
        }
        // The join comes before the check, so every add from the other thread is complete.
        restore.join();

        assertEquals(saved.size(), cart.getCartList().size());
    }

    @Test
    public void finishedDownloadsReachTheShopTabs() {
        final List<Object> received = new ArrayList<>();
        Observer tab = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                received.add(data);
            }
        };
        MideNoApplication.sDataManager.addObserver(tab);
        // The asserts run without waiting, so the observer is called on this thread during the
        // notify call.
        MideNoApplication.sDataManager.notifyThatFilesHaveDownloaded("animations");
        // The observer is removed before the second notice, so only "animations" is expected; the
        // absence of "clothes" shows that removal stops delivery.
        MideNoApplication.sDataManager.deleteObserver(tab);
        MideNoApplication.sDataManager.notifyThatFilesHaveDownloaded("clothes");

        assertEquals(Arrays.<Object>asList("animations"), received);
    }
}
