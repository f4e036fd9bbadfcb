/*
 * Fetches cloth categories with a GET whose URL RequestUrlFactory builds from updateTS, and
 * delivers the "data" array as a list of ClothCategory.
 */
package com.mideno.mideno.rest.requests.content;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.mideno.mideno.model.ClothCategory;
import com.mideno.mideno.rest.requests.base.BaseObjectRequest;
import com.mideno.mideno.rest.service.RequestUrlFactory;

import java.util.List;

public class GetClothCategoriesRequest extends BaseObjectRequest<List<ClothCategory>> {

    public GetClothCategoriesRequest(long updateTS, Response.Listener<List<ClothCategory>> successListener, Response.ErrorListener errorListener) {
        super(Method.GET, RequestUrlFactory.getClothCategoriesUrl(updateTS), successListener, errorListener);
    }

    @Override
    protected Response<List<ClothCategory>> parseNetworkResponse(NetworkResponse response) {
        // Elements are real ClothCategory objects because getObjectArray deserializes each with
        // that class.
        return Response.success((List<ClothCategory>) (List) getObjectArray(response.data, ClothCategory.class), HttpHeaderParser.parseCacheHeaders(response));
    }

}
