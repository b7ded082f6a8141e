/*
 * Runs the intro screen for snaptures: an image pager with a three-dot indicator and an upload
 * button. The button opens ChooseImageHelper's dialog. The camera choice first checks the camera
 * and storage permissions and, when either is missing, shows an alert whose dismissal requests
 * them. A picked image goes through onActivityResult to the helper and back into handleNewImage.
 * That method starts a fresh SnapturesMgr.newSnapture holding the image as its IR image and opens
 * DefineSnaptureActivity.
 */
package com.renravel.sdk.snaptures;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renravel.sdk.R;
import com.renravel.sdk.core.MbLog;
import com.renravel.sdk.core.PermissionsMgr;
import com.renravel.sdk.core.appconfig.AppConfig;
import com.renravel.sdk.core.gui.BaseFlowActivity;
import com.renravel.sdk.core.gui.MbAlertDialogFragment;
import com.renravel.sdk.core.gui.PagerImageAdapter;
import com.renravel.sdk.core.gui.ThreeButtonsDialogFragment;
import com.renravel.sdk.utils.UiUtils;

import java.io.Serializable;

public class SnaptureTourActivity extends BaseFlowActivity implements Serializable, ThreeButtonsDialogFragment.DialogListener, ChooseImageHelper.OnImageChosen, MbAlertDialogFragment.AlertListener {

	/**
	 * Passed as the class tag for MbLog calls.
	 */
	public static final Class<?> clazz = SnaptureTourActivity.class;
    private ChooseImageHelper chooseImageHelper;

    /**
     * Marks only the indicator dot whose index equals the selected page. Positions past the last
     * dot select nothing.
     */
    private ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener(){
        @Override
        public void onPageSelected(int position) {
            LinearLayout pagerIndicator = (LinearLayout) getViewById(R.id.mbuy_pager_indicator);
            int childCount = pagerIndicator.getChildCount();
            for(int i = 0; i < childCount; i++){
                View child = pagerIndicator.getChildAt(i);
                child.setSelected(position == i);
            }
        }
    };


	@Override
	public void onCreate(Bundle savedStateInstance){
		super.onCreate(savedStateInstance);
		setContentView(R.layout.mbuy_activity_snapture_tour);
		setActionBar("", true);
		setupTexts();
		chooseImageHelper = new ChooseImageHelper(this);
        setupPager();
        setupPhotosIndicator();
        setupCtaButton();
	}


    private void setupTexts() {
        AppConfig.assignMbText(this, R.id.mbuy_snapture_tour_title,"mbuy_snaptures_tour_title");
        AppConfig.assignMbText(this, R.id.mbuy_upload_button,"mbuy_snaptures_tour_button");
    }

    private void setupPager() {
        ViewPager viewPager = (ViewPager) getViewById(R.id.mbuy_pager);
        PagerImageAdapter pagerImageAdapter = new PagerImageAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerImageAdapter);
        // Clears earlier listeners first so the indicator listener is registered only once.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(pageChangeListener);

        // when the device has no home and back soft keys, give the view pager a fixed height
        boolean hasHomeAndBackAsSoftKeys = UiUtils.hasHomeAndBackAsSoftKeys(this);
        if(!hasHomeAndBackAsSoftKeys){
            ViewGroup.LayoutParams layoutParams = viewPager.getLayoutParams();
            // Example: 290 dp becomes 580 px on a screen with a density factor of 2, assuming
            // dpToPixels applies the display density.
            layoutParams.height = (int) UiUtils.dpToPixels(290f);
            viewPager.setLayoutParams(layoutParams);
        }
    }

    private void setupPhotosIndicator() {
        LinearLayout pagerIndicator = (LinearLayout) getViewById(R.id.mbuy_pager_indicator);
        // Always adds three dots regardless of the adapter's page count. The first starts selected
        // to match page 0 before any page change fires.
        for(int i = 0; i < 3; i++){
            View item = LayoutInflater.from(this).inflate(R.layout.mbuy_pager_indicator_item, pagerIndicator, false);
            pagerIndicator.addView(item);
            if(i == 0){
                item.setSelected(true);
            }
        }
    }


    private void setupCtaButton() {
        View uploadButton = getViewById(R.id.mbuy_upload_button);
        uploadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // show dialog for choosing picture from gallery or taking a new picture
                // the chosen picture is delivered to the handleNewImage method
                chooseImageHelper.showUploadDialog();
            }
        });
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Removes the indicator listener so the pager no longer references this activity's
        // listener after destroy.
        ViewPager viewPager = (ViewPager) getViewById(R.id.mbuy_pager);
        viewPager.clearOnPageChangeListeners();
        chooseImageHelper = null;
    }

    @Override
    public void onPositiveClick() {
        // Both CAMERA and WRITE_EXTERNAL_STORAGE must be granted before the camera is used. If
        // either is missing, the alert below is shown instead.
        boolean cameraPermissionGranted = PermissionsMgr.getInstance().isPermissionGranted(this, Manifest.permission.CAMERA);
        boolean writePermissionGranted = PermissionsMgr.getInstance().isPermissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (cameraPermissionGranted && writePermissionGranted) {
            chooseImageHelper.takeImageFromCamera();
        } else {
            String title = AppConfig.mbText("mbuy_generic_oops");
            String body = AppConfig.mbText("mbuy_common_permission_needed_body");
            // Passes this activity as the alert listener, so dismissing it runs onAlertFinish.
            MbAlertDialogFragment.showAlert(title, body, this, null, SnaptureTourActivity.this, true);
        }
    }

    @Override
    public void onAlertFinish() {
        MbLog.i(clazz, "onAlertFinish", "start");
        // Resets the permission-process flag before requesting, so the new request runs again
        // after an earlier attempt.
        PermissionsMgr.getInstance().setPermissionsProcessStarted(false);
        PermissionsMgr.getInstance().requestPermissions(this);
    }

    @Override
    public void onNeutralClick() {
        chooseImageHelper.selectFromGallery();
    }

    @Override
    public void onNegativeClick() {
        // nothing to do here
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        // Every result goes to the helper, which delivers the chosen image through handleNewImage.
        chooseImageHelper.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void handleNewImage(Bitmap image, Integer imageCode) {
        // Clearing existingSnapture makes DefineSnaptureActivity treat this as a new snapture,
        // with empty fields and no display image.
        SnapturesMgr.existingSnapture = null;
        // Must run before setIrImage so the image lands on the fresh snapture that
        // DefineSnaptureActivity reads in setupIrImage.
        SnapturesMgr.initNewSnapture();
        SnapturesMgr.newSnapture.setIrImage(image);
        Intent intent = new Intent(this, DefineSnaptureActivity.class);
        startActivity(intent);
    }

}
