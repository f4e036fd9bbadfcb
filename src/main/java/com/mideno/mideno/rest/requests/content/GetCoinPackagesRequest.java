/*
 * Fetches the coin packages from a fixed URL and parses the "data" array into CoinPackage objects.
 * It then flags the package with the highest bonus percentage as best value before delivering the
 * list. An empty result is turned into an error response, so the error listener runs instead of
 * the success listener.
 */
package com.mideno.mideno.rest.requests.content;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.mideno.mideno.model.CoinPackage;
import com.mideno.mideno.rest.requests.base.BaseObjectRequest;
import com.mideno.mideno.rest.service.RequestUrlFactory;
import com.mideno.mideno.utils.ListUtils;

import java.util.List;

public class GetCoinPackagesRequest extends BaseObjectRequest<List<CoinPackage>> {

    public GetCoinPackagesRequest(Response.Listener<List<CoinPackage>> successListener, Response.ErrorListener errorListener) {
        super(Method.GET, RequestUrlFactory.GET_COIN_PACKAGES_URL, successListener, errorListener);
    }

    @Override
    protected Response<List<CoinPackage>> parseNetworkResponse(NetworkResponse response) {
        List<CoinPackage> coinPackages = (List<CoinPackage>) (List) getObjectArray(response.data, CoinPackage.class);
        if (!ListUtils.isEmpty(coinPackages)) {
            // Starting at MIN_VALUE lets any bonus, even a negative one, become the first maximum.
            int maxBonusPercentage = Integer.MIN_VALUE;
            int maxBonusPercentageIndex = -1;
            for (CoinPackage aPackage : coinPackages) {
                // Strict > keeps the first package on ties: for bonuses 0, 10, 10, index 1 is
                // flagged and index 2 is not.
                if (aPackage.getBonusPercentage() > maxBonusPercentage) {
                    maxBonusPercentage = aPackage.getBonusPercentage();
                    maxBonusPercentageIndex = coinPackages.indexOf(aPackage);
                }
            }
            if (maxBonusPercentageIndex > -1)
                coinPackages.get(maxBonusPercentageIndex).setBestValue(true);
            return Response.success(coinPackages, HttpHeaderParser.parseCacheHeaders(response));
        } else {
            // An empty list, including one left empty by a failed parse, becomes a VolleyError, so
            // the caller's error listener runs.
            return Response.error(new VolleyError("Something went wrong, please try again!"));
        }
    }

}
