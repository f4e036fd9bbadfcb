/*
 * Shared base for the SMS provider requests, giving them the verification text prefix and the
 * status JSON key; subclasses supply response parsing and delivery.
 */
package com.mideno.mideno.rest.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.mideno.mideno.model.SmsProviderResponseHolder;

public abstract class BaseSmsVerificationCodeRequest extends Request<SmsProviderResponseHolder> {

    public static final String MESSAGE_TEXT = "Your MideNo verification code is ";

    public static final String STATUS = "status";

    public BaseSmsVerificationCodeRequest(int method, String url, Response.ErrorListener listener) {
        super(method, url, listener);
    }
}
