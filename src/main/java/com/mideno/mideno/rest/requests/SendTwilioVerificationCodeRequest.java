/*
 * Sends a verification code through Twilio, either as an SMS text or as a voice call that reads
 * the code aloud, depending on the sendSMS flag. Every request is a POST with Basic authentication
 * and form-encoded From and To fields. It also carries either a Body or a Url pointing at a
 * twimlets echo page that holds the TwiML to speak. The response's status field decides success,
 * and deliverResponse hands the resulting holder to the listener.
 */
package com.mideno.mideno.rest.requests;

import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.mideno.mideno.model.SmsProviderResponseHolder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * A {@link com.android.volley.Request} able to send a verification code to a phone number by performing a call
 * to Twilio API.
 */
public class SendTwilioVerificationCodeRequest extends BaseSmsVerificationCodeRequest {

    /**
     * The URL-encoded TwiML document is appended directly after this prefix.
     */
    private static final String TWILIO_BASE_URL = "http://twimlets.com/echo?Twiml=";

    private static final String TWILIO_SAY_MESSAGE = "Your MideNo verification code is ";

    private static final String TWILIO_SAY_URL_BEGIN = "<Response><Say voice=\"woman\">";

    private static final String TWILIO_SAY_URL_END= "</Say></Response>";

    /**
     * These two are the only status values treated as failure.
     */
    private static final String STATUS_FAILED = "failed";

    private static final String STATUS_UNDELIVERED = "undelivered";

    private static final String AUTHENTICATION_SID = "YOUR_TWILIO_ACCOUNT_SID";

    private static final String AUTH_TOKEN = "YOUR_TWILIO_AUTH_TOKEN";

    private static final String FROM = "From";

    private static final String TO = "To";

    private static final String BODY = "Body";

    private static final String AUTHENTICATION_TYPE = "Basic ";

    private static final String STATUS = "status";

    private static final String AUTHORIZATION = "Authorization";

    private static final String CONTENT_TYPE = "Content-Type";

    private static final String CONTENT_TYPE_VALUE = "application/x-www-form-urlencoded";

    private static final String URL = "Url";

    private int mVerificationCode;

    private String mFromPhoneNumber;

    private String mToPhoneNumber;

    private final Response.Listener<SmsProviderResponseHolder> mListener;

    /**
     * true sends the code as a text Body; false requests a spoken call through the Url parameter.
     */
    private boolean mSendSMS;

    public SendTwilioVerificationCodeRequest(String url, String fromPhoneNumber,
                                             String toPhoneNumber, int verificationCode,
                                             boolean sendSMS,
                                             Response.Listener<SmsProviderResponseHolder> listener,
                                             Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        mVerificationCode = verificationCode;
        mFromPhoneNumber = fromPhoneNumber;
        mToPhoneNumber = toPhoneNumber;
        mListener = listener;
        mSendSMS = sendSMS;
    }

    @Override
    protected Response<SmsProviderResponseHolder> parseNetworkResponse(NetworkResponse response) {
        String responseString = new String(response.data);
        JsonElement jsonResponse = new GsonBuilder().create().fromJson(responseString, JsonElement.class);
        // The status is read as a string: "failed" yields false, while "queued" or any other value
        // yields true.
        String status = jsonResponse.getAsJsonObject().get(STATUS).getAsString();
        return Response.success(new SmsProviderResponseHolder(
                        !STATUS_FAILED.equals(status) && !STATUS_UNDELIVERED.equals(status), responseString, status),
                        HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(SmsProviderResponseHolder response) {
        mListener.onResponse(response);
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        HashMap<String, String> params = new HashMap<>();
        params.put(FROM, mFromPhoneNumber);
        params.put(TO, mToPhoneNumber);
        if (!mSendSMS) {
            // This block is sent only in case the user requires a "VOICE" verification code
            String verificationCodeString = String.valueOf(mVerificationCode);
            // Separate the digits with commas so they are spoken one by one
            verificationCodeString = verificationCodeString.replaceAll("", ",");
            // replaceAll with an empty pattern matches before every character and at the end, so
            // code 123 becomes ",1,2,3,". The message is then the spoken prefix followed by
            // ",1,2,3, ", and the trailing space separates the three repetitions.
            String message = TWILIO_SAY_MESSAGE + verificationCodeString + " ";
            // The phrase is repeated three times
            try {
                // The whole Response/Say document is URL-encoded so that it survives as a single
                // query value inside the Url parameter.
                params.put(URL,
                        TWILIO_BASE_URL +
                                URLEncoder.encode(TWILIO_SAY_URL_BEGIN +
                                        message + message + message +
                                        TWILIO_SAY_URL_END, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // Every Java platform supports UTF-8, so this path is not expected; if it is
                // taken, the Url parameter is simply absent.
                e.printStackTrace();
            }
        } else {
            // This is the "SMS" option
            params.put(BODY, MESSAGE_TEXT + mVerificationCode);
        }

        // The SMS body uses the shared prefix and the code with no separators, so code 123 reads
        // "Your MideNo verification code is 123".
        return params;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        HashMap<String, String> headers = new HashMap<>();
        // The account SID and token are joined by a colon and Base64-encoded. NO_WRAP stops the
        // encoder from adding a line break that would corrupt the header value.
        headers.put(AUTHORIZATION, AUTHENTICATION_TYPE +
                Base64.encodeToString((AUTHENTICATION_SID + ":" + AUTH_TOKEN).getBytes(),
                        Base64.NO_WRAP));
        // Declares the form encoding that Volley uses for the getParams body.
        headers.put(CONTENT_TYPE, CONTENT_TYPE_VALUE);
        return headers;
    }
}
