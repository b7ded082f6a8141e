/*
 * Checks the hidden tap sequence on the terms of service page that turns admin mode on. open()
 * starts the web page with a policy URL from AppConfig. tap() presses the two hidden buttons in
 * the given order and reports admin mode as on only when both the in-memory flag and the stored
 * preference say so.
 */
package com.renravel.sdk.common;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.renravel.sdk.R;
import com.renravel.sdk.TestSupport;
import com.renravel.sdk.core.AdminActivity;
import com.renravel.sdk.core.appconfig.AppConfig;
import com.renravel.sdk.core.appconfig.AppConfigMgr;
import com.renravel.sdk.utils.SharedPrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The hidden tap sequence of the terms page that turns admin mode on (J24). */
@RunWith(RobolectricTestRunner.class)
public class WebActivityAdminTapsTest {

    @Before
    public void setUp() {
        TestSupport.server();
        AppConfigMgr.initIfNotInitializedYet();
    }

    private static ActivityController<WebActivity> open(String policyKey) {
        // Both the in-memory state and the stored flag are reset first, so a sequence from an
        // earlier case cannot carry over.
        AdminActivity.setAdminModeOn(null);
        SharedPrefsUtils.put(AdminActivity.ADMIN_MODE_KEY, false);
        Intent intent = new Intent().putExtra(WebActivity.URL, AppConfig.policiesUrls.get(policyKey));
        return Robolectric.buildActivity(WebActivity.class, intent).setup();
    }

    /** Taps the hidden buttons in the given order ('1' or '2') and tells whether admin mode is on. */
    private static boolean tap(WebActivity web, String taps) {
        for (char button : taps.toCharArray()) {
            web.findViewById(button == '1' ? R.id.mbuy_admin_enabler_button_1 : R.id.mbuy_admin_enabler_button_2).performClick();
        }
        return AdminActivity.isAdminModeOn() && SharedPrefsUtils.getBoolean(AdminActivity.ADMIN_MODE_KEY);
    }

    @Test
    public void fiveButton1TapsAfterAtLeastFiveButton2TapsTurnItOn() {
        String terms = "mbuy_url_terms_of_service_policy";
        // Five or more button 2 taps followed by five button 1 taps succeed. Only four button 2
        // taps, starting with button 1, or a button 2 tap inside the button 1 run all fail.
        assertEquals(true, tap(open(terms).get(), "2222211111"));
        assertEquals(true, tap(open(terms).get(), "2222222211111"));
        assertEquals(false, tap(open(terms).get(), "222211111"));
        assertEquals(false, tap(open(terms).get(), "1111122222"));
        assertEquals(false, tap(open(terms).get(), "2222211112111"));
    }

    @Test
    public void tapsCountAgainWhenThePageComesBack() {
        ActivityController<WebActivity> web = open("mbuy_url_terms_of_service_policy");
        tap(web.get(), "22222");
        // Pausing and resuming the page resets the count, so the earlier button 2 taps no longer
        // count.
        web.pause().resume();
        assertEquals(false, tap(web.get(), "11111"));
    }

    @Test
    public void otherPoliciesIgnoreTheTaps() {
        assertEquals(false, tap(open("mbuy_url_return_policy").get(), "2222211111"));
    }
}
