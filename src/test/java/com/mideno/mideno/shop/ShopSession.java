package com.mideno.mideno.shop;

import android.app.Application;
import android.os.Looper;

import com.mideno.mideno.model.User;
import com.mideno.mideno.service.AssetSyncService;
import com.mideno.mideno.service.SignedInUser;
import com.mideno.mideno.storage.nonpersistent.MideNoApplication;
import com.mideno.mideno.storage.persistent.SharedPreferencesManager;
import com.mideno.stubs.server.MideNoServer;

import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device state the shop screens start from: a signed-in user with a coin balance known to
 * the phone and the server, and the shop content the app's asset sync fetched from the server.
 */
final class ShopSession {

    private ShopSession() {
    }

    /** Signs a user of the given gender in and gives them the balance on both sides. */
    static User signIn(Application app, MideNoServer server, int gender, int coins) throws Exception {
        User user = SignedInUser.signIn(app, server, "4915120000001", gender, true);
        server.setCoins(user.getId(), coins);
        SharedPreferencesManager.getInstance(app).setUserCoins(coins);
        return user;
    }

    /** Runs the app's asset sync against the server until the shop content is in the database. */
    static void syncContent() throws Exception {
        Robolectric.buildIntentService(AssetSyncService.class).handleIntent();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MideNoApplication.sDatabaseManager.getSkinColors().size() == 3
                        && MideNoApplication.sDatabaseManager.getClothCategoriesByGender(0).size() == 4
                        && MideNoApplication.sDatabaseManager.getClothByIdFileName("8", false) != null
                        && MideNoApplication.sDatabaseManager.getActionByShortcutName("punch") != null
                        && MideNoApplication.sDatabaseManager.getActionCategories().size() == 2;
            }
        });
    }

    /** Runs main-looper work (Volley delivers there) until the condition holds, at most 20 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
