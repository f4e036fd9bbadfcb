/*
 * Composes the server URLs used by the REST layer. Fixed endpoint URLs are built once as static
 * constants from the base URL. The getters append query strings for incremental fetches: list URLs
 * carry a timestamp in seconds, derived from the caller's last update time, plus a per_page of
 * Integer.MAX_VALUE. The skeleton URL carries only the timestamp.
 */
package com.mideno.mideno.rest.service;

public class RequestUrlFactory {

    private static final String BASE_URL_STAGING = "https://staging.chatapp.example/";
    private static final String BASE_URL_PRODUCTION = "https://api.chatapp.example/";

    /**
     * This is a public switch for callers; nothing in this class reads it.
     */
    public static final boolean IS_GZIP_ENABLED = true;

    /**
     * These are the pieces of the query strings. CATEGORIES starts with a slash because it is
     * appended to endpoint paths that have no trailing slash.
     */
    private static final String
            CATEGORIES = "/categories",
            PARAM_AND = "&",
            FIRST_PARAM = "?",
            PARAM_PER_PAGE = "per_page",
            PARAM_TIMESTAMP = "timestamp",
            EQUAL = "="
            ;

    /**
     * The system property mideno.api.url, when set, replaces the production URL. It is read once,
     * when this class is first used, since the URL constants below are composed then.
     */
    public static String getBaseUrl() {
        return "production".equals("production") ? System.getProperty("mideno.api.url", BASE_URL_PRODUCTION) : BASE_URL_STAGING;
    }

    /**
     * The base URLs end with "/", so endpoint paths are appended without a leading slash. These
     * constants are evaluated in order during class initialization, and each one calls getBaseUrl
     * again.
     */
    public static final String CHECK_USER_EXISTS_URL = getBaseUrl() + "user/exists";
    public static final String SIGN_UP_URL = getBaseUrl() + "register";
    public static final String LOGIN_URL = getBaseUrl() + "login";
    public static final String USER_URL = getBaseUrl() + "user";
    private static final String GET_FRIENDS = getBaseUrl() + "user/filter/phone";
    public static final String GET_UPDATE_INFO_URL = getBaseUrl() + "update_info";
    public static final String GET_COIN_PACKAGES_URL = getBaseUrl() + "coin_packages";
    public static final String PURCHASE_URL = getBaseUrl() + "purchase";
    public static final String SELL_URL = getBaseUrl() + "sell";
    private static final String GET_ACTIONS = getBaseUrl() + "animation";
    /**
     * This gives, for example, base + "animation/categories".
     */
    private static final String GET_ACTION_CATEGORIES = GET_ACTIONS + CATEGORIES;
    /**
     * These two already carry their query string, unlike the private bases that the getters extend
     * starting with "?".
     */
    public static final String GET_PURCHASED_ACTIONS = getBaseUrl() + "animation?purchased=true";
    private static final String GET_CLOTHES = getBaseUrl() + "clothes";
    private static final String GET_CLOTH_CATEGORIES = GET_CLOTHES + CATEGORIES;
    public static final String GET_PURCHASED_CLOTHES = getBaseUrl() + "clothes?purchased=true";
    private static final String GET_SKIN_COLORS = getBaseUrl() + "skin_color";
    private static final String GET_SKELETON = getBaseUrl() + "skeleton";

    public static String getFriendsUrl() {
        // Gives per_page=2147483647 and no timestamp.
        return GET_FRIENDS + FIRST_PARAM + PARAM_PER_PAGE + EQUAL + Integer.MAX_VALUE;
    }

    public static String getUserByIdUrl(int id) {
        // For example, id 5 gives base + "user/5".
        return USER_URL + "/" + id;
    }

    public static String getActionsUrl(long lastUpdate) {
        // For example, a lastUpdate of 1500 gives animation?timestamp=2&per_page=2147483647.
        return GET_ACTIONS + FIRST_PARAM + PARAM_TIMESTAMP + EQUAL + getTimestamp(lastUpdate) + PARAM_AND + PARAM_PER_PAGE + EQUAL + Integer.MAX_VALUE;
    }

    public static String getActionCategoriesUrl(long lastUpdate) {
        return GET_ACTION_CATEGORIES + FIRST_PARAM + PARAM_TIMESTAMP + EQUAL + getTimestamp(lastUpdate) + PARAM_AND + PARAM_PER_PAGE + EQUAL + Integer.MAX_VALUE;
    }

    public static String getClothesUrl(long lastUpdate) {
        return GET_CLOTHES + FIRST_PARAM + PARAM_TIMESTAMP + EQUAL + getTimestamp(lastUpdate) + PARAM_AND + PARAM_PER_PAGE + EQUAL + Integer.MAX_VALUE;
    }

    public static String getClothCategoriesUrl(long lastUpdate) {
        return GET_CLOTH_CATEGORIES + FIRST_PARAM + PARAM_TIMESTAMP + EQUAL + getTimestamp(lastUpdate) + PARAM_AND + PARAM_PER_PAGE + EQUAL + Integer.MAX_VALUE;
    }

    public static String getSkinColorsUrl(long lastUpdate) {
        return GET_SKIN_COLORS + FIRST_PARAM + PARAM_TIMESTAMP + EQUAL + getTimestamp(lastUpdate) + PARAM_AND + PARAM_PER_PAGE + EQUAL + Integer.MAX_VALUE;
    }

    public static String getSkeletonUrl(long lastUpdate) {
        // Unlike the other list URLs, this one adds no per_page parameter.
        return GET_SKELETON + FIRST_PARAM + PARAM_TIMESTAMP + EQUAL + getTimestamp(lastUpdate);
    }

    // Converts milliseconds to seconds, rounded up past the given moment
    private static String getTimestamp(long lastUpdateMillis) {
        // Integer division truncates toward zero. So 1999 ms gives 1 + 1 = 2, exactly 2000 gives
        // 3, and 0 gives 1.
        return Long.toString((lastUpdateMillis / 1000) + 1);
    }
}
