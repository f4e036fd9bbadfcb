/*
 * Feeds a ViewPager with one ShopFragment per cloth category and supplies titles and icon URLs for
 * the tab strip. getItem tags each fragment with its category name, and getShopFragment later
 * matches that tag among the fragment manager's live fragments. clearSelection reaches the same
 * live fragments to reset their selection.
 */
package com.mideno.mideno.ui.adapters.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.mideno.mideno.model.ClothCategory;
import com.mideno.mideno.ui.fragments.ShopFragment;
import com.mideno.mideno.ui.listeners.OnTransactionListener;
import com.mideno.mideno.ui.views.ClothCategoryTabStrip;

import java.util.List;

public class ProfilePagerAdapter extends FragmentStatePagerAdapter implements ClothCategoryTabStrip.IconTabProvider {

    private final FragmentManager mFragmentManager;
    private List<ClothCategory> mClothCategories;
    private OnTransactionListener mListener;

    public ProfilePagerAdapter(FragmentManager fragmentManager, List<ClothCategory> clothCategories, OnTransactionListener listener) {
        super(fragmentManager);

        mFragmentManager = fragmentManager;
        mClothCategories = clothCategories;
        mListener = listener;
    }

    @Override
    public Fragment getItem(int position) {
        // Unlike the other accessors, this assumes a non-null list; with a null list getCount
        // reports 0 pages.
        ClothCategory clothCategory = mClothCategories.get(position);

        ShopFragment shopFragment = ShopFragment.newInstance(clothCategory);
        shopFragment.setCartBadgeChangedListener(mListener);
        shopFragment.setCustomTag(clothCategory.getName());

        return shopFragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mClothCategories != null ? mClothCategories.get(position).getName() : null;
    }

    @Override
    public int getCount() {
        return mClothCategories != null ? mClothCategories.size() : 0;
    }

    @Override
    public String getPageIconUrl(int position) {
        return mClothCategories != null ? mClothCategories.get(position).getThumbnailUrl() : null;
    }

    public void clearSelection() {
        if(mFragmentManager != null) {
            // Null entries and fragments of other types fail the instanceof test and are skipped.
            for (Fragment fragment : mFragmentManager.getFragments()) {
                if (fragment instanceof ShopFragment) {
                    ((ShopFragment) fragment).clearSelection();
                }
            }
        }
    }

    /**
     * Returns the first ShopFragment whose tag equals the name, or null when none matches or the
     * name is null.
     */
    public ShopFragment getShopFragment(String clothCategoryName) {
        ShopFragment shopFragment = null;

        List<Fragment> fragments = mFragmentManager.getFragments();

        for(Fragment fragment : fragments){
            if(fragment instanceof ShopFragment && ((ShopFragment) fragment).getCustomTag() != null && clothCategoryName != null && ((ShopFragment) fragment).getCustomTag().equals(clothCategoryName)){
                shopFragment = (ShopFragment) fragment;
                break;
            }
        }

        return shopFragment;
    }

    /**
     * Null when no fragment manager was given.
     */
    public List<Fragment> getFragments() {
        return mFragmentManager != null ? mFragmentManager.getFragments() : null;
    }
}
