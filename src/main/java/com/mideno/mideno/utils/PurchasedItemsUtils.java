/*
 * Fetches the user's purchased actions and clothes from the server and writes each item into the
 * app database. The two requests are queued independently with no error listener, so either may
 * finish first and a failed one is not reported here.
 */
package com.mideno.mideno.utils;

import com.android.volley.Response;
import com.mideno.mideno.model.Action;
import com.mideno.mideno.model.Cloth;
import com.mideno.mideno.rest.VolleyRequestManager;
import com.mideno.mideno.rest.requests.content.GetActionsRequest;
import com.mideno.mideno.rest.requests.content.GetClothesRequest;
import com.mideno.mideno.rest.service.RequestUrlFactory;
import com.mideno.mideno.storage.nonpersistent.MideNoApplication;

import java.util.List;

public class PurchasedItemsUtils {
    public static void getAndSavePurchasedItems() {
        // Each action in the response list goes through updateAction, one item at a time.
        VolleyRequestManager.getRequestQueue().add(new GetActionsRequest(
                RequestUrlFactory.GET_PURCHASED_ACTIONS,
                new Response.Listener<List<Action>>() {
                    @Override
                    public void onResponse(final List<Action> actions) {
                        // Volley delivers responses on the main thread, so the database writes run
                        // on a fresh thread instead.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                for (Action action : actions) {
                                    MideNoApplication.sDatabaseManager.updateAction(action);
                                }
                            }
                        }).start();
                    }
                },
                null));

        // Same pattern for clothes, written through updateCloth on its own thread.
        VolleyRequestManager.getRequestQueue().add(new GetClothesRequest(
                RequestUrlFactory.GET_PURCHASED_CLOTHES,
                new Response.Listener<List<Cloth>>() {
                    @Override
                    public void onResponse(final List<Cloth> clothes) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                for (Cloth cloth : clothes) {
                                    MideNoApplication.sDatabaseManager.updateCloth(cloth);
                                }
                            }
                        }).start();
                    }
                },
                null));
    }
}
