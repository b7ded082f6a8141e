/*
 * Robolectric tests of the location the app reports to the server. A fix simulated through the
 * platform LocationManager is taken up by LocationMgr and sent with later events. Launcher extras
 * can switch the server URL and set a fixed location. With no location, the coordinate strings are
 * null. There is no setUp, so launcher() grants permissions on each call, and the second test
 * restores the static server URL and mocked coordinates in finally, so later tests start from the
 * usual state.
 */
package com.renravel.sdk.screens.splashandtour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.google.gson.JsonObject;
import com.renravel.sdk.TestSupport;
import com.renravel.sdk.core.LocationMgr;
import com.renravel.sdk.core.MbEnvConfig;
import com.renravel.sdk.core.appconfig.AppConfig;
import com.renravel.sdk.utils.SharedPrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SplashLocationTest {

    private static Intent launcher() {
        TestSupport.grantPermissions();
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    private static boolean sentFrom(List<JsonObject> events, String name, String lat, String lng) {
        // Events without lat are skipped before lat and lng are read, and coordinates are compared
        // as strings, for example "32.08".
        return events.stream().anyMatch(e -> name.equals(e.get("name").getAsString())
                && e.has("lat") && lat.equals(e.get("lat").getAsString()) && lng.equals(e.get("lng").getAsString()));
    }

    @Test
    public void aFixFromThePlatformGoesWithTheNextRequests() {
        SharedPrefsUtils.put(TourActivity.TOUR_SHOWN_KEY, true);
        LocationManager platform = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Both providers are enabled before the splash is built.
        shadowOf(platform).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(platform).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(32.08);
        fix.setLongitude(34.78);
        fix.setAccuracy(20);
        // The fix is stamped with the current elapsed-realtime clock, so it is not older than the
        // moment it is delivered.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(platform).simulateLocation(fix);
        // Delivers the fix, after which LocationMgr reports latitude 32.08 exactly.
        TestSupport.idleFor(0);
        assertEquals(32.08, LocationMgr.getLatitude(), 0);

        TestSupport.startNext(splash); // the main screen logs ExpInitiationPage on resume
        // The coordinates must reach the server on an event sent after the fix.
        TestSupport.waitFor(() -> sentFrom(TestSupport.server().events(), "ExpInitiationPage", "32.08", "34.78"));
    }

    @Test
    public void serverHostAndGpsLocationExtrasPointTheAppAndPlaceIt() throws Exception {
        // A second server, separate from the one TestSupport uses.
        StandInServer other = StandInServer.start(0);
        try {
            // serverHost points the app at the other server, and gpsLocation gives the latitude
            // and longitude separated by a colon.
            Intent launcher = launcher().putExtra("serverHost", other.url()).putExtra("gpsLocation", "40.75:-73.99");
            Robolectric.buildActivity(SplashActivity.class, launcher).setup();
            assertEquals(other.url(), MbEnvConfig.getServerUrl());
            // The policy URLs are rebuilt from the new server URL.
            assertEquals(other.url() + "policies/privacy", AppConfig.policiesUrls.get("mbuy_url_privacy_policy"));
            // UserOpenApp must reach the other server carrying the mocked coordinates.
            TestSupport.waitFor(() -> sentFrom(other.events(), "UserOpenApp", "40.75", "-73.99"));
        } finally {
            other.stop();
            // Points the app back at the usual server and clears the mocked coordinates.
            MbEnvConfig.configEnv(TestSupport.server().url());
            LocationMgr.setMockedLat(null);
            LocationMgr.setMockedLongi(null);
        }
    }

    @Test
    public void withNoLocationYetTheCoordinateTextsAreNull() {
        // With the location cleared, both string getters return null.
        LocationMgr.setLocation(null);
        assertNull(LocationMgr.getLatitudeStr());
        assertNull(LocationMgr.getLongitudeStr());
    }
}
