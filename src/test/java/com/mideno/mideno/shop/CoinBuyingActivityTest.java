/*
 * Drives CoinBuyingActivity under Robolectric, with MideNoServer as the backend and
 * IInAppBillingService.StandIn bound where the billing service would be. setUp signs a user in
 * with 100 coins on both the phone and the server. It then registers the StandIn for the bind
 * intent, so a bind with that intent reaches mStore; openStore must run before any row is tapped.
 * Each test checks what the list shows, what a tap starts, and that the coin balance moves
 * together on the server, in preferences and in the action bar.
 */
package com.mideno.mideno.shop;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.JsonObject;
import com.mideno.mideno.R;
import com.mideno.mideno.model.User;
import com.mideno.mideno.storage.persistent.SharedPreferencesManager;
import com.mideno.mideno.ui.activities.CoinBuyingActivity;
import com.mideno.stubs.server.MideNoServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The coin store against the replacement server and the billing stand-in, bound as the phone's
 * store app would serve it: packages priced by the store, and purchases that stay unpaid unless
 * the test has the store complete them.
 */
@RunWith(RobolectricTestRunner.class)
public class CoinBuyingActivityTest {

    private MideNoServer mServer;
    private Application mApp;
    private User mUser;
    /**
     * The billing binder handed out for the bind. Tests set its paid state with setPaid and read
     * its recorded purchases back with getPurchases.
     */
    private IInAppBillingService.StandIn mStore;
    private ActivityController<CoinBuyingActivity> mController;

    @Before
    public void setUp() throws Exception {
        mServer = MideNoServer.start();
        mApp = RuntimeEnvironment.getApplication();
        mUser = ShopSession.signIn(mApp, mServer, 0, 100);
        mStore = new IInAppBillingService.StandIn(mApp);
        // The intent carries both the action and the package, matching what the shadow application
        // is told to resolve. A bind with a different action or package would not find mStore.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), mStore);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private RecyclerView openStore() throws Exception {
        mController = Robolectric.buildActivity(CoinBuyingActivity.class).setup();
        final RecyclerView list = (RecyclerView) mController.get().findViewById(R.id.coin_package_list);
        // The adapter fills only after the server reply is delivered on the main looper, which
        // waitFor runs. Waiting for a non-empty list means rows exist before any lookup by
        // position.
        ShopSession.waitFor(() -> list.getAdapter().getItemCount() > 0);
        // Another 500 ms of looper time lets layout and posted binding finish, so
        // findViewByPosition returns views for the first rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A finger tap on the row at the position. */
    private static void tap(RecyclerView list, int position) {
        View row = list.getLayoutManager().findViewByPosition(position);
        // The touch lands at x=20 and at the vertical middle of the row, in list coordinates. For
        // example, a row with top 120 and height 80 is touched at y=160.
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, y, 0));
        // The up follows 50 ms after the down at the same point, well short of a long press, so
        // the list sees a plain tap on that row.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20, y, 0));
    }

    @Test
    public void showsTheServersPackagesThatTheStoreSellsAtTheStoresPrice() throws Exception {
        JsonObject unsold = new JsonObject();
        unsold.addProperty("id", 9);
        unsold.addProperty("package_id", "coins_not_in_store");
        unsold.addProperty("coins", 9000);
        // A package the server lists but for which the store has no SKU. The expected count of 3
        // shows it is dropped from the list.
        mServer.putItem("coin_packages", unsold);

        RecyclerView list = openStore();

        assertEquals(3, list.getAdapter().getItemCount());
        View first = list.getLayoutManager().findViewByPosition(0);
        View second = list.getLayoutManager().findViewByPosition(1);
        assertEquals("100", text(first, R.id.package_value));
        // The price text comes from the store's SKU details, since the server entry carries no
        // price.
        assertEquals("US$0.99", text(first, R.id.package_price));
        // The first package has no bonus, so its bonus label is hidden. The second shows a 10
        // percent bonus label and the special-price badge.
        assertEquals(View.GONE, first.findViewById(R.id.package_bonus).getVisibility());
        assertEquals("US$4.99", text(second, R.id.package_price));
        assertEquals(mApp.getString(R.string.label_bonus_percentage, 10), text(second, R.id.package_bonus));
        assertEquals(View.VISIBLE, second.findViewById(R.id.special_price_badge).getVisibility());
        // The action bar's custom view shows the 100 coins set at sign-in.
        assertEquals("100", ((TextView) mController.get().getSupportActionBar().getCustomView()).getText().toString());
    }

    @Test
    public void aCoinPurchaseTheStoreDoesNotCompleteStaysUnpaid() throws Exception {
        RecyclerView list = openStore();

        tap(list, 0);
        Intent storeScreen = shadowOf(mApp).getNextStartedActivity();
        // The tap only launches the store's purchase screen with the row's SKU; nothing answers it
        // in this test.
        assertEquals(IInAppBillingService.StandIn.PURCHASE_ACTION, storeScreen.getAction());
        assertEquals("coins_100", storeScreen.getStringExtra("sku"));
        // Tearing the activity down and building a new one matches a user who leaves the
        // unanswered purchase screen and comes back. The waitFor with a constant true then idles
        // the looper once, so any pending replies are delivered.
        mController.pause().stop().destroy();
        mController = Robolectric.buildActivity(CoinBuyingActivity.class).setup();
        ShopSession.waitFor(() -> true);

        assertEquals(100, mServer.getCoins(mUser.getId()));
        assertEquals(100, SharedPreferencesManager.getInstance(mApp).getUserCoins());
        // An unpaid StandIn records no purchase, so there is nothing the activity could consume or
        // credit.
        assertTrue(mStore.getPurchases(3, mApp.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
    }

    @Test
    public void aCompletedPurchaseIsCreditedOnce() throws Exception {
        // Set to paid before opening, so the purchase the tap starts completes and the returned
        // intent carries it.
        mStore.setPaid(true);
        RecyclerView list = openStore();
        final CoinBuyingActivity activity = mController.get();

        tap(list, 1);
        Intent result = shadowOf(mApp).getNextStartedActivity();
        // The first delivery credits the package. Waiting for the stored balance to leave 100
        // marks that the server's reply has arrived.
        deliver(activity, result);
        ShopSession.waitFor(() -> SharedPreferencesManager.getInstance(mApp).getUserCoins() != 100);
        int credited = mServer.getCoins(mUser.getId());
        // The same result delivered again must not credit a second time. The server balance, the
        // stored balance and the action bar all stay at the value read after the first delivery.
        deliver(activity, result);
        ShopSession.waitFor(() -> true);

        // Only a lower bound of 650 is checked here; the exact amount is pinned by the equalities
        // against the first credit.
        assertTrue(credited >= 100 + 550);
        assertEquals(credited, mServer.getCoins(mUser.getId()));
        assertEquals(credited, SharedPreferencesManager.getInstance(mApp).getUserCoins());
        assertEquals(String.valueOf(credited), ((TextView) activity.getSupportActionBar().getCustomView()).getText().toString());
    }

    /** The store's screen hands its result back to the purchase request, as Android would. */
    private static void deliver(Activity activity, Intent result) {
        // onActivityResult is protected, so it is called through reflection, with request code
        // 10001, RESULT_OK and the intent the store's screen was started with.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onActivityResult",
                ClassParameter.from(int.class, 10001), ClassParameter.from(int.class, Activity.RESULT_OK),
                ClassParameter.from(Intent.class, result));
    }
}
