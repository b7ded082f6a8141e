/*
 * Bridges CraftAR camera callbacks to cloud search and returns each outcome to CraftarMgr. A
 * snapped picture, and preview frames while the finder is active, are rotated into a bitmap and
 * submitted only when no search is pending. Gallery bitmaps are submitted directly. Each search
 * gets its own response handler that holds the bitmap searched, so CraftarMgr receives the
 * matching image with the results. The getSnapImage and getCraftarAnswer timestamps recorded here
 * feed CraftarMgr.buildScanDeltaTimes.
 */
package com.renravel.sdk.thirdparties;

import android.graphics.Bitmap;

import com.craftar.CloudSearchController;
import com.craftar.CraftARCloudRecognition;
import com.craftar.CraftARError;
import com.craftar.CraftARQueryImage;
import com.craftar.CraftARResult;
import com.craftar.CraftARSearchResponseHandler;
import com.renravel.sdk.core.MbLog;
import com.renravel.sdk.core.TimesMgr;
import com.renravel.sdk.mictures.MicturesMgr;
import com.renravel.sdk.utils.ImageUtils;

import java.util.ArrayList;

public class MbCloudSearchController extends CloudSearchController {
    private static final Class<?> clazz = MbCloudSearchController.class;
    private CraftARCloudRecognition cloudIr;
    /**
     * Starts true, so preview frames are handled even before any finder-activation callback
     * arrives.
     */
    private boolean mIsFinding = true;
    private CraftarMgr craftarMgr;

    /**
     * Create the Search Controller that implements all the callbacks provided by the SDK.
     *
     * @param craftARCloudRecognition The {@see CraftARCloudRecognition} instance created to perform cloud image recognition
     */
    public MbCloudSearchController(CraftarMgr craftarMgr, CraftARCloudRecognition craftARCloudRecognition) {
        super(craftARCloudRecognition);
        cloudIr = craftARCloudRecognition;
        this.craftarMgr = craftarMgr;
    }

    @Override
    public void onFinderActivated() {
        MbLog.i(clazz, "onFinderActivated", "start");
        this.mIsFinding = true;
    }

    @Override
    public void onFinderDeactivated() {
        MbLog.i(clazz, "onFinderDeactivated", "start");
        this.mIsFinding = false;
    }

    @Override
    public void onPictureTaken(CraftARQueryImage image) {
        MbLog.i(clazz, "onPictureTaken", "start");
        TimesMgr.setTime(TimesMgr.TimeKeysEnum.getSnapImage);
        this.handleImageFromCraftar(image);
        MbLog.i(clazz, "onPictureTaken", "end");
    }

    @Override
    public void onPreviewFrame(CraftARQueryImage image) {
        if (this.mIsFinding) {
            this.handleImageFromCraftar(image);
        }
    }

    private void handleImageFromCraftar(CraftARQueryImage image) {
        MbLog.i(clazz, "handleImageFromCraftar", "start");
        // Only one request is allowed in flight at a time; frames that arrive while a search is
        // pending are dropped. Camera images are rotated by 90 degrees before use.
        if (this.cloudIr.getPendingSearchRequestsCount() == 0) {
            Bitmap bitmap = ImageUtils.rotateBitmap(image.toBitmap(), 90);
            this.tryToRecognize(image, bitmap);
        }
    }

     /**
      * Unlike camera images, gallery images skip both the pending-request check and the rotation,
      * and are used exactly as given.
      */
     public void handleImageFromGallery(Bitmap pictureBitmap) {
        MbLog.i(clazz, "handleImageFromGallery", "start");
        CraftARQueryImage image = new CraftARQueryImage(pictureBitmap);
        this.tryToRecognize(image, pictureBitmap);
    }

    /**
     * The handler is set on the shared recognition object just before search, so this search's
     * outcome is delivered through a handler that carries this bitmap.
     */
    private void tryToRecognize(CraftARQueryImage image, Bitmap bitmap) {
        MicturesMgr.startNewMicture(bitmap);
        CraftARSearchResponseHandler responseHandler = new MbCraftARSearchResponseHandler(bitmap);
        this.cloudIr.setCraftARSearchResponseHandler(responseHandler);
        this.cloudIr.search(image);
    }

    private class MbCraftARSearchResponseHandler implements CraftARSearchResponseHandler {
        final Bitmap bitmap;

        public MbCraftARSearchResponseHandler(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        public void searchResults(ArrayList<CraftARResult> results, long searchTimeMillis, int requestCode) {
            MbLog.i(clazz, "searchResults", "start. results.size(): " + results.size());
            TimesMgr.setTime(TimesMgr.TimeKeysEnum.getCraftarAnswer);

            craftarMgr.onSearchResults(results, searchTimeMillis, requestCode, bitmap);
        }

        @Override
        public void searchFailed(CraftARError error, int requestCode) {
            MbLog.i(clazz, "searchFailed", "start");
            TimesMgr.setTime(TimesMgr.TimeKeysEnum.getCraftarAnswer);
            craftarMgr.onSearchFailed(error, requestCode);
        }
    }

}
