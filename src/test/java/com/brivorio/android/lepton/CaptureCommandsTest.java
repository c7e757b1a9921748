/*
 * Sends the screenshot, gallery, PDF and screen-video commands through AppStarter and checks what
 * leaves the app: the saved picture and its media-scanner broadcast, the activities started with
 * their intents, and the MediaRecorder's state. The video test registers a Tango package and a
 * camera, then answers the system's consent request with a projection token. Its finally block
 * turns the AR statics off again, so later tests start without them.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.projection.IMediaProjection;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;

// Screenshots, the gallery and documents shared through the manifest's FileProvider, on the sample
// product. Native graphics, so the screenshot decodes to its real size.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureCommandsTest {

    /**
     * WENT_TO_GALLERY is static and only the gallery command sets it, so it is cleared first for
     * the later assertTrue to prove anything.
     */
    @Before
    public void reset() {
        VideoRecorder.WENT_TO_GALLERY = false;
    }

    private static String lastJavascript() {
        // Idles the main looper so JavaScript posted to the WebView is evaluated before the last
        // script is read.
        ShadowLooper.idleMainLooper();
        return shadowOf((WebView) UI.webView.getWebView()).getLastEvaluatedJavascript();
    }

    @Test
    public void screenshotGalleryAndDocumentLeaveTheApp() throws Exception {
        AppStarter.startWithSample();
        AppStarter.send("screenshot");
        AppStarter.frame();
        AppStarter.frame();                                                 // taken on the second frame
        // The screenshot just taken is expected to be the only file in the public Pictures folder.
        File[] shots = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, shots.length);
        Bitmap shot = BitmapFactory.decodeFile(shots[0].getPath());
        // Decoded with native graphics, the bitmap has its real size, which must equal the
        // framebuffer the renderer drew.
        assertEquals(LeptonRenderer.framebufferWidth, shot.getWidth());
        assertEquals(LeptonRenderer.framebufferHeight, shot.getHeight());
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The first broadcast asks the media scanner to index the new file, by the file's own URI.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(0).getAction());
        assertEquals(Uri.fromFile(shots[0]), broadcasts.get(0).getData());

        AppStarter.send("gotoGallery");
        Intent gallery = shadowOf(Lepton.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        assertTrue(VideoRecorder.WENT_TO_GALLERY);

        // The document travels as Base64 text after the command name; the bytes here are just a
        // PDF header.
        AppStarter.send("displayPDF " + Base64.encodeToString("%PDF-1.4".getBytes(), Base64.NO_WRAP));
        Intent viewer = shadowOf(Lepton.activity).getNextStartedActivity();
        // The viewer gets a content URI under the FileProvider authority, not a file path, and
        // needs the read-grant flag to open it.
        assertEquals(Uri.parse("content://com.brivorio.android.lepton.fileprovider/files/temp/Document.pdf"), viewer.getData());
        assertEquals("application/pdf", viewer.getType());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void documentWithoutItsDataIsReportedToThePage() throws Exception {
        AppStarter.startWithSample();
        // With no data, the command fails before writing a temporary file or starting a viewer;
        // only the console error reaches the page.
        AppStarter.send("displayPDF");
        assertEquals("console.error('Exception in displayPDF')", lastJavascript());
        assertNull(shadowOf(Lepton.activity).getNextStartedActivity());
        assertFalse(new File(ContentManagerQS.APP_DIR, "TempPDF.pdf").exists());
    }

    @Test
    public void screenVideoAsksForTheGrantThenRecordsTheARView() throws Exception {
        PackageInfo tango = new PackageInfo();                              // a Tango device, as ARTest sets it up
        tango.packageName = "com.google.tango";
        tango.versionName = "1.0";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(tango);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        AppStarter.startWithSample();
        AppStarter.send("enableAR true");
        AppStarter.frame();
        try {
            // The first call only starts the consent activity for a result under REQUEST_CODE;
            // recording has not begun.
            AppStarter.send("screenVideo true 4000");                      // no grant yet: the system's consent dialog
            ShadowActivity.IntentForResult consent = shadowOf(Lepton.activity).getNextStartedActivityForResult();
            assertEquals(VideoRecorder.REQUEST_CODE, consent.requestCode);
            assertFalse(VideoRecorder.RECORDING);
            Binder token = new Binder();                                    // the user allows: the answer holds a projection
            // The binder answers to the IMediaProjection interface, so the result can be read back
            // as a projection.
            token.attachInterface(new IMediaProjection.Default(), "android.media.projection.IMediaProjection");
            Bundle grant = new Bundle();
            grant.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
            shadowOf(Lepton.activity).receiveResult(consent.intent, Activity.RESULT_OK, new Intent().putExtras(grant));
            // Sent again once the grant is held, the same command now starts recording.
            AppStarter.send("screenVideo true 4000");
            assertTrue(VideoRecorder.RECORDING);
            // mediaRecorder is private, so it is read by reflection to reach its Robolectric
            // shadow.
            Field field = VideoRecorder.class.getDeclaredField("mediaRecorder");
            field.setAccessible(true);
            ShadowMediaRecorder recorder = Shadow.extract(field.get(UI.videoRecorder));
            assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
            // Worked number: the command's 4000 becomes a bit rate of 4000 * 1000 = 4000000.
            assertEquals(4000000, recorder.getVideoEncodingBitRate());
            // The recorded width is half the canvas width, cut to an int.
            assertEquals((int) (Lepton.canvasWidth / 2), recorder.getVideoWidth());
            AppStarter.send("screenVideo false");
            assertFalse(VideoRecorder.RECORDING);
            // Stopping releases the recorder rather than leaving it stopped.
            assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
            assertFalse(PageLog.scripts.contains("console.error('Exception in screenVideo')"));
            // stopped to its end: Robolectric's MediaRecorder writes no file, so the empty-file message
            ShadowLooper.idleMainLooper();
            assertTrue(shadowOf(AppStarter.dialog()).getMessage().toString().contains("screen capture service is not working"));
        } finally {
            // Runs even when an assert fails, so AR stays off and no recording flag leaks into
            // later tests.
            VideoRecorder.RECORDING = false;
            Lepton.tango.enable(false);
            LeptonTango2.leaveView();
            Lepton.tango = null;
            Lepton.TANGO_DEVICE = Lepton.TANGO_2_ENABLED = false;
        }
    }
}
