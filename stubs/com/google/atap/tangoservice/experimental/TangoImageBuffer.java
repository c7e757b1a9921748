package com.google.atap.tangoservice.experimental;

import java.nio.ByteBuffer;

/**
 * Stand-in for the Tango service SDK's experimental TangoImageBuffer (a device SDK that no
 * registry serves): one camera frame, with only the fields the project's files use.
 */
public class TangoImageBuffer {
    public int width;
    public int height;
    public int stride;
    /** An android.graphics.ImageFormat value. */
    public int format;
    /** Seconds. */
    public double timestamp;
    public long frameNumber;
    public ByteBuffer data;
}
