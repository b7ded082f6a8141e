package com.renravel.sdk.networking;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.renravel.sdk.common.Renravel;
import com.renravel.sdk.core.MbLog;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Json request to transfer data to the server & get some answer back.
 * In the parsing we get a String json, convert it to a POJO, and return it back to the listener.
 *
 * @param <T> the type of the parsed response.
 */
public class VolleyRequest<T> extends Request<T> {

    private static final Class<?> clazz = VolleyRequest.class;


    /* Members */

    private Type responseType = null;
    private Map<String, Object> params; // params to send to the server
    private Response.Listener<T> listener;

    private Map<String, String> headers;


    /**
     * Constructor.
     *
     * @param httpMethod        {@link Request.Method#POST} / {@link Request.Method#GET} / {@link Request.Method#PUT} / etc.
     * @param url               the URL for the request
     * @param responseType      the type of object to parse the server response to
     * @param params            the param defining this request
     * @param mbServerListener  the listener to send the result to
     */
    public VolleyRequest(int httpMethod, String url, Type responseType, Map<String, Object> params, MbServerListener<T> mbServerListener) {
        super(httpMethod, url, mbServerListener);
        this.responseType = responseType;
        this.params = params;
        this.listener = mbServerListener;

        // define identifier header
        String appInstanceIdentifier = Renravel.getInstance().getAppInstanceIdentifier();
        headers = new HashMap<>();
        headers.put("identifier", appInstanceIdentifier);

        // set retry policy with a timeout of 1 hour
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(3600000, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        setRetryPolicy(retryPolicy);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers!=null ? headers : super.getHeaders();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        byte[] bytes = null;
        try {
            String paramsStr = MbGson.gson.toJson(params);
            bytes = paramsStr.getBytes(getParamsEncoding());
        } catch (UnsupportedEncodingException e) {
            MbLog.e(clazz, "getBody", "Exceptionn: ", e);
        }
        return bytes;
    }

    @Override
    public String getBodyContentType() {
        return "application/json";
    }

    @Override
    protected void deliverResponse(T response) {
        if(listener!=null) {
            listener.onResponse(response);
        } else {
            MbLog.i(clazz, "deliverResponse", "no Listener was set. Response is: " + response);
        }
    }

    /**
     * Parse the server response into the POJO object.
     * It is called in a worker thread.
     *
     * @param response the data from the server.
     * @return the parsed data, or ParseError.
     */
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        String responseStr = buildResponseStr(response);
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            MbLog.i(clazz, "parseNetworkResponse", "json: " + json + "  ,  networkResponse: " + responseStr);
            Object result;
            if( responseType.toString().equals("class java.lang.String") ) {
                result =json;
            } else {
                result = MbGson.gson.fromJson(json, responseType);
            }
            Response<T> parsedResponse = Response.success((T)result, HttpHeaderParser.parseCacheHeaders(response));
            MbLog.i(clazz, "parseNetworkResponse", "result: " + result);
            return parsedResponse;

        } catch (Exception e) {
            MbLog.e(clazz, "parseNetworkResponse", "Exception occurred. this request: " + this + "  ,  networkResponse: " + responseStr, e);
            return Response.error(new ParseError(e));
        }
    }


    /* String representation */

    public static String toString(VolleyError volleyError) {
        String networkResponseStr = null;
        if( volleyError!=null ) {
            networkResponseStr = buildResponseStr(volleyError.networkResponse);
        }
        String result = "  .  VolleyError: " + volleyError + "  ,  networkResponse: " + networkResponseStr;
        return result;
    }

    private static String buildResponseStr(NetworkResponse networkResponse) {
        String result = "networkResponse is null";
        if( networkResponse!=null ) {
            result = "[statusCode: " + networkResponse.statusCode + "  ,  headers: " + networkResponse.headers + "  ,  notModified: " + networkResponse.notModified + "  ,  networkTimeMs: " + networkResponse.networkTimeMs + "]";
        }
        return result;
    }

    @Override
    public String toString() {
        return "VolleyRequest{" +
                super.toString() +
                ", params=" + params +
                ", responseType=" + responseType +
                ", headers=" + headers +
                '}';
    }
}
