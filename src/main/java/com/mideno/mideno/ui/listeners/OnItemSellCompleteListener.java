/*
 * Both methods pass the item back, so one listener can tell several pending sales apart.
 */
package com.mideno.mideno.ui.listeners;

import com.android.volley.VolleyError;
import com.mideno.mideno.model.base.ShopItem;

/**
 * Result of selling a shop item back: the new coin balance the server answered, or the error.
 */
public interface OnItemSellCompleteListener {
    void onItemSellSucceed(ShopItem item, Integer userCoins);

    void onItemSellFailed(ShopItem item, VolleyError error);
}
