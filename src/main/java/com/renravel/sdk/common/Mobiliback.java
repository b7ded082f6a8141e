/*
 * Client-side gateway to the backend for an Android SDK: most methods build a request path and a
 * Gson TypeToken, then hand both to VolleyMgr with the caller's listener, which receives the
 * decoded body. Event logging and the two image uploads use the shared AsyncHttpClient instead.
 * They post form or multipart params to MbEnvConfig.getServerUrl() plus a path, and translate the
 * handler's callbacks into listener calls. A scan result is fetched from an absolute URL and
 * routed to a store or product path, which logs analytics, updates the shared Renravel order and
 * notifies the UI by local broadcast or navigation. Order placement reads the same Renravel order
 * and ConsumerDataMgr consumer data, so those must be filled before orderProduct is called.
 */
package com.renravel.sdk.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.renravel.sdk.common.tos.Order;
import com.renravel.sdk.common.tos.Product;
import com.renravel.sdk.core.MbAnalytics;
import com.renravel.sdk.core.MbEnvConfig;
import com.renravel.sdk.core.MbEvent;
import com.renravel.sdk.core.MbLog;
import com.renravel.sdk.core.RenravelLib;
import com.renravel.sdk.core.TimesMgr;
import com.renravel.sdk.mictures.AllMicturesMsg;
import com.renravel.sdk.mictures.Micture;
import com.renravel.sdk.model.Address;
import com.renravel.sdk.model.ConsumerData;
import com.renravel.sdk.model.ConsumerDataMgr;
import com.renravel.sdk.model.Contributor;
import com.renravel.sdk.model.MbStore;
import com.renravel.sdk.model.SdkResponse;
import com.renravel.sdk.networking.MbServerListener;
import com.renravel.sdk.networking.VolleyMgr;
import com.renravel.sdk.networking.VolleyRequest;
import com.renravel.sdk.screens.catalog.Catalog;
import com.renravel.sdk.screens.initiation.MainActivity;
import com.renravel.sdk.snaptures.Snapture;
import com.renravel.sdk.thirdparties.MixPanelMgr;
import com.renravel.sdk.utils.ImageUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and no per-call state, so every method may be called from anywhere;
 * the one shared object is the HTTP client below.
 */
public class Mobiliback {

    /**
     * Single loopj client shared by logEvent, uploadMicture and uploadSnapture; every post from
     * those three goes through this one instance.
     */
    private static final AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
    /**
     * Tag passed as the first argument of every MbLog call in this class.
     */
    private static final Class<?> clazz = Mobiliback.class;

    public static void loadConsumerDetails(MbServerListener<String> mbServerListener){
        MbLog.i(clazz, "loadConsumerDetails", "start");
        String relativeUrl = "consumer";
        // The anonymous TypeToken subclass keeps the generic type at runtime, which Gson needs to
        // decode a parameterised type such as List<Order> despite erasure; here the target is a
        // plain String.
        Type jsonType = new TypeToken<String>(){}.getType();
        VolleyMgr.send(Request.Method.GET, relativeUrl, jsonType, mbServerListener);
    }

    /**
     * GET of "orders", decoded as a list of Order objects and delivered to the listener.
     */
    public static void loadOrderHistory(MbServerListener<List<Order>> mbServerListener){
        MbLog.i(clazz, "loadOrderHistory", "start");
        String relativeUrl = "orders";
        Type jsonType = new TypeToken<List<Order>>(){}.getType();
        VolleyMgr.send(Request.Method.GET, relativeUrl, jsonType, mbServerListener);
    }

    /**
     * GET of "orders/new"; the body is decoded as a flat string-to-string map, so any nested value
     * in it would not fit this type.
     */
    public static void loadBraintreeToken(MbServerListener<Map<String, String>> mbServerListener){
        MbLog.i(clazz, "loadBraintreeToken", "start");
        String relativeUrl = "orders/new";
        Type mapType = new TypeToken<Map<String, String>>(){}.getType();
        VolleyMgr.send(Request.Method.GET, relativeUrl, mapType, mbServerListener);
    }

    /**
     * GET of "app_configs"; the body reaches the listener as a raw String for the caller to parse.
     */
    public static void loadAppConfigs(MbServerListener<String> mbServerListener){
        MbLog.i(clazz, "loadAppConfigs", "start");
        String relativeUrl = "app_configs";
        Type jsonType = new TypeToken<String>(){}.getType();
        VolleyMgr.send(Request.Method.GET, relativeUrl, jsonType, mbServerListener);
    }

    /**
     * The id is appended to the path unencoded, so it must already be a single valid path segment;
     * for example "17" gives "products/17".
     */
    public static void getProductById(String productId, MbServerListener<Product> mbServerListener){
        MbLog.i(clazz, "getProductById", "start. productId: " + productId);
        String relativeUrl = "products/" + productId;
        Type jsonType = new TypeToken<Product>(){}.getType();
        VolleyMgr.send(Request.Method.GET, relativeUrl, jsonType, mbServerListener);
    }

    /**
     * Same pattern as getProductById: "stores/" plus the id, decoded into an MbStore.
     */
    public static void loadStoreById(String storeId, MbServerListener<MbStore> mbServerListener) {
        MbLog.i(clazz, "loadStoreById", "start. storeId: " + storeId);
        String relativeUrl = "stores/" + storeId;
        Type jsonType = new TypeToken<MbStore>(){}.getType();
        VolleyMgr.send(Request.Method.GET, relativeUrl, jsonType, mbServerListener);
    }

    /**
     * GET of "catalog", decoded into a Catalog object.
     */
    public static void loadCatalog(MbServerListener<Catalog> mbServerListener) {
        MbLog.i(clazz, "loadCatalog", "start");
        String relativeUrl = "catalog";
        Type jsonType = new TypeToken<Catalog>(){}.getType();
        VolleyMgr.send(Request.Method.GET, relativeUrl, jsonType, mbServerListener);
    }

    /**
     * Places an order with a POST to "orders" using the map built from the product and the shared
     * order and consumer data; the listener gets the body as a String.
     */
    public static void orderProduct(Product product, MbServerListener<String> mbServerListener){
        MbLog.i(clazz, "orderProduct", "start. product:" + product);

        String url = "orders";
        Map<String, Object> params = buildParamsForOrderProduct(product);
        // This JSONObject serves only the log line below; the map itself is what is sent.
        JSONObject jsonObject = new JSONObject(params);
        MbLog.i(clazz, "orderProduct", "jsonObject: " + jsonObject);

        Type jsonType = new TypeToken<String>(){}.getType();
        VolleyMgr.send(Request.Method.POST, url, jsonType, params, mbServerListener);
    }

    /**
     * Builds the order body from three sources: the product, the singleton Renravel order (total
     * price, guid token, quantity, pickup flag) and ConsumerDataMgr's consumer data (email,
     * payment method, addresses). Values are a mix of Strings, nested maps and raw numbers or
     * booleans, which is why the map type is Object.
     */
    private static Map<String, Object> buildParamsForOrderProduct(Product product) {

        Map<String, Object> paramsMap = new HashMap<>();

        Renravel renravel = Renravel.getInstance();
        Order order = renravel.getOrder();
        ConsumerData consumerData = ConsumerDataMgr.getConsumerData();

        // The identifier and both prices are sent as Strings, while shippingPrice, quantity and
        // isSelfPickup below go in with their own types; for example a sellPrice of 9.5 becomes
        // "9.5".
        paramsMap.put("productId", Integer.toString(product.identifier));
        // "price" is the order total, distinct from "productPrice", the product's own sell price.
        paramsMap.put("price", "" + order.getTotalPrice());
        paramsMap.put("productPrice", "" + product.sellPrice);
        Map<String, Map<String, String>> variantsDictionary = product.getVariantsDictionary();
        paramsMap.put("variants", variantsDictionary);

        paramsMap.put("email", consumerData.getEmail());
        paramsMap.put("orderGuidToken", order.getGuidToken());
        paramsMap.put("currencyCode", product.currencyCode);
        paramsMap.put("currencySymbol", product.getCurrencySymbol());
        paramsMap.put("shippingPrice", product.shippingPrice);
        paramsMap.put("quantity", order.getQuantity());
        paramsMap.put("isSelfPickup", order.isSelfPickup());

        // Fill the payment details:
        MBPaymentMethod mbPaymentMethod = consumerData.getPaymentMethod();
        // With no payment method set, the "paymentMethod" key is left out of the body rather than
        // sent as null.
        if (mbPaymentMethod != null) {
            Map<String, String> paymentMethodMap = mbPaymentMethod.getDictionary();
            paramsMap.put("paymentMethod", paymentMethodMap);
        }

        // Fill the shipping address details:
        Address shippingAddress = consumerData.getShippingAddress();
        // The shipping address has no null check, so consumer data must hold one before ordering.
        Map<String, String> shippingAddressMap = shippingAddress.getDictionary();
        String productCountryName = product.getProductCountryName();
        // The "country" entry from the address dictionary is overwritten with the product's
        // country name, so the product decides the shipping country whatever the consumer entered.
        shippingAddressMap.put("country", productCountryName);
        paramsMap.put("shippingAddress", shippingAddressMap);

        // Fill the billing address details:
        Address billingAddress = consumerData.getBillingAddress();
        // Billing falls back to shipping in two cases: a null address or one whose isEmpty() is
        // true. Both give use_shipping_as_billing true and no "billingAddress" key; otherwise the
        // flag is false and the billing dictionary is attached.
        if (billingAddress == null || billingAddress.isEmpty()) {
            paramsMap.put("use_shipping_as_billing", true);
        } else {
            paramsMap.put("use_shipping_as_billing", false);
            Map<String, String> billingAddressMap = billingAddress.getDictionary();
            paramsMap.put("billingAddress", billingAddressMap);
        }

        return paramsMap;
    }

    /**
     * Fetches the URL produced by image recognition and acts on the result itself. The passed
     * listener is called only when a store comes back with no products, and then with null. Every
     * other outcome is reported through analytics, navigation on mainActivity or a local
     * broadcast. recognitionScore and scannedImage are used only as analytics attributes.
     */
    public static void getResponseByIrResult(final String scanResultUrl, final Bitmap scannedImage,
                                             final int recognitionScore, final MainActivity mainActivity,
                                             MbServerListener<String> mbServerListener){
        MbLog.i(clazz, "getResponseByIrResult", "start. scanResultUrl: " + scanResultUrl);

        // A null or empty URL returns at once without any request, analytics event, broadcast or
        // listener call.
        if (scanResultUrl == null || scanResultUrl.isEmpty()) {
            return;
        }

        // Captured once here so the inner callbacks can build the LocalBroadcastManager for their
        // broadcasts.
        final Context context = RenravelLib.getContext();

        Type jsonType = new TypeToken<String>() {}.getType();
        // sendWithAbsoluteUrl is used because the scan result is a full URL rather than a path
        // under the server base.
        VolleyMgr.sendWithAbsoluteUrl(Request.Method.GET, scanResultUrl, jsonType, new MbServerListener<String>() {
            @Override
            public void onResponse(String response) {
                MbLog.i(clazz, "getResponseByIrResult", "onResponse. response: " + response);

                // The timing mark is taken on every successful HTTP response, before it is known
                // whether the body holds a store, a product or nothing usable.
                TimesMgr.setTime(TimesMgr.TimeKeysEnum.getProductOrStore);
                JSONObject jsonObject = buildJsonObject(response);

                // A store response carries a "products" array, otherwise it is a single product:
                if (jsonObject.has("products")) {
                    handleStoreScan(jsonObject);
                } else {
                    handleProductScan(jsonObject);
                }
            }

            // A body that is not JSON gives an empty object, which holds no product, so it takes
            // the failed-product path: ExpScanFailedProduct and the failure broadcast.
            private JSONObject buildJsonObject(String response) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response);
                } catch (JSONException e) {
                    MbLog.e(clazz, "getResponseByIrResult", "Failed to parse response: " + response, e);
                    jsonObject = new JSONObject();
                }
                return jsonObject;
            }

            // Store path, reached only when the body has a "products" key. Each field is read in
            // its own try block, so a missing name or id does not prevent the others from being
            // read.
            private void handleStoreScan(JSONObject jsonObject) {
                // Stays null when "products" is present but is not a JSON array, for example
                // "products": null; that case then falls into the empty-store branch.
                JSONArray products = null;
                try{
                    products = jsonObject.getJSONArray("products");
                } catch (JSONException e){
                    MbLog.e(clazz, "getResponseByIrResult", "Exception occurred. scanResultUrl: " + scanResultUrl + "  ,  response: " + jsonObject, e);
                }

                // Defaults to empty Strings so a store without "name" or "storeFrontId" still
                // produces its analytics event and broadcast, carrying "".
                String storeName = "";
                try{
                    storeName = jsonObject.getString("name");
                } catch (JSONException e){
                    MbLog.e(clazz, "getResponseByIrResult", "Failed parsing the store name. response: " + jsonObject, e);
                }

                String storeId = "";
                try{
                    storeId = jsonObject.getString("storeFrontId");

                } catch (JSONException e){
                    MbLog.e(clazz, "getResponseByIrResult", "Failed parsing the storeId. response: " + jsonObject, e);
                }

                // For example "products": [] or an unreadable array logs ExpScanEmptyStore and
                // calls the listener with null, while one or more entries log ExpScanSuccessStore
                // and broadcast the converted list.
                if (products != null && products.length() > 0) {

                    Map<MbEvent.Key, Object> eventAttributes = new HashMap<>();
                    eventAttributes.put(MbEvent.Key.acquiredBy, recognitionScore);
                    eventAttributes.put(MbEvent.Key.eventDescription, scanResultUrl);
                    eventAttributes.put(MbEvent.Key.currentStoreId, storeId);
                    MbAnalytics.log(MbEvent.Type.ExpScanSuccessStore, false, eventAttributes, scannedImage);
                    // Called in both branches, so an empty store still marks the consumer active.
                    MixPanelMgr.setActiveConsumerToTrueIfNotSetAlready();

                    // Send local broadcast to display the store products:
                    Intent intent = new Intent("RENRAVEL_APP_EVENT_SCAN_RESULTS");
                    intent.putExtra("MSG_TYPE", "STORE_PRODUCTS");
                    // The list is put into the Intent as a Serializable extra, so receivers read
                    // it back under PRODUCTS_KEY along with STORE_NAME_KEY.
                    ArrayList<Product> productsList = Product.productsFrom(products);
                    intent.putExtra("PRODUCTS_KEY", productsList);
                    intent.putExtra("STORE_NAME_KEY", storeName);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                } else {

                    Map<MbEvent.Key, Object> eventAttributes = new HashMap<>();
                    eventAttributes.put(MbEvent.Key.currentStoreId, storeId);
                    eventAttributes.put(MbEvent.Key.acquiredBy, recognitionScore);
                    eventAttributes.put(MbEvent.Key.eventDescription, scanResultUrl);
                    MbAnalytics.log(MbEvent.Type.ExpScanEmptyStore, false, eventAttributes, scannedImage);

                    MixPanelMgr.setActiveConsumerToTrueIfNotSetAlready();

                    if (mbServerListener != null) {
                        mbServerListener.onResponse(null);
                    }
                }
            }

            // Product path: Product.productFrom decides whether the body is usable, and a null
            // result is treated as a failed scan even though the HTTP call succeeded.
            private void handleProductScan(JSONObject jsonObject) {
                Product product = Product.productFrom(jsonObject);
                if (product != null) {

                    MixPanelMgr.setActiveConsumerToTrueIfNotSetAlready();

                    Order order = Renravel.getInstance().getOrder();
                    // The product is stored on the shared Renravel order before any navigation, in
                    // both the snapture and the plain product case; buildParamsForOrderProduct
                    // later reads the product's totals from this same order.
                    order.setProduct(product);

                    // Snaptures get their own handling and event type, and plain products log
                    // ExpScanSuccessProduct; both end in navigateToProduct.
                    boolean isSnapture = product.isSnapture();
                    if (isSnapture) {
                        handleSnaptureScan(product);
                    } else {
                        Map<MbEvent.Key, Object> eventAttributes = new HashMap<>();
                        eventAttributes.put(MbEvent.Key.acquiredBy, recognitionScore);
                        eventAttributes.put(MbEvent.Key.eventDescription, scanResultUrl);
                        // This is the only MbAnalytics.log call in this class whose second
                        // argument is true.
                        MbAnalytics.log(MbEvent.Type.ExpScanSuccessProduct, true, eventAttributes, scannedImage);

                        // Called on the passed MainActivity, so that argument must be non-null for
                        // a successful product scan.
                        mainActivity.navigateToProduct();
                    }

                } else {
                    // ExpScanFailedProduct here, unlike ExpScanFailed in onErrorResponse, means
                    // the request succeeded but the body gave no product; both send the same
                    // failure broadcast.
                    MbLog.e(clazz, "getResponseByIrResult", "onSuccess but product is null. response: " + jsonObject);

                    Map<MbEvent.Key, Object> eventAttributes = new HashMap<>();
                    eventAttributes.put(MbEvent.Key.acquiredBy, recognitionScore);
                    eventAttributes.put(MbEvent.Key.eventDescription, scanResultUrl);
                    MbAnalytics.log(MbEvent.Type.ExpScanFailedProduct, false, eventAttributes, scannedImage);

                    // Send local broadcast to display the failure:
                    Intent intent = new Intent("RENRAVEL_APP_EVENT_SCAN_RESULTS");
                    intent.putExtra("MSG_TYPE", "RENRAVEL_APP_EVENT_SCAN_RESULT_FAILUR3");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }

            // Compares the product's contributor identifier with this app instance's identifier; a
            // match means the snapture belongs to this instance and no analytics event is logged,
            // but navigation happens either way.
            private void handleSnaptureScan(Product product) {
                Contributor contributor = product.getContributor();
                String contributorIdentifier = contributor.getIdentifier();
                Renravel renravel = Renravel.getInstance();
                String appInstanceIdentifier = renravel.getAppInstanceIdentifier();
                // The app instance identifier is the receiver of equals, so a null contributor
                // identifier simply counts as a different instance.
                if (!appInstanceIdentifier.equals(contributorIdentifier)) {
                    // Log only a snapture not of this app instance:
                    int snaptureId = product.getId();
                    MbAnalytics.log(MbEvent.Type.ExpScanSuccessSnapture, false, MbEvent.Key.productId, snaptureId);
                }

                mainActivity.navigateToProduct();
            }

            // Volley-level failures, such as network errors or error status codes, land here
            // rather than in onResponse; the caller's listener is not notified.
            @Override
            public void onErrorResponse(VolleyError error) {

                MbLog.e(clazz, "getResponseByIrResult", "onErrorResponse: scanResultUrl: " + scanResultUrl + VolleyRequest.toString(error));

                Map<MbEvent.Key, Object> eventAttributes = new HashMap<>();
                eventAttributes.put(MbEvent.Key.acquiredBy, recognitionScore);
                eventAttributes.put(MbEvent.Key.eventDescription, scanResultUrl);
                MbAnalytics.log(MbEvent.Type.ExpScanFailed, false, eventAttributes, scannedImage);

                // Send local broadcast to display the failure:
                Intent intent = new Intent("RENRAVEL_APP_EVENT_SCAN_RESULTS");
                intent.putExtra("MSG_TYPE", "RENRAVEL_APP_EVENT_SCAN_RESULT_FAILUR3");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });
    }

    /**
     * Sends a single replace operation on "sell_price" as a PATCH to "products/<id>". In
     * production builds it returns before logging or sending anything, and the listener is never
     * called.
     */
    public static void changeProductSellPrice(int productId, double newPrice, MbServerListener<String> mbServerListener) {

        // Only allowed outside production:
        if (MbEnvConfig.isProduction()) {
            return;
        }

        MbLog.i(clazz, ".changeProductSellPrice", "start. productId: " + productId + "  ,  newSellPrice: " + newPrice);

        String relativeUrl = "products/" + productId;
        Type jsonType = new TypeToken<String>(){}.getType();

        // For productId 5 and newPrice 12.0 the body map is {op: "replace", path: "sell_price",
        // value: 12.0}, sent to "products/5".
        Map<String, Object> map = new HashMap<>();
        map.put("op", "replace");
        map.put("path", "sell_price");
        map.put("value", newPrice);

        VolleyMgr.send(Request.Method.PATCH, relativeUrl, jsonType, map, mbServerListener);
    }

    /**
     * Looks up the consumer's country from an IP address through an external HTTP service rather
     * than the SDK backend, so the full URL is built here; the IP is appended unencoded.
     */
    public static void loadLocationByIp(String consumerIp, MbServerListener<String> listener){
        MbLog.i(clazz, "loadLocationByIp", "start. ip: " + consumerIp);
        String fullUrl = "http://api.konvert.me/ip-country/" + consumerIp;
        Type jsonType = new TypeToken<String>(){}.getType();
        // sendRaw is given the absolute URL and a null params argument; the body reaches the
        // listener as a String.
        VolleyMgr.sendRaw(Request.Method.GET, fullUrl, jsonType, null, listener);
    }

    /**
     * Posts the event's own RequestParams to the server base plus "events" through the shared
     * async client. The URL is plain concatenation, so the configured base must already end with
     * its path separator. The listener is dereferenced without a null check, so callers must pass
     * one.
     */
    public static void logEvent(final MbEvent mbEvent, final MbServerListener<JSONObject> listener){
        RequestParams params = mbEvent.requestParams();
        String serverUrl = MbEnvConfig.getServerUrl();
        String absoluteUrl = serverUrl + "events";
        MbLog.i(clazz, "logEvent", "mbEvent: " + mbEvent + "  ,  params: " + params);

        // The handler covers the possible body shapes. Only a JSON object success reaches
        // listener.onResponse; array or text successes are only logged. Every failure variant
        // calls onErrorResponse with null, so the listener never sees the status code.
        asyncHttpClient.post(absoluteUrl, params, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                MbLog.i(clazz, "logEvent", "response = " + response);
                listener.onResponse(response);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                MbLog.e(clazz, "logEvent", "Received success but with JSONArray. response = " + response + " , mbEvent: " + mbEvent);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                MbLog.e(clazz, "logEvent", "Received success but with String. response = " + response + " , mbEvent: " + mbEvent);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                MbLog.e(clazz, "logEvent", "Failure on sending mbEvent: " + mbEvent + "  ,  statusCode: " + statusCode + "  ,  responseString: " + responseString, throwable);
                listener.onErrorResponse(null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                MbLog.e(clazz, "logEvent", "Failure on sending mbEvent: " + mbEvent + "  ,  statusCode: " + statusCode + "  ,  errorResponse: " + errorResponse, throwable);
                listener.onErrorResponse(null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                MbLog.e(clazz, "logEvent", "Failure on sending mbEvent: " + mbEvent + "  ,  statusCode: " + statusCode + "  ,  errorResponse: " + errorResponse, throwable);
                listener.onErrorResponse(null);
            }
        });
    }

    /**
     * Sends a micture as a multipart POST to "mictures". The text fields come from the Micture,
     * the gallery flag comes from the caller, and fixed app fields plus the app instance
     * identifier are added. The image part is optional, and listener may be null here because
     * every callback checks it.
     */
    public static void uploadMicture(final Micture micture, final boolean isMictureFromGallery, final MbServerListener<JSONObject> listener){

        MbLog.i(clazz, "uploadMicture", "micture: " + micture + " , isMictureFromGallery: " + isMictureFromGallery);

        RequestParams params = new RequestParams();
        params.put("consumerDescription", micture.getDescription());
        params.put("consumerEmail", micture.getEmail());
        params.put("nickname", micture.getNickname());
        params.put("isFromGallery", isMictureFromGallery);

        // Without an image the request still goes out, carrying only the text fields.
        Bitmap image = micture.getImage();
        if (image != null) {
            MbLog.i(clazz, "uploadMicture", "image: " + ImageUtils.toString(image));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // JPEG at quality 50 on the 0 to 100 scale; the whole compressed image is held in
            // memory and wrapped as a stream so RequestParams can send it as a file part named
            // "event_img.jpg".
            image.compress(Bitmap.CompressFormat.JPEG, 50, baos);
            byte[] b = baos.toByteArray();
            ByteArrayInputStream bais = new ByteArrayInputStream(b);
            params.put("image", bais, "event_img.jpg");
        }

        // The same appClassId, appName and identifier values are added by uploadSnapture, so both
        // uploads identify the app the same way.
        params.put("appClassId", "1");
        params.put("appName", "renravel");
        Renravel renravel = Renravel.getInstance();
        String appInstanceIdentifier = renravel.getAppInstanceIdentifier();
        params.put("identifier", appInstanceIdentifier);

        JsonHttpResponseHandler jsonHttpResponseHandler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                MbLog.i(clazz, "uploadMicture", "response = " + response);
                // As in logEvent, only a JSON object success reaches the listener, and any failure
                // gives onErrorResponse(null); unlike logEvent, a null listener is tolerated.
                if (listener != null) {
                    listener.onResponse(response);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                MbLog.e(clazz, "uploadMicture", "Received success but with JSONArray. response = " + response + " , micture: " + micture);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                MbLog.e(clazz, "uploadMicture", "Received success but with String. response = " + response + " , micture: " + micture);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                MbLog.e(clazz, "uploadMicture", "Failure on sending micture: " + micture + "  ,  statusCode: " + statusCode + "  ,  responseString: " + responseString, throwable);
                if (listener != null) {
                    listener.onErrorResponse(null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                MbLog.e(clazz, "uploadMicture", "Failure on sending micture: " + micture + "  ,  statusCode: " + statusCode + "  ,  errorResponse: " + errorResponse, throwable);
                if (listener != null) {
                    listener.onErrorResponse(null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                MbLog.e(clazz, "uploadMicture", "Failure on sending micture: " + micture + "  ,  statusCode: " + statusCode + "  ,  errorResponse: " + errorResponse, throwable);
                if (listener != null) {
                    listener.onErrorResponse(null);
                }
            }
        };

        // The URL is built only after the params and handler are ready and the post is fired last;
        // the call returns at once and results arrive on the handler.
        String serverUrl = MbEnvConfig.getServerUrl();
        String absoluteUrl = serverUrl + "mictures";

        asyncHttpClient.post(absoluteUrl, params, jsonHttpResponseHandler);
    }

    // Either productId is provided (will do user_update) or not (will create a new one):
    public static void uploadSnapture(final Snapture snapture, Integer productId, final MbServerListener<JSONObject> listener){

        // Builds multipart params from the Snapture's text fields and up to two optional images,
        // then posts to "products" to create one or, when productId is non-null, to its
        // "user_update" path.
        MbLog.i(clazz, "uploadSnapture", "snapture: " + snapture);

        RequestParams params = new RequestParams();
        params.put("title", snapture.getTitle());
        params.put("description", snapture.getDescription());
        params.put("sellPrice", snapture.getPrice());
        params.put("link", snapture.getUrl());
        params.put("consumerEmail", snapture.getEmail());
        params.put("nickname", snapture.getNickname());

        // The recognition image goes under "image_ir" and the display image under "image_display";
        // both use the same JPEG quality of 50 and the same file name, and a null image just drops
        // its part.
        Bitmap irImage = snapture.getIrImage();
        if (irImage != null) {
            MbLog.i(clazz, "uploadSnapture", "irImage: " + ImageUtils.toString(irImage));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            irImage.compress(Bitmap.CompressFormat.JPEG, 50, baos);
            byte[] b = baos.toByteArray();
            ByteArrayInputStream bais = new ByteArrayInputStream(b);
            params.put("image_ir", bais, "event_img.jpg");
        }

        Bitmap displayImage = snapture.getDisplayImage();
        if (displayImage != null) {
            MbLog.i(clazz, "uploadSnapture", "displayImage: " + ImageUtils.toString(displayImage));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            displayImage.compress(Bitmap.CompressFormat.JPEG, 50, baos);
            byte[] b = baos.toByteArray();
            ByteArrayInputStream bais = new ByteArrayInputStream(b);
            params.put("image_display", bais, "event_img.jpg");
        }

        params.put("appClassId", "1");
        params.put("appName", "renravel");
        Renravel renravel = Renravel.getInstance();
        String appInstanceIdentifier = renravel.getAppInstanceIdentifier();
        params.put("identifier", appInstanceIdentifier);

        // Same callback mapping as uploadMicture: a JSON object success goes to onResponse, array
        // or String successes are only logged, and all three failure variants give
        // onErrorResponse(null) when a listener is present.
        JsonHttpResponseHandler jsonHttpResponseHandler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                MbLog.i(clazz, "uploadSnapture", "response = " + response);
                if (listener != null) {
                    listener.onResponse(response);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                MbLog.e(clazz, "uploadSnapture", "Received success but with JSONArray. response = " + response + " , micture: " + snapture);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                MbLog.e(clazz, "uploadSnapture", "Received success but with String. response = " + response + " , micture: " + snapture);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                MbLog.e(clazz, "uploadSnapture", "Failure on sending snapture1: " + snapture + "  ,  statusCode: " + statusCode + "  ,  responseString: " + responseString, throwable);
                if (listener != null) {
                    listener.onErrorResponse(null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                MbLog.e(clazz, "uploadSnapture", "Failure on sending snapture2: " + snapture + "  ,  statusCode: " + statusCode + "  ,  errorResponse: " + errorResponse, throwable);
                if (listener != null) {
                    listener.onErrorResponse(null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                MbLog.e(clazz, "uploadSnapture", "Failure on sending snapture3: " + snapture + "  ,  statusCode: " + statusCode + "  ,  errorResponse: " + errorResponse, throwable);
                if (listener != null) {
                    listener.onErrorResponse(null);
                }
            }
        };

        String serverUrl = MbEnvConfig.getServerUrl();
        String absoluteUrl = serverUrl + "products";

        // For example productId 42 turns base + "products" into base + "products/42/user_update",
        // while null keeps the plain "products" URL; both cases use a POST.
        if (productId != null) {
            absoluteUrl = absoluteUrl + "/" + productId + "/user_update";
        }

        MbLog.i(clazz, "uploadSnapture", "absoluteUrl: " + absoluteUrl);
        asyncHttpClient.post(absoluteUrl, params, jsonHttpResponseHandler);
    }

    /**
     * GET of "products/get_snaptures", decoded as a map from String keys to product lists.
     */
    public static void loadAllSnaptures(MbServerListener<Map<String, List<Product>>> mbServerListener){

        MbLog.i(clazz, "loadAllSnaptures", "start");

        String relativeUrl = "products/get_snaptures";
        Type mapProductsType = new TypeToken<Map<String, List<Product>>>(){}.getType();
        VolleyMgr.send(Request.Method.GET, relativeUrl, mapProductsType, mbServerListener);
    }

    /**
     * DELETE of "products/<id>"; snaptures are deleted through the products path, matching how
     * uploadSnapture creates them.
     */
    public static void deleteSnapture(int snaptureId, MbServerListener<String> mbServerListener){

        MbLog.i(clazz, "deleteSnapture", "start");

        String relativeUrl = "products/" + snaptureId;
        Type jsonType = new TypeToken<String>(){}.getType();
        VolleyMgr.send(Request.Method.DELETE, relativeUrl, jsonType, mbServerListener);
    }

    /**
     * GET of "mictures", decoded into a single AllMicturesMsg wrapper rather than a bare list.
     */
    public static void loadAllMictures(MbServerListener<AllMicturesMsg> mbServerListener){

        MbLog.i(clazz, ".loadAllMictures", "start");

        String relativeUrl = "mictures";
        Type listOfMessagesType = new TypeToken<AllMicturesMsg>(){}.getType();
        VolleyMgr.send(Request.Method.GET, relativeUrl, listOfMessagesType, mbServerListener);
    }

    /**
     * Removal is a POST of {isRemoved: true} to the micture's "user_update" path rather than an
     * HTTP DELETE; markMictureVisited uses the same path with a different flag.
     */
    public static void removeMicture(String mictureGuid, MbServerListener<Map<String, Integer>> mbServerListener){

        MbLog.i(clazz, ".removeMicture", "start");

        Type mapType = new TypeToken<Map<String, Integer>>(){}.getType();
        String relativeUrl = "mictures/" + mictureGuid + "/user_update";

        // Only the one flag is sent, so other fields on the server record are left as they are by
        // this call.
        Map<String, Object> params = new HashMap<>();
        params.put("isRemoved", true);

        VolleyMgr.send(Request.Method.POST, relativeUrl, mapType, params, mbServerListener);
    }

    /**
     * Same request shape as removeMicture, with {isVisited: true} in place of isRemoved; the
     * response is decoded as a string-to-integer map.
     */
    public static void markMictureVisited(String mictureGuid, MbServerListener<Map<String, Integer>> mbServerListener){

        MbLog.i(clazz, ".markMictureVisited", "start");

        Type mapType = new TypeToken<Map<String, Integer>>(){}.getType();
        String relativeUrl = "mictures/" + mictureGuid + "/user_update";

        Map<String, Object> params = new HashMap<>();
        params.put("isVisited", true);

        VolleyMgr.send(Request.Method.POST, relativeUrl, mapType, params, mbServerListener);
    }

    /**
     * GET of "mictures/get_new_mictures_count"; the result arrives as a string-to-integer map that
     * the caller reads the count from.
     */
    public static void loadFoundUnvisitedMicturesCount(MbServerListener<Map<String, Integer>> mbServerListener){

        MbLog.i(clazz, "loadFoundUnvisitedMicturesCount", "start");

        String relativeUrl = "mictures/get_new_mictures_count";
        Type mapType = new TypeToken<Map<String, Integer>>(){}.getType();
        VolleyMgr.send(Request.Method.GET, relativeUrl, mapType, mbServerListener);
    }

    /**
     * Sends the key and secret as the params of a GET to "sdk" and decodes the reply into an
     * SdkResponse for the listener.
     */
    public static void authenticateSdkKeys(String apiKey, String apiSecret, MbServerListener<SdkResponse> mbServerListener) {
        MbLog.i(clazz, "authenticateSdkKeys", "start");
        Map<String, Object> params = new HashMap<>();
        params.put("apiKey", apiKey);
        params.put("apiSecret", apiSecret);
        String relativeUrl = "sdk";
        Type sdkResponseType = new TypeToken<SdkResponse>(){}.getType();
        VolleyMgr.send(Request.Method.GET, relativeUrl, sdkResponseType, params, mbServerListener);
    }
}
