package com.solvenix.tmplugin.otp.authenticator.util.permissions;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.CheckResult;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.core.content.PermissionChecker;

/**
 * Encapsulates functions for determining a permission's status (enabled or
 * disabled) and for requesting a permission.
 */
public interface PermissionRequestor {
    /**
     * Determine whether the calling process and user ID has been granted a
     * particular permission.
     *
     * @param context The target context.
     * @param permission The name if the permission.
     *
     * @return Returns {@link android.content.pm.PackageManager#PERMISSION_GRANTED}
     *         if the permission is granted, else
     *         {@link android.content.pm.PackageManager#PERMISSION_DENIED}.
     */
    @CheckResult(suggest = "#requestPermissions(Activity, String[], int)")
    @PermissionChecker.PermissionResult
    int checkSelfPermission(@NonNull Context context, @NonNull String permission);

    /**
     * Requests a permission.
     *
     * @param activity The target activity.
     * @param permissions The requested permissions. Must be non-null and not empty.
     * @param requestCode Application-specific request code to match with a result
     *                    reported to {@link androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback#onRequestPermissionsResult(int, String[], int[])}.
     *                    Should be >= 0.
     */
    void requestPermissions(@NonNull Activity activity, @NonNull String[] permissions,
                            @IntRange(from = 0) int requestCode);

    /**
     * Whether you should show UI with rationale for requesting a permission.
     *
     * @param activity The target activity.
     * @param permission A permission your application wants to request.
     *
     * @return Whether you can show permission rationale UI.
     */
    boolean shouldShowRequestPermissionRationale(@NonNull Activity activity,
                                                 @NonNull String permission);
}
