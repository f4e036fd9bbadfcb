/*
 * Fetches actions from a caller-supplied URL with GET and parses the "data" array of the body into
 * a list of Action for the success listener.
 */
package com.mideno.mideno.rest.requests.content;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.mideno.mideno.model.Action;
import com.mideno.mideno.rest.requests.base.BaseObjectRequest;

import java.util.List;

public class GetActionsRequest extends BaseObjectRequest<List<Action>> {

    public GetActionsRequest(String url, Response.Listener<List<Action>> successListener, Response.ErrorListener errorListener) {
        super(Method.GET, url, successListener, errorListener);
    }

    @Override
    protected Response<List<Action>> parseNetworkResponse(NetworkResponse response) {
        // A failed parse yields an empty or partial list, still delivered as a success.
        return Response.success((List<Action>) (List) getObjectArray(response.data, Action.class), HttpHeaderParser.parseCacheHeaders(response));
    }

}
