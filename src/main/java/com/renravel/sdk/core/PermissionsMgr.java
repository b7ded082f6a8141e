/*
 * Checks, requests and evaluates the runtime permissions in a fixed list of eleven. A single
 * shared instance keeps a flag so that requestPermissions asks the system at most once until
 * setPermissionsProcessStarted resets it. isPermissionsRequestNeeded and requestPermissions each
 * rebuild, through ContextCompat checks, the list of permissions not yet granted. Results passed
 * to areSpecifiedPermissionsGranted count only for this class's request code, and a camera denial
 * there is logged as an analytics event.
 */
package com.renravel.sdk.core;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Manager class for handling all of the permission request logic.
 */
public final class PermissionsMgr {
    private static final Class<?> clazz = PermissionsMgr.class;

    /**
     * Request code given to ActivityCompat.requestPermissions; areSpecifiedPermissionsGranted
     * returns false for results with any other code without examining them.
     */
    private static final int MY_PERMISSIONS_REQUEST = 11;

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static PermissionsMgr instance = new PermissionsMgr();
    /**
     * Set by the first requestPermissions call and left set; later calls skip the request until
     * setPermissionsProcessStarted(false) clears it.
     */
    private boolean permissionsProcessStarted = false;

    private PermissionsMgr() {
        // Use private constructor since this is a singleton
    }

    public static PermissionsMgr getInstance() {
        return instance;
    }

    /**
     * Check if we should request permissions in current activity
     */
    public boolean isPermissionsRequestNeeded(Activity activity) {
        boolean result = false;

        // Below Android 6.0 (API 23) permissions are granted at install time, so the result stays
        // false and the list is not built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = true;
        }

        if (result) {
            // Now check if we have any permissions to request at all.
            List<String> permissionsList = buildRequiredPermissionsList(activity);
            // True only when at least one of the eleven permissions is currently not granted.
            if (permissionsList.size() > 0) {
                result = true;
            } else {
                result = false;
            }
        }

        MbLog.i(clazz, "isPermissionsRequestNeeded", "result: " + result);
        return result;
    }

    public void requestPermissions(Activity activity) {
        MbLog.i(clazz, "requestPermissions", "start. activity: " + activity.getClass().getSimpleName() + "  ,  permissionsProcessStarted: " + permissionsProcessStarted);

        // The flag is set before the list is built, so it stays set even when nothing is missing
        // and no request is made.
        if (this.permissionsProcessStarted == false) {
            this.permissionsProcessStarted = true;

            List<String> permissionsList = buildRequiredPermissionsList(activity);

            // With nothing missing, no system dialog is shown and no result callback follows.
            if (permissionsList.size() > 0) {
                String[] permissionsArr = new String[permissionsList.size()];
                permissionsArr = permissionsList.toArray(permissionsArr);
                MbLog.i(clazz, "requestPermissions", "Requesting permissions: " + Arrays.toString(permissionsArr));

                ActivityCompat.requestPermissions(activity, permissionsArr, MY_PERMISSIONS_REQUEST);
            }
        }

        MbLog.i(clazz, "requestPermissions", "end");
    }

    /**
     * Build list of permissions which should be asked to the user.
     */
    private List<String> buildRequiredPermissionsList(Activity activity) {
        // The order of these checks is the order of the request array, and the system returns
        // grantResults in that same order.
        List<String> permissions = new ArrayList<String>();
        if (!isPermissionGranted(activity, Manifest.permission.INTERNET)) {
            permissions.add(Manifest.permission.INTERNET);
        }
        if (!isPermissionGranted(activity, Manifest.permission.CAMERA)) {
            permissions.add(Manifest.permission.CAMERA);
        }
        if (!isPermissionGranted(activity, Manifest.permission.ACCESS_NETWORK_STATE)) {
            permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }
        if (!isPermissionGranted(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (!isPermissionGranted(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (!isPermissionGranted(activity, Manifest.permission.VIBRATE)) {
            permissions.add(Manifest.permission.VIBRATE);
        }
        if (!isPermissionGranted(activity, Manifest.permission.BLUETOOTH)) {
            permissions.add(Manifest.permission.BLUETOOTH);
        }
        if (!isPermissionGranted(activity, Manifest.permission.BLUETOOTH_ADMIN)) {
            permissions.add(Manifest.permission.BLUETOOTH_ADMIN);
        }
        if (!isPermissionGranted(activity, Manifest.permission.RECEIVE_BOOT_COMPLETED)) {
            permissions.add(Manifest.permission.RECEIVE_BOOT_COMPLETED);
        }
        if (!isPermissionGranted(activity, Manifest.permission.ACCESS_WIFI_STATE)) {
            permissions.add(Manifest.permission.ACCESS_WIFI_STATE);
        }
        if (!isPermissionGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return permissions;
    }

    /**
     * Get indicator of whether the permission in question was granted by the user previously.
     *
     * @param permission - @Code Manifest.permission.*
     */
    public boolean isPermissionGranted(Activity activity, String permission) {
        boolean result = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        return result;
    }

    /**
     * Check if all the requested permissions were granted.
     *
     * @param permissions - @Code new String[]{Manifest.permission.*}
     * @param grantResults - @Code new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}
     */
    public boolean areSpecifiedPermissionsGranted(int requestCode,
                                                  String permissions[], int[] grantResults) {
        MbLog.i(clazz, "areSpecifiedPermissionsGranted", "start");

        boolean result = false;

        // Any request code other than MY_PERMISSIONS_REQUEST leaves the result false and skips the
        // camera check.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST: {
                // An empty grantResults, which Android passes when the request is interrupted,
                // counts as not granted and still runs the camera check.
                if (grantResults.length > 0) {
                    boolean areAllPermissionsGranted = areSpecifiedPermissionsGranted(grantResults);
                    if (areAllPermissionsGranted) {
                        result = true;
                    } else {
                        // Example: permissions [INTERNET, CAMERA] with results [GRANTED, DENIED]
                        // fail the all-granted check, so camera index 1 is found denied and
                        // UserDeniedCameraAccess is logged.
                        reportCameraAccessIfDeniedByUser(permissions, grantResults);
                    }
                } else {
                    reportCameraAccessIfDeniedByUser(permissions, grantResults);
                }
            }
            break;
        }

        MbLog.i(clazz, "areSpecifiedPermissionsGranted", "end. result: " + result);
        return result;
    }

    /**
     * Check if the user denied access to camera and log an analytics event if so.
     */
    private void reportCameraAccessIfDeniedByUser(String[] permissions, int[] grantResults) {
        Integer cameraIndex = null;
        // Takes the first entry whose name contains "CAMERA", so the full name such as
        // android.permission.CAMERA matches.
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].contains("CAMERA")) {
                cameraIndex = i;
                break;
            }
        }

        // Reached when CAMERA was not part of the request or the permissions array is empty; only
        // an error is logged, no analytics event.
        if (cameraIndex == null) {
            MbLog.e(clazz, "reportCameraAccessIfDeniedByUser", "Camera permissions was not found at all");

        } else if (grantResults[cameraIndex] == PackageManager.PERMISSION_DENIED) {
            MbLog.i(clazz, "reportCameraAccessIfDeniedByUser", "User denied camera permission.");
            MbAnalytics.log(MbEvent.Type.UserDeniedCameraAccess, false);
        }
    }

    /**
     * Get indicator if all of the given permissions were granted.
     */
    private boolean areSpecifiedPermissionsGranted(int[] grantResults) {
        // Starts true, so an empty array would return true; the caller only calls this when
        // grantResults has at least one entry.
        boolean result = true;

        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                // Do nothing
            } else {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Passing false lets the next requestPermissions call ask the system again.
     */
    public void setPermissionsProcessStarted(boolean permissionsProcessStarted) {
        this.permissionsProcessStarted = permissionsProcessStarted;
    }
}
