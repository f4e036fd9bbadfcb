/*
 * Runs the profile screen: a pager of cloth-category shop tabs, with an action bar showing the
 * user's coins and a cart badge. The tabs report cart and coin changes through a transaction
 * listener, and a local broadcast refreshes the badge and shows a purchase snackbar. Pressing back
 * first looks for paid clothes on the avatar that are not yet purchased and offers to buy or
 * discard them. Otherwise a background task saves a changed outfit or skin color, uploads it with
 * a screenshot, and then messages every stored friend. onResume relies on the views that
 * initializeViews looks up from onActivityCreated.
 */
package com.mideno.mideno.ui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mideno.mideno.R;
import com.mideno.mideno.config.FlurryManager;
import com.mideno.mideno.model.Cloth;
import com.mideno.mideno.model.ClothCategory;
import com.mideno.mideno.model.Message;
import com.mideno.mideno.model.SkinColor;
import com.mideno.mideno.model.User;
import com.mideno.mideno.rest.VolleyRequestManager;
import com.mideno.mideno.rest.requests.base.BaseObjectRequest;
import com.mideno.mideno.rest.requests.user.UpdateUserRequest;
import com.mideno.mideno.storage.nonpersistent.MideNoApplication;
import com.mideno.mideno.storage.persistent.SharedPreferencesManager;
import com.mideno.mideno.ui.activities.CartActivity;
import com.mideno.mideno.ui.activities.CoinBuyingActivity;
import com.mideno.mideno.ui.activities.ContainerActivity;
import com.mideno.mideno.ui.adapters.pager.ProfilePagerAdapter;
import com.mideno.mideno.ui.dialogs.MaterialDialog;
import com.mideno.mideno.ui.interfaces.AnimationHandler;
import com.mideno.mideno.ui.listeners.OnAnimConfigChangedListener;
import com.mideno.mideno.ui.listeners.OnAnimationLayoutChangedListener;
import com.mideno.mideno.ui.listeners.OnBackPressedListener;
import com.mideno.mideno.ui.listeners.OnTransactionListener;
import com.mideno.mideno.ui.views.ClothCategoryTabStrip;
import com.mideno.mideno.utils.ListUtils;
import com.mideno.mideno.utils.OnScreenshotCreatedListener;
import com.mideno.mideno.utils.SetDefaultMimeClothesToAnimationPartner;
import com.mideno.mideno.utils.manager.GcmManager;
import com.mideno.mideno.utils.manager.PubNubManager;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.pubnub.api.Callback;
import com.pubnub.api.PubnubError;

import java.util.ArrayList;
import java.util.List;

public class ProfileFragment extends AnimationContainerFragment implements OnBackPressedListener
{
	private ViewPager mViewPager;

	private TextView mCartSizeText;

	private RelativeLayout mCartItem;

	private TextView mUserCoinsText;

	private ProfilePagerAdapter mProfilePagerAdapter;

	/**
	 * Categories for the current user's gender, in page order; onPageSelected indexes this list by
	 * pager position.
	 */
	private List<ClothCategory> mClothCategories;

	public static ProfileFragment newInstance()
	{
		return new ProfileFragment();
	}

	// region LifeCycle methods
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Needed so onCreateOptionsMenu is called, and there it clears the menu so only the custom
		// action bar view remains.
		setHasOptionsMenu(true);

		FlurryManager.log("View Profile");
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_profile, container, false);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		final FragmentManager fragmentManager = getFragmentManager();

		// Any ShopFragment already in this fragment manager is removed, each with its own
		// committed transaction; the pager's tabs live in the child fragment manager and are not
		// touched here.
		for (Fragment fragment : fragmentManager.getFragments())
		{
			if (fragment instanceof ShopFragment)
			{
				fragmentManager.beginTransaction().remove(fragment).commit();
			}
		}
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		final View root = getView();

		if (root != null)
		{
			initializeViews(root);
		}

		// Registered once the views exist and unregistered only in onDestroy, so broadcasts can
		// still arrive while paused; onReceive checks its views for null.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver,
				new IntentFilter("intent-filter-buy-coins"));
	}

	@Override
	public void onDestroy()
	{
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);

		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The back listener is cleared while another screen is on top and set again in onResume.
		if (getActivity() != null)
		{
			((ContainerActivity) getActivity()).setBackPressedListener(null);
			// The cart is written to preferences off the main thread on every pause. The context
			// is taken now, because the fragment may be detached before the thread runs.
			final Context context = getActivity().getApplicationContext();
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					SharedPreferencesManager.getInstance(context).storeCartItems(MideNoApplication.sDataManager.getCartList());
				}
			}).start();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		((ContainerActivity) getActivity()).setBackPressedListener(this);

		// A negative stored count hides the counter, while zero shows "0".
		int userCoins = SharedPreferencesManager.getInstance(getActivity()).getUserCoins();

		if (userCoins >= 0)
		{
			mUserCoinsText.setText(Integer.toString(userCoins));
			mUserCoinsText.setVisibility(View.VISIBLE);
		}
		else
		{
			mUserCoinsText.setVisibility(View.GONE);
		}

		setCartBadgeNumber();

		// The cart icon only shows while the cart holds at least one item.
		mCartItem.setVisibility(MideNoApplication.sDataManager.getCartList().size() == 0 ? View.GONE : View.VISIBLE);
	}

	// endregion

	private void setCartBadgeNumber()
	{
		final int cartSize = MideNoApplication.sDataManager.getCartList().size();
		// Counts above 99 show a fixed string resource: 99 items shows "99", 100 shows the
		// resource text.
		mCartSizeText.setText(cartSize > 99 ? getString(R.string.cart_has_more_than_99)
				: String.valueOf(cartSize));
	}

	private void initializeViews(@NonNull final View root)
	{
		mViewPager = (ViewPager) root.findViewById(R.id.shop_view_pager);

		// Inflated with no parent; its layout params are supplied when it is installed as the
		// action bar custom view.
		View actionBarCustomView = getActivity().getLayoutInflater().inflate(
				R.layout.layout_actionbar_profile, null);

		mUserCoinsText = (TextView) actionBarCustomView.findViewById(R.id.coin_count_text);

		mCartSizeText = (TextView) actionBarCustomView.findViewById(R.id.checkout_count_text);
		// Called right after the badge text is looked up, since setCartBadgeNumber writes to it.
		setCartBadgeNumber();
		mCartItem = (RelativeLayout) actionBarCustomView.findViewById(R.id.checkout_click);

		mClothCategories = MideNoApplication.sDatabaseManager.getClothCategoriesByGender(
				getCurrentUser().getGenderIndex());
		
		if (!ListUtils.isEmpty(mClothCategories)){
			// Keeps every tab page alive, so with 5 categories all 5 shop pages stay created while
			// switching. An empty or null list leaves the default limit.
			mViewPager.setOffscreenPageLimit(mClothCategories.size());
		}

		// The adapter's pages call back here when a tab changes the cart or the coin balance, so
		// the action bar stays in step.
		mProfilePagerAdapter = new ProfilePagerAdapter(getChildFragmentManager(), mClothCategories,
				new OnTransactionListener()
				{
					@Override
					public void onCartBadgeChanged()
					{
						setCartBadgeNumber();
						mCartItem.setVisibility(MideNoApplication.sDataManager.getCartList().size() == 0 ? View.GONE : View.VISIBLE);
					}

					@Override
					public void onCoinsChanged()
					{
						// Coins are reread from preferences rather than passed in the callback.
						int userCoins = SharedPreferencesManager.getInstance(getActivity()).getUserCoins();

						if (userCoins >= 0)
						{
							mUserCoinsText.setText(Integer.toString(userCoins));
						}
						else
						{
							mUserCoinsText.setVisibility(View.GONE);
						}
					}
				});
		mViewPager.setAdapter(mProfilePagerAdapter);

		ClothCategoryTabStrip shopTabStrip = (ClothCategoryTabStrip) root.findViewById(R.id.shop_tab_strip);
		shopTabStrip.setViewPager(mViewPager);
		shopTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			@Override
			public void onPageSelected(int position)
			{
				// The selected position maps to a category by index, and the adapter finds the
				// page by category name; it returns null if that page has no fragment yet.
				ShopFragment shopFragment = mProfilePagerAdapter.getShopFragment(mClothCategories.get(position).getName());
				if (shopFragment != null)
				{
					shopFragment.updateOwnClothsTile();
				}
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
			}
		});

		((AnimationHandler) getActivity()).setSoundState();

		mCartItem.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent cartActivity = new Intent(getActivity(), CartActivity.class);
				cartActivity.putExtra("USER", getCurrentUser());
				startActivity(cartActivity);
			}
		});

		mCartItem.setVisibility(MideNoApplication.sDataManager.getCartList().size() == 0 ? View.GONE : View.VISIBLE);

		actionBarCustomView.findViewById(R.id.coins_click).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Guards against starting an activity once the fragment is detached.
				if (isAdded())
				{
					startActivity(new Intent(getActivity(), CoinBuyingActivity.class));
				}
			}
		});

		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null)
		{
			// END gravity places the custom view at the trailing edge of the action bar.
			android.support.v7.app.ActionBar.LayoutParams p = new android.support.v7.app.ActionBar.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END);
			actionBar.setCustomView(actionBarCustomView, p);
		}

		// Runs on the thread pool with the current user and the activity as parameters.
		new SetDefaultMimeClothesToAnimationPartner().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getCurrentUser(), getActivity());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Removes any menu items so this screen shows only its custom action bar view.
		menu.clear();
	}

	@Override
	public String getTitle()
	{
		return getString(R.string.activity_title_profile);
	}

	@Override
	public OnAnimationLayoutChangedListener.LayoutType getLayoutType()
	{
		return OnAnimationLayoutChangedListener.LayoutType.TOP_LAYOUT;
	}

	@Override
	public OnAnimConfigChangedListener.AnimationType getAnimationType()
	{
		return OnAnimConfigChangedListener.AnimationType.SINGLE_CHARACTER;
	}

	@Override
	public int getActionBarStyle()
	{
		return HOME_AS_BACK;
	}

	@Override
	public boolean canGoToProfileFragment()
	{
		return false;
	}

	@Override
	public boolean getCustomActionbarEnabled()
	{
		return true;
	}

	@Override
	public int getSoftInputMode()
	{
		return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
	}

	@Override
	public boolean isSaveAvatarEnabled()
	{
		return false;
	}

	@Override
	public void onBackPressed()
	{
		if (getActivity() != null)
		{
			// Gathers clothes on the avatar that cost coins and are not marked purchased. Each one
			// is checked again against the database by id, and only items the database also lists
			// as unpurchased are kept. For example, a 30-coin item unpurchased in both places is
			// listed, and a free item never is.
			final List<Cloth> clothesFromLayer = ((AnimationHandler) getActivity()).getOwnClothes();

			final List<Cloth> clothToRemove = new ArrayList<>();

			if (clothesFromLayer != null)
			{
				for (Cloth cloth : clothesFromLayer)
				{
					if (cloth.getCoins() > 0 && !cloth.isPurchased())
					{
						Cloth clothPurchase = MideNoApplication.sDatabaseManager.getClothByIdFileName(String.valueOf(cloth.getId()), false);
						if (clothPurchase != null && !clothPurchase.isPurchased())
						{
							clothToRemove.add(cloth);
						}
					}
				}
			}

			// With any unpaid items the screen stays open, and the dialog decides what happens
			// next.
			if (!ListUtils.isEmpty(clothToRemove))
			{
				MaterialDialog dialog = new MaterialDialog(getActivity())
				{
					@Override
					public void onPositiveButtonClick()
					{
						// Buy puts every unpaid item in the cart and opens the cart. The back
						// listener stays set, so a later back press runs this check again.
						for (Cloth cloth : clothToRemove)
						{
							MideNoApplication.sDataManager.addItemToCart(cloth);
						}

						Intent cartActivity = new Intent(getActivity(), CartActivity.class);
						cartActivity.putExtra("USER", getCurrentUser());
						startActivity(cartActivity);
					}

					@Override
					public void onNegativeButtonClick()
					{
						// Discard takes each unpaid item off the avatar and then clears the
						// pager's selection; the screen stays open.
						for (Cloth cloth : clothToRemove)
						{
							if (getActivity() != null)
							{
								((AnimationHandler) getActivity()).removeOwnCloth(cloth);
							}
						}

						mProfilePagerAdapter.clearSelection();
					}
				};
				dialog.setTitle(getString(R.string.unpurchased_clothes));
				dialog.setMessage(getString(R.string.items_not_purchased));
				dialog.setPositiveText(getString(R.string.buy));
				dialog.setNegativeText(getString(R.string.discard));
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
			else
			{
				// The outfit is saved in the background, and the listener is cleared before the
				// activity's own back handling runs, since this fragment is leaving.
				new NotifyClothChangedTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getCurrentUser());

				if (getActivity() != null)
				{
					((ContainerActivity) getActivity()).setBackPressedListener(null);
					getActivity().onBackPressed();
				}
			}
		}
	}
	

	private BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (mCartItem != null)
			{
				mCartItem.setVisibility(MideNoApplication.sDataManager.getCartList().size() == 0 ? View.GONE : View.VISIBLE);
				if (mCartSizeText != null)
				{
					setCartBadgeNumber();
				}
			}

			// Both extras default to 0, so the snackbar only shows for a real purchase; for
			// example 3 pieces for 120 coins are formatted into the success string.
			int pieces = intent.getIntExtra("PURCHASED_ITEMS_PIECES", 0);
			int coins = intent.getIntExtra("COINS_SUM", 0);

			if (pieces > 0 && coins > 0)
			{
				Snackbar snackbar = Snackbar.with(ProfileFragment.this.getActivity())
						.type(SnackbarType.MULTI_LINE)
						.text(getString(R.string.purchase_items_success, pieces, coins));

				SnackbarManager.show(snackbar);
			}
		}
	};

	private class NotifyClothChangedTask extends AsyncTask<User, Void, Void>
	{
		@Override
		protected Void doInBackground(User... params)
		{
			// Read on the worker thread; a null activity means the fragment is detached, and then
			// nothing is saved or sent.
			final Activity activity = getActivity();

			if (params.length != 0)
			{
				if (activity != null)
				{
					List<Cloth> clothesFromLayer = ((AnimationHandler) activity).getOwnClothes();
					final SkinColor skinColorFromLayer = ((AnimationHandler) activity).getSkinColor();
					((AnimationHandler) activity).clearAnimationQueue();

					final List<Cloth> clothes = clothesFromLayer;

					final String registrationId = GcmManager.getInstance(activity).getRegistrationId(activity);

					List<Cloth> actualUserClothes = params[0].getUserClothes();

					// Saves only when the layer has a skin color and something changed: the user
					// has no stored clothes, the skin differs, or the clothes differ. Stored [A,B]
					// against layer [B,A] have the same size and contain each other, so nothing is
					// sent. Layer [A] against stored [A,B] differs in size and is saved.
					if (skinColorFromLayer != null
							&& (ListUtils.isEmpty(actualUserClothes)
							|| !skinColorFromLayer.equals(params[0].getSkinColor())
							|| (clothes != null
							&& (actualUserClothes.size() != clothes.size()
							|| !clothes.containsAll(actualUserClothes)
							|| !actualUserClothes.containsAll(clothes)))))
					{
						params[0].setSkinColor(skinColorFromLayer);
						params[0].setUserClothes(clothes);

						try
						{
							// A failed local save is printed and ignored; the upload still goes
							// ahead.
							MideNoApplication.sDatabaseManager.insertOrUpdateUser(params[0], true);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}

						((AnimationHandler) activity).createScreenshot(new OnScreenshotCreatedListener()
						{
							@Override
							public void onScreenshotCreated(Bitmap screenshotBitmap)
							{
							}

							@Override
							public void onScreenshotCreated(byte[] screenshotBuffer)
							{
								// Sends the layer's clothes, the skin color id, the screenshot as
								// unwrapped Base64 (or null when there is none) and the
								// registration id read earlier.
								VolleyRequestManager.getRequestQueue().add(new UpdateUserRequest(clothes, null, null,
										params[0].getSkinColor().getId(),
										screenshotBuffer == null ? null : Base64.encodeToString(screenshotBuffer, Base64.NO_WRAP),
										registrationId, new Response.Listener<User>()
										{
											@Override
											public void onResponse(User response)
											{
												// Friends are told only after the server accepts the
												// update.
												sendClothChangeSpecialMessage(params[0]);
											}
										}, new Response.ErrorListener()
										{
											@Override
											public void onErrorResponse(VolleyError error)
											{
												if (activity != null)
												{
													// Errors go to the shared Volley error handler,
													// using the activity captured when the task started.
													BaseObjectRequest.handleVolleyError(activity, error);
												}
											}
										}));
							}
						});
					}
				}
			}

			return null;
		}

		private void sendClothChangeSpecialMessage(User user)
		{
			// One message object serves all friends. Publisher and timestamp are set once, and the
			// friend and channel fields are overwritten before each send.
			final Message msg = new Message();
			msg.setPublisherId(user.getId());
			msg.setTimeStamp(System.currentTimeMillis());

			// A fixed special text rather than chat content.
			msg.setText("<6283#36NhIj091Nm!>1002<6283#36NhIj091Nm!>");

			// A null user list sends nothing.
			List<User> users = MideNoApplication.sDatabaseManager.getUsers();
			if (users != null)
			{
				for (User friend : users)
				{
					msg.setFriendId(friend.getId());
					msg.setToChannelId(friend.getChannelName());

					PubNubManager.getInstance().sendSpecialMessage(msg, false, new Callback()
					{
						public void errorCallback(String channel, PubnubError error)
						{
							// Send failures are only printed and never retried.
							System.err.println(error.toString());
						}
					});
				}
			}
		}
	}
}
