package com.brivorio.android.lepton;

import android.content.pm.PackageManager;
import android.util.Log;

import com.google.ar.core.Camera;
import com.google.ar.core.Plane;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;

/**
 * AR on ARCore devices. An ARCore session tracks the camera and finds planes; the model stands on
 * the lowest upward-facing one, where the device looks, and the view follows the device as on
 * Tango (LeptonTango2 keeps the AR view). Touches turn the model (through the view's theta) and
 * move it.
 */
public class LeptonARCore {
    private static final String TAG = "Lepton";

    /** Draw ARCore's feature points: Shaders and Uniforms build their program for it. Not drawn. */
    public static boolean RENDER_FEATURES = false;
    /** A fixed view from above for a shadow on the floor (LeptonView); off, the view follows the device. */
    public static boolean AR_SHADOW = false;

    private final Session session;
    private boolean enabled;
    private int cameraTexture = -1;
    private long frameNo = -1;
    private boolean tracking;
    private float floorY = Float.NaN;
    private final float[] pose = new float[16];
    private final float[] projection = new float[16];

    public static boolean isSupported() {
        try {
            // ARCore counts as supported when its package is installed.
            Lepton.context.getPackageManager().getPackageInfo("com.google.ar.core", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public LeptonARCore() {
        session = new Session(Lepton.context);
    }

    public synchronized void enable(boolean on) {
        Log.d(TAG, "ARCore enable " + on);
        if (!on) {
            deactivate(true, true);
        } else if (!enabled) {
            enabled = true;
            // The model is placed anew on a floor found in this session.
            LeptonTango2.placed = false;
            session.resume();
        }
    }

    /** stopTracking pauses the session; restoreView gives the camera back its view from before AR. */
    public synchronized void deactivate(boolean stopTracking, boolean restoreView) {
        Log.d(TAG, "ARCore deactivate stopTracking=" + stopTracking + " restoreView=" + restoreView);
        if (stopTracking && enabled) {
            session.pause();
            enabled = false;
        }
        if (restoreView)
            LeptonTango2.leaveView();
    }

    /** The model stands on the floor; until then each frame asks tracking for it. */
    public boolean isPositioned() {
        // Until the model is placed, each call tracks, so the floor is looked for even on frames
        // where the view does not apply.
        if (enabled && !LeptonTango2.placed && LeptonView.CAMERA != null)
            track(LeptonView.CAMERA.theta);
        return enabled && LeptonTango2.placed;
    }

    public void reposition() {
        LeptonTango2.placed = false;
    }

    public void setScaleAR(float scale, float duration) {
        LeptonTango2.setScaleAR(scale, duration);
    }

    public void dXdY(float dX, float dY) {
        LeptonTango2.move(dX, dY);
    }

    /** Called by LeptonView.apply on every frame in AR: the view follows, the camera feed is drawn. */
    public void setViewTheta(float theta) {
        if (enabled) {
            track(theta);
            LeptonTango2.drawCameraFeed(cameraTexture);
        }
    }

    public void animationStarted() {
        LeptonTango2.setAnimating(true);
    }

    public void animationEnded() {
        LeptonTango2.setAnimating(false);
    }

    private synchronized void track(float theta) {
        if (LeptonRenderer.frameNo != frameNo) { // one camera frame for each frame drawn
            frameNo = LeptonRenderer.frameNo;
            // The camera texture is made on the first track and then kept; the session draws the
            // camera image into it.
            if (cameraTexture == -1) {
                cameraTexture = LeptonTango2.createCameraTexture();
                session.setCameraTextureName(cameraTexture);
            }
            // The display geometry is given on every frame, so a rotation or resize is followed.
            session.setDisplayGeometry(Lepton.tangoAndroidRotation, LeptonRenderer.framebufferWidth,
                    LeptonRenderer.framebufferHeight);
            Camera camera = session.update().getCamera();
            tracking = camera.getTrackingState() == TrackingState.TRACKING;
            camera.getPose().toMatrix(pose, 0);
            // Near 0.1 and far 100, in ARCore's metres.
            camera.getProjectionMatrix(projection, 0, 0.1f, 100f);
            // floorY stays NaN when no upward-facing plane is found in this frame.
            floorY = Float.NaN;
            for (Plane plane : session.getAllTrackables(Plane.class)) {
                float y = plane.getCenterPose().ty();
                // !(y >= floorY) is true while floorY is NaN, so the first upward plane is taken,
                // and after it any lower one.
                if (plane.getType() == Plane.Type.HORIZONTAL_UPWARD_FACING && !(y >= floorY))
                    floorY = y;
            }
        }
        // Without tracking, the view keeps the last pose it followed. projection[5] is 1 /
        // tan(fov/2), so 2 * atan(1 / projection[5]) is the vertical field of view: a value of 1
        // gives 90 degrees.
        if (tracking)
            LeptonTango2.follow(pose, floorY, (float) Math.toDegrees(2 * Math.atan(1 / projection[5])), theta);
    }
}
