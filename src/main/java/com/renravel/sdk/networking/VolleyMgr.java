package com.renravel.sdk.networking;

import android.content.Context;
import android.os.Build;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.renravel.sdk.common.Renravel;
import com.renravel.sdk.core.LocationMgr;
import com.renravel.sdk.core.MbEnvConfig;
import com.renravel.sdk.core.MbLog;
import com.renravel.sdk.core.RenravelLib;
import com.renravel.sdk.core.RenravelSdk;
import com.renravel.sdk.utils.Devices;
import com.renravel.sdk.utils.MbGeneralUtils;
import com.renravel.sdk.utils.MbTimeUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * This class holds the Volley's request queue and manages it.
 */
public class VolleyMgr {

    private static final Class<?> clazz = VolleyMgr.class;


    /* Members */

    private static com.android.volley.RequestQueue queue;


    /**
     * Send a request to the server with default params.
     *
     * @param httpMethod        {@link Request.Method#POST} / {@link Request.Method#GET} / {@link Request.Method#PUT} / etc.
     * @param relativeUrl       the URL for the request.
     * @param responseType      the type of what we expect to get back (from Gson).
     * @param mbServerListener  the listener to send the result to.
     */
    public static void send(int httpMethod, String relativeUrl, Type responseType, MbServerListener<?> mbServerListener) {
        send(httpMethod, relativeUrl, responseType, null, mbServerListener);
    }

    /**
     * Send a request to the server with default params.
     *
     * @param httpMethod        {@link Request.Method#POST} / {@link Request.Method#GET} / {@link Request.Method#PUT} / etc.
     * @param absoluteUrl       the full URL for the request.
     * @param responseType      the type of what we expect to get back (from Gson).
     * @param mbServerListener  the listener to send the result to.
     */
    public static void sendWithAbsoluteUrl(int httpMethod, String absoluteUrl, Type responseType, MbServerListener<?> mbServerListener) {
        send(httpMethod, absoluteUrl, false, responseType, null, mbServerListener);
    }

    /**
     * Send a request to the server with extra params.
     *
     * @param httpMethod        {@link Request.Method#POST} / {@link Request.Method#GET} / {@link Request.Method#PUT} / etc.
     * @param relativeUrl       the URL for the request.
     * @param extraParams       extra params to add to default params.
     * @param responseType      the type of what we expect to get back (from Gson).
     * @param mbServerListener  the listener to send the result to.
     */
    public static void send(int httpMethod, String relativeUrl, Type responseType, Map<String, Object> extraParams, MbServerListener<?> mbServerListener) {
        send(httpMethod, relativeUrl, true, responseType, extraParams, mbServerListener);
    }

    /**
     * Send a request to the server.
     *
     * @param httpMethod        {@link Request.Method#POST} / {@link Request.Method#GET} / {@link Request.Method#PUT} / etc.
     * @param url               the URL for the request.
     * @param isRelativeUrl     true means we should build the url automatically.
     * @param responseType      the type of what we expect to get back from the server (from Gson).
     * @param extraParams       extra params to add to default params.
     * @param mbServerListener  the listener to send the result to.
     */
    private static void send(int httpMethod, String url, boolean isRelativeUrl, Type responseType, Map<String, Object> extraParams, MbServerListener<?> mbServerListener) {
        boolean sdkKeysAuthenticated = RenravelSdk.isSdkKeysAuthenticated(); // sdk keys were already authenticated ?
        if(!sdkKeysAuthenticated &&  !url.equals("sdk")) {
            MbLog.e(clazz, "send", "sdkKeysAuthenticated is false. url: " + url);
            return;
        }
        Map<String, Object> params = buildApiParams(httpMethod);
        if( extraParams!=null ) {
            params.putAll(extraParams);
        }
        String absoluteUrl = url;
        if( isRelativeUrl ) {
            absoluteUrl = buildAbsoluteUrl(httpMethod,url, params); // convert relative url to absolute url
        }
        VolleyRequest<?> vr = new VolleyRequest(httpMethod, absoluteUrl, responseType, params, mbServerListener);
        reallySend(vr);
    }

    /**
     * Send a raw request to the server - only the given data will be sent.
     *
     * @param httpMethod        {@link Request.Method#POST} / {@link Request.Method#GET} / {@link Request.Method#PUT} / etc.
     * @param absoluteUrl       the full URL for the request.
     * @param responseType      the type of what we expect to get back from the server (from Gson).
     * @param extraParams       data to send to the server.
     * @param mbServerListener  the listener to send the result to.
     */
    public static void sendRaw(int httpMethod, String absoluteUrl, Type responseType, Map<String, Object> extraParams, MbServerListener<?> mbServerListener) {
        boolean sdkKeysAuthenticated = RenravelSdk.isSdkKeysAuthenticated(); // keys were authenticated ?
        if(!sdkKeysAuthenticated) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        if( extraParams!=null ) {
            params.putAll(extraParams);
        }
        VolleyRequest<?> vr = new VolleyRequest(httpMethod, absoluteUrl, responseType, params, mbServerListener);
        reallySend(vr);
    }

    /**
     * Convert relative url to absolute url, with the right base and params.
     *
     * @param httpMethod {@link Request.Method#POST} / {@link Request.Method#GET} / {@link Request.Method#PUT} / etc.
     * @param relativeUrl   the URL for the request
     * @param params        request's params - both general API params and additional provided params.
     * @return a full URL for the given URI.
     */
    private static String buildAbsoluteUrl(int httpMethod, String relativeUrl, Map<String, Object> params) {
        String paramsStr = "";
        // for methods other than POST & PUT, we add the params to the end of the url
        if( params!=null  &&  (httpMethod!=Request.Method.POST && httpMethod!=Request.Method.PUT) ) {
            paramsStr = buildParamsForHttpGet(params);
        }
        String host = MbEnvConfig.getServerUrl();
        String result = host + relativeUrl + paramsStr;
        return result;
    }

    /**
     * @return params as HTTP GET string: "?key1=value1&key2=value2&..."
     * @param params    request's params.
     */
    private static String buildParamsForHttpGet(Map<String, Object> params) {
        String result = "?"; // start the params section
        Set<String> keys = params.keySet();
        for( String key : keys ) {
            Object value = params.get(key);
            result += key + "=" + value + "&";
        }
        result = result.substring(0, result.length() - 1); // remove the last sign ('&', or '?' when there are no params)
        return result;
    }


    /* General API params */

    /**
     * General API params of all API requests. For example: client, language, location, etc.
     *
     * @param httpMethod {@link Request.Method#POST} / {@link Request.Method#GET} / {@link Request.Method#PUT} / etc.
     *
     * @return params
     */
    public static Map<String, Object> buildApiParams(int httpMethod) {
        Renravel renravel = Renravel.getInstance();
        Map<String, Object> params = new HashMap<>();

        // Identifier
        String appInstanceIdentifier = renravel.getAppInstanceIdentifier();
        params.put("identifier", appInstanceIdentifier);

        // app class id & app name
        params.put("appClassId", "1");
        params.put("appName", "renravel");

        // general info
        {
            // Client
            String buildClientVersion = buildClientVersion();
            addApiParam(params, "client", buildClientVersion, httpMethod);

            // language
            String languageStr = MbGeneralUtils.getLocaleLanguageCode();
            addApiParam(params, "language", languageStr, httpMethod);

            // app version
            String appVersion = renravel.getAppVersion();
            addApiParam(params, "appVersion", appVersion, httpMethod);

            // is Renravel internal user ?
            addApiParam(params, "isMbInternalUser", Renravel.getIsMbInternalUser(), httpMethod);
        }

        // location
        Double latitude  = LocationMgr.getLatitude();
        Double longitude = LocationMgr.getLongitude();
        MbLog.i(clazz, "buildApiParams", "latitude: " + latitude + "  ,  longitude: " + longitude);
        if( latitude!=null  &&  longitude!=null ) {
            String latitudeStr = LocationMgr.getLatitudeStr();
            addApiParam(params, "lat", latitudeStr, httpMethod);

            String longitudeStr = LocationMgr.getLongitudeStr();
            addApiParam(params, "lng", longitudeStr, httpMethod);
        }

        // device date & time
        {
            String currentTimeFormattedForServer = MbTimeUtils.getCurrentTimeFormattedForServer();
            addApiParam(params, "deviceDateTime", currentTimeFormattedForServer, httpMethod);
        }

        // time zone
        {
            String timeZone = TimeZone.getDefault().getID();
            addApiParam(params, "timeZone", timeZone, httpMethod);
        }

        MbLog.i(clazz, "buildApiParams", "apiParams: " + params);
        return params;
    }


    /**
     * - Add valid param. This guaranties that we'll not add null or empty`param.
     * - The value is URL-encoded as UTF-8; for POST, several signs are decoded back.
     *
     * @param params        the destination params collection.
     * @param key           param's name.
     * @param value         param's value.
     * @param httpMethod {@link Request.Method#POST} / {@link Request.Method#GET} / {@link Request.Method#PUT} / etc.
     */
    private static void addApiParam(Map<String, Object> params, String key, int value, int httpMethod) {
        String strValue = String.valueOf(value);
        addApiParam(params, key, strValue, httpMethod);
    }

    /**
     * - Add valid param. This guaranties that we'll not add null or empty`param.
     * - The value is URL-encoded as UTF-8; for POST, several signs are decoded back.
     *
     * @param params        the destination params collection.
     * @param key           param's name.
     * @param value         param's value.
     * @param httpMethod {@link Request.Method#POST} / {@link Request.Method#GET} / {@link Request.Method#PUT} / etc.
     */
    private static void addApiParam(Map<String, Object> params, String key, String value, int httpMethod) {
        // allow only non-null & non-empty value
        if(value!=null && !value.isEmpty()) {
            try {
                String valueInUtf8 = URLEncoder.encode(value, "UTF-8");
                // for POST, several encoded signs are restored to their plain form
                if( httpMethod==Request.Method.POST ) {
                    valueInUtf8 = valueInUtf8.replaceAll("%2F", "/").replaceAll("%28", "(").replaceAll("%29", ")").replaceAll("%3A", ":").replaceAll("\\+", " ");
                }
                params.put(key, valueInUtf8);

            } catch (UnsupportedEncodingException e) {
                MbLog.e(clazz, "addApiParam", "Exception while encoding. ", e);
            }
        }
    }

    // build Client version: android - <device name> - SDK: <sdk int> (<release>)
    private static String buildClientVersion(){
        String result = "android - " + Devices.getDeviceName() + " - SDK: " + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")";
        return result;
    }


    /* Volley actions */

    private static synchronized void reallySend(Request request) {
        MbLog.i(clazz, "reallySend", "VolleyRequest: " + request);
        if(queue==null) {
            initQueue();
        }
        queue.add(request);
    }

    public static synchronized void initQueue() {
        Context context = RenravelLib.getContext();
        queue = Volley.newRequestQueue(context);
    }

    public static void cancelAllRequests() {
        MbLog.i(clazz, "cancelAllRequests", "Canceling all requests !!!");
        if(queue==null) {
            return; // no queue yet - nothing to cancel
        }
        queue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }

    /**
     * Accepts all certificates and host names for every HTTPS connection of the process.
     * Not called: the queue keeps the platform's certificate and host name checks.
     */
    private static void supportAllCertificatesIfNotProduction() {
        boolean isProduction = MbEnvConfig.isProduction();
        if( !isProduction ) {
            try {
                // Create a trust manager that does not validate certificate chains
                TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
                    @Override
                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        java.security.cert.X509Certificate[] myTrustedAnchors = new java.security.cert.X509Certificate[0];
                        return myTrustedAnchors;
                    }

                    @Override
                    public void checkClientTrusted(X509Certificate[] certs, String authType) {}

                    @Override
                    public void checkServerTrusted(X509Certificate[] certs, String authType) {}
                }};

                SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, trustAllCerts, new SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

                // support all host names
                HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String arg0, SSLSession arg1) {
                        if (arg1 != null) {
                            MbLog.i(clazz, "supportAllCertificatesIfNotProduction:verify", "arg0: " + arg0 + "  ,  arg1.getProtocol(): " + arg1.getProtocol());
                            MbLog.i(clazz, "supportAllCertificatesIfNotProduction:verify", "arg0: " + arg0 + "  ,  arg1.getPeerHost(): " + arg1.getPeerHost());
                            MbLog.i(clazz, "supportAllCertificatesIfNotProduction:verify", "arg0: " + arg0 + "  ,  arg1.getCipherSuite(): " + arg1.getCipherSuite());
                        } else {
                            MbLog.i(clazz, "supportAllCertificatesIfNotProduction:verify", "arg0: " + arg0 + "  ,  arg1: null");
                        }
                        return true;
                    }
                });


            } catch (Exception e) {
                MbLog.e(clazz, "supportAllCertificatesIfNotProduction", "An error occurred. ", e);
            }
        }
    }

}
