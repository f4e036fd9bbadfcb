/*
 * Shows the shop cart held in MideNoApplication.sDataManager and buys its items. mTotalCost tracks
 * the coin sum of the cart as items are swiped away, cleared or restored by undo. mRemovedItems
 * collects every item taken out so it can be reported to the shop screen. Buying sends the Action
 * and Cloth ids in a PurchaseItemsRequest. On success the items are marked purchased and saved,
 * the server's balance is stored and a local broadcast lists the bought ids before the cart is
 * emptied and the screen closes. Each pause saves the cart and broadcasts the removed items.
 */
package com.mideno.mideno.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mideno.mideno.R;
import com.mideno.mideno.config.FlurryManager;
import com.mideno.mideno.model.Action;
import com.mideno.mideno.model.Cloth;
import com.mideno.mideno.model.base.ShopItem;
import com.mideno.mideno.rest.VolleyRequestManager;
import com.mideno.mideno.rest.requests.base.BaseObjectRequest;
import com.mideno.mideno.rest.requests.transaction.PurchaseItemsRequest;
import com.mideno.mideno.storage.nonpersistent.MideNoApplication;
import com.mideno.mideno.storage.persistent.SharedPreferencesManager;
import com.mideno.mideno.ui.activities.base.BaseSwipeRefreshActionBarActivity;
import com.mideno.mideno.ui.adapters.recycler.CartRecyclerAdapter;
import com.mideno.mideno.ui.decorators.DividerDecorator;
import com.mideno.mideno.ui.dialogs.MaterialDialog;
import com.mideno.mideno.ui.listeners.SwipeDismissRecyclerViewTouchListener;
import com.mideno.mideno.utils.ListUtils;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.nispok.snackbar.listeners.ActionClickListener;

import java.util.ArrayList;
import java.util.List;

public class CartActivity extends BaseSwipeRefreshActionBarActivity {

	/**
	 * Action of the local broadcast sent by sendBroadcastToShopFragment; the following constants
	 * name its extras.
	 */
	public static final String INTENT_FILTER_BUY_COINS = "intent-filter-buy-coins";
	public static final String INTENT_EXTRA_PURCHASED_LIST = "PURCHASED_ITEMS";
	public static final String INTENT_EXTRA_REMOVED_ITEMS = "REMOVED_ITEMS";
	public static final String INTENT_EXTRA_USER = "USER";
	public static final String INTENT_EXTRA_PIECES = "PURCHASED_ITEMS_PIECES";
	public static final String INTENT_EXTRA_COINS_SUM = "COINS_SUM";

	/**
	 * Coin sum of the items currently in the cart; every removal, clear and undo adjusts it and
	 * rewrites the total view.
	 */
	private int mTotalCost = 0;
	/**
	 * Items taken out of the cart on this screen, sent in each broadcast; an undo takes them back
	 * out of this list.
	 */
	private List<ShopItem> mRemovedItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the layout cannot be inflated the screen closes at once, and the return keeps later
		// steps from touching missing views.
		try {
			setContentView(R.layout.activity_cart);
		} catch (RuntimeException rex) {
			rex.printStackTrace();
			finish();
			return;
		}

		// Starting total, e.g. items of 10 and 25 coins give 35.
		for (ShopItem item : MideNoApplication.sDataManager.getCartList()) {
			mTotalCost += item.getCoins();
		}
		mRemovedItems = new ArrayList<>();
		initializeViews();
		FlurryManager.log("View cart");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Persists the cart as it stands. A null list means no purchase extras are added and the
		// -1 is not sent, so the broadcast carries only removed items, if any.
		SharedPreferencesManager.getInstance(this).storeCartItems(MideNoApplication.sDataManager.getCartList());
		sendBroadcastToShopFragment(null, -1);
	}

	private void initializeViews() {
		final TextView totalCostView = (TextView) findViewById(R.id.total_cost_coins);
		totalCostView.setText(String.valueOf(mTotalCost));
		final ImageView placeholderImageView = (ImageView) findViewById(R.id.cart_placeholder);
		final View buyLayout = findViewById(R.id.buy_layout);

		// The swipe container serves only as a progress indicator while buying; the pull gesture
		// is disabled and doRefresh does nothing.
		setRefreshLayout(R.id.swipe_container);
		setEnabled(false);

		// The balance shown is read once here. A negative value means the balance is unknown, so it
		// is hidden.
		final int userCoins = SharedPreferencesManager.getInstance(this).getUserCoins();

		TextView myCoinsTextView = (TextView) findViewById(R.id.cart_balance_coins);
		if (userCoins >= 0) {
			myCoinsTextView.setText(Integer.toString(userCoins));
		} else {
			myCoinsTextView.setVisibility(View.GONE);
		}

		final TextView buyButton = (TextView) findViewById(R.id.cart_buy);
		// Enabled only when the cart has items when the screen opens.
		buyButton.setEnabled(!ListUtils.isEmpty(MideNoApplication.sDataManager.getCartList()));
		final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.cart_list);
		recyclerView.setHasFixedSize(true);
		recyclerView.addItemDecoration(new DividerDecorator(this, true));
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		final CartRecyclerAdapter cartRecyclerAdapter = new CartRecyclerAdapter(MideNoApplication.sDataManager.getCartList());
		recyclerView.setAdapter(cartRecyclerAdapter);

		SwipeDismissRecyclerViewTouchListener swipeDismissTouchListener = new SwipeDismissRecyclerViewTouchListener(
				recyclerView,
				new SwipeDismissRecyclerViewTouchListener.DismissCallbacks() {

					// Shared by every undo snackbar from this callback. Each dismissal sets it to
					// true and an undo clears it, so repeated taps on undo do not insert the item
					// twice.
					private boolean canUndo = true;

					@Override
					public boolean canDismiss(final int position) {
						return true;
					}

					@Override
					public void onDismiss(RecyclerView recyclerView, int[] reverseSortedPositions) {
						// Positions arrive in descending order, so removing one does not shift
						// those still to come; for [3, 1], index 1 still points at the same item
						// after 3 is gone.
						for (final int dismissPosition : reverseSortedPositions) {
							if (dismissPosition < cartRecyclerAdapter.getItemCount()) {
								canUndo = true;
								final ShopItem removedItem = cartRecyclerAdapter.getItemAt(dismissPosition);
								cartRecyclerAdapter.removeItemAt(dismissPosition);
								// The cart list is trimmed at the same index as the adapter only
								// while it is long enough.
								if (MideNoApplication.sDataManager.getCartList().size() > dismissPosition) {
									MideNoApplication.sDataManager.getCartList().remove(dismissPosition);
								}
								buyLayout.setVisibility(ListUtils.isEmpty(MideNoApplication.sDataManager.getCartList()) ? View.GONE : View.VISIBLE);
								placeholderImageView.setVisibility(ListUtils.isEmpty(MideNoApplication.sDataManager.getCartList()) ? View.VISIBLE : View.GONE);

								if (removedItem != null) {
									removedItem.setAddedToCart(false);
									mRemovedItems.add(removedItem);
									// E.g. a total of 35 minus a 10-coin item leaves 25.
									mTotalCost -= removedItem.getCoins();
									totalCostView.setText(String.valueOf(mTotalCost));
									SnackbarManager.show(Snackbar.with(CartActivity.this).actionLabel(getString(R.string.undo).toUpperCase())
											.actionListener(new ActionClickListener() {
												@Override
												public void onActionClicked(Snackbar snackbar) {
													if (canUndo) {
														canUndo = false;
														removedItem.setAddedToCart(true);
														// Undo reinserts the item at the index it was swiped
														// from, adds its coins back and restores the
														// empty-cart visibility.
														MideNoApplication.sDataManager.getCartList().add(dismissPosition, removedItem);
														mRemovedItems.remove(removedItem);
														cartRecyclerAdapter.addItemTo(dismissPosition, removedItem);

														mTotalCost += removedItem.getCoins();
														totalCostView.setText(String.valueOf(mTotalCost));
														buyLayout.setVisibility(ListUtils.isEmpty(MideNoApplication.sDataManager.getCartList()) ? View.GONE : View.VISIBLE);
														placeholderImageView.setVisibility(ListUtils.isEmpty(MideNoApplication.sDataManager.getCartList()) ? View.VISIBLE : View.GONE);
													}
												}
											}).type(SnackbarType.MULTI_LINE).text(getString(R.string.item_deleted)));
								}
							}
							// Refreshes the whole list once per position, including positions
							// skipped above.
							cartRecyclerAdapter.notifyDataSetChanged();
						}
					}
				});

		recyclerView.setOnTouchListener(swipeDismissTouchListener);
		recyclerView.setOnScrollListener(swipeDismissTouchListener.makeScrollListener());

		findViewById(R.id.cart_clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing zeroes the total, and the undo below rebuilds it by summing the
				// restored items; for items of 10 and 25 it returns to 35.
				mTotalCost = 0;
				totalCostView.setText(String.valueOf(mTotalCost));
				cartRecyclerAdapter.clear();
				mRemovedItems.addAll(MideNoApplication.sDataManager.getCartList());
				// A separate copy is needed because the cart list itself is emptied next, and the
				// undo restores from this copy.
				final List<ShopItem> removedItems = new ArrayList<>();
				removedItems.addAll(MideNoApplication.sDataManager.getCartList());
				MideNoApplication.sDataManager.getCartList().clear();
				buyLayout.setVisibility(View.GONE);
				placeholderImageView.setVisibility(View.VISIBLE);
				SnackbarManager.show(Snackbar.with(CartActivity.this).actionLabel(getString(R.string.undo).toUpperCase())
						.actionListener(new ActionClickListener() {
							@Override
							public void onActionClicked(Snackbar snackbar) {
								MideNoApplication.sDataManager.getCartList().addAll(removedItems);
								cartRecyclerAdapter.adapterDataChanged(removedItems);
								for (ShopItem item : removedItems) {
									mTotalCost += item.getCoins();
								}
								mRemovedItems.removeAll(removedItems);
								totalCostView.setText(String.valueOf(mTotalCost));
								buyLayout.setVisibility(ListUtils.isEmpty(MideNoApplication.sDataManager.getCartList()) ? View.GONE : View.VISIBLE);
								placeholderImageView.setVisibility(ListUtils.isEmpty(MideNoApplication.sDataManager.getCartList()) ? View.VISIBLE : View.GONE);
							}
						}).type(SnackbarType.MULTI_LINE).text(getString(R.string.cartlist_cleared)));
			}
		});

		buyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Buys only if the total fits within the stored balance, read again on each tap so
				// coins bought meanwhile count. For example, a total of 50 against 40 coins opens
				// the not-enough-coins dialog. A negative stored balance fails this check for any
				// total of zero or more.
				if (mTotalCost <= SharedPreferencesManager.getInstance(CartActivity.this).getUserCoins()) {
					// Shows progress and disables the button so a second tap cannot send another
					// purchase while one is pending.
					setRefreshing(true);
					buyButton.setEnabled(false);
					new Thread(new Runnable() {
						@Override
						public void run() {
							List<Integer> userPurchasedActions = new ArrayList<>();
							List<Integer> userPurchasedClothes = new ArrayList<>();
							int coinsSum = 0;
							// The charged sum is recomputed from the cart rather than taken from
							// mTotalCost. Items that are neither Action nor Cloth add coins but no
							// id.
							for (ShopItem item : MideNoApplication.sDataManager.getCartList()) {
								coinsSum += item.getCoins();
								if (item instanceof Action) {
									userPurchasedActions.add(item.getId());
								} else if (item instanceof Cloth) {
									userPurchasedClothes.add(item.getId());
								}
							}

							// Nothing is requested when the cart holds no Action or Cloth.
							if (ListUtils.isEmpty(userPurchasedActions) && ListUtils.isEmpty(userPurchasedClothes)) {
								return;
							}

							final int finalCoinsSum = coinsSum;

							VolleyRequestManager.getRequestQueue().add(new PurchaseItemsRequest(userPurchasedActions, userPurchasedClothes, new Response.Listener<Integer>() {
								@Override
								public void onResponse(Integer newCoins) {
									//Set items purchased and update in db
									for (ShopItem item : MideNoApplication.sDataManager.getCartList()) {
										if (item instanceof Action) {
											item.setPurchased(true);
											item.setClickedForBuy(false);
											MideNoApplication.updateAction((Action) item);
											MideNoApplication.sDatabaseManager.insertOrUpdateAction((Action) item);
										} else if (item instanceof Cloth) {
											item.setPurchased(true);
											MideNoApplication.sDatabaseManager.insertOrUpdateCloth((Cloth) item);
										}
									}
									// Stores the balance returned by the server.
									SharedPreferencesManager.getInstance(CartActivity.this).setUserCoins(newCoins);
									mTotalCost = 0;
									cartRecyclerAdapter.clear();
									// Broadcast before the cart is cleared so the purchased ids
									// and piece count still come from the full list.
									sendBroadcastToShopFragment(MideNoApplication.sDataManager.getCartList(), finalCoinsSum);
									MideNoApplication.sDataManager.getCartList().clear();
									setRefreshing(false);
									finish();
									FlurryManager.log("Purchase Items");
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									// On failure the cart is left as it was; the button is
									// re-enabled and progress stops so the user can retry.
									BaseObjectRequest.handleVolleyError(CartActivity.this, error);
									buyButton.setEnabled(true);
									buyLayout.setVisibility(ListUtils.isEmpty(MideNoApplication.sDataManager.getCartList()) ? View.GONE : View.VISIBLE);
									placeholderImageView.setVisibility(ListUtils.isEmpty(MideNoApplication.sDataManager.getCartList()) ? View.VISIBLE : View.GONE);
									setRefreshing(false);
								}
							}));
						}
					}).start();
				} else {
					LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.not_enought_coins, null);

					// Balance read again for the dialog; a negative value hides the balance field
					// instead of showing it.
					int currentCoins = SharedPreferencesManager.getInstance(CartActivity.this).getUserCoins();
					if (currentCoins >= 0) {
						((TextView) layout.findViewById(R.id.dialog_not_enough_balance_value)).setText(String.valueOf(currentCoins));
					} else {
						layout.findViewById(R.id.dialog_not_enough_balance_value).setVisibility(View.GONE);
					}

					MaterialDialog dialog = new MaterialDialog(CartActivity.this, layout) {
						@Override
						public void onPositiveButtonClick() {
							// The positive button leads to buying coins; the cart stays as it is.
							CartActivity.this.startActivity(new Intent(CartActivity.this, CoinBuyingActivity.class));
						}

						@Override
						public void onNegativeButtonClick() {

						}
					};
					dialog.setTitle(getString(R.string.not_enought_coins));
					dialog.setMessage(getString(R.string.buy_more));
					dialog.setPositiveText(R.string.buy);
					dialog.setNegativeText(R.string.cancel);
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(true);
				}
			}
		});
	}

	/**
	 * Purchase extras (ids, piece count, coin sum) are added only for a non-empty list, and
	 * removed items only when there are any. The casts rely on both lists being ArrayList
	 * instances, as the ids list and mRemovedItems are created.
	 */
	private void sendBroadcastToShopFragment(List<ShopItem> purchasedItems, Integer coinsSum) {
		Intent intent = new Intent(INTENT_FILTER_BUY_COINS);
		if (!ListUtils.isEmpty(purchasedItems)) {
			List<Integer> purchasedItemsIds = new ArrayList<>();

			for (ShopItem item : purchasedItems) {
				purchasedItemsIds.add(item.getId());
			}
			intent.putIntegerArrayListExtra(INTENT_EXTRA_PURCHASED_LIST, (ArrayList<Integer>) purchasedItemsIds);
			intent.putExtra(INTENT_EXTRA_PIECES, purchasedItems.size());
			intent.putExtra(INTENT_EXTRA_COINS_SUM, coinsSum);
		}

		if (!ListUtils.isEmpty(mRemovedItems)) {
			intent.putParcelableArrayListExtra(INTENT_EXTRA_REMOVED_ITEMS, (ArrayList<? extends Parcelable>) mRemovedItems);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void doRefresh() {
		return;
	}

}
