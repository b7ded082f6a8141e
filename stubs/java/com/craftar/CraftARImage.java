// Stand-in for the CraftAR SDK's reference image of a collection item (com.craftar.CraftARImage); the SDK is not served.
package com.craftar;

public class CraftARImage {
    private final String uuid;

    CraftARImage(String uuid) {
        this.uuid = uuid;
    }

    public String getUUID() {
        return uuid;
    }
}
