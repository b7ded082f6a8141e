package com.renravel.sdk.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time formatting for the server and for display.
 */
public class MbTimeUtils {

    /**
     * Now in UTC, in the server's format, e.g. "2024-01-02T03:04:05.000Z".
     */
    public static String getCurrentTimeFormattedForServer() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(new Date());
    }

    /**
     * The date holds a UTC wall-clock time (a server "...Z" time parsed in the device time zone).
     * It is shifted by the device time zone's offset and formatted in the device time zone.
     */
    public static String convertToLocalTime(Date date, String format) {
        long time = date.getTime();
        Date localDate = new Date(time + TimeZone.getDefault().getOffset(time));
        return new SimpleDateFormat(format).format(localDate);
    }
}
