package com.google.vr.sdk.base;

import android.opengl.Matrix;

/**
 * Stand-in for the Google VR SDK's Eye: one eye's view matrix, field of view and viewport, filled
 * by GvrView for every frame.
 */
public class Eye {
    private final float[] eyeView = new float[16];
    private final float[] perspective = new float[16];
    private final FieldOfView fov;
    private final Viewport viewport = new Viewport();
    private final float[] shift = new float[16];

    Eye(float halfFov) {
        fov = new FieldOfView(halfFov);
        Matrix.setIdentityM(eyeView, 0);
    }

    /** Head view moved sideways by the eye's half of the interpupillary distance (metres). */
    void setEyeView(float[] headView, float eyeOffsetX) {
        Matrix.setIdentityM(shift, 0);
        // The left eye sits at -x, so the world shifts the other way in its view.
        Matrix.translateM(shift, 0, -eyeOffsetX, 0, 0);
        Matrix.multiplyMM(eyeView, 0, shift, 0, headView, 0);
    }

    public float[] getEyeView() {
        return eyeView;
    }

    public float[] getPerspective(float zNear, float zFar) {
        float l = (float) Math.tan(Math.toRadians(fov.left)) * zNear;
        float r = (float) Math.tan(Math.toRadians(fov.right)) * zNear;
        float b = (float) Math.tan(Math.toRadians(fov.bottom)) * zNear;
        float t = (float) Math.tan(Math.toRadians(fov.top)) * zNear;
        Matrix.frustumM(perspective, 0, -l, r, -b, t, zNear, zFar);
        return perspective;
    }

    public FieldOfView getFov() {
        return fov;
    }

    public Viewport getViewport() {
        return viewport;
    }
}
