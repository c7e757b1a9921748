package com.google.vr.sdk.base;

/**
 * Stand-in for the Google VR SDK's FieldOfView: the half angles of an eye's view, in degrees.
 */
public class FieldOfView {
    float left, right, bottom, top;

    FieldOfView(float halfAngle) {
        left = right = bottom = top = halfAngle;
    }

    public float getLeft() {
        return left;
    }
}
