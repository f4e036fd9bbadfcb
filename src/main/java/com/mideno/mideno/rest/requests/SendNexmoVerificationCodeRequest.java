/*
 * Sends a verification code through the Nexmo API as a form-encoded POST. getParams supplies the
 * credentials, sender, recipient and message text, which Volley encodes into the body.
 * parseNetworkResponse reads the status of the first entry in the response's messages array and
 * wraps it in an SmsProviderResponseHolder. deliverResponse then passes that holder to the
 * listener.
 */
package com.mideno.mideno.rest.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.mideno.mideno.model.SmsProviderResponseHolder;

import java.util.HashMap;
import java.util.Map;

/**
 * A {@link com.android.volley.Request} able to send a verification code to a phone number by performing a call
 * to Nexmo API.
 */
public class SendNexmoVerificationCodeRequest extends BaseSmsVerificationCodeRequest {

    private static final String VALUE_API_KEY = "YOUR_NEXMO_API_KEY";

    private static final String VALUE_API_SECRET = "YOUR_NEXMO_API_SECRET";

    private static final String MESSAGES = "messages";

    private static final String PARAM_API_KEY = "api_key";

    private static final String PARAM_API_SECRET = "api_secret";

    private static final String PARAM_FROM = "from";

    private static final String PARAM_TO = "to";

    private static final String PARAM_TEXT = "text";

    private int mVerificationCode;

    private String mFromPhoneNumber;

    private String mToPhoneNumber;

    private final Response.Listener<SmsProviderResponseHolder> mListener;

    public SendNexmoVerificationCodeRequest(String url, String fromPhoneNumber, String toPhoneNumber, int verificationCode,
                                      Response.Listener<SmsProviderResponseHolder> listener,
                                      Response.ErrorListener errorListener) {
        // POST makes Volley build the request body from getParams.
        super(Method.POST, url, errorListener);
        mVerificationCode = verificationCode;
        mFromPhoneNumber = fromPhoneNumber;
        mToPhoneNumber = toPhoneNumber;
        mListener = listener;
    }

    @Override
    protected Response<SmsProviderResponseHolder> parseNetworkResponse(NetworkResponse response) {
        // The body is decoded with the platform default charset.
        String responseString = new String(response.data);
        JsonElement jsonResponse = new GsonBuilder().create().fromJson(responseString, JsonElement.class);
        JsonArray messages = jsonResponse.getAsJsonObject().getAsJsonArray(MESSAGES);

        // -1 stands for an empty messages array, so the holder then reports failure.
        int status = -1;
        if (messages.size() > 0) {
            status = messages.get(0).getAsJsonObject().get(BaseSmsVerificationCodeRequest.STATUS).getAsInt();
        }
        // Success means the first status is exactly 0. Status 0 gives true, while 3 or the default
        // -1 gives false; the raw body and the status are kept either way.
        return Response.success(new SmsProviderResponseHolder(status == 0, responseString, status),
                HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(SmsProviderResponseHolder response) {
        mListener.onResponse(response);
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // A HashMap has no fixed order, so the order of parameters in the body is not guaranteed.
        HashMap<String, String> params = new HashMap<>();

        // Auth parameters
        params.put(PARAM_API_KEY, VALUE_API_KEY);
        params.put(PARAM_API_SECRET, VALUE_API_SECRET);

        // From and to
        params.put(PARAM_FROM, mFromPhoneNumber);
        // The text is the shared prefix plus the code in decimal, so code 4821 gives "Your MideNo
        // verification code is 4821". Because the code is an int, leading zeros are lost.
        params.put(PARAM_TO, mToPhoneNumber);

        // Message
        params.put(PARAM_TEXT, MESSAGE_TEXT + mVerificationCode);

        return params;
    }
}
