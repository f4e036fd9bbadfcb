/*
 * Fetches clothes from a caller-supplied URL with GET and delivers the body's "data" array as a
 * list of Cloth to the success listener.
 */
package com.mideno.mideno.rest.requests.content;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.mideno.mideno.model.Cloth;
import com.mideno.mideno.rest.requests.base.BaseObjectRequest;

import java.util.List;

public class GetClothesRequest extends BaseObjectRequest<List<Cloth>> {

    public GetClothesRequest(String url, Response.Listener<List<Cloth>> successListener, Response.ErrorListener errorListener) {
        super(Method.GET, url, successListener, errorListener);
    }

    @Override
    protected Response<List<Cloth>> parseNetworkResponse(NetworkResponse response) {
        // A failed parse yields an empty or partial list, still delivered as a success.
        return Response.success((List<Cloth>) (List) getObjectArray(response.data, Cloth.class), HttpHeaderParser.parseCacheHeaders(response));
    }

}
