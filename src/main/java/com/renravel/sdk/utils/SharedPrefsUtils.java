package com.renravel.sdk.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renravel.sdk.core.RenravelLib;

/**
 * Static access to the app's default shared preferences, through RenravelLib's context. Without a
 * context every call throws.
 */
public final class SharedPrefsUtils {

    private static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(RenravelLib.getContext());
    }

    public static void put(String key, String value) {
        getPrefs().edit().putString(key, value).apply();
    }

    public static void put(String key, boolean value) {
        getPrefs().edit().putBoolean(key, value).apply();
    }

    /**
     * Returns null when the key is absent.
     */
    public static String getString(String key) {
        return getString(key, null);
    }

    public static String getString(String key, String defaultValue) {
        return getPrefs().getString(key, defaultValue);
    }

    /**
     * Returns false when the key is absent.
     */
    public static boolean getBoolean(String key) {
        return getPrefs().getBoolean(key, false);
    }
}
