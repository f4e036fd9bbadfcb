/*
 * The label and the spinner are stacked in one frame, and only one of them shows at a time.
 * showProgress and showButton switch between the two and toggle enabled. This also gates the click
 * listener, because a disabled view performs no clicks.
 */
package com.mideno.mideno.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A button that can swap its label for a spinner while work is running. The label comes from
 * android:text in the layout. Clicks reach the {@link ProgressButtonListener}; while the spinner
 * shows, the button is disabled.
 */
public class ProgressButton extends FrameLayout {

    public interface ProgressButtonListener {
        void onButtonClick();
    }

    private final TextView mLabel;
    private final ProgressBar mProgress;
    private ProgressButtonListener mListener;

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads text and textColor from the layout attributes; the indices below follow this
        // array's order.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text, android.R.attr.textColor});
        mLabel = new TextView(context);
        mLabel.setText(a.getText(0));
        // Without a textColor, the label keeps the TextView default.
        if (a.hasValue(1)) {
            mLabel.setTextColor(a.getColorStateList(1));
        }
        a.recycle();
        mLabel.setGravity(Gravity.CENTER);
        // setTextSize(float) takes scaled pixels, so this is 16sp.
        mLabel.setTextSize(16);
        addView(mLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        mProgress = new ProgressBar(context);
        mProgress.setVisibility(View.GONE);
        addView(mProgress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // FrameLayout is not clickable by default; this makes the whole button area take taps.
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onButtonClick();
                }
            }
        });
    }

    public void setListener(ProgressButtonListener listener) {
        mListener = listener;
    }

    public void showProgress() {
        setEnabled(false);
        // INVISIBLE rather than GONE keeps the label's space, so the button does not change size
        // while the spinner shows.
        mLabel.setVisibility(View.INVISIBLE);
        mProgress.setVisibility(View.VISIBLE);
    }

    public void showButton() {
        mProgress.setVisibility(View.GONE);
        mLabel.setVisibility(View.VISIBLE);
        setEnabled(true);
    }
}
