/*
 * Application subclass that, on process start, hands itself to RenravelLib as the app context,
 * enables Crashlytics only in the production environment, initializes the Craftar manager and
 * creates the Branch auto instance.
 */
package com.renravel.sdk.core;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.renravel.sdk.thirdparties.CraftarMgr;

import io.branch.referral.Branch;
import io.fabric.sdk.android.Fabric;

/**
 * Base Renravel Application class
 */

public class MbSdkApp extends Application {
    private static final Class<?> clazz = MbSdkApp.class;

    @Override
    public void onCreate() {
        super.onCreate();
        MbLog.i(clazz, "onCreate", "start");
        // Runs before the other setup steps, so code they call can already read
        // RenravelLib.getContext().
        RenravelLib.setAppContext(this);

        if (MbEnvConfig.isProduction()) {
            // Init Crashlytics
            Fabric.with(this, new Crashlytics());
        }

        CraftarMgr.getInstance().initCraftar();

        Branch.getAutoInstance(this);

        MbLog.i(clazz, "onCreate", "end");
    }
}
