package com.mideno.mideno.shop;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mideno.mideno.R;
import com.mideno.mideno.model.Cloth;
import com.mideno.mideno.model.User;
import com.mideno.mideno.model.base.ShopItem;
import com.mideno.mideno.service.AssetUnzipService;
import com.mideno.mideno.storage.nonpersistent.MideNoApplication;
import com.mideno.mideno.storage.persistent.SharedPreferencesManager;
import com.mideno.mideno.ui.activities.ContainerActivity;
import com.mideno.stubs.server.MideNoServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
    private ContainerActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mServer = MideNoServer.start();
        mApp = RuntimeEnvironment.getApplication();
        mUser = ShopSession.signIn(mApp, mServer, User.MALE, 100);
        ShopSession.syncContent(mApp);
        SharedPreferencesManager.getInstance(mApp).setAssetUnzipSuccess(false);
        Robolectric.buildIntentService(AssetUnzipService.class, new Intent()).create().handleIntent();
    }

    @After
    public void tearDown() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        mServer.stop();
    }

    private void openProfile() throws Exception {
        mController = Robolectric.buildActivity(ContainerActivity.class,
                mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName())).setup();
        mActivity = mController.get();
        ShopSession.waitFor(() -> {
            frames(16);
            return mActivity.getOwnClothes() != null && !mActivity.isBusy();
        });
        mActivity.findViewById(R.id.profile_click_container).performClick();
        frames(500);
    }

    private static void frames(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private RecyclerView tab(int position) {
        ViewPager pager = (ViewPager) mActivity.findViewById(R.id.shop_view_pager);
        ViewGroup tabs = (ViewGroup) ((ViewGroup) mActivity.findViewById(R.id.shop_tab_strip)).getChildAt(0);
        tabs.getChildAt(position).performClick();
        frames(1000);
        assertEquals(position, pager.getCurrentItem());
        return (RecyclerView) pager.getChildAt(position).findViewById(R.id.shop_recycler_view);
    }

    @Test
    public void browseTabs() throws Exception {
        openProfile();
        RecyclerView hair = tab(2);
        System.err.println("GDEBUG " + hair.getAdapter().getItemCount());
    }
}
