/*
 * Thin static wrapper over GameAnalytics that starts and stops its session and reports
 * coin-package purchases as business events.
 */
package com.mideno.mideno.config;

import android.content.Context;

import com.gameanalytics.android.GameAnalytics;

public class GameAnalyticsManager {
    /**
     * Game and secret key pairs for production and debug builds; none of the methods below reads
     * them.
     */
    public static final String GAME_KEY_PROD = "YOUR_GAME_KEY_PROD";
    public static final String SECRET_KEY_PROD = "YOUR_SECRET_KEY_PROD";
    public static final String GAME_KEY_DEBUG = "YOUR_GAME_KEY_DEBUG";
    public static final String SECRET_KEY_DEBUG = "YOUR_SECRET_KEY_DEBUG";

    public static void startSession(Context context) {
        GameAnalytics.startSession(context);
    }

    public static void stopSession() {
        GameAnalytics.stopSession();
    }

    public static void logBusinessEvent(String packageId, String currency, float amount) {
        // GameAnalytics takes the amount in cents, so 4.99 is sent as 499.
        GameAnalytics.newBusinessEvent(packageId, currency, Math.round(amount * 100));
    }
}
