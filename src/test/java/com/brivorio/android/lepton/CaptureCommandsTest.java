package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.webkit.WebView;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

// Screenshots, the gallery and documents shared through the manifest's FileProvider, on the sample
// product. Native graphics, so the screenshot decodes to its real size.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureCommandsTest {

    @Before
    public void start() throws Exception {
        VideoRecorder.WENT_TO_GALLERY = false;
        AppStarter.startWithSample();
    }

    private static String lastJavascript() {
        ShadowLooper.idleMainLooper();
        return shadowOf((WebView) UI.webView.getWebView()).getLastEvaluatedJavascript();
    }

    @Test
    public void screenshotGalleryAndDocumentLeaveTheApp() {
        AppStarter.send("screenshot");
        AppStarter.frame();
        AppStarter.frame();                                                 // taken on the second frame
        File[] shots = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, shots.length);
        Bitmap shot = BitmapFactory.decodeFile(shots[0].getPath());
        assertEquals(LeptonRenderer.framebufferWidth, shot.getWidth());
        assertEquals(LeptonRenderer.framebufferHeight, shot.getHeight());
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(0).getAction());
        assertEquals(Uri.fromFile(shots[0]), broadcasts.get(0).getData());

        AppStarter.send("gotoGallery");
        Intent gallery = shadowOf(Lepton.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        assertTrue(VideoRecorder.WENT_TO_GALLERY);

        AppStarter.send("displayPDF " + Base64.encodeToString("%PDF-1.4".getBytes(), Base64.NO_WRAP));
        Intent viewer = shadowOf(Lepton.activity).getNextStartedActivity();
        assertEquals(Uri.parse("content://com.brivorio.android.lepton.fileprovider/files/temp/Document.pdf"), viewer.getData());
        assertEquals("application/pdf", viewer.getType());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void documentWithoutItsDataIsReportedToThePage() {
        AppStarter.send("displayPDF");
        assertEquals("console.error('Exception in displayPDF')", lastJavascript());
        assertNull(shadowOf(Lepton.activity).getNextStartedActivity());
        assertFalse(new File(ContentManagerQS.APP_DIR, "TempPDF.pdf").exists());
    }
}
