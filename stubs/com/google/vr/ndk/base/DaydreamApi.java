package com.google.vr.ndk.base;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.google.vr.sdk.base.AndroidCompat;

/**
 * Stand-in for the Google VR SDK's DaydreamApi: launching in VR starts the given activity, and
 * leaving VR turns the activity's VR mode off.
 */
public class DaydreamApi {
    private final Context context;

    private DaydreamApi(Context context) {
        this.context = context;
    }

    public static DaydreamApi create(Context context) {
        return new DaydreamApi(context);
    }

    public void launchInVr(ComponentName component) {
        Intent intent = new Intent().setComponent(component).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void exitFromVr(Activity activity, int requestCode, Intent data) {
        AndroidCompat.setVrModeEnabled(activity, false);
    }
}
