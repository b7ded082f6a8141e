/*
 * Displays a web page in a WebView, using a URL passed in the launching extras, and shows the
 * processing state until the page finishes loading. When that URL is the terms of service policy
 * URL from AppConfig, two enabler buttons get click handlers. Tapping them in the right sequence
 * turns admin mode on, stores that in shared preferences and shows a toast. The tap counters are
 * reset on every onResume.
 */
package com.renravel.sdk.common;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renravel.sdk.R;
import com.renravel.sdk.core.AdminActivity;
import com.renravel.sdk.core.MbLog;
import com.renravel.sdk.core.appconfig.AppConfig;
import com.renravel.sdk.core.gui.BaseFlowActivity;
import com.renravel.sdk.utils.SharedPrefsUtils;
import com.renravel.sdk.utils.UiUtils;

public class WebActivity extends BaseFlowActivity {
    private static final Class<?> clazz = WebActivity.class;
    /**
     * Extras key under which the caller passes the page URL; onCreate reads it from the chosen
     * bundle.
     */
    public static final String URL = "url_key";
    public static final String TITLE = "title_key";
    private WebView webView;
    private int adminEnablerButton1ClickCount;
    private int adminEnablerButton2ClickCount;


    /**
     * Stops the processing state that onCreate started once the page has loaded, but only while
     * the activity is still started.
     */
    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (isStarted()) {
                stopProcessing();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mbuy_activity_web);
        String actionBarTitle = "";
        setActionBar(actionBarTitle, true);
        init();
        startProcessing();
        UiUtils.setupBackArrow(this);
        webView.getSettings().setDefaultFontSize(30);
        // Falls back to the saved state only when there is no Intent. The URL must be present in
        // whichever bundle is used.
        Bundle bundleToUse = (getIntent() != null ? getIntent().getExtras() : savedInstanceState);
        String urlStr = bundleToUse.getString(URL);
        webView.loadUrl(urlStr);
        setupAdminEnablerButtons(urlStr);
    }

    private void init() {
        webView = (WebView) getViewById(R.id.mbuy_web_view);
        webView.setWebViewClient(mWebViewClient);
        // empty the cache when opening the view
        webView.clearCache(true);

        // progressBar is not declared in this class, so this assigns a field inherited from the
        // base class.
        progressBar = (ProgressBar) getViewById(R.id.mbuy_progress_bar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resetting here means a tap sequence cannot carry over after the screen is left and then
        // resumed.
        adminEnablerButton1ClickCount = 0;
        adminEnablerButton2ClickCount = 0;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        webView = null;
    }

    private void setupAdminEnablerButtons(String urlStr) {
        String termsOfServicePolicyUrl  = AppConfig.policiesUrls.get("mbuy_url_terms_of_service_policy");
        // Only the terms of service page activates the hidden buttons; any other URL leaves them
        // without click handlers.
        if (urlStr.equals(termsOfServicePolicyUrl)) {
            TextView button1 = (TextView) getViewById(R.id.mbuy_admin_enabler_button_1);
            TextView button2 = (TextView) getViewById(R.id.mbuy_admin_enabler_button_2);
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    adminEnablerButton1ClickCount++;
                    enableAdminModeIfNeeded();
                }
            });
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap on the second button resets the first counter. So the second button
                    // must reach 5 taps first, and then the first button must be tapped 5 times in
                    // a row.
                    adminEnablerButton1ClickCount = 0;
                    adminEnablerButton2ClickCount++;
                    enableAdminModeIfNeeded();
                }
            });
        }
    }

    private void enableAdminModeIfNeeded() {
        MbLog.i(clazz, "enableAdminModeIfNeeded", "counts: " + adminEnablerButton1ClickCount + " - " + adminEnablerButton2ClickCount);
        // Fires exactly on the fifth tap of the first button. e.g. counts 5 - 6 enable admin mode,
        // while a sixth tap on the first button gives 6 - 6 and does nothing.
        if (adminEnablerButton1ClickCount == 5 && adminEnablerButton2ClickCount >= 5) {
            AdminActivity.setAdminModeOn(true);
            SharedPrefsUtils.put("ADMIN_MODE_KEY", true);
            String toastText = AppConfig.mbText("mbuy_admin_toast");
            Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show();
        }
    }
}
