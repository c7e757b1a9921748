package com.google.atap.tangoservice;

/**
 * Stand-in for the Tango service SDK's TangoCameraIntrinsics (a device SDK that no registry
 * serves): the calibration of one camera, with only the members the project's files use.
 */
public class TangoCameraIntrinsics {
    /** Camera id of the color camera. */
    public static final int TANGO_CAMERA_COLOR = 0;

    public int cameraId;
    public int calibrationType;
    public int width;
    public int height;
    public double fx;
    public double fy;
    public double cx;
    public double cy;
    public double[] distortion;
}
