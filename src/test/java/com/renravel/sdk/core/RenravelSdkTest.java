/*
 * Covers the SDK key check and what follows from it. A refused check is logged under the tag
 * Renravel and reported to startMb's fail callback. It leaves isSdkKeysAuthenticated false, so the
 * gate in VolleyMgr keeps dropping requests other than the key check, while the app still shows
 * its main screen. The last test checks the identity, client and location params that
 * buildApiParams adds, URL-encoded for GET and plain for POST.
 */
package com.renravel.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.renravel.sdk.R;
import com.renravel.sdk.TestSupport;
import com.renravel.sdk.common.Mobiliback;
import com.renravel.sdk.common.Renravel;
import com.renravel.sdk.model.ConsumerDataMgr;
import com.renravel.sdk.networking.MbServerListener;
import com.renravel.sdk.networking.VolleyMgr;
import com.renravel.sdk.screens.initiation.MainActivity;
import com.renravel.sdk.screens.splashandtour.SplashActivity;
import com.renravel.sdk.screens.splashandtour.TourActivity;
import com.renravel.sdk.utils.SharedPrefsUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer;

/** The SDK key check, the gate it keeps in VolleyMgr, and the params every request carries. */
@RunWith(RobolectricTestRunner.class)
public class RenravelSdkTest {
    /**
     * Collects responses and errors in arrival order; CopyOnWriteArrayList lets waitFor read the
     * list while callbacks add to it.
     */
    private final List<Object> answers = new CopyOnWriteArrayList<>();
    /**
     * Records either outcome in answers, so the size shows how many calls were answered at all.
     */
    private final MbServerListener<Object> recorder = new MbServerListener<Object>() {
        public void onResponse(Object response) {
            answers.add(response);
        }

        public void onErrorResponse(VolleyError error) {
            answers.add(error);
        }
    };

    @After
    public void tearDown() {
        MbEnvConfig.configEnv(TestSupport.server().url());
    }

    @Test
    public void refusedKeyCheckIsLoggedTheGateStaysShutAndTheAppGoesOn() {
        TestSupport.grantPermissions();
        // Marks the tour as shown so the splash screen goes on to MainActivity.
        SharedPrefsUtils.put(TourActivity.TOUR_SHOWN_KEY, true);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = TestSupport.startNext(Robolectric.buildActivity(SplashActivity.class, launcher).setup().get());

        TestSupport.waitFor(() -> ShadowLog.getLogsForTag("Renravel").stream().anyMatch(item -> item.type == Log.ERROR
                && item.msg.equals("ERROR USING RENRAVEL SDK. Please Contact Renravel. sdkResponse: SdkResponse{success=false}")));
        // Two more seconds give any late answer time to arrive; afterwards the gate is still shut,
        // no consumer was loaded and the main button is still on screen.
        TestSupport.idleFor(2000);
        assertFalse(RenravelSdk.isSdkKeysAuthenticated());
        assertFalse(ConsumerDataMgr.isConsumerWasLoaded());
        assertTrue(main.findViewById(R.id.mbuy_main_button).isShown());
    }

    @Test
    public void startMbReportsTheRefusalAndAnUnreachableServerToItsFailCallback() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RenravelSdk.init(host.getApplicationContext(), "host-public-key", "host-secret-key", TestSupport.server().url());
        RenravelSdk.startMb(host, answers::add);
        TestSupport.waitFor(() -> answers.size() == 1);
        // The refusal arrives as an Exception whose message ends with the SdkResponse text.
        assertTrue(((Exception) answers.get(0)).getMessage().endsWith("sdkResponse: SdkResponse{success=false}"));

        // Port 0 takes a free port; stopping the server at once leaves a URL that nothing answers
        // on.
        StandInServer gone = StandInServer.start(0);
        gone.stop();
        RenravelSdk.init(host.getApplicationContext(), "host-public-key", "host-secret-key", gone.url());
        RenravelSdk.startMb(host, answers::add);
        TestSupport.waitFor(() -> answers.size() == 2);
        // An unreachable server gives a message starting with the error prefix, and the keys stay
        // unauthenticated.
        assertTrue(((Exception) answers.get(1)).getMessage().startsWith("ERROR USING RENRAVEL SDK: "));
        assertFalse(RenravelSdk.isSdkKeysAuthenticated());
    }

    @Test
    public void gateDropsEveryCallButTheKeyCheckUntilTheKeysAreAuthenticated() throws Exception {
        // The first two calls hit the shut gate and are dropped; only authenticateSdkKeys gets an
        // answer.
        Mobiliback.loadConsumerDetails((MbServerListener) recorder);
        VolleyMgr.sendRaw(Request.Method.GET, TestSupport.server().url() + "consumer", String.class, null, recorder);
        Mobiliback.authenticateSdkKeys("public", "secret", (MbServerListener) recorder);
        TestSupport.waitFor(() -> answers.size() == 1);
        // Sleeping and idling give any dropped call time to answer before the count is checked
        // again.
        Thread.sleep(500);
        TestSupport.idleFor(100);
        assertEquals(1, answers.size());

        SharedPrefsUtils.put("SDK_KEYS_AUTHENTICATED_KEY", true); // what a successful check leaves
        // With the flag set, the same consumer request passes the gate and returns the consumer
        // JSON.
        Mobiliback.loadConsumerDetails((MbServerListener) recorder);
        TestSupport.waitFor(() -> answers.size() == 2);
        assertTrue(((String) answers.get(1)).contains("creditAmount"));
    }

    @Test
    public void apiParamsCarryIdentityAndLocationOnlyWhenKnownEncodedPerMethod() {
        // With no location known, the GET params hold identifier, appName and client but no lat or
        // lng.
        Map<String, Object> get = VolleyMgr.buildApiParams(Request.Method.GET);
        assertEquals(Renravel.getInstance().getAppInstanceIdentifier(), get.get("identifier"));
        assertEquals("renravel", get.get("appName"));
        assertFalse(get.containsKey("lat") || get.containsKey("lng"));
        // For GET the client value is form-encoded: spaces as plus signs, the colon as %3A and the
        // parenthesis as %28.
        assertTrue(((String) get.get("client")).contains("+-+SDK%3A+35+%28"));

        LocationMgr.setMockedLat(40.5);
        LocationMgr.setMockedLongi(-73.25);
        // Mocked coordinates appear as strings, and for POST the client value stays unencoded.
        Map<String, Object> post = VolleyMgr.buildApiParams(Request.Method.POST);
        assertEquals("40.5", post.get("lat"));
        assertEquals("-73.25", post.get("lng"));
        assertTrue(((String) post.get("client")).contains(" - SDK: 35 ("));
        // Clears the mocks so later tests see no location.
        LocationMgr.setMockedLat(null);
        LocationMgr.setMockedLongi(null);
    }
}
