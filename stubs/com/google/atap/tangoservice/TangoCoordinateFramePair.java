package com.google.atap.tangoservice;

/**
 * Stand-in for the Tango service SDK's TangoCoordinateFramePair (a device SDK that no registry
 * serves): which frame a pose is asked for (target) and in which frame it is given (base).
 */
public class TangoCoordinateFramePair {
    public int baseFrame;
    public int targetFrame;

    public TangoCoordinateFramePair(int baseFrame, int targetFrame) {
        this.baseFrame = baseFrame;
        this.targetFrame = targetFrame;
    }
}
