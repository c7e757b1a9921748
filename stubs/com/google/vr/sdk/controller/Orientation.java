package com.google.vr.sdk.controller;

/**
 * Stand-in for the Google VR SDK's controller Orientation: a unit quaternion (x, y, z, w).
 */
public class Orientation {
    public float x, y, z;
    public float w = 1;

    /** Column-major 4x4 rotation matrix of the quaternion. */
    public void toRotationMatrix(float[] m) {
        m[0] = 1 - 2 * (y * y + z * z);
        m[1] = 2 * (x * y + w * z);
        m[2] = 2 * (x * z - w * y);
        m[4] = 2 * (x * y - w * z);
        m[5] = 1 - 2 * (x * x + z * z);
        m[6] = 2 * (y * z + w * x);
        m[8] = 2 * (x * z + w * y);
        m[9] = 2 * (y * z - w * x);
        m[10] = 1 - 2 * (x * x + y * y);
        m[3] = m[7] = m[11] = m[12] = m[13] = m[14] = 0;
        m[15] = 1;
    }
}
