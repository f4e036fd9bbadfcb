/*
 * Sends a verification code by queuing one Volley request to Twilio or Nexmo, with two listeners
 * attached: ResultListener reads the provider's reply, and ErrorListener handles transport
 * failures. Each logs a Flurry event chosen when the request is built, by provider, by SMS or
 * call, and by sent or failed. Both report failures to the caller's
 * OnSendVerificationCodeListener; a successful send is only logged. The URL is built on each call
 * from an overridable base, so every request reads the system properties afresh.
 */
package com.mideno.mideno.utils.manager;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mideno.mideno.config.FlurryManager;
import com.mideno.mideno.model.SmsProviderResponseHolder;
import com.mideno.mideno.rest.VolleyRequestManager;
import com.mideno.mideno.rest.requests.SendNexmoVerificationCodeRequest;
import com.mideno.mideno.rest.requests.SendTwilioVerificationCodeRequest;
import com.mideno.mideno.ui.listeners.OnSendVerificationCodeListener;

/**
 * Sends a verification code to a phone number through one of the two SMS providers: Twilio (SMS or
 * voice call) or Nexmo (SMS only).
 */
public class PhoneNumberVerificationManager {

    private static final String TWILIO_ACCOUNT_SID = "YOUR_TWILIO_ACCOUNT_SID";

    private static final String TWILIO_FROM_PHONE_NUMBER = "YOUR_TWILIO_PHONE_NUMBER";

    private static final String NEXMO_FROM = "MideNo";

    /**
     * The Twilio account's base address; the SMS and call resources are below it.
     */
    private static final String TWILIO_ACCOUNT_URL = "https://api.twilio.com/2010-04-01/Accounts/" + TWILIO_ACCOUNT_SID + "/";

    private static final String TWILIO_SMS = "Messages.json";

    private static final String TWILIO_CALL = "Calls.json";

    private static final String NEXMO_SMS_URL = "https://rest.nexmo.com/sms/json";

    /**
     * Relies on VolleyRequestManager being initialized. The provider addresses can be replaced
     * through the system properties mideno.sms.twilio.url (the account base, ending in "/") and
     * mideno.sms.nexmo.url. The listener hears only of failures: a failed request, or a reply
     * saying the message was not accepted.
     *
     * @param sendSms   true for an SMS, false for a voice call (Twilio only)
     * @param useTwilio true to go through Twilio, false through Nexmo (which sends SMS only)
     */
    public static void getVerificationCode(Context context, Integer verificationCode, String phoneNumber,
                                           final OnSendVerificationCodeListener listener,
                                           final boolean sendSms, boolean useTwilio) {
        if (useTwilio) {
            // Example: with the property unset and sendSms false, the URL is the account base
            // followed by "Calls.json". An overriding value must end in "/", because the resource
            // name is appended without a separator.
            String url = System.getProperty("mideno.sms.twilio.url", TWILIO_ACCOUNT_URL) + (sendSms ? TWILIO_SMS : TWILIO_CALL);
            VolleyRequestManager.getRequestQueue().add(new SendTwilioVerificationCodeRequest(url,
                    TWILIO_FROM_PHONE_NUMBER, phoneNumber, verificationCode, sendSms,
                    new ResultListener(listener, sendSms ? FlurryManager.SMS_REQ_SENT_TWILIO : FlurryManager.CALL_REQ_SENT_TWILIO,
                            sendSms ? FlurryManager.SMS_REQ_FAILED_TWILIO : FlurryManager.CALL_REQ_FAILED_TWILIO),
                    new ErrorListener(listener, sendSms ? FlurryManager.SMS_REQ_FAILED_TWILIO : FlurryManager.CALL_REQ_FAILED_TWILIO)));
        } else {
            // Nexmo has no call option, so sendSms plays no part on this path.
            String url = System.getProperty("mideno.sms.nexmo.url", NEXMO_SMS_URL);
            VolleyRequestManager.getRequestQueue().add(new SendNexmoVerificationCodeRequest(url,
                    NEXMO_FROM, phoneNumber, verificationCode,
                    new ResultListener(listener, FlurryManager.SMS_REQ_SENT_NEXMO, FlurryManager.SMS_REQ_FAILED_NEXMO),
                    new ErrorListener(listener, FlurryManager.SMS_REQ_FAILED_NEXMO)));
        }
    }

    /**
     * Handles a reply that reached the provider: the HTTP call succeeded, but the body may still
     * say the message was refused.
     */
    private static class ResultListener implements Response.Listener<SmsProviderResponseHolder> {
        private final OnSendVerificationCodeListener mListener;
        private final String mSentEvent;
        private final String mFailedEvent;

        ResultListener(OnSendVerificationCodeListener listener, String sentEvent, String failedEvent) {
            mListener = listener;
            mSentEvent = sentEvent;
            mFailedEvent = failedEvent;
        }

        @Override
        public void onResponse(SmsProviderResponseHolder response) {
            // isSuccess comes from the parsed provider reply, not from the HTTP status.
            if (response.isSuccess()) {
                FlurryManager.log(mSentEvent);
            } else {
                // The provider's status goes into the Flurry event, and its message is wrapped in
                // a VolleyError, so the caller sees both kinds of failure through onError.
                FlurryManager.log(mFailedEvent, FlurryManager.PARAM_ERROR, response.getStatus());
                mListener.onError(new VolleyError(response.getMessage()));
            }
        }
    }

    /**
     * Handles the failures Volley reports itself, such as network errors, timeouts and error
     * status codes.
     */
    private static class ErrorListener implements Response.ErrorListener {
        private final OnSendVerificationCodeListener mListener;
        private final String mFailedEvent;

        ErrorListener(OnSendVerificationCodeListener listener, String failedEvent) {
            mListener = listener;
            mFailedEvent = failedEvent;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // String.valueOf turns a null message into the text "null", so the event parameter is
            // never null.
            FlurryManager.log(mFailedEvent, FlurryManager.PARAM_ERROR, String.valueOf(error.getMessage()));
            mListener.onError(error);
        }
    }
}
