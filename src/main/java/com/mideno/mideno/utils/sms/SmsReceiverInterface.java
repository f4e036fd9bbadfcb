/*
 * Adds and removes SmsReceiver callbacks, each identified by the callback object itself.
 */
package com.mideno.mideno.utils.sms;

public interface SmsReceiverInterface {
    void registerReceiver(SmsReceiver smsReceiver);

    void unregisterReceiver(SmsReceiver smsReceiver);
}
