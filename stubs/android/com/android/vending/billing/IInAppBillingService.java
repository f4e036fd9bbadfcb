/*
 * Stand-in for the Google Play In-app Billing v3 AIDL interface
 * (com.android.vending.billing.IInAppBillingService), which the Play store app serves and no
 * registry publishes. It holds the calls the app makes and, in StandIn, a store that answers
 * unpaid: no purchases, and a buy whose screen never completes, unless a test calls setPaid(true).
 * SKU details come from the small price table below.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    /**
     * Binder side, as the AIDL compiler would generate it; calls stay in process.
     */
    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            // Gives null whenever the binder holds no local interface, unlike the generated AIDL
            // Stub, which wraps a remote binder in a Proxy that forwards calls; nor is onTransact
            // overridden, so only in-process callers can reach this store.
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * The phone's store as the tests bind it. Unpaid by default: getPurchases lists nothing,
     * getBuyIntent hands out a purchase screen that nobody answers, consumePurchase finds nothing
     * owned. After setPaid(true) a buy is owned at once, and its purchase screen intent carries the
     * result a completed purchase returns (RESPONSE_CODE 0 and INAPP_PURCHASE_DATA).
     */
    class StandIn extends Stub {
        public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";
        private static final int RESULT_OK = 0;
        private static final int RESULT_ITEM_UNAVAILABLE = 4;
        private static final int RESULT_ITEM_NOT_OWNED = 8;

        /** Product id to price, as the store would show it in its own currency. */
        private static final Map<String, String> PRICES = new LinkedHashMap<>();

        static {
            PRICES.put("coins_100", "US$0.99");
            PRICES.put("coins_550", "US$4.99");
            PRICES.put("coins_1200", "US$9.99");
            PRICES.put("coins_2500", "US$19.99");
            PRICES.put("coins_6500", "US$49.99");
        }

        private final Context mContext;
        private boolean mPaid;
        /** Purchase token to purchase data JSON of owned, unconsumed purchases. */
        private final Map<String, String> mOwned = new LinkedHashMap<>();

        public StandIn(Context context) {
            mContext = context;
        }

        public void setPaid(boolean paid) {
            mPaid = paid;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion == 3 && "inapp".equals(type) ? RESULT_OK : 3;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (skus != null) {
                for (String sku : skus) {
                    if (PRICES.containsKey(sku)) {
                        details.add(json("productId", sku, "type", type, "price", PRICES.get(sku),
                                "price_currency_code", "USD", "title", sku, "description", sku));
                    }
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle result = new Bundle();
            if (!PRICES.containsKey(sku)) {
                result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
                return result;
            }
            Intent screen = new Intent(PURCHASE_ACTION).putExtra("sku", sku);
            // A SKU that is already owned and unconsumed can be bought again here, adding another
            // token, where the Play store answers RESPONSE_CODE 7 (item already owned).
            if (mPaid) {
                String token = UUID.randomUUID().toString();
                String data = json("productId", sku, "purchaseToken", token, "developerPayload", developerPayload,
                        "packageName", packageName);
                mOwned.put(token, data);
                // No INAPP_DATA_SIGNATURE extra is added, which a completed Play purchase also
                // returns.
                screen.putExtra("RESPONSE_CODE", RESULT_OK).putExtra("INAPP_PURCHASE_DATA", data);
            }
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen,
                    PendingIntent.FLAG_UPDATE_CURRENT));
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            // Only the data list is returned: the Play store also returns INAPP_PURCHASE_ITEM_LIST
            // and INAPP_DATA_SIGNATURE_LIST, and pages its results with a continuation token. Here
            // type and continuationToken are ignored.
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(mOwned.values()));
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return mOwned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
        }

        private static String json(String... keysAndValues) {
            JSONObject object = new JSONObject();
            try {
                for (int i = 0; i < keysAndValues.length; i += 2) {
                    object.put(keysAndValues[i], keysAndValues[i + 1]);
                }
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return object.toString();
        }
    }
}
