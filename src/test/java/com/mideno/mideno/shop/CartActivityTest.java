/*
 * Opens CartActivity under Robolectric for a user whose device balance and server balance can
 * differ. Content is synced first so the cart can be filled with the Tuxedo and Dance items from
 * the database. Tests press the buy and clear buttons, answer dialogs, swipe rows and tap the
 * snackbar's undo. They then compare the MideNoServer's balance and purchases, the stored coins,
 * the shared cart list and the INTENT_FILTER_BUY_COINS broadcasts recorded in mBroadcasts. The
 * cart list lives in the data manager and the activity works on it, so tests read it through
 * cart().
 */
package com.mideno.mideno.shop;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.mideno.mideno.R;
import com.mideno.mideno.model.User;
import com.mideno.mideno.model.base.ShopItem;
import com.mideno.mideno.storage.nonpersistent.MideNoApplication;
import com.mideno.mideno.storage.persistent.SharedPreferencesManager;
import com.mideno.mideno.ui.activities.CartActivity;
import com.mideno.mideno.ui.activities.CoinBuyingActivity;
import com.mideno.stubs.server.MideNoServer;
import com.nispok.snackbar.SnackbarManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cart's money and undo rules against the replacement server: the balance check, a balance
 * the server no longer agrees with, and swiping out or clearing items with undo.
 * The cart holds the Tuxedo (cloth 4, 40 coins) and Dance (action 2, 20 coins).
 */
@RunWith(RobolectricTestRunner.class)
public class CartActivityTest {

    private MideNoServer mServer;
    private Application mApp;
    private User mUser;
    private ActivityController<CartActivity> mController;
    /**
     * Every local broadcast on INTENT_FILTER_BUY_COINS, in arrival order. Tests read the newest
     * one, which carries either the purchase details or the removed items.
     */
    private final List<Intent> mBroadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mServer = MideNoServer.start();
        mApp = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mBroadcasts.add(intent);
            }
        }, new IntentFilter(CartActivity.INTENT_FILTER_BUY_COINS));
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * phoneCoins goes to the preferences and serverCoins to the server account, so a test can make
     * them disagree. The two items are looked up after content sync and marked as in the cart
     * before the activity is set up with the user as an extra.
     */
    private CartActivity openCart(int phoneCoins, int serverCoins) throws Exception {
        mUser = ShopSession.signIn(mApp, mServer, 0, serverCoins);
        SharedPreferencesManager.getInstance(mApp).setUserCoins(phoneCoins);
        ShopSession.syncContent(mApp);
        cart().add(MideNoApplication.sDatabaseManager.getClothByIdFileName("4", false));
        cart().add(MideNoApplication.sDatabaseManager.getActionByShortcutName("dance"));
        for (ShopItem item : cart()) {
            item.setAddedToCart(true);
        }
        mController = Robolectric.buildActivity(CartActivity.class,
                new Intent(mApp, CartActivity.class).putExtra(CartActivity.INTENT_EXTRA_USER, mUser)).setup();
        ShopSession.waitFor(() -> true);
        return mController.get();
    }

    private static List<ShopItem> cart() {
        return MideNoApplication.sDataManager.getCartList();
    }

    private static String text(CartActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Advances the main looper one second so the snackbar is showing, then clicks its action
     * button.
     */
    private static void undo() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        SnackbarManager.getCurrentSnackbar().findViewById(com.nispok.snackbar.R.id.sb__action).performClick();
    }

    @Test
    public void buysWhenTheTotalEqualsTheBalance() throws Exception {
        // The total of 40 + 20 = 60 equals the balance, so the purchase goes through and leaves 0
        // coins on both the server and the device.
        CartActivity activity = openCart(60, 60);
        assertEquals("60", text(activity, R.id.total_cost_coins));

        activity.findViewById(R.id.cart_buy).performClick();
        ShopSession.waitFor(activity::isFinishing);

        assertEquals(0, mServer.getCoins(mUser.getId()));
        assertTrue(mServer.getPurchasedClothes(mUser.getId()).contains(4));
        assertTrue(mServer.getPurchasedActions(mUser.getId()).contains(2));
        assertEquals(0, SharedPreferencesManager.getInstance(mApp).getUserCoins());
        assertTrue(MideNoApplication.sDatabaseManager.getClothByIdFileName("4", false).isPurchased());
        assertTrue(cart().isEmpty());
        Intent bought = mBroadcasts.get(mBroadcasts.size() - 1);
        // The purchased ids come in cart order, cloth 4 then action 2, together with 2 pieces and
        // the 60-coin sum.
        assertEquals(Arrays.asList(4, 2), bought.getIntegerArrayListExtra(CartActivity.INTENT_EXTRA_PURCHASED_LIST));
        assertEquals(2, bought.getIntExtra(CartActivity.INTENT_EXTRA_PIECES, 0));
        assertEquals(60, bought.getIntExtra(CartActivity.INTENT_EXTRA_COINS_SUM, 0));
    }

    @Test
    public void oneCoinShortOffersTheCoinStoreAndBuysNothing() throws Exception {
        // 59 is one coin short of 60. The buy click opens the not-enough-balance dialog showing
        // 59, its right action starts CoinBuyingActivity, and the cart and server stay untouched.
        CartActivity activity = openCart(59, 59);

        activity.findViewById(R.id.cart_buy).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("59", ((TextView) dialog.findViewById(R.id.dialog_not_enough_balance_value)).getText().toString());
        dialog.findViewById(R.id.dialog_action_right).performClick();

        assertEquals(CoinBuyingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(59, mServer.getCoins(mUser.getId()));
        assertTrue(mServer.getPurchasedClothes(mUser.getId()).isEmpty());
        assertEquals(2, cart().size());
    }

    @Test
    public void coinsBoughtFromTheDialogPayForTheCart() throws Exception {
        CartActivity activity = openCart(59, 59);
        activity.findViewById(R.id.cart_buy).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_action_right).performClick();

        // What the coin store leaves behind after a purchase of 100 coins.
        mServer.setCoins(mUser.getId(), 159);
        SharedPreferencesManager.getInstance(mApp).setUserCoins(159);
        // Pauses and resumes, as when the coin store closes and the cart shows again.
        mController.pause().resume();

        activity.findViewById(R.id.cart_buy).performClick();
        ShopSession.waitFor(activity::isFinishing);
        assertEquals(99, mServer.getCoins(mUser.getId()));
        assertEquals(99, SharedPreferencesManager.getInstance(mApp).getUserCoins());
    }

    @Test
    public void aBalanceTheServerRefusesKeepsTheCart() throws Exception {
        // The device claims 100 but the server holds only 30, less than the 60 total. The buy
        // button disables while the request runs and re-enables after the refusal, with nothing
        // changed on either side.
        CartActivity activity = openCart(100, 30);
        View buy = activity.findViewById(R.id.cart_buy);

        buy.performClick();
        assertFalse(buy.isEnabled());
        ShopSession.waitFor(buy::isEnabled);

        assertFalse(activity.isFinishing());
        assertEquals(2, cart().size());
        assertEquals(30, mServer.getCoins(mUser.getId()));
        assertEquals(100, SharedPreferencesManager.getInstance(mApp).getUserCoins());
    }

    @Test
    public void swipedOutItemComesBackOnceOnUndoAndOtherwiseGoesBackToTheShop() throws Exception {
        CartActivity activity = openCart(100, 100);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.cart_list);
        ShopItem tuxedo = cart().get(0);
        ShopItem dance = cart().get(1);

        // Swiping row 0 removes the Tuxedo, leaving Dance and a total of 20, and shows the
        // item-deleted snackbar.
        swipe(list, 0);
        assertEquals(Arrays.asList(dance), cart());
        assertEquals("20", text(activity, R.id.total_cost_coins));
        assertEquals(activity.getString(R.string.item_deleted), SnackbarManager.getCurrentSnackbar().getText().toString());

        // Undo is tapped twice, but the Tuxedo must come back only once, at its old position,
        // marked as in the cart and with the total back at 60.
        undo();
        undo();
        assertEquals(Arrays.asList(tuxedo, dance), cart());
        assertTrue(tuxedo.isAddedToCart());
        assertEquals("60", text(activity, R.id.total_cost_coins));
        assertEquals(2, list.getAdapter().getItemCount());

        // Swipes Dance out without undo and pauses the activity. The newest broadcast must then
        // list Dance as removed and no longer marked as in the cart.
        swipe(list, 1);
        mController.pause();
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<ShopItem> removed = mBroadcasts.get(mBroadcasts.size() - 1)
                .getParcelableArrayListExtra(CartActivity.INTENT_EXTRA_REMOVED_ITEMS);
        assertEquals(Arrays.asList(dance), removed);
        assertFalse(removed.get(0).isAddedToCart());
        assertEquals(Arrays.asList(tuxedo), cart());
    }

    @Test
    public void clearedCartComesBackWholeOnUndo() throws Exception {
        CartActivity activity = openCart(100, 100);

        // Clearing empties the cart, shows the placeholder and hides the buy layout. A single undo
        // restores both items, the 60 total and the buy layout.
        activity.findViewById(R.id.cart_clear).performClick();
        assertTrue(cart().isEmpty());
        assertEquals("0", text(activity, R.id.total_cost_coins));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cart_placeholder).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.buy_layout).getVisibility());

        undo();
        assertEquals(2, cart().size());
        assertEquals("60", text(activity, R.id.total_cost_coins));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buy_layout).getVisibility());
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.cart_list)).getAdapter().getItemCount());
    }

    /** Drags the row at the position to the right across most of the list, as a finger would. */
    private static void swipe(RecyclerView list, int position) throws Exception {
        // Lets pending layout and animation settle before reading the row's position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View row = list.getLayoutManager().findViewByPosition(position);
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
        // Ten moves, each 8% of the list width further from x = 10, then the release at 80%, all
        // at the row's vertical middle and 10 ms apart. The drag thus reads as a swipe to the
        // right.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE,
                    10 + i * list.getWidth() * 0.08f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP,
                10 + list.getWidth() * 0.8f, y, 0));
        // Gives the swipe animation and the removal time to finish before the test reads the cart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
