/*
 * On creation, checks the stored login and loads the logged-in user from the database together
 * with their clothes and coins. It registers for GCM when Play Services are available. Once a day
 * has passed since the last recorded check, it asks the server for the minimum required app
 * version; if the installed version is lower, it prepares an update dialog that opens the store
 * listing. Pause, stop and resume toggle an active flag that the response callback reads. It also
 * brackets each visible period with a Flurry session and hands the user out through UserProvider.
 */
package com.mideno.mideno.ui.activities.base;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mideno.mideno.config.FlurryManager;
import com.mideno.mideno.model.UpdateInfo;
import com.mideno.mideno.model.User;
import com.mideno.mideno.rest.VolleyRequestManager;
import com.mideno.mideno.rest.requests.user.GetUpdateInfoRequest;
import com.mideno.mideno.storage.nonpersistent.MideNoApplication;
import com.mideno.mideno.storage.persistent.SharedPreferencesManager;
import com.mideno.mideno.ui.dialogs.MaterialDialog;
import com.mideno.mideno.ui.interfaces.UserProvider;
import com.mideno.mideno.utils.GeneralUtils;
import com.mideno.mideno.utils.manager.GcmManager;

public abstract class SessionHandlerActivity extends AppCompatActivity implements UserProvider {

    /**
     * The timestamp is only recorded when a response arrives, so a failed request is sent again on
     * the next creation.
     */
    private static final long UPDATE_INFO_CHECK_PERIOD = DateUtils.DAY_IN_MILLIS;

    private static final String PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=";
    private static final String MARKET_DETAIL_URI = "market://details?id=";

    /**
     * Cleared on pause and stop, so a response that arrives late does not build the update dialog,
     * and set again on resume.
     */
    private boolean mIsActivityActive = true;

    private User mLoggedInUser;
    /**
     * Holds the stored id, loaded lazily by isLoggedIn; null means not read yet or cleared by
     * resetRegistration.
     */
    private Integer mCurrentUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // isLoggedIn must run first, because it fills mCurrentUserId, which the next branch uses.
        if(!isLoggedIn()){
            resetRegistration(false);
        } else {

            mLoggedInUser = MideNoApplication.sDatabaseManager.getUserById(mCurrentUserId);

            // A stored id with no matching database row is treated as a broken session and reset
            // with a message.
            if(mLoggedInUser == null){
                resetRegistration(true);
            } else {
                mLoggedInUser.setUserClothes(MideNoApplication.sDatabaseManager.getClothes(mLoggedInUser));
                mLoggedInUser.setCoins(SharedPreferencesManager.getInstance(this).getUserCoins());

                if(GcmManager.checkPlayServices(this)) {
                    GcmManager.getInstance(SessionHandlerActivity.this).registerGcm(mLoggedInUser);
                }

                // Example: if the last check was at time T, the request goes out only once the
                // current time passes T + 86,400,000 ms.
                if(SharedPreferencesManager.getInstance(SessionHandlerActivity.this).getLastUpdateInfoRequestDate() + UPDATE_INFO_CHECK_PERIOD < System.currentTimeMillis()){
                    VolleyRequestManager.getRequestQueue().add(new GetUpdateInfoRequest(new Response.Listener<UpdateInfo>() {
                        @Override
                        public void onResponse(UpdateInfo response) {
                            String[] appVersionArray = GeneralUtils.getAppVersionName(SessionHandlerActivity.this).split("\\.");
                            String[] minVersionArray = response.getMinRequiredVersion().split("\\.");

                            String appVersionString = "";
                            String minVersionString = "";

                            // If either version lacks exactly four parts, both strings stay empty,
                            // compareTo returns 0 and the else branch only records the check.
                            if(appVersionArray.length == minVersionArray.length && minVersionArray.length == 4) {
                                for (int i = 0; i < appVersionArray.length; i++) {
                                    // The 10000 limit bounds how long each padding loop can run.
                                    while (appVersionArray[i].length() < minVersionArray[i].length() && appVersionArray[i].length() < 10000) {
                                        appVersionArray[i] = "0" + appVersionArray[i];
                                    }

                                    while (minVersionArray[i].length() < appVersionArray[i].length() && minVersionArray[i].length() < 10000) {
                                        minVersionArray[i] = "0" + minVersionArray[i];
                                    }

                                    minVersionString += minVersionArray[i];
                                    appVersionString += appVersionArray[i];
                                }
                            }

                            if(minVersionString.compareTo(appVersionString) > 0){
                                // The check is recorded in both branches, so the next request
                                // waits another full day.
                                SharedPreferencesManager.getInstance(SessionHandlerActivity.this).setUpdateInfoRequested();

                                // A response that arrives while paused skips the dialog, but the
                                // check is already recorded, so the dialog is not offered again
                                // until the next daily check.
                                if(mIsActivityActive) {
                                    MaterialDialog dialog = new MaterialDialog(SessionHandlerActivity.this) {
                                        @Override
                                        public void onPositiveButtonClick() {

                                            final String appPackageName = SessionHandlerActivity.this.getPackageName();
                                            // Tries the Play Store app through the market URI
                                            // first, and falls back to the web listing when no
                                            // activity can handle that intent.
                                            try {
                                                SessionHandlerActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_DETAIL_URI + appPackageName)));
                                            } catch (ActivityNotFoundException anfe) {
                                                SessionHandlerActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_STORE_URL + appPackageName)));
                                            }
                                        }

                                        @Override
                                        public void onNegativeButtonClick() {

                                        }
                                    };

                                    dialog.setTitle(response.getDisplayTitle());
                                    dialog.setMessage(response.getDisplayMessage());
                                    dialog.setPositiveText(android.R.string.ok);
                                    dialog.setNegativeText(android.R.string.cancel);
                                    // Back-press cancel and outside-touch dismissal are turned off
                                    // and the negative button is hidden, leaving only the positive
                                    // action.
                                    dialog.setCancelable(false);
                                    dialog.hideNegativeButton();
                                    dialog.setAutoDismiss(false);
                                    dialog.setCanceledOnTouchOutside(false);
                                }
                            } else {
                                SharedPreferencesManager.getInstance(SessionHandlerActivity.this).setUpdateInfoRequested();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                        }
                    }));
                }
            }
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryManager.startSession(this); // start Flurry session when activity becomes
        // visible
    }

    @Override
    public void onStop() {
        super.onStop();

        mIsActivityActive = false;

        FlurryManager.endSession(this); // end Flurry session when activity becomes invisible
    }

    @Override
    protected void onResume() {
        super.onResume();

        mIsActivityActive = true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        mIsActivityActive = false;
    }

    public void resetRegistration(boolean showMessage){
        GeneralUtils.resetRegistration(this, showMessage);
        // The cached id is dropped too, so isLoggedIn() reads the cleared preferences.
        mCurrentUserId = null;
    }

    /**
     * Returns true only for a non-null, non-negative stored id. The id is read once and cached, so
     * a stored -1 stays cached and later calls return false without reading the preferences again.
     */
    public boolean isLoggedIn(){
        if(mCurrentUserId == null) {
            mCurrentUserId = SharedPreferencesManager.getInstance(this).getLoggedInUserId();
        }

        return !(mCurrentUserId == null || mCurrentUserId < 0);
    }

    /**
     * Null when nobody is logged in or when the stored user row was missing.
     */
    @Override
    public User getCurrentUser() {
        return mLoggedInUser;
    }
}
