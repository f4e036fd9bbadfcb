/*
 * Holds one clothing category, which Gson fills from JSON and the setters fill from database
 * columns named by the constants below. The group ids arrive either as a JSON array or, through
 * setCategoryGroup, as a colon-separated string. The gender is kept as an int that matches Gender
 * ordinals. Only the id, thumbnailUrl, name, group ids and gender cross a Parcel, so the order,
 * update date and density thumbnails are not carried that way. getLatestUpdateDate folds a list
 * into the newest update date.
 */
package com.mideno.mideno.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.mideno.mideno.model.base.BaseModel;
import com.mideno.mideno.utils.ListUtils;

import java.util.ArrayList;
import java.util.List;

public class ClothCategory extends BaseModel implements Parcelable {

    /**
     * Table and column names for the local database; COLUMN_ORDER uses the same key as the JSON
     * field order_position.
     */
    public static final String TABLE_NAME = "ClothesCategories";
    public static final String COLUMN_ORDER = "order_position";
    public static final String COLUMN_CATEGORY_GROUP = "category_group";
    public static final String COLUMN_CATEGORY_NAME = "category_name";
    public static final String COLUMN_GENDER = "gender";

    @SerializedName("updated_date")
    private long updatedDate;

    @SerializedName("order_position")
    private int order;

    /**
     * Stays null until the JSON "group" array or setCategoryGroup supplies values.
     */
    @SerializedName("group")
    private List<Integer> groupIds;

    private  String name;

    /**
     * One thumbnail URL for each screen density bucket, each read from its own JSON key.
     */
    @SerializedName("mdpi_url")
    private String thumbnail_mdpi;

    @SerializedName("hdpi_url")
    private String thumbnail_hdpi;

    @SerializedName("xhdpi_url")
    private String thumbnail_xhdpi;

    @SerializedName("xxhdpi_url")
    private String thumbnail_xxhdpi;

    @SerializedName("xxxhdpi_url")
    private String thumbnail_xxxhdpi;

    private String thumbnailUrl;

    /**
     * Holds a Gender ordinal, where 0 is MALE and 1 is FEMALE.
     */
    private int gender;

    public ClothCategory(){}

    public Gender getGender() {
        // Any value other than 0 maps to FEMALE, so an unexpected 5 still reads as FEMALE.
        return gender == 0 ? Gender.MALE : Gender.FEMALE;
    }

    public int getGenderIndex() {
        return gender;
    }

    public long getUpdatedDate() {
        return updatedDate;
    }

    public List<Integer> getCategoryGroup() {
        return groupIds;
    }

    public int getOrder() {
        return order;
    }

    public String getName(){
        return name;
    }


    public String getThumbnailUrl() {
        return thumbnailUrl;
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

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setName(String name){
        this.name = name;
    }

    public void setOrder(int order){
        this.order = order;
    }

    /**
     * Splits on ":" and parses each part, so "3:7:12" becomes [3, 7, 12]; a null or empty string
     * leaves the current list untouched, and a part that is not a number makes Integer.parseInt
     * throw NumberFormatException.
     */
    public void setCategoryGroup(String categoryGroup) {
        if(!TextUtils.isEmpty(categoryGroup)) {
            String[] groupIdParts = categoryGroup.split(":");
            groupIds = new ArrayList<>();
            for (String groupIdPart : groupIdParts) {
                groupIds.add(Integer.parseInt(groupIdPart));
            }
        }
    }

    public void setGender(Gender gender) {
        // Stores the ordinal, so MALE becomes 0 and FEMALE becomes 1, which getGender maps back.
        this.gender = gender.ordinal();
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setThumbnail_hdpi(String thumbnail_hdpi) {
        this.thumbnail_hdpi = thumbnail_hdpi;
    }

    public void setThumbnail_mdpi(String thumbnail_mdpi) {
        this.thumbnail_mdpi = thumbnail_mdpi;
    }

    public void setThumbnail_xhdpi(String thumbnail_xhdpi) {
        this.thumbnail_xhdpi= thumbnail_xhdpi;
    }

    public void setThumbnail_xxhdpi(String thumbnail_xxhdpi) {
        this.thumbnail_xxhdpi= thumbnail_xxhdpi;
    }

    public void setThumbnail_xxxhdpi(String thumbnail_xxxhdpi) {
        this.thumbnail_xxxhdpi= thumbnail_xxxhdpi;
    }


    /**
     * Reads the fields in exactly the order writeToParcel writes them, so the two methods must
     * change together.
     */
    public ClothCategory(Parcel in){
        setId(in.readInt());
        thumbnailUrl = in.readString();
        name = in.readString();
        groupIds = (ArrayList<Integer>) in.readSerializable();
        setGender(in.readInt());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(getId());
        out.writeString(thumbnailUrl);
        out.writeString(name);
        // The cast needs groupIds to be an ArrayList or null; setCategoryGroup always builds an
        // ArrayList.
        out.writeSerializable((ArrayList<Integer>)groupIds);
        out.writeInt(getGenderIndex());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ClothCategory> CREATOR
            = new Parcelable.Creator<ClothCategory>() {
        public ClothCategory createFromParcel(Parcel in) {
            return new ClothCategory(in);
        }
        public ClothCategory[] newArray(int size) {
            return new ClothCategory[size];
        }
    };

    /**
     * Keeps the largest updatedDate that is strictly above the start value: starting at 100 with
     * dates 90 and 250 gives 250, and a null or empty list returns 100 unchanged.
     */
    public static long getLatestUpdateDate(List<ClothCategory> response, long currentUpdateDate) {
        if (!ListUtils.isEmpty(response)) {
            for (ClothCategory c : response) {
                if (c.getUpdatedDate() > currentUpdateDate) {
                    currentUpdateDate = c.getUpdatedDate();
                }
            }
        }
        return currentUpdateDate;
    }
}
