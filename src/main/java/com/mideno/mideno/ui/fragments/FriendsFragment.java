/*
 * Shows the user's friends as a list and keeps it current from three sources: the local database
 * (when the view is built and on every resume), a contact sync service whose result comes back as
 * a local "ContactSyncFinished" broadcast, and a PubNub callback that the activity fires for
 * incoming users. onCreateView builds the adapter and registers the broadcast receiver, and
 * onActivityCreated creates the main-thread handler, hands the callback to the activity and starts
 * the first sync. Every path ends in the shared mUserListAdapter, and mRefreshLayout's spinner is
 * shown when a sync starts and hidden when its broadcast arrives.
 */
package com.mideno.mideno.ui.fragments;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SearchView;

import com.android.volley.Response;
import com.mideno.mideno.R;
import com.mideno.mideno.config.FlurryManager;
import com.mideno.mideno.model.User;
import com.mideno.mideno.rest.VolleyRequestManager;
import com.mideno.mideno.rest.requests.user.GetUserByIdRequest;
import com.mideno.mideno.service.AssetSyncService;
import com.mideno.mideno.service.AssetUnzipService;
import com.mideno.mideno.service.ContactsSyncService;
import com.mideno.mideno.storage.nonpersistent.MideNoApplication;
import com.mideno.mideno.storage.persistent.SharedPreferencesManager;
import com.mideno.mideno.ui.activities.ContainerActivity;
import com.mideno.mideno.ui.activities.SettingsActivity;
import com.mideno.mideno.ui.activities.base.SessionHandlerActivity;
import com.mideno.mideno.ui.adapters.recycler.UserListRecyclerAdapter;
import com.mideno.mideno.ui.decorators.DividerDecorator;
import com.mideno.mideno.ui.interfaces.MimeUi;
import com.mideno.mideno.ui.interfaces.PubNubCallbackProvider;
import com.mideno.mideno.ui.listeners.OnAnimConfigChangedListener;
import com.mideno.mideno.ui.listeners.OnAnimationLayoutChangedListener;
import com.mideno.mideno.ui.listeners.OnItemClickListener;
import com.mideno.mideno.ui.listeners.OnRecyclerViewItemPositionChangedListener;
import com.mideno.mideno.ui.listeners.RecyclerItemClickListener;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.pubnub.api.Callback;

import java.util.ArrayList;
import java.util.List;

public class FriendsFragment extends AnimationContainerFragment {
    /**
     * Main-looper handler, created only in onActivityCreated; until then it is null and the
     * callback drops incoming users.
     */
    private Handler mHandler;
    private UserListRecyclerAdapter mUserListAdapter;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Registered in onCreateView and unregistered in onDestroyView, so it exists only while the
     * view does.
     */
    private OnContactSyncFinishedReceiver mContactSyncFinishedReceiver;
    /**
     * The activity receives this through setFriendsCallback; whatever thread calls it, the work is
     * posted onto the main looper so the adapter is touched only there.
     */
    private Callback mOnMessageReceived = new Callback() {
        @Override
        public void successCallback(String channel, Object user) {
            if (mHandler == null) {
                return;
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The post may run after the fragment has been detached, so a missing
                        // activity ends the work.
                        if (getActivity() == null) {
                            return;
                        }
                        // Payloads that are not User objects are ignored; instanceof is already
                        // false for null.
                        if (user != null && user instanceof User) {
                            final User incomingUser = (User) user;
                            // The incoming User carries message details, so the full profile is
                            // fetched by id; the error listener is null, so a failed request
                            // leaves the list unchanged.
                            VolleyRequestManager.getRequestQueue().add(new GetUserByIdRequest(incomingUser.getId(), new Response.Listener<User>() {
                                @Override
                                public void onResponse(User response) {
                                    if (response == null || response.isEmpty()) {
                                        return;
                                    }
                                    // Message fields are copied only when the incoming user has
                                    // message text, so a payload without one keeps the server's
                                    // values for all four fields.
                                    if (!TextUtils.isEmpty(incomingUser.getLastMessage())) {
                                        response.setLastMessage(incomingUser.getLastMessage());
                                        response.setLastMessageDate(incomingUser.getLastMessageDate());
                                        response.setNrOfUnreadMessages(incomingUser.getNrOfUnreadMessages());
                                        response.setLastMessageSeenDate(incomingUser.getLastMessageSeenDate());
                                    }
                                    response.setNotificationName(incomingUser.getNotificationName());
                                    // Falls back to the phone number: an incoming user with an
                                    // empty name is listed under the fetched phone number instead.
                                    response.setUserName(TextUtils.isEmpty(incomingUser.getUserName()) ? response.getPhoneNumber() : incomingUser.getUserName());
                                    // A database failure is only printed; the adapter below is
                                    // still updated, so the screen can show a user that was not
                                    // saved.
                                    try {
                                        MideNoApplication.sDatabaseManager.insertOrUpdateUser(response, true);
                                    }
                                    catch (SQLiteException e) {
                                        e.printStackTrace();
                                    }
                                    mUserListAdapter.updateOrAddItem(response);
                                }
                            }, null));
                        }
                    }
                });
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // The flag on ContainerActivity selects a synchronous database read on the main thread and
        // is cleared at once, so the next resume uses the background path below.
        if (((ContainerActivity) getActivity()).mIsResumed) { //if activity was resumed, fetch data from database
            ((ContainerActivity) getActivity()).mIsResumed = false;
            refreshScreenWithUsers(MideNoApplication.sDatabaseManager.getUsers());
        } else {
            // Reads users off the main thread; the fragment may be gone when the result arrives,
            // hence the isAdded check, and a null list leaves the adapter as it was.
            new AsyncTask<Void, Void, List<User>>() {
                @Override
                protected List<User> doInBackground(Void... voids) {
                    return MideNoApplication.sDatabaseManager.getUsers();
                }

                @Override
                protected void onPostExecute(List<User> users) {
                    if (!isAdded()) {
                        return;
                    }
                    if (users != null) {
                        refreshScreenWithUsers(users);
                    }
                }
            }.execute();
        }
    }

    public static FriendsFragment newInstance() {
        return new FriendsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
        FlurryManager.log("View friends");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_friends, container, false);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // The adapter starts from a synchronous database read. Its listener keeps the list pinned
        // to the top: itemWillChange records whether row 0 is the first visible row, and
        // itemChanged scrolls back to it if so. For example, with row 0 visible, a friend moved to
        // the top stays in view; scrolled down to row 5, the list does not jump.
        mUserListAdapter = new UserListRecyclerAdapter(getActivity(), MideNoApplication.sDatabaseManager.getUsers(), new OnRecyclerViewItemPositionChangedListener() {
            boolean shouldScrollUp = false;

            @Override
            public void itemWillChange() {
                try {
                    shouldScrollUp = layoutManager.findFirstVisibleItemPosition() == 0;
                }
                catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void itemChanged() {
                if (shouldScrollUp && layoutManager != null) {
                    layoutManager.scrollToPositionWithOffset(0, 0);
                }
            }
        });
        RecyclerView list = (RecyclerView) v.findViewById(R.id.friends_list);
        list.setHasFixedSize(true);
        list.setAdapter(mUserListAdapter);
        list.addItemDecoration(new DividerDecorator(getActivity(), true));
        list.setItemAnimator(new DefaultItemAnimator());
        list.setLayoutManager(layoutManager);
        // Tapping a row resolves it to a user and opens the chat through the activity, which must
        // implement MimeUi; a missing user or a detached fragment is ignored.
        list.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                User user = mUserListAdapter.getItemAt(position);
                if (user != null && isAdded()) {
                    ((MimeUi) getActivity()).showChat(user);
                }
            }
        }));
        mRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        mRefreshLayout.setEnabled(true);
        // A manual pull always shows the spinner; it is hidden when the sync broadcast arrives.
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                doRefresh(true);
            }
        });
        mRefreshLayout.setColorSchemeResources(R.color.color_primary_dark);
        IntentFilter filter = new IntentFilter();
        filter.addAction("ContactSyncFinished");
        // Every contact sync, including one started by pull-to-refresh, is reported back through
        // this "ContactSyncFinished" broadcast. The receiver lives as long as this view.
        mContactSyncFinishedReceiver = new OnContactSyncFinishedReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mContactSyncFinishedReceiver, filter);
        return v;
    }

    @Override
    public void onDestroyView() {
        // Unregistered before super, matching the registration in onCreateView, so no broadcast
        // reaches a fragment without a view.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mContactSyncFinishedReceiver);
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The handler must exist before the callback is handed over, or the first delivered user
        // would be dropped by the null check.
        mHandler = new Handler(Looper.getMainLooper());
        ((PubNubCallbackProvider) getActivity()).setFriendsCallback(mOnMessageReceived);
        // The first sync shows the spinner only when the showFriendsFte preference is true, and it
        // always starts the sync itself.
        doRefresh(SharedPreferencesManager.getInstance(getActivity()).showFriendsFte());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_friends, menu);
        // Wires the search view to the activity's searchable configuration; selecting the search
        // item below does nothing else and returns true.
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_search: {
                break;
            }
            case R.id.action_settings: {
                Intent settingsIntent = new Intent(getActivity(), SettingsActivity.class);
                // Settings receives the current user's phone number under the "phone_number"
                // extra.
                settingsIntent.putExtra("phone_number", getCurrentUser().getPhoneNumber());
                startActivity(settingsIntent);
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }
        return result;
    }

// ANIMATION CONTAINER METHODS ...............................................................

    @Override
    public String getTitle() {
        return getString(R.string.app_name);
    }

    /**
     * This and the neighbouring getters give fixed answers to the container's configuration
     * queries: a top layout, single-character animation, the home-as-icon bar style, no custom
     * action bar, and avatar saving and the profile screen allowed.
     */
    @Override
    public OnAnimationLayoutChangedListener.LayoutType getLayoutType() {
        return OnAnimationLayoutChangedListener.LayoutType.TOP_LAYOUT;
    }

    @Override
    public OnAnimConfigChangedListener.AnimationType getAnimationType() {
        return OnAnimConfigChangedListener.AnimationType.SINGLE_CHARACTER;
    }

    @Override
    public int getActionBarStyle() {
        return HOME_AS_ICON;
    }

    @Override
    public boolean canGoToProfileFragment() {
        return true;
    }

    @Override
    public boolean getCustomActionbarEnabled() {
        return false;
    }

    @Override
    public int getSoftInputMode() {
        // With ADJUST_NOTHING the soft keyboard neither resizes nor pans the window.
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
    }

    @Override
    public boolean isSaveAvatarEnabled() {
        return true;
    }

// ANIMATION CONTAINER METHODS ...............................................................

//All Utility Methods ..............................................................

    private void doRefresh(boolean showMainFragmentRefreshIndicator) {
        // Shows the spinner only when asked, but always starts the contact sync; the result comes
        // back through OnContactSyncFinishedReceiver, not from this call.
        setRefreshing(showMainFragmentRefreshIndicator);
        ContactsSyncService.startService(getCurrentUser(), getActivity());
    }

    /**
     * Handles every sync result: it starts the asset sync and unzip services, then acts on an
     * error or a user list, and at the end always hides the spinner.
     */
    private class OnContactSyncFinishedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded()) {
                return;
            }
            // Both asset services start on success and on error alike, before the result is
            // examined.
            AssetSyncService.startService(getActivity());
            getActivity().startService(new Intent(getActivity(), AssetUnzipService.class));
            if (intent.hasExtra("SyncServiceErrorMessage")) {
                String errorMessage = intent.getStringExtra("SyncServiceErrorMessage");
                // "UserDoesntExist" and "SessionExpired" reset the registration. The no-connection
                // case is matched against a localized string resource, so the service must send
                // that same text. Any other message shows a generic snackbar and is logged.
                if (errorMessage.equals("UserDoesntExist") || errorMessage.equals("SessionExpired")) {
                    ((SessionHandlerActivity) getActivity()).resetRegistration(true);
                } else if (errorMessage.equals(getString(R.string.no_internet_connection_error))) {
                    SnackbarManager.show(Snackbar.with(getActivity()).type(SnackbarType.MULTI_LINE).text(getString(R.string.no_internet_connection_error)));
                } else {
                    if (getActivity() != null) {
                        SnackbarManager.show(Snackbar.with(getActivity()).type(SnackbarType.MULTI_LINE).text(getString(R.string.connection_error)));
                    }
                    MideNoApplication.log("Friends fragment loading friends failed: " + intent.getStringExtra("SyncServiceErrorMessage"));
                }
            } else if (intent.hasExtra("SyncServiceResultUserList")) {
                // A successful sync replaces the adapter's users, and then the activity fetches
                // message history.
                ArrayList<User> users = intent.getParcelableArrayListExtra("SyncServiceResultUserList");
                refreshScreenWithUsers(users);
                if (getActivity() != null) {
                    ((ContainerActivity) getActivity()).getHistoryFromLastReceivedMessage();
                }
            }
            // Runs for errors, for results, and for broadcasts carrying neither extra, so the
            // spinner never stays on after a sync reports back.
            setRefreshing(false);
        }
    }

    private void refreshScreenWithUsers(List<User> users) {
        // Skipped when the fragment has no activity or no view, for example when a late result
        // arrives after onDestroyView.
        if (getActivity() == null || getView() == null) {
            return;
        }
        mUserListAdapter.updateUsers(users);
    }

    /**
     * Applies the change via post so it takes effect after any pending layout pass. The
     * isRefreshing check on showing reads the current state, not pending posts, so hiding is
     * always posted: a quick true followed by false both run in order.
     */
    private void setRefreshing(boolean isRefreshing) {
        // The layout is null before onCreateView has run, and then the call does nothing.
        if (mRefreshLayout != null) {
            if (isRefreshing) {
                if (!mRefreshLayout.isRefreshing()) {
                    mRefreshLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            mRefreshLayout.setRefreshing(true);
                        }
                    });
                }
            } else {
                mRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        mRefreshLayout.setRefreshing(false);
                    }
                });
            }
        }
    }
//All Utility Methods ..............................................................
}
