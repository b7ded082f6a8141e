package com.renravel.sdk.core;

import com.renravel.sdk.BuildConfig;
import com.renravel.sdk.core.appconfig.AppConfig;
import com.renravel.sdk.core.gui.MbAlertDialogFragment;
import com.renravel.sdk.screens.initiation.MainActivity;

/**
 * Tells the user to upgrade when this version is below AppConfig.minSupportedVersion. The check
 * runs at app start; the alert shows on MainActivity's next resume, once per start.
 */
public class UpgradeMgr {
    private static final Class<?> clazz = UpgradeMgr.class;
    private static final UpgradeMgr instance = new UpgradeMgr();

    private boolean needToUpgrade = false;
    private boolean upgradeDialogShown = false;
    private MainActivity mainActivity;

    private UpgradeMgr() {
        // Use private constructor since this is a singleton
    }

    public static UpgradeMgr getInstance() {
        return instance;
    }

    public void checkIfNeedToUpgrade() {
        needToUpgrade = BuildConfig.VERSION_CODE < AppConfig.minSupportedVersion;
        upgradeDialogShown = false;
        MbLog.i(clazz, "checkIfNeedToUpgrade", "VERSION_CODE: " + BuildConfig.VERSION_CODE + "  ,  minSupportedVersion: " + AppConfig.minSupportedVersion + "  ,  needToUpgrade: " + needToUpgrade);
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void showUpgradeDialogIfNeeded() {
        if (needToUpgrade && !upgradeDialogShown) {
            MbLog.i(clazz, "showUpgradeDialogIfNeeded", "Showing the upgrade dialog");
            upgradeDialogShown = true;
            String title = AppConfig.mbText("mbuy_upgrade_title");
            String body = AppConfig.mbText("mbuy_upgrade_body");
            MbAlertDialogFragment.showAlert(title, body, mainActivity, null);
            MbAnalytics.log(MbEvent.Type.ExpUpgradeDialogAppeared, false);
        }
    }
}
