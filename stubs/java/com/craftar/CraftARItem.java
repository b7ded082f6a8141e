// Stand-in for the CraftAR SDK's collection item (com.craftar.CraftARItem); the SDK is not served by any registry.
package com.craftar;

public class CraftARItem {
    private final String url;
    private final String itemId;
    private final String itemName;

    CraftARItem(String url, String itemId, String itemName) {
        this.url = url;
        this.itemId = itemId;
        this.itemName = itemName;
    }

    public String getUrl() {
        return url;
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemName() {
        return itemName;
    }
}
