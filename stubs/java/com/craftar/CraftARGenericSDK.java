// Stand-in for the CraftAR SDK's finder timeout listener holder (com.craftar.CraftARGenericSDK); the SDK is not served.
package com.craftar;

public interface CraftARGenericSDK {
    interface OnFinderTimeoutListener {
        void finderTimeoutOver();
    }
}
