package com.google.ar.core;

/**
 * Stand-in for ARCore's Frame (com.google.ar.core, a device SDK that no registry serves): one
 * camera frame of a session.
 */
public class Frame {
    private final Camera camera;

    Frame(Camera camera) {
        this.camera = camera;
    }

    public Camera getCamera() {
        return camera;
    }
}
