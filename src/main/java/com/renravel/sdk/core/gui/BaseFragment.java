/*
 * Fragment base that tracks whether it is started, blanks the host activity's title once its view
 * exists, and gives subclasses typed view lookup plus access to the hosting BaseFlowActivity.
 */
package com.renravel.sdk.core.gui;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ProgressBar;

import com.renravel.sdk.R;
import com.renravel.sdk.common.Renravel;

public class BaseFragment extends Fragment {
    protected ProgressBar progressBar;
    private boolean isStarted;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("");
    }

    @Override
    public void onStart() {
        super.onStart();
        isStarted = true;
    }

    @Override
    public void onStop() {
        isStarted = false;
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        progressBar = null;
    }

    protected <T extends View> T getViewById(int id) {
        // getView is non-null only while the fragment's view exists, and the unchecked cast fails
        // at the caller when the type is wrong.
        return (T) getView().findViewById(id);
    }

    protected Renravel getRenravel() {
        return Renravel.getInstance();
    }

    protected BaseFlowActivity getBaseActivity() {
        // The host must be a BaseFlowActivity, otherwise this cast throws ClassCastException.
        return (BaseFlowActivity) getActivity();
    }

    protected void initBaseActivityProgressBar() {
        ((BaseFlowActivity)getActivity()).setProgressBar((ProgressBar)getViewById(R.id.mbuy_progress_bar));
    }

    protected void unregisterReceiver(BroadcastReceiver br) {
        // Unregisters from LocalBroadcastManager, so it applies only to receivers registered
        // there, not through Context.registerReceiver.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(br);
    }

    protected boolean isStarted() {
        return isStarted;
    }
}
