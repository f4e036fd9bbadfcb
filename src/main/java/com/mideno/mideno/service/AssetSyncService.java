/*
 * Pulls incremental updates for six asset kinds (clothes, cloth categories, actions, action
 * categories, skeleton, skin colors) from the server and writes them into the app database. Each
 * kind keeps its own last-update timestamp in shared preferences, which is sent with the request
 * so only newer records come back. onHandleIntent starts a sync only when all six static ready
 * flags are true. syncFromCloud clears each flag before queuing its Volley request, and that
 * request's success or error listener sets the flag back. Non-empty results are stored on a new
 * thread, and the stored timestamp is then advanced from the response.
 */
package com.mideno.mideno.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mideno.mideno.model.Action;
import com.mideno.mideno.model.ActionCategory;
import com.mideno.mideno.model.Cloth;
import com.mideno.mideno.model.ClothCategory;
import com.mideno.mideno.model.Skeleton;
import com.mideno.mideno.model.SkinColor;
import com.mideno.mideno.rest.VolleyRequestManager;
import com.mideno.mideno.rest.requests.content.GetActionCategoriesRequest;
import com.mideno.mideno.rest.requests.content.GetActionsRequest;
import com.mideno.mideno.rest.requests.content.GetClothCategoriesRequest;
import com.mideno.mideno.rest.requests.content.GetClothesRequest;
import com.mideno.mideno.rest.requests.content.GetSkeletonRequest;
import com.mideno.mideno.rest.requests.content.GetSkinColorsRequest;
import com.mideno.mideno.rest.service.RequestUrlFactory;
import com.mideno.mideno.storage.nonpersistent.MideNoApplication;
import com.mideno.mideno.storage.persistent.SharedPreferencesManager;
import com.mideno.mideno.utils.ListUtils;

import java.util.List;

public class AssetSyncService extends IntentService {

    private static final String SERVICE_NAME = "AssetSynService";

    /**
     * Static so the state outlives each service instance: onHandleIntent returns as soon as the
     * requests are queued, while the listeners run later. True means no request of that kind is
     * waiting or being stored.
     */
    private static boolean sClothesReady = true;
    private static boolean sClothesCategoriesReady = true;
    private static boolean sActionsReady = true;
    private static boolean sActionsCategoriesReady = true;
    private static boolean sSkeletonReady = true;
    private static boolean sSkinColorReady = true;

    public AssetSyncService() {
        super(SERVICE_NAME);
    }

    public static void startService(Context context) {
        context.startService(new Intent(context, AssetSyncService.class));
    }

    /**
     * Because the requests are only queued here, an intent that arrives while any listener is
     * still pending fails the check and is dropped, not deferred until the sync finishes.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Only start a new sync when no previous sync is still in progress
        if (sClothesReady && sClothesCategoriesReady
                && sActionsReady && sActionsCategoriesReady
                && sSkeletonReady && sSkinColorReady) {
            syncFromCloud();
        }
    }

    /**
     * Queues six independent requests back to back without waiting on any of them, so their
     * listeners may finish in any order. Each kind touches only its own flag and timestamp key.
     */
    private void syncFromCloud() {
        // Sync clothes
        sClothesReady = false;

        // Captured as final so the listener can reuse it: it goes into the request URL now and is
        // later passed as the second argument to getLatestUpdateDate.
        final long clothesLastUpdatedDate = SharedPreferencesManager.getInstance(this).getUpdateAssetsTimeStamp(AssetDownloadService.TYPE_CLOTH);

        // Clothes and actions build their URL through RequestUrlFactory, while the other four
        // kinds hand the timestamp straight to the request constructor.
        VolleyRequestManager.getRequestQueue().add(new GetClothesRequest(RequestUrlFactory.getClothesUrl(clothesLastUpdatedDate), new Response.Listener<List<Cloth>>() {
            @Override
            public void onResponse(final List<Cloth> response) {

                if (!ListUtils.isEmpty(response)) {
                    // The database write runs on a plain new thread instead of inside the
                    // listener. The listener itself returns at once, and the flag stays false
                    // until this thread finishes.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            MideNoApplication.sDatabaseManager.insertOrUpdateClothes(response);
                            // The cloth download service is started only after
                            // insertOrUpdateClothes has returned, so the newly stored rows already
                            // exist when it runs.
                            AssetDownloadService.startService(AssetDownloadService.TYPE_CLOTH, getApplicationContext());
                            // The timestamp is written only after the insert. If the insert does
                            // not complete, the next sync still asks for the same records.
                            SharedPreferencesManager.getInstance(AssetSyncService.this).storeUpdateAssetsDate(AssetDownloadService.TYPE_CLOTH, Cloth.getLatestUpdateDate(response, clothesLastUpdatedDate));
                            // Set last, so no new sync can begin until the data and the timestamp
                            // have both been stored.
                            sClothesReady = true;
                        }
                    }).start();
                } else {
                    // With nothing new, the download service for clothes is still started. The
                    // timestamp is left as it was.
                    AssetDownloadService.startService(AssetDownloadService.TYPE_CLOTH, getApplicationContext());
                    sClothesReady = true;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MideNoApplication.log("AssetSyncService.GetClothesRequest: " + error.getMessage());
                error.printStackTrace();

                // On a network or parse error, the timestamp is untouched, so the next sync
                // requests the same range again. Unlike the empty case, no download service is
                // started.
                sClothesReady = true;
            }
        }));

        // Sync cloth categories
        sClothesCategoriesReady = false;

        final long clothesCategoriesLastUpdatedDate = SharedPreferencesManager.getInstance(this).getUpdateAssetsTimeStamp(AssetDownloadService.TYPE_CLOTH_CATEGORIES);

        // Categories have no download step: only the database and the timestamp are updated.
        VolleyRequestManager.getRequestQueue().add(new GetClothCategoriesRequest(clothesCategoriesLastUpdatedDate, new Response.Listener<List<ClothCategory>>() {
            @Override
            public void onResponse(final List<ClothCategory> response) {

                if (!ListUtils.isEmpty(response)) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            MideNoApplication.sDatabaseManager.insertOrUpdateClothCategories(response);
                            SharedPreferencesManager.getInstance(AssetSyncService.this).storeUpdateAssetsDate(AssetDownloadService.TYPE_CLOTH_CATEGORIES, ClothCategory.getLatestUpdateDate(response, clothesCategoriesLastUpdatedDate));

                            sClothesCategoriesReady = true;
                        }
                    }).start();
                } else {
                    sClothesCategoriesReady = true;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MideNoApplication.log("AssetSyncService.GetClothCategoriesRequest: " + error.getMessage());
                error.printStackTrace();

                sClothesCategoriesReady = true;
            }
        }));

        // Sync actions
        sActionsReady = false;

        final long actionsLastUpdatedDate = SharedPreferencesManager.getInstance(this).getUpdateAssetsTimeStamp(AssetDownloadService.TYPE_ACTION);

        VolleyRequestManager.getRequestQueue().add(new GetActionsRequest(RequestUrlFactory.getActionsUrl(actionsLastUpdatedDate), new Response.Listener<List<Action>>() {
            @Override
            public void onResponse(final List<Action> response) {

                if (!ListUtils.isEmpty(response)) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            MideNoApplication.sDatabaseManager.insertOrUpdateActions(response);
                            // As with clothes, downloading is started after the action rows are
                            // stored and before the timestamp moves forward.
                            AssetDownloadService.startService(AssetDownloadService.TYPE_ACTION, getApplicationContext());
                            SharedPreferencesManager.getInstance(AssetSyncService.this).storeUpdateAssetsDate(AssetDownloadService.TYPE_ACTION, Action.getLatestUpdateDate(response, actionsLastUpdatedDate));
                            sActionsReady = true;
                        }
                    }).start();
                } else {
                    // With an empty action list, the download service is still started, matching
                    // the clothes branch.
                    AssetDownloadService.startService(AssetDownloadService.TYPE_ACTION, getApplicationContext());
                    sActionsReady = true;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MideNoApplication.log("AssetSyncService.GetActionsRequest: " + error.getMessage());
                error.printStackTrace();

                sActionsReady = true;
            }
        }));

        // Sync action categories
        sActionsCategoriesReady = false;

        final long actionCategoriesLastUpdatedDate = SharedPreferencesManager.getInstance(this).getUpdateAssetsTimeStamp(AssetDownloadService.TYPE_ACTION_CATEGORIES);

        // Action categories follow the cloth-category pattern: they are stored, the timestamp is
        // updated, and nothing is downloaded.
        VolleyRequestManager.getRequestQueue().add(new GetActionCategoriesRequest(actionCategoriesLastUpdatedDate, new Response.Listener<List<ActionCategory>>() {
            @Override
            public void onResponse(final List<ActionCategory> response) {

                if (!ListUtils.isEmpty(response)) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            MideNoApplication.sDatabaseManager.insertOrUpdateActionCategories(response);
                            SharedPreferencesManager.getInstance(AssetSyncService.this).storeUpdateAssetsDate(AssetDownloadService.TYPE_ACTION_CATEGORIES, ActionCategory.getLatestUpdateDate(response, actionCategoriesLastUpdatedDate));

                            sActionsCategoriesReady = true;
                        }
                    }).start();
                } else {
                    sActionsCategoriesReady = true;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MideNoApplication.log("AssetSyncService.GetActionCategoriesRequest: " + error.getMessage());
                error.printStackTrace();

                sActionsCategoriesReady = true;
            }
        }));

        // Sync skeleton
        sSkeletonReady = false;

        final long skeletonLastUpdatedDate = SharedPreferencesManager.getInstance(this).getUpdateAssetsTimeStamp(AssetDownloadService.TYPE_SKELETON);

        // The skeleton request returns a single object instead of a list.
        VolleyRequestManager.getRequestQueue().add(new GetSkeletonRequest(skeletonLastUpdatedDate, new Response.Listener<Skeleton>() {
            @Override
            public void onResponse(final Skeleton skeleton) {

                // The skeleton check is a null check, not ListUtils.isEmpty. A null skeleton takes
                // the same path as an empty list for the other kinds.
                if (null != skeleton) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            MideNoApplication.sDatabaseManager.insertOrUpdateSkeleton(skeleton);
                            AssetDownloadService.startService(AssetDownloadService.TYPE_SKELETON, getApplicationContext());
                            // The skeleton uses Skeleton.getLastUpdatedDate, taking the single
                            // object plus the previous timestamp.
                            SharedPreferencesManager.getInstance(AssetSyncService.this).storeUpdateAssetsDate(AssetDownloadService.TYPE_SKELETON, Skeleton.getLastUpdatedDate(skeleton, skeletonLastUpdatedDate));
                            sSkeletonReady = true;
                        }
                    }).start();
                } else {
                    AssetDownloadService.startService(AssetDownloadService.TYPE_SKELETON, getApplicationContext());
                    sSkeletonReady = true;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MideNoApplication.log("AssetSyncService.GetSkeletonRequest: " + error.getMessage());
                error.printStackTrace();

                sSkeletonReady = true;
            }
        }));

        // Sync skin colors
        sSkinColorReady = false;

        final long skinColorsLastUpdatedDate = SharedPreferencesManager.getInstance(this).getUpdateAssetsTimeStamp(AssetDownloadService.TYPE_SKIN_COLORS);

        // Skin colors are the only kind that notifies the data manager after storing.
        VolleyRequestManager.getRequestQueue().add(new GetSkinColorsRequest(skinColorsLastUpdatedDate, new Response.Listener<List<SkinColor>>() {
            @Override
            public void onResponse(final List<SkinColor> response) {

                if (!ListUtils.isEmpty(response)) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            MideNoApplication.sDatabaseManager.insertOrUpdateSkinColors(response);
                            SharedPreferencesManager.getInstance(AssetSyncService.this).storeUpdateAssetsDate(AssetDownloadService.TYPE_SKIN_COLORS, SkinColor.getLatestUpdateDate(response, skinColorsLastUpdatedDate));
                            // The flag is reset before the notification. A sync triggered by a
                            // listener of notifyThatFilesHaveDownloaded can therefore already pass
                            // the guard, as long as the other five flags are true.
                            sSkinColorReady = true;

                            // Runs on the background thread and only when new skin colors were
                            // stored. An empty response or an error sends no notification.
                            MideNoApplication.sDataManager.notifyThatFilesHaveDownloaded("skin");
                        }
                    }).start();
                } else {
                    sSkinColorReady = true;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MideNoApplication.log("AssetSyncService.GetSkinColorsRequest: " + error.getMessage());
                error.printStackTrace();

                sSkinColorReady = true;
            }
        }));
    }
}
