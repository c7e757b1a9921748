/*
 * Renders a line of text into a bitmap and shows it as one camera-mounted HUD image registered
 * under dialogName, for progress, plain messages and an FPS counter. State is static:
 * createVRDialog stores the image in dialog with its message and font size, and the other calls
 * act only while dialog is non-null, except setVRDialogAlpha, which assumes it is set. Updates
 * draw a new white-on-black bitmap and hand it to the same image.
 */
package com.brivorio.android.lepton;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;

public class LeptonVRDialog {

    private static String TAG = "Lepton";

    private static int[] texID = { -1 };
    public static String dialogName = "$$$VRDialog";
    private static LeptonVRImage dialog;
    private static LeptonVRImage fpsDialog;
    /**
     * The last percentage drawn, at one decimal, and the Lepton.getTime value of that draw;
     * setPercent uses both to throttle redraws.
     */
    private static float prevPercent = 0;
    private static double lastTime = 0;
    private static String message;
    private static int fontSize;
    /**
     * Parameter template for LeptonVRImage.createVRImage; createVRDialog overwrites slots 4, 5 and
     * 9 in place on each call.
     */
    private static String[] imagePars = {
            "undefined",    //pars[0] - command
            "hud",          //pars[1] - coordinate system
            dialogName,     //pars[2] - modelID
            dialogName,     //pars[3] - imageID     dialog image
            "undefined",    //pars[4] - image width, set to the bitmap width
            "undefined",    //pars[5] - image height, set to the bitmap height
            "camera",       //pars[6] - mount camera
            "0.0",          //pars[7] - x
            "0.0",                 //pars[8] - y
            "undefined",       //pars[9] - z, set to the bitmap width
            "undefined",      //pars[10] - pitch
            "undefined",       //pars[11] - yaw
            "undefined",       //pars[12] - roll
            "undefined",      //pars[13] - transToCamera
            "undefined",      //pars[14] - animID
            "undefined",      //pars[15] - run_on_completion
            "undefined",      //pars[16] - delay
            "undefined",      //pars[17] - duration
            "true"           //pars[18] - use VRImageTexture
    };

    /**
     * Colors are 0..1 floats scaled to 0..255, the first triple for the background and the second
     * for the text; the size is the text bounds plus 10 pixels, passed through
     * LeptonMaterial.powerOfTwo.
     */
    public static Bitmap createBitmap(float r1, float g1, float b1, float r2, float g2, float b2, String text, String fontName, int fontSize) {
        Typeface font = Typeface.create(fontName, Typeface.NORMAL);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(font);
        paint.setTextSize(fontSize);

        paint.setARGB(255, (int) (r2 * 255), (int) (g2 * 255), (int) (b2 * 255));
        paint.measureText(text);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        int sizeWidth = bounds.width() + 10;
        int sizeHeight = bounds.height() + 10;
        sizeWidth = LeptonMaterial.powerOfTwo(sizeWidth);
        sizeHeight = LeptonMaterial.powerOfTwo(sizeHeight);

        Bitmap bitmap = Bitmap.createBitmap(sizeWidth, sizeHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawARGB(255, (int) (r1 * 255), (int) (g1 * 255), (int) (b1 * 255));

        // center the text in the bitmap
        int dU = (sizeWidth - bounds.width()) / 2;
        int dV = (sizeHeight - bounds.height()) / 2;

        // The baseline sits dV above the bottom: 90x30 text bounds in a 128x64 bitmap give dU 19
        // and dV 17, so drawing starts at x 19 with baseline y 47.
        canvas.drawText(text, 0, text.length(), dU, sizeHeight - dV, paint);

        return bitmap;
    }

    /**
     * Replaces any stored dialog, message and fontSize; setPercent and setVRDialogMessage later
     * reuse that message and size.
     */
    public static LeptonVRImage createVRDialog(float r1, float g1, float b1, float r2, float g2, float b2, String text, String fontName, int fontSize) {
        Log.d(TAG, "createVRDialog for text:'" + text + "'");

        Bitmap bitmap = createBitmap(r1, g1, b1, r2, g2, b2, text, fontName, fontSize);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        imagePars[4] = Integer.toString(width);
        imagePars[5] = Integer.toString(height);
        imagePars[9] = Integer.toString(width);
        dialog = LeptonVRImage.createVRImage(imagePars);
        dialog.VRDialog = true;
        dialog.setVRImageBitmap(bitmap);

        message = text;
        LeptonVRDialog.fontSize = fontSize;
        return dialog;
    }

    /**
     * No null check: throws NullPointerException before createVRDialog or after dismissVRDialog.
     */
    static public void setVRDialogAlpha(float alpha) {
        dialog.alpha = alpha;
    }

    /**
     * Leaves message unchanged, so the next setPercent goes back to the text given to
     * createVRDialog.
     */
    static public void setVRDialogMessage(String msg) {
        if (dialog != null) {
            Log.w(TAG, "setVRDialogMessage: " + msg);
            Bitmap bitmap = createBitmap(0, 0, 0, 1, 1, 1, msg, "Arial", fontSize);
            dialog.setVRImageBitmap(bitmap);
        }
    }

    static public void setPercent(float percent) {
        if (dialog != null) {
            //update only if changed at least by 0.1
            float fp = (int) (percent * 10) / 10f;
            // && binds tighter than ||, so exactly 100 always redraws; other values need a new
            // one-decimal value, such as 42.37 read as 42.3, and more than 0.100 Lepton.getTime
            // units since the last draw. Each redraw also resets alpha to 1.
            if (percent == 100 || fp != prevPercent && Lepton.getTime() - lastTime > 0.100) {
                Bitmap bitmap = createBitmap(0, 0, 0, 1, 1, 1, message + ": " + fp + "%", "Arial", fontSize);
                dialog.setVRImageBitmap(bitmap);
                prevPercent = fp;
                dialog.alpha = 1;
                lastTime = Lepton.getTime();
            }
        }
    }


    public static void renderVRDialog() {
        if (dialog != null) {
            VR.setViewport();
            if (StereoRenderer.eye != null) {
                // Without an eye the previous projection matrix is kept; otherwise the eye's
                // perspective with near 0.1 and far 10000 replaces its 16 floats.
                float[] p = StereoRenderer.eye.getPerspective(0.1f, 10000);
                System.arraycopy(p, 0, Lepton.PROJECTION_MATRIX, 0, 16);
            }

            LeptonVRImage.renderImages(true);
        }
    }

    public static void dismissVRDialog() {
        if (dialog != null) {
            String[] cmnd = {"", dialogName};
            LeptonVRImage.deleteVRImage(cmnd);
            dialog = null;
        }
    }

    /**
     * An undeleted fpsDialog is redrawn at size 40; otherwise createVRDialog builds one at size
     * 25, which also makes it the stored dialog, and the position command then addresses it by
     * dialogName.
     */
    public static void showFPS(int FPS) {
        if (dialog != null) {
            String text = Integer.toString(FPS);
            if (fpsDialog != null && !fpsDialog.deleted) {
                fpsDialog.setVRImageBitmap(createBitmap(0, 0, 0, 1, 1, 1, text, "Arial", 40));
            } else {
                Log.e(TAG, "**************** Create FPS dialog");
                fpsDialog = LeptonVRDialog.createVRDialog(0, 0, 0, 1, 1, 1, text, "Arial", 25);
                String[] pos = {"", dialogName, "150", "150", "400", "undefined", "undefined"};
                LeptonVRImage.setVRImagePosition(pos);
            }
        }
    }

}
