/*
 * Holds app-wide state for one in-progress order: the current Order, the product catalog, a
 * payment token, a stored app-instance id and a one-time device location. Catalog, token and order
 * requests go through Mobiliback with MbServerListener callbacks. Their results reach the rest of
 * the app as local broadcasts from broadcastNotification, each carrying a MSG_TYPE name and an
 * optional value. Callers share one object from getInstance. init starts the upgrade check and the
 * location lookup, startNewOrder creates the Order that orderProduct, getOrder and getProduct
 * later read, and startLoadCatalog fills the catalog. Failed catalog and token loads are retried
 * on the main looper after two seconds.
 */
package com.renravel.sdk.common;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.appsee.Appsee;
import com.appsflyer.AppsFlyerLib;
import com.renravel.sdk.R;
import com.renravel.sdk.common.tos.Order;
import com.renravel.sdk.common.tos.Product;
import com.renravel.sdk.core.LocationMgr;
import com.renravel.sdk.core.MbAnalytics;
import com.renravel.sdk.core.MbEvent;
import com.renravel.sdk.core.MbLog;
import com.renravel.sdk.core.RenravelLib;
import com.renravel.sdk.core.UpgradeMgr;
import com.renravel.sdk.core.appconfig.AppConfig;
import com.renravel.sdk.model.ConsumerData;
import com.renravel.sdk.model.ConsumerDataMgr;
import com.renravel.sdk.networking.MbServerListener;
import com.renravel.sdk.networking.VolleyRequest;
import com.renravel.sdk.screens.catalog.Catalog;
import com.renravel.sdk.thirdparties.AppseeMgr;
import com.renravel.sdk.thirdparties.MixPanelMgr;
import com.renravel.sdk.utils.ResourceLoadingStatus;
import com.renravel.sdk.utils.SharedPrefsUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Basically it is a singleton that holds the data that we need to hold in order to process an order.
 */
public class Renravel {
    /**
     * Shared-preferences key under which the generated app-instance identifier is kept between
     * launches.
     */
    private static final String RENRAVEL_APP_INSTANCE_IDENTIFIER = "RENRAVEL_APP_INSTANCE_IDENTIFIER";
    // maximal accepted location accuracy
    private static final float NEAREST_STORE_THRESHOLD = 50;
    /**
     * Static cache of the stored identifier; it stays null until getAppInstanceIdentifier or
     * generateNewAppInstanceIdentifier fills it.
     */
    private static String appInstanceIdentifier;
    private static final Class<?> clazz = Renravel.class;
    /**
     * With the strict "greater than" test in onLoadCatalogFail, this allows four attempts in all
     * before giving up.
     */
    private static final int MAX_RETRIES_TO_LOAD_DEFAULT_CATALOG = 3;
    /**
     * Set by startGettingLocation and cleared by stopGettingLocation; a null manager means no
     * updates are registered.
     */
    private LocationManager locationManager = null;
    private LocationListener locationListener = null;
    private static int isMbInternalUser = 0;
    private Order order = null;
    private Catalog catalog;
    private static Renravel instance = null;
    /**
     * True from startLoadCatalog until the catalog arrives or retries run out, so overlapping
     * calls start no second load cycle.
     */
    private boolean isFetchingCatalog = false;
    /**
     * Counts attempts in the current cycle; loadCatalog increments it before each request.
     */
    private int fetchCatalogRetries = 0;
    /**
     * While true, real location updates are ignored in onLocationChanged.
     */
    private boolean isMockingLocation = false;
    private String braintreeToken;
    /**
     * MISSING means no token and no request in flight, IN_PROGRESS blocks duplicate requests, and
     * DONE means braintreeToken holds a non-empty value.
     */
    private ResourceLoadingStatus braintreeTokenStatus = ResourceLoadingStatus.MISSING;

    private Renravel() {
    }

    /**
     * Synchronized so that two threads making the first call cannot create two instances.
     */
    public static synchronized Renravel getInstance() {
        if (instance == null) {
            MbLog.i(clazz, "getInstance", "creating new Renravel instance.");
            instance = new Renravel();
        }
        return instance;
    }

    /**
     * The UserOpenApp event is logged only when the app was not opened from a notification.
     * RENRAVEL_APP_STARTED is broadcast after the upgrade check and the location request have
     * been started.
     */
    public void init(boolean userClickedOnNotifToOpenApp) {
        MbLog.i(clazz, "init", "start");
        clearAdbLog();
        if (!userClickedOnNotifToOpenApp) {
            MbAnalytics.log(MbEvent.Type.UserOpenApp, false);
        }
        UpgradeMgr.getInstance().checkIfNeedToUpgrade();
        startGettingLocationIfPossible();
        broadcastNotification("RENRAVEL_APP_STARTED", null);
        MbLog.i(clazz, "init", "end");
    }

    /**
     * Runs "logcat -c", which clears the log buffer. The output is read until the stream ends and
     * then logged; the stream is then closed and the process destroyed. An IOException is logged
     * and startup continues.
     */
    private void clearAdbLog() {
        MbLog.i(clazz, "clearAdbLog", "Clearing adb log");
        try {
            Process process = Runtime.getRuntime().exec("logcat -c");
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            StringBuilder logSb = new StringBuilder();

            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                logSb.append(line);
            }
            bufferedReader.close();
            process.destroy();

            String log = logSb.toString();
            MbLog.i(clazz, "clearAdbLog", log);

        } catch (IOException e) {
            MbLog.e(clazz, "clearAdbLog", "Exception occurred: ", e);
        }
    }

    /**
     * Only starts a request from MISSING. A non-empty token moves the status to DONE and
     * broadcasts GOT_BRAINTREE_TOKEN. An empty token, a parse exception or a network error goes to
     * onFailLoadBraintreeToken, which schedules another attempt with no retry limit.
     */
    public synchronized void loadBraintreeToken() {
        MbLog.i(clazz, "loadBraintreeToken", "start. this: " + this);
        if (braintreeTokenStatus != ResourceLoadingStatus.MISSING) {
            // A request is currently in progress
            // or was done already and we have a token
            return;
        }

        // Set before the request is sent, so calls made while it is pending return early at the
        // check above.
        braintreeTokenStatus = ResourceLoadingStatus.IN_PROGRESS;

        Mobiliback.loadBraintreeToken(new MbServerListener<Map<String, String>>() {
                                          @Override
                                          public void onResponse(Map<String, String> response) {
                                              try {
                                                  MbLog.i(clazz, "loadBraintreeToken", "response: " + response);
                                                  // A response without the key gives null, which is
                                                  // handled like an empty token.
                                                  braintreeToken = response.get("braintreeToken");

                                                  if (braintreeToken != null && !braintreeToken.isEmpty()) {
                                                      braintreeTokenStatus = ResourceLoadingStatus.DONE;
                                                      Renravel renravel = getInstance();
                                                      renravel.broadcastNotification
                                                              ("GOT_BRAINTREE_TOKEN", null);
                                                  } else {
                                                      MbLog.e(clazz, "loadBraintreeToken", "Got an empty token. Retrying required.");
                                                      onFailLoadBraintreeToken();
                                                  }
                                              } catch (Exception e) {
                                                  MbLog.e(clazz, "loadBraintreeToken", "Exception occurred. Retrying required. response = " + response, e);
                                                  onFailLoadBraintreeToken();
                                              }
                                          }

                                          @Override
                                          public void onErrorResponse(VolleyError error) {
                                              MbLog.e(clazz, "loadBraintreeToken", "Error occurred. Retrying required" + VolleyRequest.toString(error));
                                              onFailLoadBraintreeToken();
                                          }
                                      }
        );
    }

    /**
     * The status must go back to MISSING first, or the scheduled loadBraintreeToken would return
     * at its early check and never retry.
     */
    private void onFailLoadBraintreeToken() {
        MbLog.i(clazz, "onFailLoadBraintreeToken", "start");
        braintreeTokenStatus = ResourceLoadingStatus.MISSING;
        // The retry is posted to the main looper, so it runs on the main thread two seconds later,
        // whichever thread delivered the failure.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MbLog.i(clazz, "onFailLoadBraintreeToken", " retry to get BrainTree token");
                loadBraintreeToken();
            }
        }, 2000L);
        MbLog.i(clazz, "onFailLoadBraintreeToken", "end");
    }

    /**
     * True only after a non-empty token was received. A failed attempt returns this to false until
     * the retry succeeds.
     */
    public boolean hasValidBraintreeToken() {
        return (braintreeTokenStatus == ResourceLoadingStatus.DONE);
    }

    public String getBraintreeToken() {
        return braintreeToken;
    }

    /**
     * With location off, the Appsee opt-out decision is made at once with a null country code
     * instead of waiting for a fix.
     */
    private void startGettingLocationIfPossible() {
        MbLog.i(clazz, "startGettingLocationIfPossible", "start");
        boolean locationEnabled = isLocationEnabled();
        MbLog.i(clazz, "startGettingLocationIfPossible", "locationEnabled: " + locationEnabled);
        if (locationEnabled) {//location is enabled on the device
            startGettingLocation();
        } else {
            AppseeMgr.optOutIfNeeded(null);
        }
    }
    /**
     * Enables the 'get my location' feature
     */
    private void startGettingLocation() {

        // Both GPS and network providers feed the same listener, so the first callback from either
        // one ends the lookup for both.
        MbLog.i(clazz, "startGettingLocation", "start");

        // Fetched again on each call; stopGettingLocation relies on this field to remove the
        // listener.
        locationManager = (LocationManager) RenravelLib.getContext().getSystemService(Context
                .LOCATION_SERVICE);


        // An existing listener is reused. stopGettingLocation nulls it, so a later start builds a
        // fresh one.
        if (locationListener == null) {
            locationListener = new LocationListener() {
                public void onLocationChanged(Location location) {
                    if (!isMockingLocation) {//mocking has the priority
                        retrieveLocationAndOptOutAppseeIfNeeded(location);
                    }

                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                public void onProviderEnabled(String provider) {
                    MbLog.i(clazz, "startGettingLocation", "The following provider is enabled: " + provider);
                }

                @Override
                public void onProviderDisabled(String provider) {
                    MbLog.i(clazz, "startGettingLocation", "The following provider is disabled: " + provider);
                    retrieveLocationAndOptOutAppseeIfNeeded(null);
                }
            };
        }

        int res = RenravelLib.getContext().checkCallingOrSelfPermission(Manifest.permission
                .ACCESS_FINE_LOCATION);
        // Below API 23 there is no runtime permission model, so updates are requested without
        // relying on the permission check.
        if (res == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f,
                    locationListener);
        }

        res = RenravelLib.getContext().checkCallingOrSelfPermission(Manifest.permission
                .ACCESS_COARSE_LOCATION);
        if (res == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT < Build.VERSION_CODES
                .M) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f,
                    locationListener);
        }

        MbLog.i(clazz, "startGettingLocation", "end");
    }

    /**
     * On KitKat and later it reads the location-mode setting; on older versions it treats a
     * non-empty allowed-providers list as enabled.
     */
    public static boolean isLocationEnabled() {
        boolean res = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(RenravelLib.getContext()
                        .getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                // When the setting is missing, locationMode stays 0, which equals
                // LOCATION_MODE_OFF, so location counts as disabled.
                MbLog.e(clazz, "isLocationEnabled", "Exception occurred: ", e);
            }

            res = (locationMode != Settings.Secure.LOCATION_MODE_OFF);
        } else {
            String locationProviders = Settings.Secure.getString(RenravelLib.getContext()
                    .getContentResolver(), Settings
                    .Secure.LOCATION_PROVIDERS_ALLOWED);
            res = !TextUtils.isEmpty(locationProviders);
        }

        return res;
    }

    /**
     * removeUpdates detaches the single listener from both providers. Nulling both fields lets
     * startGettingLocation register again from scratch.
     */
    private void stopGettingLocation() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
            locationListener = null;
            locationManager = null;
        }
    }


    /**
     * Handles the first location event, or a provider being disabled when location is null. Only a
     * usable fix sets a country code.
     */
    private void retrieveLocationAndOptOutAppseeIfNeeded(Location location) {
        MbLog.i(clazz, "retrieveLocationAndOptOutAppseeIfNeeded", "Got location: " + location);
        String countryCode = null;
        if (location != null) {
            float accuracy = location.getAccuracy();
            // An accuracy of 30 is stored and used for the country code. An accuracy of 80 is over
            // the threshold of 50 and is dropped. An accuracy of 0 means the fix reported no
            // accuracy and is also dropped.
            if (accuracy == 0 || accuracy > NEAREST_STORE_THRESHOLD) {
                MbLog.i(clazz, "retrieveLocationAndOptOutAppseeIfNeeded", "Got location, but its not accurate enough");
            } else {
                LocationMgr.setLocation(location);
                countryCode = LocationMgr.extractCountryCode();
                MbLog.i(clazz, "retrieveLocationAndOptOutAppseeIfNeeded", "countryCode: " + countryCode);
            }
        }

        // Updates stop after the first callback even when the fix was rejected, so at most one
        // lookup happens per start.
        stopGettingLocation();
        AppseeMgr.optOutIfNeeded(countryCode);
    }

    /**
     * Resets the retry counter only when no cycle is running. A call during a cycle is ignored.
     */
    public synchronized void startLoadCatalog() {
        if (!isFetchingCatalog) {
            isFetchingCatalog = true;
            fetchCatalogRetries = 0;
            loadCatalog();
        }
    }

    private synchronized void loadCatalog() {
        // First attempt makes this 1. onLoadCatalogFail compares it with the maximum after each
        // failure.
        fetchCatalogRetries++;
        Mobiliback.loadCatalog(new MbServerListener<Catalog>() {
                                   @Override
                                   public void onResponse(Catalog response) {
                                       MbLog.i(clazz, "loadCatalog", "success. response: " + response);
                                       onLoadCatalogSuccess(response);
                                   }

                                   @Override
                                   public void onErrorResponse(VolleyError volleyError) {
                                       MbLog.i(clazz, "loadCatalog", "Error. volleyError: " + volleyError);
                                       onLoadCatalogFail(volleyError);
                                   }
                               }
        );

    }

    /**
     * Badly defined variants are removed before the catalog is stored. setCatalog broadcasts
     * SUCCEEDED_TO_GET_CATALOG, and the flags are then reset so a later startLoadCatalog can fetch
     * again.
     */
    private void onLoadCatalogSuccess(Catalog catalog) {
        catalog.removeVariantsCompletelyIfBadlyDefined();
        setCatalog(catalog);
        this.isFetchingCatalog = false;
        this.fetchCatalogRetries = 0;
    }


    private void onLoadCatalogFail(Object errorObject) {
        MbLog.e(clazz, "onLoadCatalogFail", "Failed getting catalog. ErrorObject: " + errorObject);
        // Trace: failures at counts 1, 2 and 3 schedule retries. After the fourth failure, 4 > 3
        // ends the cycle and FAILED_TO_GET_CATALOG is broadcast.
        if (fetchCatalogRetries > MAX_RETRIES_TO_LOAD_DEFAULT_CATALOG) {
            isFetchingCatalog = false;
            fetchCatalogRetries = 0;
            MbLog.e(clazz, "onLoadCatalogFail", "Failed getting catalog. Finished retrying. ErrorObject: " + errorObject);
            broadcastNotification("FAILED_TO_GET_CATALOG", null);
        } else {
            retryLoadCatalog();
        }
    }

    /**
     * Runs loadCatalog again two seconds later on the main thread. isFetchingCatalog stays true in
     * between.
     */
    private void retryLoadCatalog() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    MbLog.i(clazz, "retryLoadCatalog", "retrying");
                                    loadCatalog();
                                }
                            }
                , 2000);
    }

    /**
     * Replaces any previous order. The payment token is only requested when consumer data exists,
     * and loadBraintreeToken does nothing if a token is already loaded or pending.
     */
    public void startNewOrder() {
        MbLog.i(clazz, "startNewOrder", "STARTING A NEW ORDER.");
        order = new Order();

        ConsumerData consumerData = ConsumerDataMgr.getConsumerData();
        order.setConsumerData(consumerData);

        if (consumerData != null) {
            loadBraintreeToken();
        }

        MbLog.i(clazz, "startNewOrder", "end");
    }

    /**
     * Loads the id from preferences once per process and generates a UUID when it is absent or
     * empty. The same id is then registered with Appsee and AppsFlyer, which happens only on the
     * call that fills the cache.
     */
    public synchronized String getAppInstanceIdentifier() {

        if (appInstanceIdentifier == null) {
            appInstanceIdentifier = SharedPrefsUtils.getString(RENRAVEL_APP_INSTANCE_IDENTIFIER,
                    null);
            if (appInstanceIdentifier == null || appInstanceIdentifier.isEmpty()) {
                generateNewAppInstanceIdentifier();
            }

            Appsee.setUserId(appInstanceIdentifier);
            AppsFlyerLib.getInstance().setCustomerUserId(appInstanceIdentifier);
        }
        if (appInstanceIdentifier.isEmpty()) {
            MbLog.e(clazz, "getAppInstanceIdentifier", "Failed to get or build app instance " +
                    "identifier");
        }
        return appInstanceIdentifier;
    }

    /**
     * Overwrites both the cached and the stored id. The Appsee and AppsFlyer ids are set only in
     * getAppInstanceIdentifier, when its cache was still null.
     */
    public static void generateNewAppInstanceIdentifier() {
        appInstanceIdentifier = UUID.randomUUID().toString();
        SharedPrefsUtils.put(RENRAVEL_APP_INSTANCE_IDENTIFIER, appInstanceIdentifier);
        MbLog.i(clazz, "generateNewAppInstanceIdentifier", "Generated a new appInstanceIdentifier: " + appInstanceIdentifier);
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }


    /**
     * A network still connecting counts as a connection, and no active network returns false.
     */
    public boolean hasConnection() {
        ConnectivityManager cm = (ConnectivityManager) RenravelLib.getContext().getSystemService
                (Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Result is the lower-cased app name plus the package version name, e.g. "shop 2.1", or "shop
     * N/A" when the package lookup fails.
     */
    public String getAppVersion() {
        Context context = RenravelLib.getContext();
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();

        String res;
        try {
            PackageInfo pInfo = pm.getPackageInfo(packageName, 0);
            String appName = getAppName();
            res = appName + " " + pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            MbLog.e(clazz, "getAppVersion", "Exception occurred: ", e);
            res = getAppName() + " " + "N/A";
        }

        return res;
    }

    /**
     * Every notification uses one action, the string form of AppEvents.class ("class " plus its
     * full name). Receivers must register for that string and read MSG_TYPE to tell events apart.
     * The broadcast stays inside the app process.
     */
    public void broadcastNotification(String notificationName, String value) {
        //localbroadcast
        Intent notificationIntent = new Intent(AppEvents.class.toString());
        notificationIntent.putExtra("MSG_TYPE", notificationName);
        if (value != null) {
            notificationIntent.putExtra("value", value);
        }

        Context context = RenravelLib.getContext();
        LocalBroadcastManager.getInstance(context).sendBroadcast(notificationIntent);
    }


    public Catalog getCatalog() {
        return catalog;
    }

    /**
     * Every call broadcasts SUCCEEDED_TO_GET_CATALOG, including calls made from outside the load
     * cycle.
     */
    public void setCatalog(Catalog catalog) {
        this.catalog = catalog;

        broadcastNotification("SUCCEEDED_TO_GET_CATALOG", null);
    }

    /**
     * Needs an order with a product, set by startNewOrder or setOrder, first. The return value
     * only tells whether a request was sent; its outcome arrives later as a PRODUCT_ORDER_* or
     * ORDER_SUBMIT_FAILED broadcast.
     */
    public boolean orderProduct() {
        Product product = order.getProduct();
        boolean isFreeOrder = isFreeOrder(product);

        boolean isOrderRequestSent;
        boolean isProcessable = ConsumerDataMgr.isProcessable(isFreeOrder);
        if (!isProcessable) {
            isOrderRequestSent = false;
        } else {
            MbLog.i(clazz, "orderProduct", "order request. Order: " + order);
            isOrderRequestSent = true;
            orderProduct(product);
        }
        return isOrderRequestSent;
    }

    /**
     * Credit is subtracted from the sell price: a price of 10 with credit 12 gives -2, so the
     * order is free. With no credit, a price of 10 stays 10 and the order is not free.
     */
    private boolean isFreeOrder(Product product) {
        double price = product.getSellPrice();
        Double credit = ConsumerDataMgr.getCredit();
        if (credit != null) {
            price -= credit;
        }
        return price <= 0;
    }

    /**
     * The response is parsed as JSON. An "errors" entry leads to onFailure. A response that yields
     * no order goes through onErrorResponse. Otherwise the server's order is merged into the
     * current one by onReallySuccess.
     */
    private void orderProduct(final Product product) {

        MbAnalytics.log(MbEvent.Type.ExpOrderSubmitStart, true);

        Mobiliback.orderProduct(product, new MbServerListener<String>() {
                    @Override
                    public void onResponse(String response) {
                        MbLog.i(clazz, "orderProduct", "response= " +
                                response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A present, non-null "errors" value makes the response a failure even
                            // if it also contains an order.
                            if (jsonObject.has("errors")) {
                                JSONArray errors = (JSONArray) jsonObject.get("errors");
                                if (errors != null) {
                                    MbLog.e(clazz, "orderProduct", "Got errors:" + errors.toString() + "  " +
                                            "," +
                                            "  product: " + product +
                                            "  ,  response: " + response);
                                    MbAnalytics.log(MbEvent.Type.ExpOrderSubmitFailed, true);
                                    onFailure(errors);
                                    return;
                                }
                            }
                            Order orderResponse = Order.orderFrom(jsonObject);
                            if (orderResponse == null) {
                                throw new JSONException("No order in the response");
                            }

                            String orderId = orderResponse.getId();
                            MbAnalytics.log(MbEvent.Type.ExpOrderSubmitSuccess, true, MbEvent.Key
                                    .orderId, orderId);
                            MixPanelMgr.setActiveConsumerToTrueIfNotSetAlready();
                            onReallySuccess(orderResponse);
                        } catch (JSONException e) {
                            MbLog.e(clazz, "orderProduct", "Exception occurred. product: " + product +
                                    "  ,  response: " + response, e);
                            // A response that gives no order fails as a network error does.
                            onErrorResponse(new VolleyError(e));
                        }
                    }


                    @Override
                    public void onErrorResponse(VolleyError error) {
                        MbLog.e(clazz, "orderProduct", "Error ordering product" + VolleyRequest
                                .toString(error));
                        MbAnalytics.log(MbEvent.Type.ExpOrderSubmitFailed, true);
                        final String msg = AppConfig.mbText("mbuy_common_general_error");
                        broadcastNotification("PRODUCT_ORDER_FAILED", msg);
                        sendOrderSubmittedFailedEvent(true);
                    }

                    // Copies the server's fields into the existing order object instead of
                    // replacing it, so code already holding getOrder() sees the confirmed id,
                    // prices, status and product.
                    private void onReallySuccess(Order orderResponse) {

                        MbLog.i(clazz, "orderProduct", "start. orderResponse" + orderResponse);

                        // onResponse reports a null parse result as a failure before this; a
                        // null here is reported as ORDER_SUBMIT_FAILED, with no other state
                        // changed.
                        if (orderResponse == null) {
                            broadcastNotification("ORDER_SUBMIT_FAILED", null);
                        } else {
                            Product responseProduct = orderResponse.getProduct();
                            responseProduct.removeVariantsCompletelyIfBadlyDefined();
                            // The consumer's credit is replaced with the amount the server
                            // returns, which may already reflect credit used by this order.
                            ConsumerDataMgr.setCredit(orderResponse.getConsumerCreditAmount());
                            order.setId(orderResponse.getId());
                            order.variantsString = orderResponse.variantsString;
                            order.setTotalPrice(orderResponse.getTotalPrice());
                            order.setCurrencyCode(orderResponse.getCurrencyCode());
                            order.setCurrencySymbol(orderResponse.getCurrencySymbol());
                            order.setProduct(responseProduct);
                            order.setShippingPrice(orderResponse.getShippingPrice());
                            order.setStatus(orderResponse.getStatus());
                            order.setDateTimeDate(orderResponse.getDateTimeDate());
                            // Marks the order approved locally whatever status the server sent.
                            order.setIsApproved(true);

                            ConsumerData consumerData = orderResponse.getConsumerData();
                            order.setConsumerData(consumerData);
                            ConsumerDataMgr.onPurchaseConfirmed(consumerData);
                            broadcastNotification("PRODUCT_ORDER_SUCCESS", null);
                            MbAnalytics.log(MbEvent.Type.OrderSubmitSuccess, true);
                        }

                        MbLog.i(clazz, "orderProduct", "end");
                    }


                    // Lets the order process the server errors first, then broadcasts either a
                    // price-change failure or a general failure with a message.
                    private void onFailure(JSONArray errors) {
                        MbLog.e(clazz, "orderProduct", "Error from server regarding a new order: " +
                                errors);
                        Order order = getOrder();
                        order.handleProcessingErrors(errors);

                        final String priceChange = "new_price";

                        String resStr = null;
                        // Only the first error decides this, by its numeric code.
                        if (isFailureBecauseOfPriceChange(errors)) {
                            try {
                                JSONObject errObj = errors.getJSONObject(0);
                                if (errObj.has(priceChange)) {
                                    double newPrice = errObj.getDouble(priceChange);
                                    // A new_price of 12.5 is sent as "12.5". If the key is missing
                                    // or unreadable, the broadcast value is null.
                                    resStr = String.valueOf(newPrice);
                                }
                            } catch (JSONException e) {
                                MbLog.e(clazz, "orderProduct", "Exception occurred. errors: " +
                                        errors + "  ,  product: " + product, e);
                            }
                            broadcastNotification("PRODUCT_ORDER_FAILED_BECAUSE_OF_PRICE_CHANGE", resStr);
                        } else {
                            if (errors != null) {
                                try {
                                    if (errors.length() > 0) {
                                        // A JSON null first entry gets the generic error text. An
                                        // object without "description" leaves the message null.
                                        if (errors.isNull(0)) {
                                            resStr = AppConfig.mbText("mbuy_common_general_error");
                                        } else {
                                            JSONObject firstJsonObject = errors.getJSONObject(0);
                                            final String DESCRIPTION = "description";
                                            if (firstJsonObject.has(DESCRIPTION)) {
                                                resStr = firstJsonObject.getString(DESCRIPTION);
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    MbLog.e(clazz, "orderProduct", "Exception occurred. errors: " +
                                            errors + "  ,  product: " + product, e);
                                }
                            }

                            broadcastNotification("PRODUCT_ORDER_FAILED", resStr);
                        }
                        // errors is never null when onFailure is called from onResponse, so this
                        // failure event always carries the error attributes.
                        sendOrderSubmittedFailedEvent(errors != null);
                    }
                }

        );
    }

    /**
     * The failure event always goes to analytics. With errors it also gets the fixed code and the
     * "order failed" description, and onErrorResponse passes true as well.
     */
    private void sendOrderSubmittedFailedEvent(boolean areThereErrors) {
        MbEvent event = new MbEvent(MbEvent.Type.OrderSubmitFailed);
        if (areThereErrors) {
            event.addAttribute(MbEvent.Key.errorCode, "-87632");
            event.addAttribute(MbEvent.Key.errorDescription, "order failed");
        }
        MbAnalytics.log(event);
    }

    private boolean isFailureBecauseOfPriceChange(JSONArray array) {
        boolean isPriceChange = false;
        if (array == null || array.length() == 0) {
            return false;
        }

        try {
            // optJSONObject gives null when the first entry is not an object, which yields false.
            // A non-numeric code throws, is logged, and also yields false.
            JSONObject error = array.optJSONObject(0);
            final String CODE = "code";
            if (error != null && error.has(CODE)) {
                int code = error.getInt(CODE);
                isPriceChange = code == Order.MobilibackErrorPriceIsNotUpToDate;
            }
        } catch (JSONException e) {
            MbLog.e(clazz, "isFailureBecauseOfPriceChange", "Exception occurred: "+"array: " +
                    array, e);
        }

        return isPriceChange;
    }

    /**
     * Lower-casing here is what gives getAppVersion its lower-case name.
     */
    private String getAppName() {
        Context context = RenravelLib.getContext();
        return context.getResources().getString(R.string.app_name).toLowerCase();
    }

    /**
     * Reads the product of the shared instance's current order, so an order must exist first.
     */
    public static Product getProduct() {
        Renravel renravel = getInstance();
        Order order = renravel.getOrder();
        Product product = order.getProduct();
        return product;
    }

    public static int getIsMbInternalUser() {
        return isMbInternalUser;
    }

    public static void setIsMbInternalUser(int isMbInternalUser) {
        Renravel.isMbInternalUser = isMbInternalUser;
    }
}
