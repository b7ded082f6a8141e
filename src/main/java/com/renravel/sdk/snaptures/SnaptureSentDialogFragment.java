/*
 * Shows a "sent" confirmation with two configured texts, then closes itself after
 * SENT_MSG_DURATION, or earlier when cancelled by a tap outside. Closing stops the host
 * DefineSnaptureActivity's processing and dismisses the dialog. The timer path also marks FlowMgr
 * before calling finishIfNeed on the activity, while the cancel path only marks FlowMgr.
 */
package com.renravel.sdk.snaptures;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.renravel.sdk.R;
import com.renravel.sdk.core.FlowMgr;
import com.renravel.sdk.core.appconfig.AppConfig;

public class SnaptureSentDialogFragment extends DialogFragment {

    /**
     * 3000 ms, that is three seconds, before the timer closes the dialog.
     */
    private static final long SENT_MSG_DURATION = 3000;// in millis


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialog = inflater.inflate(R.layout.mbuy_fragment_snapture_sent, container, false);
        setupTexts((ViewGroup)dialog);
        return dialog;
    }

    private void setupTexts(ViewGroup viewGroup) {
        AppConfig.assignMbText(viewGroup, R.id.mbuy_generic_processing_caps, "mbuy_generic_processing_caps");
        AppConfig.assignMbText(viewGroup, R.id.mbuy_snaptures_sent_body, "mbuy_snaptures_sent_body");
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        closeDialog();
        FlowMgr.setActivityNameNotToFinish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A tap outside cancels the dialog, which runs onCancel and closes it early.
        getDialog().setCanceledOnTouchOutside(true);
        // The Handler is bound to the main thread, and each onResume posts a new delayed close.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                FlowMgr.setActivityNameNotToFinish();
                closeDialog();
                FlowMgr.finishIfNeed(getActivity());
            }
        }, SENT_MSG_DURATION);
    }

    private void closeDialog() {
        Activity activity = getActivity();
        // The host activity must be a DefineSnaptureActivity for this cast to succeed.
        if(activity != null){
            ((DefineSnaptureActivity)activity).stopProcessing();
        }
        // Allows dismissal after the activity has saved its state, which the delayed close can
        // reach.
        dismissAllowingStateLoss();
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            // requestFeature must run before any content is set, so it is done here while the
            // dialog is being built.
            window.requestFeature(Window.FEATURE_NO_TITLE);// remove the upper bar
        }
        return dialog;
    }

}
