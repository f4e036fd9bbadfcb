/*
 * Holds the setup every action-bar screen shares, so subclasses get it by calling through to these
 * overrides. A subclass that overrides onStart or onStop must call super, or the analytics session
 * stops being paired.
 */
package com.mideno.mideno.ui.activities.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.mideno.mideno.config.FlurryManager;

/**
 * Base for screens opened from the main screen that use the window's action bar (or, through
 * BaseToolbarActivity, a toolbar set as the action bar). The action bar shows an up arrow that
 * acts as Back. Each onStart opens a Flurry session and the matching onStop closes it.
 */
public abstract class BaseActionbarActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getSupportActionBar is null when the theme has no action bar. Toolbar screens get their
        // arrow later, in setupToolbar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryManager.startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryManager.endSession(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id the up arrow reports. Sending it through onBackPressed means
        // any Back handling a subclass adds also applies to the arrow, and returning true ends
        // menu dispatch.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
