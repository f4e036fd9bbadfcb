/*
 * Exercises the profile shop inside ContainerActivity from end to end: trying items on, the cart,
 * checkout through CartActivity, selling, leaving with unbought changes, and content that arrives
 * while a tab is open. setUp gives a male user 100 coins, syncs shop content from MideNoServer
 * through ShopSession and unpacks the bundled character. openProfile then launches the app's
 * launcher activity and taps the avatar. The helpers tab, tile, tap and longPress act through real
 * views and idle the main looper after each step, so later assertions see posted UI work and
 * delivered server replies. Outcomes are checked both on screen and on the server.
 */
package com.mideno.mideno.shop;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mideno.mideno.R;
import com.mideno.mideno.model.Cloth;
import com.mideno.mideno.model.User;
import com.mideno.mideno.rest.VolleyRequestManager;
import com.mideno.mideno.rest.requests.transaction.PurchaseItemsRequest;
import com.mideno.mideno.service.AssetUnzipService;
import com.mideno.mideno.service.SignedInUser;
import com.mideno.mideno.storage.nonpersistent.MideNoApplication;
import com.mideno.mideno.storage.persistent.SharedPreferencesManager;
import com.mideno.mideno.ui.activities.CartActivity;
import com.mideno.mideno.ui.activities.ContainerActivity;
import com.mideno.mideno.ui.fragments.ShopFragment;
import com.mideno.mideno.utils.PurchasedItemsUtils;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The profile screen as a signed-in user reaches it, by tapping the own avatar on the main
 * screen, with the shop content synced from the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileShopTest {

    private MideNoServer mServer;
    private Application mApp;
    private User mUser;
    private ActivityController<ContainerActivity> mController;
    /**
     * Set by openProfile. The helpers read it, so none of them may run before openProfile.
     */
    private ContainerActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mServer = MideNoServer.start();
        mApp = RuntimeEnvironment.getApplication();
        mUser = ShopSession.signIn(mApp, mServer, User.MALE, 100);
        ShopSession.syncContent(mApp);
        // The bundled character, unpacked as on the app's first start.
        SharedPreferencesManager.getInstance(mApp).setAssetUnzipSuccess(false);
        // Clearing the success flag first makes the service unpack again into this test's
        // application. handleIntent runs it synchronously.
        Robolectric.buildIntentService(AssetUnzipService.class, new Intent()).create().handleIntent();
    }

    @After
    public void tearDown() {
        // A test that fails before openProfile leaves mController null, so teardown skips the
        // lifecycle calls.
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        mServer.stop();
    }

    private void openProfile() throws Exception {
        mController = Robolectric.buildActivity(ContainerActivity.class,
                mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName())).setup();
        mActivity = mController.get();
        // Each poll advances the looper by 16 ms, one frame, so posted work and animations move on
        // between checks. The avatar is tapped only once the own clothes are loaded and the
        // activity is no longer busy.
        ShopSession.waitFor(() -> {
            frames(16);
            return mActivity.getOwnClothes() != null && !mActivity.isBusy();
        });
        mActivity.findViewById(R.id.profile_click_container).performClick();
        // Half a second for the profile fragment transaction and its pager to lay out.
        frames(500);
    }

    private static void frames(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Taps the tab and returns the list of its shop page. */
    private RecyclerView tab(int position, String category) {
        // The tab strip's first child holds one view per tab, in pager order.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) mActivity.findViewById(R.id.shop_tab_strip)).getChildAt(0);
        tabs.getChildAt(position).performClick();
        frames(1000);
        // Confirms that the click switched the pager before the page is looked up.
        assertEquals(position, ((ViewPager) mActivity.findViewById(R.id.shop_view_pager)).getCurrentItem());
        // The page is matched by its custom tag rather than by its place among the profile's child
        // fragments. Every child fragment is cast to ShopFragment.
        for (Fragment page : profile().getChildFragmentManager().getFragments()) {
            if (category.equals(((ShopFragment) page).getCustomTag())) {
                return (RecyclerView) page.getView().findViewById(R.id.shop_recycler_view);
            }
        }
        throw new AssertionError(category + " has no page");
    }

    private Fragment profile() {
        return mActivity.getSupportFragmentManager().findFragmentByTag(ContainerActivity.TAG_PROFILE_FRAGMENT);
    }

    /** The shop tile that shows the name, scrolling down the list to it as the user would. */
    private static View tile(RecyclerView list, String name) {
        // Up to ten half-height scrolls. Only attached children are searched, so a tile below the
        // fold is found once scrolling brings it in.
        for (int scroll = 0; scroll < 10; scroll++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView label = (TextView) list.getChildAt(i).findViewById(R.id.action_name);
                // Children with no action_name view are skipped, and a match needs the exact text.
                if (label != null && name.contentEquals(label.getText())) {
                    return list.getChildAt(i);
                }
            }
            list.scrollBy(0, list.getHeight() / 2);
            frames(100);
        }
        throw new AssertionError(name + " is not shown");
    }

    private static void tap(View tile, int id) {
        tile.findViewById(id).performClick();
        frames(300);
    }

    /** A finger held on the view past the long-press time, then lifted. */
    private static void longPress(View view) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(down);
        // Holding for the long-press timeout plus 300 ms lets the posted long click run before the
        // finger lifts.
        frames(ViewConfiguration.getLongPressTimeout() + 300);
        // The up event keeps the down event's start time with the current event time, so the two
        // events read as one long hold.
        MotionEvent up = MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(up);
        frames(300);
        // Both events are recycled only after both have been dispatched.
        down.recycle();
        up.recycle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private View actionBar() {
        return mActivity.getSupportActionBar().getCustomView();
    }

    private boolean wears(int clothId) {
        // Needs getOwnClothes to be non-null, which openProfile waits for.
        for (Cloth cloth : mActivity.getOwnClothes()) {
            if (cloth.getId() == clothId) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void triesOnClothesSkinAndActionsAndBuysTheCartWithCoins() throws Exception {
        openProfile();
        assertEquals("100", text(actionBar(), R.id.coin_count_text));
        // The checkout button stays hidden while the cart is empty.
        assertEquals(View.GONE, actionBar().findViewById(R.id.checkout_click).getVisibility());

        RecyclerView hair = tab(2, "hair");
        View mohawk = tile(hair, "Mohawk");
        // Tapping the tile puts cloth 2 on and shows the tile's buy controls. tile_buy_positive
        // then adds it to the cart in sDataManager, and the action bar shows a count of 1.
        tap(mohawk, R.id.recycler_category_container);
        assertTrue(wears(2));
        assertEquals(View.VISIBLE, mohawk.findViewById(R.id.action_buy_layout).getVisibility());
        tap(mohawk, R.id.tile_buy_positive);
        assertEquals(1, MideNoApplication.sDataManager.getCartList().size());
        assertEquals("1", text(actionBar(), R.id.checkout_count_text));

        RecyclerView skins = tab(1, "skin");
        // The third skin swatch selects skin colour id 2.
        skins.getLayoutManager().findViewByPosition(2).findViewById(R.id.skin_color).performClick();
        assertEquals(Integer.valueOf(2), mActivity.getSkinColor().getId());

        View dance = tile(tab(0, "animations"), "Dance");
        tap(dance, R.id.recycler_category_container);
        // Trying the action on shows the same buy controls, but nothing is added to the cart, so
        // checkout buys only the mohawk.
        assertEquals(View.VISIBLE, dance.findViewById(R.id.action_buy_layout).getVisibility());

        actionBar().findViewById(R.id.checkout_click).performClick();
        Intent cart = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(CartActivity.class.getName(), cart.getComponent().getClassName());
        // The container is paused while CartActivity runs, as it would be under the new screen.
        // Buying finishes the cart screen, and resuming the container lets it refresh.
        mController.pause();
        CartActivity cartScreen = Robolectric.buildActivity(CartActivity.class, cart).setup().get();
        cartScreen.findViewById(R.id.cart_buy).performClick();
        ShopSession.waitFor(cartScreen::isFinishing);
        mController.resume();
        frames(300);

        // One item for 25 coins: 100 − 25 leaves the 75 shown, the cart empties, and the tile now
        // offers to sell the item.
        assertEquals(mApp.getString(R.string.purchase_items_success, 1, 25), SnackbarManager.getCurrentSnackbar().getText().toString());
        assertEquals("75", text(actionBar(), R.id.coin_count_text));
        assertEquals(View.GONE, actionBar().findViewById(R.id.checkout_click).getVisibility());
        assertEquals(mApp.getString(R.string.sell), text(tile(tab(2, "hair"), "Mohawk"), R.id.action_coins));
        assertTrue(mServer.getPurchasedClothes(mUser.getId()).contains(2));
    }

    @Test
    public void sellsAnOwnedItemAndLeavingUploadsTheOutfitAndTellsFriends() throws Exception {
        // The request's response is the new balance. A one-element array lets the lambda store it.
        final Integer[] balance = new Integer[1];
        // Buys cloth 4 directly through the request, with no actions, so the user already owns the
        // tuxedo before the screen opens.
        VolleyRequestManager.getRequestQueue().add(new PurchaseItemsRequest(new ArrayList<Integer>(),
                Arrays.asList(4), response -> balance[0] = response, null));
        ShopSession.waitFor(() -> balance[0] != null);
        // The phone's balance is set to the server's reply and the purchased list is pulled into
        // the database, the state a purchase leaves behind.
        SharedPreferencesManager.getInstance(mApp).setUserCoins(balance[0]);
        PurchasedItemsUtils.getAndSavePurchasedItems();
        ShopSession.waitFor(() -> MideNoApplication.sDatabaseManager.getClothByIdFileName("4", false).isPurchased());
        // The friend is stored with the server's uuid as channel name, so whatever is published to
        // her channel can be read back from the server.
        int friendId = mServer.addUser(SignedInUser.hash("4915120000002"), User.FEMALE, 0);
        User friend = new User();
        friend.setId(friendId);
        friend.setChannelName(mServer.getUuid(friendId));
        friend.setGender(User.FEMALE);
        MideNoApplication.sDatabaseManager.insertOrUpdateUser(friend, false);
        openProfile();
        // 100 less the tuxedo's price leaves 60.
        assertEquals("60", text(actionBar(), R.id.coin_count_text));

        View tuxedo = tile(tab(3, "outfits"), "Tuxedo");
        assertEquals(mApp.getString(R.string.sell), text(tuxedo, R.id.action_coins));
        boolean wore = wears(4);
        // A long press on an owned tile asks whether to sell it.
        longPress(tuxedo.findViewById(R.id.recycler_category_container));
        // The long press only asks; lifting the finger is no tap that tries the outfit on or off.
        assertEquals(wore, wears(4));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The right action confirms the sale. The balance goes from 60 to 80, so 20 coins come
        // back, while the tile returns to showing its price of 40.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_action_right).performClick();
        ShopSession.waitFor(() -> SharedPreferencesManager.getInstance(mApp).getUserCoins() == 80);
        frames(300);
        assertEquals("80", text(actionBar(), R.id.coin_count_text));
        assertEquals(80, mServer.getCoins(mUser.getId()));
        assertEquals("40", text(tile(tab(3, "outfits"), "Tuxedo"), R.id.action_coins));
        // The stored cloth loses its purchased flag as well.
        assertFalse(MideNoApplication.sDatabaseManager.getClothByIdFileName("4", false).isPurchased());

        RecyclerView skins = tab(1, "skin");
        skins.getLayoutManager().findViewByPosition(2).findViewById(R.id.skin_color).performClick();
        // Going back after changing the skin saves the outfit. The server gets skin colour 2, the
        // friend's channel receives a message, and the profile fragment is gone afterwards.
        mActivity.onBackPressed();
        ShopSession.waitFor(() -> {
            frames(16);
            return !mServer.getPublished(friend.getChannelName()).isEmpty();
        });

        assertEquals(Integer.valueOf(2), mServer.getSkinColor(mUser.getId()));
        assertTrue(mServer.getPublished(friend.getChannelName()).get(0).contains("1002"));
        assertNull(profile());
    }

    @Test
    public void anOpenClothTabShowsClothesDownloadedMeanwhile() throws Exception {
        openProfile();
        RecyclerView hair = tab(2, "hair");
        // The count before the new cloth is added, kept for comparison after the sync.
        int shown = hair.getAdapter().getItemCount();

        // A released, in-store hair cloth with id 9, gender 0 and the name "Cap 9".
        mServer.putItem("clothes", ShopSession.cloth(9, "cap_m_9"));
        // The sync and its downloads run while the hair tab stays open. The wait shows that the
        // open list picks up the change without being reopened.
        ShopSession.syncContent(mApp);
        ShopSession.waitFor(() -> hair.getAdapter().getItemCount() != shown);
        frames(300);

        assertEquals(shown + 1, hair.getAdapter().getItemCount());
        assertNotNull(tile(hair, "Cap 9"));
    }

    @Test
    public void leavingInUnboughtClothesAsksFirstAndDiscardTakesThemOff() throws Exception {
        openProfile();
        tap(tile(tab(2, "hair"), "Mohawk"), R.id.recycler_category_container);
        assertTrue(wears(2));

        // Going back with an unbought cloth on opens a dialog instead of leaving.
        mActivity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The left action discards the change: the mohawk comes off, the profile stays open, and
        // the server never records cloth 2 for the user.
        dialog.findViewById(R.id.dialog_action_left).performClick();
        frames(300);

        assertFalse(wears(2));
        assertNotNull(profile());
        assertFalse(mServer.getClothes(mUser.getId()).contains(2));
    }
}
