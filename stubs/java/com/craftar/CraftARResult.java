// Stand-in for the CraftAR SDK's search result (com.craftar.CraftARResult); the SDK is not served by any registry.
package com.craftar;

public class CraftARResult {
    private final int score;
    private final CraftARItem item;
    private final CraftARImage matchedImage;

    CraftARResult(int score, CraftARItem item, CraftARImage matchedImage) {
        this.score = score;
        this.item = item;
        this.matchedImage = matchedImage;
    }

    public int getScore() {
        return score;
    }

    public CraftARItem getItem() {
        return item;
    }

    public CraftARImage getMatchedImage() {
        return matchedImage;
    }
}
