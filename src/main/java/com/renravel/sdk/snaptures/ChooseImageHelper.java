/*
 * Lets a BaseFlowActivity get a bitmap from the camera or the gallery. showUploadDialog records an
 * optional caller code and shows a camera, gallery and cancel dialog. takeImageFromCamera and
 * selectFromGallery launch the matching request with its result code. The host must forward its
 * onActivityResult here, where a successful result becomes a bitmap that is handed back to the
 * host through OnImageChosen together with the recorded code.
 */
package com.renravel.sdk.snaptures;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.renravel.sdk.core.MbLog;
import com.renravel.sdk.core.appconfig.AppConfig;
import com.renravel.sdk.core.gui.BaseFlowActivity;
import com.renravel.sdk.core.gui.CameraHandler;
import com.renravel.sdk.core.gui.ThreeButtonsDialogFragment;
import com.renravel.sdk.utils.ImageUtils;

public class ChooseImageHelper {

    public static final int CAMERA_ACTIVITY_RESULT = 3008;
    public static final int GALLERY_ACTIVITY_RESULT = 3009;

    private BaseFlowActivity parentActivity;
    /**
     * Null when the dialog was opened without a code. The value is kept until the next
     * showUploadDialog call and is passed back unchanged.
     */
    private Integer imageCode;

    public ChooseImageHelper(BaseFlowActivity parentActivity) {
        this.parentActivity = parentActivity;
    }

    public void showUploadDialog() {
        showUploadDialog(null);
    }

    public void showUploadDialog(Integer imageCode) {
        this.imageCode = imageCode;
        ThreeButtonsDialogFragment.DialogDetails dialogDetails = new ThreeButtonsDialogFragment.DialogDetails();
        dialogDetails.title = AppConfig.mbText("mbuy_snaptures_upload_dialog_title");
        dialogDetails.msg = AppConfig.mbText("mbuy_snaptures_upload_dialog_msg");
        dialogDetails.positiveText = AppConfig.mbText("mbuy_generic_camera");
        dialogDetails.neutralText = AppConfig.mbText("mbuy_generic_gallery");
        dialogDetails.negativeText = AppConfig.mbText("mbuy_generic_cancel");
        dialogDetails.activity = parentActivity;
        ThreeButtonsDialogFragment.showDialog(dialogDetails);
    }

    /** takes a photo with the camera */
    public void takeImageFromCamera() {
        CameraHandler.takeAPhoto(parentActivity, CAMERA_ACTIVITY_RESULT);
    }

    /** select image from gallery */
    public void selectFromGallery() {
        // Create intent to Open Image applications like Gallery, Google Photos
        Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        parentActivity.startActivityForResult(pickPhoto, GALLERY_ACTIVITY_RESULT);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        if (resultCode == Activity.RESULT_OK) {
            // Canceled or failed results are dropped without any callback. parentActivity must
            // implement OnImageChosen; otherwise the cast below throws ClassCastException.
            Bitmap image = extractImageFromIntent(parentActivity, requestCode, resultIntent);
            ((OnImageChosen) parentActivity).handleNewImage(image, imageCode);
        }
    }

    public static Bitmap extractImageFromIntent(Activity activity, int requestCode,
            Intent resultIntent) {
        Bitmap result;
        // Any request code other than CAMERA_ACTIVITY_RESULT is treated as a gallery pick. That
        // path needs a non-null result intent carrying the picked image's Uri, while the camera
        // path ignores the intent.
        if (requestCode == CAMERA_ACTIVITY_RESULT) {
            result = CameraHandler.handleTakenPhotoIntent();
        } else { // gallery
            Uri selectedImage = resultIntent.getData();
            result = ImageUtils.loadProperlyOrientedBitmap(activity, selectedImage);
        }

        MbLog.i(SnaptureTourActivity.class, "extractImageFromIntent",
                "end. result size: " + ImageUtils.toString(result));
        return result;
    }

    /**
     * Implemented by the host activity. imageCode is whatever was passed to showUploadDialog, or
     * null.
     */
    public interface OnImageChosen {
        void handleNewImage(Bitmap image, Integer imageCode);
    }
}
