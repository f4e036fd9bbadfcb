package com.mideno.mideno.ui.activities.base;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.mideno.mideno.R;
import com.mideno.mideno.config.FlurryManager;

/**
 * Base for activities that draw their own {@link Toolbar} instead of the window's action bar, so
 * their theme must have no action bar. Each onStart opens a Flurry session and the matching onStop
 * closes it.
 */
public abstract class BaseToolbarActivity extends AppCompatActivity {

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

    /**
     * Relies on the content view holding a support Toolbar with the id toolbar, so call it after
     * setContentView. The toolbar becomes the action bar with the given title (none for null) and
     * an up arrow that acts as Back.
     */
    protected void setupToolbar(String title) {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
