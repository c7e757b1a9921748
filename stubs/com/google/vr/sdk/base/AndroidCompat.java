package com.google.vr.sdk.base;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Stand-in for the Google VR SDK's AndroidCompat: VR mode is available where the device declares
 * the high-performance VR feature; sustained performance mode goes to the activity's window.
 */
public class AndroidCompat {

    public static boolean trySetVrModeEnabled(Activity activity, boolean enabled) {
        return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_VR_MODE_HIGH_PERFORMANCE);
    }

    /**
     * Ignores enabled; the SDK sets VR mode.
     */
    public static void setVrModeEnabled(Activity activity, boolean enabled) {
        trySetVrModeEnabled(activity, enabled);
    }

    public static void setSustainedPerformanceMode(Activity activity, boolean enabled) {
        activity.getWindow().setSustainedPerformanceMode(enabled);
    }
}
