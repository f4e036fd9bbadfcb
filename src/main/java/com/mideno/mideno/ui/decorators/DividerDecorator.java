/*
 * getItemOffsets reserves space under each row and onDraw paints the divider into that space. Both
 * use the same last-row test and the divider's intrinsic height, so the gap and the line always
 * match. When the theme gives no divider, mDivider is null and neither method does anything.
 */
package com.mideno.mideno.ui.decorators;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the theme's list divider below the rows of a vertical list. Relies on the theme holding
 * android:listDivider.
 */
public class DividerDecorator extends RecyclerView.ItemDecoration {

    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    private Drawable mDivider;
    private boolean mDrawAfterLastItem;

    /**
     * @param drawAfterLastItem true to draw a divider below the last row as well
     */
    public DividerDecorator(Context context, boolean drawAfterLastItem) {
        // The attribute is resolved against the given context's theme, so the divider follows
        // whichever theme that context carries.
        TypedArray a = context.obtainStyledAttributes(ATTRS);
        mDivider = a.getDrawable(0);
        a.recycle();
        mDrawAfterLastItem = drawAfterLastItem;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null) return;

        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            // The adapter position is compared with the last index: with 5 items, the row at
            // position 4 gets no divider. A row reporting NO_POSITION (-1) never matches, so it is
            // treated as not last.
            if (!mDrawAfterLastItem && parent.getChildAdapterPosition(child) == state.getItemCount() - 1) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The divider starts just below the row's bottom margin, at the top of the gap that
            // getItemOffsets added.
            int top = child.getBottom() + params.bottomMargin;
            mDivider.setBounds(left, top, right, top + mDivider.getIntrinsicHeight());
            mDivider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null || (!mDrawAfterLastItem
                && parent.getChildAdapterPosition(view) == state.getItemCount() - 1)) return;
        // Only the bottom is offset, by exactly the height that onDraw gives the divider.
        outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
    }
}
