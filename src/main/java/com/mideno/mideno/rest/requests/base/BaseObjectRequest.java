/*
 * Base Volley request that adds the API headers, asks for gzip bodies and unwraps the "data" field
 * of the server's JSON envelope into typed results. Subclasses implement parseNetworkResponse by
 * passing the raw body bytes to getObjectArray, getObject, getUser or getUserCoins, each of which
 * first runs decodeGzip. Volley then hands the parsed value to deliverResponse, which forwards it
 * to the success listener unless the request was canceled. All requests share one static Gson,
 * built by the first constructor call. handleVolleyError is a separate static helper that logs a
 * failed request and shows a snackbar.
 */
package com.mideno.mideno.rest.requests.base;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.mideno.mideno.R;
import com.mideno.mideno.model.User;
import com.mideno.mideno.storage.nonpersistent.MideNoApplication;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public abstract class BaseObjectRequest<T> extends Request<T> {

    /**
     * Initial socket timeout in milliseconds for the retry policy set in the constructor.
     */
    protected static final int DEFAULT_TIMEOUT = 10 * 1000;
    /**
     * With 1.0, Volley's DefaultRetryPolicy adds the full current timeout on retry, so the single
     * retry waits 20 s after a first try of 10 s.
     */
    protected static final float DEFAULT_BACKOFF_MULTIPLIER = 1.0f;

    /**
     * Shared by every parse helper; it is only non-null once some constructor has run.
     */
    protected static Gson mGson;
    /**
     * Key of the envelope field holding the payload, e.g. {"data": [...]}.
     */
    protected static final String JSON_TAG_DATA = "data";
    private static final String USER_KEY = "user";
    private static final String USER_TOKEN = "token";
    /**
     * Key inside "data" that getUserCoins reads.
     */
    private static final String USER_COINS = "user_coins";

    /**
     * May be null; deliverResponse checks it before calling.
     */
    private final Response.Listener<T> mSuccessListener;

    private static final String HEADER_PARAM_ACCEPT = "Accept";
    private static final String HEADER_PARAM_CONTENT_TYPE = "Content-Type";
    private static final String HEADER_PARAM_PLATFORM = "Platform";
    private static final String HEADER_PARAM_AUTHORIZATION = "Authorization";
    private static final String HEADER_PARAM_ACCEPT_ENCODING = "Accept-Encoding";

    /**
     * The Accept value carries the API version the server should answer with.
     */
    private static final String HEADER_VALUE_ACCEPT = "application/vnd.mideno; version=1";
    private static final String API_VERSION = "1";
    private static final String HEADER_VALUE_CONTENT_TYPE = "application/json";
    private static final String HEADER_VALUE_PLATFORM = "android";
    /**
     * The stored user token is appended directly after this prefix.
     */
    private static final String HEADER_VALUE_AUTHORIZATION_TOKEN_PREFIX = "Token token=";
    private static final String HEADER_VALUE_ACCEPT_ENCODING = "gzip";

    public BaseObjectRequest(int method, String url, Response.Listener<T> successListener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mSuccessListener = successListener;
        if (mGson == null)
            mGson = new GsonBuilder().create();
        // Every subclass gets the 10 s timeout and single retry without setting its own policy.
        // The policy counts this request's retries, so each request gets its own.
        setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT, 1, DEFAULT_BACKOFF_MULTIPLIER));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A fresh map is built on every call, so a token set or cleared between requests takes
        // effect on the next one.
        Map<String, String> headers = new HashMap<>();
        headers.put(HEADER_PARAM_ACCEPT, HEADER_VALUE_ACCEPT);
        headers.put(HEADER_PARAM_CONTENT_TYPE, HEADER_VALUE_CONTENT_TYPE);
        headers.put(HEADER_PARAM_PLATFORM, HEADER_VALUE_PLATFORM);
        // Requests sent while no token is stored go out without an Authorization header.
        if (!TextUtils.isEmpty(MideNoApplication.getUserToken()))
            headers.put(HEADER_PARAM_AUTHORIZATION, HEADER_VALUE_AUTHORIZATION_TOKEN_PREFIX + MideNoApplication.getUserToken());
        // Asking for gzip matters because every parse helper runs the body through decodeGzip.
        headers.put(HEADER_PARAM_ACCEPT_ENCODING, HEADER_VALUE_ACCEPT_ENCODING);
        return headers;
    }

    @Override
    public String getBodyContentType() {
        // Kept equal to the Content-Type header so the body type and header agree.
        return HEADER_VALUE_CONTENT_TYPE;
    }

    @Override
    protected void deliverResponse(T response) {
        // Only successes pass here; failures reach the error listener given to the superclass
        // constructor.
        if (mSuccessListener != null && !isCanceled())
            mSuccessListener.onResponse(response);
    }

    /**
     * Parses {"data":[a,b]} into a two-element list, each element deserialized with type. A
     * JsonSyntaxException or IllegalStateException, e.g. "data" not being an array, is swallowed,
     * and the elements added so far are returned, possibly none. Other exceptions reach the
     * caller.
     */
    public List<Object> getObjectArray(byte[] data, Type type) {
        List<Object> objects = new ArrayList<>();
        try {
            JsonArray jsonArray = mGson.fromJson(decodeGzip(data), JsonElement.class).getAsJsonObject().get(JSON_TAG_DATA).getAsJsonArray();
            for (JsonElement jsonElement : jsonArray) {
                objects.add(mGson.fromJson(jsonElement, type));
            }
        } catch (JsonSyntaxException | IllegalStateException e) {
            e.printStackTrace();
        }
        return objects;
    }

    /**
     * Returns null when "data" is JSON null; otherwise "data" must be an object. Nothing is caught
     * here, so malformed input throws to the caller.
     */
    public Object getObject(byte[] data, Type type) {
        JsonElement jsonObjectData = mGson
                .fromJson(decodeGzip(data), JsonElement.class)
                .getAsJsonObject()
                .get(JSON_TAG_DATA);
        return jsonObjectData.isJsonNull() ? null : mGson.fromJson(jsonObjectData.getAsJsonObject(), type);
    }

    /**
     * Accepts two shapes: {"data":{"user":{...},"token":"t"}} and {"data":{...user
     * fields...,"token":"t"}}. In both, the token is read from the "data" level, not from inside
     * "user".
     */
    public User getUser(byte[] data) {
        JsonObject jsonData = mGson
                .fromJson(decodeGzip(data), JsonElement.class)
                .getAsJsonObject()
                .get(JSON_TAG_DATA)
                .getAsJsonObject();
        User user;
        if (jsonData.has(USER_KEY)) {
            JsonObject userJson = jsonData.get(USER_KEY).getAsJsonObject();
            user = mGson.fromJson(userJson, User.class);
            // The token is optional; without it the User keeps whatever Gson set.
            if (jsonData.has(USER_TOKEN))
                user.setToken(jsonData.get(USER_TOKEN).getAsString());
        } else {
            user = mGson.fromJson(jsonData, User.class);
            if (jsonData.has(USER_TOKEN))
                user.setToken(jsonData.get(USER_TOKEN).getAsString());
        }
        return user;
    }

    public Integer getUserCoins(byte[] data) {
        // -1 is returned when parsing throws one of the two caught exceptions;
        // {"data":{"user_coins":25}} yields 25.
        Integer userCoins = -1;
        try {
            userCoins = mGson
                    .fromJson(BaseObjectRequest.decodeGzip(data), JsonElement.class)
                    .getAsJsonObject()
                    .get(JSON_TAG_DATA)
                    .getAsJsonObject()
                    .get(USER_COINS)
                    .getAsInt();
        } catch (JsonSyntaxException | IllegalStateException e) {
            e.printStackTrace();
        }

        return userCoins;
    }

    /**
     * Returns null when the bytes are not valid gzip (IOException) or memory runs out. Lines are
     * joined without separators, which leaves JSON valid because line breaks only ever appear as
     * whitespace between tokens.
     */
    protected static String decodeGzip(byte[] data) {
        StringBuilder decodedString = new StringBuilder();
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);

            GZIPInputStream gzipStream = new GZIPInputStream(byteStream);
            InputStreamReader reader = new InputStreamReader(gzipStream);
            BufferedReader in = new BufferedReader(reader);

            String line;
            try {
                while ((line = in.readLine()) != null) {
                    decodedString.append(line);
                }
            } finally {
                reader.close();
                in.close();
                gzipStream.close();
            }

        } catch (IOException | OutOfMemoryError e) {
            return null;
        }

        return decodedString.toString();
    }

    /**
     * Context may be null: the English fallback text is used and no snackbar is shown.
     */
    public static void handleVolleyError(Context context, VolleyError volleyError) {
        String error;
        if (context != null)
            error = context.getString(R.string.something_went_wrong);
        else
            error = "Oops. Something went wrong.";
        // A NetworkError means the server was not reached, so the connection message replaces the
        // generic one and nothing more is logged.
        if (volleyError instanceof NetworkError) {
            if (context != null)
                error = context.getString(R.string.no_internet_connection_error);
            else
                error = "Cannot connect to the server. Please check your Internet connection!";
        } else if (volleyError.networkResponse != null) {
            if (volleyError.networkResponse.data != null)
                MideNoApplication.log("VolleyError: " + volleyError.getMessage() + " STATUS CODE: " + volleyError.networkResponse.statusCode + "  message: " + new String(volleyError.networkResponse.data));
            else
                MideNoApplication.log("VolleyError: " + volleyError.getMessage() + " STATUS CODE: " + volleyError.networkResponse.statusCode);
        } else {
            MideNoApplication.log("VolleyError: " + volleyError.getMessage());
        }
        if (context != null)
            SnackbarManager.show(Snackbar.with(context).type(SnackbarType.MULTI_LINE).text(error));
        volleyError.printStackTrace();
    }

}
