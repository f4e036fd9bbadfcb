/*
 * Collects and confirms the user's phone number before activation. On creation a background task
 * reads the SIM's line number and formats it in international form. If the field is still empty,
 * the task prefills it, or fills in just a plus sign and country code when formatting fails. The
 * next button and the keyboard's done action both go through handleOnClick. That method checks the
 * network, validates and reformats the typed number, writes it back and builds a confirmation
 * dialog whose positive button starts ActivationActivity with the number as the "phone_number"
 * extra.
 */
package com.mideno.mideno.ui.activities;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.mideno.mideno.R;
import com.mideno.mideno.config.FlurryManager;
import com.mideno.mideno.ui.activities.base.BaseToolbarActivity;
import com.mideno.mideno.ui.dialogs.MaterialDialog;
import com.mideno.mideno.utils.GeneralUtils;
import com.mideno.mideno.utils.phonenumber.PhoneNumberFormatter;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;

public class AuthenticationActivity extends BaseToolbarActivity {

	/**
	 * Assigned in initializeViews, before the prefill task is started, and read by the task's
	 * result handler and by handleOnClick.
	 */
	private EditText mPhoneNumberEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_authentication);

		setupToolbar(getResources().getString(R.string.authentication_activity_title));
		initializeViews();

		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// Runs off the main thread; the line number reported for the SIM is the seed for
				// the prefill and may be absent.
				String simPhoneNumber = ((TelephonyManager) AuthenticationActivity.this.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
				String preparedPhoneNumber;
				try {
					preparedPhoneNumber = PhoneNumberFormatter.getInstance(AuthenticationActivity.this, simPhoneNumber)
							.format(simPhoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
				} catch (Exception e) {
					FlurryManager.log("Phone number autocomplete failed");
					// Fallback prefill when formatting throws: a plus sign followed by the country
					// code the formatter reports, so the user only types the rest.
					preparedPhoneNumber = "+" + PhoneNumberFormatter.getInstance(AuthenticationActivity.this, simPhoneNumber).getCountryCode();
				}
				return preparedPhoneNumber;
			}

			@Override
			protected void onPostExecute(String preparedPhoneNumber) {
				// Prefills only when there is a result, the view exists and the user has not typed
				// anything yet, so text entered while the task ran is never overwritten.
				if (!TextUtils.isEmpty(preparedPhoneNumber) && mPhoneNumberEditText != null && TextUtils.isEmpty(mPhoneNumberEditText.getText())) {
					mPhoneNumberEditText.setText(preparedPhoneNumber);
					try {
						// Puts the cursor at the end. The formatting watcher added in
						// initializeViews can rewrite the text as it is set, so an out-of-range
						// index is caught and only logged.
						mPhoneNumberEditText.setSelection(preparedPhoneNumber.length());
					} catch (IndexOutOfBoundsException iobe) {
						iobe.printStackTrace();
					}
				}
			}
		}.execute();
		FlurryManager.log("View phone number");
	}

	private void initializeViews() {
		TextView privacyTermsLabel = (TextView) this.findViewById(R.id.privacy_terms_label);
		privacyTermsLabel.setMovementMethod(LinkMovementMethod.getInstance());

		final ScrollView scrollView = (ScrollView) findViewById(R.id.authentication_scroll_view);
		mPhoneNumberEditText = (EditText) findViewById(R.id.phone_number);
		// Posting fullScroll defers the scroll until the current layout pass has finished, so it
		// uses the new sizes.
		final ViewTreeObserver.OnGlobalLayoutListener scrollDown = new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				scrollView.post(new Runnable() {
					public void run() {
						scrollView.fullScroll(ScrollView.FOCUS_DOWN);
					}
				});
			}
		};
		mPhoneNumberEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					// While the field has focus, every layout pass, such as the keyboard
					// resizing the window, scrolls to the bottom so the field and the next button
					// stay in view.
					scrollView.getViewTreeObserver().addOnGlobalLayoutListener(scrollDown);
				} else {
					// Removing the listener on blur stops later layout passes from jumping the
					// view to the bottom.
					scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(scrollDown);
				}
			}
		});

		// Reformats the digits as they are typed, which is why the text read back in handleOnClick
		// may contain separators.
		mPhoneNumberEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		mPhoneNumberEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					handleOnClick();
				}
				// Returning false leaves the event unconsumed, so the keyboard's default done
				// handling still runs after the check.
				return false;
			}
		});

		findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleOnClick();
			}
		});
	}

	private void setErrorToPhoneNoEditText() {
		mPhoneNumberEditText.setError(getString(R.string.invalid_phone_number));
	}

	/**
	 * Shared by the next button and the keyboard's done action. With no network it only hides the
	 * keyboard and shows a snackbar. An invalid number or a formatting failure sets an error on
	 * the field and stops there. Otherwise the international form replaces the typed text and
	 * becomes the confirmed number.
	 */
	private void handleOnClick() {
		if (GeneralUtils.isNetworkAvailable(getApplicationContext())) {
			final String typedPhoneNumber = mPhoneNumberEditText.getText().toString();
			if (PhoneNumberFormatter.getInstance(AuthenticationActivity.this, typedPhoneNumber).isValid(typedPhoneNumber)) {
				String preparedPhoneNumber = null;
				try {
					preparedPhoneNumber = PhoneNumberFormatter.getInstance(AuthenticationActivity.this, typedPhoneNumber)
							.format(typedPhoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
				} catch (Exception e) {
					setErrorToPhoneNoEditText();
					return;
				}
				mPhoneNumberEditText.setText(preparedPhoneNumber);
				try {
					mPhoneNumberEditText.setSelection(preparedPhoneNumber.length());
				} catch (IndexOutOfBoundsException iobe) {
					iobe.printStackTrace();
				}
				// A final copy so the dialog's anonymous subclass can capture the formatted
				// number.
				final String finalPhoneNumber = preparedPhoneNumber;

				MaterialDialog dialog = new MaterialDialog(this) {
					@Override
					public void onPositiveButtonClick() {
						Intent activationActivityIntent = new Intent(AuthenticationActivity.this, ActivationActivity.class);
						activationActivityIntent.putExtra("phone_number", finalPhoneNumber);
						// On Lollipop and later the next screen opens with a scene transition that
						// shares the status bar, toolbar, label, input and next button. The
						// navigation bar background is added only when the device reports no
						// permanent menu key. Any exception from building the transition falls
						// back to a plain start.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							if (ViewConfiguration.get(AuthenticationActivity.this).hasPermanentMenuKey()) {
								try {
									AuthenticationActivity.this.startActivity(activationActivityIntent,
											ActivityOptions.makeSceneTransitionAnimation(AuthenticationActivity.this,
													Pair.create(AuthenticationActivity.this.findViewById(android.R.id.statusBarBackground), "android:status:background"),
													Pair.create(AuthenticationActivity.this.findViewById(R.id.toolbar), "toolbar"),
													Pair.create(AuthenticationActivity.this.findViewById(R.id.label), "label"),
													Pair.create(AuthenticationActivity.this.findViewById(R.id.phone_number), "input"),
													Pair.create(AuthenticationActivity.this.findViewById(R.id.next), "next")).toBundle());
								} catch (Exception e) {
									e.printStackTrace();
									AuthenticationActivity.this.startActivity(activationActivityIntent);
								}
							} else {
								try {
									AuthenticationActivity.this.startActivity(activationActivityIntent,
											ActivityOptions.makeSceneTransitionAnimation(AuthenticationActivity.this,
													Pair.create(AuthenticationActivity.this.findViewById(android.R.id.statusBarBackground), "android:status:background"),
													Pair.create(AuthenticationActivity.this.findViewById(android.R.id.navigationBarBackground), "android:navigation:background"),
													Pair.create(AuthenticationActivity.this.findViewById(R.id.toolbar), "toolbar"),
													Pair.create(AuthenticationActivity.this.findViewById(R.id.label), "label"),
													Pair.create(AuthenticationActivity.this.findViewById(R.id.phone_number), "input"),
													Pair.create(AuthenticationActivity.this.findViewById(R.id.next), "next")).toBundle());
								} catch (Exception e) {
									e.printStackTrace();
									AuthenticationActivity.this.startActivity(activationActivityIntent);
								}
							}
						} else {
							AuthenticationActivity.this.startActivity(activationActivityIntent);
						}
					}

					@Override
					public void onNegativeButtonClick() {

					}
				};
				// The title shows the formatted number so the user checks exactly what will be
				// sent on.
				dialog.setTitle(preparedPhoneNumber);
				dialog.setMessage(R.string.authentication_confirm_dialog);
				dialog.setPositiveText(R.string.confirm);
				dialog.setNegativeText(R.string.authentication_button_edit);
				// The dialog cannot be dismissed by back or by touching outside, so the user must
				// pick confirm or edit; edit does nothing and leaves the field open for changes.
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
			} else {
				setErrorToPhoneNoEditText();
			}
		} else {
			// The keyboard is hidden first, then a multi-line snackbar reports the missing
			// connection.
			GeneralUtils.hideKeyboard(this, findViewById(android.R.id.content).getWindowToken());
			SnackbarManager.show(Snackbar.with(this).type(SnackbarType.MULTI_LINE).text(R.string.no_internet_connection_error));
		}
	}
}
