package com.renravel.sdk.utils;

import java.util.Locale;

/**
 * General helpers.
 */
public class MbGeneralUtils {

    /**
     * The device language as an ISO 639 code, e.g. "en".
     */
    public static String getLocaleLanguageCode() {
        return Locale.getDefault().getLanguage();
    }
}
