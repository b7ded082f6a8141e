package com.renravel.sdk.thirdparties;

import android.content.Context;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.renravel.sdk.common.Renravel;
import com.renravel.sdk.core.MbEnvConfig;
import com.renravel.sdk.core.MbLog;
import com.renravel.sdk.core.RenravelLib;
import com.renravel.sdk.utils.SharedPrefsUtils;

public final class MixPanelMgr {

    private static final Class<?> clazz = MixPanelMgr.class;

    private static final String GCM_RENRAVEL_PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";

    // Keys saved in the MixPanel profile
    private static final String ACTIVE_CONSUMER_KEY = "active_consumer";
    private static final String MB_TIME_ZONE_KEY = "mb_time_zone";

    /**
     * The same identifier is used for events and for the people profile, so both attach to one
     * user.
     */
    public static void init() {

        MbLog.i(clazz, "initMixPanel", "start");
        MixpanelAPI mixpanel = MixPanelMgr.getMixpanelInstance();

        // Identify the user by the app instance identifier
        String appInstanceIdentifier = Renravel.getInstance().getAppInstanceIdentifier();
        mixpanel.identify(appInstanceIdentifier);

        MixpanelAPI.People people = mixpanel.getPeople();

        people.identify(appInstanceIdentifier);
        people.set("consumer_id", appInstanceIdentifier);

        people.initPushHandling(GCM_RENRAVEL_PROJECT_NUMBER);
        MbLog.i(clazz, "initMixPanel", "end");
    }

    public static void flush() {
        MbLog.i(clazz, "flush", "start");
        MixpanelAPI mixpanelInstance = getMixpanelInstance();
        mixpanelInstance.flush();
    }

    // Set "mb_time_zone" to "US" for the current MixPanel user profile
    public static void setMbTimeZoneToUs() {
        MbLog.i(clazz, "setMbTimeZoneToUs", "start");
        String MB_TIME_ZONE_VALUE_US = "US";
        setIfNotAlreadySet(MB_TIME_ZONE_KEY, MB_TIME_ZONE_VALUE_US);
    }

    // Set the "active_consumer" property to true for the current MixPanel user profile
    public static void setActiveConsumerToTrueIfNotSetAlready() {
        MbLog.i(clazz, "setActiveConsumerToTrueIfNotSetAlready", "start");

        setIfNotAlreadySet(ACTIVE_CONSUMER_KEY, true);
    }

    // Set the property only if it was not set in a previous call to this function
    private static void setIfNotAlreadySet(String key, Object value) {
        boolean keyAlreadySaved = SharedPrefsUtils.getBoolean(key);
        if (!keyAlreadySaved) {
            MixpanelAPI.People people = getPeople();

            MbLog.i(clazz, "setIfNotAlreadySet", "setting key '" + key + "' to: " + value);
            people.set(key, value);

            // Remember locally that this property was already sent to MixPanel
            SharedPrefsUtils.put(key, true);
        }
    }

    public static MixpanelAPI.People getPeople() {
        MixpanelAPI mixpanel = getMixpanelInstance();
        MixpanelAPI.People people = mixpanel.getPeople();
        return people;
    }

    /**
     * The instance is looked up on every call using the context and the environment's project
     * token.
     */
    public static MixpanelAPI getMixpanelInstance() {
        Context context = RenravelLib.getContext();
        MixpanelAPI api = MixpanelAPI.getInstance(context, MbEnvConfig.getMixpanelProjectToken());
        return api;
    }

}
