/*
 * Re-establishes the PubNub subscription whenever a connectivity broadcast finds an active or
 * connecting network, up to a fixed number of times per process.
 */
package com.mideno.mideno.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mideno.mideno.utils.manager.PubNubManager;

/**
 * Receiver used to resubscribe to PubNub after the connectivity is returned in the application.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    /**
     * The field is static, so the count is shared by every receiver instance and resets only when
     * the process restarts.
     */
    private static int resubscribeCount = 0;

    private static final int MAX_RESUBSCRIBE_ATTEMPT = 1_000;

    @Override
    public void onReceive(Context context, Intent intent) {
        // After 1000 resubscriptions, every further broadcast is ignored.
        if (resubscribeCount < MAX_RESUBSCRIBE_ATTEMPT) {
            final NetworkInfo networkInfo;

            try {
                final ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                networkInfo = connManager.getActiveNetworkInfo();
            } catch (RuntimeException re) {
                re.printStackTrace();
                // Any failure while reading the network state skips this broadcast.
                return;
            }

            boolean hasConnection = networkInfo != null && networkInfo.isConnectedOrConnecting();

            if (hasConnection) {
                PubNubManager.getInstance().disconnectAndResubscribe();
                // Only broadcasts that lead to a resubscribe are counted, so disconnections do not
                // use up attempts.
                resubscribeCount++;
            }
        }
    }
}
