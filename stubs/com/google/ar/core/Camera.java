package com.google.ar.core;

import android.opengl.Matrix;

/**
 * Stand-in for ARCore's Camera (com.google.ar.core, a device SDK that no registry serves): where
 * the device's camera was for one frame, and its projection.
 */
public class Camera {
    private final Pose pose;
    private final TrackingState trackingState;
    private final float fovY;
    private final float aspect;

    Camera(Pose pose, TrackingState trackingState, float fovY, float aspect) {
        this.pose = pose;
        this.trackingState = trackingState;
        this.fovY = fovY;
        this.aspect = aspect;
    }

    public Pose getPose() {
        return pose;
    }

    public TrackingState getTrackingState() {
        return trackingState;
    }

    public void getProjectionMatrix(float[] dest, int offset, float near, float far) {
        Matrix.perspectiveM(dest, offset, fovY, aspect, near, far);
    }
}
