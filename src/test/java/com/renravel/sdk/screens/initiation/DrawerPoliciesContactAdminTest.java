/*
 * Robolectric tests that start from the launcher splash screen and drive the main screen's drawer.
 * They cover the policy web pages, the contact-us mail intent, and hidden taps that turn admin
 * mode on, plus the admin screen. They also check scan timing details, which appear only in admin
 * mode. setUp turns admin mode off, clears the camera-image property and marks the tour as shown,
 * so the splash leads straight to main. Scan tests snap through two main-button taps. When set,
 * the "craftar.cameraImage" property names the picture a scan reads; the timings come from
 * TimesMgr and are shown in the scan-details view.
 */
package com.renravel.sdk.screens.initiation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import com.renravel.sdk.R;
import com.renravel.sdk.TestSupport;
import com.renravel.sdk.common.Renravel;
import com.renravel.sdk.common.StoreActivity;
import com.renravel.sdk.common.WebActivity;
import com.renravel.sdk.core.AdminActivity;
import com.renravel.sdk.core.TimesMgr;
import com.renravel.sdk.core.appconfig.AppConfig;
import com.renravel.sdk.model.ConsumerDataMgr;
import com.renravel.sdk.screens.product.ProductActivity;
import com.renravel.sdk.screens.splashandtour.SplashActivity;
import com.renravel.sdk.screens.splashandtour.TourActivity;
import com.renravel.sdk.thirdparties.CraftarMgr;
import com.renravel.sdk.utils.SharedPrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/** J22 policy pages, J23 contact us, J24 admin mode, from the main screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class DrawerPoliciesContactAdminTest {
    private MainActivity main;

    @Before
    public void setUp() {
        TestSupport.server();
        TestSupport.grantPermissions();
        // Admin mode must start off: the hidden-taps test expects a title tap to start nothing.
        AdminActivity.setAdminModeOn(null);
        // Only scanInAdminMode sets a camera image, so other snaps run without one.
        System.clearProperty("craftar.cameraImage");
        SharedPrefsUtils.put(TourActivity.TOUR_SHOWN_KEY, true);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        main = TestSupport.startNext(Robolectric.buildActivity(SplashActivity.class, launcher).setup().get());
    }

    private void behindKeyCheckWithConsumer() {
        TestSupport.behindKeyCheck();
        // Waits for the consumer id, since the mail subject and the admin screen both show it.
        TestSupport.waitFor(() -> ConsumerDataMgr.getConsumerData().getId() != null);
    }

    private static void finishLoading(WebActivity web) {
        WebView webView = web.findViewById(R.id.mbuy_web_view);
        // Robolectric loads no page, so the test calls the client's onPageFinished with the last
        // URL by hand; that is what hides the progress bar.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
    }

    private static String httpGet(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        // "\\A" matches only at the start of input, so next() returns the whole body.
        return new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    @Test
    public void policyItemsOpenTheServersPagesWithProgressUntilLoaded() throws Exception {
        // The items, pages and titles arrays are parallel: index i of each belongs to the same
        // drawer entry.
        int[] items = {R.id.mbuy_menu_item_terms_of_service, R.id.mbuy_menu_item_return_policy,
                R.id.mbuy_menu_item_privacy_policy, R.id.mbuy_menu_item_shipping_policy};
        String[] pages = {"terms_of_service", "return", "privacy", "shipping"};
        String[] titles = {"Terms of service", "Return policy", "Privacy policy", "Shipping policy"};
        for (int i = 0; i < items.length; i++) {
            main.findViewById(items[i]).performClick();
            WebActivity web = TestSupport.startNext(main);
            String url = TestSupport.server().url() + "policies/" + pages[i];
            assertEquals(url, web.getIntent().getStringExtra(WebActivity.URL));
            assertEquals(titles[i], web.getIntent().getStringExtra(WebActivity.TITLE));
            WebView webView = web.findViewById(R.id.mbuy_web_view);
            assertEquals(url, shadowOf(webView).getLastLoadedUrl());
            // Fetches the page directly to confirm the server really serves it.
            assertTrue(httpGet(url).contains("policy"));

            View progress = web.findViewById(R.id.mbuy_progress_bar);
            assertEquals(View.VISIBLE, progress.getVisibility());
            finishLoading(web);
            assertEquals(View.GONE, progress.getVisibility());
        }
    }

    @Test
    public void contactUsMailsSupportWithConsumerAndAppIds() {
        behindKeyCheckWithConsumer();
        String instanceId = Renravel.getInstance().getAppInstanceIdentifier();
        String consumerId = TestSupport.server().consumer(instanceId).get("id").getAsString();

        main.findViewById(R.id.mbuy_menu_item_contact_us).performClick();
        // Contact-us starts a chooser wrapping a mailto SENDTO intent; the subject carries the
        // consumer id and the body ends with the app instance id.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("support@example.com", mail.getData().getSchemeSpecificPart());
        assertEquals("Support request (" + consumerId + ")", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("App ID: " + instanceId));
    }

    @Test
    public void hiddenTapsOnTermsTurnAdminModeOnAndTheAdminScreenShowsAndStopsIt() {
        behindKeyCheckWithConsumer();
        // Before admin mode is on, tapping the menu title opens nothing.
        main.findViewById(R.id.mbuy_menu_title).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());

        main.findViewById(R.id.mbuy_menu_item_terms_of_service).performClick();
        WebActivity web = TestSupport.startNext(main);
        finishLoading(web);
        // Five taps on button 2 and then five on button 1, in that order, on the loaded terms page
        // turn admin mode on; this shows as a toast and a stored preference.
        for (int i = 0; i < 5; i++) {
            web.findViewById(R.id.mbuy_admin_enabler_button_2).performClick();
        }
        for (int i = 0; i < 5; i++) {
            web.findViewById(R.id.mbuy_admin_enabler_button_1).performClick();
        }
        assertEquals("Admin mode is on", ShadowToast.getTextOfLatestToast());
        assertTrue(SharedPrefsUtils.getBoolean(AdminActivity.ADMIN_MODE_KEY));

        // With admin mode on, the same title tap opens the admin screen.
        main.findViewById(R.id.mbuy_menu_title).performClick();
        AdminActivity admin = TestSupport.startNext(main);
        assertEquals("7.3.19.2  (39)", text(admin, R.id.mbuy_admin_app_version));
        assertEquals(TestSupport.server().url(), text(admin, R.id.mbuy_admin_server_url));
        // The shown install time must match the stored preference and not be empty.
        assertEquals(SharedPrefsUtils.getString(AdminActivity.INSTALL_TIME_KEY), text(admin, R.id.mbuy_admin_install_time));
        assertFalse(text(admin, R.id.mbuy_admin_install_time).isEmpty());
        assertEquals(ConsumerDataMgr.getConsumerData().getId(), text(admin, R.id.mbuy_admin_consumer_id));

        Switch mictures = admin.findViewById(R.id.mbuy_admin_enable_mictures);
        // The mictures switch starts checked and each click flips AppConfig.isMicturesEnabled.
        assertTrue(mictures.isChecked());
        mictures.performClick();
        assertFalse(AppConfig.isMicturesEnabled);
        mictures.performClick();
        assertTrue(AppConfig.isMicturesEnabled);

        // Stopping clears both the static flag and the stored preference, and finishes the admin
        // screen.
        admin.findViewById(R.id.mbuy_admin_stop_admin_mode).performClick();
        assertFalse(AdminActivity.isAdminModeOn());
        assertFalse(SharedPrefsUtils.getBoolean(AdminActivity.ADMIN_MODE_KEY));
        assertTrue(admin.isFinishing());
    }

    private static String text(AdminActivity admin, int id) {
        return ((TextView) admin.findViewById(id)).getText().toString();
    }

    /** Two taps on the main button: open the scan layout, then snap. */
    private void snap() {
        main.findViewById(R.id.mbuy_main_button).performClick();
        main.findViewById(R.id.mbuy_main_button).performClick();
    }

    @Test
    public void failedScanShowsScanDetailsOnMainOnlyInAdminMode() {
        TestSupport.behindKeyCheck();
        // Tokens for a collection that does not exist make the scan fail.
        CraftarMgr.getInstance().saveTokens("no-such-collection", "no-such-collection");
        CraftarMgr.getInstance().initCraftar();
        TextView details = main.findViewById(R.id.mbuy_admin_scan_details);

        snap();
        // The recorded Craftar answer time marks the scan as finished; outside admin mode the
        // details stay hidden.
        TestSupport.waitFor(() -> TimesMgr.get(TimesMgr.TimeKeysEnum.getCraftarAnswer) != null);
        assertEquals(View.GONE, details.getVisibility());

        // Admin mode is switched on through the preference alone. Details then begin with an empty
        // scan URL (the text starts with a newline), and the server time is 0.0 because no product
        // or store was looked up.
        SharedPrefsUtils.put(AdminActivity.ADMIN_MODE_KEY, true);
        snap();
        TestSupport.waitFor(() -> details.getVisibility() == View.VISIBLE);
        assertTrue(details.getText().toString().matches(
                "\nGet image: [0-9.]+\nCraftar answer: [0-9.]+\nOur server answer: 0\\.0"));
    }

    /**
     * Returns the URL the scan is expected to show, built from the image's name: the first letter
     * picks the path and the next three characters give the id. For example, "p102.png" gives
     * products/102 and "s201.png" gives stores/201.
     */
    private String scanInAdminMode(String image) throws Exception {
        behindKeyCheckWithConsumer();
        SharedPrefsUtils.put(AdminActivity.ADMIN_MODE_KEY, true);
        System.setProperty("craftar.cameraImage",
                new File(getClass().getResource("/standin/img/" + image).toURI()).getPath());
        snap();
        // peek leaves the started activity queued, so the caller's startNext can still take it.
        TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return TestSupport.server().url() + (image.startsWith("p") ? "products/" : "stores/") + image.substring(1, 4);
    }

    private static void assertScanDetails(TextView details, String scanUrl) {
        assertEquals(View.VISIBLE, details.getVisibility());
        assertTrue(details.getText().toString().matches(
                scanUrl + "\nGet image: [0-9.]+\nCraftar answer: [0-9.]+\nOur server answer: [0-9.]+"));
    }

    @Test
    public void productScreenShowsScanDetailsInAdminMode() throws Exception {
        String scanUrl = scanInAdminMode("p102.png");
        // The product screen opened by the scan shows the same details view.
        ProductActivity product = TestSupport.startNext(main);
        assertScanDetails(product.findViewById(R.id.mbuy_admin_scan_details), scanUrl);
    }

    @Test
    public void storeScreenShowsScanDetailsInAdminMode() throws Exception {
        String scanUrl = scanInAdminMode("s201.png");
        // The same check for a store match, which opens the store screen.
        StoreActivity store = TestSupport.startNext(main);
        assertScanDetails(store.findViewById(R.id.mbuy_admin_scan_details), scanUrl);
    }
}
