// Stand-in for the CraftAR SDK's search controller base (com.craftar.CloudSearchController); the SDK is not served.
// CraftARSDK calls these hooks: the finder start/stop and the picture of singleShotSearch.
package com.craftar;

public abstract class CloudSearchController {
    public CloudSearchController(CraftARCloudRecognition cloudRecognition) {
    }

    public abstract void onFinderActivated();

    public abstract void onFinderDeactivated();

    public abstract void onPictureTaken(CraftARQueryImage image);

    public abstract void onPreviewFrame(CraftARQueryImage image);
}
