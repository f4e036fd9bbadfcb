/*
 * Builds a POST to the sell endpoint for one action id and one cloth id, both passed as strings,
 * and gives the listener the Integer that getUserCoins reads from the reply.
 */
package com.mideno.mideno.rest.requests.transaction;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.mideno.mideno.rest.requests.base.BaseObjectRequest;
import com.mideno.mideno.rest.service.RequestParameterWrapper;
import com.mideno.mideno.rest.service.RequestUrlFactory;

public class SellItemRequest extends BaseObjectRequest<Integer>{
    private String mActionId;
    private String mClothId;

    public SellItemRequest(String actionId, String clothId, Response.Listener<Integer> responseListener, Response.ErrorListener errorListener) {
        super(Method.POST, RequestUrlFactory.SELL_URL, responseListener, errorListener);
        mActionId = actionId;
        mClothId = clothId;
    }

    @Override
    protected Response<Integer> parseNetworkResponse(NetworkResponse response) {
        // Parses the reply the same way as the purchase request: the reply body goes to
        // getUserCoins, and Volley's cache entry is built from the response headers.
        return Response.success(getUserCoins(response.data),
                HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        return RequestParameterWrapper.getSellBody(mActionId, mClothId);
    }
}
