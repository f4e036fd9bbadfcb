/*
 * Shared setup for the shop tests. signIn makes a user whose coin balance matches on the phone and
 * the server. syncContent runs the asset sync and every download it starts until the database
 * holds the expected content, and waitFor is the polling loop both use. All of these run
 * main-looper work on the calling thread, so they belong on the test thread. cloth builds a server
 * JSON entry for adding items partway through a test.
 */
package com.mideno.mideno.shop;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.mideno.mideno.model.User;
import com.mideno.mideno.storage.Prefs;
import com.mideno.mideno.service.AssetDownloadService;
import com.mideno.mideno.service.AssetSyncService;
import com.mideno.mideno.service.SignedInUser;
import com.mideno.mideno.storage.nonpersistent.MideNoApplication;
import com.mideno.mideno.storage.persistent.SharedPreferencesManager;
import com.mideno.stubs.server.MideNoServer;

import org.robolectric.Robolectric;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device state the shop screens start from: a signed-in user with a coin balance known to
 * the phone and the server, and the shop content the app's asset sync fetched from the server.
 */
public final class ShopSession {

    private ShopSession() {
    }

    /**
     * Signs a user of the given gender in and gives them the balance on both sides. The
     * preferences singleton outlives Robolectric's per-test application, so it is pointed at this
     * test's application first, as a fresh process would have it.
     */
    static User signIn(Application app, MideNoServer server, int gender, int coins) throws Exception {
        // Must come before SignedInUser.signIn, which writes preferences through the singleton.
        Prefs.reset();
        User user = SignedInUser.signIn(app, server, "4915120000001", gender, true);
        // The server and the preferences get the same count, so every test starts from agreeing
        // balances.
        server.setCoins(user.getId(), coins);
        SharedPreferencesManager.getInstance(app).setUserCoins(coins);
        return user;
    }

    /**
     * Runs the app's asset sync against the server, and the downloads it starts, until the shop
     * content is in the database.
     */
    static void syncContent(final Application app) throws Exception {
        final Set<Integer> downloads = new HashSet<>();
        // The sync service runs synchronously. The services it starts are only recorded by the
        // shadow application and are run in the loop below.
        Robolectric.buildIntentService(AssetSyncService.class).handleIntent();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent started;
                // Drains every queued start request on each poll. Only AssetDownloadService
                // intents are run; other started services are dropped.
                while ((started = shadowOf(app).getNextStartedService()) != null) {
                    if (AssetDownloadService.class.getName().equals(started.getComponent().getClassName())) {
                        Robolectric.buildIntentService(AssetDownloadService.class, started).handleIntent();
                        // Each download is keyed by its list extra (0 when absent), so the set
                        // counts distinct kinds of download, not repeated starts.
                        downloads.add(started.getIntExtra(AssetDownloadService.SHOP_ITEM_LIST_INTENT_EXTRA, 0));
                    }
                }
                // Every reply of the sync has arrived once all three kinds of download started.
                return downloads.size() == 3
                        && size(MideNoApplication.sDatabaseManager.getSkinColors()) == 3
                        && size(MideNoApplication.sDatabaseManager.getClothCategoriesByGender(0)) == 4
                        && MideNoApplication.sDatabaseManager.getClothByIdFileName("8", false) != null
                        && MideNoApplication.sDatabaseManager.getActionByShortcutName("punch") != null
                        && size(MideNoApplication.sDatabaseManager.getActionCategories()) == 2;
            }
        });
    }

    private static int size(List<?> list) {
        // A lookup that returns null counts as zero rows.
        return list == null ? 0 : list.size();
    }

    /** Runs main-looper work (Volley delivers there) until the condition holds, at most 20 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // idle runs everything already queued, including Volley deliveries posted to the main
            // looper, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // Fails the test after 20 s. The 20 ms sleep gives worker threads time between polls.
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** A released, in-store hair cloth as the server lists it. */
    public static JsonObject cloth(int id, String fileName) {
        JsonObject c = new JsonObject();
        c.addProperty("id", id);
        c.addProperty("name", "Cap " + id);
        // Category 3, named hair, with gender 0, a price of 10 coins, released and in store, so it
        // lists under the hair tab.
        c.addProperty("category_id", 3);
        c.addProperty("category_name", "hair");
        c.addProperty("gender", 0);
        c.addProperty("coins", 10);
        c.addProperty("released", 1);
        c.addProperty("in_store", 1);
        c.addProperty("file_name", fileName);
        return c;
    }
}
