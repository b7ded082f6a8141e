package com.renravel.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.renravel.sdk.model.ConsumerDataMgr;
import com.renravel.sdk.thirdparties.CraftarMgr;
import com.renravel.sdk.utils.SharedPrefsUtils;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import standin.StandInServer;

/**
 * Test helpers: the stand-in server for the whole run, the permissions a user accepts, time passing on the main
 * looper, and the state a successful SDK key check leaves (the check itself always refuses).
 */
public final class TestSupport {
    public static final String[] PERMISSIONS = {Manifest.permission.INTERNET, Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.VIBRATE, Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.RECEIVE_BOOT_COMPLETED,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static StandInServer server;

    static {
        server();
    }

    private TestSupport() {
    }

    public static synchronized StandInServer server() {
        if (server == null) {
            try {
                server = StandInServer.start(0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("renravel.serverUrl", server.url());
        }
        return server;
    }

    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    /** Lets time pass on the main looper, as a device would. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("condition not met in time");
                }
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** What RenravelSdk.initRenravel sets after a successful key check, which the stand-in never gives. */
    public static void behindKeyCheck() {
        CraftarMgr.getInstance().saveTokens(StandInServer.COLLECTION_TOKEN, StandInServer.COLLECTION_TOKEN);
        CraftarMgr.getInstance().initCraftar();
        SharedPrefsUtils.put("SDK_KEYS_AUTHENTICATED_KEY", true);
        ConsumerDataMgr.init();
    }

    /** Starts the activity that the given one asked for, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startNext(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError("no activity was started by " + from);
        }
        try {
            Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The last event of that name the app sent to the stand-in, or null. */
    public static JsonObject event(String name) {
        JsonObject result = null;
        synchronized (server) {
            for (JsonObject event : server.events()) {
                if (name.equals(event.get("name").getAsString())) {
                    result = event;
                }
            }
        }
        return result;
    }

    /** A local server, started, that answers every request with 200 and the body that answer gives then. */
    public static HttpServer answering(Supplier<String> answer) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = answer.get().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
