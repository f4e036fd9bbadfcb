/*
 * Lists the coin packages the backend offers and sells them through the Google Play In-App Billing
 * v3 service, then reports each purchase to the backend. onResume binds the billing service, and
 * on connection any purchases still owned are consumed and credited. The package list is fetched
 * in doRefresh, retried up to RETRY_COUNT times, and filtered and re-priced against Play's SKU
 * details. A tap on a package starts a Play buy flow tagged with a fresh UUID payload.
 * onActivityResult consumes the purchase only when that payload is still recorded in
 * mDeveloperPayloads, and then sends the package id to the backend through
 * coinBuySuccessFromPlayStore.
 */
package com.mideno.mideno.ui.activities;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mideno.mideno.R;
import com.mideno.mideno.config.FlurryManager;
import com.mideno.mideno.config.GameAnalyticsManager;
import com.mideno.mideno.model.CoinPackage;
import com.mideno.mideno.model.InAppProduct;
import com.mideno.mideno.model.User;
import com.mideno.mideno.rest.VolleyRequestManager;
import com.mideno.mideno.rest.requests.base.BaseObjectRequest;
import com.mideno.mideno.rest.requests.content.GetCoinPackagesRequest;
import com.mideno.mideno.rest.requests.user.UpdateUserRequest;
import com.mideno.mideno.storage.nonpersistent.MideNoApplication;
import com.mideno.mideno.storage.persistent.SharedPreferencesManager;
import com.mideno.mideno.ui.activities.base.BaseSwipeRefreshActionBarActivity;
import com.mideno.mideno.ui.adapters.recycler.CoinPackageRecyclerAdapter;
import com.mideno.mideno.ui.decorators.DividerDecorator;
import com.mideno.mideno.ui.listeners.OnItemClickListener;
import com.mideno.mideno.ui.listeners.RecyclerItemClickListener;
import com.mideno.mideno.utils.ListUtils;
import com.mideno.mideno.utils.manager.GcmManager;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The activity that shows the coin packages. Integrates google play to purchase coins.
 */
public class CoinBuyingActivity extends BaseSwipeRefreshActionBarActivity {
    //IN APP BILLING V3 API VERSION AND SERVICE BINDING INFO
    private static final int API_VERSION = 3;
    /**
     * The bind intent is restricted to the Play Store package in onResume, so only that app's
     * billing service can answer the bind.
     */
    private static final String BILLING_INTENT_ID = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String VENDING_PACKAGE_NAME = "com.android.vending";

    //ITEM TYPE THAT WE ASK FOR
    private static final String ITEM_TYPE = "inapp";

    /**
     * Counts retries, not total attempts: with 5, a failing refresh sends 1 original request plus
     * 5 retries before giving up.
     */
    private static final int RETRY_COUNT = 5;

    //REQUEST CODE WHEN STARTING PURCHASE INTENT
    private static final int ACTIVITY_REQUEST_PURCHASE = 10001;

    //RESPONSE COMING FROM BILLING PROCESS 0 MEANS IT'S SUCCESS
    public static final int BILLING_RESPONSE_RESULT_OK = 0;

    //USER CANCELED THE PURCHASE, NOTHING HAS HAPPENED
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    //BUNDLE AND JSON KEYS USED BY THE BILLING SERVICE
    private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    /**
     * The values below must match what the billing service puts in its Bundles and purchase JSON;
     * a mismatch makes lookups return null or default values silently.
     */
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String DETAILS_LIST = "DETAILS_LIST";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String JSON_KEY_PRODUCT_ID = "productId";
    private static final String JSON_KEY_PURCHASE_TOKEN = "purchaseToken";
    private static final String DEVELOPER_PAYLOAD = "developerPayload";
    private CoinPackageRecyclerAdapter mCoinPackageAdapter;

    /**
     * Added to the action bar as a custom view in initializeViews, and rewritten with the
     * backend's coin total after each credited purchase.
     */
    private TextView mCoinsTextView; // Shows the user's coin in the action bar
    private int mRefreshCounter = 0; //Number of retries for the backend refresh process

    /**
     * Payloads are added only when getBuyIntent succeeds and removed when the matching result is
     * handled, so one payload can credit at most one purchase result.
     */
    private List<String> mDeveloperPayloads; //Stores active purchaseIds
    /**
     * Parses both the purchase JSON in onActivityResult and each SKU detail string into
     * InAppProduct.
     */
    private Gson mGson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initializeViews needs the layout in place; it also starts the first backend refresh, so
        // prices may arrive before the billing service is bound.
        setContentView(R.layout.activity_coin_buying);
        initializeViews();
        mGson = new GsonBuilder().create();
        // Created after initializeViews, which is safe because the list is only read or written
        // from later callbacks and clicks, never during onCreate itself.
        mDeveloperPayloads = new ArrayList<>();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowCustomEnabled(true);
        }

        FlurryManager.log("View coin packages");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unbinds only when a connection has delivered a service. The matching bind happens in
        // onResume, so each resume and pause forms one bind and unbind pair.
        if (mService != null) {
            unbindService(mServiceConn);
        }
        GameAnalyticsManager.stopSession();
    }

    @Override
    protected void onResume() {
        super.onResume();
        GameAnalyticsManager.startSession(this);

        Intent serviceIntent = new Intent(BILLING_INTENT_ID);
        serviceIntent.setPackage(VENDING_PACKAGE_NAME);
        // BIND_AUTO_CREATE starts the service if needed. The result arrives later in mServiceConn,
        // so mService stays null until then and every user must check it.
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Shared by bindService and unbindService; it is the only place mService is set, and the only
     * place it is cleared.
     */
    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            // Runs on every connection, so purchases left unconsumed by an earlier session are
            // credited as soon as the screen resumes.
            consumeAlreadyPurchasedItems();
        }
    };

    /**
     * Handles the google play wallet response. A purchaseData is returned, and then it is consumed.
     * Below logic also updates the backend for coins.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for the request code used in purchaseSelectedProduct are handled. A missing
        // RESPONSE_CODE extra reads as 0, which is the same as success.
        if (requestCode == ACTIVITY_REQUEST_PURCHASE && data != null) {
            int responseCode = data.getIntExtra(RESPONSE_CODE, 0);
            if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
                JsonObject jo = mGson.fromJson(data.getStringExtra(INAPP_PURCHASE_DATA), JsonElement.class).getAsJsonObject();
                String developerPayload = jo.get(DEVELOPER_PAYLOAD).getAsString();
                // A purchase whose payload was not issued by this activity instance is ignored
                // here. It stays owned and is picked up later by consumeAlreadyPurchasedItems.
                if (mDeveloperPayloads.contains(developerPayload)) {
                    // Removed before consuming, so a repeated result carrying the same payload
                    // cannot credit the package twice.
                    mDeveloperPayloads.remove(developerPayload);
                    try {
                        // Consuming makes the in-app item buyable again; coins are credited only
                        // when the consume returns 0.
                        int response = mService.consumePurchase(API_VERSION, getPackageName(), jo.get(JSON_KEY_PURCHASE_TOKEN).getAsString());

                        if (response == BILLING_RESPONSE_RESULT_OK) {
                            // The Play product id is mapped back to the adapter's CoinPackage, so
                            // the package list must already be loaded.
                            coinBuySuccessFromPlayStore(mCoinPackageAdapter.getCoinPackageAt(jo.get(JSON_KEY_PRODUCT_ID).getAsString()));
                        } else {
                            SnackbarManager.show(Snackbar.with(this)
                                    .type(SnackbarType.MULTI_LINE)
                                    .text(getString(R.string.consume_failed, responseCode)));
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        SnackbarManager.show(Snackbar.with(this)
                                .type(SnackbarType.MULTI_LINE)
                                .text(getString(R.string.consume_failed, responseCode) + e.getMessage()));
                    }
                }
            } else if (responseCode == BILLING_RESPONSE_RESULT_USER_CANCELED) {
                // Do nothing. User Cancelled the purchase operation.
            } else {
                SnackbarManager.show(Snackbar.with(this)
                        .type(SnackbarType.MULTI_LINE)
                        .text(getString(R.string.purchase_failed, responseCode)));
            }
        }
    }

    /**
     * Called when a coin is successfully purchased and consumed from google play. Updates the
     * backend with the purchased package.
     *
     * @param coinPackage coin package that is purchased from google play
     */
    private void coinBuySuccessFromPlayStore(final CoinPackage coinPackage) {
        // The spinner stays on until the backend answers; both listeners below turn it off.
        setRefreshing(true);
        //Log business event to the Game Analytics.
        try {
            // The analytics amount is the package price with its first three characters dropped
            // and then parsed as a float. Any parse or null failure is caught and only skips this
            // event, not the backend update.
            GameAnalyticsManager.logBusinessEvent(coinPackage.getPackageId(), coinPackage.getCurrency(), Float.parseFloat(coinPackage.getPrice().substring(3)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        FlurryManager.log("Purchase Coin Package", "Coin package Id", coinPackage.getPackageId());
        //Sends an update request to the backend after the item is success.

        VolleyRequestManager.getRequestQueue().add(new UpdateUserRequest(null, Arrays.asList(coinPackage.getId()), null, -1, null, GcmManager.getInstance(this).getRegistrationId(CoinBuyingActivity.this), new Response.Listener<User>() {
            @Override
            public void onResponse(User response) {
                setRefreshing(false);
                //Shows the snack bar with a success message.
                SnackbarManager.show(Snackbar
                        .with(CoinBuyingActivity.this)
                        .text(getString(R.string.purchase_coins_success, coinPackage.getCoins())));
                //Updates the coins.
                SharedPreferencesManager.getInstance(getApplicationContext()).setUserCoins(response.getCoins());
                mCoinsTextView.setText(String.valueOf(response.getCoins()));
                try {
                    MideNoApplication.sDatabaseManager.insertOrUpdateUser(response, false);
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // SAVE THE COIN PACKAGE ID TO SHARED PREFERENCES SO IT CAN BE SYNCED LATER
                setRefreshing(false);
                error.printStackTrace();
                SnackbarManager.show(Snackbar
                        .with(CoinBuyingActivity.this)
                        .type(SnackbarType.MULTI_LINE)
                        .text(getString(R.string.consume_failed_no_code)));
                // The package id is queued as unsynced so the credit can be sent again later. The
                // Play purchase is already consumed, so this queue is the only record of it.
                SharedPreferencesManager.getInstance(CoinBuyingActivity.this).addUnSyncedPackageId(coinPackage.getId());
            }
        }));
    }

    /**
     * When the screen is rotated or the application screen gets closed for some reason, we might
     * have purchases that are not consumed. Query the google play for those and consume if they are
     * not.
     */
    private void consumeAlreadyPurchasedItems() {
        try {
            // Queries the purchases the user still owns for this app. Every one is consumed and
            // credited, with no developer payload check.
            Bundle ownedItems = mService.getPurchases(API_VERSION, getPackageName(), ITEM_TYPE, null);

            ArrayList<String> ownedSkus = ownedItems.getStringArrayList(INAPP_PURCHASE_DATA_LIST);

            for (String sku : ownedSkus) {
                JSONObject item = new JSONObject(sku);
                String purchaseToken = item.getString(JSON_KEY_PURCHASE_TOKEN);
                int response = mService.consumePurchase(API_VERSION, getPackageName(), purchaseToken);

                // A result of 0 is BILLING_RESPONSE_RESULT_OK. On failure the message shows the
                // RESPONSE_CODE of the getPurchases bundle, not this consume result.
                if (response == 0) {
                    coinBuySuccessFromPlayStore(mCoinPackageAdapter.getCoinPackageAt(item.getString(JSON_KEY_PRODUCT_ID)));
                } else {
                    SnackbarManager.show(Snackbar
                            .with(this)
                            .type(SnackbarType.MULTI_LINE)
                            .text(getString(R.string.consume_failed, ownedItems.getInt(RESPONSE_CODE))));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * We receive the coin packages from the backend. Use Google play's api to intersect and filter
     * the coin packages that are not available for purchase based on our region/country. Before
     * returning, update the coin packages list with the region/country based values (Price, currency)
     *
     * @param items coin packages returned from the backend
     */
    public List<CoinPackage> getItemsAvailableForPurchase(List<CoinPackage> items) {
        ArrayList<String> mSkuList = new ArrayList<>();

        //GET ALL THE ITEM IDS TO USE FOR SKU QUERY
        for (CoinPackage cp : items) {
            mSkuList.add(cp.getPackageId());
        }

        Bundle querySkus = new Bundle();
        // The billing service reads the product ids under this key.
        querySkus.putStringArrayList(ITEM_ID_LIST, mSkuList);
        // With no bound service, no Play prices are applied, and the filter below works only on
        // prices already present in the backend data.
        if (mService != null) {
            try {
                //GET THE SKU DETAILS FOR THE IDS DEFINED ABOVE
                Bundle skuDetails = mService.getSkuDetails(API_VERSION, getPackageName(), ITEM_TYPE, querySkus);
                {
                    int response = skuDetails.getInt(RESPONSE_CODE);

                    if (response == 0) {
                        ArrayList<String> responseList = skuDetails.getStringArrayList(DETAILS_LIST);

                        for (String thisResponse : responseList) {
                            InAppProduct inApp = mGson.fromJson(thisResponse, InAppProduct.class);
                            // Inner linear search: the first package whose id matches the SKU gets
                            // the local price, then the break stops the search.
                            for (CoinPackage cp : items) {
                                if (cp.getPackageId().equals(inApp.getId())) {
                                    cp.setPrice(inApp.getPrice());
                                    cp.setCurrency(inApp.getCurrency());
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        List<CoinPackage> newCoinPackage = new ArrayList<>();
        for (CoinPackage cp : items) {
            // Only packages with a price are returned, so an empty result sends doRefresh into its
            // retry path.
            if (!TextUtils.isEmpty(cp.getPrice())) {
                newCoinPackage.add(cp);
            }
        }
        return newCoinPackage;
    }

    /**
     * Set and cleared only by mServiceConn; null before the first connection and after a
     * disconnect.
     */
    private IInAppBillingService mService;

    /**
     * Initializing the view sections (Recycler View, action bar, click listeners)
     */
    private void initializeViews() {
        mCoinPackageAdapter = new CoinPackageRecyclerAdapter();

        setRefreshLayout(R.id.swipe_container);
        // Starts the backend fetch before the adapter is attached; the response is delivered
        // asynchronously, so the adapter exists by the time it arrives.
        doRefresh();

        RecyclerView coinPackageRecycler = (RecyclerView) findViewById(R.id.coin_package_list);
        coinPackageRecycler.setHasFixedSize(true);
        coinPackageRecycler.setAdapter(mCoinPackageAdapter);
        coinPackageRecycler.addItemDecoration(new DividerDecorator(this, false));
        coinPackageRecycler.setItemAnimator(new DefaultItemAnimator());
        coinPackageRecycler.setLayoutManager(new LinearLayoutManager(this));
        coinPackageRecycler.addOnItemTouchListener(new RecyclerItemClickListener(this, new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                try {
                    // isBillingSupported returns 0 when in-app billing v3 works on this device;
                    // otherwise, or when not yet bound, the user sees a message instead of a buy
                    // flow.
                    if (mService != null && mService.isBillingSupported(API_VERSION, getPackageName(), ITEM_TYPE) == 0) {
                        purchaseSelectedProduct(mCoinPackageAdapter.getProductIdAt(position));
                    } else {
                        SnackbarManager.show(Snackbar.with(CoinBuyingActivity.this)
                                .type(SnackbarType.MULTI_LINE)
                                .text(getString(R.string.no_billing_v3)));
                    }
                } catch (RemoteException re) {
                    re.printStackTrace();
                }
            }
        }));

        View coinsLayout = getLayoutInflater().inflate(R.layout.layout_actionbar_coin_buying, null);
        mCoinsTextView = (TextView) coinsLayout.findViewById(R.id.coin_count_text);
        int storedCoins = SharedPreferencesManager.getInstance(this).getUserCoins();
        // A negative stored count is read as "coins unknown" and hides the counter.
        if (storedCoins >= 0) {
            mCoinsTextView.setVisibility(View.VISIBLE);
            mCoinsTextView.setText(String.valueOf(storedCoins));
        } else {
            mCoinsTextView.setVisibility(View.GONE);
        }
        if (getSupportActionBar() != null) {
            // Gravity.END puts the coin counter on the trailing side of the action bar;
            // setDisplayShowCustomEnabled is set in onCreate.
            getSupportActionBar().setCustomView(coinsLayout, new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
        }
    }

    /**
     * Gets the coin packages from the backend
     */
    @Override
    public void doRefresh() {
        setRefreshing(true);

        // The response listener runs getItemsAvailableForPurchase, so the listed prices depend on
        // whether the billing service is bound yet.
        VolleyRequestManager.getRequestQueue().add(new GetCoinPackagesRequest(new Response.Listener<List<CoinPackage>>() {
            @Override
            public void onResponse(List<CoinPackage> response) {
                List<CoinPackage> coinPackages = getItemsAvailableForPurchase(response);
                if (!ListUtils.isEmpty(coinPackages)) {
                    setRefreshing(false);
                    // Update UI
                    mCoinPackageAdapter.updateCoinPackages(coinPackages);
                    // Reset only on success, so every later failed refresh starts with a full set
                    // of retries again.
                    mRefreshCounter = 0;
                } else {
                    // An empty filtered list counts as a failure, but carries no VolleyError, so
                    // the final message is the generic retry prompt.
                    handleRefreshRetry(null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handleRefreshRetry(error);
            }
        }));
    }

    /**
     * Backend refresh error handling
     */
    private void handleRefreshRetry(VolleyError error) {
        // Example with RETRY_COUNT 5: failures at counter 0 to 4 each queue another request, and
        // the failure at counter 5 stops and shows the error.
        if (mRefreshCounter < RETRY_COUNT) {
            doRefresh();
            mRefreshCounter++;
        } else {
            setRefreshing(false);
            if (error == null) {
                SnackbarManager.show(Snackbar
                        .with(CoinBuyingActivity.this)
                        .text(getString(R.string.try_again)));
            } else {
                BaseObjectRequest.handleVolleyError(CoinBuyingActivity.this, error);
            }
        }
    }

    /**
     * Selects a product that we want to buy from the google play wallet
     *
     * @param productId pop up the wallet and purchase the item with the given id.
     */
    private void purchaseSelectedProduct(String productId) {
        if (productId != null) {
            Bundle buyIntentBundle;
            try {
                // A fresh random payload for each buy attempt lets onActivityResult match the Play
                // result to this activity instance.
                String developerPayload = UUID.randomUUID().toString();
                buyIntentBundle = mService.getBuyIntent(API_VERSION, getPackageName(), productId, ITEM_TYPE, developerPayload);
                int response = buyIntentBundle.getInt(RESPONSE_CODE);
                // Nonzero codes, for example an item that is already owned, return without a
                // message. The payload is not recorded in that case.
                if (response == 0) {
                    mDeveloperPayloads.add(developerPayload);
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
                    // The purchase result comes back to onActivityResult with
                    // ACTIVITY_REQUEST_PURCHASE.
                    startIntentSenderForResult(pendingIntent.getIntentSender(), ACTIVITY_REQUEST_PURCHASE, new Intent(), 0, 0, 0);
                }
            } catch (RemoteException | IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }
}
