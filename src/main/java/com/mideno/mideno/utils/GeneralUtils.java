/*
 * Small app-wide helpers: reading the installed version, checking connectivity, building avatar
 * monograms, showing and hiding the soft keyboard, and logging the user out. resetRegistration is
 * the one with wide effect: it clears the database, the preferences and the token held in
 * MideNoApplication, then opens the sign-in screen.
 */
package com.mideno.mideno.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.mideno.mideno.R;
import com.mideno.mideno.storage.nonpersistent.MideNoApplication;
import com.mideno.mideno.storage.persistent.SharedPreferencesManager;
import com.mideno.mideno.ui.activities.AuthenticationActivity;

public class GeneralUtils {

    private static final String PLATFORM = "android";

    /**
     * The versionName of the installed package, or an empty string when it cannot be read.
     */
    public static String getAppVersionName(Context context) {
        // Flag 0 asks for no extra package details; only versionName is read.
        try {
            String versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName is null when the manifest sets none, so callers always get a non-null
            // string.
            return versionName != null ? versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The platform name the server records at sign up.
     */
    public static String getPlatform() {
        return PLATFORM;
    }

    /**
     * True when the device has a connected network. Relies on ACCESS_NETWORK_STATE.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and that case counts as
        // offline.
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        // isConnected is required, not just the presence of a network, so a network that is still
        // connecting or is suspended counts as unavailable.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The upper-case first letters of the first two words of name, e.g. "Jane Doe" gives "JD";
     * an empty string for an empty or null name.
     */
    public static String getMonogramFromName(String name) {
        StringBuilder monogram = new StringBuilder();
        if (!TextUtils.isEmpty(name)) {
            // Trimming first keeps leading spaces from producing an empty first part. Splitting on
            // runs of whitespace means "  jane   doe smith " gives "jane", "doe", "smith" and the
            // monogram "JD".
            for (String part : name.trim().split("\\s+")) {
                // The length check stops after two letters; later parts are still visited but
                // ignored.
                if (part.length() > 0 && monogram.length() < 2) {
                    monogram.append(part.substring(0, 1).toUpperCase());
                }
            }
        }
        return monogram.toString();
    }

    public static void hideKeyboard(Context context, IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A missing manager or a null token makes this a no-op.
        if (imm != null && windowToken != null) {
            imm.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    public static void showKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            // Focus is requested first because the input method attaches to the focused view.
            // SHOW_IMPLICIT lets the system decline to show the keyboard.
            view.requestFocus();
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Logs the user out: removes the stored users and messages, the per-user preferences and the
     * token, and opens the sign-in screen as a new task. With showMessage the user is told that
     * the session has ended.
     */
    public static void resetRegistration(Context context, boolean showMessage) {
        if (MideNoApplication.sDatabaseManager != null) {
            MideNoApplication.sDatabaseManager.removeAllData();
        }
        SharedPreferencesManager.getInstance(context).resetSharedPreferences();
        // Passing null clears the session token held by MideNoApplication.
        MideNoApplication.updateToken(null);

        if (showMessage) {
            // The toast is shown before the sign-in activity is started.
            Toast.makeText(context, R.string.session_expired, Toast.LENGTH_LONG).show();
        }

        Intent intent = new Intent(context, AuthenticationActivity.class);
        // NEW_TASK is needed because context need not be an activity. CLEAR_TASK drops the
        // existing back stack, so Back cannot return to the signed-out user's screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
