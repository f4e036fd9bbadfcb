/*
 * Fetches skin colors with a GET whose URL RequestUrlFactory builds from updateTS. The body's
 * "data" array becomes a list of SkinColor passed to the success listener.
 */
package com.mideno.mideno.rest.requests.content;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.mideno.mideno.model.SkinColor;
import com.mideno.mideno.rest.requests.base.BaseObjectRequest;
import com.mideno.mideno.rest.service.RequestUrlFactory;

import java.util.List;

public class GetSkinColorsRequest extends BaseObjectRequest<List<SkinColor>> {

    public GetSkinColorsRequest(long updateTS, Response.Listener<List<SkinColor>> successListener, Response.ErrorListener errorListener) {
        super(Method.GET, RequestUrlFactory.getSkinColorsUrl(updateTS), successListener, errorListener);
    }

    @Override
    protected Response<List<SkinColor>> parseNetworkResponse(NetworkResponse response) {
        // A failed parse yields an empty or partial list, still delivered as a success.
        return Response.success((List<SkinColor>) (List) getObjectArray(response.data, SkinColor.class), HttpHeaderParser.parseCacheHeaders(response));
    }

}
