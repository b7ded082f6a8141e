package com.renravel.sdk.networking;

import com.android.volley.Response;

/**
 * Our listener for server responses.
 * It always implements ErrorListener as well as Listener.
 *
 * @param <T> response type.
 */
public interface MbServerListener<T> extends Response.Listener<T>, Response.ErrorListener {

}
