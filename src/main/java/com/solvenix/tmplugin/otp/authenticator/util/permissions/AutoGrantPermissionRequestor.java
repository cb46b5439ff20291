/*
 * Stands in for runtime permission checks on devices below API level 23, where every permission is
 * granted at install time. Each query reports the permission as granted and says no rationale is
 * needed. Each method first asserts the SDK level, so it fails at once if it is used on a newer
 * device.
 */
package com.solvenix.tmplugin.otp.authenticator.util.permissions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.util.Preconditions;

/** Implementation of {@link PermissionRequestor} for SDKs where
 * all permissions are granted at install time.
 */
public class AutoGrantPermissionRequestor implements PermissionRequestor {
    @SuppressLint("RestrictedApi")
    @Override
    public int checkSelfPermission(Context context, String permission) {
        // Preconditions.checkArgument throws IllegalArgumentException on API 23 and above, where
        // reporting PERMISSION_GRANTED would be wrong.
        Preconditions.checkArgument(Build.VERSION.SDK_INT < 23);
        return PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void requestPermissions(Activity activity, String[] permissions,
                                   int requestCode) {
        Preconditions.checkArgument(Build.VERSION.SDK_INT < 23);
        // A request can never proceed here because nothing is left to ask for, so callers must
        // branch on checkSelfPermission first.
        throw new UnsupportedOperationException(
                "All permissions are already granted");
    }

    @SuppressLint("RestrictedApi")
    @Override
    public boolean shouldShowRequestPermissionRationale(Activity activity,
                                                        String permission) {
        Preconditions.checkArgument(Build.VERSION.SDK_INT < 23);
        return false;
    }
}
