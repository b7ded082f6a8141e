/*
 * Robolectric tests of app start from the launcher, covering the splash screen, the three-page
 * tour, the runtime permission request and the main screen. launch() builds SplashActivity with a
 * MAIN/LAUNCHER intent, and TestSupport.startNext then builds whatever screen it asked for. The
 * tour-shown flag in shared preferences decides between the tour and the main screen. The tour
 * test shows that leaving the tour sets this flag, so the next launch skips it. tourPage finds a
 * tour page's view by the page number in its fragment's arguments.
 */
package com.renravel.sdk.screens.splashandtour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.renravel.sdk.R;
import com.renravel.sdk.TestSupport;
import com.renravel.sdk.screens.initiation.MainActivity;
import com.renravel.sdk.utils.SharedPrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() {
        TestSupport.server();
        TestSupport.grantPermissions();
    }

    private SplashActivity launch() {
        // The action and category a launcher uses to start an app.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    @Test
    public void firstStartShowsSplashThenTour() {
        SplashActivity splash = launch();
        assertNotNull(splash.findViewById(R.id.mbuy_progress_bar));

        // The splash waits between 2.9 and 3 seconds: nothing is started at 2900 ms, and the tour
        // starts at 3000 ms.
        TestSupport.idleFor(2900);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        TestSupport.idleFor(100);
        TourActivity tour = TestSupport.startNext(splash);
        ViewPager pager = tour.findViewById(R.id.mbuy_pager);
        assertEquals(3, pager.getAdapter().getCount());
        int[] images = {R.drawable.mbuy_tour1, R.drawable.mbuy_tour2, R.drawable.mbuy_tour3};
        for (int page = 0; page < 3; page++) {
            // Jumps without smooth scrolling, then idles so the page's fragment exists before it
            // is looked up.
            pager.setCurrentItem(page, false);
            TestSupport.idleFor(0);
            // Pages 0 to 2 show mbuy_tour1 to mbuy_tour3, and only the last page's button reads
            // "Start".
            assertEquals(images[page], shadowOf(((ImageView) tourPage(tour, page).findViewById(R.id.mbuy_logo_img)).getDrawable()).getCreatedFromResId());
            assertEquals(page == 2 ? "Start" : "Skip", ((TextView) tourPage(tour, page).findViewById(R.id.mbuy_skip_tour_tv)).getText().toString());
        }
    }

    private static android.view.View tourPage(TourActivity tour, int number) {
        for (Fragment fragment : tour.getSupportFragmentManager().getFragments()) {
            // Pages are matched by their NUMBER_KEY argument, not by their position in the
            // fragment list.
            if (fragment instanceof TourFragment && fragment.getArguments().getInt(TourFragment.NUMBER_KEY) == number) {
                return fragment.getView();
            }
        }
        // Fails the test when no fragment has that number.
        throw new AssertionError("no tour page " + number);
    }

    @Test
    public void startWithoutPermissionsAsksForThemAndGoesOnWhenAnswered() {
        // Starts with every permission in TestSupport.PERMISSIONS denied.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(TestSupport.PERMISSIONS);
        SplashActivity splash = launch();
        assertNotNull(splash.findViewById(R.id.mbuy_progress_bar));
        // All of them are requested in one call, and the request appears as a started activity
        // with the platform's permission request action.
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(Arrays.asList(TestSupport.PERMISSIONS), Arrays.asList(request.requestedPermissions));
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(splash).getNextStartedActivity().getAction());
        // With no answer, nothing follows, even after 5 seconds.
        TestSupport.idleFor(5000);
        assertNull(shadowOf(splash).peekNextStartedActivity());

        // The user allows all but the camera.
        TestSupport.grantPermissions();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // A new int array holds all zeros, and 0 is PERMISSION_GRANTED, so only the camera entry
        // has to be set to denied.
        int[] results = new int[TestSupport.PERMISSIONS.length];
        results[Arrays.asList(TestSupport.PERMISSIONS).indexOf(Manifest.permission.CAMERA)] = PackageManager.PERMISSION_DENIED;
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // The answer lets the splash move on, and the camera refusal is logged as
        // UserDeniedCameraAccess.
        TestSupport.startNext(splash);
        TestSupport.waitFor(() -> TestSupport.event("UserDeniedCameraAccess") != null);
    }

    @Test
    public void tourStartLeadsToMainScreenTheNextStartSkipsItAndTheDrawerShowsItAgain() {
        SplashActivity splash = launch();
        // 3000 ms is when the tour starts on a first run.
        TestSupport.idleFor(3000);
        TourActivity tour = TestSupport.startNext(splash);
        ((ViewPager) tour.findViewById(R.id.mbuy_pager)).setCurrentItem(2, false);
        TestSupport.idleFor(0);
        // On the last page the button reads Start; tapping it finishes the tour and starts
        // MainActivity.
        tourPage(tour, 2).findViewById(R.id.mbuy_skip_tour_tv).performClick();
        assertTrue(tour.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(tour).getNextStartedActivity().getComponent().getClassName());

        // The second launch goes straight to MainActivity, because leaving the tour marked it as
        // shown.
        MainActivity main = TestSupport.startNext(launch());
        TextView appTour = main.findViewById(R.id.mbuy_menu_item_app_tour);
        assertEquals("App tour", appTour.getText().toString());
        // The drawer's App tour item finishes main and opens the tour again at page 0, whose
        // button reads Skip.
        appTour.performClick();
        assertTrue(main.isFinishing());
        TourActivity again = TestSupport.startNext(main);
        assertEquals("Skip", ((TextView) tourPage(again, 0).findViewById(R.id.mbuy_skip_tour_tv)).getText().toString());
    }

    @Test
    public void laterStartGoesToMainScreenWithTexts() {
        // The tour is marked as shown, so the splash goes to the main screen.
        SharedPrefsUtils.put(TourActivity.TOUR_SHOWN_KEY, true);
        SplashActivity splash = launch();

        MainActivity main = TestSupport.startNext(splash);
        TextView guide = main.findViewById(R.id.mbuy_top_msg);
        assertEquals("Point the camera at a product and tap to snap it", guide.getText().toString());
        TextView catalog = main.findViewById(R.id.mbuy_menu_item_catalog);
        assertEquals("Catalog", catalog.getText().toString());
        // isShown also requires every parent to be visible, not just the button itself.
        assertTrue(main.findViewById(R.id.mbuy_main_button).isShown());
    }
}
