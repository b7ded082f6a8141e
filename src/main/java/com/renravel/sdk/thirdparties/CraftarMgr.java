/*
 * Wraps CraftAR cloud image recognition in one process-wide instance that the rest of the SDK
 * drives in a fixed order. saveTokens stores the collection tokens, initCraftar loads the cloud
 * collection, and prepareFinding binds an activity, starts capture and installs an
 * MbCloudSearchController. startFinding then runs either a single-shot search or a timed finder.
 * Search outcomes return through onSearchResults and onSearchFailed and are handed to the bound
 * MainActivity. The shouldBeScanning flag records whether scanning is wanted; it lets
 * startFindingIfNeeded resume scanning and onScanTimeout ignore timeouts that are no longer
 * relevant.
 */
package com.renravel.sdk.thirdparties;

import android.graphics.Bitmap;
import android.hardware.Camera;

import com.craftar.ConfCamera;
import com.craftar.CraftARActivity;
import com.craftar.CraftARCamera;
import com.craftar.CraftARCloudRecognition;
import com.craftar.CraftARError;
import com.craftar.CraftARGenericSDK;
import com.craftar.CraftARImage;
import com.craftar.CraftARItem;
import com.craftar.CraftARResult;
import com.craftar.CraftARSDK;
import com.craftar.ImageRecognition;
import com.renravel.sdk.core.MbLog;
import com.renravel.sdk.core.RenravelLib;
import com.renravel.sdk.core.TimesMgr;
import com.renravel.sdk.screens.initiation.MainActivity;
import com.renravel.sdk.utils.SharedPrefsUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * It is also the listener that receives the outcome of loading the cloud collection in initCloud.
 */
final public class CraftarMgr implements Serializable, ImageRecognition.SetCollectionListener {
    // Static
    private static final Class<?> clazz = CraftarMgr.class;
    /**
     * Shared-preferences keys under which saveTokens stores the two tokens.
     */
    private static final String OD_COLLECTION_TOKEN_KEY = "OD_COLLECTION_TOKEN_KEY";
    /**
     * Filled by initCloud from shared preferences; it is null if saveTokens never ran.
     */
    public static String CLOUD_COLLECTION_TOKEN;
    private static final String CLOUD_COLLECTION_TOKEN_KEY = "CLOUD_COLLECTION_TOKEN_KEY";
    /**
     * Length of one finder session in SCAN mode, after which onScanTimeout runs.
     */
    private static final long FINDER_SESSION_TIME_MILLIS = 3000;
    /**
     * Final and assigned SNAP in the static block, so every startFinding takes the single-shot
     * path.
     */
    public static final RecognitionMode recognitionMode;

    public static String lastSuccessfulScanUrl = ""; // Url of the product that the user last scanned successfully
    public static enum RecognitionMode { SCAN, SNAP };

    // Members
    private CraftARActivity craftARActivity;
    private MbCloudSearchController mbCloudSearchController = null;

    private CraftARSDK mCraftARSDK;
    private CraftARCloudRecognition mCloudIR;
    private boolean shouldBeScanning = false;
    /**
     * Created eagerly, and the constructor is private. Because this is the only instance, each
     * CraftarMgr.getInstance() call below refers to this same object.
     */
    private static CraftarMgr craftarMgr = new CraftarMgr(); // Singleton instance

    // Static constructor
    static {
        recognitionMode = RecognitionMode.SNAP;
    }

    private CraftarMgr() {

    }

    public static CraftarMgr getInstance() {
        return craftarMgr;
    }

    /**
     * Both values are persisted, but initCloud reads back only the cloud token. Call this before
     * initCraftar, or the collection is set with a null token.
     */
    public void saveTokens(String cloudCollectionToken, String odCollectionToken) {
        MbLog.i(clazz, "saveTokens", "start. odCollectionToken: " + odCollectionToken + "  ,  cloudCollectionToken: " + cloudCollectionToken);
        SharedPrefsUtils.put(CLOUD_COLLECTION_TOKEN_KEY, cloudCollectionToken);
        SharedPrefsUtils.put(OD_COLLECTION_TOKEN_KEY, odCollectionToken);
        MbLog.i(clazz, "saveTokens", "end");
    }

    public void initCraftar() {
        MbLog.i(clazz, "initCraftar", "start");
        CraftarMgr.getInstance().initCloud();
    }

    /**
     * The SDK is initialised with the library context before the collection is set. Passing the
     * singleton as listener means collectionReady or setCollectionFailed reports the result.
     */
    private void initCloud() {
        CLOUD_COLLECTION_TOKEN = SharedPrefsUtils.getString(CLOUD_COLLECTION_TOKEN_KEY, null);
        MbLog.i(clazz, "initCloud", "Token: " + CLOUD_COLLECTION_TOKEN);

        CraftARSDK craftARSDK = CraftARSDK.Instance();
        craftARSDK.init(RenravelLib.getContext());
        MbLog.i(clazz, "initCloud", "Cloud collection token: " + CLOUD_COLLECTION_TOKEN);
        CraftARCloudRecognition cloudRecognition = CraftARCloudRecognition.Instance();
        cloudRecognition.setCollection(CLOUD_COLLECTION_TOKEN, CraftarMgr.getInstance());
    }

    /**
     * Order matters: prepareCloud dereferences mCraftARSDK, which is assigned only in the common
     * step. startFinding must not run before this method, or mCraftARSDK is still null.
     */
    public void prepareFinding(CraftARActivity craftARActivity) {
        MbLog.i(clazz, "prepareFinding", "start");
        prepareCommonToOnDeviceAndCloud(craftARActivity);
        prepareCloud();
        MbLog.i(clazz, "prepareFinding", "end");
    }

    // Used for both on device and cloud
    private void prepareCommonToOnDeviceAndCloud(CraftARActivity craftARActivity) {
        MbLog.i(clazz, "prepareCommonToOnDeviceAndCloud", "start");
        CraftarMgr mgr = CraftarMgr.getInstance();
        // Kept so that later search callbacks can cast it to MainActivity and report to it.
        mgr.craftARActivity = craftARActivity;
        MbLog.i(clazz, "prepareCommonToOnDeviceAndCloud", "step 1");
        mgr.mCraftARSDK = CraftARSDK.Instance();
        MbLog.i(clazz, "prepareCommonToOnDeviceAndCloud", "step 2");
        ConfCamera.setRecordingHint = true;
        MbLog.i(clazz, "prepareCommonToOnDeviceAndCloud", "step 3");
        mgr.mCraftARSDK.startCapture(craftARActivity);
        MbLog.i(clazz, "prepareCommonToOnDeviceAndCloud", "end");
    }

    private void prepareCloud() {
        MbLog.i(clazz, "prepareCloud", "start");

        CraftarMgr mgr = CraftarMgr.getInstance();
        MbLog.i(clazz, "prepareCloud", "step 1");
        mgr.mCloudIR = CraftARCloudRecognition.Instance();
        MbLog.i(clazz, "prepareCloud", "step 2");
        // A new controller is created on every call and replaces the previous one, which is what
        // getMbCloudSearchController returns. The bare mCloudIR and this here are the same as
        // mgr's, because only one instance exists.
        mbCloudSearchController = new MbCloudSearchController(this, mCloudIR);
        MbLog.i(clazz, "prepareCloud", "step 3");
        mgr.mCraftARSDK.setSearchController(mbCloudSearchController);

        MbLog.i(clazz, "prepareCloud", "end");
    }

    /**
     * Scanning resumes only if startFinding ran and no stopFinding followed it, for example when
     * the screen returns to the foreground.
     */
    public void startFindingIfNeeded() {
        MbLog.i(clazz, "startFindingIfNeeded", "start");
        boolean shouldBeScanning = CraftarMgr.getInstance().shouldBeScanning;
        if (shouldBeScanning) {
            startFinding();
        }
        MbLog.i(clazz, "startFindingIfNeeded", "end");
    }

    /**
     * The flag is set first so that results and timeouts arriving afterwards treat the scan as
     * active. SNAP records the startSnap time used by buildScanDeltaTimes, sizes the picture and
     * takes one shot. SCAN starts the finder and then starts it again with the timeout listener.
     */
    public void startFinding() {
        MbLog.i(clazz, "startFinding", "start");
        CraftarMgr.getInstance().shouldBeScanning = true;
        if (recognitionMode == RecognitionMode.SNAP) {
            TimesMgr.setTime(TimesMgr.TimeKeysEnum.startSnap);
            selectImageSize();
            CraftarMgr.getInstance().mCraftARSDK.singleShotSearch();
        } else {
            CraftarMgr.getInstance().mCraftARSDK.startFinder();
            CraftarMgr.getInstance().mCraftARSDK.startFinder(FINDER_SESSION_TIME_MILLIS, new CraftARGenericSDK.OnFinderTimeoutListener() {
                @Override
                public void finderTimeoutOver() {
                    onScanTimeout();
                }
            });
        }

        MbLog.i(clazz, "startFinding", "end");
    }

    // Picks the largest supported picture size whose height is below 1200.
    public void selectImageSize() {

        CraftARCamera camera = CraftarMgr.getInstance().mCraftARSDK.getCamera();
        List<Camera.Size> supportedPictureSizes = camera.getSupportedPictureSizes();
        Camera.Size desiredMaxSize = null;
        // Example: for heights 1440, 1080 and 720, the size with height 1440 is skipped because it
        // is not under 1200, and 1080 wins. Because the comparison is strict, the first size seen
        // is kept when heights are equal.
        for (Camera.Size size:supportedPictureSizes) {
            if(size.height < 1200){
                if(desiredMaxSize == null || desiredMaxSize.height < size.height) {
                    desiredMaxSize = size;
                }
            }
        }

        camera.setPictureSize(desiredMaxSize);
        MbLog.i(clazz, "selectImageSize", "desiredMaxSize: " + desiredMaxSize.height + ":" + desiredMaxSize.width);
    }

    // SetCollectionListener methods

    @Override
    public void collectionReady() {
        MbLog.i(clazz, "collectionReady", "CRAFTAR COLLECTION IS READY");
    }

    @Override
    public void setCollectionFailed(CraftARError craftARError) {
        String errorMessage = craftARError.getErrorMessage();
        CraftARError.ERROR_CODES errorCode = craftARError.getErrorCode();
        MbLog.e(clazz, "setCollectionFailed", "Error loading the collection into memory. No recognition can be performed unless a collection has been set. SetCollectionFailed (" +
                errorCode + "):" + errorMessage);
    }

    /**
     * Called at the start of both search callbacks, before the result is handed to the activity.
     */
    private void restartCapture() {
        CraftarMgr.getInstance().mCraftARSDK.getCamera().restartCapture();
    }

    /**
     * Clearing the flag makes a later timeout a no-op and stops startFindingIfNeeded from
     * resuming.
     */
    public void stopFinding() {
        MbLog.i(clazz, "stopFinding", "start");
        CraftarMgr.getInstance().shouldBeScanning = false;
        CraftarMgr.getInstance().mCraftARSDK.stopFinder();
        MbLog.i(clazz, "stopFinding", "end");
    }

    public boolean isFinding() {
        boolean isFinding = CraftarMgr.getInstance().mCraftARSDK.isFinding();
        return isFinding;
    }

    /**
     * Non-empty results stop finding and pass the results with the query bitmap to the activity.
     * Empty results in SNAP stop finding and report that nothing was found. Empty results in SCAN
     * do nothing, so the finder keeps running until its timeout.
     */
    public void onSearchResults(ArrayList<CraftARResult> results, long searchTimeMillis, int resultRequestCode, final Bitmap bitmap) {
        restartCapture();
        if (results.size() > 0) {
            MbLog.i(clazz, "onSearchResults", "results.size() > 0. results.size(): " + results.size() + "  ,  searchTimeMillis: " + searchTimeMillis +
                    "  ,  requestCode: " + resultRequestCode);
            stopFinding();
            ((MainActivity) craftARActivity).handleScanSuccessfulResult(results, bitmap);
        } else {
            if (recognitionMode == RecognitionMode.SNAP) {
                MbLog.i(clazz, "onSearchResults", "results.size() == 0  ,  searchTimeMillis: " + searchTimeMillis + "  ,  requestCode: " + resultRequestCode);
                stopFinding();
                ((MainActivity) craftARActivity).handleNoItemsFound();
            }
        }
    }

    private void onScanTimeout() {
        MbLog.i(clazz, "onScanTimeout", "start");
        // We do this check, in order to prevent trying to stop finder when it is already stopped, and in order to prevent doing any handling when we want to scan, before we start scanning.
        if (CraftarMgr.getInstance().shouldBeScanning) {
            MbLog.i(clazz, "onScanTimeout", "Calling stopFinding()");
            stopFinding();
            ((MainActivity) craftARActivity).handleNoItemsFound();
        }
        MbLog.i(clazz, "onScanTimeout", "end");
    }

    /**
     * Capture is restarted before the activity is told to stop scanning, with true passed to it.
     */
    public void onSearchFailed(CraftARError craftARError, int resultRequestCode) {
        MbLog.i(clazz, "onSearchFailed", "start");
        restartCapture();
        ((MainActivity) craftARActivity).stopScanningOnFail(true);
    }

    /**
     * Only the first result's score is read. The method returns null when the list or its first
     * element is null.
     */
    public Integer parseRecognitionScore(ArrayList<CraftARResult> scanResults) {
        Integer scanRecognitionScore = null;

        if (scanResults != null) {
            CraftARResult craftarResult = scanResults.get(0);

            if (craftarResult != null) {
                scanRecognitionScore = craftarResult.getScore();
            }
        }

        return scanRecognitionScore;
    }

    /**
     * The URL comes from the first result's item. It is null when the list, the first result or
     * its item is null. The item id, item name and matched image UUID are only logged.
     */
    public String parseUrl(ArrayList<CraftARResult> scanResults) {
        String scanUrl = null;

        if (scanResults != null) {
            CraftARResult craftarResult = scanResults.get(0);

            if (craftarResult != null) {
                CraftARItem craftarItem = craftarResult.getItem();

                if (craftarItem != null) {
                    scanUrl = craftarItem.getUrl();

                    String scanItemId = craftarItem.getItemId();
                    String scanItemName = craftarItem.getItemName();
                    MbLog.i(clazz, "parseUrl", "Scan result item details: url: " + scanUrl + "  ,  itemId: " + scanItemId + "  ,  itemName: " + scanItemName);
                } else {
                    MbLog.e(clazz, "parseUrl", "craftarItem is null");
                }

                CraftARImage craftarImage = craftarResult.getMatchedImage();

                if (craftarImage != null) {
                    String scanItemImageId = craftarImage.getUUID();
                    MbLog.i(clazz, "parseUrl", "Scan result image uuid: " + scanItemImageId);
                } else {
                    MbLog.e(clazz, "parseUrl", "craftarImage is null");
                }
            } else {
                MbLog.e(clazz, "parseUrl", "scanResults is empty");
            }
        } else {
            MbLog.e(clazz, "parseUrl", "scanResults is null");
        }

        return scanUrl;
    }

    /**
     * Worked example: startSnap at 1000, getSnapImage at 1500, getCraftarAnswer at 2700 and
     * getProductOrStore at 3100 give "Get image: 0.5", "Craftar answer: 1.2" and "Our server
     * answer: 0.4". The result is an empty string when startSnap was never recorded.
     */
    public static String buildScanDeltaTimes() {
        String timeAsStr = "";

        Long startSnapTime = TimesMgr.get(TimesMgr.TimeKeysEnum.startSnap);

        if (startSnapTime != null) {
            Long getSnapImageTime = TimesMgr.get(TimesMgr.TimeKeysEnum.getSnapImage);
            Long getCraftarAnswerTime = TimesMgr.get(TimesMgr.TimeKeysEnum.getCraftarAnswer);
            Long getProductOrStoreTime = TimesMgr.get(TimesMgr.TimeKeysEnum.getProductOrStore);

            // The long millisecond differences are widened to float, so dividing by 1000 keeps
            // fractions, e.g. 500 becomes 0.5.
            float timeToSnapImageInMillis = getSnapImageTime - startSnapTime;
            float timeToCraftarAnswerInMillis = getCraftarAnswerTime - getSnapImageTime;
            float timeToProductOrStoreInMillis = 0;

            // When no product or store time exists, the last stage reports 0.0 seconds.
            if (getProductOrStoreTime != null) {
                timeToProductOrStoreInMillis = getProductOrStoreTime - getCraftarAnswerTime;
            }

            // Convert to seconds
            float snapImageInSecs = timeToSnapImageInMillis/1000;
            float craftarServerAnswerInSecs = timeToCraftarAnswerInMillis/1000;
            float storeOrProductServerAnswerInSecs = timeToProductOrStoreInMillis/1000;

            timeAsStr = "Get image: " + snapImageInSecs + "\nCraftar answer: " + craftarServerAnswerInSecs + "\nOur server answer: " + storeOrProductServerAnswerInSecs;
        }

        return timeAsStr;
    }

    /**
     * This is null until prepareFinding has run.
     */
    public MbCloudSearchController getMbCloudSearchController() {
        return mbCloudSearchController;
    }
}
