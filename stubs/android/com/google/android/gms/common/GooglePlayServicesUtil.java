/*
 * Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil, which
 * no Maven registry serves. Play services are always reported as available.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /**
     * Ignores the context, whereas the Play services check can return other codes.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
