/*
 * Sends the app's Volley request classes one at a time through the shared request queue to a fresh
 * MideNoServer. send adds a request and idles the main looper until the listener from ok or failed
 * sets mDone. It returns mResult, which stays null on failure while mError holds the error. Calls
 * must be strictly sequential, because all requests share the same result fields. The session
 * token lives in MideNoApplication: setUp clears it, and signUp or an explicit updateToken sets it
 * for later authenticated requests.
 */
package com.mideno.mideno.rest;

import android.os.Looper;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.mideno.mideno.model.Action;
import com.mideno.mideno.model.ActionCategory;
import com.mideno.mideno.model.Cloth;
import com.mideno.mideno.model.ClothCategory;
import com.mideno.mideno.model.CoinPackage;
import com.mideno.mideno.model.Skeleton;
import com.mideno.mideno.model.SkinColor;
import com.mideno.mideno.model.UpdateInfo;
import com.mideno.mideno.model.User;
import com.mideno.mideno.rest.requests.content.GetActionCategoriesRequest;
import com.mideno.mideno.rest.requests.content.GetActionsRequest;
import com.mideno.mideno.rest.requests.content.GetClothCategoriesRequest;
import com.mideno.mideno.rest.requests.content.GetClothesRequest;
import com.mideno.mideno.rest.requests.content.GetCoinPackagesRequest;
import com.mideno.mideno.rest.requests.content.GetSkeletonRequest;
import com.mideno.mideno.rest.requests.content.GetSkinColorsRequest;
import com.mideno.mideno.rest.requests.transaction.PurchaseItemsRequest;
import com.mideno.mideno.rest.requests.transaction.SellItemRequest;
import com.mideno.mideno.rest.requests.user.CheckUserExistsRequest;
import com.mideno.mideno.rest.requests.user.GetFriendsByPhone;
import com.mideno.mideno.rest.requests.user.GetUpdateInfoRequest;
import com.mideno.mideno.rest.requests.user.GetUserByIdRequest;
import com.mideno.mideno.rest.requests.user.LoginRequest;
import com.mideno.mideno.rest.requests.user.SignUpRequest;
import com.mideno.mideno.rest.requests.user.UpdateUserRequest;
import com.mideno.mideno.rest.service.RequestUrlFactory;
import com.mideno.mideno.storage.nonpersistent.MideNoApplication;
import com.mideno.mideno.utils.EncryptionUtils;
import com.mideno.stubs.server.MideNoServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's REST request classes against the replacement server: sign-up and login by encrypted
 * phone number, friends, content lists by date, coin packages, purchases and sales.
 */
@RunWith(RobolectricTestRunner.class)
public class RestRequestsTest {

    /**
     * This value is passed as the last-synced date for content requests. The content test shows
     * that items updated after it are returned and that a later date returns nothing.
     */
    private static final long BUNDLED_DATE = 1437391422800L;

    private MideNoServer mServer;
    /**
     * These fields are shared by every listener: ok and failed write into them, and send reads
     * them. Two requests in flight at once would therefore overwrite each other's results.
     */
    private Object mResult;
    private VolleyError mError;
    private boolean mDone;

    @Before
    public void setUp() throws Exception {
        mServer = MideNoServer.start();
        MideNoApplication.updateToken(null);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Queues the request as the app does and idles the main looper until Volley delivers. */
    @SuppressWarnings("unchecked")
    private <T> T send(Request<T> request) throws InterruptedException {
        // Volley posts its responses to the main looper, so that looper is idled every 10 ms for
        // up to 15 seconds. mDone is then reset, so the next send waits for its own delivery.
        VolleyRequestManager.getRequestQueue().add(request);
        long end = System.currentTimeMillis() + 15000;
        while (!mDone && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no delivery", mDone);
        mDone = false;
        return (T) mResult;
    }

    /**
     * ok clears the previous result and error. Java evaluates the ok() argument before failed(),
     * so mError is reset before each request runs.
     */
    private <T> Response.Listener<T> ok() {
        mResult = null;
        mError = null;
        return new Response.Listener<T>() {
            @Override
            public void onResponse(T response) {
                mResult = response;
                mDone = true;
            }
        };
    }

    private Response.ErrorListener failed() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mError = error;
                mDone = true;
            }
        };
    }

    private User signUp(String phone, int gender) throws Exception {
        User user = send(new SignUpRequest(EncryptionUtils.encrypt(phone), gender, "robo_1", "1.0.0.0", "android",
                this.<User>ok(), failed()));
        // The new user's token is stored, so the requests that follow are sent as this user.
        MideNoApplication.updateToken(user.getToken());
        return user;
    }

    @Test
    public void signUpThenLoginFindsTheSameAccount() throws Exception {
        String hashed = EncryptionUtils.encrypt("4915110000001");
        // The number is unknown before sign-up and known after it, so the existence check reflects
        // the server's state.
        assertFalse(send(new CheckUserExistsRequest(hashed, this.<Boolean>ok(), failed())));

        User created = signUp("4915110000001", User.FEMALE);
        assertNotNull(created.getToken());
        assertEquals(100, created.getCoins());
        assertEquals("4915110000001", created.getPhoneNumber());
        // A new account starts with 100 coins and the cloth ids 5 and 7 that the stub assigns.
        assertEquals(Arrays.asList(5, 7), created.getClothIds());
        assertTrue(send(new CheckUserExistsRequest(hashed, this.<Boolean>ok(), failed())));

        // The token is cleared first, so login succeeds by hashed number alone. It returns the
        // same id and channel as sign-up.
        MideNoApplication.updateToken(null);
        User loggedIn = send(new LoginRequest(hashed, this.<User>ok(), failed()));
        assertEquals(created.getId(), loggedIn.getId());
        assertEquals(created.getChannelName(), loggedIn.getChannelName());
        MideNoApplication.updateToken(loggedIn.getToken());
        User byId = send(new GetUserByIdRequest(created.getId(), this.<User>ok(), failed()));
        assertEquals(User.FEMALE, byId.getGenderIndex());
        assertEquals(100, byId.getCoins());
    }

    @Test
    public void loginOfAnUnknownNumberFails() throws Exception {
        assertNull(send(new LoginRequest(EncryptionUtils.encrypt("4915119999999"), this.<User>ok(), failed())));
        // The listener sees no user, and the error carries the 404 status of an unknown account.
        assertEquals(404, mError.networkResponse.statusCode);
    }

    @Test
    public void friendsAreNamedFromTheContactsOrElseByTheirNumber() throws Exception {
        mServer.addUser(EncryptionUtils.encrypt("4915110000002"), User.MALE, 0);
        mServer.addUser(EncryptionUtils.encrypt("4915110000003"), User.FEMALE, 0);
        mServer.addUser(EncryptionUtils.encrypt("4915110000004"), User.FEMALE, 0);
        User me = signUp("4915110000001", User.MALE);

        HashMap<String, String> contacts = new HashMap<>();
        // An empty contact name means the friend is named by phone number. The server user missing
        // from the map is not returned, so the result is the signed-in user plus two contacts,
        // three in all.
        contacts.put(EncryptionUtils.encrypt("4915110000001"), "");
        contacts.put(EncryptionUtils.encrypt("4915110000002"), "Anna");
        contacts.put(EncryptionUtils.encrypt("4915110000003"), "");
        Set<User> friends = send(new GetFriendsByPhone(contacts, this.<Set<User>>ok(), failed()));

        assertEquals(3, friends.size());
        for (User u : friends) {
            // The signed-in user is recognised by id and still has the starting 100 coins.
            if (u.getId().equals(me.getId()))
                assertEquals(100, u.getCoins());
            else
                assertEquals(u.getPhoneNumber().endsWith("2") ? "Anna" : "4915110000003", u.getUserName());
        }
    }

    @Test
    public void friendsWithoutASessionAreRefused() throws Exception {
        // No sign-up ran and setUp cleared the token, so the request is refused with 401 as an
        // AuthFailureError.
        assertNull(send(new GetFriendsByPhone(new HashMap<String, String>(), this.<Set<User>>ok(), failed())));
        assertTrue(mError instanceof AuthFailureError);
        assertEquals(401, mError.networkResponse.statusCode);
    }

    @Test
    public void contentComesOnceUntilItChanges() throws Exception {
        signUp("4915110000001", User.MALE);
        // The first fetch since the bundled date returns 4 actions with absolute file urls. Asking
        // again from the latest update date among them returns none.
        List<Action> actions = send(new GetActionsRequest(RequestUrlFactory.getActionsUrl(BUNDLED_DATE), this.<List<Action>>ok(), failed()));
        assertEquals(4, actions.size());
        assertTrue(actions.get(0).getFileUrl().startsWith(mServer.getBaseUrl()));
        long synced = Action.getLatestUpdateDate(actions, BUNDLED_DATE);
        assertEquals(0, send(new GetActionsRequest(RequestUrlFactory.getActionsUrl(synced), this.<List<Action>>ok(), failed())).size());

        List<ActionCategory> actionCategories = send(new GetActionCategoriesRequest(BUNDLED_DATE, this.<List<ActionCategory>>ok(), failed()));
        assertEquals("Greetings", actionCategories.get(0).getName());
        List<ClothCategory> clothCategories = send(new GetClothCategoriesRequest(BUNDLED_DATE, this.<List<ClothCategory>>ok(), failed()));
        assertEquals("animations", clothCategories.get(0).getName());
        assertEquals(Collections.singletonList(1), clothCategories.get(0).getCategoryGroup());
        List<Cloth> clothes = send(new GetClothesRequest(RequestUrlFactory.getClothesUrl(BUNDLED_DATE), this.<List<Cloth>>ok(), failed()));
        assertEquals("hair_m_1", clothes.get(0).getFileName());
        List<SkinColor> skins = send(new GetSkinColorsRequest(BUNDLED_DATE, this.<List<SkinColor>>ok(), failed()));
        assertEquals("1", skins.get(0).getShortId());

        Skeleton skeleton = send(new GetSkeletonRequest(BUNDLED_DATE, this.<Skeleton>ok(), failed()));
        assertEquals("stick", skeleton.getFileName());
        // A skeleton request with nothing newer gives a null result through the success listener,
        // so mError stays null.
        assertNull(send(new GetSkeletonRequest(Skeleton.getLastUpdatedDate(skeleton, BUNDLED_DATE), this.<Skeleton>ok(), failed())));
        assertNull(mError);

        UpdateInfo updateInfo = send(new GetUpdateInfoRequest(this.<UpdateInfo>ok(), failed()));
        // The minimum required version has four dot-separated parts.
        assertEquals(4, updateInfo.getMinRequiredVersion().split("\\.").length);
    }

    @Test
    public void theBiggestBonusIsTheBestValue() throws Exception {
        List<CoinPackage> packages = send(new GetCoinPackagesRequest(this.<List<CoinPackage>>ok(), failed()));
        // Of the three packages, the second is marked most popular but not best value, and the
        // third is best value.
        assertEquals(3, packages.size());
        assertFalse(packages.get(1).isBestValue());
        assertTrue(packages.get(1).isMostPopular());
        assertTrue(packages.get(2).isBestValue());
    }

    @Test
    public void aRequestThatTimedOutLeavesTheNextRequestItsRetry() throws Exception {
        // Volley asks a request's policy to retry each time the request times out
        new GetCoinPackagesRequest(this.<List<CoinPackage>>ok(), failed()).getRetryPolicy().retry(new TimeoutError());

        // One timeout on an earlier request does not count against a new one: after a single
        // retry, the fresh policy's count is 1.
        RetryPolicy next = new GetCoinPackagesRequest(this.<List<CoinPackage>>ok(), failed()).getRetryPolicy();
        next.retry(new TimeoutError());
        assertEquals(1, next.getCurrentRetryCount());
    }

    @Test
    public void purchasesAndSalesMoveTheUsersCoins() throws Exception {
        User me = signUp("4915110000001", User.MALE);

        // Buying action 2 and cloth 2 leaves 55 of the starting 100 coins, and the bought action
        // is then listed as purchased.
        assertEquals(55, (int) send(new PurchaseItemsRequest(Arrays.asList(2), Arrays.asList(2), this.<Integer>ok(), failed())));
        List<Action> bought = send(new GetActionsRequest(RequestUrlFactory.GET_PURCHASED_ACTIONS, this.<List<Action>>ok(), failed()));
        assertEquals(1, bought.size());
        assertTrue(bought.get(0).isPurchased());

        // This purchase is refused with 422, and the server's balance stays at 55, so a failed
        // purchase takes no coins.
        assertNull(send(new PurchaseItemsRequest(Arrays.asList(3, 4), null, this.<Integer>ok(), failed())));
        assertEquals(422, mError.networkResponse.statusCode);
        assertEquals(55, mServer.getCoins(me.getId()));

        // Selling action 2 brings the balance from 55 to 65, and selling cloth 2 brings it to 77.
        // After that sale, no purchased clothes remain.
        assertEquals(65, (int) send(new SellItemRequest("2", null, this.<Integer>ok(), failed())));
        assertEquals(77, (int) send(new SellItemRequest("", "2", this.<Integer>ok(), failed())));
        assertTrue(send(new GetClothesRequest(RequestUrlFactory.GET_PURCHASED_CLOTHES, this.<List<Cloth>>ok(), failed())).isEmpty());
        // The next sale is refused with 422.
        assertNull(send(new SellItemRequest(null, "2", this.<Integer>ok(), failed())));
        assertEquals(422, mError.networkResponse.statusCode);
    }

    @Test
    public void boughtCoinPackagesAndProfileChangesReachTheServer() throws Exception {
        User me = signUp("4915110000001", User.MALE);
        Cloth tuxedo = new Cloth();
        tuxedo.setId(4);
        // Buying cloth 4 lowers the balance from 100 to 60.
        send(new PurchaseItemsRequest(null, Arrays.asList(4), this.<Integer>ok(), failed()));

        // The update sends the cloth list, coin package 2, the app version, skin color 3, an image
        // string and a registration id. The coins come back as 100 - 40 + 550 = 610, and the
        // registration id is stored on the server for this user.
        User updated = send(new UpdateUserRequest(Arrays.asList(tuxedo), Arrays.asList(2), "1.0.0.1", 3, "iVBORw0KGgo=",
                "reg-1", this.<User>ok(), failed()));
        assertEquals(100 - 40 + 550, updated.getCoins());
        assertEquals(3, updated.getSkinColorId());
        assertEquals(Arrays.asList(4), updated.getClothIds());
        assertNotNull(updated.getAvatarUrl());
        assertEquals("reg-1", mServer.getRegistrationId(me.getId()));
    }
}
