/*
 * Shows a grid of skin color tiles under a header that spans the full width, and lets the user
 * pick one color. refresh() rebuilds the item list, putting a placeholder at index 0 for the
 * header followed by the colors. Each bind compares its color with mSelectedSkinColor and records
 * the matching position. A tap on an unselected tile passes the color to the hosting context,
 * moves the selection and rebinds the old and new tiles.
 */
package com.mideno.mideno.ui.adapters.recycler;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mideno.mideno.R;
import com.mideno.mideno.model.SkinColor;
import com.mideno.mideno.ui.interfaces.AnimationHandler;

import java.util.ArrayList;
import java.util.List;

public class SkinColorRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    /**
     * Set when the selected color is bound and again on each tap, so the next tap knows which tile
     * to rebind as deselected.
     */
    private int mSelectedSkinPosition;
    private SkinColor mSelectedSkinColor;

    /**
     * Holds mixed types: index 0 is the Integer placeholder for the header and the rest are
     * SkinColor objects, so casts depend on position.
     */
    private List<Object> mItems = new ArrayList<>();

    private static final int VIEW_TYPE_STOCK = 0;
    private static final int VIEW_TYPE_HEADER = 1;

    public SkinColorRecyclerAdapter(Context context, SkinColor skinColor) {
        mSelectedSkinColor = skinColor;
        mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == VIEW_TYPE_STOCK ? new SkinColorViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_tile_skin_color, parent, false)) :
                new HeaderViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fake_header, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof SkinColorViewHolder) {
            // The cast holds because position 0 is always the header type and never reaches this
            // branch.
            final SkinColor skinColor = (SkinColor) mItems.get(position);

            boolean selected = false;
            if (skinColor.equals(mSelectedSkinColor)) {
                selected = true;
                mSelectedSkinPosition = position;
            }

            // Captured at bind time; after a selection changes, both affected tiles are rebound,
            // which gives each one a fresh listener and flag.
            final boolean finalSelected = selected;
            ((SkinColorViewHolder) holder).setup(skinColor, selected, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the tile that is already selected does nothing.
                    if (!finalSelected) {
                        ((AnimationHandler) mContext).setSkinColor(skinColor);

                        // The old index is read before it is overwritten so both tiles can be
                        // rebound: the new one draws selected and the old one drops its selection.
                        final int oldSkinIndex = mSelectedSkinPosition;
                        mSelectedSkinPosition = position;
                        mSelectedSkinColor = skinColor;

                        notifyItemChanged(mSelectedSkinPosition);
                        notifyItemChanged(oldSkinIndex);
                    }
                }
            });
        }
        // The header spans all columns of the grid
        else ((StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams()).setFullSpan(true);
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_STOCK;
    }

    @Override
    public int getItemCount() {
        // mItems is never null here, so this evaluates to mItems.size().
        return mItems != null && mItems.size() > 0 ? mItems.size() : 0;
    }

    public void refresh(List<SkinColor> skinColors) {
        mItems.clear();
        if (skinColors != null) {
            // The header placeholder is added only for a non-null list; with null the adapter
            // shows nothing, not even the header.
            mItems.add(VIEW_TYPE_HEADER);
            mItems.addAll(skinColors);
        }
        notifyDataSetChanged();
    }

    static class SkinColorViewHolder extends RecyclerView.ViewHolder {
        private ImageView skinView;

        public SkinColorViewHolder(View view) {
            super(view);

            skinView = (ImageView) view.findViewById(R.id.skin_color);
        }

        public void setup(SkinColor skinColor, boolean selected, View.OnClickListener listener) {
            ((GradientDrawable) skinView.getBackground()).setColor(Integer.parseInt(skinColor.getColor(), 16) - 16777216);

            skinView.setSelected(selected);
            skinView.setOnClickListener(listener);
        }
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }
}
