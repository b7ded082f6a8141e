/*
 * Serves as the app's launch screen: it sets up the SDK and analytics, applies optional test
 * settings from launch extras, handles runtime permissions, and then routes to the tour, the main
 * screen, the found-mictures screen or a product screen. A product id can come from the invoking
 * URL's "product" parameter or from a local broadcast, and both are kept in static fields that
 * outlive this activity instance. The jump to a product happens only in
 * jumpToProductScreenIfEverythingIsSet, which needs no pending permission request, a loaded
 * consumer and a non-empty id. Several paths call it: the splash timeout, the URL route, the
 * broadcast receiver and the permission result. deepLinkExecuted ensures that only the first call
 * meeting all three conditions loads the product. onCreate registers the receiver and initializes
 * infrastructure, and onResume either requests permissions or starts routing.
 */
package com.renravel.sdk.screens.splashandtour;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;

import com.android.volley.VolleyError;
import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.renravel.sdk.R;
import com.renravel.sdk.common.Mobiliback;
import com.renravel.sdk.common.Renravel;
import com.renravel.sdk.common.tos.Order;
import com.renravel.sdk.common.tos.Product;
import com.renravel.sdk.core.LocationMgr;
import com.renravel.sdk.core.MbAnalytics;
import com.renravel.sdk.core.MbEnvConfig;
import com.renravel.sdk.core.MbEvent;
import com.renravel.sdk.core.MbLog;
import com.renravel.sdk.core.RenravelSdk;
import com.renravel.sdk.core.PermissionsMgr;
import com.renravel.sdk.core.gui.BaseActivity;
import com.renravel.sdk.mictures.MictureStatus;
import com.renravel.sdk.mictures.MicturesActivity;
import com.renravel.sdk.mictures.MicturesMgr;
import com.renravel.sdk.model.ConsumerDataMgr;
import com.renravel.sdk.networking.MbServerListener;
import com.renravel.sdk.networking.VolleyRequest;
import com.renravel.sdk.screens.initiation.MainActivity;
import com.renravel.sdk.screens.product.ProductActivity;
import com.renravel.sdk.snaptures.SnaptureViewActivity;
import com.renravel.sdk.thirdparties.AppseeMgr;
import com.renravel.sdk.thirdparties.MixPanelMgr;
import com.renravel.sdk.utils.SharedPrefsUtils;
import com.renravel.sdk.utils.UiUtils;

import java.util.Arrays;
import java.util.Date;

/**
 * The static deep-link fields persist for the life of the process. onCreate overwrites only the
 * installed id and the executed flag, so an uninstalled id stored earlier survives into a new
 * instance.
 */
public class SplashActivity extends BaseActivity {

	/**
	 * Preference key that onResume sets to true. onAppInstalled logs the install event only while
	 * this key is still false.
	 */
	public static final String IS_APP_ALREADY_SHOWN = "IS_APP_ALREADY_SHOWN";
	
	// constants
	private static final Class<?> clazz = SplashActivity.class;
	/**
	 * Delay in milliseconds passed to postDelayed before continueAfterSplashTimeout runs.
	 */
	private static final long SPLASH_DURATION = 3000;
	
	// members
	private static String deepLinkUninstalledProductId = null;
	/**
	 * Taken from the invoking URL. getDeepLinkProductId prefers the broadcast-supplied uninstalled
	 * id over this one.
	 */
	private static String deepLinkInstalledProductId = null;
	/**
	 * Set just before the product load starts, so repeated jump attempts do not start a second
	 * load. It is readable from outside through isDeepLinkExecuted.
	 */
	private static boolean deepLinkExecuted = false;
	private PermissionsMgr permissionsMgr;
	/**
	 * Guards moveToProductActivity so ProductActivity is started at most once. The snapture branch
	 * also sets it before navigating.
	 */
	private boolean movingToAnotherActivity = false;
	/**
	 * The Handler is created on the thread that builds the activity, so delayed runs execute on
	 * the UI thread. onDestroy clears it.
	 */
	private final Handler splashHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MbLog.i(clazz, "onCreate", "start. BuildConfig.FLAVOR: full");
		
		// The receiver also hears the consumer load, which the jump to a linked product waits for.
		deepLinkExecuted = false;
		// Yields null when there is no hierarchical data URL or the URL lacks the parameter.
		deepLinkInstalledProductId = extractParamFromInvokingUrl("product");
		if (deepLinkInstalledProductId == null) {
			setupDeepLinkReceiver();
		}
		else {
			setupDeepLinkReceiver();
			String sharerId = extractParamFromInvokingUrl("sharerId");
			// The sharer id from the same URL is logged as the event description.
			MbAnalytics.log(MbEvent.Type.ExpDeepLinkInstalled, false, MbEvent.Key.productId, deepLinkInstalledProductId, MbEvent.Key.eventDescription, sharerId);
		}
		
		// Runs before initInfra, which reads the server URL and keys from MbEnvConfig, so an
		// environment chosen from the extras is applied before those reads.
		handleStartByLauncher();
		
		initInfra();
		
		MicturesMgr.loadFoundUnvisitedMicturesCount();
		
		// Defaults to false when the extra is absent, so normal launcher starts log no
		// notification-open event.
		boolean userClickedOnNotifToOpenApp = getIntent().getBooleanExtra("USER_CLICKED_ON_NOTIF_TO_OPEN_APP_KEY", false);
		MbLog.i(clazz, "onCreate", "userClickedOnNotifToOpenApp: " + userClickedOnNotifToOpenApp);
		if (userClickedOnNotifToOpenApp) {
			MbAnalytics.log(MbEvent.Type.UserOpenPushNotification, false);
		}
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // Prevent screen rotation
		
		Renravel.getInstance().init(userClickedOnNotifToOpenApp);
		
		MixPanelMgr.init();
		
		onAppInstalled();
		
		MbLog.i(clazz, "onCreate", "end");
	}
	
	@Override
	protected void switchToRtl() {
	}
	
	/**
	 * Records the install time and logs an install event only while IS_APP_ALREADY_SHOWN is unset.
	 * The broadcast handler calls this again, and there it logs only if no onResume has stored the
	 * flag yet.
	 */
	private void onAppInstalled() {
		boolean isAppAlreadyShown = SharedPrefsUtils.getBoolean(IS_APP_ALREADY_SHOWN);
		if (isAppAlreadyShown == false) {
			SharedPrefsUtils.put("INSTALL_TIME_KEY", new Date().toString());
			MbAnalytics.log(MbEvent.Type.UserAppInstall, false);
		}
	}
	
	/**
	 * The gpsLocation extra is read only when a serverHost extra is present.
	 */
	private void handleStartByLauncher() {
		MbLog.i(clazz, "handleStartByLauncher", "start");
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// An intent without extras skips all test settings.
		if (extras != null && extras.size() > 0) {
			String serverHost = extras.getString("serverHost");
			if (serverHost != null) {
				MbLog.i(clazz, "handleStartByLauncher", "serverHost: " + serverHost);
				// Any app can start this launcher activity, so only a non-production build takes the host.
				if (!TextUtils.isEmpty(serverHost) && !MbEnvConfig.isProduction()) {
					MbEnvConfig.configEnv(serverHost);
				}
				
				String gpsLocationStr = extras.getString("gpsLocation");
				MbLog.i(clazz, "handleStartByLauncher", "gpsLocation: " + gpsLocationStr);
				if (!TextUtils.isEmpty(gpsLocationStr)) {
					// Expects "lat:longi". For example, "32.08:34.78" gives a mocked latitude of
					// 32.08 and a longitude of 34.78.
					String[] split = gpsLocationStr.split(":");
					Double lat = Double.parseDouble(split[0]);
					Double longi = Double.parseDouble(split[1]);
					LocationMgr.setMockedLat(lat);
					LocationMgr.setMockedLongi(longi);
				}
			}
		}
		
		MbLog.i(clazz, "handleStartByLauncher", "end");
	}
	
	private void initInfra() {
		MbLog.i(clazz, "initInfra", "start");
		
		permissionsMgr = PermissionsMgr.getInstance();
		// Marks the permissions process as not started for this launch before onResume checks
		// whether a request is needed.
		permissionsMgr.setPermissionsProcessStarted(false);
		
		AppseeMgr.startAppsee();
		
		// The keys and server URL come from MbEnvConfig, which handleStartByLauncher may already
		// have reconfigured.
		RenravelSdk.init(getApplicationContext(), MbEnvConfig.getSdkPublicKey(), MbEnvConfig.getSdkSecretKey(), MbEnvConfig.getServerUrl());
		RenravelSdk.startMb(this);
		
		FacebookSdk.sdkInitialize(this.getApplicationContext());
		MbAnalytics.initFacebookEventsLogger();
		
		AppsFlyerLib.getInstance().startTracking(this.getApplication(), "YOUR_APPSFLYER_DEV_KEY");
		
		MbLog.i(clazz, "initInfra", "end");
	}

	/**
	 * Every resume routes again. When permissions are needed, the splash is shown and the answer
	 * arrives in onRequestPermissionsResult. Otherwise routing continues directly.
	 */
	@Override
	public void onResume() {
		super.onResume(); 
		MbLog.i(clazz, "onResume", "start");
		
		AppEventsLogger.activateApp(this.getApplication());
		
		// Set here, after onCreate's onAppInstalled check, so only launches that have not yet
		// reached a resume count as installs.
		SharedPrefsUtils.put(IS_APP_ALREADY_SHOWN, true);
		
		boolean isPermissionsRequestNeeded = permissionsMgr.isPermissionsRequestNeeded(this);
		if (isPermissionsRequestNeeded) {
			setContentView(R.layout.mbuy_activity_splash);
			permissionsMgr.requestPermissions(this);
		}
		else if (isPermissionsRequestNeeded == false) {
				onNotSdkAndNotPermissionsNeeded();
		}
		
		MbLog.i(clazz, "onResume", "end");
	}
	
	/**
	 * Once the tour has been seen, routing is immediate with no splash delay. Otherwise the splash
	 * is held for SPLASH_DURATION first.
	 */
	private void onNotSdkAndNotPermissionsNeeded() {
		MbLog.i(clazz, "onNotSdkAndNotPermissionsNeeded", "start");
		
		boolean tourShown = SharedPrefsUtils.getBoolean(TourActivity.TOUR_SHOWN_KEY);
		MbLog.i(clazz, "onNotSdkAndNotPermissionsNeeded", "tourShown: " + tourShown + "  ,  deepLinkUninstalledProductId: " + deepLinkUninstalledProductId + "  ,  deepLinkInstalledProductId: " + deepLinkInstalledProductId);
		if (tourShown) {
			moveToProductScreenByInvokingUrlIfExists();
		}
		else {
			setContentView(R.layout.mbuy_activity_splash);
			// Drops any timeout still pending, so a second resume does not queue a second
			// continuation.
			splashHandler.removeCallbacksAndMessages(null);
			splashHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					continueAfterSplashTimeout();
				}
			}, SPLASH_DURATION); // Show Splash for SPLASH_DURATION msec, and only then continueAfterSplashTimeout
		}
		
		MbLog.i(clazz, "onNotSdkAndNotPermissionsNeeded", "end");
	}

	/**
	 * With no deep link, the tour follows the splash. With one, the jump is attempted. If its
	 * conditions are not yet met, the splash stays until the receiver or a permission result
	 * retries.
	 */
	private void continueAfterSplashTimeout() {
		MbLog.i(clazz, "continueAfterSplashTimeout", "start. deepLinkUninstalledProductId: " + deepLinkUninstalledProductId + "  ,  deepLinkInstalledProductId: " + deepLinkInstalledProductId);
		if (deepLinkUninstalledProductId == null && deepLinkInstalledProductId == null) {
			UiUtils.moveToAnotherActivityAndFinish(this, TourActivity.class);
		}
		else {
			jumpToProductScreenIfEverythingIsSet();
		}
		MbLog.i(clazz, "continueAfterSplashTimeout", "end");
	}
	
	/**
	 * Checks only the URL-supplied id. A broadcast id arriving later is handled by the receiver
	 * itself.
	 */
	private void moveToProductScreenByInvokingUrlIfExists() {
		MbLog.i(clazz, "moveToProductScreenByInvokingUrlIfExists", "start. deepLinkInstalledProductId: " + deepLinkInstalledProductId);
		
		if (deepLinkInstalledProductId != null) {
			// The splash layout must be set because loadProductById looks up the progress bar in
			// it.
			setContentView(R.layout.mbuy_activity_splash);
			jumpToProductScreenIfEverythingIsSet();
		}
		else {
			moveToMainActivityOrFoundMictures();
		}

		MbLog.i(clazz, "moveToProductScreenByInvokingUrlIfExists", "end");
	}
	
	private String extractParamFromInvokingUrl(String param) {
		String invokingUrl = extractInvokingUrl();
		MbLog.i(clazz, "extractParamFromInvokingUrl", "invokingUrl: " + invokingUrl);
		
		String result = null;
		if (invokingUrl != null) {
			result = parseParamFromUrl(invokingUrl, param);
		}
		
		MbLog.i(clazz, "extractParamFromInvokingUrl", "result: " + result);
		return result;
	}
	
	/**
	 * Takes the text after the first match of the name plus one separator character, up to the
	 * next "?" or "&". For example, "shop.example?product=123&sharerId=9" with "product" matches
	 * at 13 and cuts from 21 to give "123&sharerId=9", and the "&" then trims it to "123".
	 */
	private static String parseParamFromUrl(String url, String param) {
		String result = null;
		
		// extract "product=" params. example of such url:  shop.example?product=1234567890
		int paramMark = url.indexOf(param);
		// No match anywhere in the URL leaves the result null.
		if (paramMark != -1) {
			String fromParam = url.substring(paramMark + param.length() + 1);
			
			int qMarkIndex = fromParam.indexOf("?");
			if (qMarkIndex == -1) {
				int ampMarkIndex = fromParam.indexOf("&");
				if (ampMarkIndex == -1) {
					result = fromParam;
				}
				else {
					result = fromParam.substring(0, ampMarkIndex);
				}
			}
			else {
				result = fromParam.substring(0, qMarkIndex);
			}
		}
		
		MbLog.i(clazz, "parseParamFromUrl", "end. result: " + result);
		return result;
	}
	
	private String extractInvokingUrl() {
		String result = null;
		
		Uri data = getIntent().getData();
		if (data != null && data.isHierarchical()) {
			result = getIntent().getDataString();
		}
		
		MbLog.i(clazz, "extractInvokingUrl", "result: " + result);
		return result;
	}

	/**
	 * Unregisters the receiver registered in onCreate and drops a pending splash timeout so it
	 * cannot run after destruction.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		MbLog.i(clazz, "onDestroy", "start");
		
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(deepLinkReceiver);
    	splashHandler.removeCallbacksAndMessages(null);
    	
    	MixPanelMgr.flush();
		
		MbLog.i(clazz, "onDestroy", "end");
	}

	///////////////////////////
	// Deep Link
	///////////////////////////
	
	private BroadcastReceiver deepLinkReceiver = new BroadcastReceiver() {
		// Handles local JUMP_TO_PRODUCT_SCREEN broadcasts. A broadcast without a product id still
		// retries the jump, which lets a URL-supplied id proceed once the other conditions hold.
		@Override
		public void onReceive(Context context, Intent intent) {
			MbLog.i(clazz, "deepLinkReceiver:onReceive", "start");
			
			String deepLinkProductId = intent.getStringExtra("DEEP_LINK_PRODUCT_ID");
			MbLog.i(clazz, "deepLinkReceiver:onReceive", "deepLinkProductId: " + deepLinkProductId);
			if (deepLinkProductId != null) {
				handleDeepLinkUninstalledPart(deepLinkProductId, intent);
            }
			jumpToProductScreenIfEverythingIsSet();
			
			MbLog.i(clazz, "deepLinkReceiver:onReceive", "end");
		}
	};
	
    /**
     * LocalBroadcastManager delivers only broadcasts sent within this app's process.
     */
    private void setupDeepLinkReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("JUMP_TO_PRODUCT_SCREEN");
        LocalBroadcastManager.getInstance(this).registerReceiver(deepLinkReceiver, intentFilter);
    }

    /**
     * Stores the broadcast id, which then takes precedence over the URL id in
     * getDeepLinkProductId, and repeats the first-launch install check.
     */
    private void handleDeepLinkUninstalledPart(String deepLinkProductId, Intent intent) {
        deepLinkUninstalledProductId = deepLinkProductId;
        String sharerId = intent.getStringExtra("DEEP_LINK_SHARER_ID");
        
        MbAnalytics.log(MbEvent.Type.ExpDeepLinkNotInstalled, false, MbEvent.Key.productId, deepLinkUninstalledProductId, MbEvent.Key.eventDescription, sharerId);
        
        onAppInstalled();
    }
    
    /**
     * Synchronized on this activity. For example, with permissions granted, the consumer loaded,
     * id "123" and the flag false, it sets the flag and loads "123". If any condition fails, it
     * returns without action and a later caller retries.
     */
    synchronized private void jumpToProductScreenIfEverythingIsSet() {
    	MbLog.i(clazz, "jumpToProductScreenIfEverythingIsSet", "start");
    	
		boolean permissionsRequestNeeded = permissionsMgr.isPermissionsRequestNeeded(SplashActivity.this);
		boolean consumerWasLoaded = ConsumerDataMgr.isConsumerWasLoaded();
		String deepLinkProductId = getDeepLinkProductId();
    	
    	MbLog.e(clazz, "jumpToProductScreenIfEverythingIsSet", "permissionsRequestNeeded: " + permissionsRequestNeeded + "  ,  consumerWasLoaded: " + consumerWasLoaded + "  ,  deepLinkProductId: " + deepLinkProductId);
		
		if (!permissionsRequestNeeded && consumerWasLoaded && !TextUtils.isEmpty(deepLinkProductId)) {
			if (deepLinkExecuted == false) {
				// Set before the asynchronous request so a call made while the request is in
				// flight is skipped.
				deepLinkExecuted = true;
		    	loadProductById(deepLinkProductId);
			}
			else {
				MbLog.w(clazz, "jumpToProductScreenIfEverythingIsSet", "deep link already executed");
			}
		}
		
		MbLog.i(clazz, "jumpToProductScreenIfEverythingIsSet", "end");
    }
    
    /**
     * Fetches the product from the server, showing the progress bar meanwhile. On success it
     * attaches the product to a fresh order and opens the snapture or product screen. On failure
     * it falls back to normal routing.
     */
    private void loadProductById(final String productId) {
    	MbLog.i(clazz, "loadProductById", "start. productId: " + productId + "  ,  deepLinkExecuted: " + deepLinkExecuted);
    	
		Renravel.getInstance().startNewOrder();
    	
	   	// This lookup relies on the splash layout having been set earlier by setContentView.
	   	final View loadingIcon = getViewById(R.id.mbuy_progress_bar);
	   	loadingIcon.setVisibility(View.VISIBLE);
    	
    	Mobiliback.getProductById(productId, new MbServerListener<Product>() {
    		@Override
    		public void onResponse(Product product) {
    			MbLog.i(clazz, "loadProductById:onResponse", "start");
    			
    			// Restarts the order again on response so the fetched product goes onto a new
    			// order.
    			Renravel.getInstance().startNewOrder();
    			Order order = Renravel.getInstance().getOrder();
    		    order.setProduct(product);
    		    
    		    loadingIcon.setVisibility(View.GONE);
    		    
    		    boolean isSnapture = product.isSnapture();
    		    if (isSnapture) {
    		    	// Setting the flag here keeps a later moveToProductActivity call from also
    		    	// navigating.
    		    	movingToAnotherActivity = true;
    		    	UiUtils.moveToAnotherActivityAndFinish(SplashActivity.this, SnaptureViewActivity.class);
    		    }
    		    else {
    		    	// if variants were loaded but one or all had invalid sizes or colors than remove variants from product completely
        		    product.removeVariantsCompletelyIfBadlyDefined();
    		    	
        		    moveToProductActivity();
    		    }
    		    
    		    MbLog.i(clazz, "loadProductById:onResponse", "end");
    		}

    		@Override
    		public void onErrorResponse(VolleyError error) {
    			MbLog.e(clazz, "loadProductById", "Error getting product by Id: " + productId + VolleyRequest.toString(error));
    			
    			loadingIcon.setVisibility(View.GONE);
    			// This path clears both deep-link ids, so the failed link is not attempted again.
    			moveToMainActivityOrFoundMictures();
    		}
		});
    }
    
    /**
     * Synchronized check-then-set, so two callers cannot both start ProductActivity.
     */
    synchronized private void moveToProductActivity() {
    	MbLog.i(clazz, "moveToProductActivity", "start. movingToAnotherActivity: " + movingToAnotherActivity);
    	if (!movingToAnotherActivity) {
	    	movingToAnotherActivity = true;
			UiUtils.moveToAnotherActivityAndFinish(this, ProductActivity.class);
    	}
    	MbLog.i(clazz, "moveToProductActivity", "end");
    }
    
	@Override
	public void onBackPressed() {
		MbLog.i(clazz, "onBackPressed", "start");
		
		finish();
		
		MbLog.i(clazz, "onBackPressed", "end");
	}

    /**
     * Forwards the results to PermissionsMgr. Without a deep link it re-initializes Renravel and
     * routes to the tour or the main flow. With a deep link it retries the product jump.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
    	MbLog.i(clazz, "onRequestPermissionsResult", "onRequestPermissionsResult. Permissions " + Arrays.toString(permissions) + "  ,  grantResults: " + Arrays.toString(grantResults));
        permissionsMgr.areSpecifiedPermissionsGranted(requestCode, permissions, grantResults);
        MbLog.i(clazz, "onRequestPermissionsResult", "deepLinkUninstalledProductId: " + deepLinkUninstalledProductId + "deepLinkInstalledProductId: " + deepLinkInstalledProductId);
        // Uses isEmpty, so empty strings count as no deep link here.
        if (TextUtils.isEmpty(deepLinkUninstalledProductId) && TextUtils.isEmpty(deepLinkInstalledProductId)) {
            boolean userClickedOnNotifToOpenApp = getIntent().getBooleanExtra("USER_CLICKED_ON_NOTIF_TO_OPEN_APP_KEY", false);
        	Renravel.getInstance().init(userClickedOnNotifToOpenApp);
            
            boolean tourShown = SharedPrefsUtils.getBoolean(TourActivity.TOUR_SHOWN_KEY);
            if (!tourShown) {
            	UiUtils.moveToAnotherActivityAndFinish(this, TourActivity.class);
            }
            else {
            	moveToMainActivityOrFoundMictures();
            }
		}
		else {
			jumpToProductScreenIfEverythingIsSet();
		}
    }

	/**
	 * Clears both deep-link ids so later getDeepLinkProductId calls return null. The
	 * GO_TO_FOUND_MICTURES_KEY extra, false by default, selects the mictures screen over
	 * MainActivity.
	 */
	private void moveToMainActivityOrFoundMictures() {
		MbLog.i(clazz, "moveToMainActivityOrFoundMictures", "start");
		
		deepLinkUninstalledProductId = null;
		deepLinkInstalledProductId = null;

    	boolean goToFoundMicturesActivity = getIntent().getBooleanExtra("GO_TO_FOUND_MICTURES_KEY", false);
    	MbLog.i(clazz, "moveToMainActivityOrFoundMictures", "goToFoundMicturesActivity: " + goToFoundMicturesActivity);
    	if (goToFoundMicturesActivity) {
    		moveToMicturesActivity();
    	}
    	else {
    		UiUtils.moveToAnotherActivityAndFinish(this, MainActivity.class);
    	}
    	
    	MbLog.i(clazz, "moveToMainActivityOrFoundMictures", "end");
	}
	
    /**
     * Cancels the mictures notification and starts MicturesActivity only if this activity is
     * started.
     */
    private void moveToMicturesActivity() {
    	MbLog.i(clazz, "moveToMicturesActivity", "start");
    	
        NotificationManager notificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationMgr.cancel(MicturesMgr.NOTIF_ID);
        
    	if (isStarted()) {
            Intent newIntent = new Intent(this, MicturesActivity.class);
            // The empty-state flag is passed explicitly as true or false so the target screen
            // always receives the extra.
            boolean allMicturesEmpty = MicturesMgr.isAllMicturesEmpty();
            newIntent.putExtra("ARRIVED_FROM_NOTIF_KEY", true);
            if (allMicturesEmpty) {
            	newIntent.putExtra("ALL_MICTURES_EMPTY_KEY", true);
            }
            else {
            	newIntent.putExtra("ALL_MICTURES_EMPTY_KEY", false);
            }
            newIntent.putExtra("SECTION_NAME_KEY", MictureStatus.found);
            startActivity(newIntent);
    	}
    	
    	// Finishes even when the new activity was not started.
    	UiUtils.finish(this);
    	
    	MbLog.i(clazz, "moveToMicturesActivity", "end");
    }

    ///////////////////////////
	// setters & getters
	///////////////////////////
	
    public static String getDeepLinkProductId() {
    	// The uninstalled id wins. The installed id is used when the uninstalled one is null or
    	// empty, so uninstalled "" with installed "55" gives "55".
    	String result = deepLinkUninstalledProductId;
    	if (TextUtils.isEmpty(result)) {
    		result = deepLinkInstalledProductId;
    	}
		return result;
	}

	/**
	 * Stays true after a load starts until a new onCreate resets it.
	 */
	public static boolean isDeepLinkExecuted() {
		return deepLinkExecuted;
	}

	/**
	 * Checks only for null, so an empty string counts as set, unlike getDeepLinkProductId.
	 */
	public static boolean isDeeplinkSet() {
		return deepLinkUninstalledProductId != null || deepLinkInstalledProductId != null;
	}

	/**
	 * Leaves deepLinkExecuted unchanged.
	 */
	public static void resetDeepLinks() {
		SplashActivity.deepLinkUninstalledProductId = null;
		SplashActivity.deepLinkInstalledProductId = null;
	}

	/**
	 * Stores the id directly, without the analytics event and install check done by
	 * handleDeepLinkUninstalledPart.
	 */
	public static void setDeepLinkUninstalledProductId(String deepLinkUninstalledProductId) {
		SplashActivity.deepLinkUninstalledProductId = deepLinkUninstalledProductId;
	}

	
}
