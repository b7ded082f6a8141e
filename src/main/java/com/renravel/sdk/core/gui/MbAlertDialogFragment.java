/*
 * Shows a one-button alert as a DialogFragment and reports when it closes. Each showAlert overload
 * resolves resource ids or AppConfig keys to strings and ends in the six-argument String version.
 * That version stores the title, message, cancelability, an optional Serializable listener and the
 * listening fragment's simple class name in the arguments. onCreateDialog builds the AlertDialog
 * and records it with RenravelLib. OK or Back calls handleClosingDialog, which notifies a listener
 * and then clears the current alert.
 */
package com.renravel.sdk.core.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import com.renravel.sdk.core.MbLog;
import com.renravel.sdk.core.RenravelLib;
import com.renravel.sdk.core.appconfig.AppConfig;

import java.io.Serializable;

public class MbAlertDialogFragment extends DialogFragment {
    private static final Class<?> clazz = MbAlertDialogFragment.class;

    private static final String TITLE_KEY = "TITLE_KEY";
    private static final String MSG_KEY = "MSG_KEY";
    private static final String LISTENING_FRAGMENT_KEY = "LISTENING_FRAGMENT_KEY";
    private static final String IS_CANCELABLE_KEY = "IS_CANCELABLE_KEY";
    private static final String ALERT_LISTENER_KEY = "ALERT_LISTENER_KEY";


    /**
     * handleClosingDialog casts either the passed Serializable or the found fragment to this type,
     * so whichever is used must implement it.
     */
    public interface AlertListener {
        void onAlertFinish();
    }

    public static void showAlert(String title, String msg, Activity activity, Fragment listeningFragment) {
        showAlert(title, msg, activity, listeningFragment, null, true);
    }

    /**
     * These are AppConfig text keys, not Android resource ids.
     */
    public static void showAlertByIds(String titleId, String bodyId, Activity activity, Fragment listeningFragment) {
        String title = AppConfig.mbText(titleId);
        String body = AppConfig.mbText(bodyId);
        showAlert(title, body, activity, listeningFragment, null, true);
    }

    public static void showAlert(int title, int msg, Activity activity, Fragment listeningFragment, Serializable alertListener) {
        showAlert(title, msg, activity, listeningFragment, alertListener, true);
    }

    /**
     * Resource ids are resolved with RenravelLib's context, not the passed activity.
     */
    public static void showAlert(int title, int msg, Activity activity, Fragment listeningFragment, Serializable alertListener, boolean isCancelable) {
        Context context = RenravelLib.getContext();
        String titleStr = context.getString(title);
        String msgStr = context.getString(msg);

        showAlert(titleStr, msgStr, activity, listeningFragment, alertListener, isCancelable);
    }

    public static void showAlert(int title, String msg, Activity activity, Fragment listeningFragment, Serializable alertListener) {
        Context context = RenravelLib.getContext();
        String titleStr = context.getString(title);
        showAlert(titleStr, msg, activity, listeningFragment, alertListener, true);
    }

    public static void showAlert(String title, String msg, Activity activity, Fragment listeningFragment, Serializable alertListener, boolean isCancelable) {
        MbAlertDialogFragment dialogFragment = new MbAlertDialogFragment();
        String listeningFragmentName = null;
        if (listeningFragment!=null) {
            // Only the simple class name is kept and is later looked up as a fragment tag, so the
            // listening fragment must have been added with that name as its tag.
            listeningFragmentName = listeningFragment.getClass().getSimpleName();
        }

        Bundle args = new Bundle();
        args.putString(TITLE_KEY, title);
        args.putString(MSG_KEY, msg);
        args.putString(LISTENING_FRAGMENT_KEY, listeningFragmentName);
        args.putBoolean(IS_CANCELABLE_KEY, isCancelable);
        // Kept as a Serializable so the arguments Bundle can be saved with the fragment's state.
        args.putSerializable(ALERT_LISTENER_KEY, alertListener);

        dialogFragment.setArguments(args);

        dialogFragment.show(activity.getFragmentManager(), null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String title = args.getString(TITLE_KEY);
        String msg = args.getString(MSG_KEY);
        // getBoolean would default to false, but showAlert always stores this key.
        boolean isCancelable = args.getBoolean(IS_CANCELABLE_KEY);
        final Serializable alertListener = args.getSerializable(ALERT_LISTENER_KEY);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(isCancelable);

        String okButton = AppConfig.mbText("mbuy_generic_ok");
        builder.setNeutralButton(okButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // OK and Back share the same closing path, so the listener is notified by either.
                handleClosingDialog(alertListener);
            }
        });

        final AlertDialog alertDialog = builder.create();

        // Back runs the closing path and dismisses the dialog itself.
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    handleClosingDialog(alertListener);
                    alertDialog.dismiss();
                }
                return false;
            }
        });

        // Records the dialog as the current alert; handleClosingDialog resets it to null.
        RenravelLib.setCurrentAlert(alertDialog);

        return alertDialog;
    }

    /**
     * An explicit listener wins, and the fragment is tried only when no listener was given. If no
     * fragment has that tag, no callback runs, but the current alert is still cleared.
     */
    private void handleClosingDialog(Serializable alertListener) {
        MbLog.i(clazz, "handleClosingDialog", "start");
        String listeningFragment = getArguments().getString(LISTENING_FRAGMENT_KEY);

        if (alertListener!=null) {
            MbLog.i(clazz, "handleClosingDialog", "alertListener case");
            AlertListener listener = (AlertListener) alertListener;
            listener.onAlertFinish();
        }
        else if (listeningFragment != null) {
            Fragment fragment = getFragmentManager().findFragmentByTag(listeningFragment);
            if (fragment != null) {
                MbLog.i(clazz, "handleClosingDialog", "fragment case");
                AlertListener listener = (AlertListener) fragment;
                listener.onAlertFinish();
            }
        }

        RenravelLib.setCurrentAlert(null);
    }
}
