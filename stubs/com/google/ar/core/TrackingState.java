package com.google.ar.core;

/**
 * Stand-in for ARCore's TrackingState (com.google.ar.core, a device SDK that no registry serves).
 */
public enum TrackingState {
    TRACKING, PAUSED, STOPPED
}
