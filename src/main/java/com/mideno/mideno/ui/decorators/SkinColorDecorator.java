/*
 * Adds the same fixed offset on every side of every item, so two neighbouring circles end up twice
 * the padding apart.
 */
package com.mideno.mideno.ui.decorators;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Pads each skin colour circle of the picker by the same amount on every side.
 */
public class SkinColorDecorator extends RecyclerView.ItemDecoration {

    private final int mPadding;

    public SkinColorDecorator(int padding) {
        // Rect offsets are in pixels, so callers convert any dp value beforehand.
        mPadding = padding;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(mPadding, mPadding, mPadding, mPadding);
    }
}
