package com.google.vr.sdk.base;

import android.app.Activity;

/**
 * Stand-in for the Google VR SDK's GvrActivity: a plain Activity that keeps the GvrView it shows.
 */
public class GvrActivity extends Activity {
    private GvrView gvrView;

    public void setGvrView(GvrView gvrView) {
        this.gvrView = gvrView;
    }
}
