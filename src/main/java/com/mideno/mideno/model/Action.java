/*
 * Models a purchasable animation action as a ShopItem that Gson fills from JSON, that maps to the
 * Actions table through the column constants, and that travels between Android components as a
 * Parcelable. Static helpers work on lists of actions: one sorts in place by newness, price and
 * name, one supplies a comparator for search results ranked by match position, and one folds the
 * newest updated date into a running value. Only fields written in writeToParcel survive a parcel
 * round trip; category, who and indexOfSearchString come back at their defaults.
 */
package com.mideno.mideno.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.mideno.mideno.model.base.ShopItem;
import com.mideno.mideno.utils.ListUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Action extends ShopItem implements Parcelable {
    public static final String TABLE_NAME = "Actions";

    // Table columns
    public static final String COLUMN_DISPLAY_NAME = "display_name";
    public static final String COLUMN_ACTION_TYPE = "action_type";
    public static final String COLUMN_SHORTCUT_NAME = "shortcut_name";
    public static final String COLUMN_VIOLENT = "violent";
    public static final String COLUMN_CATEGORY_ID = "category_id";

    // Animation Type supported

    public static final int ACTION_TYPE_NORMAL = 1;
    public static final int ACTION_TYPE_PAIR = 2;
    public static final int ACTION_TYPE_OBJECT = 3;
    public static final int ACTION_TYPE_PAIR_AND_OBJECT_A = 4;
    public static final int ACTION_TYPE_PAIR_AND_OBJECT_B = 5;
    public static final int ACTION_TYPE_PAIR_OBJECT = 6;

    @SerializedName("shortcut_name")
    private String shortcutName;

    /**
     * Display name
     */
    @SerializedName("display_name")
    private String displayName;

    /**
     * animation type
     */
    @SerializedName("animation_type")
    private int actionType;

    /**
     * Kept only so it can be parceled; no getter or setter exposes it.
     */
    @SerializedName("category_name")
    private String categoryName;

    @SerializedName("category_id")
    private int categoryId;

    /**
     * Stored as 0 or 1 by setViolent; isViolent is true only for exactly 1, so any other number
     * read from JSON or a parcel counts as not violent.
     */
    private int violent;

    private ActionCategory category;

    /**
     * Not written to the parcel, so it reads back as 0 after a round trip, as does
     * indexOfSearchString.
     */
    private int who;

    private int indexOfSearchString;

    public Action(String shortcutName, int who) {
        this.shortcutName = shortcutName;
        this.who = who;
    }

    public Action() {
    }

    public ActionCategory getCategory() {
        return category;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getActionType() { return actionType; }

    public int getWho() {
        return who;
    }

    public int getIndexOfSearchString() { return indexOfSearchString; }

    public int getCategoryId() { return categoryId; }

    public boolean isViolent() {
        return violent == 1;
    }

    public String getShortcutName() {
        return shortcutName;
    }

    // Setters

    public void setViolent(boolean violent) {
        this.violent = violent ? 1 : 0;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setActionType(int actionType) { this.actionType = actionType; }

    public void setCategory(ActionCategory category) {
        this.category = category;
    }

    public void setWho(int who) {
        this.who = who;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setShortcutName(String shortcutName) {
        this.shortcutName = shortcutName;
    }

    public void setIndexOfSearchString(int index) { this.indexOfSearchString = index; }

    // Parcelable
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass fields go first and the rest follow in a fixed order that the Parcel
        // constructor reads back identically; reordering either side alone shifts every later
        // value.
        super.writeToParcel(dest, flags);
        dest.writeString(displayName);
        dest.writeInt(actionType);
        dest.writeString(shortcutName);
        dest.writeString(categoryName);
        dest.writeInt(categoryId);
        dest.writeInt(violent);
    }

    public static final Parcelable.Creator<Action> CREATOR = new Parcelable.Creator<Action>() {
        public Action createFromParcel(Parcel in) {
            return new Action(in);
        }

        public Action[] newArray(int size) {
            return new Action[size];
        }
    };

    public Action(Parcel in) {
        super(in);
        displayName = in.readString();
        actionType = in.readInt();
        shortcutName = in.readString();
        categoryName = in.readString();
        categoryId = in.readInt();
        violent = in.readInt();
    }

    /**
     * Sorts the caller's list in place, so the list must be modifiable; Collections.sort is
     * stable, so items that compare equal keep their original order.
     */
    public static void sortByPrice(List<Action> actions) {
        Collections.sort(actions, sSortByPrice());
    }

    /**
     * Ranks by where the search text was found, lowest index first, and breaks ties by shortcut
     * name; indexes 0 and 3 give -3, so the 0 match comes first, and two matches at index 2 named
     * hug and wave put hug first. When indexes tie, a null shortcut name on either side throws
     * NullPointerException.
     */
    public static Comparator<Action> sSortBySearchKeyWord() {
        return new Comparator<Action>() {
            @Override
            public int compare(Action lhs, Action rhs) {
                if (lhs.getIndexOfSearchString() == rhs.getIndexOfSearchString()) {
                    return lhs.getShortcutName().compareTo(rhs.getShortcutName());
                } else {
                    return lhs.getIndexOfSearchString() - rhs.getIndexOfSearchString();
                }
            }
        };
    }

    /**
     * New items sort before old ones, then free items (zero coins) before paid, then display names
     * without regard to case, with a case-sensitive tie-break; for Apple and apple the
     * case-insensitive step gives 0 and compareTo gives 'A' minus 'a' = -32, so Apple comes first.
     * The starting value 1 is always replaced by one of the branches.
     */
    private static Comparator<Action> sSortByPrice() {
        return new Comparator<Action>() {
            @Override
            public int compare(Action lhs, Action rhs) {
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
                        String lhsName = lhs.getDisplayName();
                        String rhsName = rhs.getDisplayName();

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

    /**
     * Returns the larger of currentUpdateDate and every item's updated date, leaving the passed
     * value unchanged when the list is empty; with 100 passed in and dates 90, 150 and 120, it
     * returns 150.
     */
    public static long getLatestUpdateDate(List<Action> response, long currentUpdateDate) {
        if (!ListUtils.isEmpty(response)) {
            for (Action item : response) {
                if (item.getUpdatedDate() > currentUpdateDate) {
                    currentUpdateDate = item.getUpdatedDate();
                }
            }
        }
        return currentUpdateDate;
    }

}
