/*
 * Shows the cart as a list of shop items, each row with a thumbnail, name and coin price. The
 * adapter keeps its own list, filled from the one given at construction. Items can be inserted,
 * removed, replaced wholesale or cleared, and clearing also resets the added-to-cart flag on each
 * Action or Cloth.
 */
package com.mideno.mideno.ui.adapters.recycler;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.mideno.mideno.R;
import com.mideno.mideno.model.Action;
import com.mideno.mideno.model.Cloth;
import com.mideno.mideno.model.base.ShopItem;
import com.mideno.mideno.utils.ListUtils;

import java.util.ArrayList;
import java.util.List;

public class CartRecyclerAdapter extends RecyclerView.Adapter<CartRecyclerAdapter.CartItemViewHolder> {

    /**
     * This is a separate list from the caller's, though the item objects are shared. It starts
     * empty rather than null.
     */
    private List<ShopItem> mCartList = new ArrayList<>();

    public CartRecyclerAdapter(List<ShopItem> cartList) {
        if(!ListUtils.isEmpty(cartList)){
            mCartList.addAll(cartList);
        }
    }

    @Override
    public CartItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CartItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_cart, parent, false));
    }

    @Override
    public void onBindViewHolder(CartItemViewHolder holder, int position) {
        // getItemAt returns null for an out-of-range position, and setup ignores anything that is
        // neither an Action nor a Cloth, so such a row keeps its previous contents.
        holder.setup(getItemAt(position));
    }

    @Override
    public int getItemCount() {
        return mCartList != null ? mCartList.size() : 0;
    }

    public ShopItem getItemAt(int position){
        // Returns null for an empty list or a position outside 0..size-1.
        return !ListUtils.isEmpty(mCartList) && position >= 0 && position < mCartList.size() ? mCartList.get(position) : null;
    }

    /**
     * Only updates the list and sends no notification to the RecyclerView; an index outside the
     * list throws IndexOutOfBoundsException.
     */
    public void removeItemAt(int dismissPosition) {
        if(!ListUtils.isEmpty(mCartList)) {
            mCartList.remove(dismissPosition);
        }
    }

    /**
     * The position must lie in 0..size. The fallback branch for a null list ignores the position
     * and notifies a full change.
     */
    public void addItemTo(int position, ShopItem item) {
        if(mCartList != null) {
            mCartList.add(position, item);
            notifyItemInserted(position);
        } else {
            mCartList = new ArrayList<>();
            mCartList.add(item);
            notifyDataSetChanged();
        }
    }

    /**
     * Each item is treated as an Action or else cast to Cloth, so any other ShopItem type would
     * throw. On an empty list nothing is reset and no change is notified.
     */
    public void clear() {
        if(!ListUtils.isEmpty(mCartList)){
            for(Object object : mCartList){
                if(object instanceof Action){
                    ((Action) object).setAddedToCart(false);
                } else {
                    ((Cloth) object).setAddedToCart(false);
                }
            }

            mCartList.clear();

            notifyDataSetChanged();
        }
    }

    /**
     * newShopItemList must be non-null, because addAll throws on null.
     */
    public void adapterDataChanged(List<ShopItem> newShopItemList) {
        if(mCartList == null) {
            mCartList = new ArrayList<>();
        }

        mCartList.clear();
        mCartList.addAll(newShopItemList);

        notifyDataSetChanged();
    }

    static class CartItemViewHolder extends RecyclerView.ViewHolder {

        private final ImageView mThumbnail;
        private final TextView mName, mCoins;

        private CartItemViewHolder(View itemView) {
            super(itemView);

            mThumbnail = ((ImageView) itemView.findViewById(R.id.cart_item_image));
            mName = ((TextView) itemView.findViewById(R.id.cart_item_name));
            mCoins = ((TextView) itemView.findViewById(R.id.cart_item_coins));
        }

        /**
         * An empty thumbnail URL uses the placeholder directly. A URL that fails to load falls
         * back to the same placeholder through Glide's error drawable.
         */
        private void setup(Object object) {
            if(object instanceof Action){
                Action action = (Action) object;
                mName.setText(action.getDisplayName());
                mCoins.setText(String.valueOf(action.getCoins()));

                if(TextUtils.isEmpty(action.getThumbnailUrl())) {
                    mThumbnail.setImageResource(R.drawable.img_item_placeholder);
                } else {
                    Glide.with(itemView.getContext()).load(action.getThumbnailUrl()).error(R.drawable.img_item_placeholder).into(mThumbnail);
                }
            } else if(object instanceof Cloth){
                Cloth cloth = (Cloth) object;
                mName.setText(cloth.getName());
                mCoins.setText(String.valueOf(cloth.getCoins()));

                if(TextUtils.isEmpty(cloth.getThumbnailUrl())) {
                    mThumbnail.setImageResource(R.drawable.img_item_placeholder);
                } else {
                    Glide.with(itemView.getContext()).load(cloth.getThumbnailUrl()).error(R.drawable.img_item_placeholder).into(mThumbnail);
                }
            }
        }
    }
}
