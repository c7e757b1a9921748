package com.google.atap.tangoservice;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Tango service client (com.google.atap.tangoservice.Tango, a device SDK that no
 * registry serves). There is no device here: the caller plays it with setDevicePose (where the
 * device is, in the start-of-service frame: x right, y forward, z up, metres) and setFloorHeight
 * (the z of the floor it sees). Each change reaches the connected clients as a service does: a
 * new colour camera frame (a plain grey image) and, once a floor is set, a depth point cloud of
 * floor points in the depth camera's frame (x right, y down, z forward), which is the device
 * frame (x right, y up, z toward the viewer) turned half a turn about x.
 */
public class Tango {

    public static abstract class OnTangoUpdateListener {
        public void onFrameAvailable(int cameraId) {
        }

        public void onPointCloudAvailable(TangoPointCloudData pointCloud) {
        }
    }

    private static final List<Tango> CONNECTED = new ArrayList<Tango>();
    private static final double[] deviceTranslation = { 0, 0, 0 };
    private static final double[] deviceRotation = { 0, 0, 0, 1 };
    private static double deviceTime;
    private static Double floorHeight;
    private static final int CAMERA_COLOR = 0xff808080;

    /** Moves the device; the clients get a new camera frame and point cloud. */
    public static void setDevicePose(double[] translation, double[] rotation) {
        System.arraycopy(translation, 0, deviceTranslation, 0, 3);
        System.arraycopy(rotation, 0, deviceRotation, 0, 4);
        deviceTime = System.nanoTime() / 1e9;
        for (Tango t : new ArrayList<Tango>(CONNECTED))
            t.deliver();
    }

    public static void setFloorHeight(double z) {
        floorHeight = z;
        setDevicePose(deviceTranslation.clone(), deviceRotation.clone());
    }

    private TangoConfig config;
    private OnTangoUpdateListener listener;
    private int colorTexture = -1;

    /** The service binds in the background: onReady runs later, on the main thread. */
    public Tango(Context context, Runnable onReady) {
        new Handler(Looper.getMainLooper()).post(onReady);
    }

    public TangoConfig getConfig(int configType) {
        return new TangoConfig();
    }

    public void connect(TangoConfig config) {
        this.config = config;
        CONNECTED.add(this);
        deliver();
    }

    public void disconnect() {
        CONNECTED.remove(this);
        config = null;
        listener = null;
        colorTexture = -1;
    }

    public void connectListener(List<TangoCoordinateFramePair> framePairs, OnTangoUpdateListener listener) {
        this.listener = listener;
        deliver();
    }

    public void connectTextureId(int cameraId, int textureId) {
        if (cameraId == TangoCameraIntrinsics.TANGO_CAMERA_COLOR)
            colorTexture = textureId;
    }

    /** Puts the newest colour frame into the connected texture and returns its time stamp. */
    public double updateTexture(int cameraId) {
        if (config == null || cameraId != TangoCameraIntrinsics.TANGO_CAMERA_COLOR || colorTexture == -1)
            throw new TangoErrorException("No texture connected to camera " + cameraId);
        ByteBuffer pixel = ByteBuffer.allocateDirect(4);
        pixel.put((byte) (CAMERA_COLOR >> 16)).put((byte) (CAMERA_COLOR >> 8)).put((byte) CAMERA_COLOR).put((byte) (CAMERA_COLOR >> 24));
        pixel.position(0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, colorTexture);
        GLES20.glTexImage2D(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0, GLES20.GL_RGBA, 1, 1, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixel);
        return deviceTime;
    }

    /**
     * The device's or the depth camera's pose in the start-of-service frame; the stand-in keeps
     * only the newest one.
     */
    public TangoPoseData getPoseAtTime(double timestamp, TangoCoordinateFramePair pair) {
        TangoPoseData pose = new TangoPoseData();
        pose.baseFrame = pair.baseFrame;
        pose.targetFrame = pair.targetFrame;
        // The timestamp argument is ignored, unlike the service, which gives the pose at that
        // time.
        pose.timestamp = deviceTime;
        boolean depth = pair.targetFrame == TangoPoseData.COORDINATE_FRAME_CAMERA_DEPTH;
        boolean known = config != null && pair.baseFrame == TangoPoseData.COORDINATE_FRAME_START_OF_SERVICE
                && (depth || pair.targetFrame == TangoPoseData.COORDINATE_FRAME_DEVICE);
        pose.statusCode = known ? TangoPoseData.POSE_VALID : TangoPoseData.POSE_INVALID;
        if (known) {
            System.arraycopy(deviceTranslation, 0, pose.translation, 0, 3);
            double x = deviceRotation[0], y = deviceRotation[1], z = deviceRotation[2], w = deviceRotation[3];
            // the depth camera is the device turned half a turn about x: q (1, 0, 0, 0)
            double[] q = depth ? new double[] { w, z, -y, -x } : deviceRotation;
            System.arraycopy(q, 0, pose.rotation, 0, 4);
        }
        return pose;
    }

    /** The colour camera: 1920x1080 pixels, 1450 pixels of focal length (about 41 by 67 degrees). */
    public TangoCameraIntrinsics getCameraIntrinsics(int cameraId) {
        // Every cameraId gets these fixed values, unlike the service, which reports each camera's
        // own calibration.
        TangoCameraIntrinsics intrinsics = new TangoCameraIntrinsics();
        intrinsics.cameraId = cameraId;
        intrinsics.width = 1920;
        intrinsics.height = 1080;
        intrinsics.fx = intrinsics.fy = 1450;
        intrinsics.cx = 960;
        intrinsics.cy = 540;
        return intrinsics;
    }

    private void deliver() {
        if (config == null || listener == null)
            return;
        if (config.getBoolean(TangoConfig.KEY_BOOLEAN_COLORCAMERA))
            listener.onFrameAvailable(TangoCameraIntrinsics.TANGO_CAMERA_COLOR);
        if (config.getBoolean(TangoConfig.KEY_BOOLEAN_DEPTH) && floorHeight != null)
            listener.onPointCloudAvailable(floorCloud());
    }

    /** A 5x5 grid of floor points half a metre apart around the device, seen from the depth camera. */
    private static TangoPointCloudData floorCloud() {
        TangoPointCloudData cloud = new TangoPointCloudData();
        cloud.timestamp = deviceTime;
        cloud.points = ByteBuffer.allocateDirect(25 * 4 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        double[] p = new double[3];
        for (int i = -2; i <= 2; i++) {
            for (int j = -2; j <= 2; j++) {
                p[0] = 0.5 * i;
                p[1] = 0.5 * j;
                p[2] = floorHeight - deviceTranslation[2];
                rotateInverse(p);
                cloud.points.put((float) p[0]).put((float) -p[1]).put((float) -p[2]).put(1f);
            }
        }
        cloud.points.flip();
        return cloud;
    }

    /** v = conjugate(q) v q: turns a start-of-service direction into the device frame. */
    private static void rotateInverse(double[] v) {
        double x = -deviceRotation[0], y = -deviceRotation[1], z = -deviceRotation[2], w = deviceRotation[3];
        // t = 2 (q x v), v' = v + w t + q x t
        double tx = 2 * (y * v[2] - z * v[1]), ty = 2 * (z * v[0] - x * v[2]), tz = 2 * (x * v[1] - y * v[0]);
        double rx = v[0] + w * tx + (y * tz - z * ty);
        double ry = v[1] + w * ty + (z * tx - x * tz);
        double rz = v[2] + w * tz + (x * ty - y * tx);
        v[0] = rx;
        v[1] = ry;
        v[2] = rz;
    }
}
