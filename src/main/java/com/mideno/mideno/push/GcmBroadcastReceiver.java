/*
 * Routes an incoming push broadcast along one of two paths. When the intent carries both a screen
 * extra and a non-empty message, a notification is built right here from those two strings.
 * Otherwise a non-empty message is handed to GcmIntentService under a wake lock, but only while
 * PubNub reports no subscription. Any other push is dropped without setting a result code.
 */
package com.mideno.mideno.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import com.mideno.mideno.utils.NotificationUtils;
import com.mideno.mideno.utils.manager.PubNubManager;

/**
 * This {@link android.content.BroadcastReceiver} receives the broadcast triggered by a
 * GCM notification.
 * Then it starts the {@link GcmIntentService} service to
 * show a notification for new incoming messages
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver{

    private static final String KEY_SCREEN = "screen";

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.hasExtra(KEY_SCREEN) && intent.hasExtra("message") && !TextUtils.isEmpty(intent.getStringExtra("message"))){
            // getExtras() cannot be null here, because hasExtra has just found both keys.
            NotificationUtils.createNotificationFromMessage(context, intent.getExtras().getString("message"), intent.getExtras().getString(KEY_SCREEN));
        }else{
            // No screen value was sent with the notification, so let the
            // GcmIntentService handle the message while PubNub is not subscribed
            if(intent.getExtras().containsKey("message") && !TextUtils.isEmpty(intent.getExtras().getString("message")) && !PubNubManager.getInstance().isSubscribed()){
                ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
                // Start the service, keeping the device awake while it is launching.
                startWakefulService(context, (intent.setComponent(comp)));
                setResultCode(Activity.RESULT_OK);
            }
        }
    }
}
