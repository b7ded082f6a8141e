package com.renravel.sdk.core;

/**
 * The environment the app talks to. The server URL comes from configEnv, or else from the system
 * property renravel.serverUrl (default http://localhost:8765/), and always ends with "/". This is
 * not a production environment; the keys and tokens are placeholders.
 */
public final class MbEnvConfig {
    private static final Class<?> clazz = MbEnvConfig.class;

    private static final String SERVER_URL_PROPERTY = "renravel.serverUrl";
    private static final String DEFAULT_SERVER_URL = "http://localhost:8765/";

    /**
     * Null until configEnv is called; until then the system property is read on each call.
     */
    private static String serverUrl = null;

    public static void configEnv(String serverUrl_) {
        MbLog.i(clazz, "configEnv", "serverUrl: " + serverUrl_);
        serverUrl = withSlash(serverUrl_);
    }

    public static String getServerUrl() {
        if (serverUrl != null) {
            return serverUrl;
        }
        return withSlash(System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL));
    }

    private static String withSlash(String url) {
        return url.endsWith("/") ? url : url + "/";
    }

    public static boolean isProduction() {
        return false;
    }

    public static String getMbAppseeEnv() {
        return "YOUR_APPSEE_API_KEY";
    }

    public static String getMixpanelProjectToken() {
        return "YOUR_MIXPANEL_PROJECT_TOKEN";
    }

    public static String getSdkPublicKey() {
        return "YOUR_SDK_PUBLIC_KEY";
    }

    public static String getSdkSecretKey() {
        return "YOUR_SDK_SECRET_KEY";
    }

    /**
     * No product of this environment has this sku.
     */
    public static int getFreeMagazineSku() {
        return -1;
    }
}
