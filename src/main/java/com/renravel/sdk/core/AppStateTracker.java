/*
 * Records the last reported lifecycle method of each activity class and answers whether any
 * activity is in a live state. Keys are simple class names, so a newer report for the same class
 * overwrites the older one.
 */
package com.renravel.sdk.core;

import com.renravel.sdk.core.gui.BaseActivity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class AppStateTracker {

    private static final Class<?> clazz = AppStateTracker.class;

    private static Map<String, String> allActivities;

    public static void setState(BaseActivity baseActivity, String lifecycleMethod) {
        // The map is created on the first report; until then isAppRunning returns false.
        if (allActivities == null) {
            allActivities = new HashMap<>();
        }
        String simpleName =  baseActivity.getClass().getSimpleName();
        allActivities.put(simpleName, lifecycleMethod);
    }

    public static boolean isAppRunning() {
        MbLog.i(clazz, "isAppRunning", "CURRENT STATUS: " + allActivities);
        boolean result = false;

        if (allActivities != null) {
            Collection<String> values = allActivities.values();
            for (String lifecycleState : values) {
                // Any one of these six states counts as running, while "onDestroy" or any other
                // string does not. For example, {Main=onDestroy, Cart=onPause} gives true.
                if (lifecycleState.equals("onCreate") || lifecycleState.equals("onStart") || lifecycleState.equals("onRestart") || lifecycleState.equals("onResume") || lifecycleState.equals("onPause") || lifecycleState.equals("onStop")) {
                    return true;  //the app is running..
                }
            }
        }

        return result;
    }

}
