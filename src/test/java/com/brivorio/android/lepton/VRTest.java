package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.google.vr.sdk.controller.Controller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

// VR mode on the sample product: the GvrView stand-in's frames run StereoRenderer and LeptonRenderer
// once per eye. Native graphics, so the image files decode to their real size.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VRTest {

    /**
     * Every field here is static, so whatever one test leaves in it would otherwise carry into the
     * next test.
     */
    @Before
    public void reset() {
        Lepton.VR_ENABLED = true;
        VR.ACTIVE = false;
        VR.REQUEST_VR_SWAP_TO = VR.REQUEST_VR_SWAP_BACK = false;
        VR.thisVR = null;
        VR_Activity.vr = null;
        VR_Activity.VR_ONLY_MODE = false;
        VR_Activity.MAIN_ACTIVITY_STARTED = false;
        VR_Activity.STARTED_FROM = VR_Activity.INITIALLY_STARTED_FROM = VR_Activity.StartedFrom.UNKNOWN;
        ManifestParser.mainClassname = null;
        ManifestParser.mainClass = null;
        Lepton.renderer = null;
        // Images left by an earlier test would stay in the map that the assertions look up by
        // name.
        LeptonVRImage.deleteAllVRImages();
        LeptonVRImage.IGNORE_CALLS = false;
    }

    /** Lepton started from its launcher, the sample content in place and the product loaded */
    private static void startApp() throws Exception {
        AppStarter.startWithSample();
        assertNotNull(Lepton.MODEL);
    }

    /** The UI's activateVR: the renderer's next frame asks for VR_Activity, started here as Android would */
    private static ActivityController<VR_Activity> enterVR() {
        // The frame after activateVR makes the renderer ask for VR_Activity. Robolectric only
        // records that intent, so the test builds the activity from it and then runs one frame
        // with it in place.
        exec("activateVR true");
        frame();
        Intent intent = shadowOf(Lepton.activity).getNextStartedActivity();
        ActivityController<VR_Activity> vr = Robolectric.buildActivity(VR_Activity.class, intent).setup();
        frame();
        return vr;
    }

    private static void exec(String command) {
        AppStarter.send(command);
    }

    private static void frame() {
        AppStarter.frame();
    }

    private static String lastJavascript() {
        return shadowOf((WebView) UI.webView.getWebView()).getLastEvaluatedJavascript();
    }

    @Test
    public void activateVRFromUIDrawsTheModelForBothEyes() throws Exception {
        startApp();
        frame();
        // This is the triangle count of one normal-view frame. A VR frame draws the model once per
        // eye, so a count of N here becomes 2N below.
        int triangles = Lepton.TRI_COUNT;
        enterVR();

        assertTrue(VR.ACTIVE);
        assertTrue(VR.thisVR.getGvrView().drawFrame());
        assertEquals(1, VR.stereoPass);                                     // left, then right eye
        assertTrue(StereoRenderer.eye.getViewport().x > 0);                 // the right eye came last
        assertEquals(2 * triangles, Lepton.TRI_COUNT);
    }

    @Test
    public void leavingVRReturnsToTheNormalView() throws Exception {
        startApp();
        ActivityController<VR_Activity> vr = enterVR();

        exec("activateVR false");
        frame();                                        // unloads the model and leaves VR
        assertFalse(VR.ACTIVE);
        assertTrue(vr.get().isFinishing());
        // Robolectric only marks the activity as finishing, so the test drives it through the rest
        // of its lifecycle.
        vr.pause().stop().destroy();
        frame();                                        // the app's view loads the model again
        frame();
        assertNotNull(Lepton.MODEL);
        assertTrue(Lepton.TRI_COUNT > 0);
    }

    @Test
    public void vrImageCommandsCreateMoveFadeAndDelete() throws Exception {
        startApp();
        enterVR();
        exec("createVRImage scene product/body.jpg pic 400 undefined camera 0 0 1000 0 0 0");
        LeptonVRImage image = LeptonVRImage.images.get("pic");
        assertEquals(400, image.height, 0);                                 // square image: height follows

        exec("setVRImagePosition pic 100 undefined 800");
        exec("setVRImageAlpha pic 0 0 0.3");                                // fades out over 0.3 s
        frame();
        assertEquals(100, image.position[0], 0);
        assertEquals(800, image.position[2], 0);
        assertTrue(image.alpha > 0);
        // This is 50 ms longer than the 0.3 s fade, so the next frame sees the fade complete.
        Thread.sleep(350);
        frame();
        assertEquals(0, image.alpha, 0);

        exec("deleteVRImage pic");
        assertNull(LeptonVRImage.images.get("pic"));
        assertTrue(image.deleted);
        // A frame runs with the deleted image gone from the map.
        frame();
    }

    @Test
    public void imageSheetPlaysToItsEndAndStartsTheNextImage() throws Exception {
        startApp();
        enterVR();
        exec("createVRImage scene product/body.jpg sheet 400 400 camera 0 0 1000 0 0 0");
        exec("createVRImage scene product/body.jpg next 400 400 camera 0 0 1000 0 0 0");
        // A 4 by 2 sheet at 20 fps. Playing index 0 to 7 shows all 8 cells, which takes 8 / 20 =
        // 0.4 s.
        exec("setVRImageSheet sheet 4 2 20");
        exec("playVRImageSheet sheet 0 7 undefined undefined");
        exec("setVRImageSheet next 4 2 20");
        exec("playVRImageSheet next 3 undefined undefined sheet");          // waits for "sheet"
        LeptonVRImage sheet = LeptonVRImage.images.get("sheet");
        LeptonVRImage next = LeptonVRImage.images.get("next");

        frame();
        // "next" stays paused until "sheet" reaches its end.
        assertTrue(next.paused);
        Thread.sleep(400);                                                  // 8 frames at 20 fps
        frame();
        // The sheet stops on its last index and does not wrap back to 0.
        assertEquals(7, sheet.currentIndex);
        assertFalse(next.paused);
    }

    @Test
    public void controllerClickOnSensorReachesThePage() throws Exception {
        startApp();
        enterVR();
        // 400 mm wide panel 1 m ahead at the beam's height, 100 mm to its left, a sensor on its right half
        exec("createVRImage hud product/body.jpg panel 400 300 camera -100 -450 1000 0 0 0");
        exec("setVRImageSensor panel buy 0.5 0 1 1");
        Controller controller = VR_Activity.controller;
        // tilted 15 degrees up, cancelling the beam's tilt: it points straight ahead
        float s = (float) Math.sin(Math.toRadians(7.5)), c = (float) Math.cos(Math.toRadians(7.5));
        controller.setOrientation(s, 0, 0, c);
        frame();
        frame();
        // The beam meets the panel (200 + 100) / 400 = 0.75 of its width from the left edge, which
        // is inside the sensor's right half.
        String over = lastJavascript();
        assertTrue(over, over.contains("sensorOver(panel,buy,"));
        // the beam 100 mm right of the panel's centre, as the panel is drawn for each eye
        assertEquals(over, 0.75, Float.parseFloat(over.replaceAll("(?s).*buy,([^,]*),.*", "$1")), 0.001);

        controller.setButtons(true, false, false);
        // The press is delivered on the main thread before the release.
        ShadowLooper.idleMainLooper();
        // released on the controller's own thread: the page's calls queue up on the main thread
        Thread release = new Thread(() -> controller.setButtons(false, false, false));
        release.start();
        release.join();
        // The release's call to the page was posted to the main looper. Running one task delivers
        // it.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(lastJavascript(), lastJavascript().contains("sensorActivated(panel,buy,"));
    }

    @Test
    public void vrDialogShownThenDismissed() throws Exception {
        startApp();
        enterVR();
        LeptonVRImage dialog = LeptonVRDialog.createVRDialog(0, 0, 0, 1, 1, 1, "Loading", "Arial", 32);
        LeptonVRDialog.setPercent(50);
        frame();
        assertSame(dialog, LeptonVRImage.images.get(LeptonVRDialog.dialogName));

        LeptonVRDialog.dismissVRDialog();
        assertTrue(dialog.deleted);
        assertNull(LeptonVRImage.images.get(LeptonVRDialog.dialogName));
    }

    @Test
    public void vrOnlyStartRunsTheManifestsFirstActivity() throws Exception {
        // launched by a VR launcher: it resolves MAIN in the Daydream category to VR_Activity
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory("com.google.intent.category.DAYDREAM");
        // resolveActivity returns null when nothing matches the intent. An outside launcher can
        // only start an exported activity.
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        assertNotNull(resolved);
        assertTrue(resolved.activityInfo.exported);
        launch.setClassName(resolved.activityInfo.packageName, resolved.activityInfo.name);
        // The resolved class must be a VR_Activity, or asSubclass throws.
        Robolectric.buildActivity(Class.forName(resolved.activityInfo.name).asSubclass(VR_Activity.class), launch).setup();
        // the main activity is found through assets/AndroidManifest.xml
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertSame(Lepton.class, ManifestParser.mainClass);
        assertTrue(VR_Activity.VR_ONLY_MODE);
        assertSame(VR_Activity.StartedFrom.VR, VR_Activity.STARTED_FROM);
        assertNotNull(Lepton.renderer);
        assertTrue(VR.ACTIVE);
        // the content has no vrindex.html: a VR dialog says so, drawn by the VR frames
        assertNotNull(LeptonVRImage.images.get(LeptonVRDialog.dialogName));
        assertTrue(VR.thisVR.getGvrView().drawFrame());
    }
}
