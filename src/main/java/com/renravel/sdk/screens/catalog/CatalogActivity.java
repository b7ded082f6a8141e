/*
 * Hosts the catalog flow in one activity that swaps fragments into a single content container.
 * onCreate shows the categories screen on a fresh start, displayFragment pushes each later screen
 * onto the back stack, and back presses unwind that stack before handing over to the activity's
 * own back handling. The action bar home arrow goes through the same onBackPressed path, so both
 * routes behave alike.
 */
package com.renravel.sdk.screens.catalog;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ProgressBar;

import com.renravel.sdk.R;
import com.renravel.sdk.core.MbLog;
import com.renravel.sdk.core.appconfig.AppConfig;
import com.renravel.sdk.core.gui.BaseFlowActivity;
import com.renravel.sdk.utils.UiUtils;

public class CatalogActivity extends BaseFlowActivity {

    private final static Class<?> clazz = CatalogActivity.class;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MbLog.i(clazz, "onCreate", "start.");

        setContentView(R.layout.mbuy_activity_catalog);

        setActionBar(AppConfig.mbText("mbuy_catalog_screen_title"), true);
        UiUtils.setupBackArrow(this);

        FragmentManager fragmentManager = getFragmentManager();
        // The first fragment is added only when the back stack is empty, so a recreated activity
        // keeps the fragments the manager restored instead of stacking a second categories screen
        // on top.
        if (0 == fragmentManager.getBackStackEntryCount()) {
            displayFragment(new CategoriesFragment());
        }

        progressBar = (ProgressBar) getViewById(R.id.mbuy_progress_bar);

        MbLog.i(clazz, "onCreate", "end");
    }

    public void displayFragment(Fragment fragment) {

        MbLog.i(clazz, "displayFragment", "start");

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        String fragmentClassName = fragment.getClass().getSimpleName();
        // noinspection ConstantConditions
        fragmentTransaction.replace(R.id.mbuy_content_container, fragment, fragmentClassName);
        // Every displayed fragment, including the initial categories screen, gets its own back
        // stack entry. onBackPressed relies on this when it counts entries.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        MbLog.i(clazz, "displayFragment", "end");
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onBackPressed() {

        MbLog.i(clazz, "onBackPressed", "start");

        FragmentManager fragmentManager = getFragmentManager();
        // With two or more entries, one pop returns to the previous fragment. With exactly one
        // entry (the first screen), the pop clears the container and super then handles the press.
        // With none, super handles it directly.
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
