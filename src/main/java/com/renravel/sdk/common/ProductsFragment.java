/*
 * Shows a grid of products, either from an ArrayList passed under PRODUCTS_KEY or from a category
 * of the shared catalog, loading the catalog on demand. onViewCreated builds the adapter and
 * applies any passed products. onResume registers for catalog results and then calls loadProducts,
 * which either starts a catalog load whose result arrives as a broadcast or fills the grid at
 * once. It also sets the title and screen tracking and starts a new order. Tapping a product makes
 * it the order's product and opens ProductActivity. When PRODUCTS_KEY is present, the catalog
 * result only hides the progress bar and never replaces the passed products.
 */
package com.renravel.sdk.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renravel.sdk.R;
import com.renravel.sdk.common.tos.Product;
import com.renravel.sdk.core.MbAnalytics;
import com.renravel.sdk.core.MbEvent;
import com.renravel.sdk.core.gui.BaseFragment;
import com.renravel.sdk.screens.catalog.Catalog;
import com.renravel.sdk.screens.catalog.Category;
import com.renravel.sdk.screens.product.ProductActivity;
import com.renravel.sdk.thirdparties.AppseeMgr;

import java.util.ArrayList;
import java.util.List;

public class ProductsFragment extends BaseFragment implements AdapterView.OnItemClickListener
{
    //region Members
    public static final String PRODUCTS_KEY = "PRODUCTS_KEY";
    /**
     * Store name, used for the title and the screen name when no category name was passed.
     */
    public static final String STORE_NAME_KEY = "STORE_NAME_KEY";
    private GridView gridView;
    private ProductsAdapter productsAdapter;

    // Handles the catalog loading result events
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Intents must carry MSG_TYPE, since a switch on a null String throws. Types with no
            // case, such as the app event action also in the filter, are ignored.
            String message = intent.getStringExtra("MSG_TYPE");
            switch (message) {
                case "SUCCEEDED_TO_GET_CATALOG":
                    setProducts();
                    break;

                case "FAILED_TO_GET_CATALOG":
                    // progressBar is assigned in onViewCreated, which runs before the receiver is
                    // registered in onResume.
                    progressBar.setVisibility(View.GONE);
                    getBaseActivity().checkConnection();
                    break;
            }
        }
    };
    //endregion

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.mbuy_fragment_main_grid, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        productsAdapter = new ProductsAdapter();
        // Must follow the adapter's creation because it writes the passed products into it.
        extractProductsArg();

        gridView = (GridView) getViewById(R.id.mbuy_main_grid_view);
        progressBar = (ProgressBar) getViewById(R.id.mbuy_progress_bar);
        gridView.setOnItemClickListener(this);
        gridView.setAdapter(productsAdapter);
    }

    private String getStoreName()
    {
        // Unlike extractProductsArg, this assumes arguments were set.
        String result = getArguments().getString(STORE_NAME_KEY);
        return result;
    }

    private String getCategoryName()
    {
        String result = getArguments().getString("CATEGORY_KEY");
        return result;
    }

    /**
     * A non-empty category argument means the fragment was opened from the catalog; otherwise it
     * shows a store.
     */
    private boolean didArriveHereFromCatalog()
    {
        boolean result = true;
        String categoryName = getCategoryName();
        if (TextUtils.isEmpty(categoryName)) {
            result = false;
        }
        return result;
    }

    private void loadProducts()
    {
        Catalog catalog = getRenravel().getCatalog();
        // With no catalog yet, the progress bar shows until SUCCEEDED_TO_GET_CATALOG calls
        // setProducts or FAILED_TO_GET_CATALOG hides it.
        if (catalog == null) {
            progressBar.setVisibility(View.VISIBLE);
            Renravel.getInstance().startLoadCatalog();
        } else {
            setProducts();
        }
    }

    private void extractProductsArg()
    {
        Bundle args = getArguments();
        if (args != null && args.containsKey(PRODUCTS_KEY))
        {
            // The cast is unchecked, so the argument must have been stored as an ArrayList of
            // Product.
            List<Product> products = (ArrayList<Product>) args.getSerializable(PRODUCTS_KEY);

            productsAdapter.setProducts(products);
            productsAdapter.notifyDataSetChanged();
        }
    }

    //region OnItemClickListener
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Product product = productsAdapter.getProduct(position);
        // The product goes into the order that onResume started, so each visit begins with a fresh
        // order.
        getRenravel().getOrder().setProduct(product);

        if (didArriveHereFromCatalog()) {
            MbAnalytics.log(MbEvent.Type.ProductSelectedFromCategory, true);
        } else {
            MbAnalytics.log(MbEvent.Type.ProductSelectedFromStore, true);
        }
        startActivity(new Intent(getActivity(), ProductActivity.class));
    }
    //endregion

    //region LifeCycle
    @Override
    public void onResume()
    {
        super.onResume();

        // Listen for the catalog loading results and the app events
        IntentFilter intentFilter = new IntentFilter();
        // Registering before loadProducts means a catalog load that finishes quickly still reaches
        // the receiver. Results sent while paused are missed, but the next onResume calls
        // loadProducts again.
        intentFilter.addAction("SUCCEEDED_TO_GET_CATALOG");
        intentFilter.addAction("FAILED_TO_GET_CATALOG");
        intentFilter.addAction(AppEvents.class.toString());

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                intentFilter);

        loadProducts();

        if (didArriveHereFromCatalog()) {
            AppseeMgr.startScreen("Category:" + getCategoryName());
        } else {
            AppseeMgr.startScreen("MbStore:" + getStoreName());
        }

        TextView titleTv = (TextView) getBaseActivity().getViewById(R.id.mbuy_bar_title_tv);
        if (titleTv != null) {
            String categoryName = getCategoryName();
            // Same empty check as didArriveHereFromCatalog, so the title matches the screen name
            // chosen above.
            if ((categoryName == null) || (categoryName.isEmpty())) {
                titleTv.setText(getStoreName());
            } else {
                titleTv.setText(categoryName);
            }
        }
        Renravel.getInstance().startNewOrder();
    }

    @Override
    public void onPause()
    {
        // Unregistered before the super call, matching the registration in onResume.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        gridView = null;
        progressBar = null;
    }

    //endregion

    //region Private Methods

    private void setProducts()
    {
        Catalog catalog = getRenravel().getCatalog();
        if (catalog != null) {
            Bundle args = getArguments();
            if (args == null || !args.containsKey(PRODUCTS_KEY)) {
                // The category is looked up by the name passed in the arguments.
                Category category = catalog.getCategory(getCategoryName());
                List<Product> products = category.getProducts();

                productsAdapter.setProducts(products);
                productsAdapter.notifyDataSetChanged();
            }

            // Runs on both paths, so a catalog that arrives after products were passed still
            // reveals the grid.
            progressBar.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
        }
    }
    //endregion
}
