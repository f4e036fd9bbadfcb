/*
 * Tracks one gesture at a time through shared fields. ACTION_DOWN picks the row and starts a
 * VelocityTracker. ACTION_MOVE starts swiping once the motion is clearly sideways, and then drags
 * the row. ACTION_UP or ACTION_CANCEL animates the row out or back and then calls reset. mPaused
 * blocks new gestures while the list is dragged and while a dismiss animation runs. Install it
 * with setOnTouchListener, together with the scroll listener from makeScrollListener.
 */
package com.mideno.mideno.ui.listeners;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Set on a RecyclerView as its touch listener: a row dragged sideways past half its width, or
 * flung sideways, slides out and is reported to {@link DismissCallbacks#onDismiss}. The callback
 * removes the item from the adapter; the row view is put back in place for reuse.
 */
public class SwipeDismissRecyclerViewTouchListener implements View.OnTouchListener {

    /**
     * Asked whether a row may be swiped out, and told the adapter positions that were.
     */
    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismiss(RecyclerView recyclerView, int[] reverseSortedPositions);
    }

    private final RecyclerView mRecyclerView;
    private final DismissCallbacks mCallbacks;
    /**
     * Scaled for screen density; a sideways move must exceed this before swiping starts.
     */
    private final int mSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final long mAnimationTime;

    /**
     * Starts below 2 so that onTouch reads the list's real width on first use, after layout has
     * happened.
     */
    private int mViewWidth = 1;
    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    /**
     * Holds the slop with the sign of the drag direction. It is subtracted from the translation,
     * so the row starts moving from 0 instead of jumping by the slop.
     */
    private int mSwipingSlop;
    private VelocityTracker mVelocityTracker;
    private int mDownPosition = RecyclerView.NO_POSITION;
    private View mDownView;
    /**
     * True while disabled by setEnabled, while the list is being dragged, and while a dismiss
     * animation runs.
     */
    private boolean mPaused;

    public SwipeDismissRecyclerViewTouchListener(RecyclerView recyclerView, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(recyclerView.getContext());
        mSlop = vc.getScaledTouchSlop();
        // Sixteen times the system minimum, so only a clearly fast flick counts. Velocities are in
        // pixels per second.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mAnimationTime = recyclerView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        mRecyclerView = recyclerView;
        mCallbacks = callbacks;
    }

    public void setEnabled(boolean enabled) {
        mPaused = !enabled;
    }

    /**
     * Pauses swiping while the list scrolls; set it as the RecyclerView's scroll listener.
     */
    public RecyclerView.OnScrollListener makeScrollListener() {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Swiping is disabled only while the user drags the list; the settling and idle
                // states enable it again.
                setEnabled(newState != RecyclerView.SCROLL_STATE_DRAGGING);
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Keeps re-reading until a real width is known.
        if (mViewWidth < 2) {
            mViewWidth = mRecyclerView.getWidth();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // While paused no row is picked, so mVelocityTracker stays null and the rest of
                // the gesture is ignored.
                if (mPaused) {
                    return false;
                }
                // Finds the row under the finger.
                Rect rect = new Rect();
                // These coordinates are relative to the list, matching the hit rects below, which
                // getHitRect gives in the parent's coordinates.
                int x = (int) motionEvent.getX();
                int y = (int) motionEvent.getY();
                for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
                    View child = mRecyclerView.getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains(x, y)) {
                        mDownView = child;
                        break;
                    }
                }
                if (mDownView != null) {
                    // Raw screen coordinates are kept for the deltas, so they stay correct while
                    // the row itself is translated.
                    mDownX = motionEvent.getRawX();
                    mDownY = motionEvent.getRawY();
                    mDownPosition = mRecyclerView.getChildAdapterPosition(mDownView);
                    // Rows the callback refuses, or rows being removed, get no tracker. That null
                    // tracker is what makes MOVE, UP and CANCEL ignore the gesture.
                    if (mDownPosition != RecyclerView.NO_POSITION && mCallbacks.canDismiss(mDownPosition)) {
                        mVelocityTracker = VelocityTracker.obtain();
                        mVelocityTracker.addMovement(motionEvent);
                    } else {
                        mDownView = null;
                    }
                }
                // Returning false lets the list still get the down event, so it can scroll or
                // click as usual.
                return false;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (mVelocityTracker == null) {
                    break;
                }
                // Only a row that was already moved sideways needs animating back.
                if (mDownView != null && mSwiping) {
                    mDownView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
                }
                reset();
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null) {
                    break;
                }
                float deltaX = motionEvent.getRawX() - mDownX;
                mVelocityTracker.addMovement(motionEvent);
                // A unit of 1000 gives pixels per second, capped at the system maximum.
                mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                float velocityX = mVelocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                // Distance wins over speed. On a 1080-pixel list, a swiped drag of more than 540
                // pixels dismisses whatever the velocity; mViewWidth / 2 is integer division.
                if (Math.abs(deltaX) > mViewWidth / 2 && mSwiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (mMinFlingVelocity <= absVelocityX && absVelocityX <= mMaxFlingVelocity
                        && absVelocityY < absVelocityX && mSwiping) {
                    // A fling dismisses only when it goes the same way as the drag.
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    // The fling's own direction picks the side; it agrees with the drag whenever
                    // dismiss is true.
                    dismissRight = velocityX > 0;
                }
                if (dismiss && mDownPosition != RecyclerView.NO_POSITION) {
                    // Copied into finals because reset below clears the fields before the
                    // animation ends.
                    final View downView = mDownView;
                    final int downPosition = mDownPosition;
                    // Blocks new gestures until the row has slid out and the callback has run.
                    mPaused = true;
                    downView.animate().translationX(dismissRight ? mViewWidth : -mViewWidth).alpha(0)
                            .setDuration(mAnimationTime).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // The listener is cleared first, so a later animate() on this
                                    // reused view does not fire the dismiss again.
                                    downView.animate().setListener(null);
                                    mCallbacks.onDismiss(mRecyclerView, new int[]{downPosition});
                                    // Restored after onDismiss, so when the adapter reuses the
                                    // view for another item it shows at its normal place and
                                    // opacity.
                                    downView.setTranslationX(0);
                                    downView.setAlpha(1);
                                    mPaused = false;
                                }
                            });
                } else if (mSwiping) {
                    // Not far enough or fast enough, so the row slides back.
                    mDownView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
                }
                reset();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null || mPaused) {
                    break;
                }
                mVelocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - mDownX;
                float deltaY = motionEvent.getRawY() - mDownY;
                // Swiping starts when the sideways move passes the slop and is more than twice the
                // vertical one. With a slop of 24 px, a move of 30 across and 10 down qualifies;
                // 30 across and 20 down does not.
                if (Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    mSwiping = true;
                    mSwipingSlop = (deltaX > 0 ? mSlop : -mSlop);
                    // Keeps the list's parents from intercepting the rest of the gesture.
                    mRecyclerView.requestDisallowInterceptTouchEvent(true);
                }
                if (mSwiping) {
                    mDownView.setTranslationX(deltaX - mSwipingSlop);
                    // The row fades to fully transparent at half the width. On a 1080-pixel list,
                    // a 270-pixel drag gives alpha 1 - 2*270/1080 = 0.5.
                    mDownView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / mViewWidth)));
                    // Consuming the move stops the list from also scrolling with it.
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Ends a gesture. mPaused and mViewWidth are kept across gestures.
     */
    private void reset() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
        }
        // A recycled tracker belongs to the system pool again and must not be reused, hence the
        // null.
        mVelocityTracker = null;
        mDownX = 0;
        mDownY = 0;
        mDownView = null;
        mDownPosition = RecyclerView.NO_POSITION;
        mSwiping = false;
    }
}
