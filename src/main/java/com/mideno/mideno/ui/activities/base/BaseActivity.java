package com.mideno.mideno.ui.activities.base;

import android.app.Activity;

import com.mideno.mideno.config.FlurryManager;

/**
 * Base for plain activities that report analytics: each onStart opens a Flurry session and the
 * matching onStop closes it.
 */
public abstract class BaseActivity extends Activity {

    @Override
    protected void onStart() {
        super.onStart();
        FlurryManager.startSession(this); // start Flurry session when activity becomes
        // visible
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryManager.endSession(this); // end Flurry session when activity becomes invisible
    }

}
