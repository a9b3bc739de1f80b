package com.solvania.sdk.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * The camera permission that the capture screens need.
 */
public class PermissionChecker {
    /**
     * This code comes back in onRequestPermissionsResult to identify this request.
     */
    public static final int CAMERA_REQUEST_CODE = 101;

    /** Whether the camera may be used; when it may not, the user is asked for it. */
    public static boolean checkPermissions(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The request is answered later, in the activity's onRequestPermissionsResult, so false is
        // returned now.
        ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
        return false;
    }
}
