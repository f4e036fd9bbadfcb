/*
 * Pairs a user id with a cloth id, forming one row of the UserClothes link table named by the
 * constants.
 */
package com.mideno.mideno.model;

public class UserCloth {

    public static final String TABLE_NAME = "UserClothes";
    public static final String COLUMN_USER_ID = "user_id";
    public static final String COLUMN_CLOTH_ID = "cloth_id";

    private int userId;
    private int clothId;

    /**
     * The user's id is unboxed into an int, so the user must already have an id or a
     * NullPointerException is thrown.
     */
    public UserCloth(User user, Cloth cloth) {
        userId = user.getId();
        clothId = cloth.getId();
    }

    public UserCloth(int userId, int clothId) {
        this.userId = userId;
        this.clothId = clothId;
    }

    public UserCloth(){

    }

    public int getClothId() {
        return clothId;
    }

    public int getUserId() {
        return userId;
    }

    public void setClothId(int clothId) {
        this.clothId = clothId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
