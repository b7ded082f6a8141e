/*
 * Turns each call into an MbEvent and funnels it into log(MbEvent). That method writes the event
 * to the local log and, when the event's type has shouldSend set, passes it to
 * Mobiliback.logEvent. One static listener handles every answer by only logging the response or
 * the error, so a failed send is never retried. The overloads differ only in the attributes or
 * image they attach before that single call. initFacebookEventsLogger fills a separate static
 * logger and needs RenravelLib's context.
 */
package com.renravel.sdk.core;

import android.graphics.Bitmap;

import com.android.volley.VolleyError;
import com.facebook.appevents.AppEventsLogger;
import com.renravel.sdk.common.Mobiliback;
import com.renravel.sdk.networking.MbServerListener;

import org.json.JSONObject;

import java.util.Map;

/**
 * Builds analytics events and posts those whose type has shouldSend to the server's "events".
 * Works from any thread, also before init, as long as RenravelLib has a context.
 */
public final class MbAnalytics {
    private static final Class<?> clazz = MbAnalytics.class;

    /**
     * Stays null until initFacebookEventsLogger runs.
     */
    private static AppEventsLogger facebookEventsLogger = null;

    /**
     * Shared by all sends; Mobiliback.logEvent calls it without a null check.
     */
    private static final MbServerListener<JSONObject> eventsListener = new MbServerListener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            MbLog.i(clazz, "onResponse", "response: " + response);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            MbLog.w(clazz, "onErrorResponse", "Event was not sent. error: " + error);
        }
    };

    /**
     * Only writes a log line and sets up no state, so log works whether or not this ran.
     */
    public static void init() {
        MbLog.i(clazz, "init", "start");
    }

    /**
     * Must run after FacebookSdk.sdkInitialize.
     */
    public static void initFacebookEventsLogger() {
        facebookEventsLogger = AppEventsLogger.newLogger(RenravelLib.getContext());
    }

    public static void log(MbEvent.Type type, boolean shouldFillFromOrder) {
        log(new MbEvent(type, shouldFillFromOrder));
    }

    /**
     * The bitmap is attached by reference and not copied or scaled here.
     */
    public static void log(MbEvent.Type type, boolean shouldFillFromOrder, Bitmap image) {
        MbEvent event = new MbEvent(type, shouldFillFromOrder);
        event.image = image;
        log(event);
    }

    public static void log(MbEvent.Type type, boolean shouldFillFromOrder, MbEvent.Key key, String value) {
        MbEvent event = new MbEvent(type, shouldFillFromOrder);
        event.addAttribute(key, value);
        log(event);
    }

    public static void log(MbEvent.Type type, boolean shouldFillFromOrder, MbEvent.Key key, int value) {
        MbEvent event = new MbEvent(type, shouldFillFromOrder);
        event.addAttribute(key, value);
        log(event);
    }

    /**
     * Both attributes go through addAttribute in order, so a repeated key resolves the way
     * addAttribute handles duplicates.
     */
    public static void log(MbEvent.Type type, boolean shouldFillFromOrder, MbEvent.Key key1, String value1, MbEvent.Key key2, String value2) {
        MbEvent event = new MbEvent(type, shouldFillFromOrder);
        event.addAttribute(key1, value1);
        event.addAttribute(key2, value2);
        log(event);
    }

    /**
     * Each entry is copied through addAttribute in the map's own iteration order. A null map
     * throws before anything is logged.
     */
    public static void log(MbEvent.Type type, boolean shouldFillFromOrder, Map<MbEvent.Key, Object> attributes, Bitmap image) {
        MbEvent event = new MbEvent(type, shouldFillFromOrder);
        for (Map.Entry<MbEvent.Key, Object> attribute : attributes.entrySet()) {
            event.addAttribute(attribute.getKey(), attribute.getValue());
        }
        event.image = image;
        log(event);
    }

    /**
     * Types whose shouldSend is false are only logged locally.
     */
    public static void log(MbEvent event) {
        MbLog.i(clazz, "log", "event: " + event);
        // The event is logged locally first, so events that are not sent still appear in the local
        // log.
        if (event.type.shouldSend) {
            Mobiliback.logEvent(event, eventsListener);
        }
    }
}
