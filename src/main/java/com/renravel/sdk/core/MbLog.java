/*
 * Static logging helpers that forward to android.util.Log at info, warning or error level, with or
 * without a Throwable. Each call builds its tag from the caller's package and prefixes the message
 * with the caller's simple class name and the given function name. All six methods are gated by
 * one compile-time switch.
 */
package com.renravel.sdk.core;

import android.util.Log;

public final class MbLog {

    /**
     * A compile-time constant; with the current false value every method logs, and setting it to
     * true silences all six.
     */
    private static final boolean STOP_LOGS = false;

    public static void i(Class<?> clazz, String funcName, String msg) {
        if (STOP_LOGS == false) {
            // For example, MbEvent (package com.renravel.sdk.core) calling i(clazz,
            // "requestParams", "x") logs under tag "RenravelSdk" the message
            // "MbEvent.requestParams: x".
            String tag = buildTag(clazz);
            Log.i(tag, clazz.getSimpleName() + "." + funcName + ": " + msg);
        }
    }

    public static void w(Class<?> clazz, String funcName, String msg) {
        if (STOP_LOGS == false) {
            String tag = buildTag(clazz);
            Log.w(tag, clazz.getSimpleName() + "." + funcName + ": " + msg);
        }
    }

    public static void e(Class<?> clazz, String funcName, String msg) {
        if (STOP_LOGS == false) {
            String tag = buildTag(clazz);
            Log.e(tag, clazz.getSimpleName() + "." + funcName + ": " + msg);
        }
    }

    public static void i(Class<?> clazz, String funcName, String msg, Throwable throwable) {
        if (STOP_LOGS == false) {
            String tag = buildTag(clazz);
            Log.i(tag, clazz.getSimpleName() + "." + funcName + ": " + msg, throwable);
        }
    }

    public static void w(Class<?> clazz, String funcName, String msg, Throwable throwable) {
        if (STOP_LOGS == false) {
            String tag = buildTag(clazz);
            Log.w(tag, clazz.getSimpleName() + "." + funcName + ": " + msg, throwable);
        }
    }

    public static void e(Class<?> clazz, String funcName, String msg, Throwable throwable) {
        if (STOP_LOGS == false) {
            String tag = buildTag(clazz);
            Log.e(tag, clazz.getSimpleName() + "." + funcName + ": " + msg, throwable);
        }
    }

    /**
     * The alltests check must stay before the App check, because that package also starts with
     * com.renravel.renravel. Other packages get the plain "Renravel" tag; e.g.
     * com.renravel.sdk.core gives "RenravelSdk".
     */
    private static String buildTag(Class<?> clazz) {
        Package packageObj = clazz.getPackage();
        String result = "Renravel";
        String packageName = packageObj.getName();

        if (packageName.startsWith("com.renravel.sdk")) {
            result += "Sdk";
        } else if (packageName.startsWith("com.renravel.renravel.alltests")) {
            result += "AllTests";
        } else if (packageName.startsWith("com.renravel.renravel")) {
            result += "App";
        }

        return result;
    }
}
