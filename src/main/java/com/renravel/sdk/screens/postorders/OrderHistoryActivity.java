/*
 * Hosts the order history list. onCreate sets the layout and an action bar with a back arrow but
 * no title, then puts a new HistoryFragment into mbuy_content_container through the framework
 * FragmentManager, tagged with the fragment's simple class name.
 */
package com.renravel.sdk.screens.postorders;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.renravel.sdk.R;
import com.renravel.sdk.core.MbLog;
import com.renravel.sdk.core.gui.BaseFlowActivity;
import com.renravel.sdk.utils.UiUtils;

public class OrderHistoryActivity extends BaseFlowActivity {

    /**
     * Used as the class argument for the start and end log lines in onCreate.
     */
    private static final Class<?> clazz = OrderHistoryActivity.class;

    /**
     * Held so getHistoryFragment can return it; it is null before onCreate and after onDestroy.
     */
    private HistoryFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String funcName = "onCreate";
        MbLog.i(clazz, funcName, "start");

        setContentView(R.layout.mbuy_activity_history);
        setActionBarWithoutTitle(true);
        UiUtils.setupBackArrow(this);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // A fresh fragment is created on every onCreate and replaces whatever the container holds.
        fragment = new HistoryFragment();
        fragmentTransaction
                .replace(R.id.mbuy_content_container, fragment, fragment.getClass().getSimpleName());
        fragmentTransaction.commit();

        MbLog.i(clazz, funcName, "end");
    }

    public HistoryFragment getHistoryFragment() {
        return fragment;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        fragment = null;
    }
}
