/*
 * Hosts the logged-in screens (friends list, chat and profile) in one content frame stacked under
 * a shared animation layer fragment, and routes real-time PubNub events to whichever screen has
 * registered a callback. Each screen is pushed by showFragment, which hides the current fragment
 * and adds a back-stack entry named by its tag; onBackPressed reads those names to decide whether
 * to pop, fall back to friends or finish. Incoming messages pass through mPubNubCallback, which
 * stores them, updates the sender's unread count and preview, and forwards them to the chat
 * callback when the sender's channel equals mChatPartnerChannelName, otherwise to the friends
 * callback. Subscription follows onResume and onPause, and a reconnect replays history from the
 * last saved request date. Avatar, clothing and action calls are forwarded to the
 * AnimationFragment, mostly after a null check.
 */
package com.mideno.mideno.ui.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.badlogic.gdx.backends.android.AndroidFragmentApplication;
import com.mideno.mideno.R;
import com.mideno.mideno.animation.AnimationLayer;
import com.mideno.mideno.config.FlurryManager;
import com.mideno.mideno.model.Action;
import com.mideno.mideno.model.Cloth;
import com.mideno.mideno.model.Gender;
import com.mideno.mideno.model.Message;
import com.mideno.mideno.model.SkinColor;
import com.mideno.mideno.model.User;
import com.mideno.mideno.rest.VolleyRequestManager;
import com.mideno.mideno.rest.requests.user.GetUserByIdRequest;
import com.mideno.mideno.storage.nonpersistent.MideNoApplication;
import com.mideno.mideno.storage.persistent.SharedPreferencesManager;
import com.mideno.mideno.ui.activities.base.SessionHandlerActivity;
import com.mideno.mideno.ui.fragments.AnimationContainerFragment;
import com.mideno.mideno.ui.fragments.AnimationFragment;
import com.mideno.mideno.ui.fragments.ChatFragment;
import com.mideno.mideno.ui.fragments.FriendsFragment;
import com.mideno.mideno.ui.fragments.ProfileFragment;
import com.mideno.mideno.ui.interfaces.AnimationHandler;
import com.mideno.mideno.ui.interfaces.MimeUi;
import com.mideno.mideno.ui.interfaces.PubNubCallbackProvider;
import com.mideno.mideno.ui.interfaces.SocialInviteActionHandler;
import com.mideno.mideno.ui.interfaces.UserProvider;
import com.mideno.mideno.ui.listeners.OnAnimConfigChangedListener;
import com.mideno.mideno.ui.listeners.OnAnimationLayoutChangedListener;
import com.mideno.mideno.ui.listeners.OnBackPressedListener;
import com.mideno.mideno.ui.listeners.OnUserChangedListener;
import com.mideno.mideno.utils.GeneralUtils;
import com.mideno.mideno.utils.ListUtils;
import com.mideno.mideno.utils.MessageUtils;
import com.mideno.mideno.utils.NotificationUtils;
import com.mideno.mideno.utils.OnScreenshotCreatedListener;
import com.mideno.mideno.utils.manager.PubNubManager;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.pubnub.api.PubnubError;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class ContainerActivity extends SessionHandlerActivity implements MimeUi,
        OnAnimationLayoutChangedListener, AndroidFragmentApplication.Callbacks,
        UserProvider, AnimationHandler, PubNubCallbackProvider, SocialInviteActionHandler {

    /**
     * Bundle key that carries the static AnimationLayer.sIsOnChatScreen flag across a saved and
     * restored instance state.
     */
    private static final String ANIM_LAYER_STATE = "layer_state";
    /**
     * Starts true. Only disconnectCallback sets it false, and any delivered message, connect or
     * reconnect sets it true again. reconnectPubNubIfNeeded reads it.
     */
    private boolean mIsConnected = true;

    /**
     * Caches screen measurements in static fields, so the first Context passed fixes the values
     * for the whole process. The sentinels are -1 for the height and 0 for the other two, so a
     * real result of 0 is recomputed on every call.
     */
    private static class DisplayUtils {
        private static int sScreenHeight = -1;
        private static int sNavBarHeight = 0;
        private static int sAnimLayerTopMargin = 0;

        public static int getScreenHeight(Context context) {
            if (sScreenHeight == -1) {
                // Adds the navigation bar height to the display height, for example 1920 + 126 =
                // 2046 pixels. This full height is also used to size the animation view.
                sScreenHeight = context.getResources().getDisplayMetrics().heightPixels + getNavigationBarHeight(context);
            }

            return sScreenHeight;
        }

        private static int getNavigationBarHeight(Context context) {
            if (sNavBarHeight == 0) {
                Resources resources = context.getResources();
                // Looks up the platform dimen by name. getIdentifier returns 0 when no such
                // resource exists, which leaves the height at 0.
                int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    sNavBarHeight = resources.getDimensionPixelSize(resourceId);
                }
            }

            return sNavBarHeight;
        }

        /**
         * Computed once from whichever dimen id is passed first; later calls with another id
         * return the cached value. Example: a 400 px layer on a 2046 px screen gives -1646, so the
         * screen-tall animation view ends 400 px below the top of the container's parent.
         */
        public static int getAnimLayerTopMargin(Context context, int layerHeightDimenId) {
            if (sAnimLayerTopMargin == 0) {
                sAnimLayerTopMargin = context.getResources().getDimensionPixelSize(layerHeightDimenId) - getScreenHeight(context);
            }

            return sAnimLayerTopMargin;
        }
    }

    /**
     * Intent extra set by push notifications. onCreate opens the chat with this user id whenever
     * the value is not -1.
     */
    public final static String USER_ID = "user_id";
    /**
     * When this extra equals VALUE_SCREEN_PROFILE, onCreate stacks the profile on top of the
     * friends list.
     */
    public static final String KEY_SCREEN = "screen";
    public static final String VALUE_SCREEN_PROFILE = "profile";

    /**
     * URI scheme and extra keys for the SMS compose intent built in inviteFriends.
     */
    private final static String SMS_TO = "smsto:";
    private final static String SMS_BODY = "sms_body";
    private final static String COMPOSE_MODE = "compose_mode";

    private RelativeLayout.LayoutParams mAnimLayerLayoutParams;
    private FrameLayout mFragmentsFrame;
    /**
     * The single PubNub listener for the current user's channel. It serves both the live
     * subscription and the history replay in getHistoryFromLastReceivedMessage, and fans each
     * event out to mFriendsCallback and mChatCallback.
     */
    private com.pubnub.api.Callback mPubNubCallback =
            new com.pubnub.api.Callback() {
                @Override
                public void successCallback(String channelName, Object msg) {

                    // Any delivered payload counts as proof that the connection is up.
                    mIsConnected = true;

                    Message message;
                    try {
                        // The raw payload is parsed into a Message. A payload that fails JSON
                        // parsing is logged and dropped.
                        message = new Message(msg);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    // Three message types are handled below. Any other type is parsed and then
                    // ignored.
                    int messageType = MessageUtils.getSpecialMessageType(message);

                    // The result can be null for an unknown sender. Only normal messages create a
                    // placeholder user for that case.
                    User user = MideNoApplication.sDatabaseManager.getUserById(message.getPublisherId());

                    if (messageType == MessageUtils.MESSAGE_TYPE_NORMAL_MESSAGE) {
                        if (user == null) {
                            // Placeholder that carries only the publisher id. It is written to the
                            // database below only if isEmpty returns false.
                            user = new User();
                            user.setId(message.getPublisherId());
                        }

                        // A message is marked as the user's own by comparing the publisher id with
                        // the logged-in user's id. The friend id is set to the publisher either
                        // way.
                        message.setOwnMessage(getCurrentUser().getId().equals(message.getPublisherId()));
                        message.setFriendId(message.getPublisherId());
                        message.setStatus(Message.STATUS_UNREAD);

                        // When a stored copy is returned it replaces the parsed message, so its
                        // stored status, not the STATUS_UNREAD set above, decides the check
                        // further down.
                        Message messageFromDb = MideNoApplication.sDatabaseManager.insertOrGetMessage(message);
                        if (messageFromDb != null) {
                            message = messageFromDb;
                        }

                        // An open chat with this sender receives the message directly, and the
                        // friend row is left untouched. Otherwise the row is updated only for a
                        // newer, unread message; a timestamp equal to getLastMessageDate, for
                        // example 1000 against 1000, is skipped.
                        if (mChatCallback != null && user.getChannelName() != null && user.getChannelName().equals(mChatPartnerChannelName)) {
                            mChatCallback.successCallback(channelName, message);
                        } else if (message.getTimeStamp() > user.getLastMessageDate()
                                && message.getStatus() == Message.STATUS_UNREAD) {

                            user.increaseNrOfUnreadMessages();

                            // Text messages show their text as the preview, and images show a
                            // localized phrase. Any other content type keeps the previous preview.
                            if (message.getContentType() == MessageUtils.MESSAGE_CONTENT_TYPE_TEXT) {
                                user.setLastMessage(message.getText());
                            } else if (message.getContentType() == MessageUtils.MESSAGE_CONTENT_TYPE_IMAGE) {
                                if (!message.isOwnMessage()) {
                                    user.setLastMessage(getString(R.string.friend_sent_photo, user.getUserName()));
                                } else {
                                    user.setLastMessage(getString(R.string.you_sent_photo));
                                }

                            }

                            user.setLastMessageDate(message.getTimeStamp());
                            // A blank notification name keeps the name already stored on the user.
                            if (!TextUtils.isEmpty(message.getNotificationName())) {
                                user.setNotificationName(message.getNotificationName());
                            }

                            if (!user.isEmpty()) {
                                try {
                                    // SQLite failures are logged and ignored, and the friends
                                    // callback below still runs.
                                    MideNoApplication.sDatabaseManager.insertOrUpdateUser(user, false);
                                } catch (SQLiteException e) {
                                    e.printStackTrace();
                                }
                            }

                            if (mFriendsCallback != null) {
                                mFriendsCallback.successCallback(channelName, user);

                                // A system notification is raised only when the back stack holds
                                // more than one entry. With a single entry, only the friends
                                // callback is told.
                                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                                    NotificationUtils.createNotificationFromMessage(ContainerActivity.this, message);
                                }
                            }
                        }

                    } else if (messageType == MessageUtils.MESSAGE_TYPE_CLOTHING_CHANGES_NOTIFICATION) {
                        // A clothing change from the open chat partner reloads that avatar with
                        // isClothesChange true, which runs only the server comparison, and then
                        // forwards the message. Otherwise the friends callback gets the user
                        // exactly as looked up.
                        if (mChatCallback != null && user != null && user.getChannelName() != null && user.getChannelName().equals(mChatPartnerChannelName)) {
                            initForChat(user, true);
                            mChatCallback.successCallback(channelName, message);
                        } else if (mFriendsCallback != null) {
                            mFriendsCallback.successCallback(channelName, user);
                        }

                    } else if (messageType == MessageUtils.MESSAGE_TYPE_MESSAGE_SEEN_NOTIFICATION) {

                        // A seen receipt goes to the open chat with that sender. Otherwise the
                        // last-seen date is stored on a known, non-empty user, and unknown senders
                        // are ignored.
                        if (mChatCallback != null && user != null && user.getChannelName() != null && user.getChannelName().equals(mChatPartnerChannelName)) {
                            mChatCallback.successCallback(channelName, message);
                        } else if (user != null && !user.isEmpty()) {
                            user.setLastMessageSeenDate(message.getTimeStamp());
                            try {
                                MideNoApplication.sDatabaseManager.insertOrUpdateUser(user, false);
                            } catch (SQLiteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void errorCallback(String channelId, PubnubError error) {
                    // Errors always reach the friends callback, but reach the chat callback only
                    // when the channel id equals the partner channel.
                    if (mFriendsCallback != null) {
                        mFriendsCallback.errorCallback(channelId, error);
                    }

                    // mChatPartnerChannelName is set together with mChatCallback in setChatCallback.
                    if (mChatCallback != null && mChatPartnerChannelName.equals(channelId)) {
                        mChatCallback.errorCallback(channelId, error);
                    }
                }

                @Override
                public void connectCallback(String channelId, Object message) {
                    if (mFriendsCallback != null) {
                        mFriendsCallback.connectCallback(channelId, message);
                    }

                    if (mChatCallback != null && mChatPartnerChannelName.equals(channelId)) {
                        mChatCallback.connectCallback(channelId, message);
                    }

                    // The connected flag is set only after both callbacks have been told.
                    mIsConnected = true;
                }

                @Override
                public void reconnectCallback(String channelId, Object message) {
                    if (mFriendsCallback != null) {
                        mFriendsCallback.reconnectCallback(channelId, message);
                    }

                    if (mChatCallback != null && mChatPartnerChannelName.equals(channelId)) {
                        mChatCallback.reconnectCallback(channelId, message);
                    }

                    mIsConnected = true;
                    // After a reconnect, messages published since the last saved history date are
                    // replayed, so those missed while disconnected pass through the same handling.
                    getHistoryFromLastReceivedMessage();

                }

                @Override
                public void disconnectCallback(String channelId, Object message) {
                    if (mFriendsCallback != null) {
                        mFriendsCallback.disconnectCallback(channelId, message);
                    }

                    if (mChatCallback != null && mChatPartnerChannelName.equals(channelId)) {
                        mChatCallback.disconnectCallback(channelId, message);
                    }

                    // reconnectPubNubIfNeeded later uses this flag to force a resubscribe.
                    mIsConnected = false;
                }

            };

    /**
     * These tags serve both as fragment tags and as back-stack entry names. onBackPressed compares
     * the top entry name against them.
     */
    private static final String TAG_CHAT_FRAGMENT = "ChatFragment";
    public static final String TAG_PROFILE_FRAGMENT = "ProfileFragment";
    public static final String TAG_FRIENDS_FRAGMENT = "FriendsFragment";

    /**
     * When this listener is set, back presses go only to it, and none of the fragment navigation
     * in onBackPressed runs.
     */
    private OnBackPressedListener mBackPressedListener;

    /**
     * Declared in the layout under animation_layer and looked up in initializeViews, not added by
     * a transaction.
     */
    private AnimationFragment mAnimationFragment;
    private LinearLayout mAnimLayerContainer;

    private com.pubnub.api.Callback mChatCallback;
    private String mChatPartnerChannelName;

    private com.pubnub.api.Callback mFriendsCallback;
    /**
     * Volatile because it is set on the calling thread and cleared on the worker. While one batch
     * is resolving, addActions drops new batches instead of queuing them.
     */
    private volatile boolean mIsAddActionThreadRunning;

    public boolean mIsResumed;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag is static, so it is saved explicitly; a new process would otherwise start with
        // its default value.
        outState.putBoolean(ANIM_LAYER_STATE, AnimationLayer.sIsOnChatScreen);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        AnimationLayer.sIsOnChatScreen = savedInstanceState.getBoolean(ANIM_LAYER_STATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When isLoggedIn is false, nothing below runs, so no content view, views or fragments are
        // set up.
        if (isLoggedIn()) {

            setContentView(R.layout.activity_container);
            initializeViews();

            // On a fresh start, one pop is queued per leftover back-stack entry so that the
            // screens added below start from an empty stack.
            if (savedInstanceState == null) {

                FragmentManager fm = getSupportFragmentManager();
                for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
                    fm.popBackStack();
                }
            }

            // The default -1 means the intent did not come from a push for a particular user.
            Integer userIdFromPush = getIntent().getIntExtra(USER_ID, -1);
            if (userIdFromPush != -1) {
                // A chat opened this way becomes the only back-stack entry. onBackPressed then
                // swaps it for the friends list.
                showChat(MideNoApplication.sDatabaseManager.getUserById(userIdFromPush));
            } else if (getIntent().hasExtra(KEY_SCREEN) && getIntent().getStringExtra(KEY_SCREEN).equals(VALUE_SCREEN_PROFILE)) {
                // Friends is added first, so pressing back on the profile pops to the list instead
                // of finishing.
                showFriends();
                showProfile();
            } else if (savedInstanceState == null) {
                showFriends();
            } else if (getSupportFragmentManager().findFragmentById(R.id.content_frame) != null) {
                //when the activity is recreated, the fragment currently shown is notified
                ((AnimationContainerFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame)).onFragmentChanged();
            }

            // After every push or pop, the fragment now in the content frame is notified, cast as
            // an AnimationContainerFragment.
            getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    if (getSupportFragmentManager().findFragmentById(R.id.content_frame) != null) {
                        ((AnimationContainerFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame)).onFragmentChanged();
                    }
                }
            });
        }
    }

    private void initializeViews() {
        mAnimLayerContainer = ((LinearLayout) findViewById(R.id.animation_layer_container));
        mAnimLayerLayoutParams = (RelativeLayout.LayoutParams) mAnimLayerContainer.getLayoutParams();
        mFragmentsFrame = (FrameLayout) findViewById(R.id.content_frame);
        mAnimationFragment = ((AnimationFragment) getSupportFragmentManager().findFragmentById(R.id.animation_layer));

        // The animation view is sized to the full height, including the navigation bar, which the
        // negative top margin from DisplayUtils assumes.
        if (mAnimationFragment.getView() != null) {
            mAnimationFragment.getView().getLayoutParams().height = DisplayUtils.getScreenHeight(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        mIsResumed = true;

        // Subscribes only when logged in and not already subscribed, so repeated resumes do not
        // subscribe twice.
        if (isLoggedIn() && !PubNubManager.getInstance().isSubscribed()) {
            PubNubManager.getInstance().subscribeChannel(getCurrentUser(), mPubNubCallback);
        }

        NotificationUtils.removeNotifications(this, null);
        // The sound preference is reapplied on every resume, so changes made while away take
        // effect.
        setSoundState();
    }

    @Override
    public void onPause() {
        super.onPause();

        // After this the callback receives no live messages until the next onResume subscribes
        // again.
        if (isLoggedIn() && PubNubManager.getInstance().isSubscribed()) {
            PubNubManager.getInstance().unSubscribe(getCurrentUser());
        }
    }

    @Override
    public void onBackPressed() {

        if (mBackPressedListener != null) {
            mBackPressedListener.onBackPressed();
        } else {
            // The keyboard is hidden before any navigation step.
            GeneralUtils.hideKeyboard(this, findViewById(android.R.id.content).getWindowToken());

            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                // The top entry's name is the tag that showFragment passed to addToBackStack.
                String currentFragmentTag = getSupportFragmentManager().
                        getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();

                // When friends is on top, back finishes the activity without popping, whatever the
                // stack depth.
                if (currentFragmentTag.equals(TAG_FRIENDS_FRAGMENT)) {
                    finish();
                } else if (getSupportFragmentManager().getBackStackEntryCount() == 1) {

                    // A lone chat entry, as opened from a push, is popped and replaced by friends.
                    // A lone profile entry finishes instead.
                    if (currentFragmentTag.equals(TAG_CHAT_FRAGMENT)) {
                        try {
                            // An IllegalStateException from popping after the state is saved is
                            // logged, and showFriends still runs.
                            super.onBackPressed();
                        } catch (IllegalStateException ise) {
                            ise.printStackTrace();
                        }
                        showFriends();
                    } else {
                        finish();
                    }
                } else {
                    try {
                        // Popping reverses the hide in the same entry, so the screen below becomes
                        // visible again.
                        super.onBackPressed();
                    } catch (IllegalStateException ise) {
                        ise.printStackTrace();
                    }
                    // After the pop, the new top entry's name finds the fragment that is showing
                    // again. Its onResume is called by hand because showing a hidden fragment does
                    // not resume it.
                    getSupportFragmentManager().findFragmentByTag(getSupportFragmentManager().
                            getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName()).onResume();
                }
            } else {
                // With an empty back stack, back simply finishes the activity.
                finish();
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the items handled here. Any other item is passed to the superclass.
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:

                // The Up arrow behaves exactly like the back button, listener included.
                onBackPressed();
                break;
            case R.id.action_invite_friends:
                // An analytics event is logged before the SMS composer is launched.
                FlurryManager.log("Tap Invite Friends (SMS) from Menu");
                inviteFriends();
                break;
            case R.id.action_spread_the_word:
                FlurryManager.log("Tap Spread the word from Menu");
                spreadTheWord();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void showChat(User user) {
        // The static flag is set before the fragment is added, so the animation layer already sees
        // chat mode.
        AnimationLayer.sIsOnChatScreen = true;
        showFragment(ChatFragment.newInstance(user), TAG_CHAT_FRAGMENT);
        if (mAnimationFragment != null) {
            // One analytics event is logged per own clothing item worn when a chat opens. For
            // example, three items give three events, each keyed by file name.
            List<Cloth> ownClothesFromLayer = mAnimationFragment.getOwnClothes();
            if (!ListUtils.isEmpty(ownClothesFromLayer)) {
                for (Cloth cloth : ownClothesFromLayer) {
                    Map<String, String> params = new HashMap<>();
                    params.put("Id", cloth.getFileName());
                    FlurryManager.log("Wore Clothing In Chat", params);
                }
            }
        }
    }

    @Override
    public void showProfile() {
        AnimationLayer.sIsOnChatScreen = false;
        showFragment(ProfileFragment.newInstance(), TAG_PROFILE_FRAGMENT);
    }

    @Override
    public void showFriends() {
        AnimationLayer.sIsOnChatScreen = false;
        showFragment(FriendsFragment.newInstance(), TAG_FRIENDS_FRAGMENT);
    }

    private void showFragment(AnimationContainerFragment fragment, String tag) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The screen below is hidden in the same entry, so popping it shows that screen again.
        // Pending entries run first, so a screen added just before is the one hidden.
        getSupportFragmentManager().executePendingTransactions();
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (current != null) {
            // Hidden rather than removed, so the screen keeps its view and state for when it is
            // popped back.
            ft.hide(current);
        }
        ft.add(R.id.content_frame, fragment, tag).addToBackStack(tag);
        // commitAllowingStateLoss lets this run after onSaveInstanceState without throwing, at the
        // cost that a restore may lack this transaction.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onLayoutChanged(OnAnimationLayoutChangedListener.LayoutType layoutType,
                                OnAnimConfigChangedListener.AnimationType animType) {

        // Margins and padding change only once initializeViews has run, which happens only for a
        // logged-in user.
        if (mAnimLayerLayoutParams != null && mAnimLayerContainer != null && mFragmentsFrame != null) {
            switch (layoutType) {
                case TOP_LAYOUT:
                    // TOP lifts the container by the negative margin so that only
                    // anim_layer_min_height of the layer shows at the top. The fragments are
                    // padded down by that same height.
                    mAnimLayerLayoutParams.setMargins(0, DisplayUtils.getAnimLayerTopMargin(this, R.dimen.anim_layer_min_height), 0, 0);
                    mAnimLayerContainer.setGravity(Gravity.TOP);
                    mFragmentsFrame.setPadding(0, getResources().getDimensionPixelSize(R.dimen.anim_layer_min_height), 0, 0);
                    break;
                case BOTTOM_LAYOUT:
                    // BOTTOM adds a touch_target_size bottom margin only when getCutOffHeight is
                    // 0, and removes the fragment padding.
                    mAnimLayerLayoutParams.setMargins(0, 0, 0, MideNoApplication.getCutOffHeight() == 0 ? getResources().getDimensionPixelSize(R.dimen.touch_target_size) : 0);
                    mAnimLayerContainer.setGravity(Gravity.BOTTOM);
                    mFragmentsFrame.setPadding(0, 0, 0, 0);
                    break;
            }
        }

        // The animation type is forwarded even when the layout update above was skipped.
        if (mAnimationFragment != null) {
            mAnimationFragment.onConfigurationChanged(animType);
        }
    }

    @Override
    public void onLayoutChanged(boolean canGoToProfile) {
        mAnimationFragment.onConfigurationChanged(canGoToProfile);
    }

    public void setBackPressedListener(OnBackPressedListener listener) {
        mBackPressedListener = listener;
    }

    @Override
    public void setFriendsCallback(com.pubnub.api.Callback friendsCallback) {
        mFriendsCallback = friendsCallback;
    }

    @Override
    public void setChatCallback(com.pubnub.api.Callback chatCallback, String channelName) {
        mChatCallback = chatCallback;
        mChatPartnerChannelName = channelName;
    }

    /**
     * Parameters are positional: params[0] is the chat partner User and params[1] a Boolean
     * isClothesChange. When it is false, the stored gender, skin and clothes are applied at once,
     * before the server copy arrives. When it is true, only the server comparison runs.
     */
    class InitChatPartnerClothesTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(final Object... params) {

            // The partner is reloaded from the database by channel name, so the passed User only
            // needs its channel name. An unknown channel ends the task with no effect.
            final User chatPartner = MideNoApplication.sDatabaseManager.getUserByChannelName(((User) params[0]).getChannelName());
            if (chatPartner != null) {
                if (!(boolean) params[1]) {
                    setPartnerGenderSkin(chatPartner.getGender(), chatPartner.getSkinColor());
                }

                // The stored list is read first and is kept as the baseline for comparing against
                // the server copy.
                final List<Cloth> oldClothesFromLocal = MideNoApplication.sDatabaseManager.getClothes(chatPartner);

                if (!(boolean) params[1]) {
                    // Partner clothes are cleared before the stored list is added, so items from a
                    // previous partner do not remain.
                    removePartnerClothes();

                    if (!ListUtils.isEmpty(oldClothesFromLocal)) {
                        addPartnerClothes(oldClothesFromLocal);
                    }
                }

                // Volley delivers the response on the main thread, so the database lookups and
                // comparison move to a new thread.
                VolleyRequestManager.getRequestQueue().add(new GetUserByIdRequest(chatPartner.getId(), new Response.Listener<User>() {
                    @Override
                    public void onResponse(final User user) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // A null stored list counts as empty, so any clothes on the server
                                // count as a change.
                                List<Cloth> originalClothes = oldClothesFromLocal != null ? oldClothesFromLocal : new ArrayList<Cloth>();
                                List<Cloth> newClothes = new ArrayList<>();

                                final Set<String> clothIds = new HashSet<>();
                                // The server ids are converted to strings for the database query.
                                for (Integer clothId : user.getClothIds()) {
                                    clothIds.add(String.valueOf(clothId));
                                }

                                List<Cloth> clothes = MideNoApplication.sDatabaseManager.getClothesByIds(clothIds);
                                if (!ListUtils.isEmpty(clothes)) {
                                    newClothes.addAll(clothes);
                                }

                                // The partner avatar is rebuilt only when the server skin colour
                                // differs from the stored one or the server list and the locally
                                // stored clothes differ. Otherwise nothing is redrawn or written.
                                if (!chatPartner.getSkinColor().equals(user.getSkinColor()) || !newClothes.containsAll(originalClothes)
                                        || !originalClothes.containsAll(newClothes)) {
                                    // Only the stored items missing from the server list are
                                    // removed. The full new list is then added, including items
                                    // that were present in both.
                                    if (!ListUtils.isEmpty(originalClothes)) {
                                        for (Cloth cloth : originalClothes) {
                                            if (!newClothes.contains(cloth)) {
                                                removePartnerCloth(cloth);
                                            }
                                        }
                                    }

                                    addPartnerClothes(newClothes);

                                    // The skin colour is resolved from the server id in the local
                                    // database. setPartnerGenderSkin ignores a null or id-less
                                    // colour, yet chatPartner still stores it.
                                    final SkinColor partnerSkinColor = MideNoApplication.sDatabaseManager.getSkinColorById(user.getSkinColorId());
                                    setPartnerGenderSkin(chatPartner.getGender(), partnerSkinColor);
                                    chatPartner.setSkinColor(partnerSkinColor);
                                    chatPartner.setUserClothes(newClothes);
                                    chatPartner.setAvatarUrl(user.getAvatarUrl());

                                    // The listener is notified on this worker thread, before the
                                    // database write.
                                    if (mOnUserChangedListener != null) {
                                        mOnUserChangedListener.onUserChanged(chatPartner);
                                    }

                                    try {
                                        // Any failure during the write is logged and ignored.
                                        MideNoApplication.sDatabaseManager.insertOrUpdateUser(chatPartner, true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }).start();

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                }));
            }

            return null;
        }
    }

    @Override
    public void initForChat(User chatPartner, boolean isClothesChange) {
        // The thread pool executor lets this task run beside others instead of waiting in the
        // default serial queue. The boolean arrives boxed as params[1].
        new InitChatPartnerClothesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, chatPartner, isClothesChange);
    }

    @Override
    public void setSoundState() {
        if (mAnimationFragment != null) {
            // The preference is read fresh on every call rather than cached.
            mAnimationFragment.setSoundEnabled(SharedPreferencesManager.getInstance(this).getSoundEnabled());
        }
    }

    @Override
    public void setSkinColor(SkinColor skinColor) {
        if (mAnimationFragment != null) {
            mAnimationFragment.setSkinColor(skinColor);
        }
    }

    @Override
    public SkinColor getSkinColor() {
        // Returns null while there is no animation fragment.
        return mAnimationFragment != null ? mAnimationFragment.getSkinColor() : null;
    }

    @Override
    public void createScreenshot(OnScreenshotCreatedListener onScreenshotCreatedListener) {
        if (mAnimationFragment != null) {
            mAnimationFragment.createScreenshot(onScreenshotCreatedListener);
        }
    }

    @Override
    public int getAnimationLayerHeight() {
        // Returns 0 while there is no animation fragment.
        return mAnimationFragment != null ? mAnimationFragment.getAnimationLayerHeight() : 0;
    }

    @Override
    public void setSaveAvatarOptionEnabled(boolean status) {
        if (mAnimationFragment != null) {
            mAnimationFragment.setSaveAvatarOptionEnabled(status);
        }
    }

    @Override
    public boolean isBusy() {
        // A missing animation fragment is reported as busy, so callers treat it the same as a
        // layer that is working.
        return mAnimationFragment == null || mAnimationFragment.isBusy();
    }

    @Override
    public void addActions(final List<Action> actions) {
        // The check and the set are separate steps on a volatile flag. A batch that arrives while
        // one is resolving is discarded.
        if (!mIsAddActionThreadRunning) {
            mIsAddActionThreadRunning = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (!ListUtils.isEmpty(actions)) {
                        List<Action> newActions = new ArrayList<>();
                        Action newAction;
                        for (Action action : actions) {
                            // Actions without a file name are resolved by shortcut name, keeping
                            // the original getWho. Unknown shortcuts are skipped; for example, one
                            // file action plus one unknown shortcut forwards only the first.
                            if (action.getFileName() == null) {
                                newAction = MideNoApplication.sDatabaseManager.getActionByShortcutName(action.getShortcutName());
                                if (newAction != null) {
                                    newAction.setWho(action.getWho());
                                    newActions.add(newAction);
                                    MideNoApplication.log("Animation: " + newAction.getDisplayName());
                                }
                            } else {
                                newActions.add(action);
                                MideNoApplication.log("Animation: " + action.getDisplayName());
                            }
                        }

                        // The resolved list is forwarded even when every lookup failed and it is
                        // empty.
                        if (mAnimationFragment != null) {
                            mAnimationFragment.addActions(newActions);
                        }
                    }

                    // The flag is cleared for empty or null input too, so the next batch can run.
                    mIsAddActionThreadRunning = false;
                }
            }).start();
        }
    }

    @Override
    public void addOwnCloth(Cloth cloth) {
        mAnimationFragment.addOwnCloth(cloth);
    }

    @Override
    public void removeOwnCloth(Cloth cloth) {
        if (mAnimationFragment != null) {
            mAnimationFragment.removeOwnCloth(cloth);
        }
    }

    @Override
    public void removePartnerClothes() {
        if (mAnimationFragment != null) {
            mAnimationFragment.removePartnerClothes();
        }
    }

    @Override
    public void removePartnerCloth(Cloth cloth) {
        if (mAnimationFragment != null) {
            mAnimationFragment.removePartnerCloth(cloth);
        }
    }

    @Override
    public void clearAnimationQueue() {
        if (mAnimationFragment != null) {
            mAnimationFragment.clearAnimationQueue();
        }
    }

    @Override
    public void setPartnerGenderSkin(Gender gender, SkinColor skinColor) {
        // A null colour or one without a short id is ignored, and the avatar keeps its previous
        // skin.
        if (skinColor != null && skinColor.getShortId() != null && mAnimationFragment != null) {
            mAnimationFragment.setPartnerGenderSkin(gender, skinColor);
        }
    }

    @Override
    public void addPartnerClothes(List<Cloth> clothes) {
        if (mAnimationFragment != null) {
            mAnimationFragment.addPartnerClothes(clothes);
        }
    }

    @Override
    public List<Cloth> getOwnClothes() {
        return mAnimationFragment != null ? mAnimationFragment.getOwnClothes() : null;
    }

    @Override
    public void exit() {

    }

    public void getHistoryFromLastReceivedMessage() {
        // Fetches channel history from the last saved request date and replays each message
        // through mPubNubCallback, as if it were live, so unread counts and database rows update
        // the same way.
        PubNubManager.getInstance().getHistoryFromDate(getCurrentUser().getChannelName(), SharedPreferencesManager.getInstance(this).getLastHistoryRequestDate(), new com.pubnub.api.Callback() {
            @Override
            public void successCallback(String channel, Object response) {

                if (response instanceof JSONArray) {

                    JSONArray history = (JSONArray) response;

                    try {
                        // In the history response, element 0 holds the message array and element 2
                        // the end timetoken.
                        JSONArray messages = (JSONArray) history.get(0);
                        for (int i = 0; i < messages.length(); i++) {
                            try {
                                // A failure on one message is logged, and the remaining messages
                                // are still replayed.
                                mPubNubCallback.successCallback(getCurrentUser().getChannelName(), messages.getJSONObject(i));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        long endTime = history.getLong(2);
                        // The saved date moves forward only for a positive end time, so a response
                        // ending in 0 keeps the previous start point.
                        if (endTime > 0) {
                            SharedPreferencesManager.getInstance(ContainerActivity.this).setHistoryRequested(endTime);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void reconnectPubNubIfNeeded() {
        // A full disconnect and resubscribe happens only after a disconnect callback. While
        // connected, this does nothing.
        if (!mIsConnected) {
            PubNubManager.getInstance().disconnectAndResubscribe();
        }
    }

    @Override
    public void inviteFriends() {
        // smsto: with no recipient opens an SMS composer with the body prefilled. When no SMS app
        // exists, a snackbar explains instead.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(SMS_TO));
        intent.putExtra(SMS_BODY, getString(R.string.spread_the_word_body));
        intent.putExtra(COMPOSE_MODE, true);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            SnackbarManager.show(
                    Snackbar.with(this)
                            .type(SnackbarType.MULTI_LINE)
                            .text(getString(R.string.no_sms_app)));
            anfe.printStackTrace();
        }
    }

    @Override
    public void spreadTheWord() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.spread_the_word_subject));
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.spread_the_word_body));

        try {
            // Attaches a GIF from the app's folder on external storage. If building the URI
            // throws, the intent stays text-only with no type set.
            shareIntent.putExtra(Intent.EXTRA_STREAM,
                    Uri.fromFile(
                            new File(Environment.getExternalStorageDirectory() + "/Android/data/" +
                                    getPackageName() + File.separator + "JoinTheParty.gif")
                    ));

            shareIntent.setType("image/gif");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The chooser is titled with the app name, and a missing target activity is only
            // logged.
            startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.app_name)));
        } catch (ActivityNotFoundException anfe) {
            anfe.printStackTrace();
        }
    }

    /**
     * Set by a screen and called from the clothes task's worker thread whenever the partner's
     * avatar data changes.
     */
    private OnUserChangedListener mOnUserChangedListener;

    public void setOnUserChangedListener(OnUserChangedListener listener) {
        this.mOnUserChangedListener = listener;
    }
}
