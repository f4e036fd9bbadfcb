/*
 * Models a wearable clothing item as a ShopItem with a name, category, gender and ordering, mapped
 * from JSON by Gson and to the Clothes table through the column constants, and passed between
 * components as a Parcelable. Gender is kept as an int and turned into a Gender value on read. The
 * price comparator and the latest-update helper work on lists the same way as for actions, but the
 * comparator sorts by name instead of display name.
 */
package com.mideno.mideno.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.mideno.mideno.model.base.ShopItem;
import com.mideno.mideno.utils.ListUtils;

import java.util.Comparator;
import java.util.List;

public class Cloth extends ShopItem implements Parcelable {

    public static final String TABLE_NAME = "Clothes";

    // Table columns
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_CATEGORY_ID = "category_id";
    public static final String COLUMN_THUMBNAIL_MDPI = "thumbnail_mdpi";
    public static final String COLUMN_THUMBNAIL_HDPI = "thumbnail_hdpi";
    public static final String COLUMN_THUMBNAIL_XHDPI = "thumbnail_xhdpi";
    public static final String COLUMN_THUMBNAIL_XXHDPI = "thumbnail_xxhdpi";
    public static final String COLUMN_THUMBNAIL_XXXHDPI = "thumbnail_xxxhdpi";
    public static final String COLUMN_GENDER = "gender";
    public static final String COLUMN_UPDATED_AT = "updatedAt";
    public static final String COLUMN_ORDERING = "order_position";

    @SerializedName("category_name")
    private String categoryName;

    /**
     * Gender, 0 for male, otherwise female
     */
    private int gender;

    /**
     * Name
     */
    private String name;
    /**
     * categoryId
     */
    @SerializedName("category_id")
    private int categoryId;

    /**
     * Set in code only and not written to the parcel, so it is null after unparceling.
     */
    private ClothCategory category;

    /**
     * Neither ordering nor gender carries a SerializedName, so Gson matches them by field name.
     */
    private int ordering;

    public Cloth() {

    }

    public ClothCategory getCategory() {
        return category;
    }

    /**
     * Any value other than 0, negatives included, reads as FEMALE.
     */
    public Gender getGender() {
        return (gender == 0) ? Gender.MALE : Gender.FEMALE;
    }

    public int getGenderIndex() {
        return gender;
    }

    public String getName() {
        return name;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public int getOrdering() { return ordering; }

    public void setGender(int gender) {
        this.gender = gender;
    }

    /**
     * Stores the enum ordinal, so a round trip through getGender keeps the value only if MALE is
     * the enum's first constant.
     */
    public void setGender(Gender gender) {
        this.gender = gender.ordinal();
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCategory(ClothCategory category) {
        this.category = category;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setOrdering(int ordering) {
        this.ordering = ordering;
    }

    // Parcelable
    public Cloth(Parcel in) {
        super (in);
        name = in.readString();
        categoryId = in.readInt();
        categoryName = in.readString();
        gender = in.readInt();
        ordering = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        dest.writeInt(categoryId);
        dest.writeString(categoryName);
        dest.writeInt(gender);
        dest.writeInt(ordering);
    }

    public static final Parcelable.Creator<Cloth> CREATOR = new Parcelable.Creator<Cloth>() {
        public Cloth createFromParcel(Parcel in) {
            return new Cloth(in);
        }

        public Cloth[] newArray(int size) {
            return new Cloth[size];
        }
    };

    /**
     * True only when both the name and the file name are null or empty; an item with either one
     * set is not empty.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(getName()) && TextUtils.isEmpty(getFileName());
    }

    /**
     * Running maximum of the items' updated dates; an empty list returns the passed value
     * unchanged.
     */
    public static long getLatestUpdateDate (List<Cloth> response, long currentUpdateDate) {
        if (!ListUtils.isEmpty(response)) {
            for (Cloth item : response) {
                if (item.getUpdatedDate() > currentUpdateDate) {
                    currentUpdateDate = item.getUpdatedDate();
                }
            }
        }
        return currentUpdateDate;
    }

    /**
     * Public static comparator with the same three tiers as the Action price sort: new before old,
     * zero coins before paid, then name compared case-insensitively with a case-sensitive
     * tie-break; once the first two tiers tie, a null name on either side throws
     * NullPointerException.
     */
    public static Comparator<Cloth> sSortByPrice = new Comparator<Cloth>() {
        @Override
        public int compare(Cloth lhs, Cloth rhs) {
            int result = 1;
            boolean leftNew = lhs.isNewItem();
            boolean rightNew = rhs.isNewItem();
            if (leftNew && !rightNew) {
                result = -1;
            } else if (!leftNew && rightNew) {
                result = 1;
            } else {
                boolean leftFree = lhs.getCoins() == 0;
                boolean rightFree = rhs.getCoins() == 0;

                if (leftFree && !rightFree) {
                    result = -1;
                } else if (!leftFree && rightFree) {
                    result = 1;
                } else {
                    String lhsName = lhs.getName();
                    String rhsName = rhs.getName();

                    result = String.CASE_INSENSITIVE_ORDER.compare(lhsName, rhsName);
                    if (result == 0) {
                        result = lhsName.compareTo(rhsName);
                    }
                }
            }
            return result;
        }
    };
}
