/*
 * Holds one process-wide Volley RequestQueue. initialize must run before any getRequestQueue call,
 * or that call throws IllegalStateException.
 */
package com.mideno.mideno.rest;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class VolleyRequestManager {

    private static RequestQueue sRequestQueue;

    /**
     * Initialize the singleton instance of {@link RequestQueue}
     * @param context used to create the {@link RequestQueue}
     */
    public static void initialize(Context context) {
        // Later calls keep the first queue and ignore their context.
        if (sRequestQueue == null) {
            sRequestQueue = Volley.newRequestQueue(context);
        }
    }

    /**
     * @return the singleton instance of {@link RequestQueue}.
     */
    public static RequestQueue getRequestQueue() {
        if (sRequestQueue == null) {
            throw new IllegalStateException("The request queue is not initialized.");
        }

        return sRequestQueue;
    }
}
