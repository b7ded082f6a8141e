// Stand-in for the CraftAR SDK's camera settings (com.craftar.ConfCamera); the SDK is not served by any registry.
// The stand-in camera records no video, so the hint is only kept.
package com.craftar;

public class ConfCamera {
    public static boolean setRecordingHint;
}
