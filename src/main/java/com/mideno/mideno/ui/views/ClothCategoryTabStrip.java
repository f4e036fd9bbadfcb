/*
 * setViewPager builds a fixed set of tabs from the pager's adapter and registers PageListener.
 * From then on, the pager drives mCurrentPosition, updateSelection marks and centres the current
 * tab, and onDraw paints the indicator under it. Tapping a tab only asks the pager to switch, so
 * the selection always follows the pager's own callback. A listener set through
 * setOnPageChangeListener is relayed the same events.
 */
package com.mideno.mideno.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.mideno.mideno.R;

/**
 * A scrolling row of icon tabs, one per page of a ViewPager, with a line under the selected tab.
 * The pager's adapter must implement {@link IconTabProvider}; the icons are loaded from its URLs.
 */
public class ClothCategoryTabStrip extends HorizontalScrollView {

    /**
     * Gives the URL of the icon shown in the tab of a page.
     */
    public interface IconTabProvider {
        String getPageIconUrl(int position);
    }

    private final LinearLayout mTabsContainer;
    private final Paint mIndicatorPaint;
    private final int mIndicatorHeight;
    private final int mTabWidth;

    private ViewPager mPager;
    private ViewPager.OnPageChangeListener mDelegatePageListener;
    private int mCurrentPosition;

    public ClothCategoryTabStrip(Context context) {
        this(context, null);
    }

    public ClothCategoryTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Lets the tab container stretch to the strip's width when the tabs are narrower than it.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        // Needed because a ViewGroup skips onDraw by default, and onDraw is what paints the
        // indicator.
        setWillNotDraw(false);

        mTabsContainer = new LinearLayout(context);
        mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Resource sizes in pixels; every tab gets the same width.
        mIndicatorHeight = getResources().getDimensionPixelSize(R.dimen.tab_indicator_height);
        mTabWidth = getResources().getDimensionPixelSize(R.dimen.tab_width);
        mIndicatorPaint = new Paint();
        mIndicatorPaint.setColor(getResources().getColor(R.color.color_accent));
    }

    /**
     * Builds one tab per page of the pager and follows its page changes. The pager must already
     * have its adapter, which must be an {@link IconTabProvider}.
     */
    public void setViewPager(ViewPager pager) {
        mPager = pager;
        // Call this once per pager, because each call registers one more PageListener.
        mPager.addOnPageChangeListener(new PageListener());
        mCurrentPosition = mPager.getCurrentItem();

        // The tabs are rebuilt from scratch, so a changed page count is only picked up by calling
        // setViewPager again.
        mTabsContainer.removeAllViews();
        // Throws ClassCastException if the adapter does not implement IconTabProvider.
        IconTabProvider provider = (IconTabProvider) pager.getAdapter();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // A final copy captured by the click listener below.
            final int position = i;
            ImageView tab = new ImageView(getContext());
            tab.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // The page title serves only for accessibility, since the tab shows no text.
            tab.setContentDescription(pager.getAdapter().getPageTitle(i));
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPager.setCurrentItem(position);
                }
            });
            // Glide loads the icon asynchronously and shows the placeholder drawable if loading
            // fails.
            Glide.with(getContext()).load(provider.getPageIconUrl(i)).error(R.drawable.img_item_placeholder).into(tab);
            mTabsContainer.addView(tab, new LinearLayout.LayoutParams(mTabWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        updateSelection();
    }

    /**
     * The listener gets the pager's events relayed after the strip has handled them.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mDelegatePageListener = listener;
    }

    private void updateSelection() {
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            mTabsContainer.getChildAt(i).setSelected(i == mCurrentPosition);
        }
        // getChildAt returns null for an index with no tab, such as with an empty adapter, so
        // nothing scrolls or is drawn then.
        View tab = mTabsContainer.getChildAt(mCurrentPosition);
        if (tab != null) {
            // Centres the tab. With a 1080-pixel strip and a 200-pixel tab at left 1000, it
            // scrolls to 1000 - 440 = 560; HorizontalScrollView clamps targets past either end.
            smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        }
        // Redraws so the indicator jumps to the new tab right away.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View tab = mTabsContainer.getChildAt(mCurrentPosition);
        if (tab != null) {
            // Drawn in content coordinates, which scroll along with the tabs, so tab.getLeft lines
            // up. The bar fills the bottom mIndicatorHeight pixels of the strip.
            canvas.drawRect(tab.getLeft(), getHeight() - mIndicatorHeight, tab.getRight(), getHeight(), mIndicatorPaint);
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (mDelegatePageListener != null) {
                mDelegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Updated before the relay, so the delegate sees the strip already on the new tab.
            mCurrentPosition = position;
            updateSelection();
            if (mDelegatePageListener != null) {
                mDelegatePageListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (mDelegatePageListener != null) {
                mDelegatePageListener.onPageScrollStateChanged(state);
            }
        }
    }
}
