package com.google.ar.core;

/**
 * Stand-in for ARCore's Plane (com.google.ar.core, a device SDK that no registry serves): a flat
 * surface that tracking found, here one that the caller gives to Session.setPlanes.
 */
public class Plane {
    public enum Type {
        HORIZONTAL_UPWARD_FACING, HORIZONTAL_DOWNWARD_FACING, VERTICAL
    }

    private final Type type;
    private final Pose centerPose;

    public Plane(Type type, Pose centerPose) {
        this.type = type;
        this.centerPose = centerPose;
    }

    public Type getType() {
        return type;
    }

    public Pose getCenterPose() {
        return centerPose;
    }
}
