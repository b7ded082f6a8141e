/*
 * Base screen for the SDK's activities. It locks portrait, records each lifecycle step with
 * AppStateTracker, and keeps the activity registered with FlowMgr between onStart and onStop.
 * startProcessing and stopProcessing toggle a busy state: all views are disabled, an overlay view
 * and progress bar are shown or hidden, and the single IListener set through setListener is told.
 * While the activity is resumed, a connectivity broadcast receiver reruns checkConnection.
 * checkConnection shows one communication-problem alert per outage and passes every connection
 * state to the listener.
 */
package com.renravel.sdk.core.gui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renravel.sdk.R;
import com.renravel.sdk.common.Renravel;
import com.renravel.sdk.core.AppStateTracker;
import com.renravel.sdk.core.FlowMgr;
import com.renravel.sdk.core.MbLog;
import com.renravel.sdk.core.appconfig.AppConfig;
import com.renravel.sdk.core.appconfig.AppConfigMgr;
import com.renravel.sdk.utils.UiUtils;

public class BaseActivity extends AppCompatActivity {
    /**
     * Callbacks are fired from checkConnection, checkOverlayView and stopProcessing, each only
     * when a listener has been set.
     */
    public interface IListener {
        void onConnectionChanged(boolean isConnected);
        void onOverlayOpened();
        void onOverlayClosed();
        void onStopProcessing();
    }

    private static final Class<?> clazz = BaseActivity.class;

    /**
     * True between startProcessing and stopProcessing; both checkOverlayView and checkConnection
     * read it to decide whether the overlay is visible.
     */
    protected boolean isProcessing;
    protected ProgressBar progressBar;
    private View overlayView;
    private BroadcastReceiver networkStateReceiver;
    /**
     * Set when the alert for a lost connection is shown and cleared by the first check that finds
     * a connection, so repeated broadcasts during one outage show the alert only once.
     */
    private boolean isCommunicationProblemShown = false;
    private Vibrator vibrator;
    private IListener listener;
    /**
     * True only between onStart and onStop.
     */
    private boolean isStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        AppStateTracker.setState(this, "onCreate");
        // Runs in onCreate, so it comes before onResume's checkConnection, which reads AppConfig
        // texts.
        AppConfigMgr.initIfNotInitializedYet();
    }

    protected void setActionBar(int title, boolean upButtonEnabled) {
        String titleStr = getString(title);
        setActionBar(titleStr, upButtonEnabled);
    }

    /**
     * The title TextView is optional; layouts without mbuy_bar_title_tv keep only the toolbar.
     */
    protected void setActionBar(String title, boolean upButtonEnabled) {
        setActionBarWithoutTitle(upButtonEnabled);

        TextView titleTv = getViewById(R.id.mbuy_bar_title_tv);
        if (titleTv != null) {
            titleTv.setText(title);
        }
    }

    /**
     * Needs mbuy_toolbar in the layout; the support action bar is read only after
     * setSupportActionBar has installed the toolbar.
     */
    protected void setActionBarWithoutTitle(boolean upButtonEnabled) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.mbuy_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(upButtonEnabled);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The toolbar's up button behaves exactly like the Back key.
        if (item.getItemId()==android.R.id.home) {
            onBackPressed();
            result = true;
        }
        else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();
        MbLog.i(clazz, "onStart", "onStart of: " + this);
        AppStateTracker.setState(this, "onStart");
        isStarted = true;

        // Registered by class and paired with FlowMgr.removeActivity in onStop.
        FlowMgr.addActivity(getClass());
    }

    @Override
    protected void onResume() {
        super.onResume();

        switchToRtl();
        // The receiver is registered before the first check, so a connectivity change that happens
        // after this check still reaches checkConnection.
        registerNetworkReceiver();
        checkConnection();
        View overlayView = getOverlayView();
        if (overlayView!=null) {
            // While the overlay is visible, it consumes every touch, so the views under it cannot
            // be tapped.
            overlayView.setOnTouchListener(mOverlayOnTouchListener);
        }

        AppStateTracker.setState(this, "onResume");
    }

    protected void switchToRtl() {
        UiUtils.switchToRtl(this);
    }

    @SuppressLint("ClickableViewAccessibility")
    private View.OnTouchListener mOverlayOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            return true;
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        AppStateTracker.setState(this, "onPause");
    }

    @Override
    protected void onStop() {
        // The started flag and the FlowMgr entry are cleared before super.onStop runs.
        isStarted = false;

        FlowMgr.removeActivity(getClass());

        super.onStop();
        // Undoes the onResume registration. onResume can run several times before onStop, and
        // registerNetworkReceiver's null check keeps those calls from registering twice.
        unregisterNetworkReceiver();

        AppStateTracker.setState(this, "onStop");
    }

    @Override
    protected void onDestroy() {
        AppStateTracker.setState(this, "onDestroy");

        super.onDestroy();

        // Drops view, receiver, service and listener references once the activity is destroyed.
        overlayView = null;
        networkStateReceiver = null;
        vibrator = null;
        listener = null;
        progressBar = null;
    }

    /**
     * The cast is unchecked, so asking for the wrong view type fails with ClassCastException at
     * the caller's assignment.
     */
    public <T extends View> T getViewById(int id) {
        //noinspection unchecked
        return (T) findViewById(id);
    }

    public boolean isStarted() {
        return isStarted;
    }

    public void setListener(IListener listener) {
        this.listener = listener;
    }

    protected Renravel getRenravel() {
        return Renravel.getInstance();
    }

    //***** process support **********************************

    public void startProcessing() {
        // Precondition: progressBar must already be set (for example by
        // BaseFragment.initBaseActivityProgressBar), because it is dereferenced below without a
        // null check.
        UiUtils.setEnabledForAllActivitiesView(this, false);
        // Clears any earlier overlay text.
        setOverlayTitle("");
        isProcessing = true;
        checkOverlayView();
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Unlike startProcessing, this tolerates a missing progress bar. Views are re-enabled last,
     * after the listener has run.
     */
    public void stopProcessing() {
        if (progressBar!=null) {
            progressBar.setVisibility(View.GONE);
        }
        isProcessing = false;
        checkOverlayView();

        if (listener!=null) {
            listener.onStopProcessing();
        }

        UiUtils.setEnabledForAllActivitiesView(this, true);
    }

    /**
     * Caches the overlay lookup. If the layout has no mbuy_overlay_view, the lookup repeats on
     * each call and returns null.
     */
    private View getOverlayView() {
        if (overlayView==null) {
            overlayView = getViewById(R.id.mbuy_overlay_view);
        }

        return overlayView;
    }

    private void setOverlayTitle(String title) {
        TextView overlayTv = getViewById(R.id.mbuy_overlay_tv);
        if (overlayTv!=null) {
            overlayTv.setText(title);
        }
    }

    /**
     * Syncs overlay visibility with isProcessing and fires the matching opened or closed callback;
     * nothing happens when the layout has no overlay.
     */
    private void checkOverlayView() {
        View overlayView = getOverlayView();
        if (overlayView!=null) {
            if (isProcessing) {
                overlayView.setVisibility(View.VISIBLE);
                onOverlayOpened();
            }
            else {
                overlayView.setVisibility(View.GONE);
                onOverlayClosed();
            }
        }
    }

    private void onOverlayOpened() {
        if (listener!=null) {
            listener.onOverlayOpened();
        }
    }

    private void onOverlayClosed() {
        if (listener!=null) {
            listener.onOverlayClosed();
        }
    }

    /**
     * Example: two disconnect broadcasts in a row show the alert once. A connected check resets
     * the flag, so the next outage alerts again.
     */
    public void checkConnection() {
        boolean isConnected = getRenravel().hasConnection();
        if (!isConnected) {
            if (!isCommunicationProblemShown) {
                isCommunicationProblemShown = true;

                String title = AppConfig.mbText("mbuy_generic_bummer");
                String body = AppConfig.mbText("mbuy_common_communication_problem_body");
                MbAlertDialogFragment.showAlert(title, body, this, null);
            }
        }
        else {
            isCommunicationProblemShown = false;
            // On reconnect the overlay is restored to match isProcessing, without firing the
            // overlay callbacks.
            View overlayView = getOverlayView();
            if (overlayView!=null) {
                if (isProcessing) {
                    overlayView.setVisibility(View.VISIBLE);
                } else {
                    overlayView.setVisibility(View.GONE);
                }
            }
        }

        // The listener hears every check, whether connected or not.
        connectionChanged(isConnected);
    }

    protected void connectionChanged(boolean isConnected) {
        if (listener!=null) {
            listener.onConnectionChanged(isConnected);
        }
    }

    private void registerNetworkReceiver() {
        // Creates and registers the receiver only when none is held; unregisterNetworkReceiver
        // nulls it so the next onResume registers a new one.
        if (networkStateReceiver==null) {
            networkStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    checkConnection();
                }
            };
            registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    private void unregisterNetworkReceiver() {
        if (networkStateReceiver!=null) {
            unregisterReceiver(networkStateReceiver);
            networkStateReceiver = null;
        }
    }

    /**
     * Vibrates for 500 ms. The system service is fetched on first use and kept until onDestroy.
     */
    public void vibrate() {
        if (vibrator==null) {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        }
        vibrator.vibrate(500);
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }
}
