/*
 * Updates the user's profile with a PUT to the user endpoint and gives the listener the User that
 * getUser reads from the reply. The constructor stores its arguments without copying them, and
 * getBody serializes them only when the request is sent. Because of this, changes to the cloth or
 * coin package lists made before sending change what is sent.
 */
package com.mideno.mideno.rest.requests.user;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.mideno.mideno.model.Cloth;
import com.mideno.mideno.model.User;
import com.mideno.mideno.rest.requests.base.BaseObjectRequest;
import com.mideno.mideno.rest.service.RequestParameterWrapper;
import com.mideno.mideno.rest.service.RequestUrlFactory;

import java.util.List;

public class UpdateUserRequest extends BaseObjectRequest<User> {
    private List<Cloth> mUserClothes;
    private List<Integer> mCoinPackageIds;
    private String mAppVersion;
    private int mSkinColorId;
    private String mAvatar;
    private String mRegistrationId;

    public UpdateUserRequest(List<Cloth> clothes, List<Integer> coinPackageIds, String appVersion, int skinColorId, String avatar, String registrationId,
                             Response.Listener<User> responseListener, Response.ErrorListener errorListener) {
        super(Method.PUT, RequestUrlFactory.USER_URL, responseListener, errorListener);
        mUserClothes = clothes;
        mCoinPackageIds = coinPackageIds;
        mAppVersion = appVersion;
        mSkinColorId = skinColorId;
        mAvatar = avatar;
        mRegistrationId = registrationId;
    }

    @Override
    protected Response<User> parseNetworkResponse(NetworkResponse response) {
        return Response.success(getUser(response.data), HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // All six values go to getUpdateUserBody in one call. Any reference field may be null
        // here, because the constructor takes whatever it is given, and how a null is written is
        // left to that helper.
        return RequestParameterWrapper.getUpdateUserBody(mUserClothes, mCoinPackageIds, mAppVersion, mSkinColorId, mAvatar, mRegistrationId);
    }
}
