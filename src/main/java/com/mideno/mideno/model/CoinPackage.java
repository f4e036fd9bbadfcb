/*
 * Describes a purchasable coin bundle read from JSON through Gson, with a package id, a coin
 * count, a bonus percentage, a price and a currency, plus a best-value flag that has to be set on
 * the object.
 */
package com.mideno.mideno.model;

import com.google.gson.annotations.SerializedName;
import com.mideno.mideno.model.base.BaseModel;

public class CoinPackage extends BaseModel {

    private String currency;

    @SerializedName("package_id")
    private String packageId;

    private int coins;

    @SerializedName("bonus_percentage")
    private int bonusPercentage;

    /**
     * Kept as an int from JSON; isMostPopular treats only 1 as true, so 0, 2 or any other value
     * reads as false.
     */
    @SerializedName("most_popular")
    private int isMostPopular;

    private String price;
    /**
     * Has no SerializedName, so it is normally set through setBestValue rather than from the JSON
     * keys above.
     */
    private boolean isBestValue;

    public String getCurrency() {
        return currency;
    }

    public String getPackageId() {
        return packageId;
    }

    public int getCoins() {
        return coins;
    }

    public String getPrice() {
        return price;
    }

    public int getBonusPercentage(){
        return bonusPercentage;
    }

    public boolean isBestValue() {
        return isBestValue;
    }

    public boolean isMostPopular() { return isMostPopular == 1; }

    public void setCoins(int coins) { this.coins = coins;}

    public void setBestValue(boolean isBest) { isBestValue = isBest;}

    public void setPrice(String price) { this.price = price;}

    public void setCurrency(String currency) {this.currency = currency;}
}
