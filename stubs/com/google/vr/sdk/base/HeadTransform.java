package com.google.vr.sdk.base;

import android.opengl.Matrix;

/**
 * Stand-in for the Google VR SDK's HeadTransform: the head's view matrix (world to head,
 * column-major), identity until a caller sets headView.
 */
public class HeadTransform {
    /**
     * A public field here; the SDK offers getHeadView(float[], int) instead.
     */
    public final float[] headView = new float[16];

    public HeadTransform() {
        Matrix.setIdentityM(headView, 0);
    }

    /**
     * Writes yaw, pitch and roll in radians, in that order (StereoRenderer reads [1] as the pitch),
     * for a head orientation of yaw about Y, then pitch about X, then roll about Z.
     */
    public void getEulerAngles(float[] eulerAngles, int offset) {
        // The orientation is the transpose of headView, so its element (row i, column j) is headView[i*4+j].
        eulerAngles[offset] = (float) Math.atan2(headView[2], headView[10]);
        eulerAngles[offset + 1] = (float) Math.asin(Math.max(-1f, Math.min(1f, -headView[6])));
        eulerAngles[offset + 2] = (float) Math.atan2(headView[4], headView[5]);
    }
}
