// Stand-in for the CraftAR SDK's query picture (com.craftar.CraftARQueryImage); the SDK is not served by any registry.
package com.craftar;

import android.graphics.Bitmap;

public class CraftARQueryImage {
    private final Bitmap bitmap;

    public CraftARQueryImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap toBitmap() {
        return bitmap;
    }
}
