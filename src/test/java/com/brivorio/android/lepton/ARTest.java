/*
 * Robolectric tests of the app's AR modes on the sample product. Before each test, reset poses the
 * Tango and ARCore classes through their static setters. Each test starts the app through
 * AppStarter with an AR package installed, sends page commands with exec and draws frames. It then
 * checks the camera's desired distance, pitch or height. leaveAR turns tracking off and resets the
 * AR scale after each test.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.atap.tangoservice.Tango;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;


// AR on the sample product (mm = 1: model units are millimetres). The device stands 1.5 m above
// the floor and looks 45 degrees down: the model stands 1.5 m ahead, 2121.3 mm along the sight.
@RunWith(RobolectricTestRunner.class)
public class ARTest {
    /**
     * 1500 mm times the square root of 2 (about 2121.32): the sight line to a model 1500 mm ahead
     * and 1500 mm below a device pitched 45 degrees.
     */
    private static final float SIGHT = 2121.3f;
    /**
     * Sine and cosine of 22.5 degrees: a quaternion (S, 0, 0, C) turns by 2 × 22.5 = 45 degrees
     * about x.
     */
    private static final double S = Math.sin(Math.PI / 8), C = Math.cos(Math.PI / 8);
    private ActivityController<Lepton> app;

    @Before
    public void reset() {
        // These switches and the Tango and ARCore handles are statics, so each test starts with
        // every AR path off and no session.
        Lepton.VR_ENABLED = Lepton.TANGO_DEVICE = Lepton.TANGO_2_ENABLED = false;
        Lepton.ARCORE_DEVICE = Lepton.ARCORE_ENABLED = false;
        Lepton.tango = null;
        Lepton.arcore = null;
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());      // Lepton.onResume asks AR devices about it
        // Tango: start of service has z up; turned 45 degrees about x, the device looks forward and down
        Tango.setDevicePose(new double[] { 0, 0, 0 }, new double[] { S, 0, 0, C });
        // With z up, the floor lies 1.5 m below the device at the origin, which puts the model 1.5
        // m ahead along the 45-degree sight line.
        Tango.setFloorHeight(-1.5);
        // ARCore: y up; the same look, along -z
        Session.setCameraPose(new Pose(new float[] { 0, 1.5f, 0 }, new float[] { (float) -S, 0, 0, (float) C }));
        // An upward-facing horizontal plane at the origin, 1.5 m below the ARCore camera, gives
        // ARCore a floor to place the model on.
        Session.setPlanes(new Plane(Plane.Type.HORIZONTAL_UPWARD_FACING, new Pose(new float[3], new float[] { 0, 0, 0, 1 })));
    }

    @After
    public void leaveAR() {
        if (Lepton.tango != null) Lepton.tango.enable(false);
        LeptonTango2.leaveView();
        // Scale back to 1 at once, since setScaleARScalesOverItsDuration leaves it at 2.
        LeptonTango2.setScaleAR(1, 0);
    }

    @Test
    public void enableARPlacesTheModelOnTheReportedFloor() throws Exception {
        startApp("com.google.tango");
        exec("enableAR true");
        // Three frames give tracking time to report a pose and place the model.
        frames(3);
        assertTrue(Lepton.ARMode());
        assertSight(SIGHT);
        assertEquals(-45, LeptonView.CAMERA.desiredPhi, 0.01);
        assertEquals(Lepton.FLOOR_MIN_Y, LeptonView.CAMERA.desiredY, 0.01);   // looking at its lowest point
    }

    @Test
    public void setScaleARScalesOverItsDuration() throws Exception {
        startApp("com.google.tango");
        exec("enableAR true");
        frames(3);
        // Scale 2 over 1 s: a model twice as large is seen from half the distance, so the sight
        // goes from 2121.3 to about 1060.7 mm.
        exec("setScaleAR 2 1");
        Thread.sleep(300);
        frames(1);
        float dist = LeptonView.CAMERA.desiredDist;
        // At 0.3 s the distance lies strictly between the start and the end, so the change is
        // gradual and not a jump.
        assertTrue("" + dist, dist < SIGHT / 1.1f && dist > SIGHT / 1.9f);
        Thread.sleep(800);
        frames(1);
        assertSight(SIGHT / 2);
    }

    @Test
    public void repositionARPlacesItAgainAtTheNewPose() throws Exception {
        startApp("com.google.tango");
        exec("enableAR true");
        frames(3);
        // The device moves 1 m along x, across the sight line, while the model stays where it was
        // placed.
        Tango.setDevicePose(new double[] { 1, 0, 0 }, new double[] { S, 0, 0, C });   // a metre to the right
        frames(1);
        // sqrt(2121.3² + 1000²) ≈ 2345.2 mm, the model's distance from the moved device.
        assertSight((float) Math.sqrt(SIGHT * SIGHT + 1000 * 1000));
        exec("repositionAR");
        frames(1);
        assertSight(SIGHT);
    }

    @Test
    public void touchMoveMovesTheModel() throws Exception {
        startApp("com.google.tango");
        exec("enableAR true");
        frames(3);
        exec("touchstart 100 300");
        frames(1);
        exec("touchmove 200 300");
        frames(1);
        exec("touchend");
        // sideways, across the line of sight, by as far as the model is
        float dX = 100 * (UI.USE_SCALED_DENSITY ? Lepton.scaledDensity : 1) / LeptonRenderer.framebufferWidth;
        assertSight(SIGHT * (float) Math.sqrt(1 + dX * dX));
    }

    @Test
    public void pauseStopsTrackingAndResumeTracksAgain() throws Exception {
        startApp("com.google.tango");
        exec("enableAR true");
        frames(3);
        // Pausing keeps the Tango service activated; the device then moves 1 m before the resume.
        app.pause();
        assertTrue(Lepton.tango.isActivated());
        Tango.setDevicePose(new double[] { 1, 0, 0 }, new double[] { S, 0, 0, C });
        app.resume();
        frames(3);
        assertTrue(Lepton.ARMode());
        assertSight(SIGHT);            // a new tracked world: placed again in front of the device
    }

    @Test
    public void enableARFalseReturnsToTheNormalView() throws Exception {
        startApp("com.google.tango");
        frames(1);
        LeptonView view = LeptonView.CAMERA;
        // The normal view's camera and settings before AR, to compare once AR is turned off.
        float theta = view.desiredTheta, phi = view.desiredPhi, dist = view.desiredDist, inertia = LeptonView.CAMERA_INERTIA;
        boolean reflection = Lepton.REFLECTION_VISIBLE;
        exec("enableAR true");
        frames(3);
        exec("enableAR false");
        frames(1);
        assertFalse(Lepton.ARMode());
        assertEquals(theta, view.desiredTheta, 1e-3);
        assertEquals(phi, view.desiredPhi, 1e-3);
        assertEquals(dist, view.desiredDist, 1e-3);
        assertEquals(inertia, LeptonView.CAMERA_INERTIA, 0);
        assertEquals(reflection, Lepton.REFLECTION_VISIBLE);
    }

    @Test
    public void withoutARPackagesCommandsLeaveTheView() throws Exception {
        // ARCore is allowed but no AR package is installed, so neither Tango nor ARCore is
        // available.
        Lepton.ARCORE_ENABLED = true;
        startApp(null);
        frames(1);
        assertFalse(LeptonTango2.isTangoDevice());
        assertFalse(LeptonARCore.isSupported());
        float dist = LeptonView.CAMERA.desiredDist;
        exec("enableAR true");
        exec("setScaleAR 2 0");
        frames(3);
        assertFalse(Lepton.ARMode() || Lepton.ARCoreMode());
        // Exact equality: the AR commands must not have touched the camera distance.
        assertEquals(dist, LeptonView.CAMERA.desiredDist, 0);
    }

    @Test
    public void arCoreSessionPlacesTheModelAndPauseLeavesAR() throws Exception {
        Lepton.ARCORE_ENABLED = true;
        startApp("com.google.ar.core");
        frames(1);
        float dist = LeptonView.CAMERA.desiredDist;
        // Granting the camera permission creates Lepton.arcore, which the next line checks.
        app.get().onRequestPermissionsResult(7, new String[] { Manifest.permission.CAMERA },
                new int[] { PackageManager.PERMISSION_GRANTED });
        assertNotNull(Lepton.arcore);
        exec("enableAR true");
        frames(2);
        assertTrue(Lepton.ARCoreMode());
        assertSight(SIGHT);
        assertEquals(-45, LeptonView.CAMERA.desiredPhi, 0.01);
        // Unlike the Tango pause above, pausing leaves ARCore mode and gives back the distance of
        // the normal view.
        app.pause();
        assertFalse(Lepton.ARCoreMode());
        assertEquals(dist, LeptonView.CAMERA.desiredDist, 0);
    }

    /** Lepton started from its launcher on a device with the given AR package, the sample product loaded */
    private void startApp(String arPackage) throws Exception {
        // An installed package with this name is how the app finds the AR platform; null installs
        // none.
        if (arPackage != null) {
            PackageInfo info = new PackageInfo();
            info.packageName = arPackage;
            info.versionName = "1.0";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        app = AppStarter.startWithSample();
        assertNotNull(Lepton.MODEL);
    }

    private static void exec(String command) {
        AppStarter.send(command);
    }

    /**
     * Sleeping 5 ms before each frame lets time pass between frames, so timed changes advance.
     */
    private static void frames(int n) throws InterruptedException {
        for (int j = 0; j < n; j++) {
            Thread.sleep(5);
            AppStarter.frame();
        }
    }

    private static void assertSight(float mm) {
        assertEquals(mm, LeptonView.CAMERA.desiredDist, 0.5);
    }
}
