/*
 * Sends the hashed phone numbers of contacts to the friends endpoint and turns the reply into a
 * set of User objects named after those contacts. The map passed in is keyed by hashed phone
 * number, with contact names as values. getBody sends only the keys, and getUsers later looks up
 * each returned user in the same map to give it a name.
 */
package com.mideno.mideno.rest.requests.user;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mideno.mideno.model.User;
import com.mideno.mideno.rest.requests.base.BaseObjectRequest;
import com.mideno.mideno.rest.service.RequestParameterWrapper;
import com.mideno.mideno.rest.service.RequestUrlFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GetFriendsByPhone extends BaseObjectRequest<Set<User>> {

    private HashMap<String, String> mHashedPhoneNumbers;
    private static final String USERS_KEY = "users";

    public GetFriendsByPhone(HashMap<String, String> contactsHashMap, Response.Listener<Set<User>> responseListener, Response.ErrorListener errorListener){
        super(Method.POST, RequestUrlFactory.getFriendsUrl() , responseListener, errorListener);
        mHashedPhoneNumbers = contactsHashMap;
    }

    @Override
    protected Response<Set<User>> parseNetworkResponse(NetworkResponse response) {
        return Response.success(getUsers(response.data), HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        return RequestParameterWrapper.getFriendsBody(mHashedPhoneNumbers.keySet());
    }

    private Set<User> getUsers(byte[] data) {
        JsonObject jsonData = mGson.fromJson(decodeGzip(data), JsonElement.class).getAsJsonObject().get(JSON_TAG_DATA).getAsJsonObject();
        // Stays null when the data object has no users member, so the listener can receive null
        // rather than an empty set.
        Set<User> userSet = null;
        if (jsonData.has(USERS_KEY)) {
            JsonArray usersJson = jsonData.get(USERS_KEY).getAsJsonArray();
            List<User> users = Arrays.asList(mGson.fromJson(usersJson, User[].class));
            for (User u : users) {
                // A contact name is used when the map holds a non-empty name for the user's hashed
                // number. For example, if the map links hash h to a contact name, a user returned
                // with h takes that name. A hash that is missing from the map, or mapped to an
                // empty string, falls back to the user's phone number.
                if (!TextUtils.isEmpty(mHashedPhoneNumbers.get(u.getHashedPhoneNumber()))) {
                    u.setUserName(mHashedPhoneNumbers.get(u.getHashedPhoneNumber()));
                } else {
                    u.setUserName(u.getPhoneNumber());
                }
            }
            userSet = new HashSet<>(users);
        }
        return userSet;
    }
}
