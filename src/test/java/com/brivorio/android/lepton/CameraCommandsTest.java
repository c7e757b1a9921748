/*
 * Drives the sample product's camera through the page's text commands, sent with AppStarter.send
 * and applied on AppStarter.frame. Each effect is then checked on LeptonView.CAMERA, on the
 * projection matrix or on where the scene transform puts the view's centre. The range, scales,
 * mode, tracking and near plane these commands change are static and shared by every test, so
 * reset puts them back and empties the page log.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The page's camera and navigation commands on the sample product (a 320x470 view, density 1).
@RunWith(RobolectricTestRunner.class)
public class CameraCommandsTest {

    /**
     * Runs both before and after each test, so a failing test leaves no range, scale, camera mode,
     * tracking or near plane for the next one.
     */
    @Before
    @After
    public void reset() {
        LeptonView.setRangeTheta(-180, 180);
        LeptonView.setScaleTheta(1);
        LeptonView.setScalePhi(1);
        LeptonView.setCameraMode(0);
        LeptonView.trackCamera("off");
        LeptonRenderer.setCameraNearPlane(0);
        PageLog.scripts.clear();
    }

    private static void exec(String command) {
        AppStarter.send(command);
    }

    private static void frame() {
        AppStarter.frame();
    }

    /** Where the view's centre (0,20,0) is in camera space: its depth. */
    private static float centreDepth() {
        float[] p = new float[3];
        // The z of the transformed centre is its depth. It equals minus the camera distance while
        // the eye orbits outside the centre, and zero once the eye sits at it.
        MatrUtil.multiplyByVec3XYZ(p, Lepton.SCENE.worldTransform, 0, 20, 0);
        return p[2];
    }

    @Test
    public void pageCommandsDriveTheCamera() throws Exception {
        AppStarter.startWithSample();
        LeptonView camera = LeptonView.CAMERA;

        // a drag over a tenth of the view turns 180 and 120 degrees a screen, scaled by the page
        exec("setScaleTheta 2");
        exec("setScalePhi 0.5");
        // The desired angles before the drag, so the asserts measure only the drag's change.
        float theta = camera.desiredTheta, phi = camera.desiredPhi;
        exec("touchstart 100 100");
        frame();
        exec("touchmove 132 147");
        frame();
        exec("touchend");
        frame();
        // Worked number: the drag moves 32 px across a 320 px wide view, a tenth of a screen, so
        // theta turns 180 * 0.1 * 2 = 36 degrees.
        assertEquals(theta + 36, camera.desiredTheta, 1e-3);
        // The drag moves 47 px down a 470 px high view, also a tenth, so phi turns 120 * 0.1 * 0.5
        // = 6 degrees, subtracted.
        assertEquals(phi - 6, camera.desiredPhi, 1e-3);

        exec("setCamera 20 undefined undefined 300 45 10");
        // The current values are read straight after, with no frame between, so the snap must set
        // them from the desired ones at once.
        exec("snapCamera");
        assertEquals(20, camera.fov, 0);
        assertEquals(300, camera.dist, 0);
        assertEquals(45, camera.theta, 0);
        assertEquals(10, camera.phi, 0);

        exec("setRangeTheta -30 30");                // theta is outside: the next frame centres it
        exec("setCameraNearPlane 5");
        exec("trackcamera on");
        frame();
        frame();
        assertEquals(0, camera.theta, 0);
        float[] m = Lepton.PROJECTION_MATRIX;
        // In a GL perspective matrix, m[10] = -(f+n)/(f-n) and m[14] = -2fn/(f-n), so m[10] - 1 =
        // -2f/(f-n) and the ratio is n.
        assertEquals(5, m[14] / (m[10] - 1), 1e-3);  // the near plane of the projection
        // The string must match exactly, down to the -0.0 the camera state prints with.
        assertTrue(PageLog.scripts.contains("lepton.fireEvent(\"trackCamera(0.0,10.0,0.5,0.5,0.0,20.0,-0.0,300.0,20.0)\");"));
        assertEquals(-300, centreDepth(), 1e-3);

        exec("setRangeTheta -180 180");
        exec("setCamera undefined undefined undefined 250 120 15");
        exec("snapCamera");
        exec("setCameraMode 1");                     // first-person orbit: the eye at the centre
        frame();
        // In mode 1 the eye is at the centre, so its depth drops from the orbit distance to 0.
        assertEquals(0, centreDepth(), 1e-3);

        LeptonObject body = Lepton.MODEL.objects.get("body");
        // A uniform scale of 2 doubles this length, whatever the body's starting scale.
        float before = MatrUtil.vec3Length(body.worldTransform);
        exec("setScale body 2 2 2");
        frame();
        assertEquals(2 * before, MatrUtil.vec3Length(body.worldTransform), 1e-3);

        exec("reset");                               // plays init, back to View_0
        frame();
        // The values are View_0's, and the command sets them as desired values that the camera
        // then eases towards.
        assertEquals(-30, camera.desiredTheta, 0);
        assertEquals(-20, camera.desiredPhi, 0);
        assertEquals(250, camera.desiredDist, 0);
    }

    @Test
    public void rangeWithoutItsMaximumIsReportedAndLeftOut() throws Exception {
        AppStarter.startWithSample();
        exec("setRangeTheta 10");
        frame();
        assertTrue(PageLog.scripts.contains("console.error('Exception in setRangeTheta')"));
        assertFalse(LeptonView.THETA_RANGE_SET);
        assertEquals(6, Lepton.TRI_COUNT);
    }
}
