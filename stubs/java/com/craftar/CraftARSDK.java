// Stand-in for the CraftAR SDK entry point (com.craftar.CraftARSDK); the SDK is not served by any registry.
// It drives the stand-in camera and hands pictures to the search controller on the main looper.
package com.craftar;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class CraftARSDK {
    private static final CraftARSDK instance = new CraftARSDK();
    private final CraftARCamera camera = new CraftARCamera();
    private CloudSearchController searchController;
    private boolean finding;

    public static CraftARSDK Instance() {
        return instance;
    }

    public void init(Context context) {
        // The stand-in camera and cloud need nothing from the context.
    }

    public void startCapture(CraftARActivity activity) {
        camera.startCapture(activity);
    }

    public void setSearchController(CloudSearchController searchController) {
        this.searchController = searchController;
    }

    public CraftARCamera getCamera() {
        return camera;
    }

    public void singleShotSearch() {
        final CloudSearchController controller = searchController;
        final CraftARQueryImage picture = new CraftARQueryImage(camera.takePicture());
        new Handler(Looper.getMainLooper()).post(() -> controller.onPictureTaken(picture));
    }

    public void startFinder() {
        finding = true;
        searchController.onFinderActivated();
    }

    public void startFinder(long timeoutMillis, final CraftARGenericSDK.OnFinderTimeoutListener listener) {
        startFinder();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (finding) {
                listener.finderTimeoutOver();
            }
        }, timeoutMillis);
    }

    public void stopFinder() {
        if (finding) {
            finding = false;
            searchController.onFinderDeactivated();
        }
    }

    public boolean isFinding() {
        return finding;
    }
}
