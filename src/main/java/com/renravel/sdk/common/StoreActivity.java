/*
 * Shows a store's product list and starts a new order each time the screen starts. onCreate only
 * builds the layout, the action bar and the admin scan details. onStart reads the products and the
 * store name from the launching Intent, passes them to a new ProductsFragment, displays it and
 * asks Renravel to start a new order. onBackPressed walks back through the fragment back stack
 * before leaving the screen.
 */
package com.renravel.sdk.common;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;

import com.renravel.sdk.R;
import com.renravel.sdk.common.tos.Product;
import com.renravel.sdk.core.AdminActivity;
import com.renravel.sdk.core.MbLog;
import com.renravel.sdk.core.gui.BaseFlowActivity;
import com.renravel.sdk.utils.UiUtils;

import java.util.ArrayList;

public class StoreActivity extends BaseFlowActivity {
    private static final Class<?> clazz = StoreActivity.class;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MbLog.i(clazz, "onCreate", "start");
        setContentView(R.layout.mbuy_activity_store);
        setActionBarWithoutTitle(true);
        AdminActivity.setupAdminScanDetails(this);
        MbLog.i(clazz, "onCreate", "end");


    }

    @Override
    public void onStart() {
        super.onStart();
        MbLog.i(clazz, "onStart", "start");

        // This runs on every onStart, so returning to the screen displays a fresh fragment and
        // starts another order each time.
        Intent intent = getIntent();
        ArrayList<Product> products = (ArrayList<Product>) intent.getSerializableExtra("PRODUCTS_KEY");
        String storeName = intent.getStringExtra("STORE_NAME_KEY");
        MbLog.i(clazz, "onStart", "storeName: " + storeName);

        ProductsFragment productsFragment = new ProductsFragment();
        Bundle args = new Bundle();
        args.putSerializable("PRODUCTS_KEY", products);
        args.putSerializable("STORE_NAME_KEY", storeName);
        productsFragment.setArguments(args);
        UiUtils.displayFragment(StoreActivity.this, productsFragment, true);

        Renravel.getInstance().startNewOrder();

        MbLog.i(clazz, "onStart", "end");
    }

    @Override
    public void onBackPressed() {
        MbLog.i(clazz, "onBackPressed", "start");

        FragmentManager fragmentManager = getFragmentManager();
        // With two or more entries, back only pops one (e.g. from 3 entries to 2) and the activity
        // stays open. With exactly one entry, that fragment is popped and the default back
        // handling runs as well. With none, only the default back handling runs.
        if (fragmentManager.getBackStackEntryCount() > 1) {
            MbLog.i(clazz, "onBackPressed", "Pop fragment");
            fragmentManager.popBackStack();
        } else if (fragmentManager.getBackStackEntryCount() == 1) {
            MbLog.i(clazz, "onBackPressed", "Pop and call super");
            fragmentManager.popBackStack();
            super.onBackPressed();
        } else {
            MbLog.i(clazz, "onBackPressed", "calling super");
            super.onBackPressed();

        }

        MbLog.i(clazz, "onBackPressed", "end");
    }

}
