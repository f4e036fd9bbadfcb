/*
 * Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging, which no
 * Maven registry serves. It hands out a registration id and nothing more: no message is sent
 * or received through it.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging sInstance;

    private final String mRegistrationId = "stub-registration-" + UUID.randomUUID();

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging();
        }
        return sInstance;
    }

    /**
     * @return the same registration id for every call in this process.
     */
    public String register(String... senderIds) throws IOException {
        // Never throws and ignores the sender ids, whereas Google's register contacts its servers
        // and throws IOException on failure.
        return mRegistrationId;
    }
}
