package com.brivorio.android.lepton;

/**
 * AR mode as Lepton, UI, TouchController, LeptonView, LeptonScript, Screenshot and VideoRecorder
 * drive it through Lepton.tango.
 */
public interface LeptonTangoInt {
    /** Turns AR on (tracking, camera feed, the model placed on the floor) or off. */
    void enable(boolean on);

    /** Connects tracking again after a pause, when AR was on. */
    void activate();

    /**
     * stopTracking lets the camera and tracking go (the activity pauses); restoreView returns the
     * camera to the view it had before AR (the model is unloaded, or AR is left).
     */
    void deactivate(boolean stopTracking, boolean restoreView);

    /**
     * Whether tracking is connected: activate connects it and deactivate with stopTracking lets it
     * go, while enable turns AR itself on or off.
     */
    boolean isActivated();

    /** Places the model again, on the floor where the device now looks. */
    void reposition();

    /** A one-finger move in AR, as a fraction of the screen: moves the model on the floor. */
    void dXdY(float dX, float dY);

    /** Called by LeptonView.apply on every frame in AR, with the view's theta. */
    void setViewTheta(float theta);

    /** The display's rotation in quarter turns, for screenshots and video. */
    int getDisplayRotation();

    /**
     * Called as an animation starts; animationEnded follows when it ends.
     */
    void animationStarted();

    void animationEnded();
}
