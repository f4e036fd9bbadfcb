/*
 * Gives every grid tile an equal offset on all four sides. Adjacent tiles end up one spacing
 * apart, and the grid's outer edge gets half a spacing.
 */
package com.mideno.mideno.ui.decorators;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spaces the tiles of a shop grid: half the spacing on every side of each item, so neighbours end
 * up one spacing apart.
 */
public class ShoppingListDecorator extends RecyclerView.ItemDecoration {

    private final int mHalfSpacing;

    public ShoppingListDecorator(int spacing) {
        // Integer division drops an odd remainder: a spacing of 9 gives 4 per side and 8 between
        // tiles.
        mHalfSpacing = spacing / 2;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(mHalfSpacing, mHalfSpacing, mHalfSpacing, mHalfSpacing);
    }
}
