/*
 * Drives AssetSyncService, AssetDownloadService and AssetUnzipService under Robolectric against a
 * MideNoServer started fresh for each test. Each test then checks the files under the app's
 * external data folder, the database rows, the stored per-type timestamps and the notice kinds the
 * data manager's observers receive. sync() runs the sync service's own start intent and pumps the
 * main looper until every static ready flag of AssetSyncService is true, collecting the download
 * starts it queued along the way. download() then runs those starts in the order they were queued.
 * Prefs.reset() runs before each test, and the observer registered in setUp records every notice
 * for the assertions.
 */
package com.mideno.mideno.service;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.mideno.mideno.model.Cloth;
import com.mideno.mideno.shop.ShopSession;
import com.mideno.mideno.storage.Prefs;
import com.mideno.mideno.storage.nonpersistent.MideNoApplication;
import com.mideno.mideno.storage.persistent.SharedPreferencesManager;
import com.mideno.mideno.utils.ListUtils;
import com.mideno.stubs.server.MideNoServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The content sync as the friends screen starts it after each friends sync: lists pulled by
 * timestamp from the replacement server and stored, their zips downloaded and unpacked under
 * Android/data/<package>/, the shop told, and the bundled assets.zip unpacked once.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetSyncServiceTest {

    /**
     * The static boolean fields of AssetSyncService that syncIdle reads by reflection. The sync
     * counts as finished only when all six are true, so a new kind in the service needs its flag
     * listed here, or sync() may return before that kind is done.
     */
    private static final String[] SYNC_FLAGS = {"sClothesReady", "sClothesCategoriesReady", "sActionsReady",
            "sActionsCategoriesReady", "sSkeletonReady", "sSkinColorReady"};

    private MideNoServer mServer;
    private Application mApp;
    private File mAppDir;
    /**
     * Synchronized so notices delivered off the test thread can be added while the test reads the
     * list.
     */
    private final List<Object> mNotices = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        mServer = MideNoServer.start();
        mApp = RuntimeEnvironment.getApplication();
        Prefs.reset();
        // The folder the services unpack into: external storage, then Android/data/, then the
        // package name. All Clothes/, Actions/ and Character/ paths in the assertions resolve
        // against it.
        mAppDir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + mApp.getPackageName());
        // Registered on the shared data manager, so every notice kind (such as "clothes",
        // "animations" or "skin") lands in mNotices in arrival order.
        MideNoApplication.sDataManager.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object kind) {
                mNotices.add(kind);
            }
        });
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Starts the sync as the friends screen does, runs it and waits until every kind is idle again;
     * returns the download starts it made.
     */
    private List<Intent> sync() throws Exception {
        // startService only queues the intent on the shadow application. The service is then built
        // from that queued intent, and onHandleIntent is called directly on the test thread.
        AssetSyncService.startService(mApp);
        Intent start = shadowOf(mApp).getNextStartedService();
        Robolectric.buildService(AssetSyncService.class, start).create().get().onHandleIntent(start);
        List<Intent> downloads = new ArrayList<>();
        // Polls for up to 30 seconds. Each round idles the main looper so posted work runs, drains
        // any services started meanwhile and stops as soon as syncIdle reports every flag set.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            // Drains every start queued since the last round. A start for any service other than
            // AssetDownloadService fails the test through the assertEquals.
            while ((next = shadowOf(mApp).getNextStartedService()) != null) {
                assertEquals(AssetDownloadService.class.getName(), next.getComponent().getClassName());
                downloads.add(next);
            }
            if (syncIdle()) {
                return downloads;
            }
            // The short sleep lets work on other threads advance before the next round.
            Thread.sleep(20);
        }
        // Reached only when some flag stays unset for the full 30 seconds.
        throw new AssertionError("sync did not finish");
    }

    /**
     * Returns true only when all six flags are true. getDeclaredField throws if a name in
     * SYNC_FLAGS no longer exists, which fails the test instead of letting it pass silently.
     */
    private static boolean syncIdle() throws Exception {
        for (String name : SYNC_FLAGS) {
            Field flag = AssetSyncService.class.getDeclaredField(name);
            flag.setAccessible(true);
            if (!flag.getBoolean(null)) {
                return false;
            }
        }
        return true;
    }

    /** Runs the download services the sync started, in the order it started them. */
    private void download(List<Intent> starts) {
        for (Intent start : starts) {
            Robolectric.buildService(AssetDownloadService.class, start).create().get().onHandleIntent(start);
        }
    }

    /**
     * Queues a download start for one asset type the way the app does and returns that queued
     * intent, so a test can run a single download without a sync.
     */
    private Intent downloadStart(int type) {
        AssetDownloadService.startService(type, mApp);
        return shadowOf(mApp).getNextStartedService();
    }

    @Test
    public void newContentOnTheServerReachesTheDevicesFilesAndDatabase() throws Exception {
        // Adds one cloth beyond the server's default content. The sync must then queue exactly
        // three download starts, and after they run, the cap, the "wave" action and the "stick"
        // skeleton are all on disk.
        mServer.putItem("clothes", ShopSession.cloth(9, "cap_m_9"));

        List<Intent> downloads = sync();
        assertEquals(3, downloads.size());
        download(downloads);

        assertTrue(new File(mAppDir, "Clothes/cap_m_9.json").isFile());
        assertTrue(new File(mAppDir, "Actions/wave.json").isFile());
        assertTrue(new File(mAppDir, "Character/stick.json").isFile());
        Cloth cap = MideNoApplication.sDatabaseManager.getClothByIdFileName("cap_m_9", true);
        assertNotNull(cap);
        assertEquals("hair", cap.getCategory().getName());
        assertNotNull(MideNoApplication.sDatabaseManager.getActionByShortcutName("wave"));
        assertTrue(ListUtils.isEmpty(MideNoApplication.sDatabaseManager.getClothesToDownload()));
        assertTrue(ListUtils.isEmpty(MideNoApplication.sDatabaseManager.getSkeletonsToDownload()));
        assertEquals(3, MideNoApplication.sDatabaseManager.getSkinColors().size());
        assertTrue(mNotices.contains("clothes"));
        assertTrue(mNotices.contains("animations"));
        assertTrue(mNotices.contains("skin"));
    }

    @Test
    public void aFailedSyncKeepsTheDatesAndLaterSyncsAskOnlyForNewerContent() throws Exception {
        SharedPreferencesManager prefs = SharedPreferencesManager.getInstance(mApp);
        // With the server stopped, the sync queues no download, and the stored dates for types 2
        // and 6 stay at the database timestamp.
        mServer.stop();
        assertTrue(sync().isEmpty());
        assertEquals(SharedPreferencesManager.getDatabaseTimestamp(), prefs.getUpdateAssetsTimeStamp(2));
        assertEquals(SharedPreferencesManager.getDatabaseTimestamp(), prefs.getUpdateAssetsTimeStamp(6));

        // After a successful sync against a new server, the dates for types 2 and 5 advance to
        // 1500000000000L and no cloth is left to download.
        mServer = MideNoServer.start();
        download(sync());
        assertEquals(1500000000000L, prefs.getUpdateAssetsTimeStamp(2));
        assertEquals(1500000000000L, prefs.getUpdateAssetsTimeStamp(5));
        assertTrue(ListUtils.isEmpty(MideNoApplication.sDatabaseManager.getClothesToDownload()));

        // A new cloth appears after the dates were stored. The next sync must move only type 2's
        // date past 1500000000000L, leave type 1 at it and mark just that one cloth for download.
        mServer.putItem("clothes", ShopSession.cloth(9, "cap_m_9"));
        sync();

        // Only the new cloth came back: had the stored ones been sent again, they would be marked
        // for download too.
        List<Cloth> toDownload = MideNoApplication.sDatabaseManager.getClothesToDownload();
        assertEquals(1, toDownload.size());
        assertEquals("cap_m_9", toDownload.get(0).getFileName());
        assertTrue(prefs.getUpdateAssetsTimeStamp(2) > 1500000000000L);
        assertEquals(1500000000000L, prefs.getUpdateAssetsTimeStamp(1));
    }

    @Test
    public void aFailedDownloadIsRetriedWhileDownloadedItemsAreNotFetchedAgain() throws Exception {
        // A one-element array, so the anonymous ZipContent can read a flag the test flips later.
        final boolean[] failing = {true};
        mServer.setZipContent(new MideNoServer.ZipContent() {
            @Override
            public Map<String, byte[]> files(String kind, JsonObject item) {
                String name = item.get("file_name").getAsString();
                // While failing is set, the zip for hair_m_2 cannot be built, so its download
                // fails. Every other item gets a zip holding one file named after the item.
                if (failing[0] && name.equals("hair_m_2")) {
                    throw new IllegalStateException("zip not ready");
                }
                return Collections.singletonMap(name + ".json", name.getBytes(StandardCharsets.UTF_8));
            }
        });
        sync();
        // Runs one cloth download directly instead of the starts the sync queued.
        download(Collections.singletonList(downloadStart(AssetDownloadService.TYPE_CLOTH)));

        assertNull(MideNoApplication.sDatabaseManager.getClothByIdFileName("hair_m_2", true));
        assertFalse(new File(mAppDir, "Clothes/hair_m_2.json").exists());
        File shortHair = new File(mAppDir, "Clothes/hair_m_1.json");
        // Deletes a cloth that already downloaded. If the retry brings it back, the retry fetched
        // downloaded items again.
        assertTrue(shortHair.delete());

        failing[0] = false;
        mNotices.clear();
        // Second run: only hair_m_2 is still pending, so it arrives, hair_m_1 stays deleted, and
        // exactly one "clothes" notice is sent.
        download(Collections.singletonList(downloadStart(AssetDownloadService.TYPE_CLOTH)));

        assertNotNull(MideNoApplication.sDatabaseManager.getClothByIdFileName("hair_m_2", true));
        assertTrue(new File(mAppDir, "Clothes/hair_m_2.json").isFile());
        assertFalse("a downloaded cloth is not fetched again", shortHair.exists());
        assertEquals(Collections.singletonList((Object) "clothes"), mNotices);

        // With nothing left to download, the shop is not told again.
        mNotices.clear();
        // A third run, with nothing pending, must send no notice at all.
        download(Collections.singletonList(downloadStart(AssetDownloadService.TYPE_CLOTH)));
        assertTrue(mNotices.isEmpty());
    }

    @Test
    public void theBundledAssetsAreUnpackedOnceAndAFailedUnpackIsRetried() throws Exception {
        // A file where the Character folder belongs makes the unpack fail.
        File character = new File(mAppDir, "Character");
        // mkdirs is needed because the app folder may not exist yet. createNewFile then puts a
        // plain file where the Character folder must go.
        mAppDir.mkdirs();
        assertTrue(character.createNewFile());
        unzipAsTheFriendsScreenStartsIt();
        assertFalse(SharedPreferencesManager.getInstance(mApp).isAssetUnzipSuccess());

        assertTrue(character.delete());
        // With the blocking file gone, the retry unpacks the bundled archive, including the GIF,
        // and sets the success flag.
        unzipAsTheFriendsScreenStartsIt();
        File stick = new File(mAppDir, "Character/stick.json");
        assertTrue(stick.isFile());
        assertTrue(new File(mAppDir, AssetUnzipService.GIF_NAME).isFile());
        assertTrue(SharedPreferencesManager.getInstance(mApp).isAssetUnzipSuccess());

        // Deletes an unpacked file and starts the unpack again. Once the success flag is set, the
        // unpack is skipped and the file is not restored.
        assertTrue(stick.delete());
        unzipAsTheFriendsScreenStartsIt();
        assertFalse("unpacked only once", stick.exists());
    }

    private void unzipAsTheFriendsScreenStartsIt() {
        // Started through the application and then run from its queued intent, the same way sync()
        // runs the sync service.
        mApp.startService(new Intent(mApp, AssetUnzipService.class));
        Intent start = shadowOf(mApp).getNextStartedService();
        Robolectric.buildService(AssetUnzipService.class, start).create().get().onHandleIntent(start);
    }
}
