/*
 * Shares one Gson instance that writes HTML characters such as < and > into JSON unescaped.
 */
package com.renravel.sdk.networking;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Customize Gson in the app.
 */
public final class MbGson {

    public static final Gson gson = new GsonBuilder()
            .disableHtmlEscaping()
            .create();

}
