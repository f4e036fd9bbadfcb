/*
 * Holds an action category's name, display order and updated date, mapped from JSON by Gson and to
 * the ActionCategories table through the column constants, with a comparator for display order and
 * a helper that finds the newest updated date in a list.
 */
package com.mideno.mideno.model;

import com.google.gson.annotations.SerializedName;
import com.mideno.mideno.model.base.BaseModel;
import com.mideno.mideno.utils.ListUtils;

import java.util.Comparator;
import java.util.List;

public class ActionCategory extends BaseModel {

    public static final String TABLE_NAME = "ActionCategories";

    // Table columns
    public static final String COLUMN_CATEGORY_NAME = "category_name";
    public static final String COLUMN_ORDER = "order_position";
    public static final String COLUMN_ID = "id";

    /**
     * Name text for the featured category; nothing in this class checks for it.
     */
    public static final String FEATURED = "Featured";

    @SerializedName("order_position")
    private int order;

    private String name;

    @SerializedName("updated_date")
    private long updatedDate;

    public ActionCategory(int order, String name) {
        this.name = name;
        this.order = order;
    }

    public ActionCategory() {
    }

    public String getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }

    public long getUpdatedDate() {
        return updatedDate;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Orders ascending by order position; orders 1 and 3 give -2, so 1 comes first.
     */
    public static Comparator<ActionCategory> sKeyComparator = new Comparator<ActionCategory>() {
        @Override
        public int compare(ActionCategory lhs, ActionCategory rhs) {
            return lhs.getOrder() - rhs.getOrder();
        }
    };

    /**
     * Running maximum, as in the item models: the result is the largest of the passed value and
     * each category's updated date.
     */
    public static long getLatestUpdateDate(List<ActionCategory> response, long currentUpdateDate) {
        if (!ListUtils.isEmpty(response)) {
            for (ActionCategory c : response) {
                if (c.getUpdatedDate() > currentUpdateDate) {
                    currentUpdateDate = c.getUpdatedDate();
                }
            }
        }
        return currentUpdateDate;
    }
}
