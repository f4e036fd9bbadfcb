/*
 * Drives the diagnostics activity against a MideNoServer that is started before each test and
 * stopped after it. The screen shows the server url and the phone number passed in its intent, and
 * it encrypts a typed number. Its gimme button credits a coin package on the server, or keeps the
 * package as unsynced when there is no session. Resetting the registration sends a local
 * broadcast. Work that goes over the network finishes on other threads, so waitFor polls a
 * condition while draining the main looper and fails after 15 seconds.
 */
package com.mideno.mideno.ui;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.TextView;

import com.mideno.mideno.R;
import com.mideno.mideno.storage.Prefs;
import com.mideno.mideno.model.User;
import com.mideno.mideno.storage.nonpersistent.MideNoApplication;
import com.mideno.mideno.storage.persistent.SharedPreferencesManager;
import com.mideno.mideno.ui.activities.DiagnosticsActivity;
import com.mideno.mideno.utils.EncryptionUtils;
import com.mideno.stubs.server.MideNoServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The hidden diagnostics screen against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {

    private MideNoServer mServer;
    private Application mApp;
    private DiagnosticsActivity mDiagnostics;

    @Before
    public void setUp() throws Exception {
        mServer = MideNoServer.start();
        mApp = RuntimeEnvironment.getApplication();
        // A fresh device: the preferences singleton keeps the first test's store otherwise.
        Prefs.reset();
        // The phone number extra is what the screen prints on its phone line; setup takes the
        // activity through create, start and resume so its views exist.
        mDiagnostics = Robolectric.buildActivity(DiagnosticsActivity.class,
                new Intent(mApp, DiagnosticsActivity.class).putExtra("phone_number", "+49 30 1234567")).setup().get();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void showsTheReplacementServerAndEncryptsANumber() throws Exception {
        // Only the start of the line is compared, so text after the api path does not matter.
        assertTrue(text(R.id.server).startsWith("Server url: " + mServer.getBaseUrl() + "api/"));
        assertEquals("Phone number: +49 30 1234567", text(R.id.phone_number));

        ((EditText) mDiagnostics.findViewById(R.id.hash_phone_edittext)).setText("+49301234567");
        mDiagnostics.findViewById(R.id.hash_phone_button).performClick();
        // The expected value comes from encrypting the same input here, so the screen must show
        // the plain EncryptionUtils result.
        assertEquals(EncryptionUtils.encrypt("+49301234567"), text(R.id.hash_phone_text));
    }

    @Test
    public void gimmeCoinsCreditsPackageOneOnTheServer() throws Exception {
        // The user is created with the encrypted number and a starting balance of 10, so any
        // server balance above 10 proves the credit.
        int userId = mServer.addUser(EncryptionUtils.encrypt("+49301234567"), User.MALE, 10);
        MideNoApplication.updateToken(mServer.getToken(userId));
        // The token authorises the request, and the stored user id picks the per-user coin key
        // read below.
        SharedPreferencesManager.getInstance(mApp).storeLoggedInUserId(userId);

        mDiagnostics.findViewById(R.id.gimme_300_coins).performClick();
        waitFor(() -> mServer.getCoins(userId) > 10);
        // The second wait checks that the local balance takes the server's new value, not merely
        // that the server changed.
        waitFor(() -> SharedPreferencesManager.getInstance(mApp).getUserCoins() == mServer.getCoins(userId));
    }

    @Test
    public void gimmeCoinsWithoutASessionKeepsThePackageUnsynced() throws Exception {
        // Without a token the credit cannot be sent, so the package must be kept in preferences
        // instead.
        MideNoApplication.updateToken(null);
        mDiagnostics.findViewById(R.id.gimme_300_coins).performClick();
        waitFor(() -> SharedPreferencesManager.getInstance(mApp).getUnSyncedCoinPackageIds() != null);
        // The stored list must hold exactly one entry, the package id 1.
        assertEquals(Arrays.asList(1), SharedPreferencesManager.getInstance(mApp).getUnSyncedCoinPackageIds());
    }

    @Test
    public void resetRegistrationAnnouncesAnUnknownUser() {
        final List<Intent> received = new ArrayList<>();
        // The receiver is registered before the click, so the broadcast is not missed.
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("ContactSyncFinished"));

        mDiagnostics.findViewById(R.id.reset_registration).performClick();
        // Local broadcasts are delivered through a main-thread handler, so the looper is drained
        // before counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        // The reset is reported under the contacts-sync action with the error extra saying the
        // user does not exist.
        assertEquals("UserDoesntExist", received.get(0).getStringExtra("SyncServiceErrorMessage"));
    }

    private String text(int id) {
        return ((TextView) mDiagnostics.findViewById(id)).getText().toString();
    }

    /**
     * Rechecks the condition every 10 ms, draining the main looper each round so posted results
     * can land, and fails once 15 seconds have passed.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
