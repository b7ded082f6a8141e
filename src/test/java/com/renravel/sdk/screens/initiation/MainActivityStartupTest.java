/*
 * Checks start-up behaviour of the main screen as reached from SplashActivity: each test launches
 * Splash with a launcher intent, takes the intent it started, destroys the finished Splash and
 * builds MainActivity from that intent. setUp grants permissions and stores the tour as already
 * shown before any start. Tests then look at alerts, views, drawer lock mode or Renravel's shared
 * state; alert counts come from every dialog shown during the test, so a second start in one test
 * adds to the same totals.
 */
package com.renravel.sdk.screens.initiation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renravel.sdk.R;
import com.renravel.sdk.TestSupport;
import com.renravel.sdk.common.Renravel;
import com.renravel.sdk.screens.splashandtour.SplashActivity;
import com.renravel.sdk.screens.splashandtour.TourActivity;
import com.renravel.sdk.utils.SharedPrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;

/** Start-up jobs seen on the main screen: camera permission, upgrade prompt, connectivity, credit. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartupTest {

    @Before
    public void setUp() {
        TestSupport.grantPermissions();
        SharedPrefsUtils.put(TourActivity.TOUR_SHOWN_KEY, true);
    }

    /** A later start, the README's way: Splash, then the main screen it asks for (Splash finished and gone). */
    private static ActivityController<MainActivity> start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        // Takes the intent Splash fired; the isFinishing check confirms Splash closed itself
        // rather than staying under the main screen.
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertTrue(splash.get().isFinishing());
        // Splash is driven through to destroy so that only the main screen is alive, as on a
        // device once Splash finishes.
        splash.pause().stop().destroy();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // Lets work posted during start-up run before the test looks at the screen.
        TestSupport.idleFor(0);
        return main;
    }

    private static long alertsTitled(String title) {
        // Counts all alerts with this exact title shown so far in the test, across every activity
        // started, not just the latest.
        return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof AlertDialog
                && title.equals(shadowOf((AlertDialog) dialog).getTitle().toString())).count();
    }

    @Test
    public void refusedCameraShowsTheAlertThenAsksAgain() {
        MainActivity main = start().get();
        // Permissions were granted in setUp, so the denial is made after start and is only met
        // when the main button is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        main.findViewById(R.id.mbuy_main_button).performClick();
        TestSupport.idleFor(0);

        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Oops", shadowOf(alert).getTitle().toString());
        assertEquals("Snapping needs the camera. Please allow camera access.", shadowOf(alert).getMessage().toString());
        // The neutral button asks again; the last request holds exactly one permission, CAMERA.
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestSupport.idleFor(0);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void theTapToSnapHintShowsOnTheMainScreen() {
        MainActivity main = start().get();
        // Idles two seconds before checking, giving the hint time to be shown.
        TestSupport.idleFor(2000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.mbuy_tap_to_snap).getVisibility());
    }

    @Test
    public void onlyAnAppOlderThanTheLowestSupportedVersionIsAskedToUpgradeOncePerStart() {
        // The app config kept from an earlier start carries the lowest supported version; this app is 39.
        SharedPrefsUtils.put("APP_CONFIGS_KEY", "{\"minSupportedVersion\":39}");
        start();
        // 39 equals the app's version, so it is not older and no prompt appears.
        assertEquals(0, alertsTitled("Upgrade needed"));

        SharedPrefsUtils.put("APP_CONFIGS_KEY", "{\"minSupportedVersion\":40}");
        ActivityController<MainActivity> main = start();
        // With 40 the app is older than the lowest supported version, so this start shows exactly
        // one prompt.
        assertEquals(1, alertsTitled("Upgrade needed"));
        TestSupport.waitFor(() -> TestSupport.event("ExpUpgradeDialogAppeared") != null);
        // Pausing and resuming the same activity must not prompt again; the count stays at 1 after
        // the event that marks the prompt as shown.
        main.pause().resume();
        TestSupport.idleFor(0);
        assertEquals(1, alertsTitled("Upgrade needed"));
    }

    @Test
    public void offlineShowsTheAlertOncePerOutageAndLocksTheDrawer() {
        MainActivity main = start().get();
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A disconnected Wi-Fi state; the connected one was read just above so it can be set back
        // later.
        NetworkInfo offline = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        DrawerLayout drawer = main.findViewById(R.id.mbuy_drawer_layout);

        // Offline, offline, online, offline: the repeated offline adds no second alert, going
        // online unlocks the drawer, and the new outage alerts again, two alerts in total.
        for (NetworkInfo state : new NetworkInfo[]{offline, offline, online, offline}) {
            shadowOf(connectivity).setActiveNetworkInfo(state);
            // The broadcast makes the screen act on the active network state set just above.
            main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            TestSupport.idleFor(0);
            if (state == online) {
                assertEquals(1, alertsTitled("Bummer"));
                assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.LEFT));
            } else {
                assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.LEFT));
            }
        }
        assertEquals(2, alertsTitled("Bummer"));
    }

    @Test
    public void consumerCreditShowsOnTheMainScreenAndTheBraintreeTokenIsFetched() {
        // An earlier start behind the check made the consumer; the server has since given it credit.
        TestSupport.behindKeyCheck();
        String identifier = Renravel.getInstance().getAppInstanceIdentifier();
        // The consumer must exist on the server before credit can be added; the property changes
        // what later requests for it return.
        TestSupport.waitFor(() -> TestSupport.server().consumer(identifier) != null);
        TestSupport.server().consumer(identifier).addProperty("creditAmount", 12.5);

        MainActivity main = start().get();
        TestSupport.behindKeyCheck();
        ListView bottom = main.findViewById(R.id.mbuy_bottom_msgs);
        // Waits for the list to hold exactly one message; the credit 12.5 appears as "$12.50",
        // with two decimals.
        TestSupport.waitFor(() -> bottom.getAdapter().getCount() == 1);
        assertEquals("You have $12.50 credit", ((TextView) bottom.getAdapter().getView(0, null, bottom)).getText().toString());
        // The token arrives asynchronously, so the test waits for it to be valid before comparing
        // its value.
        TestSupport.waitFor(() -> Renravel.getInstance().hasValidBraintreeToken());
        assertEquals("standin-braintree-client-token", Renravel.getInstance().getBraintreeToken());
    }
}
