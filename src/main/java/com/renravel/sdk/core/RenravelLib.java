/*
 * Holds process-wide SDK state in static fields: the application context, a one-time init flag and
 * the alert dialog currently tracked. init is synchronized and runs its setup only once, starting
 * the Volley queue and then MbAnalytics. The stored context is used for local broadcasts, which
 * are dropped silently while it is null.
 */
package com.renravel.sdk.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.renravel.sdk.networking.VolleyMgr;

/**
 * Static Renravel Lib class which holds as global information
 */
public class RenravelLib {
    private static final Class<?> clazz = RenravelLib.class;
    /**
     * Set at the end of the first init; later init calls only log a warning and leave the context
     * unchanged.
     */
    private static boolean initDone = false;
    private static Context appContext = null;
    private static AlertDialog currentAlert = null;

    /**
     * A single init functions which prepare all the needed things
     */
    public static synchronized void init(Context context) {
        MbLog.i(clazz, "init", "start. Context: " + context);

        if (!initDone) {
            MbLog.i(clazz, "init", "Doing initialization");
            // Only the first init stores the context here, while setAppContext can replace it at
            // any time.
            appContext = context;

            // Initialize volley queue
            VolleyMgr.initQueue();
            // Initialize MbAnalytics
            MbAnalytics.init();

            initDone = true;
        } else {
            MbLog.w(clazz, "init", "init was already done." );
        }

        MbLog.i(clazz, "init", "end");
    }

    public static Context getContext() {
        return appContext;
    }

    /**
     * Send Broadcast msg
     */
    public static void sendBroadcastMsg(String action) {
        Intent intent = new Intent(action);
        sendBroadcastMsg(intent);
    }

    /**
     * Send local broadcast msg of renravel
     */
    public static void sendBroadcastMsg(Intent intent) {
        // If no context has been set yet, the intent is not sent and no error is reported.
        if (appContext != null) {
            LocalBroadcastManager localBroadcastManager =
                    LocalBroadcastManager.getInstance(appContext);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    public static AlertDialog getCurrentAlert() {
        return currentAlert;
    }

    public static void setCurrentAlert(AlertDialog currentAlert) {
        // Only stored; this class neither shows nor dismisses the dialog.
        RenravelLib.currentAlert = currentAlert;
    }

    public static void setAppContext(Context appContext) {
        // Unlike init, this has no guard and is not synchronized, so it overwrites the context on
        // every call.
        RenravelLib.appContext = appContext;
    }
}
