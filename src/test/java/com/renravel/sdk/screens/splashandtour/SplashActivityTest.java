package com.renravel.sdk.screens.splashandtour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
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

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() {
        TestSupport.server();
        TestSupport.grantPermissions();
    }

    private SplashActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    @Test
    public void firstStartShowsSplashThenTour() {
        SplashActivity splash = launch();
        assertNotNull(splash.findViewById(R.id.mbuy_progress_bar));

        TestSupport.idleFor(3000);
        TourActivity tour = TestSupport.startNext(splash);
        ViewPager pager = tour.findViewById(R.id.mbuy_pager);
        assertEquals(3, pager.getAdapter().getCount());
    }

    @Test
    public void laterStartGoesToMainScreenWithTexts() {
        SharedPrefsUtils.put(TourActivity.TOUR_SHOWN_KEY, true);
        SplashActivity splash = launch();

        MainActivity main = TestSupport.startNext(splash);
        TextView guide = main.findViewById(R.id.mbuy_top_msg);
        assertEquals("Point the camera at a product and tap to snap it", guide.getText().toString());
        TextView catalog = main.findViewById(R.id.mbuy_menu_item_catalog);
        assertEquals("Catalog", catalog.getText().toString());
        assertTrue(main.findViewById(R.id.mbuy_main_button).isShown());
    }
}
