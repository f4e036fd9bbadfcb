/*
 * Lists actions in a staggered grid grouped by category. addMapOfActions flattens a
 * category-to-actions map into a mixed list: a String is a category header, an Action is a tile,
 * and a trailing Integer is the footer. getItemViewType picks the holder from each element's
 * class. mOldItems keeps the full list while mItems holds what is shown, so search filters from
 * the full list and refresh swaps the shown items. A tile click reports its adapter position to
 * the registered listener.
 */
package com.mideno.mideno.ui.adapters.recycler;

import android.content.Context;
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

import com.bumptech.glide.Glide;
import com.mideno.mideno.R;
import com.mideno.mideno.model.Action;
import com.mideno.mideno.model.ActionCategory;
import com.mideno.mideno.model.Cloth;
import com.mideno.mideno.ui.views.ShopItemSquareLayout;
import com.mideno.mideno.utils.ListUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ChatActionRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_STOCK = 0;
    private static final int VIEW_TYPE_HEADER = 1;
    /**
     * This value is also added to the lists as an Integer to stand for the footer element itself.
     */
    private static final int VIEW_TYPE_FOOTER = 2;

    /**
     * Must be set before any tile is clicked, because onClick calls it without a null check.
     */
    private OnActionClickListener mListener;

    /**
     * The full flattened list that search filters from; mItems is the part currently shown.
     */
    private List<Object> mOldItems = new ArrayList<>();
    private List<Object> mItems = new ArrayList<>();

    /**
     * Static, so each new adapter overwrites the value for every instance.
     */
    private static int mThumbnailSize;

    public ChatActionRecyclerAdapter(Context context) {
        // The tile dimension minus padding on both sides; for example, a 120 px tile with 8 px
        // padding gives 104 px.
        mThumbnailSize = context.getResources().getDimensionPixelSize(R.dimen.tile_dimension) - context.getResources().getDimensionPixelSize(R.dimen.content_padding) * 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == VIEW_TYPE_HEADER ? new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_list_header, parent, false)) :
                viewType == VIEW_TYPE_FOOTER ? new FooterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_item_action_footer, parent, false)):
                        new MainViewHolder(new ShopItemSquareLayout(LayoutInflater.from(parent.getContext())));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        if(holder instanceof MainViewHolder){
            ((MainViewHolder) holder).setup(mItems.get(position), position, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener receives the position captured at bind time, which indexes
                    // mItems as shown, possibly a filtered list.
                    mListener.onActionClicked(position);
                }
            });
        } else if(holder instanceof HeaderViewHolder){
            ((HeaderViewHolder) holder).setup((String)mItems.get(position));
            ((StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams()).setFullSpan(true);
        } else if(holder instanceof FooterViewHolder) {
            ((StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams()).setFullSpan(true);
        }
    }

    @Override
    public int getItemCount() {
        return mItems != null ? mItems.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        Object object = mItems.get(position);

        // String maps to a header and Integer to the footer. Anything else becomes a tile, whose
        // setup casts it to Action.
        return object instanceof String ? VIEW_TYPE_HEADER : (object instanceof Integer) ? VIEW_TYPE_FOOTER : VIEW_TYPE_STOCK;
    }

    public Object getItem(int position){
        // Null only when the list is empty; any other out-of-range position throws.
        return mItems.size() > 0 ? mItems.get(position) : null;
    }

    /**
     * If the entry set cannot be obtained, both lists end up holding only the footer.
     */
    public void addMapOfActions(TreeMap<ActionCategory, List<Action>> mapOfActions) {
        mItems.clear();
        mOldItems.clear();

        Set<Map.Entry<ActionCategory, List<Action>>> entries = null;

        try {
            entries = mapOfActions.entrySet();
        } catch (ConcurrentModificationException cme){
            cme.printStackTrace();
        }

        if(entries != null) {
            // If the map is changed during iteration, up to 10 attempts are made, 100 ms apart.
            // Each attempt starts from empty lists; after the last, the lists keep whatever it added.
            for (int i = 0; i < 10; i++) {
                try {
                    mItems.clear();
                    mOldItems.clear();
                    for (Map.Entry<ActionCategory, List<Action>> entry : entries) {
                        // Sorts each category's list in place, so the map's own lists are
                        // reordered too.
                        Action.sortByPrice(entry.getValue());

                        // Each header name goes right before its actions, in the map's key order.
                        // Example: two categories with 2 and 3 actions give 2 + 2 + 3 = 7
                        // elements, plus the footer makes 8.
                        mOldItems.add(entry.getKey().getName());
                        mOldItems.addAll(entry.getValue());
                        mItems.add(entry.getKey().getName());
                        mItems.addAll(entry.getValue());
                    }

                    break;
                } catch (ConcurrentModificationException cme) {
                    cme.printStackTrace();

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // The footer is appended in every case, even for an empty map.
        mOldItems.add(VIEW_TYPE_FOOTER);
        mItems.add(VIEW_TYPE_FOOTER);

        notifyDataSetChanged();
    }

    public List<Object> getAllItems(){
        // Returns the live full list, not a copy.
        return mOldItems;
    }

    /**
     * Matching ignores case. The display name is tried first, and the shortcut name only when the
     * display name does not match. The match index is stored on the action and drives the sort;
     * for example, "ca" in "Dance" gives index 2. An empty string restores the full list but still
     * returns false, because filtered stays empty. A whitespace-only string matches nothing and
     * shows an empty list.
     */
    public boolean search(String searchString){
        List<Action> filtered = new ArrayList<>();

        if(searchString.isEmpty()){
            refresh(mOldItems);
        } else {
            searchString = searchString.toLowerCase();

            for(Object object : mOldItems){
                if(object instanceof Action) {
                    Action action = (Action) object;
                    String name = action.getDisplayName().toLowerCase();
                    String shortcutName = action.getShortcutName().toLowerCase();

                    // This block is to search in the display name
                    if (!TextUtils.isEmpty(searchString.trim()) && name.contains(searchString)) {

                        action.setIndexOfSearchString(name.indexOf(searchString));
                        filtered.add(action);

                    }
                    // else this block is to search in the short cut name
                    else if (!TextUtils.isEmpty(searchString.trim()) && shortcutName.contains(searchString)) {
                        action.setIndexOfSearchString(shortcutName.indexOf(searchString));
                        filtered.add(action);

                    }
                }
            }

            // The filtered list holds only actions, with no headers or footer.
            Collections.sort(filtered, Action.sSortBySearchKeyWord());
            refresh(filtered);
        }

        return !filtered.isEmpty();
    }

    /**
     * A null or empty list leaves nothing shown.
     */
    public void refresh(List<?> items){
        mItems.clear();

        if(!ListUtils.isEmpty(items)){
            mItems.addAll(items);
        }

        notifyDataSetChanged();
    }

    public Object getFirstFromFilteredItems(){
        // Throws when nothing is shown, and returns null when the first element is a header or
        // footer rather than an item.
        Object object = mItems.get(0);

        return (object instanceof Cloth || object instanceof Action) ? object : null;
    }

    public void setOnItemClickListener(OnActionClickListener listener){
        mListener = listener;
    }

    public interface OnActionClickListener{
        void onActionClicked(int position);
    }

    private static class MainViewHolder extends RecyclerView.ViewHolder {
        private TextView nameTextView, coinsTextView;
        private ImageView imageView, newIndicator;
        private RelativeLayout mainLayout;
        private LinearLayout buyLayout;

        private int price;

        private MainViewHolder(View view) {
            super(view);

            nameTextView = (TextView) view.findViewById(R.id.action_name);
            coinsTextView = (TextView) view.findViewById(R.id.action_coins);
            imageView = (ImageView) view.findViewById(R.id.action_image_view);
            newIndicator = (ImageView) view.findViewById(R.id.action_new_image_view);
            mainLayout = (RelativeLayout) view.findViewById(R.id.recycler_category_container);
            buyLayout = (LinearLayout) view.findViewById(R.id.action_buy_layout);
        }

        private void setup(Object object, int position, View.OnClickListener listener){
            Action action = (Action) object;

            // Only the tile at adapter position 0 is marked selected, such as the top search
            // result. In the full list, position 0 is a header, so no tile is selected.
            mainLayout.setSelected(position == 0);

            buyLayout.setVisibility(View.GONE);

            newIndicator.setVisibility(action.isNewItem() ? View.VISIBLE : View.GONE);
            // Falls back to the shortcut name when the display name is empty.
            nameTextView.setText(TextUtils.isEmpty(action.getDisplayName()) ? action.getShortcutName() : action.getDisplayName());

            price = action.getCoins();

            // A free or already purchased action shows no price.
            if (price == 0 || action.isPurchased()) {
                coinsTextView.setVisibility(View.GONE);
            } else {
                coinsTextView.setText(String.valueOf(price));
                coinsTextView.setVisibility(View.VISIBLE);
            }

            if (TextUtils.isEmpty(action.getThumbnailUrl())) {
                imageView.setImageResource(R.drawable.img_item_placeholder);
            } else {
                Glide.with(itemView.getContext()).load(action.getThumbnailUrl()).error(R.drawable.img_item_placeholder).into(imageView);
            }

            mainLayout.setOnClickListener(listener);
        }
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View view) {
            super(view);
        }

        /**
         * Requires the header layout's root view to be a TextView.
         */
        public void setup(String text) {
            ((TextView)itemView).setText(text);
        }
    }

    static class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View view) {
            super(view);
        }
    }
}
