/*
 * Starts screen-recording analytics only when the device timezone is in the Americas, and decides
 * whether to opt the user out of that analytics. The opt-out decision uses the geo country code
 * when one is given. Without it, the decision falls back to the timezone and then to an
 * asynchronous IP lookup. A user found to be in the US is instead tagged as US in the MixPanel
 * profile.
 */
package com.renravel.sdk.thirdparties;

import com.appsee.Appsee;
import com.renravel.sdk.core.LocationMgr;
import com.renravel.sdk.core.MbEnvConfig;
import com.renravel.sdk.core.MbLog;

public final class AppseeMgr {
    private static final Class<?> clazz = AppseeMgr.class;

    /**
     * The gate here is the timezone alone; neither geo nor IP data is consulted before recording
     * starts.
     */
    public static void startAppsee() {
        boolean isAmericaTimezone = LocationMgr.isAmericaTimezone();
        if (isAmericaTimezone) {
            MbLog.i(clazz, "startAppsee", "Starting Appsee since timezone is US/America.");
            Appsee.start(MbEnvConfig.getMbAppseeEnv());
        } else {
            MbLog.i(clazz, "startAppsee", "Not starting Appsee since timezone is NOT US/America.");
        }
    }

    /**
     * Decision trace: "US" tags the profile; "CA" opts out; null with a non-America timezone opts
     * out; null with an America timezone defers to the IP check. The comparison is exact and
     * case-sensitive, so "us" is treated as not US.
     */
    public static void optOutIfNeeded(final String countryCodeByGeo) {
        MbLog.i(clazz, "optOutIfNeeded", "start. countryCodeByGeo: " + countryCodeByGeo);
        if (countryCodeByGeo == null) {
            final boolean isAmericaTimezone = LocationMgr.isAmericaTimezone();
            if (isAmericaTimezone) {

                // This runs later, when the IP lookup answers, so the outcome is not yet decided
                // when optOutIfNeeded returns.
                LocationMgr.LocationCallback callback = new LocationMgr.LocationCallback() {
                    @Override
                    public void onLocation(boolean isUs) {

                        if (isUs) {
                            MixPanelMgr.setMbTimeZoneToUs();
                        } else {
                            AppseeMgr.optOut();
                        }
                    }
                };

                LocationMgr.isUsByIp(callback);
            } else {
                MbLog.i(clazz, "optOutIfNeeded", "Timezone is NOT of America. Opt out.");
                AppseeMgr.optOut();
            }
        } else {


            final boolean isUsGeo = countryCodeByGeo.equals("US");

            if (isUsGeo) {
                MbLog.i(clazz, "optOutIfNeeded", "Geo location is US. No need to opt out.");
                MixPanelMgr.setMbTimeZoneToUs();
            } else {
                AppseeMgr.optOut();
            }

        }
    }

    private static void optOut() {
    }

    public static void startScreen(String screenName) {
        Appsee.startScreen(screenName);
    }
}
