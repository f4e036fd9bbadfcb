/*
 * Fetches the skeleton with a GET whose URL RequestUrlFactory builds from updateTS. The body's
 * "data" object is parsed into a single Skeleton by getObject.
 */
package com.mideno.mideno.rest.requests.content;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.mideno.mideno.model.Skeleton;
import com.mideno.mideno.rest.requests.base.BaseObjectRequest;
import com.mideno.mideno.rest.service.RequestUrlFactory;

public class GetSkeletonRequest extends BaseObjectRequest<Skeleton> {

    public GetSkeletonRequest(long updateTS, Response.Listener<Skeleton> successListener, Response.ErrorListener errorListener) {
        super(Method.GET, RequestUrlFactory.getSkeletonUrl(updateTS), successListener, errorListener);
    }

    @Override
    protected Response<Skeleton> parseNetworkResponse(NetworkResponse response) {
        // When "data" is JSON null, getObject returns null, and that null is delivered as a
        // success.
        return Response.success((Skeleton) getObject(response.data, Skeleton.class), HttpHeaderParser.parseCacheHeaders(response));
    }

}
