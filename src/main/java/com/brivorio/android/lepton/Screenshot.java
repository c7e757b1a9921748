/*
 * Turns the current OpenGL framebuffer into a JPEG in the public Pictures directory, then asks the
 * media scanner to index it. capture gives feedback first, then reads the pixels into the shared
 * LeptonRenderer.PIXEL_BUFFER, turning GL's bottom-up RGBA rows into top-down ARGB rows. When the
 * tango session is active it rotates that buffer to match the display rotation. It then wraps the
 * buffer in a Bitmap, compresses it to a file and broadcasts the file's URI.
 */
package com.brivorio.android.lepton;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Environment;
import android.os.Vibrator;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.IntBuffer;
import java.util.Date;

public class Screenshot {

    static String TAG = "Lepton";

    /**
     * Must run on the thread whose GL context is current, because readPixelBuffer calls
     * glReadPixels; counter is added to the filename so two captures in the same second get
     * different names.
     */
    public static void capture(int counter) {
        Vibrator v = (Vibrator) Lepton.context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrate for 100 milliseconds
        v.vibrate(100);

        Lepton.shootSound();

        int displayWidth = LeptonRenderer.framebufferWidth;
        int displayHeight = LeptonRenderer.framebufferHeight;
        // Fills PIXEL_BUFFER at the unrotated framebuffer size; rotation below works on this
        // layout.
        readPixelBuffer(displayWidth, displayHeight);

        int displayRotation = 0;
        if (Lepton.TANGO_2_ENABLED && Lepton.tango != null && Lepton.tango.isActivated()) {
            displayRotation = Lepton.tango.getDisplayRotation();
            Log.d(TAG, "Display Rotation=" + displayRotation);
        }

        if (displayRotation != 0) {
            rotatePixelBuffer(displayWidth, displayHeight, displayRotation);

            // Rotations 1 and 3 turn the image sideways, so width and height swap to match the row
            // stride rotatePixelBuffer wrote, e.g. a 1080x1920 framebuffer becomes a 1920-wide,
            // 1080-high bitmap.
            if (displayRotation == 1 || displayRotation == 3) {
                displayWidth = LeptonRenderer.framebufferHeight;
                displayHeight = LeptonRenderer.framebufferWidth;
            }
        }

        Bitmap bmp = Bitmap.createBitmap(LeptonRenderer.PIXEL_BUFFER, displayWidth, displayHeight, Bitmap.Config.ARGB_8888);
        Date date = new Date();
        // Date fields are joined without padding or separators, so only the counter suffix
        // reliably tells captures apart.
        String filename = "AR_" + date.getYear() + date.getMonth() + date.getDay() + "_" +
                date.getHours() + date.getMinutes() + date.getSeconds() + "." + counter + ".jpg";
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = new File(dir, filename);

        try {
            FileOutputStream out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
            out.close();
            Log.d(TAG, "JPEG compressed " + file.length() + " bytes");
        } catch (Exception e) {
            Log.e(TAG, "Screenshot could not be written " + file.getAbsolutePath(), e);
            // Returning here skips the gallery broadcast, so no scan is requested for a file that
            // failed to write.
            return;
        }

        Log.d(TAG, "Screenshot captured " + file.getAbsolutePath());
        Uri myUri = Uri.fromFile(file);
        addPicToGallery(Lepton.activity, myUri);
    }

    private static void readPixelBuffer(int displayWidth, int displayHeight) {
        double time = Lepton.getTime();
        // Reallocates the shared buffer only when the pixel count changes, so repeated captures at
        // one size reuse it.
        if (LeptonRenderer.PIXEL_BUFFER == null || LeptonRenderer.PIXEL_BUFFER.length != displayWidth*displayHeight) {
            LeptonRenderer.PIXEL_BUFFER = new int[displayWidth*displayHeight];
        }
        int b[] = new int[displayWidth*(displayHeight - LeptonRenderer.TOOLBAR_HEIGHT)];
        IntBuffer ib = IntBuffer.wrap(b);
        // GL's origin is bottom-left, so reading height minus TOOLBAR_HEIGHT rows from y 0 leaves
        // out the top TOOLBAR_HEIGHT rows of the screen; the last TOOLBAR_HEIGHT rows of
        // PIXEL_BUFFER are not written here.
        GLES20.glReadPixels(0, 0, displayWidth, displayHeight - LeptonRenderer.TOOLBAR_HEIGHT, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ib);

        // Flip vertically and convert RGBA to ARGB
        for (int y = 0; y < displayHeight - LeptonRenderer.TOOLBAR_HEIGHT; y++) {
            for (int x = 0; x < displayWidth; x++) {
                // Takes the source row counted down from the top of the read block, so output row
                // 0 is the topmost row that was read.
                int pix = b[(displayHeight - y - 1  - LeptonRenderer.TOOLBAR_HEIGHT)*displayWidth + x];
                int r = pix & 0xFF;
                int g = (pix >> 8) & 0xFF;
                int b2 = (pix >> 16) & 0xFF;
                // Example: RGBA bytes 10 20 30 40 (hex) read as the int 0x40302010 become
                // 0xFF102030, with red moved up and alpha forced opaque.
                LeptonRenderer.PIXEL_BUFFER[y*displayWidth + x] = (0xff << 24) | (r << 16) | (g << 8) | b2;
            }
        }

        Log.w(TAG, "readPixelBuffer time=" + (Lepton.getTime() - time));
    }

    public static void addPicToGallery(Context context, Uri contentUri) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Copies the buffer first so every read comes from the unrotated image; 2 turns it 180
     * degrees, 1 clockwise, 3 counterclockwise, and any other value leaves it unchanged.
     */
    private static void rotatePixelBuffer(int displayWidth, int displayHeight, int orientation) {
        int buf[] = new int[displayWidth*displayHeight];
        System.arraycopy(LeptonRenderer.PIXEL_BUFFER, 0, buf, 0, displayWidth*displayHeight);
        if (orientation == 2) {
            for (int y = 0; y < displayHeight; y++) {
                for (int x = 0; x < displayWidth; x++) {
                    LeptonRenderer.PIXEL_BUFFER[y*displayWidth + x] = buf[(displayHeight - y - 1)*displayWidth + (displayWidth - x - 1)];
                }
            }
        } else if (orientation == 3){
            for (int y = 0; y < displayWidth; y++) {
                for (int x = 0; x < displayHeight; x++) {
                    // For 3, output row y is source column W-1-y read downward; with W=4, H=2,
                    // output (0,0) takes source row 0, column 3, so the top-right pixel ends up
                    // top-left.
                    LeptonRenderer.PIXEL_BUFFER[y*displayHeight + x] = buf[x*displayWidth + (displayWidth - y - 1)];
                }
            }
        }
        else if (orientation == 1) {
            for (int y = 0; y < displayWidth; y++) {
                for (int x = 0; x < displayHeight; x++) {
                    // For 1, output row y is source column y read upward; with W=4, H=2, output
                    // (0,0) takes source row 1, column 0, so the bottom-left pixel ends up
                    // top-left.
                    LeptonRenderer.PIXEL_BUFFER[y*displayHeight + x] = buf[(displayHeight - x - 1)*displayWidth + y];
                }
            }
        }
    }
}
