/*
 * Gson fills the three private fields by reflection from the keys named in @SerializedName, so the
 * class needs no constructor or setters. A key missing from the JSON leaves its field null.
 */
package com.mideno.mideno.model;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of Play billing's SKU details list, read with Gson: the SKU and its localised price
 * and currency code.
 */
public class InAppProduct {

    @SerializedName("productId")
    private String id;

    @SerializedName("price")
    private String price;

    @SerializedName("price_currency_code")
    private String currency;

    public String getId() {
        return id;
    }

    public String getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }
}
