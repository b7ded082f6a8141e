// Stand-in for the CraftAR SDK's camera activity (com.craftar.CraftARActivity); the SDK is not served by any registry.
// onPostCreate() runs after the activity's own onPostCreate; the stand-in camera reports its preview start.
package com.craftar;

import android.app.Activity;
import android.os.Bundle;

public abstract class CraftARActivity extends Activity {
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onPostCreate();
    }

    public abstract void onPostCreate();

    public abstract void onCameraOpenFailed();

    public abstract void onPreviewStarted(int width, int height);
}
