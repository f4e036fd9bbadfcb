/*
 * Logs in by POSTing the hashed phone number to the login endpoint and gives the listener the User
 * that getUser reads from the reply.
 */
package com.mideno.mideno.rest.requests.user;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.mideno.mideno.model.User;
import com.mideno.mideno.rest.requests.base.BaseObjectRequest;
import com.mideno.mideno.rest.service.RequestParameterWrapper;
import com.mideno.mideno.rest.service.RequestUrlFactory;

public class LoginRequest extends BaseObjectRequest<User> {

    private String mHashedPhoneNumber;

    public LoginRequest(String hashedPhoneNumber, Response.Listener<User> responseListener, Response.ErrorListener errorListener) {
        super(Method.POST, RequestUrlFactory.LOGIN_URL, responseListener, errorListener);
        mHashedPhoneNumber = hashedPhoneNumber;
    }

    @Override
    protected Response<User> parseNetworkResponse(NetworkResponse response) {
        return Response.success(getUser(response.data), HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // The body is built with the same helper as the user-exists check, so both requests send
        // the number in the same form, and a change to that helper changes both.
        return RequestParameterWrapper.getUserExistsParam(mHashedPhoneNumber);
    }
}
