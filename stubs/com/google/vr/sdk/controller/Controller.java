package com.google.vr.sdk.controller;

import android.graphics.PointF;
import android.os.SystemClock;

/**
 * Stand-in for the Google VR SDK's Controller. There is no handheld controller: a caller sets its
 * orientation and buttons (setOrientation, setButtons); each change is reported to the listener's
 * onUpdate while the ControllerManager is started, and update() copies it into the public state.
 */
public class Controller {

    public static abstract class EventListener {
        public void onConnectionStateChanged(int state) {
        }

        public void onRecentered() {
        }

        public void onUpdate() {
        }
    }

    public final Orientation orientation = new Orientation();
    public boolean clickButtonState, appButtonState, homeButtonState;
    public boolean volumeUpButtonState, volumeDownButtonState;
    public boolean isTouching;
    public final PointF touch = new PointF();
    public long timestamp;

    private final Orientation newOrientation = new Orientation();
    private boolean newClick, newApp, newHome;
    private EventListener listener;
    boolean started = false;

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void update() {
        orientation.x = newOrientation.x;
        orientation.y = newOrientation.y;
        orientation.z = newOrientation.z;
        orientation.w = newOrientation.w;
        clickButtonState = newClick;
        appButtonState = newApp;
        homeButtonState = newHome;
        timestamp = SystemClock.uptimeMillis();
    }

    public void setOrientation(float x, float y, float z, float w) {
        newOrientation.x = x;
        newOrientation.y = y;
        newOrientation.z = z;
        newOrientation.w = w;
        reportUpdate();
    }

    public void setButtons(boolean click, boolean app, boolean home) {
        newClick = click;
        newApp = app;
        newHome = home;
        reportUpdate();
    }

    private void reportUpdate() {
        if (started && listener != null) listener.onUpdate();
    }
}
