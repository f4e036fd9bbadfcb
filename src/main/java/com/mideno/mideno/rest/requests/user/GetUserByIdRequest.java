/*
 * Fetches one user by numeric id with a GET. The id is put into the URL by
 * RequestUrlFactory.getUserByIdUrl, and the listener receives the User that the base class's
 * getUser reads from the reply.
 */
package com.mideno.mideno.rest.requests.user;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.mideno.mideno.model.User;
import com.mideno.mideno.rest.requests.base.BaseObjectRequest;
import com.mideno.mideno.rest.service.RequestUrlFactory;

public class GetUserByIdRequest extends BaseObjectRequest<User> {
    public GetUserByIdRequest(int userId, Response.Listener<User> responseListener, Response.ErrorListener errorListener) {
        super(Method.GET, RequestUrlFactory.getUserByIdUrl(userId), responseListener, errorListener);
    }

    @Override
    protected Response<User> parseNetworkResponse(NetworkResponse response) {
        return Response.success(getUser(response.data), HttpHeaderParser.parseCacheHeaders(response));
    }
}
