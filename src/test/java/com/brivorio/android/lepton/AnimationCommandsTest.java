package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

// The page's animation commands: scripts, sequences, COLLADA transforms and a digger, on a COLLADA
// copy of the sample product whose base plate shows a digger image.
@RunWith(RobolectricTestRunner.class)
public class AnimationCommandsTest {

    @Before
    public void start() throws Exception {
        AppStarter.startWithSample();
        // the COLLADA copy: the metal of the base plate takes an image with an alpha image
        Path from = new File(ContentManagerQS.APP_DIR, "product").toPath();
        Path to = new File(ContentManagerQS.APP_DIR, "cproduct").toPath();
        Files.createDirectories(to);
        Files.copy(from.resolve("geometry_raw.bin"), to.resolve("geometry_raw.bin"));
        Files.copy(from.resolve("body.jpg"), to.resolve("body.jpg"));
        Files.copy(from.resolve("body.jpg"), to.resolve("dig.jpg"));
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_GRAY), "gif", to.resolve("dig.gif").toFile());
        String xml = new String(Files.readAllBytes(from.resolve("lepton.xml")), "UTF-8")
                .replace("<lepton ", "<lepton collada=\"1.4.1\" ")
                .replace("light=\"phong\"", "image=\"dig.jpg\"");
        Files.write(to.resolve("lepton.xml"), xml.getBytes("UTF-8"));
        // a page that digs into the plate: the digger is known before the model's images load
        exec("unload");
        frame();
        exec("createDigger dig body base dig.jpg");
        exec("load cproduct");
        for (int j = 0; j < 20 && (LeptonRenderer.MODEL_LOADING || LeptonScript.isRunning()); j++)
            frame();
    }

    @After
    public void reset() {
        LeptonScript.ANIMATION_PAUSED = LeptonScript.MULTI_SCRIPT = false;
        ScreenImageView.PAGE_TRANSITIONS = ScreenImageView.PAGE_TRANSITIONS_ENABLED_BY_UI = false;
        ScreenImageView.screenImageView = null;
    }

    private static void exec(String command) {
        AppStarter.send(command);
    }

    private static void frame() {
        AppStarter.frame();
    }

    /** What the page was last asked to run, once the main thread has run it. */
    private static String lastJavascript() {
        ShadowLooper.idleMainLooper();
        return shadowOf((WebView) UI.webView.getWebView()).getLastEvaluatedJavascript();
    }

    private static float[] vector(LeptonObject o, String type) {
        for (ColladaTransform t : o.transforms)
            if (t.type.equals(type)) return t.vector;
        return null;
    }

    @Test
    public void animationCommandsMoveTheScene() throws Exception {
        assertTrue(Lepton.MODEL.COLLADA);
        LeptonObject glass = Lepton.MODEL.objects.get("glass");
        LeptonObject body = Lepton.MODEL.objects.get("body");

        // a script from the page (its title is not read), paused, continued and interrupted
        exec("addScript {\"id\":\"raise\",\"title\":\"Raise the glass\",\"at\":[{\"t\":0,\"sequence\":\"glass_lift\",\"wp\":0,\"next\":1},"
                + "{\"t\":10,\"sequence\":\"glass_lift\",\"wp\":1}]}");
        exec("playScript raise");
        frame();
        Thread.sleep(50);
        frame();
        assertTrue(glass.y > 0 && glass.y < 40);
        exec("pauseScript");
        float y = glass.y;
        Thread.sleep(50);
        frame();
        assertEquals(y, glass.y, 0);
        exec("continueScript");
        Thread.sleep(50);
        frame();
        assertTrue(glass.y > y);
        exec("interruptScript");
        assertFalse(LeptonScript.isRunning());

        // the scene as the init script leaves it (the glass down), then the lift script's end
        exec("jumpToTime init 0 true false");
        exec("jumpToTime lift undefined true false");
        assertEquals(40, glass.y, 0);
        assertEquals("up", UI.GLOBAL_VAR.get("glass"));
        assertEquals(Lepton.MODEL.views.get("View_1").theta, LeptonView.CAMERA.theta, 0);

        // a sequence from the page
        exec("addSequence {\"id\":\"slide\",\"object\":\"body\",\"waypoint\":[{\"id\":\"left\",\"wp\":0,\"x\":0},{\"id\":\"right\",\"wp\":1,\"x\":100}]}");
        exec("setSequenceP slide 0.25");
        assertEquals(25, body.x, 0);
        exec("setSequenceID slide right");
        assertEquals(100, body.x, 0);

        // COLLADA transforms, read back by the page's callbacks
        exec("setColladaTranslate body 10 20 30 undefined undefined undefined");
        exec("incrColladaTranslate body 1 undefined undefined undefined undefined undefined");
        exec("getColladaTranslate body onTranslate");
        assertEquals("onTranslate(11.0,20.0,30.0);", lastJavascript());
        exec("setColladaRotate body 90 undefined undefined undefined undefined undefined");
        exec("incrColladaRotate body 10 undefined undefined undefined undefined undefined");
        exec("getColladaRotate body onRotate");
        assertEquals("onRotate(100.0,0.0,0.0);", lastJavascript());
        exec("setColladaScale body 2 2 2 undefined undefined undefined");
        exec("multColladaScale body 2 undefined undefined undefined undefined undefined");
        exec("getColladaScale body onScale");
        assertEquals("onScale(4.0,2.0,2.0);", lastJavascript());

        // a timed move, paused and resumed, then stopped and everything reset
        exec("setColladaTranslate body 0 undefined undefined 10 linear moved");
        Thread.sleep(50);
        frame();
        float x = vector(body, "translate")[0];
        assertTrue(x < 11 && x > 0);
        exec("pauseColladaAnimations body");
        Thread.sleep(50);
        frame();
        assertEquals(x, vector(body, "translate")[0], 0);
        exec("resumeColladaAnimations body");
        Thread.sleep(50);
        frame();
        assertTrue(vector(body, "translate")[0] < x);
        exec("stopColladaAnimations body");
        x = vector(body, "translate")[0];
        Thread.sleep(50);
        frame();
        assertEquals(x, vector(body, "translate")[0], 0);
        // a timed turn tells the page when it is done
        exec("setColladaRotate body 0 undefined undefined 0.05 linear turned");
        frame();
        Thread.sleep(80);
        frame();
        assertEquals("turned('body');", lastJavascript());
        exec("resetColladaTransforms body");
        assertEquals(0, body.transforms.size());            // as loaded: none

        // the digger on the base plate
        exec("setDigger dig 0.5");
        frame();
        assertTrue(Lepton.MODEL.objects.get("base").isDiggerPlane);
        assertSame(LeptonMaterial.Composite.AMP, Lepton.MODEL.materialsByName.get("metal").composite);
        exec("resetDigger dig");
        frame();
        exec("pauseDigger dig undefined");
        frame();

        // a link on the page: the new page grows from the touch point over the old one's picture
        exec("pageTransition true false");
        exec("pageTransitionMode new-scale 10 0.5 0.5 undefined");    // 10 s delay, 0.5 s growth
        exec("pageTransitionTouch 0.2 undefined");
        Thread glThread = new Thread(() -> {                          // draws the frame the picture waits for
            while (!LeptonRenderer.CAPTURE_SCREEN)
                if (Thread.interrupted()) return;
            Lepton.renderer.onDrawFrame(null);
        });
        glThread.start();
        WebView view = (WebView) UI.webView.getWebView();
        String url = "file://" + ContentManagerQS.APP_DIR + "/next.html";
        assertFalse(UI.thisUI.shouldOverrideUrlLoading(view, url));
        glThread.interrupt();
        glThread.join();
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        exec("pageTransitionStart");                                  // no waiting out the delay
        boolean grew = false;
        long end = System.currentTimeMillis() + 5000;
        // the transition thread clears the flag, then posts the step that completes it
        while ((ScreenImageView.PAGE_TRANSITION_STARTED || ScreenImageView.screenImageView.getVisibility() != View.INVISIBLE)
                && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (view.getScaleX() > 0 && view.getScaleX() < 1)
                grew = view.getTranslationX() < 0;                    // left of the centre
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(grew);
        assertEquals(1, view.getScaleX(), 0);
        assertEquals(View.INVISIBLE, ScreenImageView.screenImageView.getVisibility());
    }

    @Test
    public void scriptStartedByAnotherKeepsItsPaceWithMultiScript() {
        LeptonObject glass = Lepton.MODEL.objects.get("glass");
        exec("setproperty multi-script true");
        exec("addScript {\"id\":\"raise\",\"at\":[{\"t\":0,\"sequence\":\"glass_lift\",\"wp\":0,\"next\":1},"
                + "{\"t\":10,\"sequence\":\"glass_lift\",\"wp\":1}]}");
        exec("addScript {\"id\":\"show\",\"at\":[{\"t\":0,\"script\":\"raise\"}]}");
        exec("playScript show");
        // show starts raise on its first step and raise starts on the second, then 4 steps of 0.25 s
        for (int j = 0; j < 6; j++) {
            Lepton.CURRENT_TIME = Lepton.LAST_TIME + 0.25;
            LeptonScript.performScript();
        }
        assertEquals(4, glass.y, 1e-4);                     // 1 s of the 10 s lift to 40
    }

    @Test
    public void setSequencePWithAWordForThePositionLeavesTheObject() {
        LeptonObject glass = Lepton.MODEL.objects.get("glass");
        exec("setSequenceP glass_lift high");
        assertEquals(0, glass.y, 0);
        exec("setSequenceP glass_lift 1");                  // the app goes on
        assertEquals(40, glass.y, 0);
    }
}
