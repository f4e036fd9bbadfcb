/*
 * Fetches update information with a GET and gives the listener only the first UpdateInfo in the
 * array the reply holds.
 */
package com.mideno.mideno.rest.requests.user;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.mideno.mideno.model.UpdateInfo;
import com.mideno.mideno.rest.requests.base.BaseObjectRequest;
import com.mideno.mideno.rest.service.RequestUrlFactory;
import com.mideno.mideno.utils.ListUtils;

import java.util.List;

public class GetUpdateInfoRequest extends BaseObjectRequest<UpdateInfo> {

    public GetUpdateInfoRequest(Response.Listener<UpdateInfo> responseListener, Response.ErrorListener errorListener) {
        super(Method.GET, RequestUrlFactory.GET_UPDATE_INFO_URL, responseListener, errorListener);
    }

    @Override
    protected Response<UpdateInfo> parseNetworkResponse(NetworkResponse response) {
        List<Object> updateInfos = getObjectArray(response.data, UpdateInfo.class);
        // getObjectArray returns a list of plain objects, so the first element is cast to
        // UpdateInfo. When ListUtils reports the list empty, the listener receives null instead.
        return Response.success(!ListUtils.isEmpty(updateInfos)? (UpdateInfo) updateInfos.get(0) : null, HttpHeaderParser.parseCacheHeaders(response));
    }
}
