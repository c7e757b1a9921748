package com.brivorio.android.lepton;

import android.content.pm.PackageManager;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import com.google.atap.tangoservice.Tango;
import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoConfig;
import com.google.atap.tangoservice.TangoCoordinateFramePair;
import com.google.atap.tangoservice.TangoPointCloudData;
import com.google.atap.tangoservice.TangoPoseData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * AR on Tango devices. The Tango service tracks the device and gives the colour camera's frames;
 * its depth point clouds tell how low the floor is. The model stands on the floor where the device
 * looks when AR begins, and the view follows the device.
 *
 * The AR view itself (placing, scale, moves, following the device, the camera feed) is kept in
 * statics that LeptonARCore shares, as only one AR mode runs at a time. The tracked world is in
 * metres with y up; a device pose is a column-major matrix whose -z axis is the line of sight.
 */
public class LeptonTango2 implements LeptonTangoInt {
    private static final String TAG = "Lepton";

    private static final TangoCoordinateFramePair DEVICE_POSE = new TangoCoordinateFramePair(
            TangoPoseData.COORDINATE_FRAME_START_OF_SERVICE, TangoPoseData.COORDINATE_FRAME_DEVICE);
    private static final TangoCoordinateFramePair DEPTH_CAMERA_POSE = new TangoCoordinateFramePair(
            TangoPoseData.COORDINATE_FRAME_START_OF_SERVICE, TangoPoseData.COORDINATE_FRAME_CAMERA_DEPTH);

    private Tango tango;
    private boolean connected;
    private volatile boolean activated;
    private TangoCameraIntrinsics intrinsics;
    private int cameraTexture = -1;
    private double frameTime;
    private float floorY = Float.NaN;
    private final float[] pose = new float[16];

    public static boolean isTangoDevice() {
        try {
            Lepton.context.getPackageManager().getPackageInfo("com.google.tango", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void enable(boolean on) {
        Log.d(TAG, "Tango AR enable " + on);
        // activated is set before activate, so isActivated is already true while the service is
        // still connecting.
        if (on && !activated) {
            activated = true;
            activate();
        } else if (!on) {
            activated = false;
            deactivate(true, true);
        }
    }

    @Override
    public synchronized void activate() {
        if (tango != null)
            return;
        // a new connection starts a new tracked world: the model is placed again
        placed = false;
        // NaN marks the floor as not yet seen; findFloor's first point then sets it.
        floorY = Float.NaN;
        tango = new Tango(Lepton.context, new Runnable() {
            @Override
            public void run() {
                connect();
            }
        });
    }

    private synchronized void connect() {
        // The service comes up asynchronously, after deactivate may already have cleared tango.
        if (tango == null || connected)
            return; // deactivated before the service came up
        TangoConfig config = tango.getConfig(TangoConfig.CONFIG_TYPE_DEFAULT);
        config.putBoolean(TangoConfig.KEY_BOOLEAN_COLORCAMERA, true);
        config.putBoolean(TangoConfig.KEY_BOOLEAN_DEPTH, true);
        tango.connect(config);
        connected = true;
        intrinsics = tango.getCameraIntrinsics(TangoCameraIntrinsics.TANGO_CAMERA_COLOR);
        // The texture is made in setViewTheta on the GL thread, not in this service callback.
        cameraTexture = -1; // connected to the new service on the next frame
        // No pose callbacks are asked for; poses are fetched by timestamp instead.
        tango.connectListener(new ArrayList<TangoCoordinateFramePair>(), updates);
        Log.d(TAG, "Tango connected");
    }

    private final Tango.OnTangoUpdateListener updates = new Tango.OnTangoUpdateListener() {
        @Override
        public void onFrameAvailable(int cameraId) {
            if (cameraId == TangoCameraIntrinsics.TANGO_CAMERA_COLOR)
                Lepton.TANGO_FRAME_UPDATED.set(true);
        }

        @Override
        public void onPointCloudAvailable(TangoPointCloudData cloud) {
            findFloor(cloud);
        }
    };

    /** The floor is as low as the lowest point that the depth camera has seen. */
    private synchronized void findFloor(TangoPointCloudData cloud) {
        if (!connected)
            return;
        TangoPoseData p = tango.getPoseAtTime(cloud.timestamp, DEPTH_CAMERA_POSE);
        if (p.statusCode != TangoPoseData.POSE_VALID)
            return;
        float[] m = new float[16];
        toWorld(p, m);
        for (int i = 0; i + 3 < cloud.points.limit(); i += 4) {
            // Each point takes four floats and only its x, y and z are read. Only the world height
            // is needed, so only the matrix's y row is applied.
            float y = m[1] * cloud.points.get(i) + m[5] * cloud.points.get(i + 1) + m[9] * cloud.points.get(i + 2) + m[13];
            // Written as a negation so that the NaN start value gives way to the first point; a
            // plain y < floorY would never be true against NaN.
            if (!(y >= floorY))
                floorY = y;
        }
    }

    /** A pose in Tango's start-of-service frame (z up) as a matrix of the tracked world (y up). */
    private static void toWorld(TangoPoseData p, float[] m) {
        double x = p.rotation[0], y = p.rotation[1], z = p.rotation[2], w = p.rotation[3];
        // The unit quaternion (x, y, z, w) as three rotation columns, then the translation as a
        // fourth column, each of three values.
        double[] r = { 1 - 2 * (y * y + z * z), 2 * (x * y + w * z), 2 * (x * z - w * y),
                2 * (x * y - w * z), 1 - 2 * (x * x + z * z), 2 * (y * z + w * x),
                2 * (x * z + w * y), 2 * (y * z - w * x), 1 - 2 * (x * x + y * y),
                p.translation[0], p.translation[1], p.translation[2] };
        for (int c = 0; c < 4; c++) {
            m[c * 4] = (float) r[c * 3];
            m[c * 4 + 1] = (float) r[c * 3 + 2];
            // Tango's z-up frame turned into y up: x stays, up becomes y, and forward becomes -z.
            // A point 1.5 m above the start, at Tango z 1.5, gets y 1.5.
            m[c * 4 + 2] = (float) -r[c * 3 + 1];
            m[c * 4 + 3] = c == 3 ? 1 : 0;
        }
    }

    @Override
    public synchronized void deactivate(boolean stopTracking, boolean restoreView) {
        Log.d(TAG, "Tango AR deactivate stopTracking=" + stopTracking + " restoreView=" + restoreView);
        // With stopTracking false the connection stays and only the view is restored.
        if (stopTracking && tango != null) {
            if (connected)
                tango.disconnect();
            tango = null;
            connected = false;
            // A frame flag left set would be read as a fresh image after the next connect.
            Lepton.TANGO_FRAME_UPDATED.set(false);
        }
        if (restoreView)
            leaveView();
    }

    @Override
    public boolean isActivated() {
        return activated;
    }

    @Override
    public void reposition() {
        placed = false;
    }

    @Override
    public void dXdY(float dX, float dY) {
        move(dX, dY);
    }

    /** The frame's AR work, on the GL thread: camera image, device pose, view, camera feed. */
    @Override
    public synchronized void setViewTheta(float theta) {
        if (!connected)
            return;
        if (cameraTexture == -1) {
            cameraTexture = createCameraTexture();
            tango.connectTextureId(TangoCameraIntrinsics.TANGO_CAMERA_COLOR, cameraTexture);
        }
        // getAndSet takes each new image once. Between images, frameTime keeps the last image's
        // time so the pose stays matched to it.
        if (Lepton.TANGO_FRAME_UPDATED.getAndSet(false))
            frameTime = tango.updateTexture(TangoCameraIntrinsics.TANGO_CAMERA_COLOR);
        // the pose when the camera image was taken, so the model keeps to the image
        TangoPoseData p = tango.getPoseAtTime(frameTime, DEVICE_POSE);
        if (p.statusCode == TangoPoseData.POSE_VALID) {
            toWorld(p, pose);
            // the camera's long side runs up a portrait screen
            boolean portrait = LeptonRenderer.framebufferHeight > LeptonRenderer.framebufferWidth;
            // For a pinhole camera, tan of half the field is half the image size over the focal
            // length in pixels. In portrait the camera's width runs up the screen.
            double half = portrait ? intrinsics.width / (2 * intrinsics.fx) : intrinsics.height / (2 * intrinsics.fy);
            follow(pose, floorY, (float) Math.toDegrees(2 * Math.atan(half)), theta);
        }
        drawCameraFeed(cameraTexture);
    }

    @Override
    public int getDisplayRotation() {
        return Lepton.tangoAndroidRotation;
    }

    @Override
    public void animationStarted() {
        setAnimating(true);
    }

    @Override
    public void animationEnded() {
        setAnimating(false);
    }

    // ------------------------------------------------------------------------------------------
    // The AR view, shared with LeptonARCore
    // ------------------------------------------------------------------------------------------

    static volatile boolean placed;                         // the model stands on the floor
    private static final float[] anchor = new float[3];     // where its floor centre stands
    private static final float[] modelFloor = new float[3]; // its floor centre, in model units
    private static float yaw;                               // its turn about the vertical, degrees
    private static float viewTheta;                         // the theta the last frame set
    private static final float[] device = new float[16];    // the device in the last frame
    private static float scale = 1, scaleFrom = 1, scaleTo = 1;
    private static double scaleStart, scaleDuration;
    private static boolean animating;
    private static float[] normalView;                      // the camera before AR
    private static boolean normalReflection;
    private static long feedFrame = -1;
    // x, y, u, v of a strip that fills the screen
    private static final FloatBuffer SCREEN = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder())
            .asFloatBuffer().put(new float[] { -1, -1, 0, 0, 1, -1, 1, 0, -1, 1, 0, 1, 1, 1, 1, 1 });

    /** The model's scale in AR (1 is its real size), reached linearly over duration seconds. */
    public static void setScaleAR(float newScale, float duration) {
        Log.d(TAG, "setScaleAR " + newScale + " in " + duration + " s");
        // Zero, negative and NaN scales are ignored.
        if (!(newScale > 0))
            return;
        scaleFrom = scale;
        scaleTo = newScale;
        scaleStart = Lepton.getTime();
        scaleDuration = duration;
    }

    /**
     * One frame of the AR view. m is the device, floor the height of the floor (NaN while not
     * known), fovY the camera's vertical field of view, theta the view's theta: when a touch
     * (ARCore) or a script turns it, the model turns. The camera is put where the device is, in
     * the model's units, looking where the device looks.
     */
    static void follow(float[] m, float floor, float fovY, float theta) {
        LeptonView view = LeptonView.CAMERA;
        if (view == null || Lepton.MODEL == null)
            return;
        System.arraycopy(m, 0, device, 0, 16);
        // Placing waits until the depth clouds have given a floor height.
        if (!placed) {
            if (Float.isNaN(floor))
                return;
            // where the line of sight meets the floor; looking level or up, ahead by twice the height
            float h = m[13] - floor;
            // m[8..10] is the device's z axis, so -m[9] is how far the line of sight points down.
            // Above 0.2 (about 11.5 degrees down) t is the distance along it to the floor. At 1.5
            // m height and m[9] 0.5, t is 3 m.
            float t = m[9] > 0.2f ? h / m[9] : 2 * h;
            anchor[0] = m[12] - m[8] * t;
            anchor[1] = floor;
            anchor[2] = m[14] - m[10] * t;
            if (!animating)
                measureModel();
            // Only the first placing saves the view. After reposition the AR values already in the
            // view must not replace the view from before AR.
            if (normalView == null) {
                normalView = new float[] { view.desiredTheta, view.desiredPhi, view.desiredDist, view.desiredX,
                        view.desiredY, view.desiredZ, view.desiredFOV, view.maxFOV, view.desiredCX, view.desiredCY,
                        LeptonView.CAMERA_INERTIA };
                normalReflection = Lepton.REFLECTION_VISIBLE;
                Lepton.REFLECTION_VISIBLE = false; // no mirror floor under a real one
                LeptonView.CAMERA_INERTIA = 0;     // the view is where the device is, at once
            }
            // the model turns so that the device sees the side that the view showed
            yaw = theta - theta(-m[8], -m[10]);
            viewTheta = theta;
            placed = true;
            Log.d(TAG, "AR model placed at " + anchor[0] + " " + anchor[1] + " " + anchor[2]);
        }
        // wrap makes a step from 350 to 10 a turn of 20 degrees, not -340.
        yaw += wrap(theta - viewTheta);
        if (scale != scaleTo) {
            // A duration of 0 jumps straight to the target. max(0, f) holds the start value if the
            // frame time is still before scaleStart.
            double f = scaleDuration > 0 ? (LeptonRenderer.FRAME_START_TIME - scaleStart) / scaleDuration : 1;
            scale = f >= 1 ? scaleTo : scaleFrom + (scaleTo - scaleFrom) * (float) Math.max(0, f);
        }
        // the device and its line of sight in the model's units, the world turned by yaw
        float k = 1000f / (Lepton.MODEL.mm * scale);
        float c = (float) Math.cos(Math.toRadians(yaw)), s = (float) Math.sin(Math.toRadians(yaw));
        float wx = m[12] - anchor[0], wy = m[13] - anchor[1], wz = m[14] - anchor[2];
        float dist = (float) Math.sqrt(wx * wx + wy * wy + wz * wz) * k;
        // With the device at the anchor there is no orbit distance to give the view.
        if (dist < 1e-3f)
            return;
        float fx = -m[8], fy = -m[9], fz = -m[10];
        float mfx = c * fx + s * fz, mfz = -s * fx + c * fz;
        // viewTheta takes the theta this frame set, so the next frame's difference counts only
        // turns made from outside.
        view.theta = view.desiredTheta = viewTheta = wrap(theta(mfx, mfz));
        // Clamped because rounding can push fy just past 1, and asin would give NaN.
        view.desiredPhi = (float) Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, fy))));
        view.desiredDist = dist;
        // the orbit's centre lies dist ahead of the device
        view.desiredX = modelFloor[0] + k * (c * wx + s * wz) + mfx * dist;
        view.desiredY = modelFloor[1] + k * wy + fy * dist;
        view.desiredZ = modelFloor[2] + k * (-s * wx + c * wz) + mfz * dist;
        // the view's fov as the renderer and DepthMap take it: the vertical field is
        // tan(fov/2) / (aspect scale * aspect ratio)
        float ratio = (float) LeptonRenderer.framebufferWidth
                / Math.max(1, LeptonRenderer.framebufferHeight - LeptonRenderer.TOOLBAR_HEIGHT);
        float aspectScale = Lepton.currAspectScale > 0 ? Lepton.currAspectScale : 1;
        if (ratio > 0)
            view.maxFOV = view.desiredFOV = (float) Math.toDegrees(2 * Math.atan(Math.tan(Math.toRadians(fovY) / 2) * aspectScale * ratio));
        view.desiredCX = view.desiredCY = 0.5f;
    }

    /** LeptonView's theta for a line of sight (x, z): 0 along -z, 90 along -x. */
    private static float theta(float x, float z) {
        return (float) Math.toDegrees(Math.atan2(-x, -z));
    }

    private static float wrap(float a) {
        // Brings any finite angle into -180 to 180: 370 becomes 10.
        while (a > 180)
            a -= 360;
        while (a < -180)
            a += 360;
        return a;
    }

    /** The floor centre of the model: the middle of its extent, at its lowest point. */
    private static void measureModel() {
        if (Lepton.SCENE == null)
            return;
        LeptonObject.getMinMaxXYZ();
        // The negated test also fails on NaN bounds. modelFloor then keeps its last values.
        if (!(Lepton.FLOOR_MAX_X >= Lepton.FLOOR_MIN_X && Lepton.FLOOR_MAX_Y >= Lepton.FLOOR_MIN_Y
                && Lepton.FLOOR_MAX_Z >= Lepton.FLOOR_MIN_Z))
            return; // nothing solid to stand on
        modelFloor[0] = (Lepton.FLOOR_MIN_X + Lepton.FLOOR_MAX_X) / 2;
        modelFloor[1] = Lepton.FLOOR_MIN_Y;
        modelFloor[2] = (Lepton.FLOOR_MIN_Z + Lepton.FLOOR_MAX_Z) / 2;
    }

    /**
     * While a script animates, the model keeps the floor point it had; when it ends the model is
     * measured again and stands on its new lowest point.
     */
    static void setAnimating(boolean on) {
        animating = on;
        // Measuring again when the animation ends keeps the model standing on its new lowest
        // point.
        if (!on && placed)
            measureModel();
    }

    /** A finger move, as a fraction of the screen: the model moves on the floor, as far as it is away. */
    static void move(float dX, float dY) {
        if (!placed)
            return;
        float[] m = device;
        // A move is scaled by the distance to the anchor: dX 0.1 at 2 m moves the model 0.2 m.
        float d = (float) Math.sqrt((m[12] - anchor[0]) * (m[12] - anchor[0]) + (m[13] - anchor[1]) * (m[13] - anchor[1])
                + (m[14] - anchor[2]) * (m[14] - anchor[2]));
        // right on the screen, and away from the viewer: screen up and the line of sight, flattened
        float rx = m[0], rz = m[2], fx = m[4] - m[8], fz = m[6] - m[10];
        float rl = (float) Math.sqrt(rx * rx + rz * rz), fl = (float) Math.sqrt(fx * fx + fz * fz);
        if (rl > 0) {
            anchor[0] += rx / rl * dX * d;
            anchor[2] += rz / rl * dX * d;
        }
        if (fl > 0) {
            anchor[0] -= fx / fl * dY * d;
            anchor[2] -= fz / fl * dY * d;
        }
    }

    /** AR is left: the camera goes back to the view it had before. */
    static void leaveView() {
        placed = false;
        animating = false;
        if (normalView == null)
            return;
        LeptonView view = LeptonView.CAMERA;
        if (view != null) {
            view.desiredTheta = normalView[0];
            view.desiredPhi = normalView[1];
            view.desiredDist = normalView[2];
            view.desiredX = normalView[3];
            view.desiredY = normalView[4];
            view.desiredZ = normalView[5];
            view.desiredFOV = normalView[6];
            view.maxFOV = normalView[7];
            view.desiredCX = normalView[8];
            view.desiredCY = normalView[9];
        }
        LeptonView.CAMERA_INERTIA = normalView[10];
        Lepton.REFLECTION_VISIBLE = normalReflection;
        normalView = null;
    }

    static int createCameraTexture() {
        int[] id = new int[1];
        GLES20.glGenTextures(1, id, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, id[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        return id[0];
    }

    /**
     * Draws the camera image over the whole screen, behind everything (no depth), once a frame
     * and only in the pass that goes to the screen.
     */
    static void drawCameraFeed(int texture) {
        // The shadow, depth and reflection passes draw no background. frameNo keeps repeated calls
        // in one frame from drawing it twice.
        if (LeptonRenderer.RENDER_SHADOW || LeptonRenderer.RENDER_DEPTH || LeptonRenderer.REFLECTION_PASS
                || LeptonRenderer.frameNo == feedFrame)
            return;
        feedFrame = LeptonRenderer.frameNo;
        Shaders.useProgram(Shaders.TANGO_SHADER);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDepthMask(false);
        // The feed must not write depth or be hidden by it, so the model drawn afterwards covers
        // it.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        LeptonMaterial.enableCullFace(false);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        SCREEN.position(0);
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 4 * 4, SCREEN);
        GLES20.glEnableVertexAttribArray(0);
        // Both attributes read from SCREEN with a 16-byte stride: x, y from float 0 and u, v from
        // float 2.
        SCREEN.position(2);
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 4 * 4, SCREEN);
        GLES20.glEnableVertexAttribArray(1);
        GLES20.glDisableVertexAttribArray(2);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        Uniforms.setUniform1i(Uniforms.tangoTexture, 0);
        Uniforms.setUniform1f(Uniforms.tangoAlpha, 1.0f);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // restore state
        LeptonMaterial.enableCullFace(true);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(true);
        Shaders.useProgram(Shaders.MAIN_SHADER);
        LeptonRenderer.setGlobalBufferObject(0, true);
    }
}
