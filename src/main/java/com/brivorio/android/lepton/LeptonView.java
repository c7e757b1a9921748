/*
 * Holds one camera view: current angles, screen center, field of view, distance and target point,
 * each paired with a "desired" value that touch, script and view-blending code set. Each frame
 * apply() eases every current value toward its desired value by a time-based factor, then writes
 * the orbit transform into Lepton.MODELVIEW_MATRIX. The static CAMERA is a separate copy made when
 * the view with id "View_0" is parsed, and many methods act differently when called on it. Camera
 * stability is counted across frames, and camera changes can be reported to the UI as a
 * trackCamera(...) script call.
 */
package com.brivorio.android.lepton;

import android.util.JsonReader;
import android.util.Log;

import java.io.IOException;

import org.xml.sax.Attributes;

public class LeptonView {
    private static String TAG = "Lepton";

    /**
     * Set by createCamera while the "View_0" element is parsed; the checks of this == CAMERA below
     * tie stability counting, event firing and VR setup to this one instance.
     */
    public static LeptonView CAMERA;

    public String viewID;
    /**
     * Degrees; theta is stored negated from its input and phi is clamped to minPhi..maxPhi.
     */
    public float theta, phi;
    public float cx = 0.5f, cy = 0.5f; // camera center coordinates (0..1)
    public float aspect = 1;
    /**
     * desiredFOV takes fov's value because fov is assigned first in the same declaration.
     */
    public float fov = 28.0f, desiredFOV = fov; // FOV in degrees
    public float desiredDist = 100, dist = desiredDist; // view distance
    /**
     * phi limits are enforced by the constructors and addDesiredPhi; the FOV limits by the zoom
     * and pinch code.
     */
    public float minPhi = -85;
    public float maxPhi = 85;
    public float minFOV = 6;
    public float maxFOV = 28;
    /**
     * The point the camera orbits; apply translates by its negation after the rotations.
     */
    public float x, y, z;
    public float desiredX, desiredY, desiredZ;
    public float desiredTheta, desiredPhi;
    public float desiredCX = cx, desiredCY = cy;

    /**
     * Per unit of time, the share of the remaining gap that is kept: apply raises it to the
     * elapsed time, so it is independent of frame rate.
     */
    public static float CAMERA_INERTIA = 0.05f; // changes with 'camera-inertia' prop
    public static boolean SMOOTH_PAN_MODE = false;
    public static boolean SMOOTH_ZOOM_MODE = false;
    public float initCX = cx, initCY = cx;
    /**
     * Zero from both constructors; filled only by copy, or by setCurrent when its orig flag is
     * set.
     */
    public float origFOV, origDist, origCX, origCY;
    /**
     * Snapshot taken by saveDesired and restored by reset; zoomInitFOV is also the reference for
     * isZoomed and the reflection fade.
     */
    public float zoomInitFOV, zoomInitDist, zoomInitCX, zoomInitCY;

    /**
     * Raised at the start of each apply on CAMERA and cleared by interpolate or interpolateAngles
     * when a value is still moving.
     */
    private boolean isStable;
    private final int STABLE_COUNT = 16;
    /**
     * Counts down on stable frames and is reset to STABLE_COUNT on unstable ones; zero by default,
     * so a new view reports stable until first reset.
     */
    private int nonStableCount;

    /**
     * Set in apply when dist is more than 0.1% away from desiredDist.
     */
    public boolean distChanged = false;
    /**
     * Consumed by setInterpolated, which snaps the camera once and clears it.
     */
    public boolean snapAfterChange = false;

    public LeptonView(Attributes element) {
        // A null element keeps every field at its initializer; createCamera relies on this to get
        // a blank instance.
        if (element == null) return;
        viewID = LeptonModel.getStringValue(element, "id", null);
        theta = LeptonModel.getFloatValue(element, "theta", 0);
        theta = -theta; // rotate_y(-theta)
        phi = LeptonModel.getFloatValue(element, "phi", 0);
        cx = LeptonModel.getFloatValue(element, "cx", 0.5f);
        // cy is flipped, so an input of 0.2 is stored as 0.8.
        cy = 1.0f - LeptonModel.getFloatValue(element, "cy", 0.5f);
        aspect = LeptonModel.getFloatValue(element, "aspect", 1);
        fov = desiredFOV = LeptonModel.getFloatValue(element, "fov", 28.0f);
        desiredDist = dist = LeptonModel.getFloatValue(element, "dist", 100);
        x = LeptonModel.getFloatValue(element, "x", 0);
        y = LeptonModel.getFloatValue(element, "y", 0);
        // z is negated on input.
        z = -LeptonModel.getFloatValue(element, "z", 0);
        minPhi = LeptonModel.getFloatValue(element, "minPhi", -85);
        maxPhi = LeptonModel.getFloatValue(element, "maxPhi", 85);
        minFOV = LeptonModel.getFloatValue(element, "minFOV", 6);
        maxFOV = LeptonModel.getFloatValue(element, "maxFOV", 28);
        // An exact pole is nudged to 89.9 because at ±90 cos(phi) is zero, and
        // interpolateByMinAngle would then recover theta from atan2(0, 0) and lose it.
        if (minPhi == -90) minPhi = -89.9f;
        if (maxPhi == 90)  maxPhi = 89.9f;
        if(phi < minPhi) phi = minPhi;
        if(phi > maxPhi) phi = maxPhi;
        // The desired target point is zeroed rather than copied from x, y, z, so apply eases the
        // target toward the origin unless something sets it later.
        desiredX = 0;
        desiredY = 0;
        desiredZ = 0;
        desiredTheta = theta;
        desiredPhi = phi;
        desiredCX = cx;
        desiredCY = cy;
        initCX = cx;
        initCY = cy;
        origFOV = 0;
        origDist = 0;
        origCX = 0;
        origCY = 0;
        zoomInitFOV = 0;
        zoomInitDist = 0;
        zoomInitCX = 0;
        zoomInitCY = 0;
        isStable = false;
        // Only the "View_0" view creates CAMERA, as a separate object copied from this one.
        if("View_0".equals(viewID)) {
            createCamera(this);
            boolean FLY_IN = UI.getBooleanProp("fly-in", true);
            // Only the current distance is multiplied; desiredDist stays, so apply eases from, for
            // example, 800 back to 100 as a fly-in.
            if (FLY_IN && !VR.ACTIVE && !LeptonRenderer.RENDERING_FOR_VR) CAMERA.dist *= 8;
            Log.e(TAG, "CAMERA created FLY-IN=" + FLY_IN + " VR.ACTIVE=" + VR.ACTIVE);
        }
    }

    /**
     * Reads the same fields from a JSON object; it sets no viewID, so this path never creates
     * CAMERA.
     */
    public LeptonView(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("theta")) {
                theta = -(float)reader.nextDouble(); // rotate_y(-theta)
            } else if (name.equals("phi")) {
                phi = (float)reader.nextDouble();
            } else if (name.equals("cx")) {
                cx = (float)reader.nextDouble();
            } else if (name.equals("cy")) {
                cy = 1.0f - (float)reader.nextDouble();
            } else if (name.equals("aspect")) {
                aspect = (float)reader.nextDouble();
            } else if (name.equals("fov")) {
                fov = desiredFOV = (float)reader.nextDouble();
            } else if (name.equals("dist")) {
                dist = desiredDist = (float)reader.nextDouble();
            } else if (name.equals("x")) {
                x = (float)reader.nextDouble();
            } else if (name.equals("y")) {
                y = (float)reader.nextDouble();
            } else if (name.equals("z")) {
                z = (float)reader.nextDouble();
            } else if (name.equals("minPhi")) {
                minPhi = (float) reader.nextDouble();
            } else if (name.equals("maxPhi")) {
                maxPhi = (float) reader.nextDouble();
            } else if (name.equals("minFOV")) {
                minFOV = (float) reader.nextDouble();
            } else if (name.equals("maxFOV")) {
                maxFOV = (float) reader.nextDouble();
            } else {
                // The unknown value is still consumed so the reader stays on the next name; the
                // key is escaped before being put into the error script.
                reader.nextString();
                String command = "console.error(\"addScript: invalid 'view' attribute " + jsStringContent(name) + "\")";
                UI.execute(command);
            }
        }
        reader.endObject();
        // Same phi clamping and desired/snapshot setup as the attribute constructor.
        if (minPhi == -90) minPhi = -89.9f;
        if (maxPhi == 90)  maxPhi = 89.9f;
        if(phi < minPhi) phi = minPhi;
        if(phi > maxPhi) phi = maxPhi;
        desiredX = 0;
        desiredY = 0;
        desiredZ = 0;
        desiredTheta = theta;
        desiredPhi = phi;
        desiredCX = cx;
        desiredCY = cy;
        initCX = cx;
        initCY = cy;
        origFOV = 0;
        origDist = 0;
        origCX = 0;
        origCY = 0;
        zoomInitFOV = 0;
        zoomInitDist = 0;
        zoomInitCX = 0;
        zoomInitCY = 0;
        isStable = false;
    }

    private static String jsStringContent(String s) {
        StringBuilder out = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\' || c == '\'') {
                out.append('\\').append(c);
            } else if (c < 0x20 || c == 0x7f || c == '<' || c == '>' || c == 0x2028 || c == 0x2029) {
                String hex = Integer.toHexString(c);
                out.append("\\u").append("0000".substring(hex.length())).append(hex);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Fills the shared CAMERA from the parsed view field by field; the zoomInit snapshot is not
     * copied, so it stays zero until saveDesired runs.
     */
    private LeptonView createCamera(LeptonView view) {
        // The cast selects the attribute constructor, whose null check leaves the defaults in
        // place.
        CAMERA = new LeptonView((Attributes)null);
        CAMERA.viewID = view.viewID;
        CAMERA.theta = view.theta;
        CAMERA.phi = view.phi;
        CAMERA.cx = view.cx;
        CAMERA.cy = view.cy;
        CAMERA.aspect = view.aspect;
        CAMERA.fov = view.fov;
        CAMERA.dist = view.dist;
        CAMERA.x = view.x;
        CAMERA.y = view.y;
        CAMERA.z = view.z;
        CAMERA.minPhi = view.minPhi;
        CAMERA.maxPhi = view.maxPhi;
        CAMERA.minFOV = view.minFOV;
        CAMERA.maxFOV = view.maxFOV;

        CAMERA.desiredX = view.desiredX;
        CAMERA.desiredY = view.desiredY;
        CAMERA.desiredZ = view.desiredZ;
        CAMERA.desiredTheta = view.desiredTheta;
        CAMERA.desiredPhi = view.desiredPhi;
        CAMERA.desiredFOV = view.desiredFOV;
        CAMERA.desiredDist = view.desiredDist;
        CAMERA.desiredCX = view.desiredCX;
        CAMERA.desiredCY = view.desiredCY;
        CAMERA.initCX = view.initCX;
        CAMERA.initCY = view.initCY;
        CAMERA.origFOV = view.origFOV;
        CAMERA.origDist = view.origDist;
        CAMERA.origCX = view.origCX;
        CAMERA.origCY = view.origCY;
        return CAMERA;
    }

    /**
     * cameraTracked reports on every eligible frame; cameraTrackedOnce forces a single report and
     * is cleared after it fires.
     */
    private static boolean cameraTracked = false;
    private static boolean cameraTrackedOnce = false;
    /**
     * Set by snapCamera; no method of this class clears it.
     */
    public static boolean CAMERA_SNAPPED = false;
    public static int CAMERA_MODE = 0;
    /**
     * "on" sets both flags so the next eligible frame reports even without a change; "off" clears
     * only the continuous flag, so a pending single report still fires; other strings are ignored.
     */
    public static void trackCamera(String mode) {
        if (mode.equals("on"))
            cameraTracked = cameraTrackedOnce = true;
        else if (mode.equals("off"))
            cameraTracked = false;
        else if (mode.equals("once"))
            cameraTrackedOnce = true;
    }

    /**
     * Copies every desired value to its current value so the next apply has nothing to ease;
     * aspect is untouched.
     */
    public void snapCamera() {
        x = desiredX;
        y = desiredY;
        z = desiredZ;
        theta = desiredTheta;
        phi = desiredPhi;
        cx = desiredCX;
        cy = desiredCY;
        dist = desiredDist;
        fov = desiredFOV;
        CAMERA_SNAPPED = true;
        LeptonRenderer.DETECT_HOTSPOTS_ON_FRAME = 2;
        Log.d(TAG, "snapCamera called");
    }

    /**
     * Magnification relative to maxFOV: with maxFOV 28, fov 28 gives 1 and fov 14 gives
     * tan(14°)/tan(7°), about 2.03.
     */
    private float fovToScale(float fov) {
        return (float)(Math.tan(maxFOV/2*Lepton.DEG_TO_RAD) / Math.tan(fov/2*Lepton.DEG_TO_RAD));
    }

    /**
     * Inverse of fovToScale; it must see the same maxFOV as the matching fovToScale call to
     * round-trip.
     */
    private float scaleToFOV(float scale) {
        return (float)((2.0 * Math.atan(Math.tan(maxFOV/2*Lepton.DEG_TO_RAD)/scale))
                / Lepton.DEG_TO_RAD);
    }

    /**
     * alpha is the weight kept on the current value: a = 10, b = 20, alpha = 0.8 gives 12. On
     * CAMERA, a gap above 1% of the target marks the frame unstable; with b = 0 any nonzero a
     * gives an infinite ratio and counts as unstable.
     */
    public float interpolate(float a, float b, float alpha) {
        if (this == CAMERA && (Math.abs((a - b) / b) > 0.01)) {
            CAMERA.isStable = false;
        }
        float newa = alpha*a + (1-alpha)*b;
        // Lands exactly on the target once within 0.001 so the easing ends instead of creeping
        // forever.
        if(Math.abs(newa - b) < 0.001) newa = b;
        return newa;
        //0.8, 0.2: new_a = 0.8a + 0.2b
    }


    /**
     * Keeps the current inertia when the property is absent.
     */
    public static void getViewProperties() {
        CAMERA_INERTIA = UI.getFloatProp("camera-inertia", CAMERA_INERTIA);
    }


    /**
     * Nine slots in report order: theta, phi, cx, cy, x, y, z, distance, fov; the values double as
     * the last reported state for change detection.
     */
    private float[] trackCameraValue = new float[9];
    private String[] trackCameraString = new String[9];
    /**
     * Re-formats only when the value changed, and writes the new value into the slot that
     * fireTrackCameraEvent compares against.
     */
    private String stringValue(float v, int i) {
        if (trackCameraString[i] == null || v != trackCameraValue[i]) {
            trackCameraValue[i] = v;
            trackCameraString[i] = Float.toString(v);
        }
        return trackCameraString[i];
    }

    private StringBuffer sb = new StringBuffer(1024);

    /**
     * Builds a script call such as trackCamera(-30.0,10.0,0.5,0.5,0.0,0.0,0.0,100.0,28.0) from the
     * stored values, so theta is negated and cy flipped; it fires when a single report is pending
     * or any of the nine values changed.
     */
    private void fireTrackCameraEvent(float d) {
        if (cameraTrackedOnce ||
                theta != trackCameraValue[0] ||
                phi != trackCameraValue[1] ||
                cx != trackCameraValue[2] ||
                cy != trackCameraValue[3] ||
                x != trackCameraValue[4] ||
                y != trackCameraValue[5] ||
                z != trackCameraValue[6] ||
                d != trackCameraValue[7] ||
                fov != trackCameraValue[8]) {
            sb.setLength(0);
            sb.append("trackCamera(");
            sb.append(stringValue(theta, 0)); sb.append(",");
            sb.append(stringValue(phi, 1)); sb.append(",");
            sb.append(stringValue(cx, 2)); sb.append(",");
            sb.append(stringValue(cy, 3)); sb.append(",");
            sb.append(stringValue(x, 4)); sb.append(",");
            sb.append(stringValue(y, 5)); sb.append(",");
            sb.append(stringValue(z, 6)); sb.append(",");
            sb.append(stringValue(d, 7)); sb.append(",");
            sb.append(stringValue(fov, 8));
            sb.append(")");
            String s = sb.toString();
            Log.d(TAG, s);
            UI.fireEvent(s);
        }
    }

    /**
     * Same as apply(x_rotation, 1), with no distance scaling.
     */
    public void apply(float x_rotation) {
        apply(x_rotation, 1.0f);
    }

    /**
     * Per-frame step: eases every current value toward its target, then applies the translate,
     * rotate and translate camera transform to the shared model-view matrix, then updates
     * stability, tracking events and reflection fade.
     */
    public void apply(float x_rotation, float dist_factor){
        // Assumed stable until an interpolation below finds a value still moving.
        if (this == CAMERA) {
            CAMERA.isStable = true;
        }
        final float BASE = CAMERA_INERTIA;
        // A pinch can push desiredFOV up to three times maxFOV; once no finger is down it is
        // pulled back to maxFOV.
        if (TouchController.touchCount == 0 && desiredFOV > maxFOV) desiredFOV = maxFOV;

        // A paused renderer gives deltaTime 0, so alpha is 1 and nothing moves.
        float deltaTime = (float) (Lepton.CURRENT_TIME - Lepton.CAMERA_MOTION_LAST_TIME);
        if (LeptonRenderer.RENDERING_PAUSED) {
            deltaTime = 0;
        }
        // With inertia 0.05 and deltaTime 0.5, alpha is about 0.224, so about 77.6% of each gap
        // closes; two steps of 0.25 give the same result as one of 0.5.
        float alpha = (float)Math.pow(BASE, deltaTime);

        //--------------------------------------------------------------------------
        // interpolate view state parameters
        //--------------------------------------------------------------------------

        interpolateAngles(res, theta, phi, desiredTheta, desiredPhi, alpha);
        // With a theta range set, the eased theta is accepted only if setThetaIfValid finds it in
        // range.
        if (THETA_RANGE_SET) {
            setThetaIfValid(res.th);
        }
        else {
            theta = res.th;
        }
        // Snaps within 0.01 degree so the rotation settles exactly.
        if (Math.abs(theta - desiredTheta) < 0.01) theta = desiredTheta;
        // The AR modes receive the updated theta.
        if (Lepton.ARMode() == true)
            Lepton.tango.setViewTheta(theta); // for Hotspot angle detection
        if (Lepton.ARCoreMode() == true)
            Lepton.arcore.setViewTheta(theta); // for Hotspot angle detection

        phi = res.ph;
        if (Math.abs(phi - desiredPhi) < 0.01) phi = desiredPhi;
        // The timestamp is static, so a second apply with an unchanged CURRENT_TIME gets deltaTime
        // 0 and eases no further.
        Lepton.CAMERA_MOTION_LAST_TIME = Lepton.CURRENT_TIME;

        // A zero fov jumps straight to the target instead of going through fovToScale.
        if (fov == 0) {
            fov = desiredFOV;
        }
        else {
            // Easing in magnification space makes the zoom change evenly in scale rather than in
            // angle.
            float scale = fovToScale(fov);
            float desiredScale = fovToScale(desiredFOV);
            float newScale = interpolate(scale, desiredScale, alpha);
            fov = scaleToFOV(newScale);
        }
        if (dist != desiredDist) {
            dist = interpolate(dist, desiredDist, alpha);
        }
        // Overrides the caller's factor in VR product-tour mode.
        if (Lepton.VR_ENABLED && VR.ACTIVE && VR.PRODUCT_TOUR_MODE) dist_factor = 0.67f;
        distChanged = (Math.abs((dist-desiredDist)/dist) > 0.001) ? true : false;
        if (cx != desiredCX) cx = interpolate(cx, desiredCX, alpha);
        if (cy != desiredCY) cy = interpolate(cy, desiredCY, alpha);
        // matrix x,y,z
        if (x != desiredX) x = interpolate(x, desiredX, alpha);
        // Each coordinate is eased only when it differs, so interpolate never runs on a settled
        // value and never flags it.
        if (y != desiredY) y = interpolate(y, desiredY, alpha);
        if (z != desiredZ) z = interpolate(z, desiredZ, alpha);

        //--------------------------------------------------------------------------
        // do camera matrix transformations
        //--------------------------------------------------------------------------

        MatrUtil.translateApply(Lepton.MODELVIEW_MATRIX, 0f, 0f, -dist * dist_factor);
        // In the AR shadow mode the orbit uses a fixed -75 degree tilt and a -45 degree yaw offset
        // instead of phi and the shadow increments.
        if (Lepton.ARCORE_ENABLED == true && LeptonARCore.AR_SHADOW == true && Lepton.ARCoreMode() == true) {
            MatrUtil.rotateXApply(Lepton.MODELVIEW_MATRIX, -75);
            MatrUtil.rotateYApply(Lepton.MODELVIEW_MATRIX, -theta - 45);
        }
        else {
            MatrUtil.rotateXApply(Lepton.MODELVIEW_MATRIX, -phi - Lepton.phiShadowIncrement);
            // The sign of thetaShadowIncrement flips once phi passes -90 minus phiShadowIncrement.
            if (phi > -90.0 - Lepton.phiShadowIncrement)
                MatrUtil.rotateYApply(Lepton.MODELVIEW_MATRIX, -theta + x_rotation + Lepton.thetaShadowIncrement);
            else
                MatrUtil.rotateYApply(Lepton.MODELVIEW_MATRIX, -theta + x_rotation - Lepton.thetaShadowIncrement);
        }
        // Mode 1 translates by a point on a sphere of radius dist around (x, y, z) instead of by
        // the target: with theta = phi = 0 it is (x, y, z - dist).
        if (CAMERA_MODE == 1) {// first-person orbit
            float my = (float) Math.cos(phi * Math.PI / 180.0);
            float mx = x - dist * my * (float) Math.sin(theta * Math.PI / 180.0);
            float my1 = y + dist * (float) Math.sin(phi * Math.PI / 180.0);
            float mz = z - dist * my * (float) Math.cos(theta * Math.PI / 180.0);
            MatrUtil.translateApply(Lepton.MODELVIEW_MATRIX, -mx, -my1, -mz);
        }
        else
            MatrUtil.translateApply(Lepton.MODELVIEW_MATRIX, -x, -y, -z);

        //--------------------------------------------------------------------------
        // miscellaneous item processing
        //--------------------------------------------------------------------------

        if (this == CAMERA) {
            // isStable() turns true only after STABLE_COUNT (16) stable applies in a row; any
            // unstable frame resets the count.
            if (isStable) nonStableCount--;
            else resetNonStableCount();

            // Reports only on even frames and only in the first stereo pass, which halves the rate
            // and avoids a duplicate per eye.
            if ((cameraTrackedOnce || cameraTracked) && (LeptonRenderer.frameNo % 2 == 0) && (!VR.ACTIVE || VR.stereoPass == 0)) {
                float d = dist;
                // Right after an init script, the target distance is reported instead of the eased
                // one, so a fly-in from 800 reports 100.
                if (LeptonScript.lastScriptIsInit) d = desiredDist;
                fireTrackCameraEvent(d);
                cameraTrackedOnce = false;
            }
        }
        // for reflection
        float relZoom = (fov-minFOV)/(zoomInitFOV-minFOV);
        // relZoom is 0 at minFOV and 1 at zoomInitFOV; the fade is 2*relZoom - 1 clamped to 0..1,
        // so with minFOV 6 and zoomInitFOV 28 it is 0 for fov up to 17 and about 0.45 at fov 22.
        LeptonRenderer.zoomReflectionFade = -1.0f + 2 * relZoom;
        if (LeptonRenderer.zoomReflectionFade > 1) LeptonRenderer.zoomReflectionFade = 1.0f;
        if (LeptonRenderer.zoomReflectionFade < 0) LeptonRenderer.zoomReflectionFade = 0.0f;

        // Checked every frame on CAMERA until VR_CAMERA_SET is true, and only when
        // "auto-set-vr-camera" is false.
        if (Lepton.VR_ENABLED && StereoRenderer.VR_CAMERA_SET == false && this == CAMERA && VR.PRODUCT_TOUR_MODE == false
                && UI.getBooleanProp("auto-set-vr-camera", true) == false) StereoRenderer.setVRCamera();
    }

    /**
     * True while the countdown has reached zero or below.
     */
    public boolean isStable() {
        return nonStableCount <= 0;
    }

    public void resetNonStableCount() {
        nonStableCount = STABLE_COUNT;
    }

    /**
     * Theta, phi and psi in degrees, used as the output of the angle interpolation.
     */
    public static class EulerAngles {
        float th, ph, ps;
    }

    /**
     * One holder reused by apply and setInterpolated, so its values must be read right after each
     * call.
     */
    private EulerAngles res = new EulerAngles();

    // assumes degrees angles
    public void interpolateAngles(EulerAngles out,
                                  float th0, float ph0,
                                  float th1, float ph1,
                                  float alpha){
        // bring copies of the angles into [0..360] range for the stability check
        float th2 = th0;
        while (th2 < 0) th2 += 360;
        while (th2 > 360) th2 -= 360;
        // The wrapped copies are used only for the 0.5-degree stability test; the raw angles go to
        // the interpolation.
        float th3 = th1;
        while (th3 < 0) th3 += 360;
        while (th3 > 360) th3 -= 360;
        if (this == CAMERA && (Math.abs(th2 - th3) > 0.5)) {
            CAMERA.isStable = false;
        }
        if (this == CAMERA && (Math.abs(ph0 - ph1) > 0.5)) {
            CAMERA.isStable = false;
        }

        // Passes 1 - alpha because interpolateByMinAngle takes the share of rotation to apply,
        // while apply's alpha is the share kept.
        interpolateByMinAngle(out, th0, ph0, 0, th1, ph1, 0, 1-alpha);
    }

    /**
     * Rotates from the first orientation toward the second along the shortest path: it builds both
     * rotation matrices, takes their relative rotation as an axis and angle, scales the angle by
     * alpha and converts back, so 170 to -170 turns 20 degrees through 180 instead of 340 back
     * through 0.
     */
    public void interpolateByMinAngle(EulerAngles out,
                                      float th0, float ph0, float ps0,
                                      float th1, float ph1, float ps1,
                                      float alpha){

        // Equal angles return at once, which also skips the zero-axis case below.
        if (th0==th1 && ph0==ph1 && ps0==ps1){
            out.th = th0; out.ph = ph0; out.ps = ps0;
        }else{
            // convert to radians
            float phi = ph0 * Lepton.DEG_TO_RAD, the = th0 * Lepton.DEG_TO_RAD, psi = ps0 * Lepton.DEG_TO_RAD;
            float cosphi = (float) Math.cos(phi), sinphi = (float) Math.sin(phi),
                costhe = (float) Math.cos(the), sinthe = (float) Math.sin(the);
            float cospsi = (float) Math.cos(psi), sinpsi = (float) Math.sin(psi);
            float m00, m01, m02, m10, m11, m12, m20, m21, m22;

            // Row 1 is built as the cross product of row 2 and row 0, so only rows 0 and 2 come
            // from the angles.
            m20 = -cosphi * sinthe;	m21 = sinphi; m22 = cosphi * costhe;
            m00 = costhe * cospsi + sinpsi * sinphi * sinthe;
            m01 = sinpsi * cosphi;
            m02 = sinthe * cospsi - sinpsi * sinphi * costhe;
            m10 = m21 * m02 - m01 * m22;
            m11 = m22 * m00 - m02 * m20;
            m12 = m20 * m01 - m00 * m21;


            phi = ph1 * Lepton.DEG_TO_RAD;
            the = th1 * Lepton.DEG_TO_RAD;
            psi = ps1 * Lepton.DEG_TO_RAD;
            cosphi = (float) Math.cos(phi);
            sinphi = (float) Math.sin(phi);
            costhe = (float) Math.cos(the);
            sinthe = (float) Math.sin(the);
            cospsi = (float) Math.cos(psi);
            sinpsi = (float) Math.sin(psi);
            float n00, n01, n02, n10, n11, n12, n20, n21, n22;

            n20 = -cosphi * sinthe;	n21 = sinphi; n22 = cosphi * costhe;
            n00 = costhe * cospsi + sinpsi * sinphi * sinthe;
            n01 = sinpsi * cosphi;
            n02 = sinthe * cospsi - sinpsi * sinphi * costhe;
            n10 = n21 * n02 - n01 * n22;
            n11 = n22 * n00 - n02 * n20;
            n12 = n20 * n01 - n00 * n21;

            // determine diff rotation q0 = inv(m) * q1
            // D = inv(m) * new
            float d00, d01, d02, d10, d11, d12, d20, d21, d22;
            // D = Mᵀ·N: the transpose stands in for the inverse because M is a rotation.
            d00 = m00 * n00 + m10 * n10 + m20 * n20;
            d01 = m00 * n01 + m10 * n11 + m20 * n21;
            d02 = m00 * n02 + m10 * n12 + m20 * n22;
            d10 = m01 * n00 + m11 * n10 + m21 * n20;
            d11 = m01 * n01 + m11 * n11 + m21 * n21;
            d12 = m01 * n02 + m11 * n12 + m21 * n22;
            d20 = m02 * n00 + m12 * n10 + m22 * n20;
            d21 = m02 * n01 + m12 * n11 + m22 * n21;
            d22 = m02 * n02 + m12 * n12 + m22 * n22;

            float x, y, z, omc, c, s, angle, cosval, sinval, n;
            // The angle comes from the trace, (trace - 1) / 2, and the sine from half the skew
            // vector length; since sinval is never negative, atan2 yields 0..π.
            cosval = (d00 + d11 + d22 - 1.0f) * 0.5f;
            x = d21 - d12;
            y = d02 - d20;
            z = d10 - d01;
            sinval = (float) (0.5 * Math.sqrt(x * x + y * y + z * z));
            angle = (float) Math.atan2(sinval, cosval);
            if (angle == (float)-Math.PI) angle = (float)Math.PI;

            // smooth the diff rotation by factor alpha
            angle *= alpha;

            // make sure we have a valid axis
            n = (float)Math.sqrt(x * x + y * y + z * z);
            // A zero axis, from no rotation or a half turn, leaves the start orientation
            // unchanged.
            if (n == 0) {
                out.th = th0; out.ps = ps0; out.ph = ph0;
            }
            else {
                n = 1.0f / n;
                x *= n;
                y *= n;
                z *= n;
                // Rebuilds the scaled rotation from axis and angle with the Rodrigues formula.
                c = (float) Math.cos(angle);
                s = (float) Math.sin(angle);
                omc = 1.0f - c;

                // convert diff matrix
                float tmp1, tmp2;
                d00 = c + x * x * omc;
                d11 = c + y * y * omc;
                d22 = c + z * z * omc;
                tmp1 = x * y * omc;
                tmp2 = z * s;
                d01 = tmp1 - tmp2;
                d10 = tmp1 + tmp2;
                tmp1 = x * z * omc;
                tmp2 = y * s;
                d02 = tmp1 + tmp2;
                d20 = tmp1 - tmp2;
                tmp1 = y * z * omc;
                tmp2 = x * s;
                d12 = tmp1 - tmp2;
                d21 = tmp1 + tmp2;

                // adjust matrix to new angle - d.x
                n01 = m00*d01 + m01*d11 + m02*d21;
                // Only the five entries of M·D that the Euler extraction reads are computed.
                n11 = m10*d01 + m11*d11 + m12*d21;
                n20 = m20*d00 + m21*d10 + m22*d20;
                n21 = m20*d01 + m21*d11 + m22*d21;
                n22 = m20*d02 + m21*d12 + m22*d22;

                // transform rotation m back to euler angles, with psi rotation = 0
                float th = (float)Math.atan2(-n20, n22),
                        ps = (float)Math.atan2(n01, n11),
                        ph = (float)Math.asin(n21);
                // A theta or psi landing exactly on ±π is replaced by zero, with phi mirrored to
                // ±π - phi.
                if (th == Math.PI || th == -Math.PI || ps == Math.PI || ps == -Math.PI) {
                    ps = th = 0;
                    if (ph < 0) ph = (float)-Math.PI-ph;
                    else ph = (float)Math.PI-ph;
                }
                // -0 equals 0 in float comparison, so this turns a negative zero into a positive
                // one.
                if (th == -0) th = 0;
                if (ps == -0) ps = 0;

                // Converts back to degrees for the callers.
                out.th = th/Lepton.DEG_TO_RAD;
                out.ph = ph/Lepton.DEG_TO_RAD;
                out.ps = ps/Lepton.DEG_TO_RAD;
            }
        }
    }

    /**
     * Blends two views linearly by alpha into this view's targets; a null side is replaced by the
     * other, so both null fails. With alpha 0.25, theta 0 and 40 give 10; the FOV is blended in
     * magnification space, and both conversions run before maxFOV is reassigned, so they use the
     * same maxFOV.
     */
    public void setInterpolated(LeptonView loView, LeptonView hiView, float alpha) {
        final float BASE = 0.05f;
        if(loView == null) loView = hiView;
        float beta = 1.f-alpha;
        LeptonView lo = loView, hi = hiView;
        if(hiView == null) hi = loView;

        // setting current view to previous for camera animation
        if (LeptonScript.VIEW_TRANSITION_FROM_CURRENT && LeptonScript.CURRENT_VIEW_SET == true) {
            // Transitions from the current view only turn 5% of the way, since 1 - 0.95 is passed
            // as the applied share.
            interpolateAngles(res, lo.theta, lo.phi, hi.theta, hi.phi, 1.0f-BASE);// minimal transition
            desiredTheta = res.th;
            desiredPhi = res.ph;
        }
        else {
            desiredTheta = lo.theta*beta + hi.theta*alpha;
            desiredPhi = lo.phi*beta + hi.phi*alpha;
        }
        desiredCX = lo.cx*beta + hi.cx*alpha;
        desiredCY = lo.cy*beta + hi.cy*alpha;
        aspect = lo.aspect*beta + hi.aspect*alpha;
        float scale = fovToScale(lo.fov);
        float desiredScale = fovToScale(hi.fov);
        float newScale = scale*beta + desiredScale*alpha;
        desiredFOV = scaleToFOV(newScale);
        desiredDist = lo.dist*beta + hi.dist*alpha;

        desiredX = lo.x*beta + hi.x*alpha;
        desiredY = lo.y*beta + hi.y*alpha;
        desiredZ = lo.z*beta + hi.z*alpha;

        minPhi = lo.minPhi*beta + hi.minPhi*alpha;
        maxPhi = lo.maxPhi*beta + hi.maxPhi*alpha;
        minFOV = lo.minFOV*beta + hi.minFOV*alpha;
        maxFOV = lo.maxFOV*beta + hi.maxFOV*alpha;

        // A requested snap happens after the targets are set, so it jumps straight to the blended
        // view.
        if (snapAfterChange) {
            snapCamera();
            snapAfterChange = false;
        }

        // The blended view becomes the state that reset() returns to.
        saveDesired();
    }

    static public boolean THETA_RANGE_SET = false;
    static public float SCALE_THETA = 1.0f;
    static public float SCALE_PHI = 1.0f;
    static private float MIN_THETA, MAX_THETA;
    /**
     * Adds the scaled step, wraps to -180..180 (170 + 20 gives -170) and keeps the old target if
     * the result leaves a set range.
     */
    public void addDesiredTheta(float dt) {
        float oldDesiredTheta = desiredTheta;
        desiredTheta += SCALE_THETA * dt;
        if (desiredTheta > 180) desiredTheta -= 360.0f;
        if (desiredTheta < -180) desiredTheta += 360.0f;
        if (THETA_RANGE_SET) {
            // min < max is an ordinary range; otherwise the allowed range wraps across ±180, for
            // example 150 to -150.
            if (MIN_THETA < MAX_THETA) {
                if (!(lessThan(desiredTheta, MAX_THETA) && greaterThan(desiredTheta, MIN_THETA)))
                    desiredTheta = oldDesiredTheta;
            }
            else {
                if (!(greaterThan(desiredTheta, MIN_THETA) || lessThan(desiredTheta, MAX_THETA)))
                    desiredTheta = oldDesiredTheta;
            }
        }
    }

    /**
     * Split by sign, but case by case each branch gives the same result as a plain a < b (or a > b
     * below) for finite values.
     */
    private boolean lessThan(float a, float b) {
        return (b >= 0) ? (a < 0 || a < b) : (a < 0 && a < b);
    }
    private boolean greaterThan(float a, float b) {
        return (b >= 0) ? (a >= 0 && a > b) : (a >= 0 || a > b);
    }

    /**
     * Scales the step, then clamps the target to the view's phi limits.
     */
    public void addDesiredPhi(float dphi) {
        desiredPhi += SCALE_PHI * dphi;
        if (desiredPhi > maxPhi) desiredPhi = maxPhi;
        if (desiredPhi < minPhi) desiredPhi = minPhi;
    }

    /**
     * Snapshot restored by reset() and used as the zoom reference.
     */
    private void saveDesired() {
        zoomInitFOV = desiredFOV;
        zoomInitDist = desiredDist;
        zoomInitCX = desiredCX;
        zoomInitCY = desiredCY;
    }

    /**
     * Quarters the FOV, so 28 becomes 7, and lets zoomIn clamp it and move the center toward the
     * tap.
     */
    public void doubleTapZoom(float fx, float fy) {
        saveDesired();
        float dz = 4;
        desiredFOV = fov/dz;
        zoomIn(dz, fx, fy);
        resetNonStableCount();
    }

    /**
     * dx keeps the current screen center fixed while the FOV shrinks by s, then adds a shift
     * toward the tap: with cx = 0.5, fx = 0.75, zoomDelta 4 and aspect 2, dx = -1 / 2 = -0.5, so
     * desiredCX goes from 0.5 to 0. The y shift has the opposite sign.
     */
    private void zoomIn(float zoomDelta, float fx, float fy) {
        if(desiredFOV < minFOV)
            desiredFOV = minFOV;
        // The width is cast first so the aspect ratio is a float division; the toolbar height is
        // excluded.
        float currAspectRatio = (float)LeptonRenderer.framebufferWidth/(LeptonRenderer.framebufferHeight-LeptonRenderer.TOOLBAR_HEIGHT);
        float s = (float)(Math.tan(desiredFOV/2*Lepton.DEG_TO_RAD) / Math.tan(fov/2*Lepton.DEG_TO_RAD));
        float px = 0.5f, py = 0.5f;
        float dx = px - cx - (px-cx)/s;
        dx -= (fx - .5) * zoomDelta;
        float dy = py - cy - (py-cy)/s;
        dy += (fy - .5) * zoomDelta;
        if(currAspectRatio > 1) dx = dx / currAspectRatio;
        if(currAspectRatio < 1) dy = dy * currAspectRatio;
        desiredCX += dx;
        desiredCY += dy;
        Log.w(TAG, "zoom desiredFOV=" + desiredFOV + " fx=" + fx + " fy=" + fy + " cx=" + cx + " cy=" + cy + " desCX=" + desiredCX + " desCY=" + desiredCY + " s=" + s);
    }

    /**
     * Restores the targets saved by saveDesired; the easing in apply animates back.
     */
    public void reset() {
        desiredFOV = zoomInitFOV;
        desiredDist = zoomInitDist;
        desiredCX = zoomInitCX;
        desiredCY = zoomInitCY;
        resetNonStableCount();
    }

    /**
     * No clamping of the center.
     */
    public void addDesiredCXCY(float dCX, float dCY) {
        desiredCX += dCX;
        desiredCY += dCY;
    }

    /**
     * Sets only targets from src's current values, so apply animates the change; with orig set,
     * the orig values and the init center come from src's orig values.
     */
    public void setCurrent(LeptonView src, boolean orig) {
        desiredTheta = src.theta;
        desiredPhi = src.phi;
        desiredCX = src.cx;
        desiredCY = src.cy;
        aspect = src.aspect;
        desiredFOV = src.fov;
        desiredDist = src.dist;
        desiredX = src.x;
        desiredY = src.y;
        desiredZ = src.z;
        minPhi = src.minPhi;
        maxPhi = src.maxPhi;
        minFOV = src.minFOV;
        maxFOV = src.maxFOV;
        if (this == CAMERA) {
            // TAN_MAX_FOV is refreshed only on CAMERA.
            TAN_MAX_FOV = (float) Math.tan(maxFOV / 2 * Lepton.DEG_TO_RAD);
        }

        if (orig) {
            origFOV = src.origFOV;
            origDist = src.origDist;
            initCX = origCX = src.origCX;
            initCY = origCY = src.origCY;
        }

        // Restarts the time base so the next apply measures elapsed time from this call.
        Lepton.CURRENT_TIME = Lepton.CAMERA_MOTION_LAST_TIME = Lepton.getTime();
        saveDesired();
    }

    /**
     * True while the eased FOV is below the snapshot and the target has not been returned to it.
     */
    public boolean isZoomed() {
        return ((fov < zoomInitFOV) && (desiredFOV != zoomInitFOV));
    }

    /**
     * Values captured by startSmoothPan at the start of a two-finger gesture.
     */
    public static float smoothPanInitFOV, smoothPanInitCX, smoothPanInitCY,
            smoothPanInitDist, smoothPanInitPX, smoothPanInitPY;
    /**
     * multiplier is the start spread over the current spread, so spreading the fingers from 0.2 to
     * 0.4 halves a 28-degree FOV to 14. Zoom mode starts only once the spread changes by more than
     * 20% and stays on until stopSmoothPan.
     */
    public void setDesiredFOV(float currDist) {
        float multiplier = smoothPanInitDist / currDist;
        if (!SMOOTH_ZOOM_MODE && (multiplier > 1.2f || multiplier < 0.8f)) SMOOTH_ZOOM_MODE = true;
        if (SMOOTH_ZOOM_MODE) {
            desiredFOV = smoothPanInitFOV * multiplier;
            // The FOV may go down to half of minFOV during a pinch.
            if (desiredFOV < minFOV/2) {
                desiredFOV = minFOV/2;
            }
            if (UI.getBooleanProp("zoomout-on-pinch", true)) {
                if (desiredFOV > maxFOV * 3) {
                    desiredFOV = maxFOV * 3;
                }
            }
            else if (desiredFOV > maxFOV) {
                desiredFOV = maxFOV;
            }
        }
    }

    public float TAN_MAX_FOV;
    /**
     * dcx moves the center so the point under the pinch midpoint stays put as the FOV changes;
     * with s = 0.5, px = 0.7 and a start cx of 0.5, dcx = 0.2 - 0.4 = -0.2, giving 0.3. When
     * panning is enabled, midpoint movement is added, scaled by 1/s.
     */
    public void adjustDesiredCXCY(float px, float py, boolean panEnabled) {
        float s = (float)(Math.tan(desiredFOV/2*Lepton.DEG_TO_RAD) / Math.tan(smoothPanInitFOV/2*Lepton.DEG_TO_RAD));
        // Flipped to match the flipped cy.
        py = 1 - py;
        float dcx = px - smoothPanInitCX - (px-smoothPanInitCX)/s;
        float dcy = py - smoothPanInitCY - (py-smoothPanInitCY)/s;
        float pandcx = 0, pandcy = 0;
        if (panEnabled) {
            pandcx = (px - smoothPanInitPX) / s;
            pandcy = (py - smoothPanInitPY) / s;
        }
        desiredCX = smoothPanInitCX + dcx + pandcx;
        desiredCY = smoothPanInitCY + dcy + pandcy;
    }

    /**
     * Reads the first two touches, so it must be called with two fingers down and before
     * setDesiredFOV or adjustDesiredCXCY, which divide by or subtract these values.
     */
    public void startSmoothPan() {
        smoothPanInitFOV = fov;
        smoothPanInitPX = (TouchController.touchx[0] + TouchController.touchx[1])/2;
        smoothPanInitPY = 1 - (TouchController.touchy[0] + TouchController.touchy[1])/2;
        smoothPanInitDist = (float)Math.sqrt((TouchController.touchx[0] - TouchController.touchx[1])*(TouchController.touchx[0] - TouchController.touchx[1]) +
                (TouchController.touchy[0] - TouchController.touchy[1])*(TouchController.touchy[0] - TouchController.touchy[1]));
        smoothPanInitCX = cx;
        smoothPanInitCY = cy;
        SMOOTH_PAN_MODE = true;
    }

    /**
     * Clears both modes so the next pinch must pass the 20% threshold again.
     */
    public void stopSmoothPan() {
        SMOOTH_PAN_MODE = false;
        SMOOTH_ZOOM_MODE = false;
    }

    /**
     * Positions 1 to 9 are fov, cx, cy, dist, theta, phi, x, y, z; args[0] is not read,
     * "undefined" or a short array leaves a target unchanged, and a non-numeric string throws
     * NumberFormatException. Values are stored as given, without the negation or flip the
     * constructors apply.
     */
    public void setCameraFromUI(String[] args) {
        if (args.length >= 2 && !args[1].equals("undefined")) {
            desiredFOV = Float.parseFloat(args[1]);
        }
        if (args.length >= 3 && !args[2].equals("undefined")) {
            desiredCX = Float.parseFloat(args[2]);
        }
        if (args.length >= 4 && !args[3].equals("undefined")) {
            desiredCY = Float.parseFloat(args[3]);
        }
        if (args.length >= 5 && !args[4].equals("undefined")) {
            desiredDist = Float.parseFloat(args[4]);
        }
        if (args.length >= 6 && !args[5].equals("undefined")) {
            desiredTheta = Float.parseFloat(args[5]);
        }
        if (args.length >= 7 && !args[6].equals("undefined")) {
            desiredPhi = Float.parseFloat(args[6]);
        }
        if (args.length >= 8 && !args[7].equals("undefined")) {
            desiredX = Float.parseFloat(args[7]);
        }
        if (args.length >= 9 && !args[8].equals("undefined")) {
            desiredY = Float.parseFloat(args[8]);
        }
        if (args.length >= 10 && !args[9].equals("undefined")) {
            desiredZ = Float.parseFloat(args[9]);
        }
    }

    /**
     * A range of exactly -180 to 180 turns range checks off.
     */
    static public void setRangeTheta(float min, float max) {
        if (min == -180 && max == 180) THETA_RANGE_SET = false;
        else {
            MIN_THETA = min;
            MAX_THETA = max;
            THETA_RANGE_SET = true;
        }
    }

    static public void setScaleTheta(float value) {
        SCALE_THETA = value;
    }

    static public void setScalePhi(float value) {
        SCALE_PHI = value;
    }

    /**
     * If the current theta is in range, the candidate is accepted only when it is in range too;
     * otherwise theta jumps to the middle of the range and the target follows. For a wrapped range
     * the middle is moved by 180: min 100, max -120 gives -10 + 180 = 170.
     */
    private void setThetaIfValid(float th) {
        boolean validTheta = false;
        if (MIN_THETA < MAX_THETA) {
            if (theta >= MIN_THETA && theta <= MAX_THETA) {
                validTheta = true;
            }
        }
        else {
            // For a wrapped range only the gap between max and min is invalid.
            if (!(theta >= MAX_THETA && theta <= MIN_THETA)) {
                validTheta = true;
            }
        }

        if (validTheta) {
            if (MIN_THETA < MAX_THETA) {
                if (th >= MIN_THETA && th <= MAX_THETA) {
                    theta = th;
                }
            }
            else {
                if (!(th >= MAX_THETA && th <= MIN_THETA)) {
                    theta = th;
                }
            }
        }
        else {
            theta = (MIN_THETA + MAX_THETA)/2;
            if (MIN_THETA > MAX_THETA) {
                theta += 180;
                if (theta > 180) theta -= 360.0f;
                if (theta < -180) theta += 360.0f;
            }
            desiredTheta = theta;
        }
    }

    /**
     * Sets current and target together so nothing eases; initCX and initCY end up as src's orig
     * values, because the later assignments overwrite the earlier ones.
     */
    public void copy(LeptonView src) {
        theta = desiredTheta = src.theta;
        phi = desiredPhi = src.phi;
        initCX = cx = desiredCX = src.cx;
        initCY = cy = desiredCY = src.cy;
        aspect = src.aspect;
        fov = desiredFOV = src.fov;
        dist = desiredDist = src.dist;
        x = desiredX = src.x;
        y = desiredY = src.y;
        z = desiredZ = src.z;
        minPhi = src.minPhi;
        maxPhi = src.maxPhi;
        minFOV = src.minFOV;
        maxFOV = src.maxFOV;
        origFOV = src.origFOV;
        origDist = src.origDist;
        initCX = origCX = src.origCX;
        initCY = origCY = src.origCY;
    }

    /**
     * Any value other than 1 falls back to mode 0.
     */
    public static void setCameraMode(int mode) {
        if (mode == 1) // 0=default, fixed dolly reference, 1=no fixed dolly
            CAMERA_MODE = mode;
        else
            CAMERA_MODE = 0;
    }

}
