/*
 * Holds one skin colour entry, filled by Gson from JSON keys or through setters for the database
 * columns named below. It carries a display order, a colour string, a display name, a short id and
 * an update date. getLatestUpdateDate folds a downloaded list into the newest update date seen.
 */
package com.mideno.mideno.model;

import com.google.gson.annotations.SerializedName;
import com.mideno.mideno.model.base.BaseModel;
import com.mideno.mideno.utils.ListUtils;

import java.util.List;

public class SkinColor extends BaseModel {

    /**
     * Table and column names for the local database; order_position, display_name and short_id
     * match the JSON keys of the fields below.
     */
    public static final String TABLE_NAME = "SkinColors";
    public static final String COLUMN_ORDER = "order_position";
    public static final String COLUMN_COLOR = "color";
    public static final String COLUMN_DISPLAY_NAME = "display_name";
    public static final String COLUMN_SHORT_ID = "short_id";
    public static final String COLUMN_ID = "id";


    /**
     * Display position, read from the same order_position key used as the column name.
     */
    @SerializedName("order_position")
    private int order;

    /**
     * Has no setter, so it is filled only from JSON and is what getLatestUpdateDate compares.
     */
    @SerializedName("updated_date")
    private long updatedDate;

    private String color;

    @SerializedName("display_name")
    private String displayName;

    @SerializedName("short_id")
    private String shortId;

    /**
     * No-argument constructor; all fields stay at their defaults until Gson or the setters fill
     * them.
     */
    public SkinColor(){}

    public int getOrder(){
        return order;
    }

    public String getColor(){
        return color;
    }

    public String getDisplayName(){
        return displayName;
    }

    public String getShortId(){
        return shortId;
    }

    public long getUpdatedDate() {
        return updatedDate;
    }

    public void setOrder(int order){
        this.order = order;
    }

    public void setColor(String color){
        this.color = color;
    }

    public void setDisplayName(String displayName){
        this.displayName = displayName;
    }

    public void setShortId(String shortId){
        this.shortId = shortId;
    }

    /**
     * Returns the largest updatedDate that is strictly above currentUpdateDate, else
     * currentUpdateDate unchanged. For example, 500 with dates 400 and 700 gives 700, and an empty
     * list gives 500. Equal dates do not replace it.
     */
    public static long getLatestUpdateDate(List<SkinColor> response, long currentUpdateDate) {
        if (!ListUtils.isEmpty(response)) {
            for (SkinColor c : response) {
                if (c.getUpdatedDate() > currentUpdateDate) {
                    currentUpdateDate = c.getUpdatedDate();
                }
            }
        }
        return currentUpdateDate;
    }
}
