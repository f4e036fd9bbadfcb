/*
 * Turns each SmsReceiver callback into a one-shot listener for incoming SMS broadcasts.
 * registerReceiver wraps the callback in a Receiver, stores the pair in a synchronized map and
 * registers the wrapper with the context. unregisterReceiver and the wrapper itself both remove
 * the pair from the map and unregister only what they removed. Each PDU of a broadcast is decoded
 * and its body passed to the callback. After that the wrapper unregisters itself, so a callback
 * must be registered again to hear the next message.
 */
package com.mideno.mideno.utils.sms.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.mideno.mideno.utils.sms.SmsReceiver;
import com.mideno.mideno.utils.sms.SmsReceiverInterface;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.Assert;

public class SmsServiceImpl implements SmsReceiverInterface {
    private final Context mContext;
    /**
     * Removal from this map decides which wrapper gets unregistered, so each wrapper is
     * unregistered at most once.
     */
    private final Map<SmsReceiver, Receiver> mReceivers = Collections.synchronizedMap(new HashMap<SmsReceiver, Receiver>());

    public SmsServiceImpl(Context context) {
        mContext = context;
    }
    
    @Override
    public void registerReceiver(SmsReceiver receiver) {
        // A null callback fails here with an assertion error before anything is registered.
        Assert.assertNotNull(receiver);
        // A callback registered again replaces its earlier receiver, which is unregistered first.
        unregisterReceiver(receiver);

        final Receiver smsReceiver = new Receiver(receiver);
        mReceivers.put(receiver, smsReceiver);

        final IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        filter.setPriority(1000);
        // Only senders holding the BROADCAST_SMS permission can deliver to this receiver, and the
        // null handler runs onReceive on the main thread.
        mContext.registerReceiver(smsReceiver, filter, "android.permission.BROADCAST_SMS", null);
    }

    @Override
    public void unregisterReceiver(SmsReceiver receiver) {
        final Receiver smsReceiver = mReceivers.remove(receiver);
        if (smsReceiver != null) {
            mContext.unregisterReceiver(smsReceiver);
        }
    }

    private class Receiver extends BroadcastReceiver {
        private final SmsReceiver mReceiver;

        Receiver(SmsReceiver receiver) {
            mReceiver = receiver;
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle bundle = intent.getExtras();
            // Even a broadcast without extras ends the registration below.
            if (bundle != null) {
                final Object[] pdus = (Object[]) bundle.get("pdus");

                // A message split into several PDUs gives one callback call per part, each with
                // that part's body.
                for (final Object pdu : pdus) {
                	try{
                     SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdu);
                     mReceiver.onSmsReceived(sms.getMessageBody());
                	}catch(OutOfMemoryError ome){
                		ome.printStackTrace();
                	}
                }
            }

            // Listen for a single SMS only: unregister after the first delivery
            Receiver smsReceiver = SmsServiceImpl.this.mReceivers.remove(mReceiver);
            // Null when the callback was already unregistered, which keeps the same wrapper from
            // being unregistered twice.
            if (smsReceiver != null) {
                mContext.unregisterReceiver(smsReceiver);
            }
        }
    }
}
