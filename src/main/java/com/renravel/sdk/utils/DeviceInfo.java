package com.renravel.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.renravel.sdk.core.MbLog;

/**
 * Checks of what the device can do.
 */
public class DeviceInfo {
    private static final Class<?> clazz = DeviceInfo.class;

    /**
     * Beacons need Bluetooth LE.
     */
    public static boolean canUseBeacons(Context context) {
        boolean result = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        MbLog.i(clazz, "canUseBeacons", "result: " + result);
        return result;
    }
}
