/*
 * Handles successful image-recognition results: it reads the recognized url and score and sends
 * them, with the scanned bitmap, to the server. isProcessingScan makes the handling one at a time.
 * Results that arrive while a scan is being handled are logged and dropped. The flag is cleared
 * when the server answers while the main activity is started, on a server error, or through
 * resetProcessingScan. A success hands control to the main activity's handling of the scanned
 * store; an error restarts finding.
 */
package com.renravel.sdk.common;

import android.graphics.Bitmap;
import android.view.View;

import com.android.volley.VolleyError;
import com.craftar.CraftARResult;
import com.renravel.sdk.R;
import com.renravel.sdk.core.MbLog;
import com.renravel.sdk.networking.MbServerListener;
import com.renravel.sdk.screens.initiation.MainActivity;
import com.renravel.sdk.thirdparties.CraftarMgr;

import java.util.ArrayList;

public final class ScanMgr {
    //region Members
    private static final Class<?> clazz = ScanMgr.class;
    private MainActivity mainActivity;
    private boolean isProcessingScan;
    //endregion

    //region Constructors
    public ScanMgr(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    //endregion

    //region Public Methods
    public void handleScanSuccessfulResult(ArrayList<CraftARResult> scanResults, Bitmap scannedBitmap)
    {
        MbLog.i(clazz, "handleScanSuccessfulResult", "start");

        // A second result while one is being sent is only logged and dropped.
        if (isProcessingScan) {
            MbLog.i(clazz, "handleScanSuccessfulResult", "isProcessingScan is true");
        } else {
            CraftarMgr craftarMgr = mainActivity.getCraftarMgr();
            // The flag is set and finding is stopped before the server call, so no further results
            // are handled until the call ends.
            isProcessingScan = true;
            craftarMgr.stopFinding();
            mainActivity.vibrate();
            mainActivity.getViewById(R.id.mbuy_progress_bar).setVisibility(View.VISIBLE);
            String resultUrl = craftarMgr.parseUrl(scanResults);
            Integer recognitionScore = craftarMgr.parseRecognitionScore(scanResults);
            MbLog.i(clazz, "handleScanSuccessfulResult", "Scan result:  url: " + resultUrl + "   ,   recognitionScore: " + recognitionScore);
            // The recognized url is kept in CraftarMgr's static field, where other code can read
            // it after this call.
            CraftarMgr.lastSuccessfulScanUrl = resultUrl;
            sendScanResultToServer(resultUrl, scannedBitmap, recognitionScore);
        }
        MbLog.i(clazz, "handleScanSuccessfulResult", "end");
    }

    private void sendScanResultToServer(String scanResultUrl, Bitmap scannedImage, int recognitionScore) {
        MbLog.i(clazz, "sendScanResultToServer", "start. scanResultUrl: " + scanResultUrl + "  ,  recognitionScore: " + recognitionScore);
        Mobiliback.getResponseByIrResult(scanResultUrl, scannedImage, recognitionScore, mainActivity, new MbServerListener<String>()
        {
            @Override
            public void onResponse(String response) {
                // If the activity is not started, the response is ignored: the progress bar stays
                // and isProcessingScan remains true until resetProcessingScan is called.
                if (mainActivity.isStarted()) {
                    mainActivity.getViewById(R.id.mbuy_progress_bar).setVisibility(View.GONE);
                    isProcessingScan = false;
                    mainActivity.handleScannedStoreWithoutProducts();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error)
            {
                // The error path runs whether or not the activity is started; it clears the flag
                // and restarts finding if needed, so the user can scan again.
                mainActivity.getViewById(R.id.mbuy_progress_bar).setVisibility(View.GONE);
                isProcessingScan = false;
                CraftarMgr craftarMgr = mainActivity.getCraftarMgr();
                craftarMgr.startFindingIfNeeded();
            }
        });
        MbLog.i(clazz, "sendScanResultToServer", "end");
    }

    /**
     * Lets the owner clear the flag from outside, for example when a response was ignored because
     * the activity was not started.
     */
    public void resetProcessingScan()
    {
        isProcessingScan = false;
    }

    //endregion
}
