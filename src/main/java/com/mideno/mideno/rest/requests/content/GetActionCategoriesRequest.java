/*
 * Fetches action categories with a GET whose URL RequestUrlFactory builds from updateTS. The
 * body's "data" array is parsed into ActionCategory objects by getObjectArray, and the list goes
 * to the success listener.
 */
package com.mideno.mideno.rest.requests.content;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.mideno.mideno.model.ActionCategory;
import com.mideno.mideno.rest.requests.base.BaseObjectRequest;
import com.mideno.mideno.rest.service.RequestUrlFactory;

import java.util.List;

public class GetActionCategoriesRequest extends BaseObjectRequest<List<ActionCategory>> {

    public GetActionCategoriesRequest(long updateTS, Response.Listener<List<ActionCategory>> successListener, Response.ErrorListener errorListener) {
        super(Method.GET, RequestUrlFactory.getActionCategoriesUrl(updateTS), successListener, errorListener);
    }

    @Override
    protected Response<List<ActionCategory>> parseNetworkResponse(NetworkResponse response) {
        // The cast through raw List is needed because getObjectArray returns List<Object>. A
        // failed parse yields a possibly empty list that is still delivered as a success.
        return Response.success((List<ActionCategory>) (List) getObjectArray(response.data, ActionCategory.class), HttpHeaderParser.parseCacheHeaders(response));
    }

}
