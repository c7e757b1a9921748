package com.google.atap.tangoservice;

/**
 * Stand-in for the Tango service SDK's TangoPoseData (a device SDK that no registry serves): a
 * pose of a target frame in a base frame, with only the fields the project's files use.
 * The rotation is a quaternion (x, y, z, w).
 */
public class TangoPoseData {
    public static final int COORDINATE_FRAME_START_OF_SERVICE = 1;
    public static final int COORDINATE_FRAME_DEVICE = 4;
    public static final int COORDINATE_FRAME_CAMERA_DEPTH = 6;
    public static final int POSE_VALID = 1;
    public static final int POSE_INVALID = 2;

    public double timestamp;
    public double[] translation = new double[3];
    public double[] rotation = new double[4];
    public int baseFrame;
    public int targetFrame;
    public int statusCode;
    public int confidence;
    public float accuracy;
}
