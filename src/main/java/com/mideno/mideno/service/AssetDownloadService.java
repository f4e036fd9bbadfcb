/*
 * Runs asset downloads on the IntentService worker thread. startService packs an asset type into
 * an intent, and onHandleIntent reads the matching list of pending actions, clothes or skeletons
 * from the database manager. Each item's zip is fetched over HTTP, unpacked into a per-type folder
 * under external storage, and then marked as downloaded. Failures are collected and passed once
 * per run to FlurryManager.log. One static flag per type, shared across intents, skips a type that
 * is already in progress, and the action and cloth runs end by notifying the data manager.
 */
package com.mideno.mideno.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.badlogic.gdx.utils.GdxRuntimeException;
import com.mideno.mideno.config.FlurryManager;
import com.mideno.mideno.model.Action;
import com.mideno.mideno.model.Cloth;
import com.mideno.mideno.model.Skeleton;
import com.mideno.mideno.storage.nonpersistent.MideNoApplication;
import com.mideno.mideno.utils.FileUtils;
import com.mideno.mideno.utils.ListUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

/**
 * Service that downloads and unzips asset files in a separate thread
 */
public class AssetDownloadService extends IntentService {

    /**
     * The extra carries one of the TYPE_ constants. startService passes its assetType argument
     * through as that type.
     */
    public static final String SHOP_ITEM_LIST_INTENT_EXTRA = "ShopItemList";
    /**
     * These folders are joined as <external storage>/Android/data/<package name>/<type folder>,
     * for example .../Android/data/<package>/Clothes.
     */
    public static final String DIR_ANDROID_DATA = "/Android/data/";
    public static final String DIR_CLOTHES = "Clothes";
    private static final String DIR_ACTIONS = "Actions";
    private static final String SERVICE_NAME = "AssetDownloadService";
    private static final String DIR_CHARACTER = "Character";
    /**
     * These are the values of the intent extra. onHandleIntent has cases only for 1 to 3.
     */
    public static final int TYPE_ACTION = 1;
    public static final int TYPE_CLOTH = 2;
    public static final int TYPE_SKELETON = 3;

    /**
     * No case in onHandleIntent handles these three, so an intent carrying one of them finishes
     * without doing anything.
     */
    public static final int TYPE_ACTION_CATEGORIES = 4;
    public static final int TYPE_CLOTH_CATEGORIES = 5;
    public static final int TYPE_SKIN_COLORS = 6;

    /**
     * The flags are static so they outlive a single intent. Each is set before its type's work and
     * cleared after it; while a flag is set, a new intent of that type is dropped, not queued.
     */
    private static boolean
            sIsActionsDownloadRunning,
            sIsSkeletonsDownloadRunning,
            sIsClothesDownloadRunning;

    public AssetDownloadService() {
        super(SERVICE_NAME);
    }

    /**
     * Only the type travels in the intent. The items to fetch are read from the database only when
     * the intent is handled.
     */
    public static void startService(int assetType, Context context) {
        Intent intent = new Intent(context, AssetDownloadService.class);
        intent.putExtra(SHOP_ITEM_LIST_INTENT_EXTRA, assetType);
        context.startService(intent);
    }

    /**
     * Downloads the chosen type of asset; a boolean flag per type keeps
     * a download of that type from starting while one is running.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The map is keyed by asset kind. A later failure of the same kind replaces the earlier
        // URL, so at most one URL per kind reaches the log.
        HashMap<String, String> failedToDownload = new HashMap<>();
        if (intent != null) {
            // A missing extra gives 0, which matches no case.
            int assetType = intent.getIntExtra(SHOP_ITEM_LIST_INTENT_EXTRA, 0);
            File dir;
            List<Action> actionsToDownload;
            List<Cloth> clothesToDownload;
            List<Skeleton> skeletonsToDownload;

            switch (assetType) {
                case TYPE_ACTION:
                    if (!sIsActionsDownloadRunning) {
                        sIsActionsDownloadRunning = true;
                        failedToDownload.clear();
                        actionsToDownload = MideNoApplication.sDatabaseManager.getActionsToDownload();
                        // The download loop, the failure log and the notification all run only for
                        // a non-empty list.
                        if (!ListUtils.isEmpty(actionsToDownload)) {
                            // The same folder is used for every action in the run, and
                            // downloadAndUnzip creates it if it is absent.
                            dir = new File(Environment.getExternalStorageDirectory(), DIR_ANDROID_DATA + getApplicationContext().getPackageName() + File.separator + DIR_ACTIONS);
                            for (Action action : actionsToDownload) {
                                // The action is stored before its download, so the record exists
                                // even when the download fails. Its downloaded flag is set and
                                // saved only after a successful unzip.
                                MideNoApplication.sDatabaseManager.insertOrUpdateAction(action);
                                try {
                                    downloadAndUnzip(action.getFileUrl(), dir);
                                    action.setDownloaded(true);
                                    MideNoApplication.sDatabaseManager.updateAction(action);
                                } catch (IOException e) {
                                    // One failure does not stop the loop; the next action is still
                                    // tried.
                                    failedToDownload.put(FlurryManager.ASSET_ACTION, action.getFileUrl());
                                    System.err.println("-----------------------------------ERROR DOWNLOADING: " +action.getFileUrl() +"          " + action.getDisplayName());
                                    e.printStackTrace();
                                }
                            }
                            if (failedToDownload.size() > 0) {
                                FlurryManager.log(FlurryManager.ASSET_FILE_DOWNLOAD_FAILED, failedToDownload);
                            }
                            // Both calls run after the whole loop, even when some items failed.
                            MideNoApplication.getActions(null);
                            MideNoApplication.sDataManager.notifyThatFilesHaveDownloaded("animations");
                        }
                        // The flag is cleared even when the list was empty.
                        sIsActionsDownloadRunning = false;
                    }
                    break;

                case TYPE_CLOTH:
                    if (!sIsClothesDownloadRunning) {
                        sIsClothesDownloadRunning = true;
                        failedToDownload.clear();
                        clothesToDownload = MideNoApplication.sDatabaseManager.getClothesToDownload();
                        if (!ListUtils.isEmpty(clothesToDownload)) {
                            dir = new File(Environment.getExternalStorageDirectory(), DIR_ANDROID_DATA + getApplicationContext().getPackageName() + File.separator + DIR_CLOTHES);
                            for (Cloth cloth : clothesToDownload) {
                                MideNoApplication.sDatabaseManager.insertOrUpdateCloth(cloth);
                                try {
                                    downloadAndUnzip(cloth.getFileUrl(), dir);
                                    cloth.setDownloaded(true);
                                    MideNoApplication.sDatabaseManager.updateCloth(cloth);
                                } catch (IOException | GdxRuntimeException e) {
                                    failedToDownload.put(FlurryManager.ASSET_CLOTHES, cloth.getFileUrl());
                                    System.err.println("-----------------------------------ERROR DOWNLOADING: " +cloth.getFileUrl() +"          " + cloth.getName());
                                    e.printStackTrace();
                                }
                            }
                            if (failedToDownload.size() > 0) {
                                FlurryManager.log(FlurryManager.ASSET_FILE_DOWNLOAD_FAILED, failedToDownload);
                            }
                            // The label passed differs per type: "animations" in the action
                            // branch, "clothes" here.
                            MideNoApplication.sDataManager.notifyThatFilesHaveDownloaded("clothes");
                        }
                        sIsClothesDownloadRunning = false;
                    }
                    break;

                case TYPE_SKELETON:
                    if (!sIsSkeletonsDownloadRunning) {
                        sIsSkeletonsDownloadRunning = true;
                        failedToDownload.clear();
                        skeletonsToDownload = MideNoApplication.sDatabaseManager.getSkeletonsToDownload();
                        if (!ListUtils.isEmpty(skeletonsToDownload)) {
                            dir = new File(Environment.getExternalStorageDirectory(), DIR_ANDROID_DATA + getApplicationContext().getPackageName() + File.separator + DIR_CHARACTER);
                            // Unlike actions and clothes, skeletons are not inserted before
                            // download. Success is recorded through setSkeletonDownloaded, and no
                            // notification is sent afterwards.
                            for (Skeleton skeleton : skeletonsToDownload) {
                                try {
                                    downloadAndUnzip(skeleton.getFileUrl(), dir);
                                    MideNoApplication.sDatabaseManager.setSkeletonDownloaded(skeleton);
                                } catch (IOException e) {
                                    failedToDownload.put(FlurryManager.ASSET_SKELETON, skeleton.getFileUrl());
                                    System.err.println("-----------------------------------ERROR DOWNLOADING: "+skeleton.getFileUrl()+"          ");
                                    e.printStackTrace();
                                }
                            }
                            if (failedToDownload.size() > 0) {
                                FlurryManager.log(FlurryManager.ASSET_FILE_DOWNLOAD_FAILED, failedToDownload);
                            }
                        }
                        sIsSkeletonsDownloadRunning = false;
                    }
                    break;
            }
        }
    }

    /**
     * Opens the URL and streams the response straight into FileUtils.unzip, with no temporary
     * file. Connection failures and HTTP error responses surface as IOException, which the
     * caller's loop records as a failure.
     */
    private void downloadAndUnzip(String url, File dir) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoInput(true);
        // Allows ten seconds to connect; no read timeout is set here.
        connection.setConnectTimeout(10 * 1000);
        connection.connect();
        InputStream inputStream = connection.getInputStream();
        // Creates the folder and any missing parent folders before unzipping into it.
        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdirs();
        }
        FileUtils.unzip(inputStream, dir.getAbsolutePath() + "/", true);
    }
}
