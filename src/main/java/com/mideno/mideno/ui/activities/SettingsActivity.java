/*
 * Builds the settings screen: five switches mirror stored preferences, and a set of rows open
 * store, social, help, legal and mail pages through implicit intents. initializeViews wires every
 * view once, after the layout is inflated. Each switch keeps its preference in step through its
 * own change listener, and the row around it only flips the switch. Each outside action is started
 * inside a try block and shows a snackbar when no app can take the intent, and actions are logged
 * through FlurryManager. getDeviceInfoString builds the plain-text body of the feedback mails from
 * package, device and user data, optionally with a notice about an attached database.
 */
package com.mideno.mideno.ui.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.mideno.mideno.R;
import com.mideno.mideno.config.FlurryManager;
import com.mideno.mideno.storage.persistent.SharedPreferencesManager;
import com.mideno.mideno.ui.activities.base.BaseActionbarActivity;
import com.mideno.mideno.ui.views.typeface.TypefaceTextView;
import com.mideno.mideno.utils.FileUtils;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Activity manages the user settings.
 */
public class SettingsActivity extends BaseActionbarActivity {

    /**
     * Base site address; the FAQ page is reached by appending MIME_FAQ to it.
     */
    public static final String MIME_WEBSITE = "http://www.app.example";
    public static final String MIME_FAQ = "/faq";
    public static final String MIME_VIDEO_URL = "http://app.example/video";     // Link shared on social networks
    /**
     * Ends with an empty text parameter so the caller can append the URL-encoded tweet text
     * directly after it.
     */
    public static final String TWITTER_BASE_URL = "https://twitter.com/intent/tweet?url=" + MIME_VIDEO_URL
            + "&hashtags=exampleapp&text=";
    /**
     * Package name used both to test whether the Facebook app is installed and to aim the share
     * intent at that app alone.
     */
    public static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    public static final String FACEBOOK_SHARE_URL = "https://www.facebook.com/sharer/sharer.php?u=" + MIME_VIDEO_URL;
    private static final String MIDENO_FACEBOOK = "https://www.facebook.com/ExampleApp";
    private static final String MIME_PRIVACY_POLICY = "http://legal.app.example/privacy.html";
    private static final String MIME_TERMS_OF_SERVICE = "http://legal.app.example/terms.html";
    // Using for email feedback
    public static final String EMAIL_RECIPIENT = "feedback@app.example";
    /**
     * Subject used by both the short-tap and the long-tap feedback mails.
     */
    private static final String FEEDBACK_SUBJECT = "Feedback [Android]";
    public static final String VERIF_FAILED_SUBJECT = "Verification failed [Android]";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come before initializeViews, since every findViewById there looks up
        // views in this inflated layout and would return null without it.
        setContentView(R.layout.activity_settings);
        initializeViews();

        FlurryManager.log("View settings");
    }

    /**
     * Wires each view once. The five switch blocks follow one pattern: load the stored value,
     * attach a change listener, and let the surrounding row toggle the switch. The remaining
     * blocks are outbound actions whose failure shows a snackbar and does not crash the screen.
     */
    private void initializeViews() {
        final SwitchCompat soundSwitch = (SwitchCompat) findViewById(R.id.settings_sound_switch);
        // The stored value is applied before the listener is attached, so loading the screen
        // neither writes the preference back nor logs a toggle.
        soundSwitch.setChecked(SharedPreferencesManager.getInstance(this).getSoundEnabled());
        soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every change, whether made on the switch itself or through its row, arrives
                // here, so the preference write and the log stay in one place.
                SharedPreferencesManager.getInstance(SettingsActivity.this).setSoundEnabled(isChecked);
                FlurryManager.log(isChecked ? "Turn ON Sound Effects" : "Turn OFF Sound Effects");
            }
        });
        findViewById(R.id.sound_switch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the row flips the switch; setChecked then fires the change
                // listener above, which saves the new value.
                soundSwitch.setChecked(!soundSwitch.isChecked());
            }
        });

        final SwitchCompat contentPushSwitch = (SwitchCompat) findViewById(R.id.settings_content_push_notification_switch);
        // Content push notifications keep their own preference, separate from the notification
        // sound and vibration switches below.
        contentPushSwitch.setChecked(SharedPreferencesManager.getInstance(this).getContentPushEnabled());
        contentPushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferencesManager.getInstance(SettingsActivity.this).setContentPushEnabled(isChecked);
                FlurryManager.log(isChecked ? "Turn ON Content push notifications" : "Turn OFF Content push notifications");
            }
        });
        findViewById(R.id.content_push_notification_switch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contentPushSwitch.setChecked(!contentPushSwitch.isChecked());
            }
        });

        final SwitchCompat notificationSoundSwitch = (SwitchCompat) findViewById(R.id.settings_notification_sound_switch);
        notificationSoundSwitch.setChecked(SharedPreferencesManager.getInstance(this).getNotificationSoundEnabled());
        notificationSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferencesManager.getInstance(SettingsActivity.this).setNotificationSoundEnabled(isChecked);
                FlurryManager.log(isChecked ? "Turn ON Sound" : "Turn OFF Sound");
            }
        });

        findViewById(R.id.notification_sound_switch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notificationSoundSwitch.setChecked(!notificationSoundSwitch.isChecked());
            }
        });

        final SwitchCompat notificationVibrationSwitch = (SwitchCompat) findViewById(R.id.settings_notification_vibrate_switch);
        notificationVibrationSwitch.setChecked(SharedPreferencesManager.getInstance(this).getNotificationVibrationEnabled());
        notificationVibrationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferencesManager.getInstance(SettingsActivity.this).setNotificationVibrationEnabled(isChecked);
                FlurryManager.log(isChecked ? "Turn ON Vibration" : "Turn OFF Vibration");
            }
        });
        findViewById(R.id.notification_vibrate_switch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notificationVibrationSwitch.setChecked(!notificationVibrationSwitch.isChecked());
            }
        });

        final SwitchCompat savePhotosSwitch = (SwitchCompat) findViewById(R.id.settings_auto_save_switch);
        // Auto-save of incoming photos follows the same load-then-listen order as the other
        // switches.
        savePhotosSwitch.setChecked(SharedPreferencesManager.getInstance(this).getSavePhotos());
        savePhotosSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferencesManager.getInstance(SettingsActivity.this).setSavePhotos(isChecked);
                FlurryManager.log(isChecked ? "Turn ON Save incoming photos to your Gallery" : "Turn OFF Save incoming photos to your Gallery");
            }
        });
        findViewById(R.id.auto_save_switch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePhotosSwitch.setChecked(!savePhotosSwitch.isChecked());
            }
        });

        findViewById(R.id.settings_rate_on_google).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The market scheme opens the store listing for this app's own package name;
                    // with no app registered for that scheme, startActivity throws
                    // ActivityNotFoundException.
                    Intent openStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                    startActivity(openStoreIntent);
                    // Logged only after startActivity returns, so a failed launch is not counted,
                    // unlike the handlers below that log after the catch.
                    FlurryManager.log("Tap Rate on Play Store (Settings)");
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                    SnackbarManager.show(
                            Snackbar.with(SettingsActivity.this)
                                    .type(SnackbarType.MULTI_LINE)
                                    .text(getString(R.string.no_browser_found)));
                }
            }
        });

        findViewById(R.id.settings_tweet_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The tweet text from resources is URL-encoded before it is appended, so
                    // spaces and symbols do not break the query string; the link and hashtag come
                    // from TWITTER_BASE_URL.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(TWITTER_BASE_URL
                                    + URLEncoder.encode(getString(R.string.settings_share_social_twitter)))));
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                    SnackbarManager.show(
                            Snackbar.with(SettingsActivity.this)
                                    .type(SnackbarType.MULTI_LINE)
                                    .text(getString(R.string.no_browser_found)));
                }
                FlurryManager.log("Tap Tweet about MideNo (Settings)");
            }

        });

        findViewById(R.id.settings_share_on_facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Probe only: the result is ignored, and the NameNotFoundException thrown when
                    // the app is absent jumps to the web fallback.
                    getPackageManager().getPackageInfo(FACEBOOK_PACKAGE, 0);

                    // A plain-text share of MIME_VIDEO_URL aimed at the Facebook package alone, so
                    // no chooser appears.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, MIME_VIDEO_URL);
                    intent.setPackage(FACEBOOK_PACKAGE);
                    startActivity(intent);
                } catch (PackageManager.NameNotFoundException nnfe) {
                    nnfe.printStackTrace();
                    Intent intent = null;
                    try {
                        // Without the app, the web sharer page receives the same link through its
                        // u parameter and opens in any app that handles the address.
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(FACEBOOK_SHARE_URL));
                        startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {
                        anfe.printStackTrace();
                        SnackbarManager.show(
                                Snackbar.with(SettingsActivity.this)
                                        .type(SnackbarType.MULTI_LINE)
                                        .text(getString(R.string.no_browser_found)));
                    }
                }
                FlurryManager.log("Tap Share on FB (Settings)");
            }
        });

        TypefaceTextView emailUsTextView = (TypefaceTextView) findViewById(R.id.settings_email_us);
        emailUsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // The rfc822 type narrows the chooser to apps that handle mail.
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{EMAIL_RECIPIENT});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, FEEDBACK_SUBJECT);
                // Passing null as the phone number makes the body carry the logged-in user ID, and
                // false leaves out the database notice.
                emailIntent.putExtra(Intent.EXTRA_TEXT, getDeviceInfoString(SettingsActivity.this, null, false));

                try {
                    // createChooser shows the picker every time, not a remembered default app.
                    startActivity(Intent.createChooser(emailIntent, getString(R.string.choose)));
                } catch (ActivityNotFoundException ex) {
                    SnackbarManager.show(
                            Snackbar.with(SettingsActivity.this)
                                    .text(getString(R.string.no_email_client_installed)));
                }
                FlurryManager.log("Tap Email Us (Settings)");
            }
        });

        emailUsTextView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Long press sends the same feedback mail with two attachments, so the
                // multiple-send action with a list in EXTRA_STREAM is used in place of a single
                // stream.
                Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{EMAIL_RECIPIENT});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, FEEDBACK_SUBJECT);
                emailIntent.putExtra(Intent.EXTRA_TEXT, getDeviceInfoString(SettingsActivity.this, null, true));

                // Copy the app database to the private cache folder; the mail app reads the copy
                // through the file provider, with read access granted for this mail only
                File databaseCopy = new File(getCacheDir(), "database_mideno.sqlite");

                // getDatabasePath resolves the name under the app's private databases folder,
                // which other apps cannot read; the copy in the cache folder is what gets shared.
                File databaseFile = getDatabasePath("mideno.sqlite");
                try {
                    // An IOException while opening or copying is printed and does not stop the
                    // mail from being built.
                    FileInputStream in = new FileInputStream(databaseFile);
                    try {
                        FileUtils.copyFile(in, new FileOutputStream(databaseCopy));
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                ArrayList<Uri> uris = new ArrayList<>();
                // The log is referenced by a file URI under the app's folder on external storage,
                // built from the package name, as in Android/data/<package>/mideno.log.
                Uri logUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + File.separator +
                        "Android/data/" + getPackageName() + "/mideno.log"));
                uris.add(logUri);
                // The authority string must match a FileProvider declared for this app whose paths
                // cover the cache folder; otherwise getUriForFile throws IllegalArgumentException.
                Uri databaseUri = FileProvider.getUriForFile(SettingsActivity.this, "com.mideno.mideno.fileprovider", databaseCopy);
                uris.add(databaseUri);
                emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                // Grants the receiving mail app temporary read access to the content URIs in the
                // intent, without which it could not open the database copy.
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                try {
                    startActivity(Intent.createChooser(emailIntent, getString(R.string.choose)));
                } catch (ActivityNotFoundException ex) {
                    SnackbarManager.show(
                            Snackbar.with(SettingsActivity.this)
                                    .text(getString(R.string.no_email_client_installed)));
                }
                FlurryManager.log("Long Tap Email Us (Settings)");
                // Returning true consumes the long press, so the short-tap handler does not also
                // fire.
                return true;
            }
        });

        findViewById(R.id.settings_faq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The FAQ address is MIME_WEBSITE followed by MIME_FAQ.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(MIME_WEBSITE + MIME_FAQ)));
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                    SnackbarManager.show(
                            Snackbar.with(SettingsActivity.this)
                                    .type(SnackbarType.MULTI_LINE)
                                    .text(getString(R.string.no_browser_found)));
                }
                FlurryManager.log("Tap FAQ");
            }
        });

        findViewById(R.id.settings_follow_on_twitter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The inner catch covers only the app-scheme launch; if the browser fallback
                    // also fails, its ActivityNotFoundException reaches the outer catch and the
                    // snackbar.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=ExampleApp")));
                    } catch (Exception ex) {
                        // no twitter app, revert to browser
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/#!/ExampleApp")));
                    }
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                    SnackbarManager.show(
                            Snackbar.with(SettingsActivity.this)
                                    .type(SnackbarType.MULTI_LINE)
                                    .text(getString(R.string.no_browser_found)));
                }
                FlurryManager.log("Tap Follow us on Twitter");
            }
        });

        findViewById(R.id.settings_like_facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri;
                try {
                    // The installed-app check only chooses the URI; the single startActivity below
                    // opens whichever one was picked.
                    getPackageManager().getPackageInfo(FACEBOOK_PACKAGE, 0);
                    // Wraps the page address in the app's facewebmodal scheme so the installed app
                    // opens it, not a browser.
                    uri = Uri.parse("fb://facewebmodal/f?href=" + MIDENO_FACEBOOK);
                } catch (PackageManager.NameNotFoundException e) {
                    uri = Uri.parse(MIDENO_FACEBOOK);
                }

                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                    SnackbarManager.show(
                            Snackbar.with(SettingsActivity.this)
                                    .type(SnackbarType.MULTI_LINE)
                                    .text(getString(R.string.no_browser_found)));
                }
                FlurryManager.log("Tap Like us on Facebook");
            }
        });

        findViewById(R.id.settings_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(MIME_PRIVACY_POLICY)));
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                    SnackbarManager.show(
                            Snackbar.with(SettingsActivity.this)
                                    .type(SnackbarType.MULTI_LINE)
                                    .text(getString(R.string.no_browser_found)));
                }
                FlurryManager.log("Tap Privacy Police");
            }
        });

        findViewById(R.id.settings_terms_of_service).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(MIME_TERMS_OF_SERVICE)));
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                    SnackbarManager.show(
                            Snackbar.with(SettingsActivity.this)
                                    .type(SnackbarType.MULTI_LINE)
                                    .text(getString(R.string.no_browser_found)));
                }
                FlurryManager.log("Tap Terms of Service");
            }
        });

        TextView versionTextView = (TextView) findViewById(R.id.settings_version);
        // The label shows a literal string, while the feedback mail body reads versionName and
        // versionCode from the package.
        versionTextView.setText("1.2.0");
    }

    /**
     * Builds a newline-separated report for mail bodies. A non-empty phoneNumber replaces the user
     * ID line, and isWithDatabase appends the database notice after a blank line.
     */
    public static String getDeviceInfoString(Context context, String phoneNumber, boolean isWithDatabase) {
        PackageInfo packageInfo = null;
        try {
            // A NameNotFoundException here leaves packageInfo null, and the version line is
            // skipped.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        StringBuilder emailText = new StringBuilder();
        if (packageInfo != null) {
            // For example, versionName 2.0 with versionCode 5 gives the line "Version code: 2.0
            // (5)".
            emailText.append("Version code: ").append(packageInfo.versionName).append(" (").append(packageInfo.versionCode).append(")").append("\n");
        }
        emailText.append("Device: ").append(android.os.Build.MANUFACTURER).append(" ").append(android.os.Build.MODEL)
                .append("\n");
        // Starts empty so that if reading ANDROID_ID throws, the Device Name line still prints,
        // ending in the model followed by a bare underscore.
        String uniqueDeviceId = "";
        try {
            uniqueDeviceId = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception ex) {
            // ignore
        }
        emailText.append("Device Name: ").append(android.os.Build.MODEL).append("_").append(uniqueDeviceId).append("\n");
        // SDK_INT is the API level number; RELEASE is the user-visible version string.
        emailText.append("OS: ").append(android.os.Build.VERSION.SDK_INT).append(" (release: ")
                .append(android.os.Build.VERSION.RELEASE).append(")").append("\n");

        // TextUtils.isEmpty treats both null and the empty string as missing, so either one falls
        // back to the stored user ID.
        if (TextUtils.isEmpty(phoneNumber)) {
            emailText.append("User ID: ").append(SharedPreferencesManager.getInstance(context).getLoggedInUserId()).append("\n");
        } else {
            emailText.append("Phone Number: ").append(phoneNumber).append("\n");
        }
        if (isWithDatabase) {
            // The notice is framed by blank lines so it stands apart from the device data above
            // it.
            emailText.append("\n").append(context.getResources().getString(R.string.send_with_database_alert)).append("\n").append("\n");
        }
        return emailText.toString();
    }
}
