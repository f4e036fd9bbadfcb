/*
 * Shows the purchasable coin packages as rows of a RecyclerView. The adapter keeps its own list,
 * which updateCoinPackages replaces as a whole. Each bind passes a package and its row position to
 * the view holder. The holder picks an icon by position, fills in the coin count, an optional
 * bonus and the price, and shows at most one ribbon badge. Lookups by index or by package id read
 * the same list, so they reflect the last update.
 */
package com.mideno.mideno.ui.adapters.recycler;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mideno.mideno.R;
import com.mideno.mideno.model.CoinPackage;

import java.util.ArrayList;
import java.util.List;

public class CoinPackageRecyclerAdapter extends RecyclerView.Adapter<CoinPackageRecyclerAdapter.CoinPackageViewHolder> {

    /**
     * These constants are row positions, not coin amounts. The icon depends on where a package
     * sits in the list, so the caller's ordering decides each row's icon. Positions 5 and above
     * get the default icon.
     */
    private static final int COIN_TIER_2 = 0;
    private static final int COIN_TIER_5 = 1;
    private static final int COIN_TIER_10 = 2;
    private static final int COIN_TIER_20 = 3;
    private static final int COIN_TIER_50 = 4;

    /**
     * Updates copy entries into this list, so the caller's list is not held.
     */
    private List<CoinPackage> mCoinPackages = new ArrayList<>();

    @Override
    public CoinPackageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CoinPackageViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_coin_package, parent, false));
    }

    @Override
    public void onBindViewHolder(CoinPackageViewHolder holder, int position) {
        holder.setup(mCoinPackages.get(position), position);
    }

    @Override
    public int getItemCount() {
        return mCoinPackages != null ? mCoinPackages.size() : 0;
    }

    /**
     * Clearing and then copying means later changes to the caller's list don't reach the adapter.
     * notifyDataSetChanged rebinds every visible row because no finer change information is worked
     * out.
     */
    public void updateCoinPackages(List<CoinPackage> coinPackages) {
        mCoinPackages.clear();
        mCoinPackages.addAll(coinPackages);
        notifyDataSetChanged();
    }

    /**
     * Returns null once the index reaches the list size. For example, index 5 with five packages
     * gives null.
     */
    public String getProductIdAt(int index) {
        return mCoinPackages != null && mCoinPackages.size() > index
                ? mCoinPackages.get(index).getPackageId() : null;
    }

    /**
     * Scans the list in order and returns the first package whose id equals packageId. A null or
     * empty id, or no match, gives null.
     */
    public CoinPackage getCoinPackageAt(String packageId) {
        if (!TextUtils.isEmpty(packageId)) {
            for (CoinPackage coinPackage : mCoinPackages) {
                if (coinPackage.getPackageId().equals(packageId)) {
                    return coinPackage;
                }
            }
        }

        return null;
    }

    static class CoinPackageViewHolder extends RecyclerView.ViewHolder {
        private ImageView mCoinPackageIcon;
        private TextView mCoinPackageValue;
        private TextView mCoinPackageBonus;
        private TextView mCoinPackagePrice;
        private ImageView mSpecialPriceOfferBadge;

        private CoinPackageViewHolder(View itemView) {
            super(itemView);
            mCoinPackageIcon = (ImageView) itemView.findViewById(R.id.package_icon);
            mCoinPackageValue = (TextView) itemView.findViewById(R.id.package_value);
            mCoinPackageBonus = (TextView) itemView.findViewById(R.id.package_bonus);
            mCoinPackagePrice = (TextView) itemView.findViewById(R.id.package_price);
            mSpecialPriceOfferBadge = (ImageView) itemView.findViewById(R.id.special_price_badge);
        }

        /**
         * The position is used only to choose the icon. All other fields come from the package
         * itself.
         */
        private void setup(CoinPackage coinPackage, int position) {
            switch (position) {
                case COIN_TIER_2:
                    mCoinPackageIcon.setImageResource(R.drawable.ic_coin_tier2);
                    break;
                case COIN_TIER_5:
                    mCoinPackageIcon.setImageResource(R.drawable.ic_coin_tier5);
                    break;
                case COIN_TIER_10:
                    mCoinPackageIcon.setImageResource(R.drawable.ic_coin_tier10);
                    break;
                case COIN_TIER_20:
                    mCoinPackageIcon.setImageResource(R.drawable.ic_coin_tier20);
                    break;
                case COIN_TIER_50:
                    mCoinPackageIcon.setImageResource(R.drawable.ic_coin_tier50);
                    break;
                default:
                    mCoinPackageIcon.setImageResource(R.drawable.ic_coin_tier58);
            }

            mCoinPackageValue.setText(Integer.toString(coinPackage.getCoins()));

            // The bonus is shown only for a percentage above zero. It is explicitly hidden
            // otherwise, because a recycled row may still show the previous package's bonus.
            if (coinPackage.getBonusPercentage() > 0) {
                mCoinPackageBonus.setText(itemView.getContext().getString(R.string.label_bonus_percentage,
                        coinPackage.getBonusPercentage()));
                mCoinPackageBonus.setVisibility(View.VISIBLE);
            } else {
                mCoinPackageBonus.setVisibility(View.GONE);
            }

            mCoinPackagePrice.setText(coinPackage.getPrice());

            // Best value takes priority over most popular when both are set. The GONE branch
            // clears a badge left on a recycled row.
            if (coinPackage.isBestValue()) {
                mSpecialPriceOfferBadge.setImageResource(R.drawable.img_best_value_ribbon);
                mSpecialPriceOfferBadge.setVisibility(View.VISIBLE);
            } else if (coinPackage.isMostPopular()) {
                mSpecialPriceOfferBadge.setImageResource(R.drawable.img_popular_ribbon);
                mSpecialPriceOfferBadge.setVisibility(View.VISIBLE);
            } else {
                mSpecialPriceOfferBadge.setVisibility(View.GONE);
            }
        }
    }
}
