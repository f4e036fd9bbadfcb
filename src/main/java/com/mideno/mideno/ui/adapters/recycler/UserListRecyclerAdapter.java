/*
 * Shows a list of users with one footer row after them, and keeps the list current as users
 * change. Each stored User is registered as an Observer target, so change notifications from a
 * User arrive in update(). updateUsers() and updateOrAddItem() merge new data: unknown users are
 * inserted at the top, and known users are replaced only when isUserChanged() reports a
 * difference. After any change, itemChangedAt() moves a user to the top if its last message date
 * is newer than the current first item. The optional position listener is called before and after
 * each insert or move.
 */
package com.mideno.mideno.ui.adapters.recycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.mideno.mideno.R;
import com.mideno.mideno.config.FlurryManager;
import com.mideno.mideno.model.User;
import com.mideno.mideno.service.ContactsSyncService;
import com.mideno.mideno.ui.interfaces.SocialInviteActionHandler;
import com.mideno.mideno.ui.listeners.OnRecyclerViewItemPositionChangedListener;
import com.mideno.mideno.ui.views.typeface.TypefaceTextView;
import com.mideno.mideno.utils.ColouredClickableSpanNoUnderline;
import com.mideno.mideno.utils.GeneralUtils;
import com.mideno.mideno.utils.ListUtils;
import com.mideno.mideno.utils.transformation.CircleTransformation;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class UserListRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Observer {

    /**
     * Order is display order; position mUsers.size() is the footer, which is not stored here.
     */
    private List<User> mUsers = new ArrayList<>();
    /**
     * May be null; every call is guarded. itemWillChange() runs just before an insert or move
     * notification and itemChanged() just after.
     */
    private OnRecyclerViewItemPositionChangedListener mOnItemPositionChangedListener;

    private static final int VIEW_TYPE_NORMAL = 1;
    private static final int VIEW_TYPE_FOOTER = 2;

    /**
     * Static so the static view holder can read them. They are shared by all adapter instances and
     * set on each construction.
     */
    private static String mFontRobotoBold, mFontRobotoRegular;

    public UserListRecyclerAdapter(Context context, List<User> history,
                                   OnRecyclerViewItemPositionChangedListener onItemPositionChangedListener) {
        // Each initial user is observed so later changes to it trigger update().
        if (history != null) {
            for (User user : history) {
                user.addObserver(this);
                mUsers.add(user);
            }
        }
        mOnItemPositionChangedListener = onItemPositionChangedListener;
        mFontRobotoBold = context.getResources().getString((R.string.roboto_bold));
        mFontRobotoRegular = context.getResources().getString((R.string.roboto_regular));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == VIEW_TYPE_FOOTER ? new FooterViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.footer_item_friends, parent, false)) :
                new UserListViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_friend, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof UserListViewHolder) {
            final User user = getItemAt(position);
            // Skips rows whose user is missing or has no id, leaving the recycled view showing its
            // previous content.
            if (user != null && user.getId() != null) {
                ((UserListViewHolder) holder).setup(user);
            }
        } else
            ((FooterViewHolder) holder).setup();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the position just past the last user is the footer, so an empty list shows just the
        // footer at position 0.
        return position == mUsers.size() ? VIEW_TYPE_FOOTER : VIEW_TYPE_NORMAL;
    }

    @Override
    public int getItemCount() {
        return mUsers.size() + 1;
    }

    public void updateUsers(List<User> history) {
        // Null or empty input clears the list.
        if (!ListUtils.isEmpty(history)) {
            // With users already shown, entries are merged one by one. With none, the whole list
            // is added in one step and redrawn.
            if (!ListUtils.isEmpty(mUsers)) {
                for (User u : history)
                    updateOrAddItem(u);
            } else {
                for (User u : history) {
                    u.addObserver(this);
                    mUsers.add(u);
                }
                notifyDataSetChanged();
            }
        } else {
            mUsers.clear();
            notifyDataSetChanged();
        }
    }

    public void updateOrAddItem(User user) {
        // contains and indexOf rely on User.equals to find the same user in a different instance.
        if (mUsers.contains(user)) {
            int existingItemIndex = mUsers.indexOf(user);
            // Returns before registering the observer again when nothing shown has changed.
            if (!isUserChanged(mUsers.get(existingItemIndex), user)) return;

            // Stores the new instance so later comparisons and binds use the latest data.
            mUsers.set(existingItemIndex, user);
            itemChangedAt(existingItemIndex);
        } else {
            // Users not yet shown go to the top, matching the most-recent-first order kept by
            // itemChangedAt().
            mUsers.add(0, user);
            if (mOnItemPositionChangedListener != null)
                mOnItemPositionChangedListener.itemWillChange();
            notifyItemInserted(0);
            if (mOnItemPositionChangedListener != null)
                mOnItemPositionChangedListener.itemChanged();
        }

        // Runs for both inserted and replaced users, so the instance now stored is observed.
        user.addObserver(this);
    }

    private void itemChangedAt(int position) {
        notifyItemChanged(position);
        // Compares only with the current top item. With dates [50, 40, 30], updating the third
        // user to 60 gives 60 > 50, so it moves to index 0 and the order becomes 60, 50, 40.
        // Updating it to 45 leaves it in place.
        if (position > 0 && mUsers.get(position).getLastMessageDate() > mUsers.get(0).getLastMessageDate()) {
            //Item moved to top
            User movedUser = mUsers.get(position);
            // Removing then inserting keeps the list in step with notifyItemMoved(position, 0).
            mUsers.remove(position);
            mUsers.add(0, movedUser);
            if (mOnItemPositionChangedListener != null)
                mOnItemPositionChangedListener.itemWillChange();
            notifyItemMoved(position, 0);
            if (mOnItemPositionChangedListener != null)
                mOnItemPositionChangedListener.itemChanged();
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Ignores notifications that carry no User or carry a user no longer in the list.
        if (data != null && data instanceof User && mUsers != null && mUsers.contains(data)) {
            itemChangedAt(mUsers.indexOf(data));
        }
    }

    static class UserListViewHolder extends RecyclerView.ViewHolder {
        private ImageView mChatPartnerImage;
        private TypefaceTextView mChatPartnerName;
        private TextView mLastMessage;
        private TextView mChatPartnerInitials;
        private View mUserImageBackground;
        private int mUnreadTextColor, mReadTextColor;

        public UserListViewHolder(View itemView) {
            super(itemView);

            mUserImageBackground = itemView.findViewById(R.id.user_image_background);
            mChatPartnerImage = (ImageView) itemView.findViewById(R.id.from_user_image);
            mChatPartnerInitials = (TextView) itemView.findViewById(R.id.from_user_initials);
            mChatPartnerName = (TypefaceTextView) itemView.findViewById(R.id.from_user_name);
            mLastMessage = (TextView) itemView.findViewById(R.id.last_message);

            mUnreadTextColor = itemView.getContext().getResources().getColor(R.color.text_primary);
            mReadTextColor = itemView.getContext().getResources().getColor(R.color.text_secondary);
        }

        public void setup(final User user) {
            final int defaultImageBackground = R.drawable.bg_user_image;
            mChatPartnerName.setText(user.getUserName());

            //Display the last message
            if (!TextUtils.isEmpty(user.getLastMessage())) {
                mUserImageBackground.setBackgroundResource(user.getNrOfUnreadMessages() > 0 ?
                        R.drawable.bg_user_image_unread : defaultImageBackground);
                mChatPartnerName.setTextColor(mUnreadTextColor);
                mLastMessage.setText(user.getLastMessage());
                mLastMessage.setTextColor(user.getNrOfUnreadMessages() > 0 ? mUnreadTextColor : mReadTextColor);
                mChatPartnerName.setFont(itemView.getContext(), user.getNrOfUnreadMessages() > 0 ?
                        mFontRobotoBold : mFontRobotoRegular);
                mLastMessage.setVisibility(View.VISIBLE);
            } else {
                mChatPartnerName.setFont(itemView.getContext(), mFontRobotoRegular);
                mUserImageBackground.setBackgroundResource(R.drawable.bg_user_image);
                mChatPartnerName.setTextColor(mReadTextColor);
                mLastMessage.setVisibility(View.GONE);
            }
            // Initials are cleared before the image decision so a recycled holder does not keep
            // the previous user's monogram.
            mChatPartnerInitials.setText(null);

            //Set the user image or it's initials in case there's no image
            if (user.getAvatarUrl() != null) {
                // Visibility is switched only in the callbacks, so until the load finishes the row
                // keeps whatever the recycled view showed.
                Glide.with(itemView.getContext())
                        .load(user.getAvatarUrl())
                        .bitmapTransform(new CircleTransformation(Glide.get(itemView.getContext()).getBitmapPool()))
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                showInitials(user);
                                // Returning false lets Glide continue its own handling of the
                                // failure or the loaded image.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,
                                                           boolean isFromMemoryCache, boolean isFirstResource) {
                                showImage();
                                return false;
                            }
                        })
                        .into(mChatPartnerImage);
            } else if (user.getId() == ContactsSyncService.MIME_BOT_ID) {
                Glide.with(itemView.getContext())
                        .load(user.getGenderIndex() == 0 ? R.drawable.img_mimebot_boy : R.drawable.img_mimebot_girl)
                        .bitmapTransform(new CircleTransformation(Glide.get(itemView.getContext()).getBitmapPool()))
                        .listener(new RequestListener<Integer, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, Integer model, Target<GlideDrawable> target, boolean isFirstResource) {
                                showInitials(user);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, Integer model, Target<GlideDrawable> target,
                                                           boolean isFromMemoryCache, boolean isFirstResource) {
                                showImage();
                                return false;
                            }
                        })
                        .into(mChatPartnerImage);
            } else {
                // A load still pending from the holder's previous user would cover the initials.
                Glide.clear(mChatPartnerImage);
                showInitials(user);
            }
        }

        private void showInitials(User user) {
            mChatPartnerInitials.setText(GeneralUtils.getMonogramFromName(user.getUserName()));
            mChatPartnerImage.setVisibility(View.GONE);
            mChatPartnerInitials.setVisibility(View.VISIBLE);
        }

        private void showImage() {
            mChatPartnerImage.setVisibility(View.VISIBLE);
            mChatPartnerInitials.setVisibility(View.GONE);
        }
    }

    static class FooterViewHolder extends RecyclerView.ViewHolder {
        private TextView mFooterText;

        public FooterViewHolder(View itemView) {
            super(itemView);

            mFooterText = (TextView) itemView.findViewById(R.id.invite_label);
        }

        public void setup() {
            // Rebuilt from the label's current text on each bind, so the two clickable ranges are
            // applied again each time.
            Spannable spannable = new SpannableString(mFooterText.getText());
            // Characters 0 to 6 of the label open invites. setSpan throws
            // IndexOutOfBoundsException if the text is too short for these offsets or for 23 to 38
            // below.
            spannable.setSpan(new ColouredClickableSpanNoUnderline(itemView.getContext(), R.color.color_primary) {
                @Override
                public void onClick(View view) {
                    ((SocialInviteActionHandler) itemView.getContext()).inviteFriends();

                    FlurryManager.log("Tap Invite from Friends Screen");
                }
            }, 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ColouredClickableSpanNoUnderline(itemView.getContext(), R.color.color_primary) {
                @Override
                public void onClick(View view) {
                    ((SocialInviteActionHandler) itemView.getContext()).spreadTheWord();

                    FlurryManager.log("Tap Spread the word from Friends screen");
                }
            }, 23, 38, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mFooterText.setText(spannable);
            // Without LinkMovementMethod the TextView would not pass taps on to the clickable
            // spans.
            mFooterText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    public User getItemAt(int position) {
        // Returns null for any index outside the user list, including the footer position, which
        // onBindViewHolder checks.
        return !ListUtils.isEmpty(mUsers) && position >= 0 && position < mUsers.size() ? mUsers.get(position) : null;
    }

    private boolean isUserChanged(User userA, User userB) {
        // True for a null first user or users that are not equal. Avatar URL and name count only
        // when both sides are non-null, so a change from a URL to null is not detected. Last
        // message also counts a change between null and non-null. For example, equal users with
        // unread counts 0 and 2 return true.
        return userA == null || !userA.equals(userB) ||
                (userA.getAvatarUrl() != null && userB.getAvatarUrl() != null && !userA.getAvatarUrl().equals(userB.getAvatarUrl())) ||
                (userA.getUserName() != null && userB.getUserName() != null && !userA.getUserName().equals(userB.getUserName())) ||
                (userA.getLastMessage() != null && userB.getLastMessage() != null && !userA.getLastMessage().equals(userB.getLastMessage())) ||
                ((userA.getLastMessage() == null && userB.getLastMessage() != null) || (userA.getLastMessage() != null && userB.getLastMessage() == null)) ||
                (userA.getNrOfUnreadMessages() != userB.getNrOfUnreadMessages()) ||
                (userA.getLastMessageDate() != userB.getLastMessageDate());
    }
}
