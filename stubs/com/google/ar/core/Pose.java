package com.google.ar.core;

/**
 * Stand-in for ARCore's Pose (com.google.ar.core, a device SDK that no registry serves): a
 * position in metres and a rotation quaternion (x, y, z, w) in the tracked world, y up.
 */
public class Pose {
    private final float[] translation;
    private final float[] rotation;

    public Pose(float[] translation, float[] rotation) {
        this.translation = translation.clone();
        this.rotation = rotation.clone();
    }

    public float ty() {
        return translation[1];
    }

    /** The pose as a column-major 4x4 matrix, the way OpenGL takes it. */
    public void toMatrix(float[] dest, int offset) {
        float x = rotation[0], y = rotation[1], z = rotation[2], w = rotation[3];
        float[] m = {
                1 - 2 * (y * y + z * z), 2 * (x * y + w * z), 2 * (x * z - w * y), 0,
                2 * (x * y - w * z), 1 - 2 * (x * x + z * z), 2 * (y * z + w * x), 0,
                2 * (x * z + w * y), 2 * (y * z - w * x), 1 - 2 * (x * x + y * y), 0,
                translation[0], translation[1], translation[2], 1 };
        System.arraycopy(m, 0, dest, offset, 16);
    }
}
