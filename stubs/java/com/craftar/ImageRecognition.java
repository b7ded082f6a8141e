// Stand-in for the CraftAR SDK's collection listener holder (com.craftar.ImageRecognition); the SDK is not served.
package com.craftar;

public interface ImageRecognition {
    interface SetCollectionListener {
        void collectionReady();

        void setCollectionFailed(CraftARError error);
    }
}
