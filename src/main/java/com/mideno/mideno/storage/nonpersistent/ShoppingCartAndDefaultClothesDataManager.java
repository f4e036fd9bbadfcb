/*
 * Keeps the in-memory shopping cart and the default female and male clothing lists, and passes
 * download notices on to observers. The constructor starts a background thread that reads the
 * saved action and cloth id sets from shared preferences, loads the matching items from the
 * database, and adds them through addItemsToCart. The cart may therefore still be filling when
 * getCartList is first read. Both add methods are synchronized and skip any item equal to one
 * already in the cart, so a restore running alongside user additions adds no duplicates through
 * them.
 */
package com.mideno.mideno.storage.nonpersistent;

import android.content.Context;

import com.mideno.mideno.model.Cloth;
import com.mideno.mideno.model.base.ShopItem;
import com.mideno.mideno.storage.persistent.SharedPreferencesManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class ShoppingCartAndDefaultClothesDataManager extends Observable {

    private List<Cloth> mDefaultFemaleClothes = new ArrayList<>();
    private List<Cloth> mDefaultMaleClothes = new ArrayList<>();
    // The restore thread fills the cart while the screens read and change it.
    private List<ShopItem> mCartList = new CopyOnWriteArrayList<>();
    private Context mContext;

    public ShoppingCartAndDefaultClothesDataManager(Context context) {
        mContext = context;
        initCart();
    }

    public List<Cloth> getDefaultMaleClothes() {
        return mDefaultMaleClothes;
    }

    public List<Cloth> getDefaultFemaleClothes() {
        return mDefaultFemaleClothes;
    }

    /**
     * Returns the live list, not a copy, so callers see restored items as they arrive.
     */
    public List<ShopItem> getCartList() {
        return mCartList;
    }

    // Restores the saved cart items from the database on a background thread.
    private void initCart() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Set<String> actionIds = SharedPreferencesManager.getInstance(mContext).getCartActionIds();
                Set<String> clothIds = SharedPreferencesManager.getInstance(mContext).getCartClothIds();
                // A null or empty id set skips the database query for that kind.
                if (actionIds != null && !actionIds.isEmpty()) {
                    addItemsToCart(MideNoApplication.sDatabaseManager.getActionsByIds(actionIds));
                }
                if (clothIds != null && !clothIds.isEmpty()) {
                    addItemsToCart(MideNoApplication.sDatabaseManager.getClothesByIds(clothIds));
                }
            }
        }).start();
    }

    public synchronized void addItemsToCart(List<?> items) {
        for (Object entry : items) {
            // Entries that are not ShopItem are skipped without error, which is why the parameter
            // accepts a list of any element type.
            if (entry instanceof ShopItem) {
                ShopItem item = (ShopItem)entry;
                if (!mCartList.contains(item)) {
                    mCartList.add(item);
                }
            }
        }
    }

    /**
     * Adding the same cloth twice returns true the first time and false the second, with the cart
     * unchanged.
     */
    public synchronized boolean addItemToCart(ShopItem item) {
        boolean added = false;
        if (!mCartList.contains(item)) {
            added = true;
            mCartList.add(item);
        }
        return added;
    }

    /**
     * Tells the observers (the shop tabs) which kind of content finished downloading:
     * "animations", "clothes" or "skin".
     */
    public void notifyThatFilesHaveDownloaded(String kind) {
        // Observable.notifyObservers does nothing unless the changed flag is set, and it clears
        // the flag afterwards.
        setChanged();
        notifyObservers(kind);
    }
}
