/*
 * Checks the layers of app config: shipped defaults, the answer kept in shared preferences, and
 * the server's answer once the key check opens the gate. Each layer overrides only the keys it
 * carries, and the server's answer replaces the kept one. Also covers %@ placeholders in texts and
 * the admin switch for mictures.
 */
package com.renravel.sdk.core.appconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Switch;

import com.renravel.sdk.R;
import com.renravel.sdk.TestSupport;
import com.renravel.sdk.core.AdminActivity;
import com.renravel.sdk.model.ConsumerDataMgr;
import com.renravel.sdk.screens.initiation.MainActivity;
import com.renravel.sdk.screens.splashandtour.SplashActivity;
import com.renravel.sdk.screens.splashandtour.TourActivity;
import com.renravel.sdk.utils.SharedPrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppConfigMgrTest {
    /**
     * The shared-preferences key that the last server answer is kept under.
     */
    private static final String KEPT = "APP_CONFIGS_KEY";

    @Before
    public void setUp() {
        TestSupport.grantPermissions();
        AppConfigMgr.handleAppConfig(); // what each start does; no kept answer yet and the gate is shut
    }

    @Test
    public void keptAnswerThenServerAnswerBehindTheCheckOverrideTheKeysTheyCarryAndTheNewOneIsKept() {
        // A kept answer that turns mictures off and sets one text and one policy URL.
        SharedPrefsUtils.put(KEPT, "{\"isMicturesEnabled\":false,\"texts\":{\"mbuy_orders_history_screen_title\":\"Old\"},"
                + "\"policiesUrls\":{\"mbuy_url_return_policy\":\"https://shop.example/return\"}}");
        AppConfigMgr.handleAppConfig(); // the next start
        assertFalse(AppConfig.isMicturesEnabled);
        assertTrue(AppConfig.isSnapturesEnabled && AppConfig.isShareEnabled);
        assertEquals("Old", AppConfig.mbText("mbuy_orders_history_screen_title"));
        assertEquals("Start", AppConfig.mbText("mbuy_generic_start"));
        assertEquals("https://shop.example/return", AppConfig.policiesUrls.get("mbuy_url_return_policy"));
        assertEquals(TestSupport.server().url() + "policies/privacy", AppConfig.policiesUrls.get("mbuy_url_privacy_policy"));

        // Opening the gate loads the consumer and the server's config; its title, mictures flag
        // and return URL replace the kept ones, and the new answer is written back under KEPT.
        TestSupport.behindKeyCheck();
        TestSupport.waitFor(() -> "Order History".equals(AppConfig.mbText("mbuy_orders_history_screen_title")));
        assertTrue(ConsumerDataMgr.isConsumerWasLoaded());
        assertTrue(AppConfig.isMicturesEnabled);
        assertEquals(TestSupport.server().url() + "policies/return", AppConfig.policiesUrls.get("mbuy_url_return_policy"));
        assertTrue(SharedPrefsUtils.getString(KEPT).contains("\"Order History\""));
    }

    @Test
    public void placeholdersTakeTheParamsInOrderAndAnUnknownKeyShowsItself() {
        // Each %@ takes the next param in order; a placeholder with no param left stays as %@, and
        // extra params are dropped.
        assertEquals("You have $5.00 credit", AppConfig.mbText("mbuy_ordering_credit_bar", "$5.00"));
        assertEquals("a 1 b 2", AppConfig.placeParams("a %@ b %@", 1, 2));
        assertEquals("a 1 b %@", AppConfig.placeParams("a %@ b %@", 1));
        assertEquals("a 1", AppConfig.placeParams("a %@", 1, 2));
        // An unknown key returns the key itself.
        assertEquals("mbuy_no_such_text", AppConfig.mbText("mbuy_no_such_text"));
    }

    @Test
    public void adminSwitchSetsTheMicturesFlag() {
        TestSupport.behindKeyCheck();
        TestSupport.waitFor(() -> SharedPrefsUtils.getString(KEPT) != null); // consumer and app configs answered
        // The tour is skipped and admin mode is turned on, so tapping the menu title opens
        // AdminActivity.
        SharedPrefsUtils.put(TourActivity.TOUR_SHOWN_KEY, true);
        SharedPrefsUtils.put(AdminActivity.ADMIN_MODE_KEY, true);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = TestSupport.startNext(Robolectric.buildActivity(SplashActivity.class, launcher).setup().get());
        main.findViewById(R.id.mbuy_menu_title).performClick();
        AdminActivity admin = TestSupport.startNext(main);

        Switch mictures = admin.findViewById(R.id.mbuy_admin_enable_mictures);
        // The switch starts from the server's flag, which is on, and a tap turns the flag off at
        // once.
        assertTrue(mictures.isChecked());
        mictures.performClick();
        assertFalse(AppConfig.isMicturesEnabled);
    }
}
