/*
 * Adds one setup step to BaseActionbarActivity for layouts that carry their own toolbar.
 * Subclasses call setupToolbar once, after setContentView.
 */
package com.mideno.mideno.ui.activities.base;

import android.support.v7.widget.Toolbar;

import com.mideno.mideno.R;

/**
 * Base for activities that draw their own {@link Toolbar} instead of the window's action bar, so
 * their theme must have no action bar. The Flurry session and the up arrow acting as Back come
 * from BaseActionbarActivity.
 */
public abstract class BaseToolbarActivity extends BaseActionbarActivity {

    /**
     * Relies on the content view holding a support Toolbar with the id toolbar, so call it after
     * setContentView. The toolbar becomes the action bar with the given title (none for null) and
     * an up arrow that acts as Back.
     */
    protected void setupToolbar(String title) {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
            // This is repeated here because the check in the base onCreate ran before this toolbar
            // was the action bar, when getSupportActionBar was still null.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
}
