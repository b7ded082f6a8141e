/*
 * Serves as a base activity on CraftARActivity that locks portrait orientation, records whether it
 * is between onStart and onStop, and watches connectivity while resumed. startProcessing and
 * stopProcessing disable or re-enable the activity's views and show or hide an overlay and a
 * progress bar, with isProcessing as the state that checkOverlayView and checkConnection both
 * read. Connectivity checks run on resume and on each connectivity broadcast. They show an alert
 * once per disconnected spell and report every result to the optional IListener, which also hears
 * overlay and processing changes.
 */
package com.renravel.sdk.screens.initiation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.craftar.CraftARActivity;
import com.renravel.sdk.R;
import com.renravel.sdk.common.Renravel;
import com.renravel.sdk.core.FlowMgr;
import com.renravel.sdk.core.IsStartedIf;
import com.renravel.sdk.core.MbLog;
import com.renravel.sdk.core.appconfig.AppConfig;
import com.renravel.sdk.core.gui.MbAlertDialogFragment;
import com.renravel.sdk.utils.UiUtils;

public abstract class MbCraftarActivity extends CraftARActivity implements IsStartedIf {

    private final static Class<?> clazz = MbCraftarActivity.class;

    /**
     * Posts to the main thread; it is set to null in onDestroy, so getHandler returns null after
     * destruction.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    protected ProgressBar progressBar;
    protected boolean isProcessing;
    private BroadcastReceiver networkStateReceiver;
    private TextView overlayTv;
    private Vibrator vibrator;
    private IListener listener;
    private View overlayView;
    private boolean isStarted;
    private boolean isCommunicationProblemShown = false;

    public Handler getHandler() {
	return handler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	MbLog.i(clazz, "onCreate", "start");
	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	MbLog.i(clazz, "onCreate", "end");
    }

    @Override
    protected void onStart() {
	super.onStart();
	MbLog.i(clazz, "onStart", "start");
	// finishIfNeed runs before isStarted is set, so during that call isStarted still reads false.
	FlowMgr.finishIfNeed(this);
	isStarted = true;
	MbLog.i(clazz, "onStart", "end");
    }

    @Override
    public void onResume() {
	super.onResume();
	MbLog.i(clazz, "onResume", "start");
	// The receiver is registered before the first check, so broadcasts arriving from here on also
	// trigger checks.
	registerNetworkReceiver();
	checkConnection();
	View fullScreenView = getOverlayView();
	if (fullScreenView != null) {
	    fullScreenView.setOnTouchListener(mOverlayOnTouchListener);
	}
	MbLog.i(clazz, "onResume", "end");
    }

    @Override
    protected void onStop() {
	super.onStop();
	MbLog.i(clazz, "onStop", "start");
	isStarted = false;
	unregisterNetworkReceiver();
	MbLog.i(clazz, "onStop", "end");
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();
	MbLog.i(clazz, "onDestroy", "start");
	// References are dropped after super.onDestroy, so startProcessing and stopProcessing must not
	// be called past this point, as progressBar is then null.
	handler = null;
	overlayView = null;
	overlayTv = null;
	networkStateReceiver = null;
	vibrator = null;
	listener = null;
	progressBar = null;
	MbLog.i(clazz, "onDestroy", "end");
    }

    public void setListener(IListener listener) {
	this.listener = listener;
    }

    protected Renravel getRenravel() {
	return Renravel.getInstance();
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getViewById(int id) {
	return (T) findViewById(id);
    }

    /**
     * Start processing, overlay view will appear
     */
    public void startProcessing() {
	// Order matters: views are disabled, the title is cleared and the flag is set before
	// checkOverlayView reads it to show the overlay and fire onOverlayOpened. progressBar must
	// already have been passed in through setProgressBar and the layout must hold the overlay text
	// view, since both are used without a null check.
	UiUtils.setEnabledForAllActivitiesView(this, false);
	setOverlayTitle("");
	isProcessing = true;
	checkOverlayView();
	progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Stop processing, overlay view will disappear
     */
    public void stopProcessing() {

	progressBar.setVisibility(View.GONE);
	isProcessing = false;
	// The listener gets onOverlayClosed from checkOverlayView first, then onStopProcessing, and
	// only after both are views enabled again.
	checkOverlayView();

	if (listener != null) {
	    listener.onStopProcessing(); // notify
	}

	UiUtils.setEnabledForAllActivitiesView(this, true);
    }

    private View getOverlayView() {
	if (overlayView == null) {
	    overlayView = getViewById(R.id.mbuy_overlay_view);
	}
	return overlayView;
    }

    private void setOverlayTitle(String title) {
	if (overlayTv == null) {
	    overlayTv = (TextView) getViewById(R.id.mbuy_overlay_tv);
	}
	overlayTv.setText(title);
    }

    private void checkOverlayView() {
	// A layout without the overlay view skips both the visibility change and the listener
	// callbacks.
	View overlayView = getOverlayView(); // may be null
	if (overlayView != null) {
	    if (isProcessing) {
		overlayView.setVisibility(View.VISIBLE);
		onOverlayOpened();
	    } else {
		overlayView.setVisibility(View.GONE);
		onOverlayClosed();
	    }
	}
    }

    private void onOverlayOpened() {
	if (listener != null) {
	    listener.onOverlayOpened();
	}
    }

    private void onOverlayClosed() {
	if (listener != null) {
	    listener.onOverlayClosed();
	}
    }

    public void checkConnection() {

	boolean isConnected = getRenravel().hasConnection();
	if (!isConnected) {
	    // The flag limits the alert to one per loss of connection and is reset only when a check
	    // finds a connection. It also absorbs the extra call that follows registration in
	    // onResume, since CONNECTIVITY_ACTION is a sticky broadcast delivered on registering.
	    if (!isCommunicationProblemShown) {

		isCommunicationProblemShown = true;

		String title = AppConfig.mbText("mbuy_generic_bummer");
		String body = AppConfig.mbText("mbuy_common_communication_problem_body");

		MbAlertDialogFragment.showAlert(title, body, this, null);
	    }
	    // else ignore

	} else {
	    isCommunicationProblemShown = false;
	    // Unlike checkOverlayView, this resync of overlay visibility with isProcessing fires no
	    // listener callbacks.
	    View fullScreenView = getOverlayView();
	    if (fullScreenView != null) {

		// adjust the screen according to whether we are processing
		if (isProcessing) {
		    fullScreenView.setVisibility(View.VISIBLE);
		} else {
		    fullScreenView.setVisibility(View.GONE);
		}
	    }
	}

	// Runs for both outcomes, so the listener hears every check, not only changes.
	connectionChanged(isConnected);
    }

    protected void connectionChanged(boolean isConnected) {
	if (listener != null) {
	    listener.onConnectionChanged(isConnected);
	}
    }

    private void registerNetworkReceiver() {
	// The null check stops repeated onResume calls with no onStop between them from registering
	// twice; onStop nulls the field so the next resume registers afresh.
	if (networkStateReceiver == null) {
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
	if (networkStateReceiver != null) {
	    unregisterReceiver(networkStateReceiver);
	    networkStateReceiver = null;
	}
    }

    /**
         * Vibrate
         */
    public void vibrate() {
	// The service is fetched once and cached; onDestroy clears it, so a later call fetches it
	// again.
	if (vibrator == null) {
	    vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
	}
	vibrator.vibrate(500);
    }

    public void setProgressBar(ProgressBar progressBar) {
	this.progressBar = progressBar;
    }

    private View.OnTouchListener mOverlayOnTouchListener = new View.OnTouchListener() {
	@Override
	public boolean onTouch(View v, MotionEvent event) {
	    // Returning true marks each touch as handled, so while the overlay is visible nothing
	    // beneath it receives touches.
	    return true; // consume all events
	}
    };

    @Override
    public boolean isStarted() {
	return isStarted;
    }

    public boolean isProcessing() {
	return isProcessing;
    }

    public interface IListener {
	void onOverlayOpened();

	void onOverlayClosed();

	void onStopProcessing();

	void onConnectionChanged(boolean isConnected);
    }

}
