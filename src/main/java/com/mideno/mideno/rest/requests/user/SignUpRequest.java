/*
 * Registers a new user with a POST to the sign-up endpoint and gives the listener the User that
 * getUser reads from the reply. The constructor only stores the values. They become bytes only
 * when Volley calls getBody, in this order: hashed number, gender, device name, app version,
 * platform.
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

public class SignUpRequest extends BaseObjectRequest<User> {

    private String mHashedPhoneNumber;
    /**
     * Kept as an int code and passed to getSignUpParams unchanged; no range is checked here.
     */
    private int mGender;
    private String mDeviceName;
    private String mAppVersion;
    private String mPlatform;

    public SignUpRequest(String hashedPhoneNumber, int gender, String deviceName, String appVersion, String platform, Response.Listener<User> responseListener, Response.ErrorListener errorListener) {
        super(Method.POST, RequestUrlFactory.SIGN_UP_URL, responseListener, errorListener);
        mHashedPhoneNumber = hashedPhoneNumber;
        mGender = gender;
        mDeviceName = deviceName;
        mAppVersion = appVersion;
        mPlatform = platform;
    }

    @Override
    protected Response<User> parseNetworkResponse(NetworkResponse response) {
        return Response.success(getUser(response.data), HttpHeaderParser.parseCacheHeaders(response));
    }
    
    @Override
    public byte[] getBody() throws AuthFailureError {
        return RequestParameterWrapper.getSignUpParams(mHashedPhoneNumber, mGender, mDeviceName, mAppVersion, mPlatform);
    }

}
