/*
 * Asks the server, with a POST of the hashed phone number, whether that user exists, and gives the
 * answer to the listener as a Boolean.
 */
package com.mideno.mideno.rest.requests.user;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonElement;
import com.mideno.mideno.rest.requests.base.BaseObjectRequest;
import com.mideno.mideno.rest.service.RequestParameterWrapper;
import com.mideno.mideno.rest.service.RequestUrlFactory;

public class CheckUserExistsRequest extends BaseObjectRequest<Boolean>{

    private String mHashedPhoneNumber;

    public CheckUserExistsRequest(String hashedPhoneNumber, Response.Listener<Boolean> responseListener, Response.ErrorListener errorListener) {
        super(Method.POST, RequestUrlFactory.CHECK_USER_EXISTS_URL, responseListener, errorListener);
        mHashedPhoneNumber = hashedPhoneNumber;
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
        // The gzip-decoded body is parsed as a JSON object and its JSON_TAG_DATA member is read as
        // a boolean. If the body is not an object, or that member is missing or cannot be read as
        // a boolean, the chain throws instead of returning a value.
        return Response.success(
                mGson.fromJson(decodeGzip(response.data), JsonElement.class).getAsJsonObject().get(JSON_TAG_DATA).getAsBoolean(),
                HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        return RequestParameterWrapper.getUserExistsParam(mHashedPhoneNumber);
    }
}
