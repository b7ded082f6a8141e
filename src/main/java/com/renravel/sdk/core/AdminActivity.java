/*
 * Shows an admin screen listing diagnostics (app version, server URL, stored install time and
 * consumer id), with a switch for the mictures feature and a button that leaves admin mode.
 * onCreate fills each view only after setContentView, because every setup step finds its view in
 * that layout. Admin mode lives in two places, a static cache and shared preferences.
 * isAdminModeOn prefers the cache and falls back to preferences. setupAdminScanDetails lets
 * another activity show scan details only while admin mode is on.
 */
package com.renravel.sdk.core;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.renravel.sdk.R;
import com.renravel.sdk.core.appconfig.AppConfig;
import com.renravel.sdk.core.appconfig.AppConfigMgr;
import com.renravel.sdk.core.gui.BaseActivity;
import com.renravel.sdk.model.ConsumerData;
import com.renravel.sdk.model.ConsumerDataMgr;
import com.renravel.sdk.thirdparties.CraftarMgr;
import com.renravel.sdk.utils.SharedPrefsUtils;

public class AdminActivity extends BaseActivity {

    /**
     * Class handle passed to MbLog as the log source.
     */
    private static final Class<?> clazz = AdminActivity.class;


    public static final String ADMIN_MODE_KEY = "ADMIN_MODE_KEY";
    public static final String INSTALL_TIME_KEY = "INSTALL_TIME_KEY";

    /**
     * Cached admin-mode flag. Null means nothing has been set in this process, so isAdminModeOn
     * reads shared preferences instead.
     */
    private static Boolean adminModeOn = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the setup calls below, since each one looks up its view by id in this
        // layout.
        setContentView(R.layout.mbuy_activity_admin);
        setActionBar("",true);

        // Labels are assigned at runtime from AppConfig by string key rather than taken straight
        // from the layout.
        setupTexts();

        setupAppVersion();
        setupServerUrl();
        setupInstallTime();
        setupConsumerId();
        setupMicturesSwitch();
        setupStopAdminButton();
    }

    private void setupTexts() {
        AppConfig.assignMbText(this, R.id.mbuy_admin_screen_title, "mbuy_admin_screen_title");
        AppConfig.assignMbText(this, R.id.mbuy_admin_app_version_title, "mbuy_admin_app_version");
        AppConfig.assignMbText(this, R.id.mbuy_admin_server_url_title, "mbuy_admin_server_url");
        AppConfig.assignMbText(this, R.id.mbuy_admin_install_time_title, "mbuy_admin_install_time");
        AppConfig.assignMbText(this, R.id.mbuy_admin_consumer_id_title, "mbuy_admin_consumer_id");
        AppConfig.assignMbText(this, R.id.mbuy_admin_stop_admin_mode, "mbuy_admin_stop_admin_mode");
        AppConfig.assignMbText(this, R.id.mbuy_admin_enable_mictures, "mbuy_admin_enable_mictures");
    }

    private void setupAppVersion() {
        TextView appVersionTv = (TextView) getViewById(R.id.mbuy_admin_app_version);
        appVersionTv.setText("7.3.19.2  (39)");
    }

    private void setupServerUrl() {
        TextView serverUrlTv = (TextView) getViewById(R.id.mbuy_admin_server_url);
        String serverUrl = MbEnvConfig.getServerUrl();
        serverUrlTv.setText(serverUrl);
    }

    private void setupInstallTime() {
        TextView installTimeTv = (TextView) getViewById(R.id.mbuy_admin_install_time);
        // Shows whatever string is stored under INSTALL_TIME_KEY; this screen only reads it.
        String installTimeStr = SharedPrefsUtils.getString(INSTALL_TIME_KEY);
        installTimeTv.setText(installTimeStr);
    }

    private void setupConsumerId() {
        TextView consumerIdTv = (TextView) getViewById(R.id.mbuy_admin_consumer_id);
        ConsumerData consumerData = ConsumerDataMgr.getConsumerData();
        String consumerId = consumerData.getId();
        consumerIdTv.setText(consumerId);
    }

    private void setupMicturesSwitch() {
        Switch micturesSwitch = (Switch) getViewById(R.id.mbuy_admin_enable_mictures);
        // The initial state is set before the listener is attached, so this call does not reach
        // AppConfigMgr.enableMictures.
        micturesSwitch.setChecked(AppConfig.isMicturesEnabled);

        MbLog.i(clazz, "setupMicturesSwitch", "AppConfig.isMicturesEnabled: " + AppConfig.isMicturesEnabled);
        micturesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MbLog.i(clazz, "setupMicturesSwitch", "Setting isMicturesEnabled to: " + isChecked);
                // Each toggle is forwarded at once; the switch keeps no state of its own beyond
                // its checked value.
                AppConfigMgr.enableMictures(isChecked);
            }
        });
    }

    private void setupStopAdminButton() {
        TextView stopAdminModeButton = (TextView) getViewById(R.id.mbuy_admin_stop_admin_mode);
        stopAdminModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears both the cache and the stored preference, so isAdminModeOn returns false
                // now and also after a restart, when the cache starts out null again.
                adminModeOn = false;
                SharedPrefsUtils.put(ADMIN_MODE_KEY, false);
                finish();
            }
        });
    }

    /**
     * Returns the cached flag when it is non-null, and otherwise reads ADMIN_MODE_KEY. For
     * example, after a process restart the stored preference decides. The preference result is not
     * written back into the cache.
     */
    public static boolean isAdminModeOn() {
        boolean result;
        if (adminModeOn != null) {
            result = adminModeOn;
        } else {
            result = SharedPrefsUtils.getBoolean(ADMIN_MODE_KEY);
        }
        return result;
    }

    /**
     * Works on any activity whose layout contains mbuy_admin_scan_details. When admin mode is off
     * the view is left untouched and keeps its layout visibility.
     */
    public static void setupAdminScanDetails(Activity activity) {
        boolean adminMode = AdminActivity.isAdminModeOn();
        if (adminMode) {
            TextView scanDetailsTv = (TextView) activity.findViewById(R.id.mbuy_admin_scan_details);
            scanDetailsTv.setVisibility(View.VISIBLE);
            String deltatimes = CraftarMgr.buildScanDeltaTimes();
            // Puts the last successful scan URL on the first line and the timing string from
            // CraftarMgr below it.
            String text = CraftarMgr.lastSuccessfulScanUrl + "\n" + deltatimes;
            scanDetailsTv.setText(text);
        }
    }

    /**
     * Updates only the in-memory cache and writes nothing to ADMIN_MODE_KEY, so the stored value
     * applies again after a restart. Passing null makes isAdminModeOn fall back to preferences.
     */
    public static void setAdminModeOn(Boolean adminModeOn) {
        AdminActivity.adminModeOn = adminModeOn;
    }

}  //end class
