/*
 * Wraps a SwipeRefreshLayout for subclasses. setRefreshLayout looks the layout up and registers
 * this activity as its listener. A pull then reaches the subclass through doRefresh, and
 * setRefreshing posts the spinner state to the layout. setRefreshLayout must run after the content
 * view is set, because the lookup uses findViewById.
 */
package com.mideno.mideno.ui.activities.base;

import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;

import com.mideno.mideno.R;

public abstract class BaseSwipeRefreshActionBarActivity extends BaseActionbarActivity implements SwipeRefreshLayout
        .OnRefreshListener {

    private SwipeRefreshLayout mRefreshLayout;

    protected void setRefreshLayout(int swipeRefreshLayoutId){
        mRefreshLayout = (SwipeRefreshLayout) findViewById(swipeRefreshLayoutId);
        if(mRefreshLayout != null) {
            mRefreshLayout.setEnabled(true);
            mRefreshLayout.setColorSchemeResources(R.color.color_primary_dark);
            mRefreshLayout.setOnRefreshListener(this);
        } else {
            Log.e(BaseSwipeRefreshActionBarActivity.class.getName(), "Refresh layout id is not correct.");
        }
    }

    /**
     * Unlike setRefreshing, this has no null check, so it needs a successful setRefreshLayout call
     * first.
     */
    protected void setEnabled(boolean enabled){
        mRefreshLayout.setEnabled(enabled);
    }

    protected void setRefreshing(final boolean isRefreshing){

        if(mRefreshLayout != null) {
            // The change is queued on the layout's message queue rather than applied at once.
            mRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    mRefreshLayout.setRefreshing(isRefreshing);
                }
            });
        }
    }

    @Override
    public void onRefresh() {
        doRefresh();
    }

    protected abstract void doRefresh();
}
