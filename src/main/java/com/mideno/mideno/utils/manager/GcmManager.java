/*
 * Keeps the device's GCM registration id in step with the server and PubNub. registerGcm either
 * reuses the id stored for the current versionCode, or registers on a background thread and stores
 * the new id with that versionCode. It then sends the id to the server on the main thread with
 * UpdateUserRequest and enables push on the user's PubNub channel. getRegistrationId treats an id
 * stored by another version as absent, which forces a new registration after every update. The
 * singleton holds only the application context.
 */
package com.mideno.mideno.utils.manager;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mideno.mideno.model.User;
import com.mideno.mideno.rest.VolleyRequestManager;
import com.mideno.mideno.rest.requests.user.UpdateUserRequest;
import com.mideno.mideno.storage.nonpersistent.MideNoApplication;
import com.mideno.mideno.storage.persistent.SharedPreferencesManager;

import java.io.IOException;

/**
 * Registers the device for GCM push notifications and keeps the registration id, stored in
 * shared preferences together with the app version it was obtained for.
 */
public class GcmManager {

    /**
     * The GCM sender id (project number); a placeholder.
     */
    private static final String SENDER_ID = "000000000000";

    private static GcmManager sInstance;

    private Context mContext;

    private GcmManager(Context context) {
        // The application context is kept instead of the caller's, so the singleton never holds on
        // to an activity.
        mContext = context.getApplicationContext();
    }

    /**
     * synchronized so that concurrent first calls create a single instance; the context of any
     * later call is ignored.
     */
    public static synchronized GcmManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GcmManager(context);
        }
        return sInstance;
    }

    /**
     * @return true if Play Services are available on the device, so GCM can be used.
     */
    public static boolean checkPlayServices(Activity activity) {
        // Any result other than SUCCESS, including ones the user could resolve, is only logged and
        // reported as false.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            MideNoApplication.log("GcmManager: Play Services not available: " + resultCode);
            return false;
        }
        return true;
    }

    /**
     * Registers in the background when no registration id is stored for this app version; the new
     * id is stored, sent to the server and push is enabled on the user's PubNub channel. With an id
     * stored, only push is enabled again, as the user may have signed in anew on this device.
     */
    public void registerGcm(final User user) {
        String storedRegistrationId = getRegistrationId(mContext);
        // Example: with versionCode 5 and an id stored for 5, this path is taken. After an upgrade
        // to 6, the stored id no longer counts and a new one is requested.
        if (!TextUtils.isEmpty(storedRegistrationId)) {
            enablePushNotifications(user, storedRegistrationId);
            return;
        }
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    // register blocks on the network, which is why it runs in doInBackground and
                    // not on the calling thread.
                    String registrationId = GoogleCloudMessaging.getInstance(mContext).register(SENDER_ID);
                    // The id is stored here on the background thread, before the server call. A
                    // later registerGcm with the same versionCode takes the stored-id path and
                    // does not send the id to the server again.
                    SharedPreferencesManager.getInstance(mContext).storeRegistrationIdWithAppVersion(registrationId, getAppVersionCode(mContext));
                    return registrationId;
                } catch (IOException e) {
                    MideNoApplication.log("GcmManager: Registration failed: " + e.getMessage());
                    // null tells onPostExecute that there is nothing to send.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String registrationId) {
                // onPostExecute runs on the main thread, where the Volley request is queued and
                // the PubNub call is made.
                if (registrationId != null) {
                    sendRegistrationIdToBackend(user, registrationId);
                }
            }
        }.execute();
    }

    private void sendRegistrationIdToBackend(User user, String registrationId) {
        // Only the registration id argument carries a value; the others are null or -1. An error
        // is logged and not retried.
        VolleyRequestManager.getRequestQueue().add(new UpdateUserRequest(null, null, null, -1, null, registrationId, null, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MideNoApplication.log("GcmManager: Failed to send the registration id: " + error.getMessage());
            }
        }));
        // Push is enabled right away, without waiting for the server's answer.
        enablePushNotifications(user, registrationId);
    }

    /**
     * Relies on the user's channel name being set; without one, push is not enabled.
     */
    private void enablePushNotifications(User user, String registrationId) {
        if (!TextUtils.isEmpty(user.getChannelName())) {
            PubNubManager.getInstance().enablePushNotificationsOnChannel(user.getChannelName(), registrationId);
        }
    }

    /**
     * @return the stored registration id, or an empty string when none is stored or it was stored
     * by another app version (a new version must register again).
     */
    public String getRegistrationId(Context context) {
        SharedPreferencesManager preferencesManager = SharedPreferencesManager.getInstance(context);
        String registrationId = preferencesManager.getRegistrationId();
        // The stored version is compared with the live versionCode; any mismatch, higher or lower,
        // reads as no id.
        if (TextUtils.isEmpty(registrationId) || preferencesManager.getAppVersion() != getAppVersionCode(context)) {
            return "";
        }
        return registrationId;
    }

    private static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package should always be found, so this case becomes an unchecked
            // failure rather than a made-up version.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
