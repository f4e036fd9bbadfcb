/*
 * Drives sign-in through the real activities against a stub server, which is started before each
 * test and stopped after it. openAuthentication follows the launcher to the phone-number screen,
 * and openActivation goes on from there through the confirmation dialog to the code screen. The
 * tests then finish the flow and check the preferences, the local database and the next activity.
 * Network replies come back on Volley's threads and are delivered on the main looper, so tests
 * poll with waitFor. Stored preferences are reset in setUp so that no signed-in state carries over
 * between tests.
 */
package com.mideno.mideno.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.google.gson.JsonObject;
import com.mideno.mideno.R;
import com.mideno.mideno.storage.Prefs;
import com.mideno.mideno.model.User;
import com.mideno.mideno.rest.VolleyRequestManager;
import com.mideno.mideno.rest.requests.user.LoginRequest;
import com.mideno.mideno.service.SignedInUser;
import com.mideno.mideno.storage.nonpersistent.MideNoApplication;
import com.mideno.mideno.storage.persistent.SharedPreferencesManager;
import com.mideno.mideno.ui.activities.ActivationActivity;
import com.mideno.mideno.ui.activities.AuthenticationActivity;
import com.mideno.mideno.ui.activities.ContainerActivity;
import com.mideno.mideno.ui.activities.CreateProfileActivity;
import com.mideno.mideno.utils.EncryptionUtils;
import com.mideno.stubs.server.MideNoServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-in as a new or returning user would do it: from the launcher to the phone number, the code
 * by SMS, and on to the main screen or the profile creation.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Typed with spaces as a person would enter it; the app must reduce it to DIGITS.
     */
    private static final String TYPED_NUMBER = "+1 650 253 0000";
    /**
     * The normalized form. The stub server records SMS recipients in this form, and users are
     * keyed by its encrypted value.
     */
    private static final String DIGITS = "+16502530000";

    private MideNoServer mServer;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        // A new server per test keeps sent messages and users from leaking across tests; tearDown
        // stops it.
        mServer = MideNoServer.start();
        mApp = RuntimeEnvironment.getApplication();
        // A fresh device: the preferences singleton keeps the first test's store otherwise.
        Prefs.reset();
        // The phone's telephony service holds the permission that SMS_RECEIVED requires of its sender.
        shadowOf(mApp).grantPermissions("android.permission.BROADCAST_SMS");
    }

    @After
    public void tearDown() {
        // Stopping it again after aFailedLoginCanBeTriedAgain already stopped it is part of normal
        // teardown in that test.
        mServer.stop();
    }

    @Test
    public void returningUserSignsInWithTheCodeFromTheSms() throws Exception {
        // Registers an existing account for the encrypted number, with a gender and 250 coins, so
        // the login path is taken rather than profile creation.
        int userId = mServer.addUser(EncryptionUtils.encrypt(DIGITS), User.FEMALE, 250);
        ActivationActivity activation = openActivation();

        // The code goes out by a request on a background thread, so the test polls until the
        // server has recorded it.
        waitFor(() -> !mServer.getSentSms().isEmpty());
        MideNoServer.Sms sms = mServer.getSentSms().get(0);
        assertEquals("twilio", sms.provider);
        assertEquals(DIGITS, sms.to);
        // Feeds the received text back as an incoming SMS; the next assertion expects the app to
        // fill the code field from it by itself.
        receiveSms(sms.text);

        EditText code = activation.findViewById(R.id.activation_verification);
        // The field holds only the code, so the app must pick it out of the surrounding message
        // text.
        assertEquals(String.valueOf(sms.code), code.getText().toString());
        activation.findViewById(R.id.next).performClick();

        Intent main = waitForStartedActivity();
        assertEquals(ContainerActivity.class.getName(), main.getComponent().getClassName());
        // The account id, coins and token must be written to persistent preferences, and the
        // stored token must equal the one held in memory.
        assertEquals(userId, (int) SharedPreferencesManager.getInstance(mApp).getLoggedInUserId());
        assertEquals(250, SharedPreferencesManager.getInstance(mApp).getUserCoins());
        assertEquals(MideNoApplication.getUserToken(), SharedPreferencesManager.getInstance(mApp).getUserToken());
        assertNotNull(MideNoApplication.sDatabaseManager.getUserById(userId));
        // The container is built from the intent that the sign-in actually started, so extras
        // passed along are the ones it receives.
        ContainerActivity container = Robolectric.buildActivity(ContainerActivity.class, main).setup().get();
        // Lets posted work, such as fragment transactions, run before the current user and the
        // content fragment are checked.
        idle();
        assertEquals(userId, (int) container.getCurrentUser().getId());
        assertNotNull(container.getSupportFragmentManager().findFragmentById(R.id.content_frame));
    }

    @Test
    public void newUserPicksAGenderAndSignsUp() throws Exception {
        ActivationActivity activation = openActivation();
        // lastCodeSentTo gives -1 until a code has gone to that number.
        waitFor(() -> mServer.lastCodeSentTo(DIGITS) != -1);
        ((EditText) activation.findViewById(R.id.activation_verification)).setText(String.valueOf(mServer.lastCodeSentTo(DIGITS)));
        activation.findViewById(R.id.next).performClick();

        Intent profileIntent = waitForStartedActivity();
        assertEquals(CreateProfileActivity.class.getName(), profileIntent.getComponent().getClassName());
        // No account exists for the number, so the verified code leads to profile creation instead
        // of the main screen.
        Activity profile = Robolectric.buildActivity(CreateProfileActivity.class, profileIntent).setup().get();
        profile.findViewById(R.id.male_text).performClick();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.male_indicator).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.female_indicator).getVisibility());
        // Completing the profile is what creates the account on the server; findUserId then finds
        // it by the encrypted number.
        profile.findViewById(R.id.done).performClick();

        Intent main = waitForStartedActivity();
        assertEquals(ContainerActivity.class.getName(), main.getComponent().getClassName());
        Integer userId = mServer.findUserId(EncryptionUtils.encrypt(DIGITS));
        assertNotNull(userId);
        assertEquals(userId, SharedPreferencesManager.getInstance(mApp).getLoggedInUserId());
        assertEquals(User.MALE, MideNoApplication.sDatabaseManager.getUserById(userId).getGenderIndex());
    }

    @Test
    public void aFailedLoginCanBeTriedAgain() throws Exception {
        mServer.addUser(EncryptionUtils.encrypt(DIGITS), User.FEMALE, 250);
        ActivationActivity activation = openActivation();
        waitFor(() -> !mServer.getSentSms().isEmpty());
        ((EditText) activation.findViewById(R.id.activation_verification)).setText(String.valueOf(mServer.getSentSms().get(0).code));

        // The server is gone by the time the login goes out, after the account check.
        RequestQueue.RequestEventListener serverGoes = (request, event) -> {
            // The account check runs first and still succeeds; only the login request, at the
            // moment it is queued, finds the server gone.
            if (request instanceof LoginRequest && event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                mServer.stop();
            }
        };
        // The request queue is reached statically and outlives the test, so the listener is
        // removed in finally, or later LoginRequests in the same process would stop a server too.
        VolleyRequestManager.getRequestQueue().addRequestEventListener(serverGoes);
        try {
            View next = activation.findViewById(R.id.next);
            next.performClick();
            // Next is disabled while the request is in flight, which blocks a second submit.
            assertFalse(next.isEnabled());
            // Becoming enabled again marks that the failure was handled, so the user can retry; no
            // activity may have been started by then.
            waitFor(next::isEnabled);
            assertNull(shadowOf(mApp).getNextStartedActivity());
        } finally {
            VolleyRequestManager.getRequestQueue().removeRequestEventListener(serverGoes);
        }
    }

    @Test
    public void wrongCodeIsRefused() throws Exception {
        ActivationActivity activation = openActivation();
        waitFor(() -> mServer.lastCodeSentTo(DIGITS) != -1);
        EditText code = activation.findViewById(R.id.activation_verification);
        // A code that the server rejects must leave the user on this screen.
        code.setText("0000");
        activation.findViewById(R.id.next).performClick();
        // Delivers the failed verification reply so the error, the enabled field and the server
        // state can be checked.
        idle();

        assertEquals(activation.getString(R.string.error_invalid_verification_code), code.getError().toString());
        assertTrue(code.isEnabled());
        assertNull(shadowOf(mApp).getNextStartedActivity());
        // A rejected code must not create an account on the server.
        assertNull(mServer.findUserId(EncryptionUtils.encrypt(DIGITS)));
    }

    @Test
    public void invalidNumberIsNotSent() {
        AuthenticationActivity authentication = openAuthentication();
        EditText number = authentication.findViewById(R.id.phone_number);
        // Too short to be a valid number, so validation fails on the device before anything is
        // sent.
        number.setText("+1 123");
        authentication.findViewById(R.id.next).performClick();

        assertEquals(authentication.getString(R.string.invalid_phone_number), number.getError().toString());
        // No confirmation dialog means no request was started.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void unansweredCodeIsResentByNexmoThenCalledThenGivenUp() throws Exception {
        ActivationActivity activation = openActivation();
        waitFor(() -> mServer.getSentSms().size() == 1);
        TextView sendAgain = activation.findViewById(R.id.send_again);

        // Advances the main looper's clock by 181 seconds, running every delayed callback due by
        // then, so the resend option appears without the test waiting that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
        assertEquals(View.VISIBLE, sendAgain.getVisibility());
        assertEquals(activation.getString(R.string.send_again), sendAgain.getText().toString());
        sendAgain.performClick();
        waitFor(() -> mServer.getSentSms().size() == 2);
        // The second send goes through the other provider, after the first provider's message went
        // unanswered.
        assertEquals("nexmo", mServer.getSentSms().get(1).provider);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
        // After the second wait the same control offers a call instead of another SMS.
        assertEquals(activation.getString(R.string.verification_code_call_me), sendAgain.getText().toString());
        sendAgain.performClick();
        waitFor(() -> mServer.getSentSms().size() == 3);
        MideNoServer.Sms call = mServer.getSentSms().get(2);
        assertEquals("twilio", call.provider);
        // The third entry in the sent list is the voice call, made through the first provider
        // again and carrying voice content.
        assertNotNull(call.voice);
        // The same code each time.
        assertEquals(mServer.getSentSms().get(0).code, mServer.getSentSms().get(1).code);

        // After the call, 61 more seconds end the retries: the failure label shows and the
        // send-again control is hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        TextView failed = activation.findViewById(R.id.label_verification_failed);
        assertEquals(View.VISIBLE, failed.getVisibility());
        assertEquals(View.GONE, sendAgain.getVisibility());

        // The failure text holds two clickable spans; their order, FAQ first and mail second, is
        // what the following clicks rely on.
        ClickableSpan[] links = ((Spanned) failed.getText()).getSpans(0, failed.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        // Calling onClick directly acts like a tap on that span.
        links[0].onClick(failed);
        assertEquals("http://app.example/static/faq.html#VerificationCode",
                shadowOf(mApp).getNextStartedActivity().getData().toString());
        links[1].onClick(failed);
        // The support mail is wrapped in a chooser, so the inner intent is taken from
        // EXTRA_INTENT; its body must include the number that was verified.
        Intent mail = shadowOf(mApp).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Phone Number: " + activation.getIntent().getStringExtra("phone_number")));
    }

    @Test
    public void storedUserMissingFromTheDatabaseIsSentBackToSignInWithAMessage() {
        // A stored user id that has no row in the empty local database.
        SharedPreferencesManager.getInstance(mApp).storeLoggedInUserId(77);
        Robolectric.buildActivity(ContainerActivity.class).setup();

        // The container redirects to sign-in instead of showing the main screen, shows the
        // session-expired toast and clears the stored id to -1.
        Intent next = shadowOf(mApp).getNextStartedActivity();
        assertEquals(AuthenticationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(mApp.getString(R.string.session_expired), ShadowToast.getTextOfLatestToast());
        assertEquals(-1, (int) SharedPreferencesManager.getInstance(mApp).getLoggedInUserId());
    }

    @Test
    public void signedInUserOnATooOldVersionIsSentToTheStore() throws Exception {
        JsonObject update = new JsonObject();
        update.addProperty("id", 1);
        update.addProperty("update_display_title", "Time to update");
        update.addProperty("update_display_message", "This version is no longer supported.");
        // A minimum version above the running app's version, so the update check must ask for an
        // update.
        update.addProperty("min_required_version", "1.0.0.1");
        mServer.putItem("update_info", update);
        // Signs a user in through the stub server so the container opens past the session gate.
        SignedInUser.signIn(mApp, mServer, DIGITS, User.FEMALE, true);

        Robolectric.buildActivity(ContainerActivity.class).setup();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Time to update", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_action_left).getVisibility());
        // The dialog cannot be cancelled and has no left action, so the user has no way to skip
        // the update.
        assertFalse(shadowOf(dialog).isCancelable());

        dialog.findViewById(R.id.dialog_action_right).performClick();
        assertEquals("market://details?id=" + mApp.getPackageName(), shadowOf(mApp).getNextStartedActivity().getDataString());
        // It stays showing after the store is opened, so returning to the app still shows the
        // dialog.
        assertTrue(dialog.isShowing());

        // Asked at most once a day.
        ShadowDialog.reset();
        Robolectric.buildActivity(ContainerActivity.class).setup();
        // Gives any background update check time to answer before idle delivers it; a dialog here
        // would mean the check ran a second time.
        Thread.sleep(500);
        idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void currentVersionIsNotAskedToUpdate() throws Exception {
        SignedInUser.signIn(mApp, mServer, DIGITS, User.FEMALE, true);
        Robolectric.buildActivity(ContainerActivity.class).setup();
        // The stored request date becomes nonzero once the check has finished, so the null dialog
        // below is not read too early.
        waitFor(() -> SharedPreferencesManager.getInstance(mApp).getLastUpdateInfoRequestDate() > 0);
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Opens the app from its launcher entry as a new user and follows the session gate to the
     * phone-number screen.
     */
    private AuthenticationActivity openAuthentication() {
        // Starts from the package's launcher intent, confirming that the container is the entry
        // point.
        Intent launcher = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        assertEquals(ContainerActivity.class.getName(), launcher.getComponent().getClassName());
        // With no one signed in, the container starts the authentication screen at once, and the
        // next line picks up that intent.
        Robolectric.buildActivity(ContainerActivity.class, launcher).setup();
        Intent gate = shadowOf(mApp).getNextStartedActivity();
        assertEquals(AuthenticationActivity.class.getName(), gate.getComponent().getClassName());
        return Robolectric.buildActivity(AuthenticationActivity.class, gate).setup().get();
    }

    private ActivationActivity openActivation() {
        AuthenticationActivity authentication = openAuthentication();
        ((EditText) authentication.findViewById(R.id.phone_number)).setText(TYPED_NUMBER);
        authentication.findViewById(R.id.next).performClick();
        // Next opens a confirmation dialog for the number; its right action goes on to activation.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.dialog_action_right).performClick();
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(ActivationActivity.class.getName(), intent.getComponent().getClassName());
        // The extra may keep the number's formatting, so only digits and the plus sign are
        // compared.
        assertEquals(DIGITS, intent.getStringExtra("phone_number").replaceAll("[^0-9+]", ""));
        return Robolectric.buildActivity(ActivationActivity.class, intent).setup().get();
    }

    /**
     * Delivers an SMS as the phone's telephony service would: an SMS_RECEIVED broadcast with one
     * GSM SMS-DELIVER PDU (7-bit text).
     */
    private void receiveSms(String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        String sender = "15005550006";
        pdu.write(0x00);                // no service centre address
        pdu.write(0x04);                // SMS-DELIVER
        // The address length counts digits, not bytes: 11 here.
        pdu.write(sender.length());
        pdu.write(0x91);                // international number
        // Digits are packed two per byte, low nibble first: "15" becomes 0x51. With 11 digits the
        // last byte takes 0xF as filler in its high nibble.
        for (int i = 0; i < sender.length(); i += 2) {
            int high = i + 1 < sender.length() ? sender.charAt(i + 1) - '0' : 0xF;
            pdu.write((high << 4) | (sender.charAt(i) - '0'));
        }
        pdu.write(0x00);                // protocol id
        pdu.write(0x00);                // GSM 7-bit alphabet
        pdu.write(new byte[]{0x62, 0x21, 0x41, 0x32, 0x54, 0x00, 0x00}, 0, 7);
        // For 7-bit text the length counts characters, not the packed bytes written after it.
        pdu.write(text.length());
        // Characters are packed as 7-bit units into a bit buffer, low bits first.
        int bits = 0;
        int buffer = 0;
        for (char c : text.toCharArray()) {
            // For "AB": 'A' (0x41) fills bits 0 to 6 and 'B' (0x42) is shifted left by 7. That
            // gives 0x2141; 0x41 is written and 0x21 is left over with 6 bits.
            buffer |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(buffer & 0xFF);
                buffer >>>= 8;
                bits -= 8;
            }
        }
        // Flushes the last partial byte; in the "AB" case it writes 0x21.
        if (bits > 0) {
            pdu.write(buffer & 0xFF);
        }
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The PDU array and the "3gpp" format are the extras that an SMS_RECEIVED receiver reads
        // to rebuild the message.
        intent.putExtra("pdus", new Object[]{pdu.toByteArray()});
        intent.putExtra("format", "3gpp");
        mApp.sendBroadcast(intent);
        // The broadcast is delivered on the main looper, so idling runs the app's receiver before
        // this returns.
        idle();
    }

    private Intent waitForStartedActivity() throws Exception {
        // A one-element array lets the lambda keep the intent, since getNextStartedActivity
        // removes it from the queue when it returns it.
        final Intent[] started = new Intent[1];
        // The assignment is part of the condition, so the intent found on the last poll is the one
        // returned.
        waitFor(() -> (started[0] = shadowOf(mApp).getNextStartedActivity()) != null);
        return started[0];
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds; Volley answers on its own threads and
     * delivers on the main looper.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // A 15-second deadline; if the condition still fails then, the assertion below ends the
        // test with "timed out".
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            // Sleeps briefly between polls so Volley's threads can finish and post their replies
            // for the next idle.
            Thread.sleep(10);
        }
    }
}
