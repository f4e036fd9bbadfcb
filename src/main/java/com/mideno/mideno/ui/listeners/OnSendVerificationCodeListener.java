/*
 * Only failures are reported. There is no success callback, so silence means the code went out.
 */
package com.mideno.mideno.ui.listeners;

import com.android.volley.VolleyError;

/**
 * Told when a verification code could not be sent, either because the provider request failed or
 * because the provider reported the message as not delivered.
 */
public interface OnSendVerificationCodeListener {
    void onError(VolleyError volleyError);
}
