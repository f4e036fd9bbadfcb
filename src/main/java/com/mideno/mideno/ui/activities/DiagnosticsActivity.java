/*
 * A developer screen with tools for checking this install. It hashes a typed phone number with
 * EncryptionUtils, sends an UpdateUserRequest through the shared Volley queue, and writes the
 * returned user to preferences and the database. It also shows the device name, push registration
 * id, server URL and the phone number passed in the intent. It can send a local broadcast that
 * imitates the contact sync service's user-does-not-exist error. All wiring happens in onCreate,
 * and the activity keeps no state of its own.
 */
package com.mideno.mideno.ui.activities;

import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mideno.mideno.R;
import com.mideno.mideno.model.User;
import com.mideno.mideno.rest.VolleyRequestManager;
import com.mideno.mideno.rest.requests.user.UpdateUserRequest;
import com.mideno.mideno.rest.service.RequestUrlFactory;
import com.mideno.mideno.service.ContactsSyncService;
import com.mideno.mideno.storage.nonpersistent.MideNoApplication;
import com.mideno.mideno.storage.persistent.SharedPreferencesManager;
import com.mideno.mideno.utils.EncryptionUtils;
import com.mideno.mideno.utils.manager.GcmManager;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;

import java.util.Arrays;

public class DiagnosticsActivity extends AppCompatActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics);
        findViewById(R.id.hash_phone_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Anything encrypt throws is caught and its message is shown in place of the hash,
                // so bad input shows error text in the result view instead of closing the screen.
                String hashedNumber;
                try {
                    hashedNumber = EncryptionUtils.encrypt(((EditText) findViewById(R.id.hash_phone_edittext)).getText().toString());
                }
                catch (Exception e) {
                    e.printStackTrace();
                    hashedNumber = e.getMessage();
                }
                ((TextView)findViewById(R.id.hash_phone_text)).setText(hashedNumber);
            }
        });

        findViewById(R.id.gimme_300_coins).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request goes on the app-wide Volley queue with the current push registration
                // id. Volley delivers both listeners on the main thread, so they can show
                // snackbars directly.
                VolleyRequestManager.getRequestQueue().add(new UpdateUserRequest(null, Arrays.asList(1), null, -1, null, GcmManager.getInstance(DiagnosticsActivity.this).getRegistrationId(DiagnosticsActivity.this), new Response.Listener<User>() {
                    @Override
                    public void onResponse(User user) {
                        // The 300 here is a fixed format argument and is not read from the
                        // response. The stored coin count below does come from user.getCoins().
                        SnackbarManager.show(
                                Snackbar.with(DiagnosticsActivity.this) // context
                                        .text(getString(R.string.purchase_coins_success, 300))); // text to display

                        // Update stored coins
                        SharedPreferencesManager.getInstance(getApplicationContext()).
                                setUserCoins(user.getCoins());

                        // Storing new user to DB
                        try {
                            // A database failure is only printed, so preferences can already hold
                            // the new coin count while the user row stays old.
                            MideNoApplication.sDatabaseManager.insertOrUpdateUser(user, false);
                        } catch (SQLiteException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();

                        MideNoApplication.log("DiagnosticsActivity.UpdateUserRequest: " + error.getMessage());

                        SnackbarManager.show(
                                Snackbar.with(DiagnosticsActivity.this) // context
                                        .type(SnackbarType.MULTI_LINE)
                                        .text(getString(R.string.consume_failed, 6463)));

                        // On failure, id 1, the same value sent in the request's list, is recorded
                        // as unsynced in preferences.
                        SharedPreferencesManager.getInstance(DiagnosticsActivity.this)
                                .addUnSyncedPackageId(1);
                    }
                }));
            }
        });
        
        ((TextView)findViewById(R.id.device_name)).setText("Yor device name: " + Build.MODEL + "_" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        ((TextView)findViewById(R.id.reg_id)).setText("Push reg id: " + GcmManager.getInstance(getApplicationContext()).getRegistrationId(getApplicationContext()));
        ((TextView)findViewById(R.id.server)).setText("Server url: " + RequestUrlFactory.getBaseUrl() + "\nGzip enabled: true");
        ((TextView)findViewById(R.id.phone_number)).setText("Phone number: " + getIntent().getStringExtra("phone_number"));

        System.err.println("-----------------------------------DiagnosticsActivity.onCreate: " + Build.MODEL + "_" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        System.err.println("-----------------------------------DiagnosticsActivity.onCreate: " + GcmManager.getInstance(getApplicationContext()).getRegistrationId(getApplicationContext()));
        // Sends CONTACT_SYNC_FINISHED with USER_DOESNT_EXIST, using ContactsSyncService's own
        // constants. Only receivers registered in this process see it, because it goes through
        // LocalBroadcastManager.
        findViewById(R.id.reset_registration).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ContactsSyncService.CONTACT_SYNC_FINISHED);
                intent.putExtra(ContactsSyncService.ERROR_MESSAGE, ContactsSyncService.USER_DOESNT_EXIST);
                LocalBroadcastManager.getInstance(DiagnosticsActivity.this.getApplicationContext()).sendBroadcast(intent);
            }
        });
    }
}
