/*
 * Builds the JSON request bodies for the REST endpoints and returns each as the bytes of its
 * serialized text, encoded in the platform default charset. Every method is static and keeps no
 * state, so calls can come in any order, and each one fills a fresh JSONObject or JSONArray from
 * its arguments. A JSONException from a put is printed and swallowed. Callers therefore never see
 * that exception, but a body may be missing keys.
 */
package com.mideno.mideno.rest.service;

import android.text.TextUtils;

import com.mideno.mideno.model.Cloth;
import com.mideno.mideno.utils.ListUtils;

import java.util.Calendar;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestParameterWrapper {

    /**
     * These are the JSON keys shared by the builders below. PARAM_CLOTH ("clothing") tags a single
     * item in purchase and sell bodies, while PARAM_CLOTHES holds the id array in the update-user
     * body.
     */
    private static final String PARAM_DEVICE_NAME = "device_name";
    private static final String PARAM_PHONE_NUMBER = "phone_number";
    private static final String PARAM_PHONE_NUMBERS = "phone_numbers";
    private static final String PARAM_GENDER = "gender";
    private static final String PARAM_PURCHASES = "purchases";
    private static final String PARAM_COIN_PACKAGES = "coin_packages";
    private static final String PARAM_CLOTHES = "clothes";
    private static final String PARAM_ANIMATION = "animation";
    private static final String PARAM_CLOTH = "clothing";
    private static final String PARAM_SKIN_COLOR = "skin_color";
    private static final String PARAM_COINS = "coins";
    private static final String PARAM_PLATFORM = "platform";
    private static final String PARAM_APP_VERSION = "app_version";
    private static final String PARAM_AVATAR = "avatar";
    private static final String PARAM_TIMEZONE = "timezone_offset";
    private static final String PARAM_REGISTRATION_ID = "registration_id";

    public static byte[] getUserExistsParam(String hashedPhoneNumber) {
        JSONObject postBody = new JSONObject();
        try {
            // The result is {"phone_number":"<value>"}, with the value sent exactly as the caller
            // passed it.
            postBody.put(PARAM_PHONE_NUMBER, hashedPhoneNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return postBody.toString().getBytes();
    }

    public static byte[] getSignUpParams(String hashedPhoneNumber, int gender, String deviceName, String appVersion, String platform) {
        JSONObject postBody = new JSONObject();
        // Puts the five sign-up fields in order. If one put fails, the keys after it are skipped
        // and the partial object is still returned. Gender is sent as a JSON number.
        try {
            postBody.put(PARAM_PHONE_NUMBER, hashedPhoneNumber);
            postBody.put(PARAM_GENDER, gender);
            postBody.put(PARAM_DEVICE_NAME, deviceName);
            postBody.put(PARAM_APP_VERSION, appVersion);
            postBody.put(PARAM_PLATFORM, platform);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return postBody.toString().getBytes();
    }

    /**
     * Writes the wrapper object by hand around the array text. For example, a set holding a and b
     * gives {"phone_numbers":["a","b"]}, and the array order follows the set's iteration order.
     */
    public static byte[] getFriendsBody(Set<String> hashedPhoneNumbers) {
        JSONArray phoneNumberArray = new JSONArray();
        for (String phoneNumber : hashedPhoneNumbers) {
            phoneNumberArray.put(phoneNumber);
        }

        byte[] bytes;
        try {
            bytes = ("{\"" + PARAM_PHONE_NUMBERS + "\":" + phoneNumberArray.toString() + "}").getBytes();
        } catch (OutOfMemoryError ome) {
            ome.printStackTrace();
            bytes = new byte[] {};
        }
        return bytes;
    }

    /**
     * Builds one object per item, all actions first and then all clothes. For example, actionIds
     * [3] and clothIds [7] give {"purchases":[{"animation":3},{"clothing":7}]}, and two empty
     * lists give {"purchases":[]}.
     */
    public static byte[] getPurchaseBody(List<Integer> actionIds, List<Integer> clothIds) {
        JSONArray jsonArray = new JSONArray();

        if (!ListUtils.isEmpty(actionIds)) {
            for (Integer actionId : actionIds) {
                try {
                    JSONObject postBody = new JSONObject();
                    postBody.put(PARAM_ANIMATION, actionId);
                    jsonArray.put(postBody);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!ListUtils.isEmpty(clothIds)) {
            for (Integer clothId : clothIds) {
                try {
                    JSONObject postBody = new JSONObject();
                    postBody.put(PARAM_CLOTH, clothId);
                    jsonArray.put(postBody);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // String concatenation calls the array's toString, so the nested objects are serialized
        // inline.
        return ("{\"" + PARAM_PURCHASES + "\":" + jsonArray + "}").getBytes();
    }

    /**
     * Sells exactly one item. A non-empty actionId wins and clothId is then ignored; otherwise
     * clothId is sent even if it is empty. Both ids go out as JSON strings, so ("", "12") gives
     * {"clothing":"12"}.
     */
    public static byte[] getSellBody(String actionId, String clothId) {
        JSONObject jsonObject = new JSONObject();
        if (!TextUtils.isEmpty(actionId)) {
            try {
                jsonObject.put(PARAM_ANIMATION, actionId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                jsonObject.put(PARAM_CLOTH, clothId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject.toString().getBytes();
    }

    /**
     * Adds only the fields that carry a value. Lists must be non-empty, strings must be non-empty,
     * and a skinColor of -1 is the sentinel for leaving that key out.
     */
    public static byte[] getUpdateUserBody(List<Cloth> clothes, List<Integer> coinPackageIds, String appVersion, int skinColor, String avatar, String registrationId) {
        JSONObject postBody = new JSONObject();
        if (!ListUtils.isEmpty(clothes)) {
            // Only the cloth ids are sent, not the full Cloth objects.
            JSONArray clothIds = new JSONArray();
            for (Cloth c : clothes) {
                clothIds.put(c.getId());
            }
            try {
                postBody.put(PARAM_CLOTHES, clothIds);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!ListUtils.isEmpty(coinPackageIds)) {
            JSONArray conPckIds = new JSONArray();
            for (Integer i : coinPackageIds) {
                conPckIds.put(i);
            }
            try {
                postBody.put(PARAM_COIN_PACKAGES, conPckIds);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!TextUtils.isEmpty(appVersion)) {
            try {
                postBody.put(PARAM_APP_VERSION, appVersion);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (skinColor != -1) {
            try {
                postBody.put(PARAM_SKIN_COLOR, skinColor);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!TextUtils.isEmpty(avatar)) {
            try {
                postBody.put(PARAM_AVATAR, avatar);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!TextUtils.isEmpty(registrationId)) {
            try {
                postBody.put(PARAM_REGISTRATION_ID, registrationId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            // This key is always added, even when every optional field was skipped. It is the
            // default time zone's raw offset in milliseconds, without daylight saving; for
            // example, UTC+2 gives 7200000.
            postBody.put(PARAM_TIMEZONE, Calendar.getInstance().getTimeZone().getRawOffset());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return postBody.toString().getBytes();
    }
}
