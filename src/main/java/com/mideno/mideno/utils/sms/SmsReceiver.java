/*
 * Callback that receives the body text of an incoming SMS.
 */
package com.mideno.mideno.utils.sms;

public interface SmsReceiver {
    void onSmsReceived(String smsContent);
}
