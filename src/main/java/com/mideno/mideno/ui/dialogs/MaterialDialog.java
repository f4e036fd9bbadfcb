/*
 * A base dialog that loads a fixed layout, puts either a styled message view or a caller-supplied
 * view into its scrolling content area, and shows itself during construction. Two action buttons
 * are wired to the abstract callbacks. The right button is the positive action and the left is the
 * negative one. Both dismiss the dialog after their callback unless auto-dismiss has been turned
 * off. Subclasses implement the two callbacks, and callers then change the title, message and
 * button texts on a dialog that is already on screen.
 */
package com.mideno.mideno.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.StringRes;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mideno.mideno.R;
import com.mideno.mideno.ui.views.typeface.TypefaceTextView;
import com.mideno.mideno.utils.TypeFaceManager;

public abstract class MaterialDialog extends Dialog {

    /**
     * Created only when no custom view is passed; it stays null otherwise, which turns both
     * setMessage overloads into no-ops.
     */
    private TypefaceTextView mMessage;
    private TextView mTitle;
    private TextView mActionRight;
    private TextView mActionLeft;

    /**
     * Read on every button click, so changing it after construction still affects later clicks.
     */
    private boolean mAutoDismiss = true;

    /**
     * Because initializeViews ends by calling show(), the dialog is already on screen when this
     * constructor returns.
     */
    protected MaterialDialog(Context context, View customView) {
        super(context);
        initializeViews(customView);
    }

    protected MaterialDialog(Context context) {
        this(context, null);
    }

    private void initializeViews(View customView) {
        // Must run before setContentView, because a Dialog cannot request window features once its
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_material);
        mTitle = (TextView) findViewById(R.id.dialog_message);
        ScrollView container = (ScrollView) findViewById(R.id.dialog_content_container);

        Context context = getContext();

        if (customView == null) {
            mMessage = new TypefaceTextView(context);
            mMessage.setTypeface(TypeFaceManager.get(context, context.getString(R.string.roboto_regular)));
            mMessage.setTextColor(context.getResources().getColor(R.color.text_primary));
            mMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            mMessage.setIncludeFontPadding(false);
            container.addView(mMessage);
        } else {
            container.addView(customView);
        }

        mActionRight = (TextView) findViewById(R.id.dialog_action_right);
        mActionLeft = (TextView) findViewById(R.id.dialog_action_left);

        mActionRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback runs before dismissal, so a subclass can still read the dialog's
                // views inside it.
                onPositiveButtonClick();
                if (mAutoDismiss)
                    dismiss();
            }
        });

        mActionLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNegativeButtonClick();
                if (mAutoDismiss)
                    dismiss();
            }
        });

        try {
            show();
        }
        catch (WindowManager.BadTokenException e) {
            // The window is no longer valid; the dialog is simply not shown
        }
    }

    public void setTitle(String title) {
        mTitle.setVisibility(View.VISIBLE);
        mTitle.setText(title);
    }

    @Override
    public void setTitle(@StringRes int stringResID) {
        mTitle.setVisibility(View.VISIBLE);
        mTitle.setText(stringResID);
    }

    /**
     * The string is passed through Html.fromHtml, so markup such as bold tags is rendered rather
     * than shown literally; the int overload sets the resource text without that step.
     */
    public void setMessage(String content) {
        if(mMessage != null) {
            mMessage.setVisibility(View.VISIBLE);
            mMessage.setText(Html.fromHtml(content));
        }
    }

    public void setMessage(@StringRes int stringResID) {
        if(mMessage != null) {
            mMessage.setVisibility(View.VISIBLE);
            mMessage.setText(stringResID);
        }
    }

    public void setPositiveText(String text) {
        mActionRight.setText(text);
    }

    public void setPositiveText(@StringRes int stringResID) {
        mActionRight.setText(stringResID);
    }

    public void setNegativeText(@StringRes int stringResID) {
        mActionLeft.setText(stringResID);
    }

    public void setNegativeText(String text) {
        mActionLeft.setText(text);
    }

    /**
     * GONE removes the left button from the layout entirely; nothing in this class makes it
     * visible again.
     */
    public void hideNegativeButton() {
        mActionLeft.setVisibility(View.GONE);
    }

    public void setAutoDismiss(boolean autoDismiss) {
        mAutoDismiss = autoDismiss;
    }

    public abstract void onPositiveButtonClick();

    public abstract void onNegativeButtonClick();

}
