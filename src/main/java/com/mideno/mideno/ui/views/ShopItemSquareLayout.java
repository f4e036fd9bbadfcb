/*
 * Built in code with an inflater rather than from XML, which is why its only constructor takes a
 * LayoutInflater.
 */
package com.mideno.mideno.ui.views;

import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.mideno.mideno.R;

/**
 * A square shop or action tile: it inflates recycler_item_shop_tile into itself and takes its
 * height from the width its grid column gives it.
 */
public class ShopItemSquareLayout extends FrameLayout {

    public ShopItemSquareLayout(LayoutInflater inflater) {
        super(inflater.getContext());
        inflater.inflate(R.layout.recycler_item_shop_tile, this, true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passes the width spec as the height spec too, so the measured height equals the width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
