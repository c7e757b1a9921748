package com.google.vr.sdk.base;

import android.content.Context;
import android.view.View;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * Stand-in for the Google VR SDK's GvrView. There is no headset: drawFrame() runs one stereo frame
 * of its StereoRenderer (onNewFrame with the head transform, onDrawEye for the left and then the
 * right eye, onFinishFrame), each eye seeing the head view moved by half of a fixed interpupillary
 * distance through a fixed symmetric field of view, on its half of the view.
 */
public class GvrView extends View {

    public interface StereoRenderer {
        void onNewFrame(HeadTransform headTransform);
        void onDrawEye(Eye eye);
        void onFinishFrame(Viewport viewport);
        void onRendererShutdown();
        void onSurfaceChanged(int width, int height);
        void onSurfaceCreated(EGLConfig config);
    }

    public static final float INTERPUPILLARY_DISTANCE = 0.064f;   // metres
    public static final float HALF_FOV = 40;                      // degrees

    private StereoRenderer renderer;
    private boolean paused = false;
    private boolean surfaceCreated = false;
    private final HeadTransform headTransform = new HeadTransform();
    private final Eye leftEye = new Eye(HALF_FOV);
    private final Eye rightEye = new Eye(HALF_FOV);
    private final Viewport viewport = new Viewport();

    public GvrView(Context context) {
        super(context);
    }

    public void setRenderer(StereoRenderer renderer) {
        this.renderer = renderer;
        surfaceCreated = false;
    }

    /**
     * Draws one frame, as the GL thread would; nothing happens while paused, shut down or without a
     * renderer. The surface callbacks come before the first frame. Returns whether a frame was drawn.
     */
    public boolean drawFrame() {
        if (renderer == null || paused) return false;
        int width = getWidth();
        int height = getHeight();
        if (!surfaceCreated) {
            // The renderer gets null as its EGLConfig in this stub, unlike the Google VR SDK,
            // which passes the config its GL surface was created with.
            renderer.onSurfaceCreated(null);
            renderer.onSurfaceChanged(width, height);
            surfaceCreated = true;
        }
        leftEye.setEyeView(headTransform.headView, -INTERPUPILLARY_DISTANCE / 2);
        leftEye.getViewport().setViewport(0, 0, width / 2, height);
        rightEye.setEyeView(headTransform.headView, INTERPUPILLARY_DISTANCE / 2);
        rightEye.getViewport().setViewport(width / 2, 0, width - width / 2, height);
        viewport.setViewport(0, 0, width, height);

        renderer.onNewFrame(headTransform);
        renderer.onDrawEye(leftEye);
        renderer.onDrawEye(rightEye);
        renderer.onFinishFrame(viewport);
        return true;
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
    }

    public void shutdown() {
        if (renderer != null) renderer.onRendererShutdown();
        renderer = null;
    }

    // Display settings of the headset, which the stand-in has no use for.
    public void setEGLConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize) {
    }

    public void setMultisampling(int numSamples) {
    }

    public void setDistortionCorrectionEnabled(boolean enabled) {
    }

    public void setRenderTargetScale(float scale) {
    }

    public void setNeckModelEnabled(boolean enabled) {
    }

    public void setTransitionViewEnabled(boolean enabled) {
    }

    /** Reports whether async reprojection was turned on: the stand-in has none. */
    public boolean setAsyncReprojectionEnabled(boolean enabled) {
        return false;
    }
}
