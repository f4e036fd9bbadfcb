/*
 * Extracts the bundled assets.zip from the APK into the app's folder under external storage,
 * skipping the work once a shared-preferences flag records a successful unzip. A failed attempt
 * leaves the flag false, so the next start of the service tries again. sRunning blocks a second
 * attempt while one is underway and is cleared after every attempt.
 */
package com.mideno.mideno.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.mideno.mideno.config.FlurryManager;
import com.mideno.mideno.storage.persistent.SharedPreferencesManager;
import com.mideno.mideno.utils.FileUtils;

import java.io.File;
import java.io.IOException;

public class AssetUnzipService extends IntentService {

    private static final String SERVICE_NAME = "AssetUnzipService";
    private static final String ASSETS_ZIP = "assets.zip";
    public static final String ASSETS_ZIP_CHARACTER = "character.zip";
    public static final String GIF_NAME = "JoinTheParty.gif";
    public static final String DIR_ANDROID_DATA = "/Android/data/";
    
    /**
     * Reset at the end of unzipAssets whether the unzip succeeded, failed, or was skipped.
     */
    private static boolean sRunning = false;

    public AssetUnzipService() {
        super(SERVICE_NAME);
    }

    public static void startService(Context context) {
        context.startService(new Intent(context, AssetUnzipService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!sRunning) {
            sRunning = true;
            unzipAssets();
        }
    }

    private void unzipAssets() {
        if (!SharedPreferencesManager.getInstance(this).isAssetUnzipSuccess()) {
            try {
                // The target path is the external storage root, then "/Android/data/", then the
                // package name and a separator. For example, package com.mideno.mideno gives
                // <root>/Android/data/com.mideno.mideno/.
                FileUtils.unzip(getBaseContext().getAssets().open(ASSETS_ZIP), Environment.getExternalStorageDirectory() + DIR_ANDROID_DATA + getBaseContext().getPackageName() + File.separator, true);

                FlurryManager.log(FlurryManager.ASSET_UNZIP_SUCCEED);
                // Reached only if unzip returned without throwing IOException. The success flag is
                // therefore never set after a failed extraction.
                SharedPreferencesManager.getInstance(this).setAssetUnzipSuccess(true);
                FlurryManager.log(FlurryManager.ASSET_UNZIP_SUCCEEDED);
            } catch (IOException e) {
                e.printStackTrace();
                FlurryManager.log(FlurryManager.ASSET_UNZIP_FAILED);
            }
        }

        sRunning = false;
    }
}
