/*
 * Models one user as received from the server and kept locally. Gson fills the annotated fields
 * from JSON, the COLUMN_ constants name the matching local table columns, and the remaining fields
 * hold per-conversation state such as the last message, draft and unread count. The phone number
 * arrives encrypted, and getPhoneNumber decrypts it on first use and caches the plain value.
 * Changing the unread count notifies observers of the inherited model. Only a subset of fields
 * travels through a Parcel, and the write order must match the read order.
 */
package com.mideno.mideno.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.mideno.mideno.model.base.BaseModel;
import com.mideno.mideno.utils.EncryptionUtils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public class User extends BaseModel {

    public static final String TABLE_NAME = "Users";
    public static final String COLUMN_CHANNEL_ID = "uuid";
    public static final String COLUMN_PHONE_NUMBER = "phone_number";
    public static final String COLUMN_HASHED_PHONE_NUMBER = "hashed_phone_number";
    public static final String COLUMN_AVATAR_URL = "avatar_thumbnail_url";
    public static final String COLUMN_SKIN_COLOR_ID = "skin_color_id";
    public static final String COLUMN_GENDER = "gender";
    public static final String COLUMN_DEVICE_NAME = "device_name";
    public static final String COLUMN_LAST_MESSAGE = "last_message";
    public static final String COLUMN_DRAFT = "message_draft";
    public static final String COLUMN_LAST_MESSAGE_DATE = "last_message_date";
    public static final String COLUMN_LAST_MESSAGE_SEEN_DATE = "last_message_seen_date";
    public static final String COLUMN_NOTIFICATION_NAME = "notification_name";
    public static final String COLUMN_IS_DELETED = "is_deleted";
    public static final String COLUMN_NUMBER_OF_UNREAD_MESSAGES = "number_of_unread_messages";
    public static final String COLUMN_USER_NAME = "user_name";

    @SerializedName("uuid")
    private String channelName;

    /**
     * The server's phone_number value is stored in its encrypted form; phoneNumber below holds the
     * decrypted copy that getPhoneNumber fills on first use.
     */
    @SerializedName("phone_number")
    private String hashedPhoneNumber;
    private String phoneNumber;

    @SerializedName("skin_color")
    private int skinColorId;

    @SerializedName("gender")
    private int gender;

    @SerializedName("clothes")
    private List<Integer> clothesIds = new ArrayList<>();

    @SerializedName("file_url")
    private String avatarUrl;

    @SerializedName("app_version")
    private String appVersion;

    @SerializedName("device_name")
    private String deviceName;

    private String token;

    private SkinColor skinColor;
    private List<Cloth> userClothes = new ArrayList<>();

    private String notificationName;
    /**
     * Zero marks a user with no last message; the sort comparator gives this value special
     * treatment.
     */
    private long lastMessageDate = 0;
    private String lastMessage;
    private String draft;

    private int nrOfUnreadMessages;

    private long lastMessageSeenDate;

    private boolean isDeleted;

    private String userName;

    private int coins;


    /**
     * Gender values as stored in gender; getGender maps 0 to male and any other value to female.
     */
    public static final int MALE = 0;
    public static final int FEMALE = 1;

    /**
     * Builds one string key per user and compares the keys lexicographically, recency part first
     * and name part second. The recency part is the text of 9999999999999 minus the last message
     * date, so later dates give smaller numbers and sort first: dates 2000 and 1000 give
     * 9999999997999 and 9999999998999, which puts the 2000 user ahead. A zero date uses
     * 9999999999999 itself, which places those users after everyone with a positive date, where
     * they are ordered by name alone.
     */
    public static Comparator<User> sSortByNameOrLastMessage = new Comparator<User>() {
        @Override
        public int compare(User o1, User o2) {
            // A null name becomes "~", and names starting with "+" get a "~" prefix. Because "~"
            // sorts after ASCII letters and digits, such entries fall after plain names with the
            // same recency part, so "Ann" comes before "~+123".
            String first = (o1.getLastMessageDate() == 0 ? "9999999999999" : (9999999999999L - o1.getLastMessageDate())) +
                    ((o1.getUserName() == null ? "~" : ( o1.getUserName().startsWith("+") ? "~" + o1.getUserName() : o1.getUserName())));

            String second = (o2.getLastMessageDate() == 0 ? "9999999999999" : (9999999999999L - o2.getLastMessageDate())) +
                    ((o2.getUserName() == null ? "~" : (o2.getUserName().startsWith("+") ? "~" + o2.getUserName() : o2.getUserName())));

            return first.compareTo(second);
        }
    };


    public int getCoins() {
        return coins;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getNotificationName() {
        return notificationName;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public int getNrOfUnreadMessages() {
        return nrOfUnreadMessages;
    }


    public long getLastMessageDate() {
        return lastMessageDate;
    }

    public String getLastMessage() {
        return lastMessage;
    }


    public List<Cloth> getUserClothes() {
        return userClothes;
    }

    public String getDeviceName() {
        return deviceName;
    }


    public SkinColor getSkinColor() {
        return skinColor;
    }

    public String getHashedPhoneNumber() {
        return hashedPhoneNumber;
    }

    public String getDraft() {
        return draft;
    }

    public String getToken() {
        return token;
    }

    /**
     * Returns the cached plain number when it is non-empty, otherwise decrypts hashedPhoneNumber
     * and keeps the result for later calls. When the hashed value is null or empty, nothing is
     * decrypted and the current null or empty phoneNumber is returned.
     */
    public String getPhoneNumber() {
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            return phoneNumber;
        }

        try {
            if (!TextUtils.isEmpty(getHashedPhoneNumber())) {
                phoneNumber = EncryptionUtils.decrypt(getHashedPhoneNumber());
            }
            return phoneNumber;
        } catch (IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | UnsupportedEncodingException | RuntimeException e) {
            e.printStackTrace();
            return "N/A";
        }
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public int getSkinColorId() {
        return skinColorId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public Gender getGender() {
        return (gender == 0 ? Gender.MALE : Gender.FEMALE);
    }

    public List<Integer> getClothIds() {
        return clothesIds;
    }

    public int getGenderIndex() {
        return gender;
    }

    public String getUserName() {
        return userName;
    }


    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setLastMessageDate(long lastMessageDate) {
        this.lastMessageDate = lastMessageDate;
    }

    /**
     * Both unread-count mutators mark the model changed and notify observers with this user; the
     * other setters change state without notifying.
     */
    public void setNrOfUnreadMessages(int nrOfMessages) {
        this.nrOfUnreadMessages = nrOfMessages;
        setChanged();
        notifyObservers(this);
    }

    public void increaseNrOfUnreadMessages() {
        ++nrOfUnreadMessages;
        setChanged();
        notifyObservers(this);
    }

    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public void setNotificationName(String notificationName) {
        this.notificationName = notificationName;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public void setSkinColorId(int skinColorId) {
        this.skinColorId = skinColorId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Stores the given list itself, so later changes to that list show through getClothIds.
     */
    public void setClothesIds(ArrayList<Integer> clothesIds) {
        this.clothesIds = clothesIds;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

    public void setSkinColor(SkinColor skinColor) {
        this.skinColor = skinColor;
    }

    public void setHashedPhoneNumber(String hashedPhoneNumber) {
        this.hashedPhoneNumber = hashedPhoneNumber;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserClothes(List<Cloth> userClothes) {
        this.userClothes = userClothes;
    }

    // ////////////////////// PARCELABLE //////////////////////////
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {

        @Override
        public User createFromParcel(Parcel source) {
            // Called by the Parcelable machinery to rebuild a User through the Parcel constructor
            // below.
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because writeToParcel puts no file descriptors into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base model's fields go first, then seven User fields, and User(Parcel) must read
        // them in the same order and types. Fields not written here, such as phoneNumber, token,
        // skin color, clothes, coins and the message dates, come back at their defaults.
        super.writeToParcel(dest, flags);
        dest.writeString(getDeviceName());
        dest.writeInt(getGenderIndex());
        dest.writeString(getAvatarUrl());
        dest.writeString(getHashedPhoneNumber());
        dest.writeString(getDraft());
        dest.writeString(getUserName());
        dest.writeString(getChannelName());
    }

    public User() {
        super();
    }

    public User(Parcel parcel) {
        // Reads in the order writeToParcel writes: base fields, then device name, gender index,
        // avatar URL, hashed phone number, draft, user name and channel name.
        super(parcel);
        deviceName = parcel.readString();
        gender = parcel.readInt();
        avatarUrl = parcel.readString();
        hashedPhoneNumber = parcel.readString();
        draft = parcel.readString();
        userName = parcel.readString();
        channelName = parcel.readString();
    }

    /**
     * True only when both the device name and the encrypted phone number are null or empty; a user
     * with either one set does not count as empty.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(deviceName) && TextUtils.isEmpty(hashedPhoneNumber);
    }

    public void setCoins(int coins) {
        this.coins = coins;
    }

    public long getLastMessageSeenDate() {
        return lastMessageSeenDate;
    }

    public void setLastMessageSeenDate(long lastMessageSeenDate) {
        this.lastMessageSeenDate = lastMessageSeenDate;
    }
}
