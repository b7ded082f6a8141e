package com.renravel.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.volley.VolleyError;
import com.renravel.sdk.common.Mobiliback;
import com.renravel.sdk.core.appconfig.AppConfigMgr;
import com.renravel.sdk.model.AppClass;
import com.renravel.sdk.model.ConsumerDataMgr;
import com.renravel.sdk.model.SdkResponse;
import com.renravel.sdk.networking.MbServerListener;
import com.renravel.sdk.thirdparties.CraftarMgr;
import com.renravel.sdk.utils.SharedPrefsUtils;

/**
 * Renravel SDK main class
 */

public class RenravelSdk {
    /**
     * Preferences key; its stored value outlives the process once authentication succeeds.
     */
    private static final String SDK_KEYS_AUTHENTICATED_KEY = "SDK_KEYS_AUTHENTICATED_KEY";

    private static final Class<?> clazz = RenravelSdk.class;

    private static String publicKey = null;
    private static String secretKey = null;

    /**
     * Initializes the PUBLIC and SECRET keys which are used to authenticate MB sdk.
     *
     * @param appContext used for accessing android system services
     * @param serverURL  used to configure the server environment
     */
    public static void init(Context appContext, String publicKey, String secretKey, String serverURL) {
        MbLog.i(clazz, "init", "start. serverUrl: " + serverURL + " , appContext: " + appContext);

        RenravelSdk.publicKey = publicKey;
        RenravelSdk.secretKey = secretKey;

        // Set the context of Renravel SDK. Must be before using other components of the lib.
        RenravelLib.setAppContext(appContext);

        // Determine which environment we are using
        MbEnvConfig.configEnv(serverURL);

        // In charge of initialize all Renravel's components
        RenravelLib.init(appContext);

        MbLog.i(clazz, "init", "end");
    }

    /**
     * Authenticates the SDK keys and, on success, initializes Renravel.
     */
    public static void startMb(Activity currentActivityRef) {
        RenravelSdk.startMb(currentActivityRef, null);
    }

    /**
     * The request is asynchronous, so this returns before either callback runs. Without init, null
     * keys are sent. When onFailCallback is null, failures are only logged.
     */
    public static void startMb(final Activity currentActivityRef, final OnFailCallback onFailCallback) {
        MbLog.i(clazz, "startMb", "start");

        AppConfigMgr.handleAppConfig();

        Mobiliback.authenticateSdkKeys(publicKey, secretKey, new MbServerListener<SdkResponse>() {
            @Override
            public void onResponse(SdkResponse sdkResponse) {
                MbLog.i(clazz, "startMb", "Renravel SDK authentication succeeded. sdkResponse: " + sdkResponse);
                boolean success = sdkResponse.isSuccess();
                if (success) {
                    // SDK authentication was successful. Start the Renravel initialization.
                    onSdkKeysAuthenticated(currentActivityRef, sdkResponse);

                } else {
                    String errorMsg = "ERROR USING RENRAVEL SDK. Please Contact Renravel. sdkResponse: " + sdkResponse;
                    Log.e("Renravel", errorMsg);
                    if (onFailCallback != null) {
                        onFailCallback.onFail(new Exception(errorMsg));
                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                String errorMsg = "ERROR USING RENRAVEL SDK: " + error;
                Log.e("Renravel", errorMsg, error);
                if (onFailCallback != null) {
                    onFailCallback.onFail(new Exception(errorMsg));
                }
            }
        });

        MbLog.i(clazz, "startMb", "end");
    }

    /**
     * Should be called after the Renravel SDK authenticated with the SDK keys we added (during init function).
     */
    private static void onSdkKeysAuthenticated(Activity currentActivityRef, SdkResponse sdkResponse) {
        MbLog.i(clazz, "onSdkKeysAuthenticated", "SDK sdkResponse: " + sdkResponse);

        // The recognition tokens come from the server response, not from the init arguments.
        AppClass appClass = sdkResponse.getAppClass();
        String cloudCollectionToken = appClass.getCraftarCloudToken();
        String odCollectionToken = appClass.getCraftarOdToken();

        // Do all the other needed initializations
        RenravelSdk.initRenravel(currentActivityRef, cloudCollectionToken, odCollectionToken);
    }

    /**
     * Should be called after Renravel authenticated our SDK keys.
     * In charge of initializing all Renravel's components.
     */
    private static void initRenravel(final Activity activity, String cloudCollectionToken, String odCollectionToken) {
        MbLog.i(clazz, "initRenravel", "start");

        // Tokens are saved before initCraftar runs; this is a second initCraftar call after the
        // one in MbSdkApp.onCreate.
        CraftarMgr.getInstance().saveTokens(cloudCollectionToken, odCollectionToken);
        CraftarMgr.getInstance().initCraftar();

        Context renravelLibContext = RenravelLib.getContext();
        // Only logs; the remaining steps still run.
        if (renravelLibContext == null) {
            MbLog.e(clazz, "initRenravel", "RenravelLib.getContext() is null. Suggestion: Check that you didn't have another exception before.");
        }

        // Save state that the SDK keys were authenticated
        SharedPrefsUtils.put(SDK_KEYS_AUTHENTICATED_KEY, true);

        // Init consumer data
        ConsumerDataMgr.init();

        MbLog.i(clazz, "initRenravel", "end");
    }

    /**
     * Get a boolean indicating whether MB SDK keys were authenticated or not
     */
    public static boolean isSdkKeysAuthenticated() {
        // Any exception from the preferences read is rethrown as MbException with a setup hint.
        try {
            Boolean result = SharedPrefsUtils.getBoolean(SDK_KEYS_AUTHENTICATED_KEY);
            return result;
        } catch (Exception e) {
            throw new MbException("ERROR USING RENRAVEL SDK. Did you initialize RenraVel properly?", e);
        }
    }

    /**
     * Called at most once per startMb: either for a rejected response or for a network error.
     */
    public interface OnFailCallback {
        public void onFail(Exception e);
    }
}
