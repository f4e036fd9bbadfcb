/*
 * Builds a POST to the purchase endpoint that sends lists of action and cloth ids and gives the
 * listener the Integer that the base class's getUserCoins reads from the reply. Volley calls
 * getBody when it sends the request and parseNetworkResponse when the reply arrives.
 */
package com.mideno.mideno.rest.requests.transaction;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.mideno.mideno.rest.requests.base.BaseObjectRequest;
import com.mideno.mideno.rest.service.RequestParameterWrapper;
import com.mideno.mideno.rest.service.RequestUrlFactory;

import java.util.List;

public class PurchaseItemsRequest extends BaseObjectRequest<Integer>{
    /**
     * Both lists are kept by reference, not copied, so a change to either list before Volley calls
     * getBody changes the body that is sent.
     */
    private List<Integer> mActionIds;
    private List<Integer> mClothIds;

    public PurchaseItemsRequest(List<Integer> actionIds, List<Integer> clothIds, Response.Listener<Integer> responseListener, Response.ErrorListener errorListener) {
        super(Method.POST, RequestUrlFactory.PURCHASE_URL, responseListener, errorListener);
        mActionIds = actionIds;
        mClothIds = clothIds;
    }

    @Override
    protected Response<Integer> parseNetworkResponse(NetworkResponse response) {
        return Response.success(getUserCoins(response.data),
                HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        return RequestParameterWrapper.getPurchaseBody(mActionIds, mClothIds);
    }
}
