/*
 * Runs the SDK's start screen, which switches between an idle INITIATION layout and a
 * READY_TO_SNAP camera layout. The switch is driven by the main button, the close button, the back
 * key and scan callbacks from CraftarMgr and ScanMgr. startScanning and stopScanning animate the
 * same views in opposite directions and flip the screenMode field, which the click handlers read
 * to decide what a tap means. Gallery picks go either to cloud search or to the micture upload
 * dialog. Local broadcast receivers, registered and unregistered in matching lifecycle callbacks,
 * refresh store results, badges and the credit message. A side drawer opens the catalog, orders,
 * tour, policy pages and support email.
 */
package com.renravel.sdk.screens.initiation;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.craftar.CraftARResult;
import com.renravel.sdk.R;
import com.renravel.sdk.common.AppEvents;
import com.renravel.sdk.common.Renravel;
import com.renravel.sdk.common.ScanMgr;
import com.renravel.sdk.common.TextViewsAdapter;
import com.renravel.sdk.common.WebActivity;
import com.renravel.sdk.common.tos.Order;
import com.renravel.sdk.common.tos.Product;
import com.renravel.sdk.core.AdminActivity;
import com.renravel.sdk.core.FlowMgr;
import com.renravel.sdk.core.MbAnalytics;
import com.renravel.sdk.core.MbEvent.Type;
import com.renravel.sdk.core.MbLog;
import com.renravel.sdk.core.RenravelLib;
import com.renravel.sdk.core.PermissionsMgr;
import com.renravel.sdk.core.TimesMgr;
import com.renravel.sdk.core.UpgradeMgr;
import com.renravel.sdk.core.appconfig.AppConfig;
import com.renravel.sdk.core.appconfig.AppConfigMgr;
import com.renravel.sdk.core.gui.MbAlertDialogFragment;
import com.renravel.sdk.core.gui.MbAlertDialogFragment.AlertListener;
import com.renravel.sdk.mictures.Micture;
import com.renravel.sdk.mictures.MicturesMgr;
import com.renravel.sdk.mictures.MicturesSectionsActivity;
import com.renravel.sdk.mictures.UploadMictureDialogFragment;
import com.renravel.sdk.model.ConsumerData;
import com.renravel.sdk.model.ConsumerDataMgr;
import com.renravel.sdk.screens.catalog.CatalogActivity;
import com.renravel.sdk.screens.postorders.OrderHistoryActivity;
import com.renravel.sdk.screens.product.ProductActivity;
import com.renravel.sdk.screens.splashandtour.TourActivity;
import com.renravel.sdk.snaptures.SnaptureTourActivity;
import com.renravel.sdk.snaptures.SnaptureViewActivity;
import com.renravel.sdk.snaptures.SnapturesActivity;
import com.renravel.sdk.thirdparties.CraftarMgr;
import com.renravel.sdk.thirdparties.MbCloudSearchController;
import com.renravel.sdk.utils.ImageUtils;
import com.renravel.sdk.utils.MbUtils;
import com.renravel.sdk.utils.UiUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements AlertListener so the camera-permission alert can call back into onAlertFinish, and
 * OnClickListener so one onClick can serve every drawer item.
 */
public class MainActivity extends MbCraftarActivity implements Serializable, OnClickListener, AlertListener {

	/**
	 * Passed as the first argument to every MbLog call so log lines name this class.
	 */
	private final static Class<?> clazz = MainActivity.class;
	/**
	 * Request code for startActivityForResult; onActivityResult treats it exactly like
	 * GALLERY_ACTIVITY_RESULT.
	 */
	private static final int CAMERA_ACTIVITY_RESULT = 3009;
	/**
	 * Request code sent by selectFromCameraRoll and matched again in onActivityResult.
	 */
	private static final int GALLERY_ACTIVITY_RESULT = 3008;

	private DrawerLayout drawerLayout;
	/**
	 * Holds the current layout state; startScanning sets READY_TO_SNAP and stopScanning sets
	 * INITIATION, and the scan button, close button, badge code and credit receiver all branch on
	 * it.
	 */
	private ScreenMode screenMode;
	/**
	 * Kept so stopScanning can cancel the top message's slide-in if scanning ends before that
	 * animation has run.
	 */
	private Animator topMsgAppearAnimator;
	private PermissionsMgr permissionsMgr;
	private ScanMgr scanMgr;
	private CraftarMgr craftarMgr;
	/**
	 * The drawer's content view, passed to closeDrawer in onResume.
	 */
	private LinearLayout drawerList;
	/**
	 * Stays null until the first startScanning records the button's window Y; onStart also reads
	 * it as a sign that a scan was started before.
	 */
	private Float mainButtonOriginalYAxis;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MbLog.i(clazz, "onCreate", "start");
		// Config must be ready before any AppConfig text or flag lookups in the later lifecycle
		// callbacks.
		AppConfigMgr.initIfNotInitializedYet();
		setContentView(R.layout.mbuy_activity_main);
		// Starts idle; onStart then calls stopScanning(false), which sets the same mode and lays
		// out the idle views without animation.
		screenMode = ScreenMode.INITIATION;
		permissionsMgr = PermissionsMgr.getInstance();
		// Registers this instance so UpgradeMgr can show its dialog here when onResume calls
		// showUpgradeDialogIfNeeded.
		UpgradeMgr.getInstance().setMainActivity(this);
		craftarMgr = CraftarMgr.getInstance();
		scanMgr = new ScanMgr(this);
		MicturesMgr.init();
		MbApertureView.resetFactors();
		MbLog.i(clazz, "onCreate", "end");
	}

	/**
	 * Maps each view id to a config text key through AppConfig.assignMbText; onResume calls it
	 * each time, so texts pick up current config values.
	 */
	private void setupTexts() {
		AppConfig.assignMbText(this, R.id.mbuy_main_menu_item_uploaded_pictures, "mbuy_main_menu_item_uploaded_pictures");
		AppConfig.assignMbText(this, R.id.mbuy_main_menu_item_snaptures, "mbuy_main_menu_item_snaptures");
		AppConfig.assignMbText(this, R.id.mbuy_main_menu_header, "mbuy_main_menu_header");
		AppConfig.assignMbText(this, R.id.mbuy_menu_item_contact_us, "mbuy_main_menu_item_contact_us");
		AppConfig.assignMbText(this, R.id.mbuy_menu_item_catalog, "mbuy_main_menu_item_catalog");
		AppConfig.assignMbText(this, R.id.mbuy_main_menu_item_snaptures, "mbuy_main_menu_item_snaptures");
		AppConfig.assignMbText(this, R.id.mbuy_menu_item_orders_history, "mbuy_main_menu_item_order_history");
		AppConfig.assignMbText(this, R.id.mbuy_menu_item_terms_of_service, "mbuy_main_menu_item_terms_of_service");
		AppConfig.assignMbText(this, R.id.mbuy_menu_item_return_policy, "mbuy_main_menu_item_return_policy");
		AppConfig.assignMbText(this, R.id.mbuy_menu_item_privacy_policy, "mbuy_main_menu_item_privacy_policy");
		AppConfig.assignMbText(this, R.id.mbuy_menu_item_shipping_policy, "mbuy_main_menu_item_shipping_policy");
		AppConfig.assignMbText(this, R.id.mbuy_menu_item_app_tour, "mbuy_main_menu_item_app_tour");
		AppConfig.assignMbText(this, R.id.mbuy_main_menu_item_uploaded_pictures, "mbuy_main_menu_item_uploaded_pictures");
		// The top message gets the initiation guide text, which startScanning later slides into
		// view.
		AppConfig.assignMbText(this, R.id.mbuy_top_msg, "mbuy_initiation_guide");
	}

	/**
	 * Called from onStart, so listeners are attached again on every start, after views are fetched
	 * in initDrawerLayout.
	 */
	private void setupUI() {
		MbLog.i(clazz, "setupUI", "start");
		initDrawerLayout();

		View mainMenuIcon = getViewById(R.id.mbuy_main_menu_icon);
		mainMenuIcon.setOnClickListener(new OnClickListener() {
			@Override
			@SuppressLint("RtlHardcoded")
			public void onClick(View v) {
				drawerLayout.openDrawer(Gravity.LEFT);
			}
		});
		View closeButton = getViewById(R.id.mbuy_close_btn);
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Scanning can be active either because CraftarMgr is finding or because the
				// screen is in READY_TO_SNAP waiting for a tap. Either case stops it with
				// animations.
				boolean duringScanning = craftarMgr.isFinding();
				if (duringScanning || screenMode == ScreenMode.READY_TO_SNAP) {
					stopScanning(true);
				}
			}
		});
		setupScanButton();
		setupSmallRightTopLogo();
		setupOpenGallerybutton();
		MbLog.i(clazz, "setupUI", "end");
	}

	/**
	 * Run from onResume so the banner follows AppConfig.isSnapturesEnabled. When disabled, the
	 * banner is hidden, made transparent and its listener removed, so it can't be tapped.
	 */
	private void setupSnaptureBanner() {
		View banner = getViewById(R.id.mbuy_snapture_create_banner);
		if (AppConfig.isSnapturesEnabled) {
			banner.setVisibility(View.VISIBLE);
			banner.setAlpha(1);
			banner.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					MbAnalytics.log(Type.UserClickOnCreateSnapture, false);
					// Registers this activity's simple name with FlowMgr before the snapture tour
					// opens.
					FlowMgr.setActivityNameNotToFinishFuture(MainActivity.class.getSimpleName());
					startActivity(new Intent(MainActivity.this, SnaptureTourActivity.class));
				}
			});
		} else {
			banner.setVisibility(View.GONE);
			banner.setAlpha(0);
			banner.setOnClickListener(null);
		}
	}

	private void setupOpenGallerybutton() {
		ImageView openGalleryButton = (ImageView) getViewById(R.id.mbuy_open_gallery);
		openGalleryButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				selectFromCameraRoll();
			}
		});
	}

	/**
	 * ACTION_PICK on external image media lets the user choose one image; the result arrives in
	 * onActivityResult under GALLERY_ACTIVITY_RESULT.
	 */
	private void selectFromCameraRoll() {
		Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(pickPhoto, GALLERY_ACTIVITY_RESULT);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		MbLog.i(clazz, "onActivityResult", "start");

		switch (requestCode) {
			case CAMERA_ACTIVITY_RESULT:
			case GALLERY_ACTIVITY_RESULT:
				// Cancelled picks are ignored; only RESULT_OK reads the returned data URI.
				if (resultCode == RESULT_OK) {
					Uri selectedImage = imageReturnedIntent.getData();
					String scheme = selectedImage.getScheme();
					MbLog.i(clazz, "onActivityResult", "Image URI scheme: " + scheme);
					// The bitmap is loaded with its orientation corrected before it is searched or
					// stored.
					Bitmap bitmap = ImageUtils.loadProperlyOrientedBitmap(this, selectedImage);
					MbCloudSearchController mbCloudSearchController = CraftarMgr.getInstance().getMbCloudSearchController();
					// Without a cloud search controller, the image becomes a new micture and the
					// upload dialog opens, marked as coming from the gallery.
					if (mbCloudSearchController == null) {
						MbLog.i(clazz, "onActivityResult", "mbCloudSearchController is null");
						MicturesMgr.startNewMicture(bitmap);
						showMictureDialog(true);
					} else {
						// The progress bar stays up while the controller works on the image;
						// showMictureDialog or onStart hides it again.
						getViewById(R.id.mbuy_progress_bar).setVisibility(View.VISIBLE);
						mbCloudSearchController.handleImageFromGallery(bitmap);
					}
				}
				break;
		}
	}

	/**
	 * Both badges show the same count string from MicturesMgr. In READY_TO_SNAP, the menu button
	 * badge is made visible but its alpha is left as startScanning faded it, so it stays hidden
	 * until stopScanning fades it back.
	 */
	private void setupBadges() {
		TextView menuButtonBadgeTv = (TextView) getViewById(R.id.mbuy_menu_button_badge);
		TextView menuItemBadgeTv = (TextView) getViewById(R.id.mbuy_menu_item_badge);
		boolean shouldShowBadge = shouldShowBadge();
		if (shouldShowBadge) {
			String foundUnvisitedMicturesCountStr = MicturesMgr.buildFoundUnvisitedMicturesCountStr();
			menuButtonBadgeTv.setVisibility(View.VISIBLE);
			menuButtonBadgeTv.setText(foundUnvisitedMicturesCountStr);
			if (screenMode == ScreenMode.INITIATION) {
				menuButtonBadgeTv.setAlpha(1);
			}
			menuItemBadgeTv.setVisibility(View.VISIBLE);
			menuItemBadgeTv.setText(foundUnvisitedMicturesCountStr);
		} else {
			menuButtonBadgeTv.setVisibility(View.GONE);
			menuButtonBadgeTv.setAlpha(0);
			menuItemBadgeTv.setVisibility(View.GONE);
		}
	}

	/**
	 * True only when MicturesMgr reports more than zero found unvisited mictures; zero or a
	 * negative count hides the badges.
	 */
	private boolean shouldShowBadge() {
		boolean result = false;
		int foundUnvisitedMicturesCount = MicturesMgr.getFoundUnvisitedMicturesCount();
		if (foundUnvisitedMicturesCount > 0) {
			result = true;
		}
		MbLog.i(clazz, "shouldShowBadge", "foundUnvisitedMicturesCount: " + foundUnvisitedMicturesCount);
		return result;
	}

	private void setupSmallRightTopLogo() {
		// Build flavor check
		if (!"full".equals("PartnerOne")) {
			ImageView smallRightTopLogo = (ImageView) getViewById(R.id.mbuy_small_right_top_logo);
			smallRightTopLogo.setVisibility(View.GONE);
		}
	}

	private void setupScanButton() {
		View scanButton = getViewById(R.id.mbuy_main_button);
		scanButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same button means two things: in INITIATION it checks permission and opens
				// the scanning layout, and in READY_TO_SNAP it asks CraftarMgr to start finding.
				if (screenMode == ScreenMode.INITIATION) {
					startScanningIfCameraPermissionGranted();
				} else if (screenMode == ScreenMode.READY_TO_SNAP) {
					craftarMgr.startFinding();
				}
			}
		});
	}

	private void startScanningIfCameraPermissionGranted() {
		MbLog.i(clazz, "startScanningIfCameraPermissionGranted", "start");
		// Without camera permission, an alert is shown with this activity as its listener, and
		// onAlertFinish then requests permissions.
		boolean cameraPermissionGranted = permissionsMgr.isPermissionGranted(this, Manifest.permission.CAMERA);
		if (cameraPermissionGranted) {
			startScanning();
		} else {
			String title = AppConfig.mbText("mbuy_generic_oops");
			String body = AppConfig.mbText("mbuy_common_permission_needed_camera_body");
			MbAlertDialogFragment.showAlert(title, body, this, null, this, true);
		}
		MbLog.i(clazz, "startScanningIfCameraPermissionGranted", "end");
	}

	@Override
	public void onAlertFinish() {
		MbLog.i(clazz, "onAlertFinish", "start");
		PermissionsMgr.getInstance().setPermissionsProcessStarted(false);
		PermissionsMgr.getInstance().requestPermissions(MainActivity.this);
	}

	/**
	 * The argument records whether the image came from the gallery (true) or from a failed camera
	 * recognition (false). When mictures are disabled, a snap-failed alert is shown instead of the
	 * dialog.
	 */
	private void showMictureDialog(boolean isMictureFromGallery) {
		if (AppConfig.isMicturesEnabled) {
			getViewById(R.id.mbuy_progress_bar).setVisibility(View.GONE);
			MicturesMgr.setIsMictureFromGallery(isMictureFromGallery);
			Micture newMicture = MicturesMgr.getNewMicture();
			// If MicturesMgr has no new micture, nothing is shown, but the progress bar is still
			// hidden.
			if (newMicture != null) {
				UploadMictureDialogFragment dialogFragment = new UploadMictureDialogFragment();
				stopProcessing();
				dialogFragment.show(getFragmentManager(), null);
			}
		} else {
			String title = AppConfig.mbText("mbuy_snap_attempt_failed_title");
			String body = AppConfig.mbText("mbuy_snap_attempt_failed_body");
			MbAlertDialogFragment.showAlert(title, body, this, null);
		}
	}

	/**
	 * Rebuilds the adapter on each call. The list holds at most one entry, the credit message, and
	 * only when credit is non-null and above zero; an empty list is still faded in or out
	 * according to show.
	 */
	private void setupBottomMsgs(boolean show) {
		MbLog.i(clazz, "setupBottomMsgs", "start");
		ListView bottomMsgs = (ListView) getViewById(R.id.mbuy_bottom_msgs);
		TextViewsAdapter adapter = new TextViewsAdapter();
		List<TextView> msgsList = new ArrayList<TextView>();
		Double credit = ConsumerDataMgr.getCredit();
		if ((credit != null) && (credit > 0)) {
			TextView tv = createCreditBottomMsg();
			msgsList.add(tv);
		}
		adapter.setTextViews(msgsList);
		bottomMsgs.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		if (show) {
			UiUtils.fade(this, R.id.mbuy_bottom_msgs, 500, true, 300);
		} else {
			UiUtils.fade(this, R.id.mbuy_bottom_msgs, 300, false, 0);
		}
		MbLog.i(clazz, "setupBottomMsgs", "end");
	}

	private TextView createCreditBottomMsg() {
		Double credit = ConsumerDataMgr.getCredit();
		// Defaults to a dollar sign; the formatted amount is placed into the config text template
		// for the credit bar.
		String currency = "$";
		if ("full".equals("PartnerOne")) {
			currency = "\u20aa";
		}
		String formattedCredit = Product.getFormattedPrice(credit, currency);
		String creditBarText = AppConfig.mbText("mbuy_ordering_credit_bar", formattedCredit);
		TextView result = createBottomMsg(creditBarText, R.drawable.mbuy_credit, null);
		return result;
	}

	/**
	 * Resolves a string resource and delegates to the String overload.
	 */
	private TextView createBottomMsg(int textId, int drawableId, OnClickListener listener) {
		String text = getString(textId);
		TextView result = createBottomMsg(text, drawableId, listener);
		return result;
	}

	private TextView createBottomMsg(String text, int drawableId, OnClickListener listener) {
		TextView result = (TextView) LayoutInflater.from(this).inflate(R.layout.mbuy_strings_with_icons_list_item, null, false);
		result.setText(text);
		Drawable icon = getResources().getDrawable(drawableId);
		int pixels = (int) UiUtils.dpToPixels(30);
		// setCompoundDrawables draws with the drawable's own bounds, so they are set here to a
		// 30dp square first.
		icon.setBounds(0, 0, pixels, pixels);
		result.setCompoundDrawables(icon, null, null, null);
		if (listener != null) {
			result.setOnClickListener(listener);
		}
		return result;
	}

	/**
	 * Opens the scanning layout without starting recognition itself; screenMode becomes
	 * READY_TO_SNAP only at the end, so the scan button's next tap calls craftarMgr.startFinding.
	 */
	private void startScanning() {
		MbLog.i(clazz, "startScanning", "start");
		setVisibility(R.id.mbuy_admin_scan_details, View.GONE);

		// Clears timing data and the last scan URL so a new scan starts without values from the
		// previous one.
		TimesMgr.cleanAllTimes();
		CraftarMgr.lastSuccessfulScanUrl = "";
		// Must run before moveMainButtonDown, or the moved position would be recorded instead of
		// the original one.
		saveOriginalPlaceOfMainButton();

		MainActivityAnimations.moveMainButtonDown(this);

		// Hides the error text and triangle, and fades out the tap-to-snap message if it is
		// visible.
		showMButtonMsg(false, null, null);
		View view = findViewById(R.id.mbuy_main_menu_icon);
		float startPoint = view.getY();
		// The menu icon moves to -60dp, above the top edge, while the close button comes down to
		// 10dp, which is the reverse of stopScanning.
		float endPoint = UiUtils.dpToPixels(-60);
		UiUtils.moveView(this, view, UiUtils.AnimDirection.UP, startPoint, endPoint, 300, 0);

		view = findViewById(R.id.mbuy_close_btn);
		startPoint = view.getY();
		endPoint = UiUtils.dpToPixels(10);
		UiUtils.moveView(this, view, UiUtils.AnimDirection.DOWN, startPoint, endPoint, 300, 400);

		if (!"full".equals("PartnerOne")) {
			startPoint = findViewById(R.id.mbuy_top_msg).getX();
			endPoint = UiUtils.dpToPixels(75);
			// The returned animator is kept so stopScanning can cancel it.
			topMsgAppearAnimator = UiUtils.moveView(this, R.id.mbuy_top_msg, UiUtils.AnimDirection.LEFT, startPoint, endPoint, 300, 3000);
		}

		MainActivityAnimations.openApertureHorizontal(this, false);
		MainActivityAnimations.openApertureUp(this, false);
		MainActivityAnimations.openApertureDown(this, false);

		UiUtils.fade(this, R.id.mbuy_top_logo, 500, false, 300, false);

		UiUtils.fade(this, R.id.mbuy_open_gallery, 300, true, 300, false);
		// The gallery button is enabled only in the scanning layout; stopScanning disables it
		// again.
		findViewById(R.id.mbuy_open_gallery).setEnabled(true);

		MbAnalytics.log(Type.ExpScanPage, false);

		// Bottom messages are faded out while scanning.
		setupBottomMsgs(false);
		View menuBadge = getViewById(R.id.mbuy_menu_button_badge);
		boolean shouldShowBadge = shouldShowBadge();
		if (shouldShowBadge) {
			UiUtils.fade(this, R.id.mbuy_menu_button_badge, 100, false, 0, true);
		} else {
			menuBadge.setVisibility(View.GONE);
			menuBadge.setAlpha(0);
		}

		if (AppConfig.isSnapturesEnabled) {
			UiUtils.fade(this, R.id.mbuy_snapture_create_banner, 100, false, 0);
		}

		screenMode = ScreenMode.READY_TO_SNAP;
		MbLog.i(clazz, "startScanning", "end");
	}

	/**
	 * Fills in the admin scan details before closing the scanning layout.
	 */
	public void stopScanningOnFail(boolean withAnimations) {
		AdminActivity.setupAdminScanDetails(this);
		stopScanning(withAnimations);
	}

	public void stopScanning(boolean withAnimations) {
		stopScanning(withAnimations, true, null);
	}

	/**
	 * withCraftarScanning false skips stopFinding, as handleNoItemsFound does. A non-null
	 * errorMsgId is a config text key shown under the main button instead of the tap-to-snap hint.
	 */
	private void stopScanning(boolean withAnimations, boolean withCraftarScanning, String errorMsgId) {
		MbLog.i(clazz, "stopScanning", "start. withAnimations: " + withAnimations + "  ,  withCraftarScanning: " + withCraftarScanning);
		if (withCraftarScanning) {
			craftarMgr.stopFinding();
		}

		MainActivityAnimations.moveMainButtonUp(this, withAnimations);

		// View moves and messages run only while isStarted() reports true. The main button,
		// aperture, logo, gallery button, badge and banner are reset either way.
		if (isStarted()) {
			boolean isCameraPermissionGranted = permissionsMgr.isPermissionGranted(this, Manifest.permission.CAMERA);
			if (isCameraPermissionGranted) {
				// The hint or error under the main button appears only when camera permission is
				// granted.
				if (errorMsgId != null) {
					showMButtonMsg(true, true, errorMsgId);
				} else {
					showMButtonMsg(true, false, null);
				}
			}

			int animDuration = 300;
			if (!withAnimations) {
				// A 1ms duration makes the same moveView calls apply the idle layout almost at
				// once, as onStart needs.
				animDuration = 1;
			}

			View view = findViewById(R.id.mbuy_close_btn);
			float startPoint = view.getY();
			float endPoint = UiUtils.dpToPixels(-60);
			UiUtils.moveView(this, view, UiUtils.AnimDirection.UP, startPoint, endPoint, animDuration, 0);

			view = findViewById(R.id.mbuy_main_menu_icon);
			startPoint = view.getY();
			endPoint = UiUtils.dpToPixels(10);
			UiUtils.moveView(this, view, UiUtils.AnimDirection.DOWN, startPoint, endPoint, animDuration, 400);

			if (withAnimations) {
				if (topMsgAppearAnimator != null) {
					topMsgAppearAnimator.cancel();
				}
				if (!"full".equals("PartnerOne")) {
					view = findViewById(R.id.mbuy_top_msg);
					startPoint = view.getX();
					endPoint = UiUtils.dpToPixels(370);
					UiUtils.moveView(this, view, UiUtils.AnimDirection.RIGHT, startPoint, endPoint, 300, 0);
				}

				MbAnalytics.log(Type.ExpInitiationPage, false);
			}
		}

		MbApertureView.stopScanLineAnim();

		if (withAnimations) {
			MainActivityAnimations.openApertureHorizontal(this, true);
			MainActivityAnimations.openApertureUp(this, true);
			MainActivityAnimations.openApertureDown(this, true);
		} else {
			// Without animations the aperture factors are reset directly and the overlay is
			// invalidated so it redraws in its idle state.
			MbApertureView.resetFactors();
			View overlayView = getViewById(R.id.mbuy_overlay);
			overlayView.invalidate();
		}

		UiUtils.fade(this, R.id.mbuy_top_logo, 500, true, 300);

		setupBottomMsgs(true);

		if (withAnimations) {
			UiUtils.fade(this, R.id.mbuy_open_gallery, 300, false, 0, false);
			findViewById(R.id.mbuy_open_gallery).setEnabled(false);
		} else {
			View openGallerybutton = getViewById(R.id.mbuy_open_gallery);
			openGallerybutton.setAlpha(0);
			openGallerybutton.setEnabled(false);
		}

		View menuBadge = getViewById(R.id.mbuy_menu_button_badge);
		boolean shouldShowBadge = shouldShowBadge();
		if (shouldShowBadge) {
			UiUtils.fade(this, R.id.mbuy_menu_button_badge, 100, true, 0);
		} else {
			menuBadge.setVisibility(View.GONE);
			menuBadge.setAlpha(0);
		}

		if (AppConfig.isSnapturesEnabled) {
			UiUtils.fade(this, R.id.mbuy_snapture_create_banner, 100, true, 0);
		}

		// Set last, so the screen counts as scanning until every reset step above has run.
		screenMode = ScreenMode.INITIATION;
		MbLog.i(clazz, "stopScanning", "end");
	}

	private void setVisibility(int viewId, int visibility) {
		View view = getViewById(viewId);
		view.setVisibility(visibility);
	}

	/**
	 * Also assigns the inherited progressBar field. Every drawer item uses this activity as its
	 * listener, so onClick dispatches by view id.
	 */
	private void initDrawerLayout() {
		progressBar = (ProgressBar) getViewById(R.id.mbuy_progress_bar);
		drawerLayout = (DrawerLayout) getViewById(R.id.mbuy_drawer_layout);
		drawerList = (LinearLayout) getViewById(R.id.mbuy_drawer);

		getViewById(R.id.mbuy_menu_title).setOnClickListener(this);
		getViewById(R.id.mbuy_menu_item_catalog).setOnClickListener(this);
		getViewById(R.id.mbuy_menu_item_snaptures).setOnClickListener(this);
		getViewById(R.id.mbuy_menu_item_orders_history).setOnClickListener(this);
		getViewById(R.id.mbuy_menu_item_app_tour).setOnClickListener(this);
		getViewById(R.id.mbuy_menu_item_mictures).setOnClickListener(this);
		getViewById(R.id.mbuy_menu_item_return_policy).setOnClickListener(this);
		getViewById(R.id.mbuy_menu_item_privacy_policy).setOnClickListener(this);
		getViewById(R.id.mbuy_menu_item_shipping_policy).setOnClickListener(this);
		getViewById(R.id.mbuy_menu_item_terms_of_service).setOnClickListener(this);
		getViewById(R.id.mbuy_menu_item_contact_us).setOnClickListener(this);

		// Both operands of the flavor check are literals, so its result is fixed.
		hideSomeMenuItemsIfBrooklynNetsFlavor();

		// Runs after the flavor check, so the mictures and snaptures items end up following the
		// AppConfig flags.
		setupMenuItem(R.id.mbuy_menu_item_mictures, AppConfig.isMicturesEnabled);
		setupMenuItem(R.id.mbuy_menu_item_snaptures, AppConfig.isSnapturesEnabled);
	}

	private void setupMenuItem(int menuItemId, boolean enable) {
		View menuItem = getViewById(menuItemId);
		if (enable) {
			menuItem.setVisibility(View.VISIBLE);
		} else {
			menuItem.setVisibility(View.GONE);
		}
	}

	private void hideSomeMenuItemsIfBrooklynNetsFlavor() {
		if ("full".equals("PartnerTwo")) {
			View appTourMenuItem = getViewById(R.id.mbuy_menu_item_app_tour);
			View shippingPolicyMenuItem = getViewById(R.id.mbuy_menu_item_shipping_policy);
			View micturesMenuItem = getViewById(R.id.mbuy_menu_item_mictures);
			appTourMenuItem.setVisibility(View.GONE);
			shippingPolicyMenuItem.setVisibility(View.GONE);
			micturesMenuItem.setVisibility(View.GONE);
		}
	}

	@Override
	public void  onPostCreate() {
	}

	@Override
	protected void onStart() {
		super.onStart();
		MbLog.i(clazz, "onStart", "start");
		getViewById(R.id.mbuy_progress_bar).setVisibility(View.GONE);
		craftarMgr.prepareFinding(this);
		getRenravel().startNewOrder();
		MicturesMgr.loadFoundUnvisitedMicturesCount();
		setupUI();
		MbApertureView.resetFactors();
		dismissCurrentAlert();
		stopProcessing();
		stopScanning(false);
		// A non-null saved Y means startScanning ran earlier, so the main button is placed at 95dp
		// directly.
		if (mainButtonOriginalYAxis != null) {
			View mainButton = getViewById(R.id.mbuy_main_button);
			float dpToPixels = UiUtils.dpToPixels(95);
			mainButton.setY(dpToPixels);
		}
		setupBottomMsgs(true);
		UiUtils.switchToRtl(this);
		// The badge and credit receivers are registered here and unregistered in onStop, so they
		// only receive while the activity is started.
		setupBadgesReceiver();
		setupCreditReceiver();
		MbLog.i(clazz, "onStart", "end");
	}

	@Override
	public void onResume() {
		super.onResume();
		MbLog.i(clazz, "onResume", "start");
		// Texts are reassigned on each resume. Timing data and the last scan URL are cleared, as
		// in startScanning.
		setupTexts();
		TimesMgr.cleanAllTimes();
		CraftarMgr.lastSuccessfulScanUrl = "";
		boolean adminModeOn = AdminActivity.isAdminModeOn();
		if (!adminModeOn) {
			setVisibility(R.id.mbuy_admin_scan_details, View.GONE);
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("RENRAVEL_APP_EVENT_SCAN_RESULTS");
		intentFilter.addAction(AppEvents.class.toString());
    	// Registered here and unregistered in onPause, so store results and scan failures are only
    	// handled while in the foreground.
    	LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, intentFilter);
		getRenravel().broadcastNotification("INITIALIZING_SCAN", null);

		// A Product left in FlowMgr's tag reopens that product; buyProductAgain clears the tag so
		// it happens only once.
		if (needBuyAgain()) {
			buyProductAgain();
		}

		drawerLayout.closeDrawer(drawerList);
		// Clears any in-progress scan state in ScanMgr before CraftarMgr is allowed to resume
		// finding.
		scanMgr.resetProcessingScan();
		craftarMgr.startFindingIfNeeded();
		UpgradeMgr.getInstance().showUpgradeDialogIfNeeded();
		MbAnalytics.log(Type.ExpInitiationPage, false);
		setupBadges();
		setupSnaptureBanner();
		MbLog.i(clazz, "onResume", "end");
	}

	private void saveOriginalPlaceOfMainButton() {
		// Records the position only once: later scans keep the first value unless it was zero. For
		// example, a button at window y=420 stores 420f, and later calls leave it.
		if ((mainButtonOriginalYAxis == null) || (mainButtonOriginalYAxis == 0)) {
			View mainButton = getViewById(R.id.mbuy_main_button);
			int[] location = new int[2];
			mainButton.getLocationInWindow(location);
			// Index 1 of getLocationInWindow is the Y coordinate in window space.
			mainButtonOriginalYAxis = (float) location[1];
		}
	}

	private void setupBadgesReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("MICTURES_APP_EVENT");
		intentFilter.addAction(AppEvents.class.toString());
		LocalBroadcastManager.getInstance(this).registerReceiver(badgesReceiver, intentFilter);
	}

	private void setupCreditReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("MB_GENERIC_ACTION");
		intentFilter.addAction(AppEvents.class.toString());
		LocalBroadcastManager.getInstance(this).registerReceiver(mbGenericReceiver, intentFilter);
	}

	private void dismissCurrentAlert() {
		// Only the alert held by RenravelLib is closed; other dialogs are left open.
		AlertDialog currentAlert = RenravelLib.getCurrentAlert();
		if (currentAlert != null) {
			// Both dismiss and cancel are called on the same dialog.
			currentAlert.dismiss();
			currentAlert.cancel();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MbLog.i(clazz, "onPause", "start");
		// Recognition stops whenever the activity leaves the foreground; onResume restarts it
		// through startFindingIfNeeded when needed.
		craftarMgr.stopFinding();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
		MbLog.i(clazz, "onPause", "end");
	}

	@Override
	public void onStop() {
		super.onStop();
		MbLog.i(clazz, "onStop", "start");
		LocalBroadcastManager.getInstance(this).unregisterReceiver(badgesReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mbGenericReceiver);
		MbLog.i(clazz, "onStop", "end");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MbLog.i(clazz, "onDestroy", "start");
		drawerLayout = null;
		drawerList = null;
		craftarMgr = null;
		scanMgr = null;
		permissionsMgr = null;
		MbLog.i(clazz, "onDestroy", "end.");
	}

	/**
	 * True when FlowMgr's tag holds a Product, which onResume treats as a request to buy it again.
	 */
	public boolean needBuyAgain() {
		Object tag = FlowMgr.getTag();
		return ((tag != null) && (tag instanceof Product));
	}

	private void buyProductAgain() {
		Object tag = FlowMgr.getTag();
		Order order = getRenravel().getOrder();
		// If there is no current order, the tag is kept, so the next onResume tries again.
		if ((tag != null) && (tag instanceof Product) && (order != null)) {
			getRenravel().getOrder().setProduct((Product) tag);
			FlowMgr.setTag(null);
			startActivity(new Intent(this, ProductActivity.class));
		}
	}

	/**
	 * Assumes Renravel.getProduct() is non-null. Snaptures open their own view, and every other
	 * product opens ProductActivity.
	 */
	public void navigateToProduct() {
		Product product = Renravel.getProduct();
		boolean isSnapture = product.isSnapture();
		if (isSnapture) {
			startActivity(new Intent(this, SnaptureViewActivity.class));
		} else {
			startActivity(new Intent(this, ProductActivity.class));
		}
	}

	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		// The menu title opens AdminActivity only when admin mode is on; otherwise the tap only
		// closes the drawer.
		if (viewId == R.id.mbuy_menu_title) {
			boolean adminMode = AdminActivity.isAdminModeOn();
			if (adminMode) {
				startActivity(new Intent(this, AdminActivity.class));
			}
		} else if (viewId == R.id.mbuy_menu_item_catalog) {
			MbAnalytics.log(Type.UserClickCatalogTab, false);
			startActivity(new Intent(this, CatalogActivity.class));
		} else if (viewId == R.id.mbuy_menu_item_snaptures) {
			startActivity(new Intent(this, SnapturesActivity.class));
		} else if (viewId == R.id.mbuy_menu_item_orders_history) {
			MbAnalytics.log(Type.MenuItemOrderHistoryPageActivated, false);
			showOrdersHistory();
		} else if (viewId == R.id.mbuy_menu_item_app_tour) {
			MbAnalytics.log(Type.MenuItemAppTourPageActivated, false);
			showTour();
		} else if (viewId == R.id.mbuy_menu_item_mictures) {
			MbAnalytics.log(Type.UserMictureClickMenu, false);
			showMictures();
		} else if (viewId == R.id.mbuy_menu_item_terms_of_service) {
			MbAnalytics.log(Type.MenuItemTermsOfServicePageActivated, false);
			// Each policy item reads its URL from AppConfig.policiesUrls by key and opens it in
			// WebActivity with the config title.
			String policyUrl = AppConfig.policiesUrls.get("mbuy_url_terms_of_service_policy");
			String title = AppConfig.mbText("mbuy_main_menu_item_terms_of_service");
			navigateToBrowser(title, policyUrl);
		} else if (viewId == R.id.mbuy_menu_item_return_policy) {
			MbAnalytics.log(Type.MenuItemReturnPolicyPageActivated, false);
			String policyUrl = AppConfig.policiesUrls.get("mbuy_url_return_policy");
			String title = AppConfig.mbText("mbuy_main_menu_item_return_policy");
			navigateToBrowser(title, policyUrl);
		} else if (viewId == R.id.mbuy_menu_item_privacy_policy) {
			MbAnalytics.log(Type.MenuItemPrivacyPolicyPageActivated, false);
			String policyUrl = AppConfig.policiesUrls.get("mbuy_url_privacy_policy");
			String title = AppConfig.mbText("mbuy_main_menu_item_privacy_policy");
			navigateToBrowser(title, policyUrl);
		} else if (viewId == R.id.mbuy_menu_item_shipping_policy) {
			MbAnalytics.log(Type.MenuItemShippingPolicyPageActivated, false);
			String policyUrl = AppConfig.policiesUrls.get("mbuy_url_shipping_policy");
			String title = AppConfig.mbText("mbuy_main_menu_item_shipping_policy");
			navigateToBrowser(title, policyUrl);
		} else if (viewId == R.id.mbuy_menu_item_contact_us) {
			MbAnalytics.log(Type.MenuItemContactUsPageActivated, false);
			contactUs();
		}
		// Runs after every branch, including ids matched by none, so any drawer tap closes the
		// drawer.
		drawerLayout.closeDrawer(Gravity.LEFT);
	}

	private void showTour() {
		Intent intent = new Intent(this, TourActivity.class);
		// NEW_TASK with CLEAR_TASK replaces the current task with the tour. This activity finishes
		// even if the tour isn't started because isStarted() is false.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		if (isStarted()) {
			startActivity(intent);
		}
		UiUtils.finish(this);
	}

	private void showMictures() {
		startActivity(new Intent(this, MicturesSectionsActivity.class));
	}

	private void showOrdersHistory() {
		startActivity(new Intent(this, OrderHistoryActivity.class));
	}

	private void contactUs() {
		Uri mailto = Uri.fromParts("mailto", AppConfig.mbText("mbuy_common_support_email"), null);
		Intent intent = new Intent(Intent.ACTION_SENDTO, mailto);
		// The subject gets "(id)" when a consumer id is known, for example "(abc)" for id "abc";
		// otherwise an empty string.
		String consumerDataIdStr = "";
		ConsumerData consumerData = ConsumerDataMgr.getConsumerData();
		if (consumerData != null) {
			String consumerDataId = consumerData.getId();
			if (consumerDataId != null) {
				consumerDataIdStr = "(" + consumerDataId + ")";
			}
		}
 		String subjectText = AppConfig.mbText("mbuy_common_support_email_subject", consumerDataIdStr);
		intent.putExtra(Intent.EXTRA_SUBJECT, subjectText);
		String appInstanceIdentifier = Renravel.getInstance().getAppInstanceIdentifier();
		String bodyText = AppConfig.mbText("mbuy_common_support_email_body", appInstanceIdentifier);
		intent.putExtra(Intent.EXTRA_TEXT, bodyText);
		// A chooser lets the user pick the mail app; the body carries the app instance identifier.
		Intent mailer = Intent.createChooser(intent, null);
		startActivity(mailer);
	}

	private void navigateToBrowser(int titleId, String url) {
		String title = getString(titleId);
		navigateToBrowser(title, url);
	}

	private void navigateToBrowser(String title, String url) {
		Intent intent = new Intent(this, WebActivity.class);
		intent.putExtra("title_key", title);
		intent.putExtra("url_key", url);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open drawer, then stops active finding, and only then leaves.
		// Unlike the close button, it doesn't check READY_TO_SNAP.
		if (drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawer(Gravity.START);
		} else {
			boolean duringScanning = craftarMgr.isFinding();
			if (duringScanning) {
				stopScanning(true);
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	protected void connectionChanged(boolean isConnected) {
		super.connectionChanged(isConnected);
		if (drawerLayout != null) {
			// While offline, the drawer is locked closed so its network-backed items can't be
			// opened; reconnecting unlocks it.
			drawerLayout.setDrawerLockMode(isConnected ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
	}

	/**
	 * The two layouts this screen switches between; see the screenMode field.
	 */
	private enum ScreenMode {
		INITIATION,
		READY_TO_SNAP
	}

	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		    String message = intent.getStringExtra("MSG_TYPE");
			// STORE_PRODUCTS carries a serialized product list and store name, which open the
			// store screen after processing stops.
			if (message.equals("STORE_PRODUCTS")) {
				stopProcessing();
				ArrayList<Product> products = (ArrayList<Product>) intent.getSerializableExtra("PRODUCTS_KEY");
				String storeName = intent.getStringExtra("STORE_NAME_KEY");
				MbUtils.showStore(MainActivity.this, storeName, products);
			}
			// A failure message closes the scanning layout, resets ScanMgr and shows the not-found
			// alert.
			if (message.equals("RENRAVEL_APP_EVENT_SCAN_RESULT_FAILUR3")) {
				stopProcessing();
				stopScanning(true);
				scanMgr.resetProcessingScan();
				MbAlertDialogFragment.showAlertByIds("mbuy_generic_uh_oh", "mbuy_snap_recognized_but_not_found", MainActivity.this, null);
			}
		}
	};

	private BroadcastReceiver badgesReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			MbLog.i(clazz, "badgesReceiver:onReceive", "start");
			// Skipped when the activity isn't started; onResume calls setupBadges anyway.
			if (isStarted()) {
				setupBadges();
			}
		}
	};

	private BroadcastReceiver mbGenericReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (isStarted()) {
				// Only the credit-loaded message is handled, and only in INITIATION, because the
				// bottom messages are hidden while scanning.
				if (intent.getStringExtra("MSG_TYPE").equals("CREDIT_LOADED_FROM_SERVER")) {
					if (screenMode == ScreenMode.INITIATION) {
						setupBottomMsgs(true);
					}
				}
			}
		}
	};
	
	@Override 
	public void onCameraOpenFailed() {
		MbLog.i(clazz, "onCameraOpenFailed", "onCameraOpenFailed");
	}

	@Override
	public void onPreviewStarted(int width, int height ) {
		MbLog.i(clazz, "onPreviewStarted", "Preview started with width: " + width + ", height: " + height);
	}

	/**
	 * Analytics differ by recognition mode: SCAN logs a timeout, while any other mode logs a
	 * recognition failure with the new micture image. stopFinding is skipped before the micture
	 * dialog opens.
	 */
	public void handleNoItemsFound(){
		MbLog.w(clazz, "handleNoItemsFound", "start. collection: " + CraftarMgr.CLOUD_COLLECTION_TOKEN);
		if (CraftarMgr.recognitionMode == CraftarMgr.RecognitionMode.SCAN) {
			MbAnalytics.log(Type.ExpScanTimeout, false);
		} else {
			Bitmap newMictureImage = MicturesMgr.getNewMictureImage();
			MbAnalytics.log(Type.ExpScanRecognitionFailed, false, newMictureImage);
		}
		stopScanning(true, false, null);
		showMictureDialog(false);
	}

	/**
	 * onErrorFail is unboxed when show is true, so it must be non-null then; callers here pass
	 * null only with show false.
	 */
	private void showMButtonMsg(boolean show, Boolean onErrorFail, String errorMsgId) {
		MbLog.i(clazz, "showMButtonMsg", "start. show: " + show + "  ,  onErrorFail: " + onErrorFail + "  ,  errorMsgId: " + errorMsgId);
		View tapToSnapMsg = getViewById(R.id.mbuy_tap_to_snap);
		View mButtonTriangle = getViewById(R.id.mbuy_m_button_msg_triangle);
		TextView mButtonMsg = (TextView) getViewById(R.id.mbuy_middle_msg);
		if (show) {
			if (onErrorFail) {
				tapToSnapMsg.setVisibility(View.GONE);
				mButtonTriangle.setVisibility(View.VISIBLE);
				String text = AppConfig.mbText(errorMsgId);
				mButtonMsg.setText(text);
				mButtonMsg.setVisibility(View.VISIBLE);
			} else {
				UiUtils.fade(this, R.id.mbuy_tap_to_snap, 500, true, 1000);
				mButtonTriangle.setVisibility(View.GONE);
				mButtonMsg.setVisibility(View.GONE);
			}
		} else {
			mButtonTriangle.setVisibility(View.GONE);
			mButtonMsg.setVisibility(View.GONE);
			// Fades tap-to-snap out only if it is visible, to avoid animating an already hidden
			// view.
			int visibility = tapToSnapMsg.getVisibility();
			if (visibility == View.VISIBLE) {
				UiUtils.fade(this, R.id.mbuy_tap_to_snap, 100, false, 0, false);
			}
		}
	}

	public void handleScanSuccessfulResult(ArrayList<CraftARResult> scanResults, Bitmap scannedBitmap) {
		// Delegates scan results and the scanned bitmap to ScanMgr.
		scanMgr.handleScanSuccessfulResult(scanResults, scannedBitmap);
	}

	public void handleScannedStoreWithoutProducts() {
		MbLog.i(clazz, "handleScannedStoreWithoutProducts", "start");
		// Stops finding, closes the scanning layout and shows the no-products text key under the
		// main button.
		stopScanning(true, true, "mbuy_snap_store_without_products");
		stopProcessing();
	}

	public CraftarMgr getCraftarMgr() {
		return craftarMgr;
	}
		
}
