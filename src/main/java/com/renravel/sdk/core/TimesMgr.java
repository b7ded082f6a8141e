package com.renravel.sdk.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Time stamps (ms) of the scan steps, kept until cleanAllTimes.
 */
public final class TimesMgr {
    private static final Class<?> clazz = TimesMgr.class;

    public enum TimeKeysEnum {
        startSnap,
        getSnapImage,
        getCraftarAnswer,
        getProductOrStore
    }

    private static final Map<TimeKeysEnum, Long> times = new ConcurrentHashMap<>();

    /**
     * Stamps the key with the current time, replacing an earlier stamp.
     */
    public static void setTime(TimeKeysEnum key) {
        long now = System.currentTimeMillis();
        MbLog.i(clazz, "setTime", key + ": " + now);
        times.put(key, now);
    }

    /**
     * Returns null when the key was not stamped since the last cleanAllTimes.
     */
    public static Long get(TimeKeysEnum key) {
        return times.get(key);
    }

    public static void cleanAllTimes() {
        times.clear();
    }
}
