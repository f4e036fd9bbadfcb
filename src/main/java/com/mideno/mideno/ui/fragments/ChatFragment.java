/*
 * Runs a one-to-one chat screen for the User passed in its arguments. Messages are paged from the
 * local database into a reversed list. Colon shortcuts typed in the input open a searchable grid
 * of Actions, and one button switches between picking a photo and sending. Outgoing messages are
 * stored and shown as sending, images are first resized and uploaded through
 * AmazonS3ClientManager, and PubNubManager callbacks then mark them sent or not sent. Incoming
 * messages reach mChatCallback, which the host activity holds only between onResume and onPause,
 * and every adapter change from another thread is posted to mHandler on the main looper. The
 * channel named MimeBot gets delayed local replies instead of PubNub traffic, and paid Actions
 * that are not yet purchased must go through buy dialogs, a coin check and a PurchaseItemsRequest.
 */
package com.mideno.mideno.ui.fragments;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.mideno.mideno.R;
import com.mideno.mideno.config.FlurryManager;
import com.mideno.mideno.model.Action;
import com.mideno.mideno.model.ActionCategory;
import com.mideno.mideno.model.Message;
import com.mideno.mideno.model.User;
import com.mideno.mideno.model.base.ShopItem;
import com.mideno.mideno.rest.VolleyRequestManager;
import com.mideno.mideno.rest.requests.base.BaseObjectRequest;
import com.mideno.mideno.rest.requests.transaction.PurchaseItemsRequest;
import com.mideno.mideno.storage.nonpersistent.MideNoApplication;
import com.mideno.mideno.storage.persistent.SharedPreferencesManager;
import com.mideno.mideno.ui.activities.CartActivity;
import com.mideno.mideno.ui.activities.CoinBuyingActivity;
import com.mideno.mideno.ui.activities.ContainerActivity;
import com.mideno.mideno.ui.activities.FullScreenImageViewActivity;
import com.mideno.mideno.ui.adapters.recycler.ChatActionRecyclerAdapter;
import com.mideno.mideno.ui.adapters.recycler.MessagesRecyclerAdapter;
import com.mideno.mideno.ui.decorators.ShoppingListDecorator;
import com.mideno.mideno.ui.dialogs.MaterialDialog;
import com.mideno.mideno.ui.interfaces.AnimationHandler;
import com.mideno.mideno.ui.interfaces.PubNubCallbackProvider;
import com.mideno.mideno.ui.listeners.LongClickListener;
import com.mideno.mideno.ui.listeners.OnActionsRetrievedListener;
import com.mideno.mideno.ui.listeners.OnAnimConfigChangedListener;
import com.mideno.mideno.ui.listeners.OnAnimationLayoutChangedListener;
import com.mideno.mideno.ui.listeners.OnBackPressedListener;
import com.mideno.mideno.ui.listeners.OnItemClickListener;
import com.mideno.mideno.ui.listeners.OnUserChangedListener;
import com.mideno.mideno.ui.listeners.RecyclerItemClickListener;
import com.mideno.mideno.utils.FileUtils;
import com.mideno.mideno.utils.GeneralUtils;
import com.mideno.mideno.utils.ListUtils;
import com.mideno.mideno.utils.MessageUtils;
import com.mideno.mideno.utils.NotificationUtils;
import com.mideno.mideno.utils.PhoneNumberUtils;
import com.mideno.mideno.utils.ScreenshotFactory;
import com.mideno.mideno.utils.SetDefaultMimeClothesToAnimationPartner;
import com.mideno.mideno.utils.manager.AmazonS3ClientManager;
import com.mideno.mideno.utils.manager.PubNubManager;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.pubnub.api.Callback;
import com.pubnub.api.PubnubError;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registers itself with ContainerActivity as the back-press and user-change listener in onResume
 * and clears both in onPause. Showing and hiding the action grid also toggles the back-press
 * registration.
 */
public class ChatFragment extends AnimationContainerFragment implements OnBackPressedListener, OnUserChangedListener {
    private static final String CHAT_PARTNER = "CHAT_PARTNER";
    /**
     * updateAdapter treats a message still in STATUS_SENDING whose timestamp is more than 30
     * seconds old as failed. For example, a message stamped 10:00:00 and reloaded at 10:00:31 is
     * switched to STATUS_NOT_SENT.
     */
    private static final long MSG_SENT_THRESHOLD = 30 * DateUtils.SECOND_IN_MILLIS;
    /**
     * Bundle key under which mCameraShotUri survives recreation, so the file path is still known
     * when the camera result comes back.
     */
    private static final String IMAGE_URI_INSTANCE_STATE = "image_uri_from_camera";
    private static final String TEL_URI = "tel:";
    /**
     * Request code that onActivityResult matches for the combined gallery and camera chooser.
     */
    private static final int SELECT_PICTURE_REQUEST = 6;

    private ChatActionRecyclerAdapter mActionsAdapter;
    private MessagesRecyclerAdapter mMessageAdapter;
    /**
     * Toggle button that animateActionButton rotates and swaps between the open and close icons.
     */
    private ImageButton mOpenActionListImageButton;
    /**
     * The tag holds the drawable id of the current icon, and the click handler compares that tag
     * to decide between sending and opening the photo chooser.
     */
    private ImageButton mSendButton;
    /**
     * Non-null while the contextual action bar is open, so a second long press is ignored;
     * onDestroyActionMode sets it back to null.
     */
    private ActionMode mActionMode;
    private ActionCallback mActionModeCallback;
    /**
     * File URI the camera app is told to write into. onActivityResult reads it when the result
     * carries no data URI.
     */
    private Uri mCameraShotUri;
    private EditText mChatInputField;
    /**
     * Main-looper handler created in onActivityCreated or updateAdapter. PubNub callbacks and
     * worker threads post adapter changes through it.
     */
    private Handler mHandler;
    private RecyclerView mMessagesRecyclerView;
    private RecyclerView mActionRecyclerView;
    /**
     * Stays false while the hide fade-out runs, so a repeated hide switches visibility at once
     * instead of starting a second fade.
     */
    private boolean mHideAnimationFinished = true;

    /**
     * Layout metrics refreshed on every scroll event and compared by the paging check.
     */
    private int mVisibleItemCount, mTotalItemCount, mPastVisibleItems;
    /**
     * Gate for paging: it is cleared while a page is being read and set again afterwards. It is
     * volatile because worker threads and the main thread both write it.
     */
    private volatile boolean mHaveToLoad = true;

    private User mChatPartner;
    /**
     * Number of messages already read from the database, used as the start of the next page.
     * onPause resets it to 0 so that onResume reloads from the first page.
     */
    private volatile int mOffset = 0;

    /**
     * Matches one complete shortcut token: a colon, one or more lowercase letters, digits or
     * underscores, then a colon, as in ":wave_2:". handleActionsInEditText uses the end of the
     * last match.
     */
    private Pattern pattern = Pattern.compile(Pattern.quote(":") + "([_0-9a-z]+)" + Pattern.quote(":"));

    /**
     * Used only for the MimeBot channel, and set in onActivityCreated only when the partner is
     * that channel.
     */
    private Random mRandom;
    private String[] mRandomResponses;

    /**
     * Stores the partner as a parcelable argument so it survives fragment recreation;
     * getChatPartner reads it lazily.
     */
    public static ChatFragment newInstance(User user) {
        Bundle args = new Bundle();
        args.putParcelable(CHAT_PARTNER, user);

        ChatFragment f = new ChatFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Builds the action-mode callback once. Its extra setSelectedItem method lets the long-click
     * handler record the view and message before startSupportActionMode, so the menu callbacks
     * know which message they act on.
     */
    public ChatFragment() {
        mActionModeCallback = new ActionCallback(){
            private View mSelectedItem;
            private Message mSelectedMessage;

            public void setSelectedItem(View view, Message message) {
                mSelectedItem = view;
                mSelectedMessage = message;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.menu_chat_actionmode, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Share is offered for text and image messages; copy is offered only for text.
                if (menu != null) {
                    menu.findItem(R.id.action_share).setVisible(mSelectedMessage.getContentType() == MessageUtils.MESSAGE_CONTENT_TYPE_TEXT || mSelectedMessage.getContentType() == MessageUtils.MESSAGE_CONTENT_TYPE_IMAGE);
                    menu.findItem(R.id.action_copy).setVisible(mSelectedMessage.getContentType() == MessageUtils.MESSAGE_CONTENT_TYPE_TEXT);
                }
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Starts as handled. The default case, and a dialog constructor that throws,
                // switch it to false.
                boolean actionHandled = true;
                switch (item.getItemId()) {
                    case R.id.action_about:
                        MaterialDialog d;
                        // If building the dialog throws NullPointerException, the click is
                        // reported as unhandled and the action mode is left open.
                        try {
                            d = new MaterialDialog(getActivity()) {
                                @Override
                                public void onPositiveButtonClick() {

                                }

                                @Override
                                public void onNegativeButtonClick() {

                                }
                            };
                        } catch (NullPointerException npe) {
                            npe.printStackTrace();
                            actionHandled = false;
                            break;
                        }

                        d.setTitle(getString(R.string.message_details));

                        // Builds the details text by appending formatted string resources in a
                        // fixed order: type, sender, recipient, date, actions and the message
                        // text.
                        String message = "";

                        // type stuff
                        message += getString(R.string.message_detail_type);

                        if (mSelectedMessage.getContentType() == MessageUtils.MESSAGE_CONTENT_TYPE_TEXT) {
                            message += getString(R.string.message_detail_type_text);
                        } else if (mSelectedMessage.getContentType() == MessageUtils.MESSAGE_CONTENT_TYPE_IMAGE) {
                            message += getString(R.string.message_detail_type_image);
                        }

                        // from stuff
                        String fromNumber;
                        // The sender is the current user for own messages and the partner
                        // otherwise; the recipient block below picks the opposite user.
                        if (mSelectedMessage.isOwnMessage()) {
                            fromNumber = getCurrentUser().getPhoneNumber();
                        } else {
                            fromNumber = getChatPartner().getPhoneNumber();
                        }

                        // An empty phone number leaves out the whole sender line rather than
                        // printing a blank value.
                        if (!TextUtils.isEmpty(fromNumber)) {
                            message += getString(R.string.message_detail_from, fromNumber);
                        }

                        // to stuff
                        if (mSelectedMessage.isOwnMessage()) {
                            if (!TextUtils.isEmpty(getChatPartner().getPhoneNumber()))
                            message += getString(R.string.message_detail_to, getChatPartner().getPhoneNumber());
                        } else {
                            if (!TextUtils.isEmpty(getCurrentUser().getPhoneNumber()))
                            message += getString(R.string.message_detail_to, getCurrentUser().getPhoneNumber());
                        }

                        // date stuff
                        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
                        // The timestamp is read as epoch milliseconds and formatted in medium date
                        // and time style for the default locale.
                        Date messageDate = new Date(mSelectedMessage.getTimeStamp());

                        message += mSelectedMessage.isOwnMessage() ? getString(R.string.message_detail_sent_date, dateFormat.format(messageDate)) :
                                getString(R.string.message_detail_received_date, dateFormat.format(messageDate));

                        // mime stuff
                        String actions = "";
                        // Joins the shortcut names with ", ", and the substring below cuts the
                        // trailing separator; for example "wave, dance, " becomes "wave, dance".
                        for (Action a : mSelectedMessage.getActions()) {
                            actions += a.getShortcutName() + ", ";
                        }

                        // With no actions the string stays empty, so the actions line is left out.
                        if (!TextUtils.isEmpty(actions) && actions.length() > 2)
                            message += getString(R.string.message_detail_actions, actions.substring(0, actions.length() - 2));

                        message += getString(R.string.message_detail_message, mSelectedMessage.getText());

                        d.setMessage(message);
                        d.setPositiveText(getString(android.R.string.ok));
                        d.hideNegativeButton();
                        d.show();

                        // Finishing the mode calls onDestroyActionMode, which clears the selected
                        // row and mActionMode.
                        mode.finish();
                        break;
                    case R.id.action_share:
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        // Text is shared as text/plain and images as a stream from the local
                        // attachment path. Any other content type gets an intent with no type or
                        // extra.
                        if (mSelectedMessage.getContentType() == MessageUtils.MESSAGE_CONTENT_TYPE_TEXT) {
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, mSelectedMessage.getText());
                        } else if (mSelectedMessage.getContentType() == MessageUtils.MESSAGE_CONTENT_TYPE_IMAGE) {
                            shareIntent.setType("image/jpg");
                            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(mSelectedMessage.getLocalAttachmentUrl(true)));
                        }
                        // An IllegalStateException from startActivity is only printed, and the
                        // mode is still finished.
                        try {
                            startActivity(Intent.createChooser(shareIntent, "Share via"));
                        } catch (IllegalStateException ise) {
                            ise.printStackTrace();
                        }
                        mode.finish();

                        break;
                    case R.id.action_copy:
                        // Puts the message text on the clipboard as a plain-text clip with a fixed
                        // label.
                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("simple text", mSelectedMessage.getText());
                        clipboard.setPrimaryClip(clip);
                        mode.finish();
                        break;
                    default:
                        actionHandled = false;
                        break;
                }
                return actionHandled;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Clears the highlight set on long press and frees mActionMode so the next long
                // press can start a new mode.
                mSelectedItem.setSelected(false);
                mActionMode = null;
            }
        };
    }

    /**
     * Inflates the chat layout and wires the input field, send button, message list and action
     * grid; the partner-dependent setup follows in onActivityCreated.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_chat, container, false);

        RelativeLayout actionFrame = (RelativeLayout) view.findViewById(R.id.open_action_list_frame);
        mOpenActionListImageButton = (ImageButton) view.findViewById(R.id.open_action_list);
        // The frame toggles the grid by editing the text, and the TextWatcher reacts to the edit.
        actionFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String input = mChatInputField.getText().toString();
                // Open grid: removes everything from the last colon on, so "hi :wav" becomes "hi
                // ". The watcher then hides the grid because no colon is left.
                if (mActionRecyclerView.getVisibility() == View.VISIBLE) {
                    // action list is open
                    if (mChatInputField.length() > 0 && input.contains(":")) {
                        mChatInputField.setText(input.substring(0, input.lastIndexOf(":")));
                        mChatInputField.setSelection(mChatInputField.length());
                    }
                } else {
                    // action list is not open
                    GeneralUtils.showKeyboard(getActivity(), mChatInputField);
                    // Closed grid: the appended colon makes handleActionsInEditText show the full
                    // action list.
                    mChatInputField.append(":");
                }
            }
        });

        mChatInputField = (EditText) view.findViewById(R.id.chat_input_field);

        // Each creation of the view shows the next first-time hint and records it, so hints 1 to 5
        // appear on successive visits; -1 means none has been shown yet.
        int lastFteItem = SharedPreferencesManager.getInstance(getActivity()).getLastVisibleFteChatMessage();

        if (lastFteItem == -1) {
            mChatInputField.setHint(R.string.fte_message_1);
            SharedPreferencesManager.getInstance(getActivity()).setLastVisibleFteMessage(R.string.fte_message_1);
        } else if (lastFteItem == R.string.fte_message_1) {
            mChatInputField.setHint(R.string.fte_message_2);
            SharedPreferencesManager.getInstance(getActivity()).setLastVisibleFteMessage(R.string.fte_message_2);
        } else if (lastFteItem == R.string.fte_message_2) {
            mChatInputField.setHint(R.string.fte_message_3);
            SharedPreferencesManager.getInstance(getActivity()).setLastVisibleFteMessage(R.string.fte_message_3);
        } else if (lastFteItem == R.string.fte_message_3) {
            mChatInputField.setHint(R.string.fte_message_4);
            SharedPreferencesManager.getInstance(getActivity()).setLastVisibleFteMessage(R.string.fte_message_4);
        } else if (lastFteItem == R.string.fte_message_4) {
            mChatInputField.setHint(R.string.fte_message_5);
            // After hint 5, the cycle restarts from -1 while the visibility count is below 2, so
            // it runs three times in total. The stored value then stays at hint 5, which matches
            // no branch, and the layout's own hint is left.
            if (SharedPreferencesManager.getInstance(getActivity()).getFteMessageVisibilityCount() < 2) {
                SharedPreferencesManager.getInstance(getActivity()).setLastVisibleFteMessage(-1);
                SharedPreferencesManager.getInstance(getActivity()).incFteMessageVisibilityCount();
            } else {
                SharedPreferencesManager.getInstance(getActivity()).setLastVisibleFteMessage(R.string.fte_message_5);
            }
        }

        // Any editor action from the keyboard, such as send or done, sends the current text.
        // Returning true consumes the event.
        mChatInputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                sendMessageClick();
                return true;
            }
        });

        // Every edit goes through handleActionsInEditText, which switches the send button icon and
        // opens or closes the action grid.
        mChatInputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                handleActionsInEditText(editable.toString());
            }
        });


        mSendButton = (ImageButton) view.findViewById(R.id.chat_send_btn);
        mSendButton.setEnabled(true);
        // Starts in camera mode because the input is empty. The tag must stay in step with the
        // image, since clicks read only the tag.
        mSendButton.setTag(R.drawable.ic_camera); // initial state is camera
        mSendButton.setImageResource(R.drawable.ic_camera);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // With reverse layout, adapter position 0 is drawn at the bottom and higher positions
        // stack upward. The scroll listener loads more as the user nears the highest position.
        layoutManager.setReverseLayout(true);

        mMessagesRecyclerView = (RecyclerView) view.findViewById(R.id.messages_list);
        mMessagesRecyclerView.setHasFixedSize(false);
        mMessagesRecyclerView.setLayoutManager(layoutManager);
        // Long press opens the contextual action bar for one message at a time.
        mMessageAdapter = new MessagesRecyclerAdapter(getActivity(), new LongClickListener() {
            @Override
            public void onLongClick(View v, int position) {
                // The selected message is handed over before the mode starts, and invalidate
                // re-runs onPrepareActionMode so the menu items match this message.
                if (mActionMode == null) {
                    mActionModeCallback.setSelectedItem(v, mMessageAdapter.getItemAt(position));
                    mActionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(mActionModeCallback);
                    if (null != mActionMode) {
                        mActionMode.invalidate();
                    }
                    v.setSelected(true);
                }
            }
        });
        mMessagesRecyclerView.setAdapter(mMessageAdapter);

        // Loads the next database page when the user scrolls near the end of what is loaded.
        mMessagesRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                mVisibleItemCount = layoutManager.getChildCount();
                mTotalItemCount = layoutManager.getItemCount();
                mPastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                if (mHaveToLoad) {
                    // Triggers when the last visible position is within 10 of the end; for example
                    // 20 visible plus 45 scrolled past reaches 75 - 10. The flag is cleared first
                    // so later scroll events do not start duplicate loads.
                    if (mVisibleItemCount + mPastVisibleItems >= mTotalItemCount - 10) {
                        mHaveToLoad = false;
                        new LoadMoreMessages().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mOffset);
                    }
                }
            }
        });

        mMessagesRecyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(), new OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {

                        // A tap either views or replays a delivered message, or resends one that
                        // failed.
                        if (mMessageAdapter != null) {
                            Message message = mMessageAdapter.getItemAt(position);
                            if (message != null) {

                                // Delivered messages whose image did not fail to upload land here:
                                // images open full screen, and other messages hand their actions
                                // to the host to replay.
                                if (message.getStatus() != Message.STATUS_NOT_SENT && (message.getContentType() != MessageUtils.MESSAGE_CONTENT_TYPE_IMAGE || message.getAttachmentStatus() != MessageUtils.ATTACHMENT_STATUS_UPLOAD_FAILED)) {
                                    if ((message.getContentType() == MessageUtils.MESSAGE_CONTENT_TYPE_IMAGE) && (isAdded())) {
                                        Intent i = new Intent(getActivity(), FullScreenImageViewActivity.class);
                                        i.putExtra("message", message);
                                        // The current user's name is set to a localized label
                                        // before being passed to the image viewer.
                                        getCurrentUser().setUserName(getString(R.string.current_user_name));
                                        i.putExtra("user", message.isOwnMessage() ? getCurrentUser(): getChatPartner());
                                        startActivity(i);
                                    } else if (isAdded()) {
                                        Activity containerActivity = getActivity();
                                        if (containerActivity != null) {
                                            ((AnimationHandler)containerActivity).addActions(message.getActions());
                                        }
                                    }
                                } else {
                                    // not sent yet, click resend it
                                    if (TextUtils.isEmpty(message.getToChannelId()))
                                        message.setToChannelId(getChatPartner().getChannelName());

                                    // A failed own image is reset to not uploaded so sendMessage
                                    // runs the upload again. With a failed status, sendMessage
                                    // matches neither attachment branch and publishes nothing.
                                    if ((message.isOwnMessage()) && (message.getContentType() == MessageUtils.MESSAGE_CONTENT_TYPE_IMAGE) && (message.getAttachmentStatus() == MessageUtils.ATTACHMENT_STATUS_UPLOAD_FAILED)) {
                                        message.setAttachmentStatus(MessageUtils.ATTACHMENT_STATUS_NOT_UPLOADED);
                                    }

                                    sendMessage(message);
                                }

                            }
                        }
                    }
                })
        );


        mActionRecyclerView = (RecyclerView) view.findViewById(R.id.actions_list);
        // use a grid layout with four items in each row
        mActionRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL));
        // Spacing between the grid cells comes from the extra small padding dimension.
        mActionRecyclerView.addItemDecoration(new ShoppingListDecorator(getResources().getDimensionPixelOffset(R.dimen.extra_small_padding)));
        mActionsAdapter = new ChatActionRecyclerAdapter(getActivity());
        mActionsAdapter.setOnItemClickListener(new ChatActionRecyclerAdapter.OnActionClickListener() {
            @Override
            public void onActionClicked(final int position) {
                // Guards against a stale position, since the grid can be re-filtered between the
                // tap and this callback.
                if (mChatInputField != null && mActionsAdapter != null && mActionsAdapter.getItemCount() > position && mActionsAdapter.getItem(position) instanceof Action) {
                    final Action action = (Action)mActionsAdapter.getItem(position);
                    final String input = mChatInputField.getText().toString();

                    // A paid action not yet owned opens a buy dialog. Buying goes through
                    // checkCoins; cancelling cuts the input back to the last colon, so "hi :wa"
                    // becomes "hi :" and the list stays open.
                    if (action.getCoins() > 0 && !action.isPurchased()) {
                        MaterialDialog d = new MaterialDialog(getActivity(), getLayoutForDialog(getActivity(), action)) {
                            @Override
                            public void onPositiveButtonClick() {
                                checkCoins(action, this);
                            }

                            @Override
                            public void onNegativeButtonClick() {
                                mChatInputField.setText(input.substring(0, input.lastIndexOf(":") + 1));
                                mChatInputField.setSelection(mChatInputField.length());
                                dismiss();
                            }
                        };
                        d.setTitle(getString(R.string.buy));
                        d.setPositiveText(getString(R.string.buy));
                        d.setNegativeText(getString(R.string.cancel));
                    } else {
                        // Three cases for inserting an owned or free action. A trailing ":" gets
                        // "wave: ". A trailing ": " after a finished token gets ":wave: ". A
                        // partial "hi :wa" is replaced to give "hi :wave: ".
                        if (input.endsWith(":")) {
                            mChatInputField.append(action.getShortcutName().concat(": "));
                            mChatInputField.setSelection(mChatInputField.length());
                        } else if (input.endsWith(": ")) {
                            mChatInputField.append(":".concat(action.getShortcutName()).concat(": "));
                            mChatInputField.setSelection(mChatInputField.length());
                        } else {
                            mChatInputField.setText(input.substring(0, input.lastIndexOf(":") + 1).concat(action.getShortcutName()).concat(": "));
                            mChatInputField.setSelection(mChatInputField.length());
                        }
                    }
                }
            }
        });
        mActionRecyclerView.setAdapter(mActionsAdapter);


        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getTag returns a boxed Integer, so equals compares the drawable id values.
                if (mSendButton.getTag().equals(R.drawable.selector_msg_send_btn)) {
                    // send message button clicked
                    sendMessageClick();
                } else if (mSendButton.getTag().equals(R.drawable.ic_camera)) {
                    // camera button clicked

                    Intent pickIntent = new Intent();
                    // Only images are offered, and only sources that can be opened as a stream.
                    pickIntent.setType("image/*");
                    // On KitKat and later ACTION_OPEN_DOCUMENT is used, so onActivityResult can
                    // take a persistable permission on the returned URI.
                    pickIntent.setAction(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_GET_CONTENT);
                    pickIntent.addCategory(Intent.CATEGORY_OPENABLE);

                    Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    // The camera's output file is created before launch and its URI is kept;
                    // onSaveInstanceState preserves it in case the fragment is recreated while the
                    // camera runs.
                    File storageDir = FileUtils.getFileToSave(true);
                    mCameraShotUri = Uri.fromFile(storageDir);

                    takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraShotUri);
                    takePhotoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

                    // The chooser lists the gallery pickers and adds the camera as an extra
                    // initial option.
                    Intent chooserIntent = Intent.createChooser(pickIntent, getString(R.string.send_picture_request));
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePhotoIntent});

                    startActivityForResult(chooserIntent, SELECT_PICTURE_REQUEST);
                    FlurryManager.log("Tap Photo sharing icon");
                }
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);

        // Restores the camera target saved in onSaveInstanceState, so a result that arrives after
        // recreation can still find the photo.
        if ((savedInstanceState != null) && (savedInstanceState.containsKey(IMAGE_URI_INSTANCE_STATE))) {
            mCameraShotUri = Uri.parse(savedInstanceState.getString(IMAGE_URI_INSTANCE_STATE));
        }

        FlurryManager.log("View chat");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mCameraShotUri != null)
            outState.putString(IMAGE_URI_INSTANCE_STATE, mCameraShotUri.toString());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and other request codes are ignored. On success an image message is
        // built with a placeholder notification text and the not-uploaded status.
        if (requestCode == SELECT_PICTURE_REQUEST && resultCode == Activity.RESULT_OK) {
            final Message message = new Message(getString(R.string.notification_friend_sent_photo), getCurrentUser(), getChatPartner());
            message.setContentType(MessageUtils.MESSAGE_CONTENT_TYPE_IMAGE);
            message.setAttachmentStatus(MessageUtils.ATTACHMENT_STATUS_NOT_UPLOADED);

            // No data URI but a known camera file means the photo came from the camera. It is
            // optionally added to the gallery, according to the save-photos preference, and then
            // resized with rotation handling on.
            if (((data == null) || (data.getData() == null)) && (mCameraShotUri != null)) {
                if (SharedPreferencesManager.getInstance(getActivity()).getSavePhotos()) ScreenshotFactory.galleryAddPic(mCameraShotUri.getPath(), getActivity());
                resizeAndSendImage(message, mCameraShotUri, true);
                FlurryManager.log("Send Photo from Camera");
            } else {
                // Gallery path: a result with neither data nor a camera file does nothing.
                Uri galleryImageStreamUri = data != null ? data.getData() : null;
                if (galleryImageStreamUri != null) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                        // Keeps only the read and write grant flags from the result and persists
                        // them for the picked document URI.
                        final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        getActivity().getContentResolver().takePersistableUriPermission(data.getData(), takeFlags);
                    }

                    resizeAndSendImage(message, data.getData(), false);
                    FlurryManager.log("Send Photo from Photo Library");
                }
            }
        }
    }

    /**
     * Whenever the user selects an image to be sent (whether from camera or gallery)
     * resize it and send it.
     *
     * @param message        The message to be sent
     * @param uri            The URI from the selected image
     * @param handleRotation True if the rotation of the image has to be changed
     */
    private void resizeAndSendImage(final Message message, final Uri uri, final boolean handleRotation) {
        // Resizes on a background thread and sends on the main thread afterwards. Any exception,
        // or a null result map, produces false and a retry snackbar, and the message is neither
        // stored nor shown.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // The resized copy is saved under the partner's channel name; the returned map
                    // supplies the new file name.
                    Map<String, String> resizedFilePath = ScreenshotFactory.saveAndResizeImage(uri, getChatPartner().getChannelName(), getActivity(), handleRotation);
                    if (resizedFilePath == null)
                        return false;

                    message.setAttachmentUrl(getChatPartner().getChannelName() + File.separator + resizedFilePath.get("file_name"));
                    return true;
                } catch (Exception e) {
                    MideNoApplication.log("Failed to resize the image: " + e.getMessage());
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean fileResizeStatus) {
                if (fileResizeStatus) {
                    sendMessage(message);
                } else {
                    // Snackbar.with receives getActivity(), and a NullPointerException here is
                    // only printed.
                    try {
                        SnackbarManager.show(
                                Snackbar.with(getActivity())
                                        .type(SnackbarType.MULTI_LINE)
                                        .text(R.string.try_again));
                    } catch (NullPointerException npe) {
                        npe.printStackTrace();
                    }
                }
            }

        }.execute();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without a partner or a channel name the fragment backs out through the else branch.
        if (getChatPartner() != null && getChatPartner().getChannelName() != null) {
            // For normal partners the host prepares the two-character animation. For MimeBot,
            // default clothes are applied asynchronously and the random replies are loaded.
            if (!"MimeBot".equals(getChatPartner().getChannelName())) {
                ((AnimationHandler) getActivity()).initForChat(getChatPartner(), false);
            } else {
                new SetDefaultMimeClothesToAnimationPartner().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getCurrentUser(), getActivity(), getChatPartner());
                mRandom = new Random();
                mRandomResponses = getResources().getStringArray(R.array.random_responses);
            }

            // Restores the draft saved in onPause and puts the cursor at its end.
            String draft = getChatPartner().getDraft();
            if (!TextUtils.isEmpty(draft)) {
                mChatInputField.setText(draft);
                mChatInputField.setSelection(draft.length());
            }

            // Created before the actions are fetched because their listener posts through it.
            mHandler = new Handler(Looper.getMainLooper());

            // The actions listener may run off the main thread, so filling the grid adapter is
            // posted to the main looper.
            MideNoApplication.getActions(new OnActionsRetrievedListener() {
                @Override
                public void onFinish(final TreeMap<ActionCategory, List<Action>> list) {
                    if (mHandler != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mActionsAdapter.addMapOfActions(list);
                            }
                        });
                    }
                }
            });
        } else {
            // Pops the screen only while attached, since getActivity() would be null otherwise.
            if (isAdded())
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads the first page and registers the back, user-change and PubNub listeners for this
        // partner's channel. It also clears the partner's pending notifications.
        if (getActivity() != null) {
            updateAdapter();
            ((ContainerActivity) getActivity()).setBackPressedListener(this);
            ((ContainerActivity) getActivity()).setOnUserChangedListener(this);
            ((PubNubCallbackProvider) getActivity()).setChatCallback(mChatCallback, getChatPartner().getChannelName());
            // hide notifications for chat partner
            NotificationUtils.removeNotifications(getActivity(), getChatPartner().getId());
        }
    }

    /**
     * Called by PubNub off the main thread for each event on the partner's channel; objects that
     * are not a Message are ignored.
     */
    private Callback mChatCallback = new Callback() {
        @Override
        public void successCallback(String channelId, final Object msg) {
            super.successCallback(channelId, msg);
            if (msg != null && msg instanceof Message) {
                final Message message = (Message) msg;

                // Seen notifications move the seen marker. Clothing changes resize the list footer
                // to the animation layer height. Normal messages are added to the list, and unread
                // ones are also replayed and stored as sent.
                int messageType = MessageUtils.getSpecialMessageType(message);
                if (messageType == MessageUtils.MESSAGE_TYPE_MESSAGE_SEEN_NOTIFICATION) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mMessageAdapter != null && isAdded()) {
                                getChatPartner().setLastMessageSeenDate(message.getTimeStamp());
                                mMessageAdapter.setSeenUntil(message.getTimeStamp());
                            }
                        }
                    });

                } else if (messageType == MessageUtils.MESSAGE_TYPE_CLOTHING_CHANGES_NOTIFICATION) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mMessageAdapter != null && isAdded()) {
                                mMessageAdapter.setFooterMinHeight(((ContainerActivity) getActivity()).getAnimationLayerHeight());
                            }
                        }
                    });
                } else if (messageType == MessageUtils.MESSAGE_TYPE_NORMAL_MESSAGE) {
                    if (!TextUtils.isEmpty(message.getNotificationName()))
                        getChatPartner().setNotificationName(message.getNotificationName());

                    // The status change and database write happen on the callback thread, before
                    // the adapter is updated. Only unread messages replay their actions, so a
                    // message delivered again just updates its row.
                    if (getActivity() != null && message.getStatus() == Message.STATUS_UNREAD) {
                        ((AnimationHandler) getActivity()).addActions(message.getActions());
                        message.setStatus(Message.STATUS_SENT);
                        MideNoApplication.sDatabaseManager.insertOrUpdateMessage(message);
                    }

                    // Each displayed incoming message also sends a seen receipt carrying its own
                    // timestamp.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mMessageAdapter != null) {
                                mMessageAdapter.updateOrAddItem(message);
                                sendSeenMessage(message.getTimeStamp());
                            }
                        }
                    });
                }
            }
        }

        // These connection callbacks only defer to the superclass.
        @Override
        public void connectCallback(String channelId, Object message) {
            super.connectCallback(channelId, message);
        }

        @Override
        public void reconnectCallback(String channelId, Object message) {
            super.reconnectCallback(channelId, message);
        }

        @Override
        public void disconnectCallback(String channelId, Object message) {
            super.disconnectCallback(channelId, message);
        }
    };

    /**
     * Reports to the partner that messages up to lastMessageDate were seen. Nothing is sent for
     * MimeBot, and publish errors are only printed.
     */
    private void sendSeenMessage(long lastMessageDate) {
        if (!"MimeBot".equals(getChatPartner().getChannelName())) {
            Message message = new Message();
            message.setPublisherId(getCurrentUser().getId());
            message.setTimeStamp(lastMessageDate);
            // The fixed marker text is how this special message is built; it is sent through
            // sendSpecialMessage rather than the normal publish path.
            message.setText("<6283#36NhIj091Nm!>1005<6283#36NhIj091Nm!>");
            message.setFriendId(getChatPartner().getId());
            message.setToChannelId(getChatPartner().getChannelName());
            PubNubManager.getInstance().sendSpecialMessage(message, true, new Callback() {
                @Override
                public void errorCallback(String channel, PubnubError error) {
                    System.err.println(error.toString());
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Resetting the offset makes the next onResume reload from the first page instead of
        // continuing after the pages already loaded.
        mOffset = 0;
        ((ContainerActivity) getActivity()).setBackPressedListener(null);
        ((ContainerActivity) getActivity()).setOnUserChangedListener(null);

        // Summarizes the adapter's last message for the partner. Text is copied as is; an image
        // becomes a localized "sent a photo" line that depends on who sent it.
        if (mMessageAdapter != null && mMessageAdapter.getLastMessage() != null) {
            if (mMessageAdapter.getLastMessage().getContentType() == MessageUtils.MESSAGE_CONTENT_TYPE_TEXT) {
                getChatPartner().setLastMessage(mMessageAdapter.getLastMessage().getText());
            } else if (mMessageAdapter.getLastMessage().getContentType() == MessageUtils.MESSAGE_CONTENT_TYPE_IMAGE) {
                if (!mMessageAdapter.getLastMessage().isOwnMessage())
                    getChatPartner().setLastMessage(getActivity().getString(R.string.friend_sent_photo, getChatPartner().getUserName()));
                else
                    getChatPartner().setLastMessage(getActivity().getString(R.string.you_sent_photo));
            }

            getChatPartner().setLastMessageDate(mMessageAdapter.getLastMessage().getTimeStamp());
        }
        // The chat is being left, so the partner's unread count is reset along with the draft.
        // Both are written to the database below.
        getChatPartner().setNrOfUnreadMessages(0);

        if (mChatInputField != null)
            getChatPartner().setDraft(mChatInputField.getText().toString());

        // A database error is only printed, so the PubNub chat callback is still cleared below.
        try {
            MideNoApplication.sDatabaseManager.insertOrUpdateUser(getChatPartner(), false);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        ((PubNubCallbackProvider) getActivity()).setChatCallback(null, null);
    }

    /**
     * Buys one action through Volley, which returns the new coin balance.
     */
    private void buyAction(final Action action) {
        VolleyRequestManager.getRequestQueue().add(new PurchaseItemsRequest(Arrays.asList(action.getId()), null,
            new Response.Listener<Integer>() {
                @Override
                public void onResponse(Integer newCoins) {
                    if (mChatInputField != null) {
                        String input = mChatInputField.getText().toString();
                        // Completes the token only if it is not already present; for example "hi
                        // :wa" becomes "hi :wave:".
                        if (!input.contains(":" + action.getShortcutName() + ":")) {
                            mChatInputField.setText(input.substring(0, input.lastIndexOf(":") + 1).concat(action.getShortcutName()).concat(":"));
                            mChatInputField.setSelection(mChatInputField.length());
                        }
                    }

                    // Marks the action as owned in memory, in the application cache and in the
                    // database. It is also removed from the cart and the grid is redrawn.
                    action.setPurchased(true);
                    MideNoApplication.updateAction(action);
                    MideNoApplication.sDatabaseManager.insertOrUpdateAction(action);
                    MideNoApplication.sDataManager.getCartList().remove(action);
                    mActionsAdapter.notifyDataSetChanged();

                    // The balance is stored and the snackbar shown only while the fragment is
                    // attached; analytics logging runs either way.
                    if (isAdded()) {
                        SharedPreferencesManager.getInstance(getActivity()).setUserCoins(newCoins);
                        SnackbarManager.show(
                                Snackbar.with(getActivity())
                                        .duration(700)
                                        .type(SnackbarType.MULTI_LINE)
                                        .text(getString(R.string.purchase_item_success, action.getCoins()))
                        );
                    }

                    FlurryManager.log("Purchase Items");
                }
            }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                BaseObjectRequest.handleVolleyError(getActivity(), error);
            }
        }));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items added by other menus before inflating the chat menu, so only chat items
        // appear.
        menu.clear();
        inflater.inflate(R.menu.menu_chat, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (menu != null) {
            // Add-contact is visible only when the partner's user name has phone-number format,
            // and hidden when the name is empty or the partner is missing.
            if (menu.findItem(R.id.add_user) != null) {
                if (getChatPartner() != null && !TextUtils.isEmpty(getChatPartner().getUserName()))
                    menu.findItem(R.id.add_user).setVisible(PhoneNumberUtils.isPhoneNumberFormat(getChatPartner().getUserName()));
                else
                    menu.findItem(R.id.add_user).setVisible(false);
            }

            // Call is visible only when the partner has a phone number.
            if (menu.findItem(R.id.action_call_user) != null && getChatPartner() != null)
                menu.findItem(R.id.action_call_user).setVisible(!TextUtils.isEmpty(getChatPartner().getPhoneNumber()));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = true;
        Intent intent;
        // Handles the three chat menu items; every other id goes to the superclass.
        switch (item.getItemId()){
            // Opens the contacts app to show or create a contact for the partner's number, forcing
            // the create path.
            case R.id.add_user:
                intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, Uri.parse(TEL_URI + getChatPartner().getPhoneNumber()));
                intent.putExtra(ContactsContract.Intents.EXTRA_FORCE_CREATE, true);
                getActivity().startActivity(intent);
                itemHandled = super.onOptionsItemSelected(item);
                break;
            // The fragment's back listener is cleared before forwarding, so the activity's back
            // press is not routed into this fragment again.
            case android.R.id.home:
                // User pressed back on the action bar
                if (isAdded()) {
                    ((ContainerActivity) getActivity()).setBackPressedListener(null);
                    getActivity().onBackPressed();
                }
                itemHandled = super.onOptionsItemSelected(item);
                break;
            // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
            case R.id.action_call_user:
                if (!TextUtils.isEmpty(getChatPartner().getPhoneNumber())) {
                    String uri = TEL_URI + getChatPartner().getPhoneNumber();
                    getActivity().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(uri)));
                }
                break;
            default:
                itemHandled = super.onOptionsItemSelected(item);
                break;
        }

        return itemHandled;
    }

    /**
     * Reads the partner from the arguments once and caches it.
     */
    private User getChatPartner() {
        if (mChatPartner == null)
            mChatPartner = getArguments().getParcelable(CHAT_PARTNER);

        // A missing partner makes an attached fragment back out, and null is still returned to the
        // caller.
        if (mChatPartner == null && isAdded()) {
            getActivity().onBackPressed();
        }

        return mChatPartner;
    }

    /**
     * Drives the send-button icon and the action grid from the text. Empty text shows the camera
     * icon. A trailing colon opens or closes a token. A trailing space with the grid open
     * auto-completes the first match. Any other text searches after the last colon.
     */
    private void handleActionsInEditText(String input) {
        int length = input.length();
        // Clearing the text, for example after sending, returns the button to camera mode and
        // closes the grid.
        if (length == 0) {
            // camera icon
            mSendButton.setTag(R.drawable.ic_camera);
            mSendButton.setImageResource(R.drawable.ic_camera);
            // nothing typed
            hideActionsRecyclerView();
        } else {
            // change to send button
            mSendButton.setTag(R.drawable.selector_msg_send_btn);
            mSendButton.setImageResource(R.drawable.selector_msg_send_btn);

            if ((length >= 1) && (mActionsAdapter != null)) {
                String lastChar = input.substring(length - 1);
                // Branches on the last character; search returns true when the filtered list has
                // entries, as the branches below treat it.
                if (lastChar.equals(":")) {
                    // last char is :
                    String withoutLastColon = input.substring(0, length - 1);
                    // Text before this colon: the colon either opens a new token or closes the one
                    // before it.
                    if (length > 1) {
                        // text typed before the colon
                        int lastColonIndex = withoutLastColon.lastIndexOf(":");
                        // No earlier colon opens a token and shows all actions. Otherwise the text
                        // between the two colons is searched: for "hi :wave:", "wave" matches, the
                        // token is closed and the grid hides; no match shows the full list again.
                        if (lastColonIndex == -1) {
                            // no other colon before this one
                            // show options
                            mActionsAdapter.search("");
                            mChatInputField.setSelection(mChatInputField.length());
                            showActionsRecyclerView();
                        } else {
                            // there are more colon in the input field
                            // do a search that matches last colon
                            if (mActionsAdapter.search(withoutLastColon.substring(lastColonIndex + 1))) {
                                hideActionsRecyclerView();
                            } else {
                                mActionsAdapter.search("");
                                showActionsRecyclerView();
                            }
                        }
                    } else {
                        // action not typed yet
                        // show: options
                        mActionsAdapter.search("");
                        showActionsRecyclerView();
                    }
                } else if (length > 1 && lastChar.equals(" ") && input.contains(":")) {
                    // last char is space
                    if (mActionRecyclerView.getVisibility() == View.VISIBLE) {
                        // search for the text typed after the last colon
                        if (mActionsAdapter.search(input.substring(input.lastIndexOf(":") + 1, input.length() - 1))) {
                            // we have a result

                            if (!":".equals(input.substring(input.length() -2, input.length() - 1))) {
                                // replace name
                                final Action action = (Action)mActionsAdapter.getFirstFromFilteredItems();

                                // Auto-completes the first filtered action when the grid is open
                                // and the space does not follow a colon. For example "hi :wav "
                                // becomes "hi :wave:", and the watcher then hides the grid because
                                // the token is closed.
                                if (action.getCoins() > 0 && !action.isPurchased()) {
                                    MaterialDialog d = new MaterialDialog(getActivity(), getLayoutForDialog(getActivity(), action)) {
                                        @Override
                                        public void onPositiveButtonClick() {
                                            checkCoins(action, this);
                                        }

                                        @Override
                                        public void onNegativeButtonClick() {
                                            mChatInputField.setText(input.substring(0, input.lastIndexOf(":") + 1));
                                            mChatInputField.setSelection(mChatInputField.length());
                                            dismiss();
                                        }
                                    };
                                    d.setTitle(getString(R.string.buy));
                                    d.setPositiveText(getString(R.string.buy));
                                    d.setNegativeText(getString(R.string.cancel));
                                } else {
                                    // The completed text ends with a colon, so the next watcher
                                    // pass takes the trailing-colon branch.
                                    mChatInputField.setText(input.substring(0, input.lastIndexOf(":") + 1).concat(action.getShortcutName()).concat(":"));
                                    mChatInputField.setSelection(mChatInputField.length());
                                }
                            }


                        } else {
                            // no result, hide
                            hideActionsRecyclerView();
                        }
                    }
                } else if (length > 1) {
                    // Input without a colon has no token and closes the grid.
                    if (input.contains(":")) {
                        // Scans for the last complete token. If the last colon ends such a token,
                        // the text after it is plain, as in "hi :wave:x", where 8 + 1 equals the
                        // match end 9.
                        Matcher matcher = pattern.matcher(input);
                        int lastTokenEnd = 0;
                        while (matcher.find()) {
                            lastTokenEnd = matcher.end();
                        }
                        // lastTokenEnd stays 0 when no complete token exists; input here always holds a
                        // colon, so lastIndexOf + 1 is at least 1 and the search branch runs.
                        if (input.lastIndexOf(":") + 1 == lastTokenEnd) {
                            // ended in an already done command, we should hide the list
                            hideActionsRecyclerView();
                        } else {
                            // not ended, show list actions
                            // searching after last colon
                            if (mActionsAdapter.search(input.substring(input.lastIndexOf(":") + 1, input.length()))) {
                                // we have results
                                showActionsRecyclerView();
                            } else {
                                // we don't have any result
                                // hide list
                                hideActionsRecyclerView();
                            }
                        }
                    } else {
                        // Only plain text is present, so the list is hidden.
                        hideActionsRecyclerView();
                    }
                } else {
                    // A single character other than a colon cannot start a token.
                    hideActionsRecyclerView();
                }

            } else {
                // Reached only when mActionsAdapter is null.
                hideActionsRecyclerView();
            }
        }

    }

    /**
     * Compares the stored coin balance with the action's price. For a balance of 50 and a price of
     * 30 it buys the action and dismisses d; for a balance of 20 it shows the not-enough-coins
     * dialog and leaves d open.
     */
    private void checkCoins(final Action action, MaterialDialog d) {
        int coins = SharedPreferencesManager.getInstance(getActivity()).getUserCoins();
        // The shortfall dialog shows the current balance, and its positive button opens
        // CoinBuyingActivity.
        if (coins < action.getCoins()) {
            // tell user to buy balance
            LinearLayout layout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.not_enought_coins, null);
            TextView coinsTv = (TextView) layout.findViewById(R.id.dialog_not_enough_balance_value);
            coinsTv.setText(String.valueOf(coins));

            MaterialDialog dialog = new MaterialDialog(getActivity(), layout) {
                @Override
                public void onPositiveButtonClick() {
                    startActivity(new Intent(getActivity(), CoinBuyingActivity.class));
                }

                @Override
                public void onNegativeButtonClick() {

                }
            };
            dialog.setTitle(getString(R.string.not_enought_coins));
            dialog.setPositiveText(R.string.buy);
            dialog.setNegativeText(R.string.cancel);

            // Back cannot close the shortfall dialog, but a touch outside it can.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(true);
        } else {
            // The buy dialog is dismissed even when no purchase is started.
            if (coins >= 0) {
                buyAction(action);
            }
            d.dismiss();
        }
    }

    /**
     * Show the action RecyclerView
     */
    private void showActionsRecyclerView() {
        // Does nothing if the message list is already gone, which means the grid is already
        // showing.
        if (mMessagesRecyclerView.getVisibility() != View.GONE && isAdded()) {
            mActionRecyclerView.setVisibility(View.VISIBLE);

            Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
            mMessagesRecyclerView.startAnimation(fadeOut);
            Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
            mActionRecyclerView.startAnimation(fadeIn);

            // The message list is set to GONE only after the grid has faded in, so both stay
            // visible during the crossfade.
            fadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mMessagesRecyclerView.setVisibility(View.GONE);
                    mActionRecyclerView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });


            // Rotates the toggle to the close icon.
            animateActionButton(mOpenActionListImageButton, R.drawable.ic_close_action_normal);
        }

        // While the grid is open this fragment takes back presses, so back closes the grid first.
        if (isAdded())
            ((ContainerActivity) getActivity()).setBackPressedListener(this);
    }

    /**
     * Two 150 ms phases: rotate out, swap the icon when it ends, then rotate in. Returns early
     * when detached, since the animation would have no activity.
     */
    private void animateActionButton(final ImageView v, final int imageResource) {
        if (!isAdded()) return;

        // To the show icon the rotation is 135 degrees out and 180 in; to the close icon it is 90
        // and 90.
        Animation animOut = new RotateAnimation(0, imageResource == R.drawable.ic_show_actions_normal ? 135 : 90, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        animOut.setInterpolator(new AccelerateInterpolator());

        final Animation animIn = new RotateAnimation(0, imageResource == R.drawable.ic_close_action_normal ? 90 : 180, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        animIn.setInterpolator(new DecelerateInterpolator());

        animIn.setDuration(150);
        animOut.setDuration(150);

        animOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setImageResource(imageResource);
                animIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }
                });
                v.startAnimation(animIn);
            }
        });
        v.startAnimation(animOut);
    }

    /**
     * Hide the action RecyclerView
     */
    private void hideActionsRecyclerView() {
        // Runs only while the grid is not gone, so repeated calls after it has closed do nothing
        // but clear the back listener.
        if (mActionRecyclerView.getVisibility() != View.GONE && isAdded()) {
            mMessagesRecyclerView.setVisibility(View.VISIBLE);

            // Crossfades only when no fade-out is running. The flag is cleared when the fade
            // starts and set again in onAnimationEnd.
            if (mHideAnimationFinished) {
                Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                mMessagesRecyclerView.startAnimation(fadeIn);

                Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                mActionRecyclerView.startAnimation(fadeOut);

                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        mHideAnimationFinished = false;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mActionRecyclerView.setVisibility(View.GONE);
                        mMessagesRecyclerView.setVisibility(View.VISIBLE);
                        mHideAnimationFinished = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            } else {
                // A hide during a running fade switches visibility at once.
                mActionRecyclerView.setVisibility(View.GONE);
                mMessagesRecyclerView.setVisibility(View.VISIBLE);
            }

            // Rotates the toggle back to the show-actions icon.
            animateActionButton(mOpenActionListImageButton, R.drawable.ic_show_actions_normal);
        }
        // Clearing the listener lets the activity handle back presses once the grid is closed.
        if (isAdded())
            ((ContainerActivity) getActivity()).setBackPressedListener(null);
    }

    /**
     * Method called when the send message button is clicked
     */
    private void sendMessageClick() {
        // Empty input does nothing. Otherwise the PubNub connection is refreshed if needed, and
        // the message is either sent or held until its paid actions are bought.
        String msg = mChatInputField.getText().toString();
        if (!TextUtils.isEmpty(msg)) {
            ((ContainerActivity)getActivity()).reconnectPubNubIfNeeded();
            Message message = new Message(msg, getCurrentUser(), getChatPartner());

            // Collects the actions in the message that are paid and not yet purchased, matched to
            // grid entries by shortcut name.
            final List<Action> actionsToBuy = new ArrayList<>();

            List<Action> actionsFromMessage = message.getActions();
            List<Object> actionsFromAdapter = mActionsAdapter.getAllItems();

            // The label lets the inner loop end the outer one.
            actionLoop:
            for (Action action : actionsFromMessage) {
                for (Object o: actionsFromAdapter) {
                    if (o instanceof Action) {
                        if (action.getShortcutName().equals(((Action) o).getShortcutName())) {
                            if (((Action) o).getCoins() > 0 && !((Action) o).isPurchased()) {
                                actionsToBuy.add((Action)o);
                                // When the message holds a single action, the search stops at its
                                // first paid match, so actionsToBuy has one entry and the one-item
                                // dialog is used.
                                if (actionsFromMessage.size() == 1) {
                                    break actionLoop;
                                }
                            }
                        }
                    }
                }
            }

            // While anything is unpaid the text stays in the input. Sending happens only in the
            // else branch below.
            if (actionsToBuy.size() > 0) {
                if (actionsToBuy.size() == 1) {
                    MaterialDialog d = new MaterialDialog(getActivity(), getLayoutForDialog(getActivity(), actionsToBuy.get(0))) {
                        @Override
                        public void onPositiveButtonClick() {
                            checkCoins(actionsToBuy.get(0), this);
                        }

                        @Override
                        public void onNegativeButtonClick() {
                            dismiss();
                        }
                    };
                    d.setTitle(getString(R.string.buy));
                    d.setPositiveText(getString(R.string.buy));
                    d.setNegativeText(getString(R.string.cancel));
                } else {
                    // Several unpaid actions are offered as a cart: they are added to it and
                    // CartActivity opens with the current user.
                    MaterialDialog d = new MaterialDialog(getActivity()) {
                        @Override
                        public void onPositiveButtonClick() {
                            MideNoApplication.sDataManager.addItemsToCart(actionsToBuy);

                            Intent i = new Intent(getActivity(), CartActivity.class);
                            i.putExtra("USER", getCurrentUser());
                            startActivity(i);
                        }

                        @Override
                        public void onNegativeButtonClick() {
                            dismiss();
                        }
                    };
                    d.setTitle(getString(R.string.unpurchased_actions));
                    d.setMessage(getString(R.string.unbought_mimes));
                    d.setPositiveText(getString(R.string.buy));
                    d.setNegativeText(getString(R.string.cancel));
                }
            } else {
                // Clearing the input triggers the watcher, which returns the button to camera mode
                // and closes the grid.
                sendMessage(message);
                mChatInputField.setText("");
            }
        }
    }

    /**
     * Marks, stores and shows the message, then publishes it. Images are uploaded first and the
     * method calls itself again with the new attachment status. MimeBot messages are answered
     * locally.
     */
    private void sendMessage(final Message message) {
        List<Action> actionsInTheMessage = message.getActions();

        // A failed upload matches neither attachment branch on re-entry, so the message stays in
        // STATUS_SENDING with a failed attachment until a tap resends it.
        if (!"MimeBot".equals(getChatPartner().getChannelName())) {
            // message to be sent to pubnub
            message.setStatus(Message.STATUS_SENDING);
            MideNoApplication.sDatabaseManager.insertOrUpdateMessage(message);
            mMessageAdapter.updateOrAddItem(message);

            if (message.getContentType() == MessageUtils.MESSAGE_CONTENT_TYPE_TEXT) {
                publishMessage(message);
            } else if (message.getContentType() == MessageUtils.MESSAGE_CONTENT_TYPE_IMAGE) {
                // upload image first
                if (message.getAttachmentStatus() == MessageUtils.ATTACHMENT_STATUS_NOT_UPLOADED) {
                    // not uploaded yet
                    new AsyncTask<Void, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(Void... params) {
                            try {
                                // Uploads the local file to the remote attachment path; any
                                // exception counts as failure.
                                AmazonS3ClientManager.uploadFileToS3(message.getAttachmentUrl(), message.getLocalAttachmentUrl(false));
                            } catch (Exception e) {
                                e.printStackTrace();
                                return false;
                            }
                            return true;
                        }

                        @Override
                        protected void onPostExecute(Boolean fileUploadStatus) {
                            // Runs on the main thread after the upload. Re-entering sendMessage
                            // stores the new status and either publishes or stops.
                            if (fileUploadStatus)
                                message.setAttachmentStatus(MessageUtils.ATTACHMENT_STATUS_UPLOADED);
                            else
                                message.setAttachmentStatus(MessageUtils.ATTACHMENT_STATUS_UPLOAD_FAILED);

                             // Re-entry sets STATUS_SENDING and writes the message again before
                             // the attachment branch is checked.
                             sendMessage(message);
                        }
                    }.execute();
                } else if (message.getAttachmentStatus() == MessageUtils.ATTACHMENT_STATUS_UPLOADED) {
                    // file has been uploaded, publish the message
                    publishMessage(message);
                }
            }
        } else {

            // message to be sent to mimebot
            message.setStatus(Message.STATUS_SENT);
            // Bot messages skip the network and are stored as sent and uploaded straight away.
            message.setAttachmentStatus(MessageUtils.ATTACHMENT_STATUS_UPLOADED);
            MideNoApplication.sDatabaseManager.insertOrUpdateMessage(message);
            mMessageAdapter.updateOrAddItem(message);
            boolean hasToSendMessage = true;
            // The reply defaults to a random canned response and is built with the current user as
            // sender; setOwnMessage(false) below makes it show as the bot's message.
            final Message botReply = new Message(mRandomResponses[mRandom.nextInt(mRandomResponses.length)], getCurrentUser(), getChatPartner());

            int botMessageCount = SharedPreferencesManager.getInstance(getActivity()).getMimeBotMessageCount();
            // At count 2 a fixed second reply is used. At count 3 the invite reply is sent only if
            // the user's message held actions; otherwise there is no reply.
            if (botMessageCount == 2) {
                botReply.setText(getString(R.string.mime_bot_msg_2));
            } else if (botMessageCount == 3) {
                if (actionsInTheMessage.size() > 0) {
                    botReply.setText(getString(R.string.mime_bot_msg_3));
                    FlurryManager.log("MimeBot Suggested to Invite");
                } else {
                    hasToSendMessage = false;
                }
            }
            // The count rises only when a reply is delivered. At count 3 without actions it stays
            // 3, so the next message is judged the same way.
            if (hasToSendMessage) {
                botReply.setStatus(Message.STATUS_SENT);
                botReply.setOwnMessage(false);
                if (mHandler != null) {
                    // The delay grows with the reply length: 30 ms per character, so a
                    // 40-character reply appears after 1200 ms. It is skipped if the fragment has
                    // been detached by then.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                MideNoApplication.sDatabaseManager.insertOrUpdateMessage(botReply);
                                mMessageAdapter.updateOrAddItem(botReply);
                                ((AnimationHandler) getActivity()).addActions(botReply.getActions());
                                // Counts bot replies shown, which drives the count branches above.
                                SharedPreferencesManager.getInstance(getActivity()).incMimeBotMessageCount();
                            }
                        }
                    }, botReply.getText().length() * 30);
                }
            }

            FlurryManager.log("Send message to MimeBot");
        }

        // After either path the host replays the message's own actions, and the length and action
        // names are logged for analytics.
        if (getActivity() != null) {
            ((AnimationHandler)getActivity()).addActions(actionsInTheMessage);
            FlurryManager.log("Send Message", "Message Length", String.valueOf(message.getText().length()));
            if (!ListUtils.isEmpty(actionsInTheMessage)) {
                Map<String, String> params = new HashMap<>();
                for (Action action : actionsInTheMessage) {
                    params.put("Action Shortcut Name", action.getShortcutName());
                }
                FlurryManager.log("Send Action", params);
            }
        }
    }

    /**
     * Publish the message given as arg. on pubnub channel
     *
     * @param message Message to be sent
     */
    private void publishMessage(final Message message) {
        // publish message
        PubNubManager.getInstance().sendMessage(message, new Callback() {

            // Runs off the main thread: the status and database change here, and only the adapter
            // update is posted to the main looper.
            @Override
            public void errorCallback(String channel, PubnubError error) {
                message.setStatus(Message.STATUS_NOT_SENT);
                MideNoApplication.sDatabaseManager.insertOrUpdateMessage(message);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mMessageAdapter.updateOrAddItem(message);
                    }
                });
            }

            // Success stores STATUS_SENT and refreshes the row in the same way as the error path.
            @Override
            public void successCallback(String channelId, final Object msg) {
                message.setStatus(Message.STATUS_SENT);
                MideNoApplication.sDatabaseManager.insertOrUpdateMessage(message);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mMessageAdapter.updateOrAddItem(message);
                    }
                });
            }
        });
    }

    /**
     * Method which retrieves the messages from SQLite and adds them in the RecyclerView
     */
    private void updateAdapter() {
        // Creates the handler if onActivityCreated has not already done so.
        if (mHandler == null) mHandler = new Handler(Looper.getMainLooper());

        // The first page is read on a new thread, and the adapter work is posted back to the main
        // looper.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Scroll paging is blocked while the first page is read and the offset advanced,
                // so LoadMoreMessages cannot fetch with the old offset at the same time.
                mHaveToLoad = false;
                final List<Message> currentMessages = MideNoApplication.sDatabaseManager.getMessagesByChatPartnerIdWithOffset(String.valueOf(getChatPartner().getId()), mOffset);

                if (!ListUtils.isEmpty(currentMessages)) {

                    // The first item is taken as the newest; if it is incoming and the partner has
                    // unread messages, a seen receipt is sent with its timestamp.
                    if (getChatPartner().getNrOfUnreadMessages() > 0 && !currentMessages.get(0).isOwnMessage())
                        sendSeenMessage(currentMessages.get(0).getTimeStamp());

                    // Advances the offset past this page so scroll paging continues after it.
                    mOffset += currentMessages.size();

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            // Replaces the adapter's data with this page and restores the
                            // partner's last seen marker.
                            mMessageAdapter.adapterDataChanged(currentMessages);
                            mMessageAdapter.setSeenUntil(getChatPartner().getLastMessageSeenDate());

                            final List<Message> needToUpdate = new ArrayList<>();
                            final List<Action> needToAnimate = new ArrayList<>();

                            // Unread messages replay their actions and become sent. Own messages
                            // stuck sending beyond the threshold become not sent.
                            for (Message message: currentMessages) {
                                if (message.getStatus() == Message.STATUS_UNREAD) {
                                    // add action
                                    List<Action> actions = message.getActions();
                                    // Each message's action list is reversed before collecting,
                                    // and the whole list is reversed again below. For [M1(a,b),
                                    // M2(c)] this gives b,a,c and then c,a,b, so each message
                                    // keeps its own order while the messages play in reverse.
                                    Collections.reverse(actions);
                                    needToAnimate.addAll(actions);

                                    message.setStatus(Message.STATUS_SENT);
                                    needToUpdate.add(message);

                                } else if (message.getStatus() == Message.STATUS_SENDING) {
                                    // A non-text own message still uploading or not uploaded is
                                    // also marked failed, so a tap resends it with a fresh upload.
                                    if ((message.getTimeStamp() + MSG_SENT_THRESHOLD) < System.currentTimeMillis()) {

                                        if (message.getContentType() != MessageUtils.MESSAGE_CONTENT_TYPE_TEXT && message.isOwnMessage() &&
                                            (message.getAttachmentStatus() == MessageUtils.ATTACHMENT_STATUS_UPLOADING || message.getAttachmentStatus() == MessageUtils.ATTACHMENT_STATUS_NOT_UPLOADED))
                                            message.setAttachmentStatus(MessageUtils.ATTACHMENT_STATUS_UPLOAD_FAILED);
                                        message.setStatus(Message.STATUS_NOT_SENT);
                                        needToUpdate.add(message);
                                    }
                                }
                            }

                            // Undoes the reversal from the loop, as traced above.
                            Collections.reverse(needToAnimate);
                            if (isAdded())
                                ((AnimationHandler)getActivity()).addActions(needToAnimate);

                            // Status changes are written on another thread; the host then fetches
                            // history after the last received message.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    MideNoApplication.sDatabaseManager.insertOrUpdateMessages(needToUpdate);
                                    if (isAdded())
                                        ((ContainerActivity)getActivity()).getHistoryFromLastReceivedMessage();
                                }
                            }).start();
                        }
                    });
                }
                // Paging is re-enabled whether or not a page was found.
                mHaveToLoad = true;
            }
        }).start();
    }

    /**
     * Extends the action mode callback so the long-click handler can pass the pressed view and its
     * message.
     */
    private interface ActionCallback extends ActionMode.Callback {
        void setSelectedItem(View v, Message message);
    }

    /**
     * Uses the partner's user name as the title.
     */
    @Override
    public String getTitle() {
        return getChatPartner().getUserName();
    }

    /**
     * Host configuration: a bottom animation layout with two characters, home acting as back, no
     * profile navigation, no custom action bar and no avatar saving.
     */
    @Override
    public OnAnimationLayoutChangedListener.LayoutType getLayoutType() {
        return OnAnimationLayoutChangedListener.LayoutType.BOTTOM_LAYOUT;
    }

    @Override
    public OnAnimConfigChangedListener.AnimationType getAnimationType() {
        return OnAnimConfigChangedListener.AnimationType.DOUBLE_CHARACTER;
    }

    @Override
    public int getActionBarStyle() {
        return HOME_AS_BACK;
    }

    @Override
    public boolean canGoToProfileFragment() {
        return false;
    }

    @Override
    public boolean getCustomActionbarEnabled() {
        return false;
    }

    /**
     * Adjust-resize makes the window shrink for the keyboard, keeping the input visible.
     */
    @Override
    public int getSoftInputMode() {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }

    @Override
    public boolean isSaveAvatarEnabled() {
        return false;
    }

    /**
     * Back presses are handled in priority order: close the action grid, then end the action mode,
     * then leave the screen.
     */
    @Override
    public void onBackPressed() {
        // Closing the grid also removes the unfinished token from its last colon on, as the toggle
        // frame does.
        if (mActionRecyclerView.getVisibility() == View.VISIBLE) {

            hideActionsRecyclerView();

            String input = mChatInputField.getText().toString();
               if (mChatInputField.length() > 0 && input.contains(":")) {
                   mChatInputField.setText(input.substring(0, input.lastIndexOf(":")));
                mChatInputField.setSelection(mChatInputField.length());
            }
        } else if (mActionMode != null) {
            // Finishing the mode clears the selection through onDestroyActionMode.
            mActionMode.finish();
        } else if (isAdded()) {
            ((ContainerActivity) getActivity()).setBackPressedListener(null);
            // The listener is cleared first because this fragment is the registered back listener.
            getActivity().onBackPressed();
        }
    }

    /**
     * Copies only the avatar and the last-seen date into the cached partner, leaving the draft and
     * message fields unchanged.
     */
    @Override
    public void onUserChanged(User newUser) {
        if (mChatPartner != null && newUser != null) {
            mChatPartner.setAvatarUrl(newUser.getAvatarUrl());
            mChatPartner.setLastMessageSeenDate(newUser.getLastMessageSeenDate());
        }
    }

    /**
     * Builds the buy dialog body for one shop item: thumbnail, new badge, price, balance and name.
     */
    private RelativeLayout getLayoutForDialog(Context context, ShopItem shopItem) {
        RelativeLayout layout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.dialog_buy_action, null);

        TextView balanceValue = (TextView) layout.findViewById(R.id.dialog_buy_balance_value);
        TextView actionName = (TextView) layout.findViewById(R.id.dialog_buy_action_name);
        TextView actionPrice = (TextView) layout.findViewById(R.id.dialog_buy_action_coins);

        ImageView actionImage = (ImageView) layout.findViewById(R.id.dialog_buy_action_image_view);
        ImageView newIndicator = (ImageView) layout.findViewById(R.id.dialog_buy_action_new_image_view);

        // An empty thumbnail URL shows the placeholder; otherwise Glide loads the image and falls
        // back to the placeholder on error.
        if (TextUtils.isEmpty(shopItem.getThumbnailUrl()))
            actionImage.setImageResource(R.drawable.img_item_placeholder);
        else
            Glide.with(context).load(shopItem.getThumbnailUrl()).error(R.drawable.img_item_placeholder).into(actionImage);

        newIndicator.setVisibility(shopItem.isNewItem() ? View.VISIBLE : View.GONE);

        int price = shopItem.getCoins();

        // A zero price hides the price field.
        if (price == 0) {
            actionPrice.setVisibility(View.GONE);
        } else {
            actionPrice.setText(String.valueOf(price));
            actionPrice.setVisibility(View.VISIBLE);
        }

        int userCoins = SharedPreferencesManager.getInstance(context).getUserCoins();
        // A negative stored balance hides the balance field rather than showing the number.
        if (userCoins >= 0)
            balanceValue.setText(String.valueOf(userCoins));
        else
            balanceValue.setVisibility(View.GONE);

        // The name is set only for Actions, using the display name and falling back to the
        // shortcut name.
        if (shopItem instanceof Action) {
            actionName.setText(!TextUtils.isEmpty(((Action) shopItem).getDisplayName()) ? ((Action) shopItem).getDisplayName() : ((Action) shopItem).getShortcutName());
        }

        return layout;
    }

    /**
     * Reads the next page on the thread pool, starting at the offset passed at execute time.
     */
    class LoadMoreMessages extends AsyncTask<Integer, Void, List<Message>> {

        @Override
        protected List<Message> doInBackground(Integer... integers) {
            // The offset comes from the argument, a snapshot of mOffset taken when the scroll
            // check ran.
            return MideNoApplication.sDatabaseManager.getMessagesByChatPartnerIdWithOffset(String.valueOf(getChatPartner().getId()), integers[0]);
        }

        @Override
        protected void onPostExecute(List<Message> messages) {
            // Appends the page and advances the offset. Paging is re-enabled only after a
            // non-empty page, so an empty page stops paging until updateAdapter turns it on again.
            if (!ListUtils.isEmpty(messages) && isAdded() && mMessageAdapter != null) {
                mMessageAdapter.addItems(messages);
                mOffset += messages.size();
                mHaveToLoad = true;
            }
        }

    }

}
