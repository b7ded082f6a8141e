/*
 * Shows the first seller's categories in a grid and opens a products screen for the tapped
 * category. While resumed, it listens on the local broadcast manager for catalog load results.
 * onResume fills the grid from any catalog already held, and if the adapter still reports no names
 * it starts a catalog load with processing shown. A success broadcast refills the grid; a failure
 * hides the progress bar and asks the base activity to check the connection.
 */
package com.renravel.sdk.screens.catalog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renravel.sdk.R;
import com.renravel.sdk.common.AppEvents;
import com.renravel.sdk.common.CategoriesAdapter;
import com.renravel.sdk.common.ProductsFragment;
import com.renravel.sdk.core.MbAnalytics;
import com.renravel.sdk.core.MbEvent;
import com.renravel.sdk.core.MbLog;
import com.renravel.sdk.core.appconfig.AppConfig;
import com.renravel.sdk.core.gui.BaseActivity;
import com.renravel.sdk.core.gui.BaseFragment;
import com.renravel.sdk.model.Seller;
import com.renravel.sdk.thirdparties.AppseeMgr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CategoriesFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Argument key under which showProductsFragment stores the chosen category name for
     * ProductsFragment.
     */
    public static final String CATEGORY_KEY = "CATEGORY_KEY";
    private static final Class<?> clazz = CategoriesFragment.class;
    private GridView gridView;
    private CategoriesAdapter categoriesAdapter;

    /**
     * The filter registered in registerForCatalog decides which broadcasts arrive. This receiver
     * then branches on the MSG_TYPE extra, not on the action, and ignores any other value.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String message = intent.getStringExtra("MSG_TYPE");
            switch (message) {
                case "SUCCEEDED_TO_GET_CATALOG":
                    // The grid is refreshed only while the hosting activity reports it is started.
                    // Processing is stopped either way, so the indicator never stays on after a
                    // result.
                    boolean isStarted = ((BaseActivity) getActivity()).isStarted();
                    if (isStarted) {
                        showCategories();
                    }
                    getBaseActivity().stopProcessing();
                    break;
                case "FAILED_TO_GET_CATALOG":
                    // progressBar is looked up in onViewCreated and cleared in onDestroy.
                    progressBar.setVisibility(View.GONE);
                    getBaseActivity().stopProcessing();
                    getBaseActivity().checkConnection();
                    break;
                default:
                    break;
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mbuy_fragment_main_grid, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        categoriesAdapter = new CategoriesAdapter();

        gridView = (GridView) getViewById(R.id.mbuy_main_grid_view);
        progressBar = (ProgressBar) getViewById(R.id.mbuy_progress_bar);
        gridView.setOnItemClickListener(this);
        gridView.setAdapter(categoriesAdapter);

        TextView titleTv = (TextView) getViewById(R.id.mbuy_bar_title_tv);
        if (null != titleTv) {
            titleTv.setText(AppConfig.mbText("mbuy_catalog_screen_title"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        registerForCatalog();

        // Running showCategories first means an already loaded catalog fills the adapter, so the
        // names check below finds data and skips a reload.
        showCategories();

        AppseeMgr.startScreen("Catalog");

        // A null name list means no categories have reached the adapter yet. In that case a
        // catalog load is started, and its result comes back through mMessageReceiver.
        List<String> categoryNames = categoriesAdapter.getNames();
        if (null == categoryNames) {
            getBaseActivity().startProcessing();
            getRenravel().startLoadCatalog();

        } else {
            getBaseActivity().stopProcessing();
        }
    }

    private void registerForCatalog() {

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("SUCCEEDED_TO_GET_CATALOG");
        intentFilter.addAction("FAILED_TO_GET_CATALOG");
        intentFilter.addAction(AppEvents.class.toString());

        LocalBroadcastManager.getInstance(getActivity()).
                registerReceiver(mMessageReceiver, intentFilter);
    }

    private void showCategories() {

        Catalog catalog = getRenravel().getCatalog();
        if (null != catalog) {
            // Only the first seller's categories are shown, whatever other sellers the catalog
            // holds.
            Seller seller = catalog.getSellers().get(0);
            List<Category> categories = seller.getCategories();
            if (null != categories) {
                // Sorting is done in place on the seller's own list using Category's natural
                // order. The names and image URLs extracted next therefore share one order, and
                // index i in both lists refers to the same category.
                Collections.sort(categories);
                List<String> categoryNames = extractCategoryNames(categories);
                List<String> imageUrls = extractImageUrls(categories);
                categoriesAdapter.setNames(categoryNames);
                categoriesAdapter.setImageUrls(imageUrls);
                categoriesAdapter.notifyDataSetChanged();
                progressBar.setVisibility(View.GONE);
                gridView.setVisibility(View.VISIBLE);

            } else {
                MbLog.e(clazz, "showCategories", "Catalog has not categories");
            }
        } else {
            MbLog.e(clazz, "showCategories", "Catalog is empty");
        }
    }

    private List<String> extractCategoryNames(List<Category> categories) {
        List<String> result = new ArrayList<String>();
        for (Category category : categories) {
            String categoryName = category.getName();
            result.add(categoryName);
        }
        return result;
    }

    private List<String> extractImageUrls(List<Category> categories) {
        List<String> result = new ArrayList<String>();
        for (Category category : categories) {
            String imageUrl = category.getImageUrl();
            result.add(imageUrl);
        }
        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        MbLog.i(clazz, "onItemClick", "start. position: " + position);

        MbAnalytics.log(MbEvent.Type.UserSelectCategory, true);

        // The adapter holds names in the sorted order set by showCategories, so the clicked
        // position maps back to the matching category name.
        String categoryName = categoriesAdapter.getString(position);
        showProductsFragment(categoryName);

    }

    /**
     * The category name travels in the fragment arguments under CATEGORY_KEY. The cast requires
     * the fragment to be hosted by CatalogActivity so that the new screen goes onto its back
     * stack.
     */
    private void showProductsFragment(String categoryName) {

        ProductsFragment productsFragment = new ProductsFragment();
        Bundle args = new Bundle();
        args.putSerializable(CATEGORY_KEY, categoryName);
        productsFragment.setArguments(args);
        ((CatalogActivity) getActivity()).displayFragment(productsFragment);
    }

    @Override
    public void onPause() {
        // Unregistering here pairs with the registration in onResume, so the receiver is
        // registered once per resume and gets no broadcasts while paused.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);

        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Views are dropped after destroy; callers that touch gridView or progressBar later would
        // find null.
        gridView = null;
        progressBar = null;
    }

}
