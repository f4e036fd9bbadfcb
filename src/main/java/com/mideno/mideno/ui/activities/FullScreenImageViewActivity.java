/*
 * Displays a message's locally stored image full screen in a zoomable PhotoView, with a bottom bar
 * showing the sender's avatar or initials, name and message time. The Message and User arrive as
 * Parcelable extras. onCreate sets up the bar tint, finishes when there is no local attachment
 * URL, and otherwise wires the tap and system UI listeners. Taps go to showControls or
 * hideControls, which keep mIsControlsVisible in step with the toolbar, bottom bar, tint and
 * system UI flags. Navigation bar tint depends on isScreenSizeEqualWindowSize and, after rotation,
 * on onConfigurationChanged.
 */
package com.mideno.mideno.ui.activities;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.mideno.mideno.R;
import com.mideno.mideno.model.Message;
import com.mideno.mideno.model.User;
import com.mideno.mideno.storage.persistent.SharedPreferencesManager;
import com.mideno.mideno.ui.activities.base.BaseToolbarActivity;
import com.mideno.mideno.utils.FileUtils;
import com.mideno.mideno.utils.GeneralUtils;
import com.mideno.mideno.utils.transformation.CircleTransformation;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Shows the image attachment of a message full screen.
 * Tapping the image toggles the toolbar, the system bar tint and the bottom info bar.
 */
public class FullScreenImageViewActivity extends BaseToolbarActivity {

    /**
     * Key for the Parcelable Message. It must be present, since onCreate reads its attachment URL
     * without a null check.
     */
    public static final String INTENT_EXTRA_MESSAGE = "message";

    /**
     * Key for the Parcelable User whose name, avatar and initials fill the bottom bar. initViews
     * reads it without a null check, so it must be present as well.
     */
    public static final String INTENT_EXTRA_USER = "user";

    private static final long SLIDE_IN_TIME = 220L;

    /**
     * Bottom info bar that is toggled on/off together with the toolbar
     */
    private View mBottomView;

    private Message mMessage;

    /**
     * Starts true because the toolbar and bottom bar are shown when the screen opens. The tap
     * listener reads it to choose between showing and hiding.
     */
    private boolean mIsControlsVisible = true;

    /**
     * Created first in onCreate. showControls, hideControls and onConfigurationChanged all assume
     * it is set.
     */
    private SystemBarTintManager mTintManager;

    private ImageView mUserAvatarImageView;

    private TextView mUserMonogram;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_image_view);

        mTintManager = new SystemBarTintManager(this);
        mTintManager.setStatusBarTintColor(getResources().getColor(R.color.fullscreen_imageview_navigation_background));
        mTintManager.setNavigationBarTintColor(getResources().getColor(R.color.fullscreen_imageview_navigation_background));
        mTintManager.setStatusBarTintEnabled(true);
        // The navigation tint is enabled only when a navigation bar takes screen space, for
        // example 1080x1920 real against 1080x1776 usable. On a device without one it stays off.
        if (!isScreenSizeEqualWindowSize(getWindowManager())) {
            mTintManager.setNavigationBarTintEnabled(true);
        }

        mMessage = getIntent().getParcelableExtra(INTENT_EXTRA_MESSAGE);

        setupToolbar(null);

        User user = getIntent().getParcelableExtra(INTENT_EXTRA_USER);

        // With no local attachment there is nothing to display, so the activity finishes and none
        // of the views or listeners below are set; mBottomView stays null in that case.
        if (TextUtils.isEmpty(mMessage.getLocalAttachmentUrl(true))){
            finish();
        }else {

            mBottomView = findViewById(R.id.fullscreen_info_bottom);

            PhotoView photoView = (PhotoView) findViewById(R.id.fullscreen_image_view);
            photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    if (!mIsControlsVisible) {
                        showControls();
                    } else {
                        hideControls();
                    }
                }
            });
            // After hideControls sets HIDE_NAVIGATION, Android clears the flags on the next touch
            // and reports SYSTEM_UI_FLAG_VISIBLE (0) here. Calling showControls then brings the
            // toolbar and bottom bar back to match the restored system bars. Any value with a flag
            // still set is ignored.
            photoView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {

                        showControls();
                    }
                }
            });

            mUserAvatarImageView = (ImageView) findViewById(R.id.fullscreen_user_avatar_image);
            mUserMonogram = (TextView) findViewById(R.id.fullscreen_user_initials);

            Glide.with(this).load(mMessage.getLocalAttachmentUrl(true)).into(photoView);

            initViews(mMessage, user);
        }
    }

    /**
     * Shows the toolbar, status tint and bottom bar again and leaves full-screen mode. The
     * navigation tint returns only outside landscape and only when the bar takes space, the same
     * rule onConfigurationChanged applies, so it is never switched on in landscape.
     */
    private void showControls() {
        mIsControlsVisible = true;
        if (getSupportActionBar() != null) {
            getSupportActionBar().show();
        }
        mTintManager.setStatusBarTintEnabled(true);
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE && !isScreenSizeEqualWindowSize(getWindowManager())) {
            mTintManager.setNavigationBarTintEnabled(true);
        }

        if (mBottomView.getVisibility() == View.GONE) {
            mBottomView.setVisibility(View.VISIBLE);
        }

        // Before Jelly Bean, hideControls enters full screen with a window flag, so that flag must
        // be cleared here. The system UI call below runs on every version.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /**
     * Reverses showControls. Both tints are turned off whatever the orientation, since the bars
     * themselves are being hidden.
     */
    private void hideControls() {
        mIsControlsVisible = false;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setShowHideAnimationEnabled(true);
            getSupportActionBar().hide();
        }
        mTintManager.setStatusBarTintEnabled(false);
        mTintManager.setNavigationBarTintEnabled(false);

        if (mBottomView.getVisibility() == View.VISIBLE) {
            mBottomView.setVisibility(View.GONE);
        }

        // Pre-Jelly Bean uses the window FLAG_FULLSCREEN. Later versions hide the status and
        // navigation bars with system UI flags, which the system clears on the next touch and
        // reports to the listener set in onCreate.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);

        }

    }

    /**
     * This method response to configuration change (device orientation change) only.
     * <p/>
     * 1. On landscape orientation mode we need to disable navigation bar override on top of image.
     * <p/>
     * 2. For portrait mode in case navigation bar present needs to show portrait mode navigation bar again!!
     *
     * @param newConfig
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                mTintManager.setNavigationBarTintEnabled(false);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                // In portrait the tint comes back only while controls are shown. Rotating with
                // controls hidden leaves it off until showControls runs.
                if (mIsControlsVisible && !isScreenSizeEqualWindowSize(getWindowManager())) {
                    mTintManager.setNavigationBarTintEnabled(true);
                }
                break;
            case Configuration.ORIENTATION_SQUARE:
            case Configuration.ORIENTATION_UNDEFINED:
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With auto save ON only the toolbar back button is shown; with auto save OFF
        // the download icon is shown in the toolbar as well
        if (SharedPreferencesManager.getInstance(this).getSavePhotos()) {
            return super.onCreateOptionsMenu(menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_fullscreen_image, menu);
            return true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        // True is returned even when saving fails, since the item was handled; the toast appears
        // only on success.
        if (item.getItemId() == R.id.action_save_image) {
            if (FileUtils.saveImageToGallery(mMessage, this, true)) {
                Toast.makeText(this, R.string.image_saved, Toast.LENGTH_SHORT).show();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void showInitials(User user) {
        mUserMonogram.setText(GeneralUtils.getMonogramFromName(user.getUserName()));

        mUserAvatarImageView.setVisibility(View.GONE);

        mUserMonogram.setVisibility(View.VISIBLE);
    }

    private void showImage() {
        mUserAvatarImageView.setVisibility(View.VISIBLE);
        mUserMonogram.setVisibility(View.GONE);
    }

    private void initViews(Message message, final User user) {

        TextView userNameView = (TextView) findViewById(R.id.fullscreen_user_name);
        userNameView.setText(user.getUserName());


        // Both callbacks return false so Glide still applies the result to the target itself. They
        // only switch which of the avatar image and the monogram built from the user name is
        // visible.
        Glide.with(this).load(user.getAvatarUrl()).bitmapTransform(new CircleTransformation(Glide.get(this).getBitmapPool())).listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                showInitials(user);
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable glideDrawable, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                showImage();
                return false;
            }
        }).into((ImageView) findViewById(R.id.fullscreen_user_avatar_image));

        Date messageDate = new Date(message.getTimeStamp());
        Calendar messageDateCalendar = Calendar.getInstance();
        messageDateCalendar.setTime(messageDate);

        java.text.DateFormat dateFormatToday = android.text.format.DateFormat.getTimeFormat(this);
        java.text.DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        Calendar currentDateCalendar = Calendar.getInstance();
        currentDateCalendar.setTime(new Date());
        // A message counts as today when year and day of year match in the device's default time
        // zone. A message at 09:15 today shows only the time in the device's 12 or 24 hour format,
        // while one from yesterday shows a medium date with a short time.
        boolean isToday = currentDateCalendar.get(Calendar.YEAR) == messageDateCalendar.get(Calendar.YEAR)
                && currentDateCalendar.get(Calendar.DAY_OF_YEAR) == messageDateCalendar.get(Calendar.DAY_OF_YEAR);
        String messageDateString;
        if (isToday) {
            messageDateString = dateFormatToday.format(messageDate);
        } else {
            messageDateString = dateFormat.format(messageDate);
        }

        TextView messageTimeView = (TextView) findViewById(R.id.fullscreen_message_timestamp);
        messageTimeView.setText(messageDateString);

    }

    /**
     * Compares the display's real size with the size given to the app. When the app gets the full
     * width and height, no navigation bar takes space and the result is true. Below API 17
     * getRealMetrics is unavailable, so the result is always false and callers treat a bar as
     * present.
     */
    public static boolean isScreenSizeEqualWindowSize(WindowManager windowManager) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){

            Display display = windowManager.getDefaultDisplay();

            // Real screen size
            DisplayMetrics displayMetricsReal = new DisplayMetrics();
            display.getRealMetrics(displayMetricsReal);

            int rawHeight = displayMetricsReal.heightPixels;
            int rawWidth = displayMetricsReal.widthPixels;



            // App screen size
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            int usableHeight = dm.heightPixels;
            int usableWidth = dm.widthPixels;
            // A positive difference in either dimension means system decoration uses that space.
            // For example, a real height of 1920 against a usable 1776 leaves 144 and returns
            // false.
            if ((rawWidth - usableWidth) <= 0 && (rawHeight - usableHeight) <= 0) {
                return true;
            } else {
                return false;
            }
        }else {
            return false;
        }

    }


}
