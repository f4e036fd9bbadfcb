/*
 * Gathers the analytics event names and parameter keys used across the app as string constants,
 * and forwards sessions and events to FlurryAgent through static methods. Every log overload ends
 * in FlurryAgent.logEvent: the single-pair form wraps its key and value in a new one-entry map and
 * hands it to the map form, which passes the map straight through. No state is kept here beyond
 * the constants, and startSession and endSession pass the given Context to the agent's session
 * start and end calls.
 */
package com.mideno.mideno.config;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Has only static members, so callers use the class name directly and never need an instance.
 */
public class FlurryManager {

    // Flurry keys

    public static final String FLURRY_KEY_PROD = "YOUR_FLURRY_KEY_PROD";
    public static final String FLURRY_KEY_DEBUG = "YOUR_FLURRY_KEY_DEBUG";

    // Events
    public static final String VIEW_GET_STARTED = "View get started";
    public static final String VIEW_PHONE_NUMBER = "View phone number";
    public static final String VIEW_VERIFICATION_CODE = "View verification code";
    public static final String VIEW_CART = "View cart";
    public static final String VIEW_COIN_PACKAGES = "View coin packages";
    public static final String VIEW_SETTINGS = "View settings";
    public static final String VIEW_CHAT = "View chat";
    public static final String VIEW_FRIENDS = "View friends";
    public static final String VIEW_GENDER = "View gender";
    public static final String VIEW_PROFILE = "View Profile";
    public static final String PREVIEW_ACTION = "Preview action";
    public static final String SEND_ACTION = "Send Action";
    public static final String COIN_PACKAGE_PURCHASED = "Purchase Coin Package";
    public static final String ITEM_PURCHASED = "Purchase Items";
    public static final String SEND_MESSAGE = "Send Message";
    public static final String LOGIN_CREATE_USER = "Login create user";
    public static final String LOGIN_WITH_EXISTING_USER = "Login with existing user";

    /**
     * Verification events record which SMS or call provider handled the request and whether the
     * request or the check failed, each under its own name.
     */
    public static final String SMS_REQ_SENT_TWILIO = "SMS request sent Twilio";
    public static final String SMS_REQ_FAILED_TWILIO = "Failed verification Twilio SMS";
    public static final String SMS_REQ_SENT_NEXMO = "SMS request sent Nexmo";
    public static final String SMS_REQ_FAILED_NEXMO = "Failed verification Nexmo SMS";
    public static final String PHONE_NO_AUTOCOMPLETE_FAILED = "Phone number autocomplete failed";
    public static final String VERIF_PROCESS_FAILED = "Failed verification process";
    public static final String CALL_REQ_SENT_TWILIO = "Call request sent Twilio";
    public static final String CALL_REQ_FAILED_TWILIO = "Failed verification Twilio call";

    public static final String VERIF_PROCESS_FAILED_VIEW_FAQ = "Failed verification view FAQ";
    public static final String VERIF_PROCESS_FAILED_EMAIL_US = "Failed verification email us";
    public static final String VERIF_CODE_INCORRECT = "Verification code incorrect";
    public static final String MIME_BOT_INVITE = "MimeBot Suggested to Invite";
    public static final String ASSET_FILE_DOWNLOAD_FAILED = "Asset file download failed";
    public static final String ASSET_UNZIP_FAILED = "Asset unzip failed";
    /**
     * ASSET_UNZIP_SUCCEED and ASSET_UNZIP_SUCCEEDED hold different text, so logging one or the
     * other produces two separate events.
     */
    public static final String ASSET_UNZIP_SUCCEED = "Asset unzip succeed";
    public static final String ASSET_UNZIP_SUCCEEDED = "Asset unzip succeeded";
    public static final String SKELETON_LOAD_FAILED = "Skeleton load failed";

    // Rate events
    public static final String SETTINGS_RATE = "Tap Rate on Play Store (Settings)";
    public static final String SAVE_AVATAR = "Save avatar";
    public static final String WORE_CLOTHING_IN_CHAT = "Wore Clothing In Chat";

    // Tweet events
    public static final String SETTINGS_TWEET = "Tap Tweet about MideNo (Settings)";

    // Email Us events

    public static final String SETTINGS_EMAIL_US = "Tap Email Us (Settings)";
    public static final String SETTINGS_EMAIL_US_WITH_DATABASE = "Long Tap Email Us (Settings)";

    // Social events

    public static final String SETTINGS_FB_SHARE = "Tap Share on FB (Settings)";
    public static final String SETTINGS_FOLLOW_TWITTER = "Tap Follow us on Twitter";
    public static final String SETTINGS_LIKE_ON_FACEBOOK = "Tap Like us on Facebook";

    public static final String SETTINGS_PRIVACY_POLICY = "Tap Privacy Police";
    public static final String SETTINGS_TERMS_OF_SERVICE = "Tap Terms of Service";
    public static final String SETTINGS_FAQ = "Tap FAQ";

    // Settings switch events

    public static final String SETTINGS_TURN_ANIM_SOUND_ON = "Turn ON Sound Effects";
    public static final String SETTINGS_TURN_ANIM_SOUND_OFF = "Turn OFF Sound Effects";

    public static final String SETTINGS_TURN_PUSH_SOUND_ON = "Turn ON Sound";
    public static final String SETTINGS_TURN_PUSH_SOUND_OFF = "Turn OFF Sound";

    public static final String SETTINGS_TURN_PUSH_VIBRATION_ON = "Turn ON Vibration";
    public static final String SETTINGS_TURN_PUSH_VIBRATION_OFF = "Turn OFF Vibration";

    public static final String SETTINGS_TURN_CONTENT_PUSH_ON = "Turn ON Content push notifications";
    public static final String SETTINGS_TURN_CONTENT_PUSH_OFF = "Turn OFF Content push notifications";

    public static final String SETTINGS_TURN_AUTO_PHOTO_SAVE_ON = "Turn ON Save incoming photos to your Gallery";
    public static final String SETTINGS_TURN_AUTO_PHOTO_SAVE_OFF = "Turn OFF Save incoming photos to your Gallery";

    // Send message with photo share icon

    public static final String TAP_PHOTO_SENDING = "Tap Photo sharing icon";

    // Events related to photo sending

    public static final String TAP_PHOTO_LIBRARY = "Send Photo from Photo Library";
    public static final String TAP_CAMERA = "Send Photo from Camera";

    // Invite events

    public static final String SPREAD_THE_WORD_MENU = "Tap Spread the word from Menu";
    public static final String INVITE_BOTTOM_FRIENDS_SCREEN = "Tap Invite from Friends Screen";
    public static final String SPREAD_BOTTOM_FRIENDS_SCREEN = "Tap Spread the word from Friends screen";
    public static final String SEND_SMS_INVITE = "Tap Invite Friends (SMS) from Menu";

    // Send message to MimeBot

    public static final String SEND_MSG_MIME_BOT = "Send message to MimeBot";

    // Action properties
    public static final String ASSET_SKELETON = "Skeleton";
    public static final String ASSET_CLOTHES = "Cloth";
    public static final String ASSET_ACTION = "Action";

    public static final String ASSET_ACTION_NAME = "Action Shortcut Name";


    // Parameters

    public static final String PARAM_ERROR = "Error";
    public static final String PARAM_ID = "Id";
    public static final String PARAM_VALID = "Valid";
    public static final String PARAM_MESSAGE_LENGTH = "Message Length";
    public static final String PARAM_COIN_PACKAGE_ID = "Coin package Id";


    // Starts Flurry Session
    public static void startSession(Context context) {
        FlurryAgent.onStartSession(context);
    }


    // Ends Flurry Session
    public static void endSession(Context context) {
        FlurryAgent.onEndSession(context);
    }


    // Flurry event log
    public static void log(String event) {
        FlurryAgent.logEvent(event);
    }

    /**
     * Passes the byte unchanged to FlurryAgent.setGender; the meaning of each value is defined by
     * that library and is not checked here.
     */
    public static void setGender(byte gender) {
        FlurryAgent.setGender(gender);
    }

    // Flurry event log with parameters
    public static void log(String event, Map<String, String> params) {
        // Forwards the caller's map to the agent as the event's parameters.
        FlurryAgent.logEvent(event, params);
    }


    /**
     * Convenience form for one parameter: builds a fresh HashMap on each call so no map is shared
     * between events, then delegates to the map overload; for example log(SEND_MESSAGE,
     * PARAM_MESSAGE_LENGTH, "12") sends one event with the single pair Message Length to 12.
     */
    public static void log(String event, String key, String value) {
        Map<String, String> params = new HashMap<>();
        params.put(key, value);
        log(event, params);
    }
}
