/*
 * Verifies a phone number by generating a four-digit code, asking for it to be delivered by SMS or
 * call, and checking what the user types or what an incoming SMS contains against it. The code is
 * kept in a static map on MideNoApplication, keyed by phone number, and both the manual check and
 * the SMS listener read it. A countdown timer and the mTimeouts counter move the flow from SMS, to
 * a second SMS, to a call, and finally to a failure label. Once the code matches, the number is
 * encrypted and a server check either logs the existing user in or opens profile creation.
 */
package com.mideno.mideno.ui.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.TaskStackBuilder;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.transition.Fade;
import android.transition.Transition;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mideno.mideno.R;
import com.mideno.mideno.config.FlurryManager;
import com.mideno.mideno.model.User;
import com.mideno.mideno.rest.VolleyRequestManager;
import com.mideno.mideno.rest.requests.base.BaseObjectRequest;
import com.mideno.mideno.rest.requests.user.CheckUserExistsRequest;
import com.mideno.mideno.rest.requests.user.LoginRequest;
import com.mideno.mideno.storage.nonpersistent.MideNoApplication;
import com.mideno.mideno.storage.persistent.SharedPreferencesManager;
import com.mideno.mideno.ui.activities.base.BaseToolbarActivity;
import com.mideno.mideno.ui.listeners.OnSendVerificationCodeListener;
import com.mideno.mideno.ui.views.ProgressButton;
import com.mideno.mideno.utils.ColouredClickableSpanNoUnderline;
import com.mideno.mideno.utils.EncryptionUtils;
import com.mideno.mideno.utils.PhoneNumberUtils;
import com.mideno.mideno.utils.PurchasedItemsUtils;
import com.mideno.mideno.utils.manager.PhoneNumberVerificationManager;
import com.mideno.mideno.utils.sms.SmsReceiver;
import com.mideno.mideno.utils.sms.SmsReceiverInterface;
import com.mideno.mideno.utils.sms.impl.SmsServiceImpl;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * Receives SMS through an SmsServiceImpl that it registers as soon as the first code is requested.
 * Every exit path unregisters it: a matched SMS, a login, profile creation, or destroy.
 */
public class ActivationActivity extends BaseToolbarActivity implements SmsReceiver {

    /**
     * Extra attempts allowed after a failed send. sendRequest counts the first attempt too, so one
     * "send" makes at most six attempts.
     */
    private static final int RETRY_COUNT = 5;
    private static final int CALL_COUNTDOWN_SECONDS = 60;
    private static final int MESSAGE_COUNTDOWN_SECONDS = 180;
    private static final String MIME_FAQ_VERIFICATION_CODE = "http://app.example/static/faq.html#VerificationCode";

    private ProgressButton mNextButton;
    private TextView mCountdown;
    private EditText mVerificationInput;
    private TextView mSendAgain;
    private TextView mRegistrationFailedLabel;
    private CountDownTimer mCountDownTimer;
    private String mPhoneNumber;
    private Handler mHandler;
    /**
     * Counts attempts in the current send cycle. It is reset only when the user taps "send again",
     * so the retry budget starts fresh for each cycle.
     */
    private int mRetryCount = 0;
    /**
     * Number of countdowns that have ended, from 0 to 2. At 0 or 1 the next request is an SMS, at
     * 2 it is a call, and a countdown ending at 2 shows the failure label.
     */
    private int mTimeouts = 0;
    private SmsReceiverInterface mSmsService;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // Fade transition
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Content transitions must be requested before the content view is set. That is why
            // this block comes before super.onCreate and setContentView.
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

            Transition fade = new Fade();
            // The status and navigation bar backgrounds are excluded so they stay put while the
            // content fades.
            fade.excludeTarget(android.R.id.statusBarBackground, true);
            fade.excludeTarget(android.R.id.navigationBarBackground, true);
            getWindow().setExitTransition(fade);
            getWindow().setEnterTransition(fade);
        }

        super.onCreate(savedInstanceState);

        mPhoneNumber = getIntent().getStringExtra("phone_number");

        // Without a phone number nothing can be verified, so the activity closes before any view
        // is inflated. The analytics log at the end of onCreate still runs.
        if (TextUtils.isEmpty(mPhoneNumber)) {
            finish();
        } else {

            setContentView(R.layout.activity_activation);

            mRegistrationFailedLabel = (TextView) findViewById(R.id.label_verification_failed);

            // The two clickable spans cover fixed character ranges of the label's layout text. If
            // that string changes, the offsets 68–71 and 104–125 must be changed with it.
            final Spannable registrationFailedLabelSpannable = new SpannableString(mRegistrationFailedLabel.getText());
            registrationFailedLabelSpannable.setSpan(new ColouredClickableSpanNoUnderline(this, R.color.color_primary) {
                @Override
                public void onClick(final View view) {
                    FlurryManager.log("Failed verification view FAQ");
                    try {
                        // With no app able to open the URL, a snackbar is shown instead of a
                        // crash.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MIME_FAQ_VERIFICATION_CODE)));
                    } catch (ActivityNotFoundException anfe) {
                        anfe.printStackTrace();
                        SnackbarManager.show(Snackbar.with(ActivationActivity.this)
                                .type(SnackbarType.MULTI_LINE)
                                .text(getString(R.string.no_browser_found)));
                    }
                }
            }, 68, 71, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            registrationFailedLabelSpannable.setSpan(new ColouredClickableSpanNoUnderline(this, R.color.color_primary) {
                @Override
                public void onClick(final View view) {
                    FlurryManager.log("Failed verification email us");
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("message/rfc822");
                    // The email body carries device info plus the unencrypted phone number, so
                    // support can see which number failed.
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{SettingsActivity.EMAIL_RECIPIENT});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, SettingsActivity.VERIF_FAILED_SUBJECT);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, SettingsActivity.getDeviceInfoString(ActivationActivity.this, mPhoneNumber, false));
                    try {
                        startActivity(Intent.createChooser(emailIntent, getString(R.string.choose)));
                    } catch (ActivityNotFoundException e) {
                        SnackbarManager.show(
                                Snackbar.with(ActivationActivity.this)
                                        .text(getString(R.string.no_email_client_installed)));
                    }
                }
            }, 104, 125, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            mRegistrationFailedLabel.setText(registrationFailedLabelSpannable);
            mRegistrationFailedLabel.setMovementMethod(LinkMovementMethod.getInstance());

            mHandler = new Handler();

            // The code is generated only once per phone number for the process. Recreating the
            // activity, for example on rotation, reuses the code already sent. nextInt(9000) +
            // 1000 gives 1000 to 9999, so the code always has four digits.
            if (!MideNoApplication.sSmsVerificationCodes.containsKey(mPhoneNumber)) {
                MideNoApplication.sSmsVerificationCodes.put(mPhoneNumber, new SecureRandom().nextInt(9000) + 1000);
            }

            final ScrollView scrollView = (ScrollView) findViewById(R.id.activation_scroll_view);

            mVerificationInput = (EditText) findViewById(R.id.activation_verification);
            // Only on screens with density below 2: while the input has focus, every layout pass
            // scrolls to the bottom, keeping the field visible above the keyboard. The listener is
            // removed on focus loss so it does not keep firing.
            if (getResources().getDisplayMetrics().density < 2) {
                final ViewTreeObserver.OnGlobalLayoutListener scrollDown = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(View.FOCUS_DOWN);
                            }
                        });
                    }
                };
                mVerificationInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(final View v, final boolean hasFocus) {
                        if (hasFocus) {
                            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(scrollDown);
                        } else {
                            scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(scrollDown);
                        }
                    }
                });
            }

            setupToolbar(mPhoneNumber);

            mCountdown = (TextView) findViewById(R.id.counter);

            mNextButton = (ProgressButton) findViewById(R.id.next);
            mNextButton.setListener(new ProgressButton.ProgressButtonListener() {
                @Override
                public void onButtonClick() {

                    // The typed text is compared with the decimal string of the stored code. For a
                    // stored 4821, only the input "4821" passes.
                    if (TextUtils.isEmpty(mVerificationInput.getText().toString())
                            || !String.valueOf(MideNoApplication.sSmsVerificationCodes.get(mPhoneNumber)).equals(mVerificationInput.getText().toString())) {
                        FlurryManager.log("Verification code incorrect");
                        mVerificationInput.setError(getString(R.string.error_invalid_verification_code));
                        mVerificationInput.requestFocus();
                    } else {
                        mNextButton.showProgress();
                        // The encrypted digits identify the user to the server. A null result from
                        // encrypt is treated as fatal: the activity shows "try again" and closes.
                        final String hashedPhoneNumber = encrypt(mPhoneNumber);
                        if (!TextUtils.isEmpty(hashedPhoneNumber)) {
                            // The countdown, resend link and input are locked before the network
                            // call, so a late timer finish cannot show "send again" during login.
                            mCountDownTimer.cancel();
                            mCountdown.setVisibility(View.GONE);
                            mSendAgain.setVisibility(View.GONE);
                            mVerificationInput.setEnabled(false);

                            VolleyRequestManager.getRequestQueue().add(new CheckUserExistsRequest(hashedPhoneNumber, new Response.Listener<Boolean>() {
                                @Override
                                public void onResponse(final Boolean response) {
                                    // A true response means the number is already registered, so a
                                    // LoginRequest follows. A false response means a new user, who
                                    // goes on to profile creation with the encrypted number.
                                    if (response) {
                                        //Login
                                        VolleyRequestManager.getRequestQueue().add(new LoginRequest(hashedPhoneNumber, new Response.Listener<User>() {
                                            @Override
                                            public void onResponse(final User user) {
                                                FlurryManager.log("Login with existing user");

                                                // The user id, coins and token are saved to
                                                // preferences, and the token also goes to the
                                                // application, before the database write. Later
                                                // screens can then read them.
                                                SharedPreferencesManager.getInstance(ActivationActivity.this).storeLoggedInUserId(user.getId());
                                                SharedPreferencesManager.getInstance(ActivationActivity.this).setUserCoins(user.getCoins());
                                                MideNoApplication.updateToken(user.getToken());
                                                SharedPreferencesManager.getInstance(ActivationActivity.this).storeUserToken(user.getToken());
                                                try {
                                                    MideNoApplication.sDatabaseManager.insertOrUpdateUser(user, true);
                                                    PurchasedItemsUtils.getAndSavePurchasedItems();
                                                    if (mSmsService != null) {
                                                        mSmsService.unregisterReceiver(ActivationActivity.this);
                                                    }
                                                    // Opens ContainerActivity together with its declared
                                                    // parent stack as a fresh task stack. This activity
                                                    // is not finished explicitly here.
                                                    TaskStackBuilder.create(ActivationActivity.this)
                                                            .addNextIntentWithParentStack(new Intent(ActivationActivity.this, ContainerActivity.class))
                                                            .startActivities();
                                                } catch (SQLiteException e) {
                                                    // If the local database write fails, the activity
                                                    // only finishes and does not navigate. The
                                                    // preferences already stored stay in place.
                                                    e.printStackTrace();
                                                    finish();
                                                }
                                            }
                                        }, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(final VolleyError error) {
                                                // On a server error the shared Volley handler
                                                // reports it, and the button returns from progress
                                                // so the user can try again. The input stays
                                                // disabled and the timer stays cancelled.
                                                BaseObjectRequest.handleVolleyError(ActivationActivity.this, error);
                                                mNextButton.showButton();
                                            }
                                        }));
                                    } else {
                                        //Create profile
                                        if (mSmsService != null) {
                                            mSmsService.unregisterReceiver(ActivationActivity.this);
                                        }
                                        Intent createProfileIntent = new Intent(ActivationActivity.this, CreateProfileActivity.class);
                                        createProfileIntent.putExtra(CreateProfileActivity.INTENT_EXTRA_PHONE_NUMBER, hashedPhoneNumber);
                                        // This activity stays on the back stack, and the button is
                                        // restored so returning here shows a clickable state.
                                        startActivity(createProfileIntent);
                                        mNextButton.showButton();
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(final VolleyError error) {
                                    BaseObjectRequest.handleVolleyError(ActivationActivity.this, error);
                                    mNextButton.showButton();
                                }
                            }));
                        } else {
                            Toast.makeText(ActivationActivity.this, R.string.try_again, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                }
            });

            mSendAgain = (TextView) findViewById(R.id.send_again);
            mSendAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // A manual resend starts a new retry budget. The delivery method follows
                    // mTimeouts: SMS after the first and second timeouts, a call once mTimeouts
                    // has reached 2.
                    mRetryCount = 0;
                    getVerificationCodeRequest(mTimeouts > 1);
                }
            });

            // mTimeouts is still 0 here, so the first request is always an SMS with a 180-second
            // countdown.
            getVerificationCodeRequest(mTimeouts > 1);
        }

        FlurryManager.log("View verification code");
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer and clearing the handler keeps a pending onFinish or a queued 500
        // ms retry from touching views after destruction.
        super.onDestroy();
        if (mSmsService != null) {
            mSmsService.unregisterReceiver(this);
        }
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onSmsReceived(final String msg) {
        final String verificationCodeString = String.valueOf(MideNoApplication.sSmsVerificationCodes.get(mPhoneNumber));
        // The message must be strictly longer than the code and end with it. "Code: 4821" matches
        // 4821, but a message that is exactly "4821" does not.
        if (msg.length() > verificationCodeString.length() && verificationCodeString.equals(msg.substring(msg.length() - verificationCodeString.length(), msg.length()))) {
            if (mVerificationInput != null) {
                // On a match the code is filled in, but not submitted; the user still taps Next.
                // The receiver, resend link and countdown are shut down because no further
                // delivery is needed.
                mVerificationInput.setText(String.valueOf(MideNoApplication.sSmsVerificationCodes.get(mPhoneNumber)));
                mVerificationInput.setSelection(String.valueOf(MideNoApplication.sSmsVerificationCodes.get(mPhoneNumber)).length());
            }
            if (mSmsService != null) {
                mSmsService.unregisterReceiver(this);
            }
            if (mSendAgain != null) {
                mSendAgain.setVisibility(View.GONE);
            }
            if (mCountdown != null) {
                mCountdown.setVisibility(View.GONE);
            }
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
            }
        }
    }

    /**
     * Sends the code, makes sure the SMS receiver is registered once, and starts a fresh
     * countdown: 60 s for a call, 180 s for an SMS.
     */
    private void getVerificationCodeRequest(final boolean callUser) {

        sendRequest(callUser);
        if (mSmsService == null) {
            mSmsService = new SmsServiceImpl(this);
            mSmsService.registerReceiver(this);
        }

        mCountdown.setVisibility(View.VISIBLE);
        mSendAgain.setVisibility(View.GONE);

        // The old timer is cancelled first, so two countdowns cannot both reach onFinish and
        // advance mTimeouts twice.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        mCountDownTimer = new SmsReceiveCountdown((callUser ? CALL_COUNTDOWN_SECONDS : MESSAGE_COUNTDOWN_SECONDS) * 1000);
        mCountDownTimer.start();
    }

    /**
     * Each call uses one attempt from mRetryCount. The stored code and the number from
     * PhoneNumberUtils.keepDigits go to PhoneNumberVerificationManager.
     */
    private void sendRequest(final boolean callUser) {
        mRetryCount++;
        PhoneNumberVerificationManager.getVerificationCode(this,
                MideNoApplication.sSmsVerificationCodes.get(mPhoneNumber),
                PhoneNumberUtils.keepDigits(mPhoneNumber), new OnSendVerificationCodeListener() {
                    @Override
                    public void onError(final VolleyError volleyError) {
                        // Failed sends retry 500 ms apart through mHandler, keeping the same
                        // callUser. With RETRY_COUNT 5, attempt counts 1 to 5 retry and the sixth
                        // failure gives up.
                        if (mRetryCount <= RETRY_COUNT) {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendRequest(callUser);
                                }
                            }, 500);
                        } else {
                            // Connectivity errors get their own message. Any other error shows the
                            // generic text with the Volley message appended.
                            if (volleyError instanceof NetworkError) {
                                SnackbarManager.show(
                                        Snackbar.with(ActivationActivity.this)
                                                .type(SnackbarType.MULTI_LINE)
                                                .text(getString(R.string.no_internet_connection_error)));
                            } else {
                                SnackbarManager.show(
                                        Snackbar.with(ActivationActivity.this)
                                                .type(SnackbarType.MULTI_LINE)
                                                .text(getString(R.string.something_went_wrong) + " " + volleyError.getMessage()));
                            }

                            volleyError.printStackTrace();

                            mSendAgain.setVisibility(View.VISIBLE);
                            mCountdown.setVisibility(View.GONE);
                            mCountDownTimer.cancel();
                            // Giving up is treated like the countdown ending. This advances
                            // mTimeouts, so a network failure also moves the flow toward the call
                            // and failure stages.
                            countDownFinished();
                        }
                    }
                }, !callUser, mTimeouts != 1);
    }

    /**
     * Returns null instead of throwing when EncryptionUtils raises any of the listed exceptions.
     * The click handler then shows "try again" and finishes the activity.
     */
    private String encrypt(final String phoneNumber) {
        String hashedPhoneNumber;
        try {
            hashedPhoneNumber = EncryptionUtils.encrypt(PhoneNumberUtils.keepDigits(phoneNumber));
        } catch (IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | UnsupportedEncodingException e) {
            hashedPhoneNumber = null;
        }
        return hashedPhoneNumber;
    }

    /**
     * Runs when a countdown ends or when sending gives up. It sets the next action label and
     * either offers another attempt or shows the failure label.
     */
    private void countDownFinished() {

        // After the first timeout (mTimeouts 0) the link reads "send again". After the second
        // (mTimeouts 1) it reads "call me", matching the call that the next tap requests because
        // mTimeouts will then be 2.
        if (mTimeouts == 1) {
            mSendAgain.setText(R.string.verification_code_call_me);
        } else {
            mSendAgain.setText(R.string.send_again);
        }

        // Only two extra attempts are offered. When the countdown for the call ends, mTimeouts is
        // already 2, so the resend link is hidden and the fade-in failure label with the FAQ and
        // email links is shown.
        if (mTimeouts < 2) {
            mTimeouts++;
            mSendAgain.setVisibility(View.VISIBLE);
        } else {
            mRegistrationFailedLabel.setVisibility(View.VISIBLE);
            mRegistrationFailedLabel.startAnimation(AnimationUtils.loadAnimation(ActivationActivity.this, android.R.anim.fade_in));
            mSendAgain.setVisibility(View.GONE);
            FlurryManager.log("Failed verification process");
        }

        mCountdown.setVisibility(View.GONE);
    }

    /**
     * Ticks once a second and hands onFinish to countDownFinished, so the on-screen countdown and
     * the timeout stages stay linked.
     */
    private class SmsReceiveCountdown extends CountDownTimer {
        public SmsReceiveCountdown(long millisInFuture) {
            super(millisInFuture, 1000);
        }

        @Override
        public void onFinish() {
            countDownFinished();
        }

        @Override
        public void onTick(final long millisUntilFinished) {
            // At mTimeouts 2 a call is pending, so the call prefix is shown; otherwise the SMS
            // prefix. Both versions format the remaining time as minutes and seconds.
            if (mTimeouts < 2) {
                // Minutes are the total minutes minus whole hours, and seconds are the total
                // seconds minus whole minutes. For 150500 ms that gives 2 minutes and 150 − 120 =
                // 30 seconds.
                mCountdown.setText(Html.fromHtml(getString(R.string.sms_arrive_msg_prefix) + " <br/><b>"
                        + (TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)
                        - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)))
                        + getString(R.string.minutes_and)
                        + ((TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished))
                        - (TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)))) + " "
                        + getString(R.string.sms_arrive_msg_postfix) + "</b>"));
            } else {
                mCountdown.setText(Html.fromHtml(getString(R.string.call_receive_prefix) + " <br/><b>"
                        + (TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)
                        - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)))
                        + getString(R.string.minutes_and)
                        + ((TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished))
                        - (TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)))) + " "
                        + getString(R.string.sms_arrive_msg_postfix) + "</b>"));
            }
        }
    }
}
