package com.google.atap.tangoservice;

import java.nio.FloatBuffer;

/**
 * Stand-in for the Tango service SDK's TangoPointCloudData (a device SDK that no registry
 * serves): a depth point cloud, with only the members the project's files use.
 */
public class TangoPointCloudData {
    /** Four floats per point, x, y, z and confidence, up to the buffer's limit. */
    public FloatBuffer points;
    public double timestamp;
}
