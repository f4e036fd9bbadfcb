/*
 * Stand-in for the GameAnalytics Android wrapper (v1 API), com.gameanalytics.android.GameAnalytics,
 * which no registry serves. Only the members the app calls; every call is accepted and nothing is
 * recorded or sent.
 */
package com.gameanalytics.android;

import android.content.Context;

public final class GameAnalytics {

    private GameAnalytics() {
    }

    public static void initialise(Context context, String secretKey, String gameKey) {
    }

    public static void startSession(Context context) {
    }

    public static void stopSession() {
    }

    public static void newBusinessEvent(String eventId, String currency, int amount) {
    }
}
