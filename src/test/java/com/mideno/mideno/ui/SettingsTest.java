/*
 * Checks the settings screen end to end under Robolectric, with each test starting from a settings
 * activity built in setUp after the preferences singleton is dropped. Switch states are read back
 * from the activity and from SharedPreferencesManager, and again after a simulated restart. Links
 * and the feedback mail are checked by taking the intents that the activity starts off
 * Robolectric's started-activity queue. That queue is consumed one intent per call, so each click
 * must be followed by exactly one read.
 */
package com.mideno.mideno.ui;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v7.widget.SwitchCompat;

import com.mideno.mideno.R;
import com.mideno.mideno.storage.Prefs;
import com.mideno.mideno.storage.persistent.SharedPreferencesManager;
import com.mideno.mideno.ui.activities.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen: its switches kept in the preferences, its links handed on to other apps and
 * the feedback e-mail.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Row views whose click toggles a setting, kept in the same order as SWITCHES, so index i of
     * one array and index i of the other name the same setting. The order also matches the five
     * preference getters asserted in eachSwitchSurvivesARestart.
     */
    private static final int[] ROWS = {R.id.sound_switch, R.id.content_push_notification_switch,
            R.id.notification_sound_switch, R.id.notification_vibrate_switch, R.id.auto_save_switch};
    /**
     * The SwitchCompat views that show each state. states() reads these rather than the rows, so
     * the test checks that clicking a row drives its switch.
     */
    private static final int[] SWITCHES = {R.id.settings_sound_switch, R.id.settings_content_push_notification_switch,
            R.id.settings_notification_sound_switch, R.id.settings_notification_vibrate_switch, R.id.settings_auto_save_switch};

    private Application mApp;
    private SettingsActivity mSettings;

    @Before
    public void setUp() throws Exception {
        // Each test gets the application object Robolectric set up for it; intents and the package
        // manager are inspected through its shadow.
        mApp = RuntimeEnvironment.getApplication();
        // A fresh device: the preferences singleton keeps the first test's store otherwise.
        dropPreferencesSingleton();
        // setup() runs the activity through create, start and resume, so the switches already hold
        // their stored states when a test starts.
        mSettings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void eachSwitchSurvivesARestart() throws Exception {
        // Snapshot before any click; every later check compares against the inverse of these
        // values, so the test holds whatever the defaults are.
        boolean[] before = states(mSettings);
        for (int row : ROWS) {
            // Clicking the row, not the switch itself, is the path under test: one click flips
            // each setting exactly once.
            mSettings.findViewById(row).performClick();
        }
        SharedPreferencesManager prefs = SharedPreferencesManager.getInstance(mApp);
        // The preferences must already hold the new values before any restart, which shows each
        // click is written through at once.
        assertEquals(!before[0], prefs.getSoundEnabled());
        assertEquals(!before[1], prefs.getContentPushEnabled());
        assertEquals(!before[2], prefs.getNotificationSoundEnabled());
        assertEquals(!before[3], prefs.getNotificationVibrationEnabled());
        assertEquals(!before[4], prefs.getSavePhotos());

        mSettings.finish();
        // Without dropping the singleton, the rebuilt activity could read the values cached in
        // memory instead of the stored ones, and the restart would prove nothing.
        dropPreferencesSingleton();
        ActivityController<SettingsActivity> restarted = Robolectric.buildActivity(SettingsActivity.class).setup();
        boolean[] after = states(restarted.get());
        for (int i = 0; i < after.length; i++) {
            // For booleans, not equal to before means equal to the toggled value, so every switch
            // must come back flipped after the restart.
            assertNotEquals("switch " + i, before[i], after[i]);
        }
    }

    @Test
    public void linksAreHandedOnAsIntents() throws Exception {
        // Pairs of a view id name and the exact data URI expected from its click. The tweet link
        // carries the share text URL-encoded as UTF-8, so spaces become "+". The Facebook share
        // row expects the plain web URL here because no Facebook package is installed in this
        // test.
        String[][] links = {
                {"settings_rate_on_google", "market://details?id=" + mApp.getPackageName()},
                {"settings_tweet_about", SettingsActivity.TWITTER_BASE_URL + URLEncoder.encode(mApp.getString(R.string.settings_share_social_twitter), "UTF-8")},
                {"settings_share_on_facebook", SettingsActivity.FACEBOOK_SHARE_URL},
                {"settings_follow_on_twitter", "twitter://user?screen_name=ExampleApp"},
                {"settings_like_facebook", "https://www.facebook.com/ExampleApp"},
                {"settings_faq", SettingsActivity.MIME_WEBSITE + SettingsActivity.MIME_FAQ},
                {"settings_policy", "http://legal.app.example/privacy.html"},
                {"settings_terms_of_service", "http://legal.app.example/terms.html"}};
        for (String[] link : links) {
            // Views are looked up by resource name through getIdentifier, so a renamed id yields 0
            // and findViewById then returns null, failing the click with an exception.
            mSettings.findViewById(mSettings.getResources().getIdentifier(link[0], "id", mApp.getPackageName())).performClick();
            // getNextStartedActivity removes the intent it returns, so each loop pass sees only
            // the intent started by its own click.
            Intent intent = shadowOf(mApp).getNextStartedActivity();
            assertEquals(link[0], Intent.ACTION_VIEW, intent.getAction());
            assertEquals(link[0], link[1], intent.getDataString());
        }
    }

    @Test
    public void facebookShareGoesToTheFacebookAppWhenInstalled() {
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = SettingsActivity.FACEBOOK_PACKAGE;
        // Registering the package with the shadow package manager makes the app see the Facebook
        // app as installed, which switches both Facebook rows onto their in-app paths.
        shadowOf(mApp.getPackageManager()).installPackage(facebook);

        mSettings.findViewById(R.id.settings_share_on_facebook).performClick();
        Intent share = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(SettingsActivity.FACEBOOK_PACKAGE, share.getPackage());
        assertEquals(SettingsActivity.MIME_VIDEO_URL, share.getStringExtra(Intent.EXTRA_TEXT));

        mSettings.findViewById(R.id.settings_like_facebook).performClick();
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/ExampleApp",
                shadowOf(mApp).getNextStartedActivity().getDataString());
    }

    @Test
    public void emailCarriesTheDeviceInfo() {
        // The user id is stored after setUp has already built the activity, so this passes only if
        // the mail body reads the id at click time.
        SharedPreferencesManager.getInstance(mApp).storeLoggedInUserId(31);
        mSettings.findViewById(R.id.settings_email_us).performClick();
        Intent mail = chosen();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(SettingsActivity.EMAIL_RECIPIENT, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // Each assertion passes the whole text as its message, so a failure prints the body that
        // was actually built.
        assertTrue(text, text.contains("Device: " + Build.MANUFACTURER + " " + Build.MODEL));
        assertTrue(text, text.contains("OS: " + Build.VERSION.SDK_INT));
        assertTrue(text, text.contains("User ID: 31"));
    }

    @Test
    public void longPressOnEmailAttachesTheLogAndADatabaseCopy() throws Exception {
        // A long press picks the variant that carries attachments; a plain click sends only text,
        // as in the test above.
        mSettings.findViewById(R.id.settings_email_us).performLongClick();
        Intent mail = chosen();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(mApp.getString(R.string.send_with_database_alert)));
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        // The first attachment is the log file, at a path under the app's Android/data folder that
        // ends in mideno.log.
        assertTrue(files.get(0).getPath().endsWith("/Android/data/" + mApp.getPackageName() + "/mideno.log"));
        // The database copy stays private: the mail app may read it through the app's file provider.
        assertEquals("content", files.get(1).getScheme());
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The shared copy must match the live database byte for byte, read back through the
        // content resolver as a mail app would read it.
        assertArrayEquals(Files.readAllBytes(mApp.getDatabasePath("mideno.sqlite").toPath()),
                readAll(mApp.getContentResolver().openInputStream(files.get(1))));
        // No copy of the database may remain on external storage under the app's data folder.
        assertFalse(new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + mApp.getPackageName() + "/database_mideno.sqlite").exists());
    }

    private static byte[] readAll(InputStream in) throws Exception {
        // The finally block closes the stream even when a read throws, so a failed assertion does
        // not leave the provider stream open.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 only at end of stream; a short read writes only the bytes it
            // actually filled, e.g. 100 of the 8192.
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * What a new process starts with: no SharedPreferencesManager instance yet.
     */
    private static void dropPreferencesSingleton() throws Exception {
        Prefs.reset();
    }

    private Intent chosen() {
        // The feedback mail is expected inside a chooser; any other action fails here before the
        // inner intent is used.
        Intent chooser = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Returns the wrapped mail intent, whose action, extras and flags the callers check.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static boolean[] states(SettingsActivity settings) {
        boolean[] states = new boolean[SWITCHES.length];
        for (int i = 0; i < SWITCHES.length; i++) {
            // The cast assumes every SWITCHES entry is a SwitchCompat; a view of another type
            // throws ClassCastException.
            states[i] = ((SwitchCompat) settings.findViewById(SWITCHES[i])).isChecked();
        }
        return states;
    }
}
