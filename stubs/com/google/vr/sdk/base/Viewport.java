package com.google.vr.sdk.base;

/**
 * Stand-in for the Google VR SDK's Viewport: a rectangle of the view in pixels.
 */
public class Viewport {
    public int x, y, width, height;

    void setViewport(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
