// Stand-in for the Fabric SDK entry point (io.fabric.sdk.android.Fabric), which no registry serves.
// Starting kits does nothing: no crash reports leave the machine.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Kit... kits) {
    }
}
