/*
 * Registers a new user from the phone number passed in the intent and the gender chosen on screen.
 * The Done button locks the form, sends a SignUpRequest with the device name, app version and
 * platform, and waits for the backend. On success the returned user is saved to the local
 * database, and its id, coins and token are stored before the main screen opens on a fresh task
 * stack. A local database failure resets registration, and a network error unlocks the form so the
 * user can retry.
 */
package com.mideno.mideno.ui.activities;

import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mideno.mideno.R;
import com.mideno.mideno.config.FlurryManager;
import com.mideno.mideno.model.Gender;
import com.mideno.mideno.model.User;
import com.mideno.mideno.rest.VolleyRequestManager;
import com.mideno.mideno.rest.requests.base.BaseObjectRequest;
import com.mideno.mideno.rest.requests.user.SignUpRequest;
import com.mideno.mideno.storage.nonpersistent.MideNoApplication;
import com.mideno.mideno.storage.persistent.SharedPreferencesManager;
import com.mideno.mideno.ui.activities.base.BaseActivity;
import com.mideno.mideno.utils.GeneralUtils;
import com.mideno.mideno.utils.PurchasedItemsUtils;

public class CreateProfileActivity extends BaseActivity {

    public static final String INTENT_EXTRA_PHONE_NUMBER = "phone_number";
    /**
     * Sent as its enum ordinal, so the backend depends on Gender's declaration order; it changes
     * only through the two gender click listeners.
     */
    private Gender mGender = Gender.FEMALE;

    private View mProgressIndicator;
    private View mDoneButton;
    private ImageView mFemaleImage;
    private ImageView mMaleImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String phoneNumber = getIntent().getStringExtra(INTENT_EXTRA_PHONE_NUMBER);
        // Without a phone number there is nothing to register, so the activity closes at once and
        // none of the view fields are set.
        if (!TextUtils.isEmpty(phoneNumber)) {
            setContentView(R.layout.activity_create_profile);
            mProgressIndicator = findViewById(R.id.progress);
            mDoneButton = findViewById(R.id.done);
            mFemaleImage = (ImageView) findViewById(R.id.female_image);
            mMaleImage = (ImageView) findViewById(R.id.male_image);
            mDoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sign up
                    disableScreen();
                    // Falls back to an empty id when the lookup throws, so the device name is then
                    // the model followed by "_" alone.
                    String uniqueDeviceId = "";
                    try {
                        uniqueDeviceId = Settings.Secure.getString(getContentResolver(),
                                Settings.Secure.ANDROID_ID);
                    } catch (Exception e) {
                        //do nothing
                    }
                    // The device name is built as Build.MODEL + "_" + ANDROID_ID.
                    VolleyRequestManager.getRequestQueue().add(new SignUpRequest(phoneNumber,
                            mGender.ordinal(), Build.MODEL + "_" + uniqueDeviceId,
                            GeneralUtils.getAppVersionName(CreateProfileActivity.this),
                            GeneralUtils.getPlatform(), new Response.Listener<User>() {
                        @Override
                        public void onResponse(User response) {
                            boolean success = true;
                            // The user is saved to the local database first, and login state is
                            // stored only if that write succeeds.
                            try {
                                MideNoApplication.sDatabaseManager.insertOrUpdateUser(response,
                                        true);
                            } catch (SQLiteException ex) {
                                success = false;
                                ex.printStackTrace();
                            }
                            if (success) {
                                FlurryManager.log("Login create user");
                                // Flurry gets 1 for male and 0 for any other gender value.
                                FlurryManager.setGender(mGender.equals(Gender.MALE) ? (byte)1 : (byte)0);
                                //Storing the logged in user's uid - needed to check equality
                                // while populating views with User data.
                                SharedPreferencesManager
                                        .getInstance(CreateProfileActivity.this)
                                        .storeLoggedInUserId(response.getId());
                                SharedPreferencesManager
                                        .getInstance(CreateProfileActivity.this)
                                        .setUserCoins(response.getCoins());
                                // The token is set both in the running application and in
                                // preferences, so requests made now and after a restart are both
                                // authorized.
                                MideNoApplication.updateToken(response.getToken());
                                SharedPreferencesManager.getInstance(CreateProfileActivity.this)
                                        .storeUserToken(response.getToken());
                                // Runs after the token is in place.
                                PurchasedItemsUtils.getAndSavePurchasedItems();
                                Intent nextIntent = new Intent(CreateProfileActivity.this,
                                        ContainerActivity.class);
                                // addNextIntentWithParentStack builds the back stack from
                                // ContainerActivity's declared parents, so Back never returns to
                                // this sign-up form.
                                TaskStackBuilder.create(CreateProfileActivity.this)
                                        .addNextIntentWithParentStack(nextIntent)
                                        .startActivities();
                            } else {
                                // Called with true when the user record cannot be saved locally.
                                GeneralUtils.resetRegistration(CreateProfileActivity.this,
                                        true);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            BaseObjectRequest.handleVolleyError(CreateProfileActivity.this,
                                    error);
                            // The form is unlocked only on a network error; a successful response
                            // leaves it disabled while the next screen opens.
                            enableScreen();
                        }
                    }));
                }
            });

            // Each listener is attached to both the image and the label of one gender, so tapping
            // either sets mGender and swaps the selected and disabled drawables.
            View.OnClickListener femaleClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mFemaleImage.setImageResource(R.drawable.img_girl_selected);
                    mMaleImage.setImageResource(R.drawable.img_boy_disabled);
                    mGender = Gender.FEMALE;
                    findViewById(R.id.male_indicator).setVisibility(View.GONE);
                    findViewById(R.id.female_indicator).setVisibility(View.VISIBLE);
                }
            };

            View.OnClickListener maleClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mFemaleImage.setImageResource(R.drawable.img_girl_disabled);
                    mMaleImage.setImageResource(R.drawable.img_boy_selected);
                    mGender = Gender.MALE;
                    findViewById(R.id.male_indicator).setVisibility(View.VISIBLE);
                    findViewById(R.id.female_indicator).setVisibility(View.GONE);
                }
            };

            mFemaleImage.setOnClickListener(femaleClick);
            mMaleImage.setOnClickListener(maleClick);
            findViewById(R.id.female_text).setOnClickListener(femaleClick);
            findViewById(R.id.male_text).setOnClickListener(maleClick);
        } else {
            finish();
        }
        FlurryManager.log("View gender");
    }

    /**
     * Undoes disableScreen; called only after a failed sign-up request.
     */
    private void enableScreen() {
        mProgressIndicator.setVisibility(View.GONE);
        mDoneButton.setVisibility(View.VISIBLE);
        mDoneButton.setEnabled(true);
        mFemaleImage.setClickable(true);
        mMaleImage.setClickable(true);
    }

    /**
     * Hides and disables Done so a second sign-up cannot be sent while one is pending, and blocks
     * taps on the gender images.
     */
    private void disableScreen() {
        mDoneButton.setVisibility(View.GONE);
        mProgressIndicator.setVisibility(View.VISIBLE);
        mDoneButton.setEnabled(false);
        mFemaleImage.setClickable(false);
        mMaleImage.setClickable(false);
    }

}
