/*
 * Checks and requests the READ_EXTERNAL_STORAGE runtime permission for an activity through the
 * AndroidX compat helpers.
 */
package com.quameto.android.hearts.crop;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
class CheckPermission {
    /**
     * Returns true only when the permission is currently granted; any denied state yields false.
     */
    public boolean check(Activity activity) {
        return (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    public void request(Activity activity, int requestCode) {
        // The answer arrives asynchronously in the activity's onRequestPermissionsResult with this
        // same requestCode, so check() must be called again there.
        ActivityCompat.requestPermissions(activity,
                new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
    }
}
