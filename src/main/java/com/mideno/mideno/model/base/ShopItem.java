/*
 * Extends a downloadable item with shop data: price and refund in coins, server flags kept as
 * ints, local flags for buying and the cart, and thumbnail URLs per screen density. Each int flag
 * reads as true only when it holds exactly 1, and its setter writes 1 or 0, so any other server
 * value reads as false. Parceling appends this class's fields after DownloadableItem's in a fixed
 * order that the Parcel constructor mirrors. As in the parent, equality needs the same concrete
 * class and equal ids.
 */
package com.mideno.mideno.model.base;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ShopItem extends DownloadableItem implements Parcelable {

    /**
     * Column names for local storage; several equal the JSON keys on the fields below, such as
     * refund_coins, is_purchased, new and in_store.
     */
    public static final String COLUMN_COINS = "coins";
    public static final String COLUMN_REFUND_COINS = "refund_coins";
    public static final String COLUMN_FILE_NAME = "file_name";
    public static final String COLUMN_FILE_URL = "file_url";
    public static final String COLUMN_IS_PURCHASED = "is_purchased";
    public static final String COLUMN_NEW = "new";
    public static final String COLUMN_FEATURED = "featured";
    public static final String COLUMN_RELEASED = "released";
    public static final String COLUMN_IN_STORE = "in_store";
    public static final String COLUMN_DOWNLOADED = "downloaded";

    /**
     * Only isDeleted reads this value; it has no setter here and is not parceled.
     */
    @SerializedName("is_deleted")
    private int isDeleted;

    @SerializedName("is_purchased")
    private int purchased;

    @SerializedName("new")
    private int newItem;

    private int featured;

    private int released;

    private int coins;

    @SerializedName("refund_coins")
    private int refundCoins;



    @SerializedName("in_store")
    private int inStore;

    /**
     * Client-side flags with no serialized name; addedToCart is parceled but clickedForBuy is not.
     */
    private boolean clickedForBuy;
    private boolean addedToCart;

    /**
     * One thumbnail URL per screen density, filled from JSON. None of these five is parceled,
     * while thumbnailUrl below is.
     */
    @SerializedName("hdpi_url")
    private String thumbnail_hdpi;

    @SerializedName("mdpi_url")
    private String thumbnail_mdpi;

    @SerializedName("xhdpi_url")
    private String thumbnail_xhdpi;

    @SerializedName("xxhdpi_url")
    private String thumbnail_xxhdpi;

    @SerializedName("xxxhdpi_url")
    private String thumbnail_xxxhdpi;

    private String thumbnailUrl;


    public ShopItem() {}


    public int getCoins() {
        return coins;
    }

    public int getRefundCoins() {
        return refundCoins;
    }

    public boolean isClickedForBuy() {
        return clickedForBuy;
    }

    public boolean isDeleted() {
        return isDeleted == 1;
    }

    public boolean isPurchased() {
        return purchased ==  1;
    }

    public boolean isNewItem() {
        return newItem == 1;
    }

    public boolean isFeatured() {
        return featured == 1;
    }

    public boolean isReleased() {
        return released == 1;
    }

    public boolean isInStore(){
        return inStore == 1;
    }

    public boolean isAddedToCart() {
        return addedToCart;
    }

    public String getThumbnail_hdpi() {
        return thumbnail_hdpi;
    }

    public String getThumbnail_mdpi() {
        return thumbnail_mdpi;
    }

    public String getThumbnail_xhdpi() {
        return thumbnail_xhdpi;
    }

    public String getThumbnail_xxhdpi() {
        return thumbnail_xxhdpi;
    }

    public String getThumbnail_xxxhdpi() {
        return thumbnail_xxxhdpi;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }


    public void setCoins(int coins) {
        this.coins = coins;
    }

    public void setClickedForBuy(boolean clickedForBuy) {
        this.clickedForBuy = clickedForBuy;
    }

    public void setRefundCoins(int refundCoins) {
        this.refundCoins = refundCoins;
    }

    /**
     * Flag setters store the boolean as 1 or 0, so the is-getters, which test for 1, read it back
     * unchanged.
     */
    public void setPurchased(boolean purchased) {
        this.purchased = purchased ? 1 : 0;
    }

    public void setNewItem(boolean newItem) {
        this.newItem = newItem ? 1 : 0;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured ? 1 : 0;
    }

    public void setReleased(boolean released) {
        this.released = released ? 1 : 0;
    }

    public void setInStore(boolean isInStore) {
        this.inStore = isInStore ? 1 : 0;
    }

    public void setAddedToCart(boolean addedToCart) {
        this.addedToCart = addedToCart;
    }

    public void setThumbnail_hdpi(String thumbnail_hdpi) {
        this.thumbnail_hdpi = thumbnail_hdpi;
    }

    public void setThumbnail_mdpi(String thumbnail_mdpi) {
        this.thumbnail_mdpi = thumbnail_mdpi;
    }

    public void setThumbnail_xhdpi(String thumbnail_xhdpi) {
        this.thumbnail_xhdpi = thumbnail_xhdpi;
    }

    public void setThumbnail_xxhdpi(String thumbnail_xxhdpi) {
        this.thumbnail_xxhdpi = thumbnail_xxhdpi;
    }

    public void setThumbnail_xxxhdpi(String thumbnail_xxxhdpi) {
        this.thumbnail_xxxhdpi = thumbnail_xxxhdpi;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    // //////////////// PARCELABLE //////////////

    public static final Parcelable.Creator<ShopItem> CREATOR = new Parcelable.Creator<ShopItem>() {

        public ShopItem createFromParcel(Parcel source) {
            return new ShopItem(source);
        }

        public ShopItem[] newArray(int size) {
            return new ShopItem[size];
        }
    };


    public ShopItem(Parcel parcel) {
        super(parcel);
        // Reads in exactly the order writeToParcel writes. inStore comes before released on both
        // sides, so changing that order on one side alone would swap the two flags.
        coins = parcel.readInt();
        refundCoins = parcel.readInt();
        purchased = parcel.readInt();
        newItem = parcel.readInt();
        featured = parcel.readInt();
        inStore = parcel.readInt();
        released = parcel.readInt();
        // Uses the same 1-or-0 encoding as the parent's downloaded flag.
        addedToCart = parcel.readInt() == 1;
        thumbnailUrl = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parent fields go first, then coins, refund, the five int flags as raw values, the cart
        // flag as 1 or 0, and thumbnailUrl.
        super.writeToParcel(dest, flags);
        dest.writeInt(coins);
        dest.writeInt(refundCoins);
        dest.writeInt(purchased);
        dest.writeInt(newItem);
        dest.writeInt(featured);
        dest.writeInt(inStore);
        dest.writeInt(released);
        dest.writeInt(addedToCart ? 1 : 0);
        dest.writeString(thumbnailUrl);
    }

    @Override
    public boolean equals(Object obj) {

        // Compare by target canonical names first so that we don't accidentally compare
        // different items (ex. comparing a Gift with a Sticker).
        if (obj != null && getClass().getCanonicalName().equals(obj.getClass().getCanonicalName())) {
            // Only reached when obj's class has the same canonical name as this one; this item's
            // id must be non-null.
            return getId().equals(((ShopItem) obj).getId());
        }

        return false;
    }

}
