package com.renravel.sdk.utils;

import android.os.Build;

/**
 * Device naming.
 */
public class Devices {

    /**
     * Manufacturer and model, e.g. "samsung SM-G930F"; the model alone when it already starts with
     * the manufacturer.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        }
        return manufacturer + " " + model;
    }
}
