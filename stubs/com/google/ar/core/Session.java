package com.google.ar.core;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for ARCore's Session (com.google.ar.core, a device SDK that no registry serves). There
 * is no camera here: the caller plays the device with setCameraPose (where the camera is, in the
 * tracked world: metres, y up; null while tracking has not found its place) and setPlanes (the
 * surfaces tracking has found). A resumed session reports them; each update puts a camera frame
 * of a plain grey into the session's camera texture.
 */
public class Session {
    private static Pose cameraPose;
    private static Plane[] planes = {};
    private static final int CAMERA_COLOR = 0xff808080;

    public static void setCameraPose(Pose pose) {
        cameraPose = pose;
    }

    public static void setPlanes(Plane... found) {
        planes = found.clone();
    }

    private boolean resumed;
    private int textureName = -1;
    private int displayWidth = 1, displayHeight = 1;

    public Session(Context context) {
    }

    public void resume() {
        resumed = true;
    }

    public void pause() {
        resumed = false;
    }

    public void setCameraTextureName(int textureName) {
        this.textureName = textureName;
    }

    public void setDisplayGeometry(int displayRotation, int widthPx, int heightPx) {
        displayWidth = Math.max(1, widthPx);
        displayHeight = Math.max(1, heightPx);
    }

    /**
     * Unlike ARCore, which throws SessionPausedException while paused, this returns a frame with
     * tracking PAUSED.
     */
    public Frame update() {
        boolean tracking = resumed && cameraPose != null;
        if (resumed && textureName != -1) {
            ByteBuffer pixel = ByteBuffer.allocateDirect(4);
            pixel.put((byte) (CAMERA_COLOR >> 16)).put((byte) (CAMERA_COLOR >> 8)).put((byte) CAMERA_COLOR).put((byte) (CAMERA_COLOR >> 24));
            pixel.position(0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureName);
            GLES20.glTexImage2D(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0, GLES20.GL_RGBA, 1, 1, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixel);
        }
        // The back camera sees 60 degrees along the long side of the display, 47 along the short.
        float fovY = displayHeight > displayWidth ? 60 : 47;
        Pose pose = cameraPose != null ? cameraPose : new Pose(new float[3], new float[] { 0, 0, 0, 1 });
        return new Frame(new Camera(pose, tracking ? TrackingState.TRACKING : TrackingState.PAUSED, fovY,
                (float) displayWidth / displayHeight));
    }

    /** What tracking has found, of the given kind (here: planes), while the session runs. */
    public <T> Collection<T> getAllTrackables(Class<T> filterType) {
        List<T> found = new ArrayList<T>();
        if (resumed)
            for (Plane plane : planes)
                if (filterType.isInstance(plane))
                    found.add(filterType.cast(plane));
        return found;
    }
}
