/*
 * Stand-in for the Flurry Analytics Android SDK's com.flurry.android.FlurryAgent, which no
 * registry serves. Only the members the app calls; every call is accepted and nothing is
 * recorded or sent.
 */
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void init(Context context, String apiKey) {
    }

    public static void onStartSession(Context context) {
    }

    public static void onEndSession(Context context) {
    }

    public static void logEvent(String eventId) {
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
    }

    public static void setGender(byte gender) {
    }
}
