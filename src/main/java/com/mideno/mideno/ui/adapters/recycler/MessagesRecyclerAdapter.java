/*
 * Shows a chat conversation in a RecyclerView whose adapter position 0 is an empty footer view and
 * whose later positions show the messages, kept newest first so that message index i sits at
 * position i + 1. getItemViewType compares each message's own/received flag with its newer and
 * older neighbours to pick a bubble shape, onCreateViewHolder builds the matching holder, and
 * onBindViewHolder calls its setup to fill text, images, backgrounds and timestamps. Received
 * images that are not fetched yet are downloaded from S3 on a background thread, and the result is
 * posted back to the main thread through updateOrAddItem. The constructor fills static date
 * formats, sizes, a handler and the seen text that the static holder classes read, so an adapter
 * must be built before any holder binds.
 */
package com.mideno.mideno.ui.adapters.recycler;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.bumptech.glide.Glide;
import com.mideno.mideno.R;
import com.mideno.mideno.model.Message;
import com.mideno.mideno.storage.nonpersistent.MideNoApplication;
import com.mideno.mideno.ui.interfaces.AnimationHandler;
import com.mideno.mideno.ui.listeners.LongClickListener;
import com.mideno.mideno.utils.FileUtils;
import com.mideno.mideno.utils.ListUtils;
import com.mideno.mideno.utils.MessageUtils;
import com.mideno.mideno.utils.manager.AmazonS3ClientManager;
import com.mideno.mideno.utils.transformation.RoundedRectTransformation;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Adapter over a list that other methods here add to, update and replace; every change ends in a
 * RecyclerView notification so rows are rebuilt.
 */
public class MessagesRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Gap in milliseconds (900,000) between a message and its newer neighbour at or above which
     * TOP and MIDDLE rows show their timestamp.
     */
    private static final int FIFTEEN_MINUTES = 15 * 60 * 1000;
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; each
     * message type uses the same layout and differs only in background and timestamp rules.
     */
    private static final int TYPE_FOOTER = 0;
    private static final int TYPE_MESSAGE_TOP = 1;
    private static final int TYPE_MESSAGE_MIDDLE = 2;
    private static final int TYPE_MESSAGE_BOTTOM = 3;
    private static final int TYPE_MESSAGE_SINGLE = 4;

    /**
     * Static so the static holder classes can format dates; each new adapter overwrites them.
     */
    public static DateFormat mDateFormatToday;
    public static DateFormat mDateFormat;
    public static Calendar mCurrentDateCalendar;

    /**
     * Pixel sizes passed to the rounded-corner transformation when Glide loads attachment images;
     * -1 marks a value not read yet.
     */
    private static int mImageWidth = -1;
    private static int mImageHeight = -1;
    private static int mImageRoundRadius = -1;

    // Matches animation tokens written as :name:
    private Pattern mAnimPattern = Pattern.compile(Pattern.quote(":") + "([_0-9a-z]+)" + Pattern.quote(":"));

    /**
     * Messages ordered newest first: index 0 is the newest, which getLastMessage returns, and
     * addItems appends older ones at the end.
     */
    private List<Message> mMessages = new ArrayList<>();
    // Attachment URLs whose download has started; a failed one is removed so a later bind retries.
    private final Set<String> mDownloads = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Footer created by the last onCreateViewHolder call for the footer type, kept so
     * setFooterMinHeight can resize it later.
     */
    private View mFooterView;
    /**
     * Main-thread handler, used so a finished download can update the adapter on the UI thread.
     */
    private static Handler mHandler;
    private LongClickListener mLongClickListener;
    /**
     * Appended to the timestamp of own messages whose seen flag is set.
     */
    private static String mSeenText;

    /**
     * Reads formats, sizes and strings from the context into fields, most of them static and
     * shared by all holders.
     */
    public MessagesRecyclerAdapter(Context context, LongClickListener longClickListener) {
        // Time-only format, used for messages from the same calendar day as mCurrentDateCalendar;
        // mDateFormat below gives date and time for other days.
        mDateFormatToday = android.text.format.DateFormat.getTimeFormat(context);
        mDateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        // Captured once here, so getFormattedDateString treats "today" as the day this adapter was
        // created.
        mCurrentDateCalendar = Calendar.getInstance();
        mLongClickListener = longClickListener;
        mHandler = new Handler(Looper.getMainLooper());

        // Attachment sizes come from dimension resources in pixels and are stored statically for
        // every holder.
        if (mImageWidth == -1 || mImageHeight == -1 || mImageRoundRadius == -1) {
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            mImageWidth = context.getResources().getDimensionPixelSize(R.dimen.attachment_image_size);
            mImageRoundRadius = context.getResources().getDimensionPixelSize(R.dimen.bubble_radius);
        }

        // Resolved once so holders can append it without a context lookup on each bind.
        mSeenText = context.getResources().getString(R.string.message_seen);
    }

    // Position 0 is the footer; message i is shown at position i + 1.
    @Override
    public int getItemViewType(int position) {
        // Footer row; every other position maps to message index position - 1.
        if (position == 0) {
            return TYPE_FOOTER;
        } else if (position == 1) {
            // Position 1 is the newest message, which has no newer neighbour; only its older
            // neighbour at index 1 decides its shape.
            Message leftMessage = mMessages.get(position - 1);
            Message rightMessage = null;
            // With a single message there is no index 1, and the thrown exception is taken to mean
            // a lone message.
            try {
                rightMessage = mMessages.get(position);
            } catch (IndexOutOfBoundsException ex) {
                return TYPE_MESSAGE_SINGLE;
            }
            // Same sender as the older neighbour gives BOTTOM, otherwise SINGLE; e.g. own messages
            // at indexes 0 and 1 make position 1 BOTTOM.
            if ((leftMessage.isOwnMessage() && rightMessage.isOwnMessage()) ||
                    (!leftMessage.isOwnMessage() && !rightMessage.isOwnMessage())) {
                return TYPE_MESSAGE_BOTTOM;
            } else {
                return TYPE_MESSAGE_SINGLE;
            }
        } else {
            // For position p the row's message is index p - 1, its newer neighbour index p - 2 and
            // its older neighbour index p, which is absent for the oldest message.
            Message leftMessage = mMessages.get(position - 2);
            Message centerMessage = mMessages.get(position - 1);
            Message rightMessage;
            try {
                // The oldest message has no index p, so the lookup throws and the older neighbour
                // is treated as absent.
                rightMessage = mMessages.get(position);
            } catch (IndexOutOfBoundsException ex) {
                rightMessage = null;
            }

            // Newer and current share a sender: MIDDLE if the older one exists and matches too,
            // otherwise TOP. Both sender branches give the same result, written with the received
            // test inverted. Example with indexes 0 own, 1 own, 2 received: position 2 has own,
            // own, received and becomes TOP.
            if (leftMessage.isOwnMessage() && centerMessage.isOwnMessage()) {
                return rightMessage != null && rightMessage.isOwnMessage() ?
                        TYPE_MESSAGE_MIDDLE : TYPE_MESSAGE_TOP;
            } else if (!leftMessage.isOwnMessage() && !centerMessage.isOwnMessage()) {
                return rightMessage == null || rightMessage.isOwnMessage() ?
                        TYPE_MESSAGE_TOP : TYPE_MESSAGE_MIDDLE;
            } else {
                // Newer neighbour has the other sender: BOTTOM if the older neighbour exists with
                // the same sender, otherwise SINGLE. In the example above, position 3 (received,
                // newer own, nothing older) becomes SINGLE.
                return rightMessage != null &&
                        (centerMessage.isOwnMessage() && rightMessage.isOwnMessage() ||
                        !centerMessage.isOwnMessage() && !rightMessage.isOwnMessage()) ?
                        TYPE_MESSAGE_BOTTOM : TYPE_MESSAGE_SINGLE;
            }
        }
    }

    /**
     * Builds one holder per view type; the four message holders all inflate list_item_message and
     * differ only in how setup styles it.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        switch (viewType) {
            case TYPE_FOOTER:
                // The footer is a bare View with only a minimum height, keeping space clear of the
                // animation layer.
                mFooterView = new View(parent.getContext());
                // The parent's context must implement AnimationHandler, otherwise this cast throws
                // ClassCastException.
                int height = ((AnimationHandler) parent.getContext()).getAnimationLayerHeight();
                // A height of zero or less, e.g. before the animation layer is laid out, falls
                // back to the chat_footer_size dimension.
                mFooterView.setMinimumHeight(
                        height > 0 ? height : parent.getContext().getResources().getDimensionPixelSize(R.dimen.chat_footer_size));
                viewHolder = new ViewHolderFooter(mFooterView);
                break;
            case TYPE_MESSAGE_TOP:
                viewHolder = new MessageHolderTop(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_message, parent, false));
                break;
            case TYPE_MESSAGE_MIDDLE:
                viewHolder = new MessageHolderMiddle(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_message, parent, false));
                break;
            case TYPE_MESSAGE_BOTTOM:
                viewHolder = new MessageHolderBottom(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_message, parent, false));
                break;
            case TYPE_MESSAGE_SINGLE:
                viewHolder = new MessageHolderSingle(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_message, parent, false));
                break;
            // Reached only if getItemViewType returns a code outside the five above.
            default:
                throw new RuntimeException("There is no type that matches the type " + viewType +
                        " + make sure your using types correctly");
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The footer holder is not a MessageHolderRoot and needs no binding.
        if (holder instanceof MessageHolderRoot) {
            ((MessageHolderRoot) holder).setLongClickListener(mLongClickListener);
            Matcher animMatcher = null;
            // Position 0 never reaches here, so index position - 1 is at least 0.
            Message message = mMessages.get(position - 1);
            boolean hasBigInterval = false;
            // Index of the newer neighbour; it is -1 for position 1, which leaves hasBigInterval
            // false.
            int newerIndex = position - 2;

            if (newerIndex >= 0) {
                Message newerMessage = mMessages.get(newerIndex);
                // Newer minus older timestamp, e.g. newer 10:20 and this 10:00 gives 20 minutes,
                // at least 15, so true. Only TOP and MIDDLE use it, since BOTTOM and SINGLE always
                // show their timestamp.
                hasBigInterval = newerMessage != null &&
                        (newerMessage.getTimeStamp() - message.getTimeStamp() >= FIFTEEN_MINUTES);
            }

            // A null text yields a null matcher, which setup treats as no tokens to bold.
            if (holder instanceof MessageHolderTop) {
                ((MessageHolderTop) holder).setup(
                        message,
                        message.getText() != null ?
                                mAnimPattern.matcher(message.getText()) : animMatcher,
                        hasBigInterval);
            } else if (holder instanceof MessageHolderMiddle) {
                ((MessageHolderMiddle) holder).setup(
                        message,
                        message.getText() != null ?
                                mAnimPattern.matcher(message.getText()) : animMatcher,
                        hasBigInterval);
            } else if (holder instanceof MessageHolderBottom) {
                ((MessageHolderBottom) holder).setup(
                        message,
                        message.getText() != null ?
                                mAnimPattern.matcher(message.getText()) : animMatcher);
            } else if (holder instanceof MessageHolderSingle) {
                ((MessageHolderSingle) holder).setup(
                        message,
                        message.getText() != null ?
                                mAnimPattern.matcher(message.getText()) : animMatcher);
            }

            // Received image whose attachment has not been fetched yet
            if (!message.isOwnMessage() && message.getContentType() == MessageUtils.MESSAGE_CONTENT_TYPE_IMAGE
                    && message.getAttachmentStatus() == MessageUtils.ATTACHMENT_STATUS_NOT_DOWNLOADED && mDownloads.add(message.getAttachmentUrl())) {
                // Set.add returns false when the URL is already present, so repeated binds of the
                // same row start only one download.
                handleReceivedImages(message, holder.itemView.getContext());
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list gives 0 items, so even the footer is not shown.
        return mMessages != null ? mMessages.size() + 1 : 0;
    }

    public Message getItemAt(int position) {
        // Turns an adapter position back into a message index; position 0, the footer, yields
        // null.
        return mMessages != null && mMessages.size() >= position && position > 0?
                mMessages.get(position - 1) : null;
    }

    /**
     * Appends messages at the end of the newest-first list, so callers pass older messages, newest
     * of them first.
     */
    public void addItems(List<Message> messages) {
        if (!ListUtils.isEmpty(messages)) {
            Message message;

            for (int i = 0; i < messages.size(); i++) {
                message = messages.get(i);

                // Duplicates, judged by Message.equals, are skipped, so passing a page twice adds
                // nothing.
                if (!mMessages.contains(message)) {
                    mMessages.add(message);
                    // The new message is at index size - 1, which is adapter position size; e.g.
                    // with 3 messages the fourth is inserted at position 4 and position 3 is
                    // changed.
                    notifyItemInserted(mMessages.size());
                    // The former oldest row now has an older neighbour, which can change its
                    // bubble type.
                    notifyItemChanged(mMessages.size() - 1);
                }
            }


        }
    }

    /**
     * Download steps run off the main thread; only the adapter update is posted back to it.
     */
    private void handleReceivedImages(final Message message, final Context context) {
        // Runs the download on a new thread, once per received image that is not fetched yet.
        Thread downloadThread = new Thread() {
            @Override
            public void run() {
                // Any exception from the download call lands in the catch below.
                try {
                    AmazonS3ClientManager.downloadFileFromS3(message.getAttachmentUrl(),
                            new ProgressListener() {
                        @Override
                        public void progressChanged(ProgressEvent progressEvent) {
                            // Only the completed event acts; earlier progress events are ignored.
                            if (progressEvent.getEventCode() == ProgressEvent.COMPLETED_EVENT_CODE) {
                                // Marking the message downloaded before storing it means the next
                                // bind loads the local file and no longer starts a download.
                                message.setAttachmentStatus(MessageUtils.ATTACHMENT_STATUS_DOWNLOADED);
                                MideNoApplication.sDatabaseManager.insertOrUpdateMessage(message);

                                // RecyclerView notifications must happen on the main thread, so
                                // the list update goes through mHandler.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateOrAddItem(message);
                                    }
                                });

                                // A failure to delete the remote copy is only printed and does not
                                // stop the gallery save below.
                                try {
                                    AmazonS3ClientManager.deleteFileFromS3(
                                            message.getAttachmentUrl());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Runs after the remote delete on the same thread as the progress
                                // callback.
                                FileUtils.saveImageToGallery(message, context, false);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Removing the URL lets a later bind of this row start the download again.
                    mDownloads.remove(message.getAttachmentUrl());
                    e.printStackTrace();
                    MideNoApplication.log("Failed to send the image: " + e.getMessage());
                }
            };
        };

        downloadThread.start();
    }

    /**
     * Moves the seen marker to the newest own message sent at or before timeStamp; this setup
     * method only shows the seen text on the timestamp of own messages.
     */
    public void setSeenUntil(long timeStamp) {
        if (!ListUtils.isEmpty(mMessages)) {
            // Clears the first own message found flagged seen, which in newest-first order is the
            // newest such message.
            for (int i = 0; i < mMessages.size(); i++) {
                if (mMessages.get(i).isOwnMessage() && mMessages.get(i).isSeen()) {
                    mMessages.get(i).setSeen(false);
                    break;
                }
            }

            // The first own message at or before timeStamp is the newest one the other side has
            // seen; e.g. own messages at 50, 40, 30 and timeStamp 45 mark the one at 40.
            for (int i = 0; i < mMessages.size(); i++) {
                if (mMessages.get(i).isOwnMessage()
                        && mMessages.get(i).getTimeStamp() <= timeStamp) {
                    mMessages.get(i).setSeen(true);
                    // Its notifyDataSetChanged redraws both the newly marked and the cleared
                    // message.
                    updateOrAddItem(mMessages.get(i));
                    break;
                }
            }
        }
    }

    /**
     * Replaces an equal message in place or inserts a new one by timestamp, then redraws the whole
     * list.
     */
    public void updateOrAddItem(Message message) {
        if (mMessages != null) {
            // Equality is Message.equals, so a fresh object for an existing message replaces the
            // old instance and its new fields show on the next bind.
            if (mMessages.contains(message)) {
                for (int i = 0; i < mMessages.size(); i++) {
                    if (message.equals(mMessages.get(i))) {
                        mMessages.set(i, message);
                        break;
                    }
                }
            } else {
                // A new message is added only when the list is empty or its timestamp exceeds that
                // of the element at the last index. Otherwise it is not added. It goes before the
                // first message that is not newer, so the list stays newest first.
                if ((mMessages.size() > 0 && message.getTimeStamp() >
                        mMessages.get(mMessages.size() - 1).getTimeStamp())
                        || mMessages.size() == 0) {
                    // Scans past every message strictly newer; e.g. timestamps 50, 40, 30 and a
                    // new one at 45 give index 1, yielding 50, 45, 40, 30.
                    int index = 0;
                    while (index < mMessages.size() && mMessages.get(index).getTimeStamp() > message.getTimeStamp()) {
                        index++;
                    }
                    mMessages.add(index, message);
                }
            }
        } else {
            // A null list, possible after adapterDataChanged(null), is replaced by a new one
            // holding just this message.
            mMessages = new ArrayList<>();
            mMessages.add(0, message);
        }

        // Runs even when the message was dropped, so the list is redrawn in every case.
        notifyDataSetChanged();
    }

    /**
     * Has no effect before the footer holder has been created.
     */
    public void setFooterMinHeight(int minHeight) {
        if (mFooterView != null) {
            mFooterView.setMinimumHeight(minHeight);
        }
    }

    /**
     * Keeps the given list itself, not a copy, so later calls here that add or update messages
     * change the caller's list too.
     */
    public void adapterDataChanged(List<Message> messages) {
        mMessages = messages;
        notifyDataSetChanged();
    }

    /**
     * Index 0 holds the newest message, so this returns the most recent one, or null when there
     * are none.
     */
    public Message getLastMessage() {
        return mMessages != null && mMessages.size() > 0 ? mMessages.get(0) : null;
    }

    /**
     * Lone message with no same-sender neighbour: it always shows its timestamp.
     */
    private static class MessageHolderSingle extends MessageHolderRoot {
        public MessageHolderSingle(View itemView) {
            super(itemView);
        }

        @Override
        public void setup(Message message, Matcher animMatcher) {
            super.setup(message, animMatcher);

            // Formatted before the sender branch since both halves show it.
            String formattedDate = getFormattedDateString(message.getTimeStamp());
            if (message.isOwnMessage()) {
                // Messages with actions get a pressable selector background; those without use the
                // no_press variant.
                if (!ListUtils.isEmpty(message.getActions())) {
                    mSentText.setBackgroundResource(R.drawable.selector_msg_item_own_single);
                } else {
                    mSentText.setBackgroundResource(R.drawable.selector_msg_item_own_single_no_press);
                }

                // Visibility is set on every bind because a recycled holder may have hidden the
                // timestamp.
                mSentTimeStamp.setVisibility(View.VISIBLE);
                mSentTimeStamp.setText(formattedDate + (message.isSeen() ? mSeenText : ""));
            } else {
                if (!ListUtils.isEmpty(message.getActions())) {
                    mReceivedText.setBackgroundResource(R.drawable.selector_msg_item_received_single);
                } else {
                    mReceivedText.setBackgroundResource(R.drawable.selector_msg_item_received_single_no_press);
                }

                mReceivedTimeStamp.setVisibility(View.VISIBLE);
                mReceivedTimeStamp.setText(formattedDate);
            }
        }
    }

    /**
     * Same-sender run row with no same-sender newer neighbour: uses bottom backgrounds and always
     * shows its timestamp, like the single row.
     */
    private static class MessageHolderBottom extends MessageHolderRoot {
        public MessageHolderBottom(View itemView) {
            super(itemView);
        }

        @Override
        public void setup(Message message, Matcher animMatcher) {
            super.setup(message, animMatcher);

            String formattedDate = getFormattedDateString(message.getTimeStamp());
            if (message.isOwnMessage()) {
                if (!ListUtils.isEmpty(message.getActions())) {
                    mSentText.setBackgroundResource(R.drawable.selector_msg_item_own_bottom);
                } else {
                    mSentText.setBackgroundResource(R.drawable.selector_msg_item_own_bottom_no_press);
                }

                mSentTimeStamp.setVisibility(View.VISIBLE);
                mSentTimeStamp.setText(formattedDate + (message.isSeen() ? mSeenText : ""));
            } else {
                if (!ListUtils.isEmpty(message.getActions())) {
                    mReceivedText.setBackgroundResource(R.drawable.selector_msg_item_received_bottom);
                } else {
                    mReceivedText.setBackgroundResource(R.drawable.selector_msg_item_received_bottom_no_press);
                }

                mReceivedTimeStamp.setVisibility(View.VISIBLE);
                mReceivedTimeStamp.setText(formattedDate);
            }
        }
    }

    /**
     * Same-sender run row whose newer neighbour matches but older one does not; the timestamp
     * shows only after a gap of at least fifteen minutes.
     */
    private static class MessageHolderTop extends MessageHolderRoot {
        public MessageHolderTop(View itemView) {
            super(itemView);
        }

        public void setup(Message message, Matcher animMatcher, boolean hasBigInterval) {
            super.setup(message, animMatcher);

            String formattedDate = getFormattedDateString(message.getTimeStamp());
            if (message.isOwnMessage()) {
                if (!ListUtils.isEmpty(message.getActions())) {
                    mSentText.setBackgroundResource(R.drawable.selector_msg_item_own_top);
                } else {
                    mSentText.setBackgroundResource(R.drawable.selector_msg_item_own_top_no_press);
                }

                // Without a big gap the timestamp is hidden, so the seen text on own messages is
                // hidden with it.
                if (hasBigInterval) {
                    mSentTimeStamp.setVisibility(View.VISIBLE);
                    mSentTimeStamp.setText(formattedDate + (message.isSeen() ? mSeenText : ""));
                } else {
                    mSentTimeStamp.setVisibility(View.GONE);
                }
            } else {
                if (!ListUtils.isEmpty(message.getActions())) {
                    mReceivedText.setBackgroundResource(R.drawable.selector_msg_item_received_top);
                } else {
                    mReceivedText.setBackgroundResource(R.drawable.selector_msg_item_received_top_no_press);
                }

                if (hasBigInterval) {
                    mReceivedTimeStamp.setVisibility(View.VISIBLE);
                    mReceivedTimeStamp.setText(formattedDate);
                } else {
                    mReceivedTimeStamp.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Run row whose newer and older neighbours both share its sender; the timestamp rule matches
     * the top row, with middle backgrounds.
     */
    private static class MessageHolderMiddle extends MessageHolderRoot {
        public MessageHolderMiddle(View itemView) {
            super(itemView);
        }

        /**
         * Takes hasBigInterval from onBindViewHolder, computed against the newer neighbour only.
         */
        public void setup(Message message, Matcher animMatcher, boolean hasBigInterval) {
            super.setup(message, animMatcher);

            String formattedDate = getFormattedDateString(message.getTimeStamp());
            if (message.isOwnMessage()) {
                if (!ListUtils.isEmpty(message.getActions())) {
                    mSentText.setBackgroundResource(R.drawable.selector_msg_item_own_middle);
                } else {
                    mSentText.setBackgroundResource(R.drawable.selector_msg_item_own_middle_no_press);
                }

                if (hasBigInterval) {
                    mSentTimeStamp.setVisibility(View.VISIBLE);
                    mSentTimeStamp.setText(formattedDate + (message.isSeen() ? mSeenText : ""));
                } else {
                    mSentTimeStamp.setVisibility(View.GONE);
                }
            } else {
                if (!ListUtils.isEmpty(message.getActions())) {
                    mReceivedText.setBackgroundResource(R.drawable.selector_msg_item_received_middle);
                } else {
                    mReceivedText.setBackgroundResource(R.drawable.selector_msg_item_received_middle_no_press);
                }

                if (hasBigInterval) {
                    mReceivedTimeStamp.setVisibility(View.VISIBLE);
                    mReceivedTimeStamp.setText(formattedDate);
                } else {
                    mReceivedTimeStamp.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Holds both the sent and received halves of list_item_message and shows one of them per
     * message; subclasses call setup here and then set backgrounds and timestamps.
     */
    private static class MessageHolderRoot extends RecyclerView.ViewHolder implements View.OnLongClickListener {
        protected LinearLayout mSentMessageView;
        protected TextView mSentText;
        protected TextView mSentTimeStamp;
        protected LinearLayout mReceivedMessageView;
        protected TextView mReceivedText;
        protected TextView mReceivedTimeStamp;
        private View mNotSentImageButton;
        private ImageView mSentAttachmentImage;
        private ImageView mReceivedAttachmentImage;
        private View mSentAttachmentImageContainer;
        private View mReceivedAttachmentImageContainer;

        private LongClickListener mLongClickListener;
        /**
         * Colors resolved once per holder: the unsent color for pending or failed own text, white
         * for sent text.
         */
        private int mUnsentColor;
        private int mWhiteColor;

        public void setLongClickListener(LongClickListener longClickListener) {
            mLongClickListener = longClickListener;
        }

        public MessageHolderRoot(View itemView) {
            super(itemView);
            mSentMessageView = (LinearLayout) itemView.findViewById(R.id.sent_message);
            mSentText = (TextView) itemView.findViewById(R.id.sent_text);
            mSentTimeStamp = (TextView) itemView.findViewById(R.id.sent_message_timestamp);
            mReceivedMessageView = (LinearLayout) itemView.findViewById(R.id.received_message);
            mReceivedText = (TextView) itemView.findViewById(R.id.received_text);
            mReceivedTimeStamp = (TextView) itemView.findViewById(R.id.received_message_timestamp);
            mNotSentImageButton = itemView.findViewById(R.id.img_not_sent);

            mSentAttachmentImage = (ImageView) itemView
                    .findViewById(R.id.sent_attachment_image);
            mReceivedAttachmentImage = (ImageView) itemView
                    .findViewById(R.id.received_attachment_image);
            mSentAttachmentImageContainer = itemView
                    .findViewById(R.id.sent_attachment_image_container);
            mReceivedAttachmentImageContainer = itemView
                    .findViewById(R.id.received_attachment_image_container);

            // Long clicks on either half are routed to onLongClick, which forwards them with the
            // adapter position.
            mReceivedMessageView.setOnLongClickListener(this);
            itemView.findViewById(R.id.sent_message_container).setOnLongClickListener(this);
            mUnsentColor = itemView.getContext().getResources()
                    .getColor(R.color.sent_msg_text_state_unsent);
            mWhiteColor = itemView.getContext().getResources().getColor(android.R.color.white);
        }

        /**
         * Fills the message body; each subclass calls this first and then sets background and
         * timestamp.
         */
        public void setup(Message message, Matcher animMatcher) {
            SpannableStringBuilder styledText = new SpannableStringBuilder(message.getText() != null ? message.getText() : "");

            // At most 50 matches are bolded; each span covers group 1, the name without its
            // colons, e.g. ":smile_2:" bolds "smile_2".
            int count = 0;
            while (animMatcher != null && animMatcher.find() && count < 50) {
                count++;
                styledText.setSpan(new StyleSpan(Typeface.BOLD),
                        animMatcher.start(1),
                        animMatcher.end(1), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }

            // Both attachment containers are hidden first because holders are recycled, and only
            // the image branch shows one again.
            mSentAttachmentImageContainer.setVisibility(View.GONE);
            mReceivedAttachmentImageContainer.setVisibility(View.GONE);

            // Own messages show the sent half; the received half is hidden so a recycled holder
            // never shows both.
            if (message.isOwnMessage()) {
                mSentMessageView.setVisibility(View.VISIBLE);
                mReceivedMessageView.setVisibility(View.GONE);

                if (message.getContentType() == MessageUtils.MESSAGE_CONTENT_TYPE_TEXT) {
                    mSentText.setMaxLines(50);
                    mSentText.setVisibility(View.VISIBLE);
                    mSentText.setText(styledText);

                    // Sending and not-sent text are both drawn in the unsent color; only not-sent
                    // shows the retry button.
                    if (message.getStatus() == Message.STATUS_SENDING) {
                        mSentText.setTextColor(mUnsentColor);
                        mNotSentImageButton.setVisibility(View.GONE);
                    } else if (message.getStatus() == Message.STATUS_NOT_SENT) {
                        mSentText.setTextColor(mUnsentColor);
                        mNotSentImageButton.setVisibility(View.VISIBLE);
                    } else {
                        mSentText.setTextColor(mWhiteColor);
                        mNotSentImageButton.setVisibility(View.GONE);
                    }
                } else if (message.getContentType() == MessageUtils.MESSAGE_CONTENT_TYPE_IMAGE) {
                    // An own image without an attachment URL hides the whole sent view.
                    if (!TextUtils.isEmpty(message.getAttachmentUrl())) {
                        mSentText.setVisibility(View.GONE);

                        // Once uploaded the message status decides: full opacity when sent, half
                        // when sending or not sent, with the button only when not sent.
                        if (message.getAttachmentStatus() == MessageUtils.ATTACHMENT_STATUS_UPLOADED) {
                            if (message.getStatus() == Message.STATUS_SENDING) {
                                mNotSentImageButton.setVisibility(View.GONE);
                                mSentAttachmentImage.setAlpha(0.5f);
                            } else if (message.getStatus() == Message.STATUS_NOT_SENT) {
                                mNotSentImageButton.setVisibility(View.VISIBLE);
                                mSentAttachmentImage.setAlpha(0.5f);
                            } else {
                                mNotSentImageButton.setVisibility(View.GONE);
                                mSentAttachmentImage.setAlpha(1f);
                            }
                        } else if (message.getAttachmentStatus() == MessageUtils.ATTACHMENT_STATUS_UPLOADING
                                || message.getAttachmentStatus() == MessageUtils.ATTACHMENT_STATUS_NOT_UPLOADED) {
                            // Uploads in progress or pending are drawn at half opacity without the
                            // button; a failed upload shows it.
                            mSentAttachmentImage.setAlpha(0.5f);
                            mNotSentImageButton.setVisibility(View.GONE);
                        } else if (message.getAttachmentStatus() == MessageUtils.ATTACHMENT_STATUS_UPLOAD_FAILED) {
                            mSentAttachmentImage.setAlpha(0.5f);
                            mNotSentImageButton.setVisibility(View.VISIBLE);
                        }

                        // Loads the local copy with rounded corners using the shared radius and
                        // width; the placeholder shows while loading and on error.
                        Glide.with(itemView.getContext())
                                .load(message.getLocalAttachmentUrl(true))
                                .error(R.drawable.img_placeholder)
                                .bitmapTransform(new RoundedRectTransformation(
                                        Glide.get(itemView.getContext()).getBitmapPool(),
                                        mImageRoundRadius,
                                        mImageWidth))
                                .placeholder(R.drawable.img_placeholder)
                                .into(mSentAttachmentImage);

                        mSentAttachmentImageContainer.setVisibility(View.VISIBLE);
                    } else {
                        // No URL means nothing to show, so the sent view is hidden.
                        mSentMessageView.setVisibility(View.GONE);
                    }
                }
            } else {
                mReceivedMessageView.setVisibility(View.VISIBLE);
                mSentMessageView.setVisibility(View.GONE);

                // Received text has no send status, so the not-sent button is always hidden.
                if (message.getContentType() == MessageUtils.MESSAGE_CONTENT_TYPE_TEXT) {
                    mReceivedText.setMaxLines(50);
                    mReceivedText.setVisibility(View.VISIBLE);
                    mReceivedText.setText(styledText);

                    mNotSentImageButton.setVisibility(View.GONE);
                } else if (message.getContentType() == MessageUtils.MESSAGE_CONTENT_TYPE_IMAGE) {
                    if (!TextUtils.isEmpty(message.getAttachmentUrl())) {
                        mReceivedText.setVisibility(View.GONE);

                        mNotSentImageButton.setVisibility(View.GONE);

                        // Not downloaded yet: a placeholder is shown while onBindViewHolder starts
                        // the download.
                        if (message.getAttachmentStatus() == MessageUtils.ATTACHMENT_STATUS_NOT_DOWNLOADED) {
                            mReceivedAttachmentImage
                                    .setImageResource(R.drawable.img_placeholder);
                        } else if (message.getAttachmentStatus() == MessageUtils.ATTACHMENT_STATUS_DOWNLOADED) {
                            // Downloaded: the local file is loaded the same way as own images.
                            Glide.with(itemView.getContext())
                                    .load(message.getLocalAttachmentUrl(true))
                                    .error(R.drawable.img_placeholder)
                                    .bitmapTransform(new RoundedRectTransformation(
                                            Glide.get(itemView.getContext()).getBitmapPool(),
                                            mImageRoundRadius,
                                            mImageWidth))
                                    .placeholder(R.drawable.img_placeholder)
                                    .into(mReceivedAttachmentImage);
                        }

                        mReceivedAttachmentImageContainer.setVisibility(View.VISIBLE);
                    } else {
                        mReceivedMessageView.setVisibility(View.GONE);
                    }
                }
            }
        }

        /**
         * Same year and day of year as mCurrentDateCalendar gives time only; e.g. a message from
         * the previous day gets the medium date with short time.
         */
        protected String getFormattedDateString(long timeStamp) {
            Date date = new Date(timeStamp);
            Calendar messageDate = Calendar.getInstance();
            messageDate.setTime(date);

            if (mCurrentDateCalendar.get(Calendar.YEAR) == messageDate.get(Calendar.YEAR)
                    && mCurrentDateCalendar.get(Calendar.DAY_OF_YEAR) ==
                    messageDate.get(Calendar.DAY_OF_YEAR)) {
                return mDateFormatToday.format(date);
            } else {
                return mDateFormat.format(date);
            }
        }

        /**
         * Returns true to consume the long click, so no other long-click handling runs for the
         * view.
         */
        @Override
        public boolean onLongClick(View v) {
            // The listener was set in onBindViewHolder, and the position reported is this holder's
            // adapter position, footer included.
            mLongClickListener.onLongClick(v, getPosition());

            return true;
        }
    }

    /**
     * Plain holder for the footer view; onBindViewHolder leaves it untouched.
     */
    static class ViewHolderFooter extends RecyclerView.ViewHolder {
        public ViewHolderFooter(View itemView) {
            super(itemView);
        }
    }

}
