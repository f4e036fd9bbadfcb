/*
 * Feeds a staggered grid of shop tiles from one untyped list, where String entries become
 * full-width title headers, Integer entries become small spacer headers, and ShopItem entries
 * become square tiles. Loader methods fill the list, either one cloth category at a time or all
 * action categories at once, while the update methods change purchase and cart flags on items
 * matched by equality or id and refresh their rows. Each bound tile records in adapter fields
 * which cloth is selected and which cloth or action has its buy overlay open, so a later click can
 * close the previous overlay by index. Tile clicks preview items through the hosting context,
 * which is cast to ContainerActivity and, for actions, AnimationHandler. The overlay adds an item
 * to the shared cart, and a long press on a bought paid item offers to sell it through a Volley
 * request whose outcome goes to the sell listener.
 */
package com.mideno.mideno.ui.adapters.recycler;

import android.content.Context;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.mideno.mideno.model.Cloth;
import com.mideno.mideno.model.Gender;
import com.mideno.mideno.model.User;
import com.mideno.mideno.model.base.ShopItem;
import com.mideno.mideno.rest.VolleyRequestManager;
import com.mideno.mideno.rest.requests.transaction.SellItemRequest;
import com.mideno.mideno.storage.nonpersistent.MideNoApplication;
import com.mideno.mideno.ui.activities.ContainerActivity;
import com.mideno.mideno.ui.dialogs.MaterialDialog;
import com.mideno.mideno.ui.interfaces.AnimationHandler;
import com.mideno.mideno.ui.listeners.OnItemSellCompleteListener;
import com.mideno.mideno.ui.listeners.OnTransactionListener;
import com.mideno.mideno.ui.views.ShopItemSquareLayout;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType; onCreateViewHolder treats any code other than
     * the first two as the small header.
     */
    private static final int VIEW_TYPE_SHOP_ITEM = 0;
    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_HEADER_SMALL = 2;
    /**
     * Resolved in the constructor and stored statically, so all adapter instances share them and
     * each construction overwrites them; setPriceBadge reads them.
     */
    private static int mRedColor;
    private static int mWhiteColor;
    private static String mSellString;
    private Context mContext;
    /**
     * Holds ShopItem tiles, String headers and Integer small-header markers in display order; only
     * the runtime class of an entry decides its view type.
     */
    private List<Object> mItems;
    /**
     * Cloth whose tile is drawn selected, matched by id while binding; it is cleared by assigning
     * an empty Cloth rather than null.
     */
    private Cloth mSelectedCloth;
    /**
     * Last adapter position seen for mSelectedCloth, updated on bind and on clicks, so a later
     * change can refresh the old row.
     */
    private int mSelectedClothIndex;
    /**
     * Cloth whose buy overlay is open; it is reset to an empty Cloth instead of null because click
     * handlers call setClickedForBuy on it directly.
     */
    private Cloth mToBuyCloth;
    private int mToBuyClothIndex;
    /**
     * Same bookkeeping as the to-buy cloth, for the action whose buy overlay is open.
     */
    private Action mToBuyAction;
    private int mToBuyActionIndex;
    /**
     * Set once a featured list has been added and cleared only by clearItems; while it is set,
     * every later category gets a titled header instead of a small one.
     */
    private boolean mIsFeaturedClothsAvailable;
    /**
     * Remembers whether the last previewed action was violent, so the partner's default clothes
     * are applied only when switching between violent and non-violent previews.
     */
    private boolean mLastWasViolent;
    private LayoutInflater mInflater;
    private OnTransactionListener mListener;
    private User mCurrentUser;
    private OnItemSellCompleteListener mOnItemSellCompleteListener;

    /**
     * The context is later cast to ContainerActivity and AnimationHandler, so it must be an
     * activity implementing both; the to-buy and selected fields start as empty objects so later
     * calls on them need no null check.
     */
    public ShopRecyclerAdapter(Context context, User currentUser, OnTransactionListener listener, OnItemSellCompleteListener onItemSellCompleteListener) {
        mContext = context;
        mItems = new ArrayList<>();
        mToBuyCloth = new Cloth();
        mToBuyAction = new Action();
        mSelectedCloth = new Cloth();
        mListener = listener;
        mOnItemSellCompleteListener = onItemSellCompleteListener;
        mCurrentUser = currentUser;
        mRedColor = context.getResources().getColor(R.color.color_primary);
        mWhiteColor = context.getResources().getColor(android.R.color.white);
        mSellString = context.getResources().getString(R.string.sell);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Shop tiles use a ShopItemSquareLayout built in code, while both header layouts are
        // inflated against the parent without being attached to it.
        return viewType == VIEW_TYPE_SHOP_ITEM ?
                new MainViewHolder(new ShopItemSquareLayout(mInflater))
                :
                viewType == VIEW_TYPE_HEADER ?
                        new HeaderViewHolder(mInflater.inflate(R.layout.shop_list_header, parent, false))
                        :
                        new SmallHeaderViewHolder(mInflater.inflate(R.layout.fake_small_header, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MainViewHolder) {
            ((MainViewHolder) holder).setup(((ShopItem) mItems.get(position)), position);
        } else if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).setup(mItems.get(position));
            // Headers are made full-span so each one takes a whole row of the staggered grid; this
            // cast requires the RecyclerView to use a StaggeredGridLayoutManager.
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.setFullSpan(true);
        } else {
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.setFullSpan(true);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Any entry that is none of the three kinds falls back to the shop tile type.
        int result = VIEW_TYPE_SHOP_ITEM;

        if (mItems.get(position) instanceof ShopItem) {
            result = VIEW_TYPE_SHOP_ITEM;
        } else if (mItems.get(position) instanceof String) {
            result = VIEW_TYPE_HEADER;
        } else if (mItems.get(position) instanceof Integer) {
            result = VIEW_TYPE_HEADER_SMALL;
        }

        return result;
    }

    @Override
    public int getItemCount() {
        return mItems != null ? mItems.size() : 0;
    }

    /**
     * Finds the first tile equal to the sold item and refreshes it. If the sold item is a cloth
     * that the activity lists among its own clothes, it is removed there and the selection is
     * cleared, so the tile redraws unselected. Nothing happens when no tile matches.
     */
    public void notifySellComplete(ShopItem shopItem) {
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i) != null && mItems.get(i) instanceof ShopItem && mItems.get(i).equals(shopItem)) {

                if (shopItem instanceof Cloth) {
                    if (((ContainerActivity) mContext).getOwnClothes().contains(shopItem)) {
                        ((ContainerActivity) mContext).removeOwnCloth((Cloth) shopItem);
                        mSelectedCloth = new Cloth();
                    }
                }

                // The loop stops at the first match, so only one row is refreshed even if equal
                // items appear in several sections.
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Appends one section: a header followed by the given clothes sorted by price, and makes
     * clickedCloth the selected cloth. Because it only appends, clearItems must be called before
     * loading a fresh set.
     */
    public void addListOfClothsWithCategory(List<Cloth> clothList, boolean isFeatured, String categoryTitle, Cloth clickedCloth) {
        mSelectedCloth = clickedCloth;
        if (isFeatured) {
            mIsFeaturedClothsAvailable = true;
        }

        // Once any featured section has arrived, every section gets a text header, the featured
        // title or the capitalized category name; before that, an Integer marker yields the small
        // header.
        if (mIsFeaturedClothsAvailable) {
            if (isFeatured) {
                mItems.add(mContext.getString(R.string.shop_featured_header));
            } else {
                // Only titles longer than two characters are capitalized: "shirts" becomes
                // "Shirts", while "ab" stays "ab".
                mItems.add((categoryTitle.length() > 2 ? categoryTitle.substring(0, 1).toUpperCase() + categoryTitle.substring(1) : categoryTitle));
            }
        } else {
            mItems.add(VIEW_TYPE_HEADER_SMALL);
        }

        // Marks clothes already in the shared cart so their tiles bind in the carted state; the
        // caller's objects themselves are changed.
        for (Cloth cloth : clothList) {
            if (MideNoApplication.sDataManager.getCartList().contains(cloth)) {
                cloth.setAddedToCart(true);
            }
        }
        // Sorts the caller's list in place before copying it in, so the caller also sees the new
        // order.
        Collections.sort(clothList, Cloth.sSortByPrice);
        mItems.addAll(clothList);
        notifyDataSetChanged();
    }

    /**
     * Empties the list, so clothes loaded again are not appended to the ones already shown.
     */
    public void clearItems() {
        // Resetting the featured flag also returns later sections to small headers until another
        // featured list arrives.
        mItems.clear();
        mIsFeaturedClothsAvailable = false;
        notifyDataSetChanged();
    }

    /**
     * Replaces the whole list with one capitalized header per action category, each followed by
     * that category's actions sorted by price, in the map's iteration order. If the map changes
     * during iteration, the exception is printed and whatever was added so far is still shown.
     */
    public void addMapOfActions(Map<ActionCategory, List<Action>> mapOfActions) {
        mItems.clear();
        try {
            for (final Map.Entry<ActionCategory, List<Action>> entry : mapOfActions.entrySet()) {
                Action.sortByPrice(entry.getValue());
                String title = entry.getKey().getName();
                mItems.add((title.length() > 2 ? title.substring(0, 1).toUpperCase() + title.substring(1) : title));
                mItems.addAll(entry.getValue());
            }
        } catch (ConcurrentModificationException cme) {
            cme.printStackTrace();
        }
        notifyDataSetChanged();
    }

    public void updateOwnClothesTile(List<Cloth> clothes) {
        // A selected cloth counts as set when its name is non-null; if it is no longer in the
        // given list, the selection is cleared and its last known row is redrawn.
        if (mSelectedCloth.getName() != null && !clothes.contains(mSelectedCloth)) {
            mSelectedCloth = new Cloth();
            notifyItemChanged(mSelectedClothIndex);
        }
    }

    /**
     * For each purchased id, marks every tile with that id as bought and not in the cart, clears a
     * cloth's buy-overlay flag, and refreshes the row; ids with no tile are skipped.
     */
    public void checkForPurchasedItems(List<Integer> purchasedItemIds) {
        for (Integer itemId : purchasedItemIds) {
            for (int i = 0; i < mItems.size(); i++) {
                Object item = mItems.get(i);
                // Calling equals on the boxed id compares values, not object identity.
                if (item instanceof ShopItem && itemId.equals(((ShopItem) item).getId())) {
                    ((ShopItem) item).setPurchased(true);
                    ((ShopItem) item).setAddedToCart(false);
                    if (item instanceof Cloth) {
                        ((Cloth) item).setClickedForBuy(false);
                    }
                    notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * Clears the cart and purchase flags on each given item, then puts that object in place of the
     * first equal tile, so the adapter holds the caller's instance, and refreshes that row.
     */
    public void removeAddedToCartFlag(List<ShopItem> shopItems) {
        for (ShopItem shopItem : shopItems) {
            shopItem.setAddedToCart(false);
            shopItem.setPurchased(false);
            // Manual index kept beside the for-each because set needs a position; set does not
            // change the list's size, so the iteration stays valid.
            int i = 0;
            for (Object object : mItems) {
                if (object instanceof ShopItem && object.equals(shopItem)) {
                    mItems.set(i, shopItem);
                    notifyItemChanged(i);
                    break;
                }
                i++;
            }
        }
    }

    /**
     * Resets the to-buy cloth and the selected cloth when a to-buy cloth is set, and the to-buy
     * action when its file name is set, refreshing each stored row so those tiles rebind.
     */
    public void clearSelection() {
        if (mToBuyCloth != null && !mToBuyCloth.isEmpty()) {
            mToBuyCloth = new Cloth();
            notifyItemChanged(mToBuyClothIndex);
            mSelectedCloth = new Cloth();
            notifyItemChanged(mSelectedClothIndex);
        }
        if (mToBuyAction != null && mToBuyAction.getFileName() != null) {
            mToBuyAction = new Action();
            notifyItemChanged(mToBuyActionIndex);
        }
    }

    /**
     * Holder for the small spacer header, which has nothing to bind.
     */
    static class SmallHeaderViewHolder extends RecyclerView.ViewHolder {

        public SmallHeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Sets the header text; the root of the inflated header layout must be a TextView.
         */
        public void setup(Object category) {
            if (category instanceof String) {
                ((TextView) itemView).setText((String) category);
            }
        }
    }

    /**
     * Non-static so binding and click handlers can read and update the adapter's selection and
     * to-buy fields.
     */
    class MainViewHolder extends RecyclerView.ViewHolder {

        public TextView nameTextView;
        public ImageView imageView;
        public TextView coinsTextView;
        public ImageView newIndicator;
        private RelativeLayout mainLayout;
        private LinearLayout buyLayout;
        private ImageView tileBuyPositive;
        private TextView tileBuyNegative;

        /**
         * Looks up the tile's child views once so binding does not search the view tree again.
         */
        public MainViewHolder(View itemView) {
            super(itemView);
            nameTextView = (TextView) itemView.findViewById(R.id.action_name);
            coinsTextView = (TextView) itemView.findViewById(R.id.action_coins);
            imageView = (ImageView) itemView.findViewById(R.id.action_image_view);
            newIndicator = (ImageView) itemView.findViewById(R.id.action_new_image_view);
            mainLayout = (RelativeLayout) itemView.findViewById(R.id.recycler_category_container);
            buyLayout = (LinearLayout) itemView.findViewById(R.id.action_buy_layout);
            tileBuyPositive = (ImageView) itemView.findViewById(R.id.tile_buy_positive);
            tileBuyNegative = (TextView) itemView.findViewById(R.id.tile_buy_negative);
        }

        /**
         * Binds one tile and installs listeners that capture this item and position. Binding also
         * writes adapter state: a matching tile records its position as the selected or to-buy
         * row, so those indexes follow whichever matching tile was bound last.
         */
        public void setup(final ShopItem shopItem, final int position) {
            final boolean isAction = shopItem instanceof Action;

            if (isAction) {
                final Action action = (Action) shopItem;
                if (action.isClickedForBuy()) {
                    // A bound action flagged for buy becomes the current to-buy action.
                    mToBuyActionIndex = position;
                    mToBuyAction = action;
                }
                buyLayout.setVisibility(action.isClickedForBuy() ? View.VISIBLE : View.GONE);
                newIndicator.setVisibility(action.isNewItem() ? View.VISIBLE : View.GONE);
                nameTextView.setText(!TextUtils.isEmpty(action.getDisplayName()) ? action.getDisplayName() : action.getShortcutName());
                if (TextUtils.isEmpty(action.getThumbnailUrl())) {
                    imageView.setImageResource(R.drawable.img_item_placeholder);
                } else {
                    // The last loaded thumbnail URL is kept as the buy layout's tag, so rebinding
                    // the same URL skips a new Glide load, while a recycled holder with a
                    // different URL loads again.
                    if (buyLayout.getTag() == null || !buyLayout.getTag().equals(action.getThumbnailUrl())) {
                        Glide.with(itemView.getContext()).load(action.getThumbnailUrl()).error(R.drawable.img_item_placeholder).into(imageView);
                    }
                    buyLayout.setTag(action.getThumbnailUrl());
                }
                setPriceBadge(action);
            } else {
                final Cloth cloth = (Cloth) shopItem;
                // Clothes are matched to the selection by id, not by equals.
                if (cloth.getId().equals(mSelectedCloth.getId())) {
                    mSelectedClothIndex = position;
                }
                if (cloth.isClickedForBuy()) {
                    mToBuyClothIndex = position;
                    mToBuyCloth = cloth;
                }
                if (mSelectedCloth != null) {
                    mainLayout.setSelected(cloth.getId().equals(mSelectedCloth.getId()));
                }
                buyLayout.setVisibility(cloth.isClickedForBuy() ? View.VISIBLE : View.GONE);
                newIndicator.setVisibility(cloth.isNewItem() ? View.VISIBLE : View.GONE);
                nameTextView.setText(!TextUtils.isEmpty(cloth.getName()) ? cloth.getName() : cloth.getFileName());
                if (TextUtils.isEmpty(cloth.getThumbnailUrl())) {
                    imageView.setImageResource(R.drawable.img_item_placeholder);
                } else {
                    if (buyLayout.getTag() == null || !buyLayout.getTag().equals(cloth.getThumbnailUrl())) {
                        Glide.with(itemView.getContext()).load(cloth.getThumbnailUrl()).error(R.drawable.img_item_placeholder).into(imageView);
                    }
                    buyLayout.setTag(cloth.getThumbnailUrl());
                }
                setPriceBadge(cloth);
            }
            // Only bought items that cost coins can be sold by long press; other tiles get the
            // listener removed because a recycled holder may still carry one from an earlier item.
            if (shopItem.isPurchased() && shopItem.getCoins() > 0) {
                mainLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        ((Vibrator) itemView.getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(25L);
                        // Only the positive button sends a request; the negative button does
                        // nothing.
                        MaterialDialog dialog = new MaterialDialog(itemView.getContext(), getLayoutForDialog(itemView.getContext(), shopItem)) {
                            @Override
                            public void onPositiveButtonClick() {
                                // The sell request takes the id as its first argument for actions
                                // and its second for clothes, with the other left null; both paths
                                // pass the returned coin count or the error to the sell listener.
                                if (shopItem instanceof Action) {
                                    VolleyRequestManager.getRequestQueue().add(new SellItemRequest(String.valueOf(shopItem.getId()), null, new Response.Listener<Integer>() {

                                        @Override
                                        public void onResponse(Integer coins) {
                                            mOnItemSellCompleteListener.onItemSellSucceed(shopItem, coins);
                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            error.printStackTrace();
                                            mOnItemSellCompleteListener.onItemSellFailed(shopItem, error);
                                        }
                                    }));
                                } else {
                                    VolleyRequestManager.getRequestQueue().add(new SellItemRequest(null, String.valueOf(shopItem.getId()), new Response.Listener<Integer>() {

                                        @Override
                                        public void onResponse(Integer coins) {
                                            mOnItemSellCompleteListener.onItemSellSucceed(shopItem, coins);
                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            error.printStackTrace();
                                            mOnItemSellCompleteListener.onItemSellFailed(shopItem, error);
                                        }
                                    }));
                                }
                            }

                            @Override
                            public void onNegativeButtonClick() {
                            }
                        };
                        dialog.setTitle(itemView.getContext().getString(R.string.sell));
                        dialog.setPositiveText(itemView.getContext().getString(R.string.sell));
                        dialog.setNegativeText(itemView.getContext().getString(R.string.cancel));
                        // Returning true consumes the long press, so the release is not also
                        // treated as a regular click.
                        return true;
                    }
                });
            } else {
                mainLayout.setOnLongClickListener(null);
            }

            mainLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // An action click previews the action unless an animation is running, then
                    // opens its buy overlay if it is paid and neither carted nor bought.
                    if (isAction) {
                        AnimationHandler animationHandler = ((AnimationHandler) mContext);

                        if (!animationHandler.isBusy()) {
                            final Action action = (Action) shopItem;

                            // The partner is reset to male first; for male users, violent actions
                            // keep a male partner and others switch to female, and default clothes
                            // are applied only when the kind changes from the previous preview.
                            animationHandler.setPartnerGenderSkin(Gender.MALE, animationHandler.getSkinColor());
                            if (mCurrentUser.getGender().equals(Gender.MALE)) {
                                if (action.isViolent()) {
                                    animationHandler.setPartnerGenderSkin(Gender.MALE, animationHandler.getSkinColor());

                                    if (!mLastWasViolent) {
                                        animationHandler.addPartnerClothes(MideNoApplication.sDataManager.getDefaultMaleClothes());
                                    }

                                    mLastWasViolent = true;
                                } else {
                                    animationHandler.setPartnerGenderSkin(Gender.FEMALE, animationHandler.getSkinColor());

                                    if (mLastWasViolent) {
                                        animationHandler.addPartnerClothes(MideNoApplication.sDataManager.getDefaultFemaleClothes());
                                    }

                                    mLastWasViolent = false;
                                }
                            }

                            // Logs the preview with the action's shortcut name as an analytics
                            // event.
                            Map<String, String> flurryLogMap = new HashMap<String, String>();
                            flurryLogMap.put("Action Shortcut Name", action.getShortcutName());
                            FlurryManager.log("Preview action", flurryLogMap);

                            // Arrays.asList wraps the single action in a fixed-size list.
                            animationHandler.addActions(Arrays.asList(action));

                            if (action.getCoins() > 0 && !action.isAddedToCart() && !action.isPurchased()) {
                                // The previous to-buy action's flag is cleared and its row
                                // refreshed before this one is marked, so the old overlay closes
                                // as the new one opens.
                                mToBuyAction.setClickedForBuy(false);
                                notifyItemChanged(mToBuyActionIndex);
                                action.setClickedForBuy(true);
                                handleViewAnimation(mainLayout, buyLayout, true, shopItem);

                                notifyItemChanged(position);

                                mToBuyActionIndex = position;
                                mToBuyAction = action;
                            } else {
                                // Free, carted or bought actions open no overlay; the field
                                // becomes an empty Action while the index still points at this
                                // row.
                                mToBuyAction.setClickedForBuy(false);
                                notifyItemChanged(mToBuyActionIndex);
                                mToBuyActionIndex = position;
                                mToBuyAction = new Action();
                            }
                        }
                    } else {
                        final Cloth cloth = (Cloth) shopItem;
                        // A paid cloth not yet carted or bought opens its buy overlay; it is
                        // passed to addOwnCloth unless its tile is already selected, and the
                        // previous to-buy cloth's flag is cleared.
                        if (cloth.getCoins() > 0 && !cloth.isAddedToCart() && !cloth.isPurchased()) {
                            if (!mainLayout.isSelected()) {
                                ((ContainerActivity) mContext).addOwnCloth(cloth);
                            }

                            // The old index is saved before it is overwritten so that row can be
                            // refreshed to hide its overlay.
                            int toBuyClothOldIndex = mToBuyClothIndex;
                            mToBuyClothIndex = position;
                            mToBuyCloth.setClickedForBuy(false);
                            mToBuyCloth = cloth;

                            handleViewAnimation(mainLayout, buyLayout, true, shopItem);
                            notifyItemChanged(mSelectedClothIndex);
                            notifyItemChanged(toBuyClothOldIndex);
                        }

                        // A free, bought or carted cloth toggles selection: an unselected tile
                        // becomes selected; a selected tile stays selected while the to-buy cloth
                        // is non-empty and neither bought nor carted, and otherwise is deselected
                        // and mSelectedCloth is cleared.
                        if (cloth.getCoins() == 0 || cloth.isPurchased() || cloth.isAddedToCart()) {
                            mSelectedCloth = cloth;

                            // Old indexes are captured before both fields move to this position,
                            // so the previously selected and to-buy rows are refreshed too.
                            int oldClothIndex = mSelectedClothIndex;
                            int oldToBuyClothIndex = mToBuyClothIndex;

                            if (cloth.isAddedToCart() && !mainLayout.isSelected()) {
                                // The already-in-cart notice appears only when selecting a carted
                                // cloth, not when deselecting it.
                                SnackbarManager.show(Snackbar.with(mContext).text(mContext.getString(R.string.already_in_the_cart)));
                            }

                            if (!mainLayout.isSelected()) {
                                mainLayout.setSelected(true);
                            } else if (!mToBuyCloth.isEmpty() && !mToBuyCloth.isPurchased() && !mToBuyCloth.isAddedToCart()) {
                                mainLayout.setSelected(true);
                            } else {
                                mainLayout.setSelected(false);
                                mSelectedCloth = new Cloth();
                            }

                            // This cloth becomes both the to-buy and the selected cloth at this
                            // position, whether or not it stayed selected.
                            mToBuyCloth.setClickedForBuy(false);
                            mToBuyCloth = cloth;
                            mToBuyClothIndex = position;
                            mSelectedClothIndex = position;
                            notifyItemChanged(mSelectedClothIndex);
                            notifyItemChanged(oldClothIndex);
                            notifyItemChanged(oldToBuyClothIndex);

                            ((ContainerActivity) mContext).addOwnCloth(cloth);
                        }
                    }
                }
            });

            // Cancel closes the overlay. For clothes, it then passes the selected cloth to the
            // activity if one is set, judged by a non-null category, and clears it when it is this
            // tile's item; otherwise it passes the to-buy cloth.
            tileBuyNegative.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    handleViewAnimation(mainLayout, buyLayout, false, shopItem);

                    if (!isAction) {
                        if (mSelectedCloth.getCategory() != null) {
                            ((ContainerActivity) mContext).addOwnCloth(mSelectedCloth);
                            if (shopItem.equals(mSelectedCloth)) {
                                mSelectedCloth = new Cloth();
                            }
                            notifyItemChanged(mSelectedClothIndex);
                        } else {
                            ((ContainerActivity) mContext).addOwnCloth(mToBuyCloth);
                            notifyItemChanged(mToBuyClothIndex);
                        }
                    }
                }
            });

            // Confirm adds the item to the shared cart; a false return shows the already-in-cart
            // notice. A carted cloth becomes the selected and to-buy cloth at this position, and
            // the rows of the previous ones are refreshed.
            tileBuyPositive.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (MideNoApplication.sDataManager.addItemToCart(shopItem)) {
                        if (isAction) {
                            shopItem.setAddedToCart(true);
                        } else {
                            final Cloth cloth = (Cloth) shopItem;
                            cloth.setAddedToCart(true);
                            mSelectedCloth = cloth;
                            int oldClothIndex = mSelectedClothIndex;
                            int oldToBuyClothIndex = mToBuyClothIndex;
                            mSelectedClothIndex = position;
                            mToBuyClothIndex = position;
                            notifyItemChanged(oldToBuyClothIndex);
                            notifyItemChanged(oldClothIndex);
                        }

                        handleViewAnimation(mainLayout, buyLayout, false, shopItem);

                        // The listener is optional; when set, it is told the cart badge changed.
                        if (mListener != null) {
                            mListener.onCartBadgeChanged();
                        }

                    } else {
                        SnackbarManager.show(Snackbar.with(mContext).text(mContext.getString(R.string.already_in_the_cart)));
                    }
                }
            });
        }

        /**
         * Shows or hides the buy overlay with no animation and makes the tile unclickable while it
         * is open. For clothes, it stores the open state in the item so rebinding restores it;
         * actions set their flag in the click handler instead.
         */
        private void handleViewAnimation(RelativeLayout mainLayout, LinearLayout buyLayout, boolean opened, Object shopItem) {
            if (opened) {
                buyLayout.setVisibility(View.VISIBLE);
            } else {
                buyLayout.setVisibility(View.GONE);
            }

            mainLayout.setClickable(!opened);
            if (shopItem instanceof Cloth) {
                ((Cloth) shopItem).setClickedForBuy(opened);
            }
        }

        /**
         * Hides the badge for free items. Bought items show a white sell label on the sell
         * background; others show the coin price in red on the price background. The icon change
         * is posted to the view's queue, so it runs after this bind returns.
         */
        private void setPriceBadge(ShopItem shopItem) {
            if (shopItem.getCoins() == 0) {
                coinsTextView.setVisibility(View.GONE);
            } else {
                coinsTextView.setVisibility(View.VISIBLE);
                if (shopItem.isPurchased()) {
                    coinsTextView.post(new Runnable() {
                        @Override
                        public void run() {
                            coinsTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sell, 0, 0, 0);
                        }
                    });
                    coinsTextView.setBackgroundResource(R.drawable.sell_background);
                    coinsTextView.setTextColor(mWhiteColor);
                    coinsTextView.setText(mSellString);
                } else {
                    coinsTextView.post(new Runnable() {
                        @Override
                        public void run() {
                            coinsTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_coin_free, 0, 0, 0);
                        }
                    });
                    coinsTextView.setBackgroundResource(R.drawable.price_background);
                    coinsTextView.setTextColor(mRedColor);
                    coinsTextView.setText(String.valueOf(shopItem.getCoins()));
                }
            }
        }
    }

    /**
     * Builds the sell confirmation body from the buy dialog layout, hiding its balance and price
     * views and putting the refund amount in the message. Actions show their display name or else
     * their shortcut name; clothes show only their name.
     */
    private RelativeLayout getLayoutForDialog(final Context context, ShopItem shopItem) {
        // Inflated without a parent, so the dialog that hosts it supplies the layout parameters.
        RelativeLayout layout = (RelativeLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_buy_action, null);

        layout.findViewById(R.id.dialog_buy_balance_value).setVisibility(View.GONE);
        layout.findViewById(R.id.dialog_buy_balance_label).setVisibility(View.GONE);
        layout.findViewById(R.id.dialog_buy_action_coins).setVisibility(View.GONE);
        ((TextView) layout.findViewById(R.id.dialog_message)).setText(context.getString(R.string.sell_confirm, shopItem.getRefundCoins()));

        TextView name = (TextView) layout.findViewById(R.id.dialog_buy_action_name);
        ImageView image = (ImageView) layout.findViewById(R.id.dialog_buy_action_image_view);
        ImageView badge = (ImageView) layout.findViewById(R.id.dialog_buy_action_new_image_view);
        if (TextUtils.isEmpty(shopItem.getThumbnailUrl())) {
            image.setImageResource(R.drawable.img_item_placeholder);
        } else {
            Glide.with(context).load(shopItem.getThumbnailUrl()).error(R.drawable.img_item_placeholder).into(image);
        }
        badge.setVisibility(shopItem.isNewItem() ? View.VISIBLE : View.GONE);
        if (shopItem instanceof Action) {
            name.setText(!TextUtils.isEmpty(((Action) shopItem).getDisplayName()) ? ((Action) shopItem).getDisplayName() : ((Action) shopItem).getShortcutName());
        } else {
            name.setText(((Cloth) shopItem).getName());
        }
        return layout;
    }
}
