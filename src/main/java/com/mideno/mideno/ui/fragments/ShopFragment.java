/*
 * Shows one shop tab's items in a four-column staggered grid, and the tab's cloth category decides
 * what fills it: actions for "animations", skin colors for "skin", and featured clothes followed
 * by the category's full cloth list for any other category that has a group. Actions come from
 * MideNoApplication.getActions and are posted back to the main looper, while database reads run in
 * AsyncTasks whose onPostExecute updates the adapters on the main thread. The fragment observes
 * MideNoApplication.sDataManager from onCreateView until onDestroy, and reloads when it is
 * notified with the string for its own kind of content. A local "intent-filter-buy-coins"
 * broadcast refreshes purchase and cart flags, and a completed sale updates the database, the
 * stored coins and the transaction listener.
 */
package com.mideno.mideno.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.mideno.mideno.R;
import com.mideno.mideno.model.Action;
import com.mideno.mideno.model.ActionCategory;
import com.mideno.mideno.model.Cloth;
import com.mideno.mideno.model.ClothCategory;
import com.mideno.mideno.model.SkinColor;
import com.mideno.mideno.model.base.ShopItem;
import com.mideno.mideno.rest.requests.base.BaseObjectRequest;
import com.mideno.mideno.storage.nonpersistent.MideNoApplication;
import com.mideno.mideno.storage.persistent.SharedPreferencesManager;
import com.mideno.mideno.ui.adapters.recycler.ShopRecyclerAdapter;
import com.mideno.mideno.ui.adapters.recycler.SkinColorRecyclerAdapter;
import com.mideno.mideno.ui.decorators.ShoppingListDecorator;
import com.mideno.mideno.ui.decorators.SkinColorDecorator;
import com.mideno.mideno.ui.interfaces.AnimationHandler;
import com.mideno.mideno.ui.interfaces.UserProvider;
import com.mideno.mideno.ui.listeners.OnActionsRetrievedListener;
import com.mideno.mideno.ui.listeners.OnItemSellCompleteListener;
import com.mideno.mideno.ui.listeners.OnTransactionListener;
import com.mideno.mideno.utils.ListUtils;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeMap;

public class ShopFragment extends Fragment implements Observer {

    /**
     * Bundle key under which newInstance stores the category and initializeViews reads it back.
     */
    private static final String CLOTH_CATEGORY = "clothCategory";

    /**
     * Category names that select the tab's content, and also the strings update accepts from the
     * data manager; CLOTHES_TYPE is never a category name and stands for every other category.
     */
    public static final String SKIN_COLOR_TYPE = "skin";
    public static final String ANIMATION_TYPE = "animations";
    public static final String CLOTHES_TYPE = "clothes";

    /**
     * Created for every tab in initializeViews, even skin tabs where it is never attached to the
     * RecyclerView; it is null until then, so the receiver and the public methods check it.
     */
    private ShopRecyclerAdapter mShopListAdapter;
    /**
     * Set only on skin-color tabs; LoadSkinColorsFromDatabase checks it for null before
     * refreshing.
     */
    private SkinColorRecyclerAdapter mSkinColorAdapter;

    /**
     * Stays null until initializeViews reads the arguments, and while it is null update ignores
     * every notification.
     */
    private ClothCategory mClothCategory;

    /**
     * Owned clothes read once from the host activity in initializeViews; both cloth loaders use it
     * to pick the owned item of the category, and add nothing to the adapter when it is null.
     */
    public List<Cloth> mOwnClothes;

    /**
     * The adapter receives the value this field holds when it is constructed, while the sell
     * callback reads the field at call time, so a listener set after initializeViews reaches only
     * the callback.
     */
    private OnTransactionListener mListener;

    /**
     * Held only for callers through setCustomTag and getCustomTag; the fragment never reads it
     * itself.
     */
    private String mTag;

    /**
     * Registered in onActivityCreated and unregistered in onDestroy.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            
            // A missing extra makes these getters return null rather than an empty list.
            List<Integer> purchasedItems = intent.getIntegerArrayListExtra("PURCHASED_ITEMS");
            List<ShopItem> removedItems = intent.getParcelableArrayListExtra("REMOVED_ITEMS");

            if (mShopListAdapter != null) {
                if (!ListUtils.isEmpty(purchasedItems))
                    mShopListAdapter.checkForPurchasedItems(purchasedItems);

                if (!ListUtils.isEmpty(removedItems))
                    mShopListAdapter.removeAddedToCartFlag(removedItems);
            }
        }
    };

    /**
     * The category goes into the arguments Bundle so that it is still there when the framework
     * recreates the fragment.
     */
    public static ShopFragment newInstance(ClothCategory clothCategory) {

        ShopFragment fragment = new ShopFragment();

        Bundle bundle = new Bundle();

        bundle.putParcelable(CLOTH_CATEGORY, clothCategory);

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // java.util.Observable keeps each observer only once, so a repeated onCreateView does not
        // register the fragment twice; it stays registered until onDestroy, even while the view is
        // gone.
        MideNoApplication.sDataManager.addObserver(this);

        return inflater.inflate(R.layout.fragment_shop, container, false);
    }

    @Override
    public void onDestroy() {

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);

        // After this, update is no longer called, but async loads that are already running can
        // still reach the adapters.
        MideNoApplication.sDataManager.deleteObserver(this);

        super.onDestroy();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // This is the view that onCreateView returned, and it is null if no view was created.
        View view = getView();

        if (view != null) {
            initializeViews(view);
        }

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, new IntentFilter("intent-filter-buy-coins"));
    }

    /**
     * Builds the grid and the shop adapter, then uses the category name to choose the decoration,
     * the adapter and the loader. The host activity must implement AnimationHandler and
     * UserProvider, because the casts throw ClassCastException otherwise.
     */
    private void initializeViews(View view) {

        mOwnClothes = ((AnimationHandler) getActivity()).getOwnClothes();

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.shop_recycler_view);

        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // The sell callback clears the purchased flag on a sold action or cloth and saves it,
        // shows a snackbar, tells the adapter, stores the coin total and notifies the listener; a
        // failed sale is passed to BaseObjectRequest.handleVolleyError.
        mShopListAdapter = new ShopRecyclerAdapter(getActivity(),
                ((UserProvider)getActivity()).getCurrentUser(), mListener,
                new OnItemSellCompleteListener() {
            @Override
            public void onItemSellSucceed(ShopItem item, Integer userCoins) {

                // Only Action and Cloth items are written back; any other ShopItem keeps its
                // purchased flag but still goes through the snackbar, adapter and coin steps.
                if (item instanceof Action) {

                    item.setPurchased(false);

                    MideNoApplication.sDatabaseManager.insertOrUpdateAction((Action) item);

                } else if (item instanceof Cloth) {

                    item.setPurchased(false);

                    MideNoApplication.sDatabaseManager.insertOrUpdateCloth((Cloth) item);
                }

                // The NullPointerException is only logged, so the adapter, coin and listener
                // updates below still run.
                try {
                    SnackbarManager.show(
                            Snackbar.with(getActivity()).text(getString(R.string.sell_success)));
                } catch (NullPointerException npE) {
                    npE.printStackTrace();
                }

                mShopListAdapter.notifySellComplete(item);

                // Stores the coin total that comes back with the sale.
                SharedPreferencesManager.getInstance(getActivity()).setUserCoins(userCoins);

                if (mListener != null) mListener.onCoinsChanged();
            }

            @Override
            public void onItemSellFailed(ShopItem item, VolleyError error) {
                BaseObjectRequest.handleVolleyError(getActivity(), error);
            }
        });

        // Without arguments nothing is loaded and mClothCategory stays null.
        if (getArguments() != null) {

            mClothCategory = getArguments().getParcelable(CLOTH_CATEGORY);

            // A category without a group gets an empty grid with no adapter attached.
            if (mClothCategory.getCategoryGroup() != null) {

                if (ANIMATION_TYPE.equals(mClothCategory.getName())) {

                    recyclerView.addItemDecoration(
                            new ShoppingListDecorator(getResources().getDimensionPixelOffset(R.dimen.extra_small_padding)));
                    recyclerView.setAdapter(mShopListAdapter);

                    // The result is posted to the main looper, so the adapter changes on the UI
                    // thread whatever thread onFinish runs on.
                    MideNoApplication.getActions(new OnActionsRetrievedListener() {
                        @Override
                        public void onFinish(final TreeMap<ActionCategory, List<Action>> list) {

                            Handler mainHandler = new Handler(Looper.getMainLooper());

                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mShopListAdapter.addMapOfActions(list);
                                }
                            });
                        }
                    });

                } else if (SKIN_COLOR_TYPE.equals(mClothCategory.getName())) {

                    // The activity's current skin color is handed to the skin adapter as it is
                    // built.
                    final SkinColor clothLayerSkinColor =
                            ((AnimationHandler) getActivity()).getSkinColor();

                    mSkinColorAdapter = new SkinColorRecyclerAdapter(getActivity(),
                            clothLayerSkinColor);

                    recyclerView.addItemDecoration(new SkinColorDecorator(
                            getResources().getDimensionPixelOffset(R.dimen.skin_circle_padding)));

                    recyclerView.setAdapter(mSkinColorAdapter);

                    // THREAD_POOL_EXECUTOR runs this load in parallel with other AsyncTasks
                    // instead of queueing it behind them on the default serial executor.
                    new LoadSkinColorsFromDatabase().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                } else {

                    recyclerView.addItemDecoration(new ShoppingListDecorator(
                            getResources().getDimensionPixelOffset(R.dimen.extra_small_padding)));
                    recyclerView.setAdapter(mShopListAdapter);

                    // Loads the featured clothes first; that task then starts
                    // LoadClothesByCategoryFromDatabase for the category's full list.
                    new LoadCategoryFromDatabase().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mClothCategory);
                }
            }
        }
    }

    public void clearSelection() {
        if (mShopListAdapter !=  null) mShopListAdapter.clearSelection();
    }

    /**
     * Reads the owned clothes fresh from the activity on each call, without updating mOwnClothes.
     */
    public void updateOwnClothsTile() {
        if (mShopListAdapter != null) {

            mShopListAdapter.updateOwnClothesTile(((AnimationHandler)getActivity()).getOwnClothes());
        }
    }

    public void setCartBadgeChangedListener(OnTransactionListener listener) {
        mListener = listener;
    }

    public void setCustomTag(String tag) {
        mTag = tag;
    }

    public String getCustomTag() {
        return mTag;
    }

    /**
     * Reloads all skin colors; an empty result leaves the adapter as it is.
     */
    class LoadSkinColorsFromDatabase extends AsyncTask<Void, Void, List<SkinColor>> {

        @Override
        protected List<SkinColor> doInBackground(Void... params) {

            return MideNoApplication.sDatabaseManager.getSkinColors();
        }

        @Override
        protected void onPostExecute(List<SkinColor> list) {

            if (mSkinColorAdapter != null && !ListUtils.isEmpty(list))
                mSkinColorAdapter.refresh(list);
        }
    }


    /**
     * Second stage of a cloth tab load, started only from LoadCategoryFromDatabase once the
     * featured list is in the adapter.
     */
    class LoadClothesByCategoryFromDatabase extends AsyncTask<ClothCategory, Void, List<Cloth>> {
        ClothCategory clothCategory;

        @Override
        protected List<Cloth> doInBackground(ClothCategory... params) {

            if (params.length == 0)
                return null;

            clothCategory = params[0];

            return MideNoApplication.sDatabaseManager.getClothesByCategory(params[0]);
        }

        @Override
        protected void onPostExecute(List<Cloth> clothes) {

            // An empty Cloth becomes the selection when no owned item matches the category id; for
            // example, owned items from categories 3 and 7 on a tab whose category is 5 leave it
            // empty.
            Cloth selectedCloth = new Cloth();

            if (mOwnClothes != null) {
                for (Cloth ownClothItem : mOwnClothes) {
                    if (clothCategory.getId().equals(ownClothItem.getCategory().getId())) {
                        selectedCloth = ownClothItem;
                        break;
                    }
                }

                // Added with false and the category name, whereas the featured list uses true and
                // an empty name.
                if (!ListUtils.isEmpty(clothes)) {
                    if (clothCategory != null)
                        mShopListAdapter.addListOfClothsWithCategory(clothes, false, clothCategory.getName(), selectedCloth);
                }
            }
        }
    }

    /**
     * First stage of a cloth tab load: it reads the featured clothes, empties the adapter, adds
     * them, and then chains the full-list load.
     */
    class LoadCategoryFromDatabase extends AsyncTask<Object, Void, List<?>> {
        ClothCategory clothCategory;

        @Override
        protected List<?> doInBackground(Object... params) {

            if (params.length > 0 && params[0] instanceof ClothCategory) {

                clothCategory = (ClothCategory) params[0];

                return MideNoApplication.sDatabaseManager.getFeaturedClothesByCategory
                        ((ClothCategory) params[0]);
            }

            return null;
        }

        @Override
        protected void onPostExecute(List<?> featuredClothes) {
            
            Cloth selectedCloth = new Cloth();

            if (mOwnClothes != null) {
                for (Cloth ownClothItem : mOwnClothes) {
                    if (clothCategory.getId().equals(ownClothItem.getCategory().getId())) {
                        selectedCloth = ownClothItem;
                        break;
                    }
                }
                
                // A reload after a download starts again from an empty list.
                mShopListAdapter.clearItems();
                // The featured clothes are added before the category list, because the second
                // stage only starts below.
                if (!ListUtils.isEmpty(featuredClothes)) {
                    mShopListAdapter.addListOfClothsWithCategory((List<Cloth>) featuredClothes, true, "", selectedCloth);
                }

                // Starting the full-list load here, instead of alongside this task, guarantees it
                // lands after clearItems, so the clear cannot wipe it.
                if (clothCategory != null) {
                    new LoadClothesByCategoryFromDatabase().executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR,
                            clothCategory);
                }
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {

        // Only a String equal to the kind of content this tab shows triggers a reload, so
        // notifications meant for other shop tabs are ignored: "animations", "skin", or "clothes"
        // for every cloth category. Categories without a group are skipped, the same way
        // initializeViews skips them.
        if (data != null && data instanceof String && mClothCategory != null &&
                (ANIMATION_TYPE.equals(mClothCategory.getName()) || SKIN_COLOR_TYPE.equals(mClothCategory.getName()) ?
                        mClothCategory.getName() : CLOTHES_TYPE).equals(data) &&
                mClothCategory.getCategoryGroup() != null) {
            // For example, a "clothes" notification is rejected above on the "animations" tab, but
            // reaches this case on any tab whose category has a group and another name.
            switch ((String) data) {
                case SKIN_COLOR_TYPE:

                    new LoadSkinColorsFromDatabase().executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR);

                    break;
                case CLOTHES_TYPE:

                    new LoadCategoryFromDatabase().executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR,
                            mClothCategory);

                    break;
                case ANIMATION_TYPE:

                    // Reloads actions the same way initializeViews does, posting the result to the
                    // main looper.
                    MideNoApplication.getActions(new OnActionsRetrievedListener() {
                        @Override
                        public void onFinish(final TreeMap<ActionCategory, List<Action>> list) {

                            Handler mainHandler = new Handler(Looper.getMainLooper());

                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mShopListAdapter.addMapOfActions(list);
                                }
                            });
                        }
                    });

                    break;
            }
        }
    }
}
