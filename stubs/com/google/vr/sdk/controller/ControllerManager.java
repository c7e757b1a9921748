package com.google.vr.sdk.controller;

import android.content.Context;

/**
 * Stand-in for the Google VR SDK's ControllerManager: owns the one Controller, whose updates reach
 * its listener only between start() and stop().
 */
public class ControllerManager {

    public interface EventListener {
        void onApiStatusChanged(int state);
        void onRecentered();
    }

    private final Controller controller = new Controller();

    public ControllerManager(Context context, EventListener listener) {
    }

    public Controller getController() {
        return controller;
    }

    public void start() {
        controller.started = true;
    }

    public void stop() {
        controller.started = false;
    }
}
