/*
 * Keeps the consumer's data for the SDK in static state: a saved copy, stored as JSON in shared
 * preferences, and a pending copy that getConsumerData prefers once the first purchase is
 * confirmed. init reads the first-purchase flag, installs an empty saved copy and starts loading
 * from the server. Each successful load replaces the saved copy, updates the credit and broadcasts
 * it, attaches the data to the current order, and may trigger a deep-link jump and an app config
 * request. Failed or empty loads retry every two seconds with no limit on attempts.
 */
package com.renravel.sdk.model;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.renravel.sdk.common.MBPaymentMethod;
import com.renravel.sdk.common.Mobiliback;
import com.renravel.sdk.common.Renravel;
import com.renravel.sdk.common.tos.Order;
import com.renravel.sdk.core.MbLog;
import com.renravel.sdk.core.RenravelLib;
import com.renravel.sdk.core.appconfig.AppConfigMgr;
import com.renravel.sdk.networking.MbGson;
import com.renravel.sdk.networking.MbServerListener;
import com.renravel.sdk.networking.VolleyRequest;
import com.renravel.sdk.screens.splashandtour.SplashActivity;
import com.renravel.sdk.utils.SharedPrefsUtils;

public class ConsumerDataMgr {
    private final static Class<?> clazz = ConsumerDataMgr.class;
    public static final String FIRST_PURCHASE_CONFIRMED_KEY = "FIRST_PURCHASE_CONFIRMED_KEY";
    public static final String APP_CONSUMER_DATA_KEY = "APP_CONSUMER_DATA_KEY";

    /**
     * Persisted under FIRST_PURCHASE_CONFIRMED_KEY; decides whether getConsumerData may return
     * pendingConsumerData and how onUserWentBackFromDetails behaves.
     */
    private static boolean firstPurchaseConfirmed;
    private static ConsumerData savedConsumerData;
    private static ConsumerData pendingConsumerData;
    /**
     * Becomes true only after a load parses into consumer data, and is never set back to false.
     */
    private static boolean consumerWasLoaded = false;
    /**
     * Starts at 0.0 and is replaced by each loaded creditAmount, which can be null.
     */
    private static Double credit = 0.0;

    public static void init() {
        firstPurchaseConfirmed = SharedPrefsUtils.getBoolean(FIRST_PURCHASE_CONFIRMED_KEY);
        // Gives setEmail_force and getConsumerData an object to work on before the server load
        // finishes.
        savedConsumerData = new ConsumerData();

        loadConsumerDetails();
    }

    public static void onPurchaseConfirmed(ConsumerData consumerDataFromServer) {
        //after the 1st purchase was confirmed, pending consumer data (if any) becomes the saved data;
        //otherwise the 1st purchase is marked as confirmed
        if (firstPurchaseConfirmed && pendingConsumerData != null) { //not the 1st purchase
            savedConsumerData = new ConsumerData(pendingConsumerData);
        } else {
            firstPurchaseConfirmed = true;
            SharedPrefsUtils.put(FIRST_PURCHASE_CONFIRMED_KEY, true);
        }
        pendingConsumerData = null;
        // Runs after savedConsumerData is settled, so the server id lands on the payment method
        // that will be used from now on.
        handlePaymentMethodId(consumerDataFromServer);
    }

    private static void handlePaymentMethodId(ConsumerData consumerData) {
        MBPaymentMethod fromPaymentMethod = consumerData.getPaymentMethod();
        if (fromPaymentMethod != null) {
            String fromPaymentMethodId = fromPaymentMethod.getId();
            MBPaymentMethod savedPaymentMethod = savedConsumerData.getPaymentMethod();
            // When the server data carries a payment method, the saved copy must also hold one,
            // because its id is copied onto it and its nonce cleared.
            savedPaymentMethod.setId(fromPaymentMethodId);
            savedPaymentMethod.setNonce(null); //remove nonce
        }
    }

    //submitting details (going back to checkout doesn't count as submitting)
    public static void onConsumerSubmittedDetails(ConsumerData consumerData) {
        MbLog.i(clazz, "onConsumerSubmittedDetails", "consumerData: " + consumerData);
        // The copy gets new name and email fields, but its addresses and payment method are shared
        // with the caller's object.
        savedConsumerData = new ConsumerData(consumerData);
        saveSavedConsumerData();
    }

    public static void onUserWentBackFromDetails(ConsumerData consumerData) {
        MbLog.i(clazz, "onUserWentBackFromDetails", "consumerData: " + consumerData);
        if (firstPurchaseConfirmed) { //1st purchase has been done and confirmed,
            //so we cancel the pending details and keep the saved ones
            pendingConsumerData = null;
        } else { //1st purchase, or we're in the midst of the flow of checkout,
            //so we treat the consumer data as saved
            savedConsumerData = new ConsumerData(consumerData);
            saveSavedConsumerData();
        }
    }

    public static ConsumerData getConsumerData() {
        ConsumerData result;
        // Example: before the first confirmation the saved copy is always returned. After it, a
        // non-null pending copy wins, and otherwise the saved copy is returned.
        if (firstPurchaseConfirmed) { //1st purchase has been done
            if (pendingConsumerData != null) { //details were changed
                result = pendingConsumerData;
            } else { //just use the last saved consumerData
                result = savedConsumerData;
            }
        } else { //1st purchase, so we use the saved consumerData
            result = savedConsumerData;
        }
        return result;
    }

    public static boolean isProcessable(final boolean isFreeProduct) {
        boolean result = false;
        ConsumerData consumerData = getConsumerData();
        if (consumerData != null) {
            MBPaymentMethod paymentMethod = consumerData.getPaymentMethod();
            //Address
            Address shippingAddress = consumerData.getShippingAddress();
            // A paid product needs a payment method, and every product needs a shipping address.
            // Example: a free product with a null payment method, a valid shipping address and a
            // non-empty email returns true.
            if ((!isFreeProduct && paymentMethod == null) || (shippingAddress == null)) {
                result = false;
            } else {
                boolean emailValid = consumerData.isEmailValid();
                //Address validities
                boolean shippingAddressValid = shippingAddress.isValid();
                //Payment method validities
                boolean paymentMethodValid = true;
                if (!isFreeProduct) {
                    paymentMethodValid = paymentMethod.isValid();
                }
                if (emailValid && shippingAddressValid && paymentMethodValid) {
                    result = true;
                } else {
                    result = false;
                }
            }
        }
        return result;
    }


    private static void setSavedConsumerData(ConsumerData savedConsumerData) {
        MbLog.i(clazz, "setSavedConsumerData", "savedConsumerData: " + savedConsumerData);
        ConsumerDataMgr.savedConsumerData = savedConsumerData;
        saveSavedConsumerData();
    }

    private static void saveSavedConsumerData() {
        // The whole saved copy is stored as JSON, overwriting the previous value under
        // APP_CONSUMER_DATA_KEY.
        String consumerDataAsJson = MbGson.gson.toJson(savedConsumerData);
        SharedPrefsUtils.put(APP_CONSUMER_DATA_KEY, consumerDataAsJson);
    }

    private static void loadConsumerDetails() {
        MbLog.i(clazz, "loadConsumerDetails", "start");
        // Only the server is asked; each retry re-enters here.
        loadConsumerDetailsFromServer();
        MbLog.i(clazz, "loadConsumerDetails", "end");
    }

    /**
     * True only when the JSON parses and the payment method it holds reports a valid identifier;
     * null or unparseable input gives false.
     */
    private static boolean isConsumerDataValid(String consumerDataAsJson) {
        boolean result = false;
        if (consumerDataAsJson != null) {
            ConsumerData consumerData = ConsumerData.fromJson(consumerDataAsJson);
            if (consumerData != null) {
                MBPaymentMethod paymentMethod = consumerData.getPaymentMethod();
                if (paymentMethod != null) {
                    boolean identifierValid = paymentMethod.isIdentifierValid();
                    if (identifierValid)
                        result = true;
                }
            }
        }
        return result;
    }

    private static void loadConsumerDetailsFromServer() {
        Mobiliback.loadConsumerDetails(new MbServerListener<String>() {
            @Override
            public void onResponse(String jsonResponse) {
                MbLog.i(clazz, "loadConsumerDetailsFromServer", "onResponse: " + jsonResponse);
                handleConsumerAsJson(jsonResponse);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                MbLog.e(clazz, "loadConsumerDetailsFromServer", "Error occurred: " + VolleyRequest.toString(error));
                //try again after a delay
                retryLoadConsumerDetails();
            }
        });
    }

    private static void handleConsumerAsJson(String consumerAsJson) {
        MbLog.i(clazz, "handleConsumerAsJson", "start. consumerAsJson: " + consumerAsJson);
        ConsumerData consumerData = ConsumerData.fromJson(consumerAsJson);
        // JSON that holds no consumer data counts as a failed load: the flag stays as it is and
        // the load is tried again.
        if (consumerData == null) {
            MbLog.e(clazz, "handleConsumerAsJson", "No consumer data in: " + consumerAsJson);
            retryLoadConsumerDetails();
            return;
        }
        // Steps follow this order: mark loaded, take the credit, replace and persist the saved
        // copy, then broadcast, so listeners of the broadcast read the new credit.
        consumerWasLoaded = true;
        credit = consumerData.getCreditAmount();
        setSavedConsumerData(consumerData);
        // notify the user's credit has been updated
        sendCreditBroadcast();
        Order order = Renravel.getInstance().getOrder();
        // With no current order the data is not attached and no Braintree token is requested.
        if (order != null) {
            order.setConsumerData(consumerData);
            //load a Braintree token if there is no valid one yet
            Boolean hasValidSession = Renravel.getInstance().hasValidBraintreeToken();
            if (!hasValidSession) {
                Renravel.getInstance().loadBraintreeToken();
            }
        }
        String deepLinkProductId = SplashActivity.getDeepLinkProductId();
        boolean deepLinkExecuted = SplashActivity.isDeepLinkExecuted();
        // The jump broadcast is sent only while a deep-link product id exists and the splash
        // screen reports it as not yet executed.
        if (!TextUtils.isEmpty(deepLinkProductId) && !deepLinkExecuted) {
            broadcastToJumpToProduct();
        }
        // The app config request is sent after every successful load, including each one reached
        // by a retry.
        AppConfigMgr.sendAppConfigsRequest();
    }

    private static void broadcastToJumpToProduct() {
        Intent jumpIntent = new Intent("JUMP_TO_PRODUCT_SCREEN");
        RenravelLib.sendBroadcastMsg(jumpIntent);
    }


    private static void sendCreditBroadcast() {
        Intent intent = new Intent("MB_GENERIC_ACTION");
        intent.putExtra("MSG_TYPE", "CREDIT_LOADED_FROM_SERVER");
        RenravelLib.sendBroadcastMsg(intent);
    }

    private static void retryLoadConsumerDetails() {
        // Posting on the main looper runs the retry on the main thread whatever thread the failure
        // arrived on; attempts continue every 2000 ms until a load succeeds.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MbLog.i(clazz, "retryLoadConsumerDetails", " retry to update consumerData");
                loadConsumerDetails();
            }
        }, 2000); // Reloads user data after 2 seconds.
    }

    public static void setEmail_force(String email) {
        if (pendingConsumerData != null) {
            pendingConsumerData.setEmail(email);
        }
        // Needs init to have run so that savedConsumerData is not null. Only memory changes here;
        // the stored JSON keeps the old email until the saved copy is next written.
        savedConsumerData.setEmail(email);
    }

    public static String getEmail() {
        String result = null;
        // Returns null only when getConsumerData does, which happens before init has set the saved
        // copy.
        ConsumerData consumerData = getConsumerData();
        if (consumerData != null) {
            result = consumerData.getEmail();
        }
        return result;
    }

    public static boolean isFirstPurchaseConfirmed() {
        return firstPurchaseConfirmed;
    }

    public static Double getCredit() {
        return credit;
    }

    public static void setCredit(Double credit) {
        ConsumerDataMgr.credit = credit;
    }

    public static boolean isConsumerWasLoaded() {
        return consumerWasLoaded;
    }

    public static ConsumerData getSavedConsumerData() {
        return savedConsumerData;
    }
}
