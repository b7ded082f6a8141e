package com.renravel.sdk.core.appconfig;

import com.android.volley.VolleyError;
import com.renravel.sdk.common.Mobiliback;
import com.renravel.sdk.core.MbEnvConfig;
import com.renravel.sdk.core.MbLog;
import com.renravel.sdk.core.RenravelLib;
import com.renravel.sdk.networking.MbGson;
import com.renravel.sdk.networking.MbServerListener;
import com.renravel.sdk.utils.SharedPrefsUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Fills AppConfig. The shipped defaults (asset mbuy_app_configs.json) come first, then the last
 * server answer kept in SharedPrefs, then each new answer of GET app_configs. All three have one
 * format: {"texts":{key:text}, "policiesUrls":{key:url}, "isMicturesEnabled":bool,
 * "isSnapturesEnabled":bool, "isShareEnabled":bool, "minSupportedVersion":int}. Each one
 * overrides only the keys it carries. Policy URLs may be relative to the server URL.
 */
public final class AppConfigMgr {
    private static final Class<?> clazz = AppConfigMgr.class;

    private static final String DEFAULTS_ASSET = "mbuy_app_configs.json";
    private static final String APP_CONFIGS_KEY = "APP_CONFIGS_KEY";

    private static boolean initialized = false;

    /**
     * The JSON format; a missing key stays null and changes nothing.
     */
    private static class AppConfigs {
        Map<String, String> texts;
        Map<String, String> policiesUrls;
        Boolean isMicturesEnabled;
        Boolean isSnapturesEnabled;
        Boolean isShareEnabled;
        Integer minSupportedVersion;
    }

    /**
     * Loads the defaults and the kept server answer, once. Needs RenravelLib's context.
     */
    public static synchronized void initIfNotInitializedYet() {
        if (!initialized) {
            MbLog.i(clazz, "initIfNotInitializedYet", "Loading the local app configs");
            try (Reader reader = new InputStreamReader(RenravelLib.getContext().getAssets().open(DEFAULTS_ASSET), StandardCharsets.UTF_8)) {
                apply(MbGson.gson.fromJson(reader, AppConfigs.class));
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read the asset " + DEFAULTS_ASSET, e);
            }
            String keptAnswer = SharedPrefsUtils.getString(APP_CONFIGS_KEY);
            if (keptAnswer != null) {
                apply(MbGson.gson.fromJson(keptAnswer, AppConfigs.class));
            }
            initialized = true;
        }
    }

    /**
     * Loads the local configs again, so the policy URLs follow the server URL now configured, and
     * asks the server for its configs.
     */
    public static void handleAppConfig() {
        synchronized (AppConfigMgr.class) {
            initialized = false;
            initIfNotInitializedYet();
        }
        sendAppConfigsRequest();
    }

    /**
     * A good answer is applied and kept for the next start; a bad one is only logged.
     */
    public static void sendAppConfigsRequest() {
        Mobiliback.loadAppConfigs(new MbServerListener<String>() {
            @Override
            public void onResponse(String response) {
                MbLog.i(clazz, "sendAppConfigsRequest", "response: " + response);
                try {
                    AppConfigs appConfigs = MbGson.gson.fromJson(response, AppConfigs.class);
                    synchronized (AppConfigMgr.class) {
                        apply(appConfigs);
                        SharedPrefsUtils.put(APP_CONFIGS_KEY, response);
                    }
                } catch (RuntimeException e) {
                    MbLog.e(clazz, "sendAppConfigsRequest", "Bad app configs: " + response, e);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                MbLog.e(clazz, "sendAppConfigsRequest", "error: " + error);
            }
        });
    }

    public static void enableMictures(boolean enable) {
        MbLog.i(clazz, "enableMictures", "enable: " + enable);
        AppConfig.isMicturesEnabled = enable;
    }

    private static void apply(AppConfigs appConfigs) {
        if (appConfigs.texts != null) {
            AppConfig.texts.putAll(appConfigs.texts);
        }
        if (appConfigs.policiesUrls != null) {
            URI serverUri = URI.create(MbEnvConfig.getServerUrl());
            for (Map.Entry<String, String> policyUrl : appConfigs.policiesUrls.entrySet()) {
                AppConfig.policiesUrls.put(policyUrl.getKey(), serverUri.resolve(policyUrl.getValue()).toString());
            }
        }
        if (appConfigs.isMicturesEnabled != null) {
            AppConfig.isMicturesEnabled = appConfigs.isMicturesEnabled;
        }
        if (appConfigs.isSnapturesEnabled != null) {
            AppConfig.isSnapturesEnabled = appConfigs.isSnapturesEnabled;
        }
        if (appConfigs.isShareEnabled != null) {
            AppConfig.isShareEnabled = appConfigs.isShareEnabled;
        }
        if (appConfigs.minSupportedVersion != null) {
            AppConfig.minSupportedVersion = appConfigs.minSupportedVersion;
        }
    }
}
