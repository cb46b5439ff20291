/*
 * Forwards permission checks, requests and rationale queries to the AndroidX compat helpers for
 * API level 23 and above. Every call asserts the SDK level, so this class fails fast where
 * AutoGrantPermissionRequestor is the right choice.
 */
package com.solvenix.tmplugin.otp.authenticator.util.permissions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Preconditions;

/**
 * Implementation of {@link PermissionRequestor} for SDKs where
 * permissions must be granted by the user while the app is running.
 */
public class RuntimePermissionRequestor implements PermissionRequestor {
    @SuppressLint("RestrictedApi")
    @Override
    public int checkSelfPermission(Context context, String permission) {
        // Yields PERMISSION_GRANTED or PERMISSION_DENIED for this process; the assertion throws
        // IllegalArgumentException below API 23.
        Preconditions.checkArgument(Build.VERSION.SDK_INT >= 23);
        return ContextCompat.checkSelfPermission(context, permission);
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void requestPermissions(Activity activity, String[] permissions,
                                   int requestCode) {
        Preconditions.checkArgument(Build.VERSION.SDK_INT >= 23);
        // The request is asynchronous: the result arrives later in the activity's
        // onRequestPermissionsResult, carrying the same requestCode.
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    @SuppressLint("RestrictedApi")
    @Override
    public boolean shouldShowRequestPermissionRationale(Activity activity,
                                                        String permission) {
        Preconditions.checkArgument(Build.VERSION.SDK_INT >= 23);
        // True when the user has denied the permission before without choosing not to be asked
        // again.
        return ActivityCompat.shouldShowRequestPermissionRationale(activity,
                permission);
    }
}
