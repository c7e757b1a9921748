/*
 * Captures the current web UI, with the renderer's 3D frame filled into its transparent pixels
 * when a model is loaded, into a full-screen bitmap view, then animates that old image against the
 * live UI and renderer for a page transition. setMode and setTouch fill static effect settings;
 * captureScreen takes the screenshot, waits for the renderer to clear
 * LeptonRenderer.CAPTURE_SCREEN, merges and tints the pixels, and reorders the views on the UI
 * thread. startTransition then starts a thread that calls performTransition every 33 ms. Each step
 * posts a crossfade, slide or scale update to the UI thread, and the last step restores the UI and
 * hides the image. Almost all state is static and shared by the caller's thread, the animation
 * thread and the UI thread, and a single instance is kept in screenImageView.
 */
package com.brivorio.android.lepton;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.nio.IntBuffer;

/**
 * Runnable so the same instance serves as the body of the animation thread started by
 * startTransition.
 */
public class ScreenImageView extends View implements Runnable {

    private static final String TAG = "Lepton";

    /**
     * Created and added to Lepton.views by the first captureScreen call, then reused;
     * startTransition does nothing while this is null.
     */
    public static ScreenImageView screenImageView;

    public static boolean CAPTURE_3D = true;

    public static boolean PAGE_TRANSITIONS = false;

    public static boolean PAGE_TRANSITIONS_ENABLED_BY_UI = false;

    public static boolean PAGE_TRANSITIONS_REVERSIBLE = false;

    /**
     * Set by startTransition and cleared on the last step of performTransition; stopDelay only
     * acts while it is true.
     */
    public static boolean PAGE_TRANSITION_STARTED = false;

    public static PAGE_TRANSITIONS_MODE mode = PAGE_TRANSITIONS_MODE.CROSSFADE;

    /**
     * Any value above zero makes captureScreen show a spinner dialog, which performTransition
     * dismisses once the delay has passed and no model is loading.
     */
    public static float PAGE_TRANSITIONS_WAIT_INDICATOR_SIZE = 0;

    public static float PAGE_TRANSITIONS_ALPHA  = 1;

    /**
     * Durations and delays share the units of Lepton.getTime(), since performTransition compares
     * them with differences of its results.
     */
    public static float PAGE_TRANSITIONS_DURATION_DEFAULT = 1;

    public static float PAGE_TRANSITIONS_DURATION = PAGE_TRANSITIONS_DURATION_DEFAULT;

    public static float PAGE_TRANSITIONS_DELAY_TIME_DEFAULT = 0.75f;

    public static float PAGE_TRANSITIONS_DELAY_TIME = PAGE_TRANSITIONS_DELAY_TIME_DEFAULT;

    public static float DARKEN_DEFAULT = 0.75f;

    public static float DARKEN_VALUE = DARKEN_DEFAULT;

    /**
     * Per-channel multiplier in 0..255, recomputed and clamped from DARKEN_VALUE in captureScreen;
     * the default gives (int)(0.75 * 255) = 191.
     */
    public static int DARKEN = (int) (DARKEN_DEFAULT * 255);

    private static boolean MOVE_VIEW_TO_SCREEN = false;

    /**
     * Direction flags; setEffect clears all four and then sets at most one.
     */
    private static boolean slideRight = false;

    private static boolean slideLeft = false;

    private static boolean slideUp = false;

    private static boolean slideDown = false;

    /**
     * moveOld moves the captured image, moveNew moves the live web view and renderer; the both-*
     * effects set the two together.
     */
    private static boolean moveOld = false;

    private static boolean moveNew = false;

    private static boolean scaleOld = false;

    private static boolean scaleNew = false;

    private static boolean crossFade = false;

    private static boolean firstTransition = false;

    /**
     * Touch point as a fraction of the screen, clamped to 0..1 by setTouch; the 0.5 defaults mean
     * the centre, so performScale then gets no offset.
     */
    private static float TOUCH_X = 0.5f;

    private static float TOUCH_Y = 0.5f;

    private static float SCALE_LIM = 0.2f;

    private Bitmap bitmap;

    public Bitmap bitmap3D;

    /**
     * Set by screenShot from the size of Lepton.views and used for pixel indexing and for slide
     * and scale distances.
     */
    private static int height;

    private static int width;

    /**
     * Reused across captures while the screen has the same pixel count.
     */
    private IntBuffer buf;

    private ProgressDialog waitIndicator = null;

    private static String effect;

    private static PAGE_TRANSITIONS_MODE mod;

    private static double startTime;

    private static double startDelayTime;

    /**
     * Transition progress from 0 to 1, written by the animation thread and read by the runnables
     * it posts to the UI thread.
     */
    private static float alpha;

    /**
     * Whether this view is currently stacked above the web view and renderer; true on creation
     * because addView places the new child last.
     */
    private static boolean screenImageOnTop;

    public enum PAGE_TRANSITIONS_MODE {
        CROSSFADE, SLIDE, SCALE
    }

    public ScreenImageView(Context context) {
        super(context);
        Log.e(TAG, " ***** ScreenImageView created *****");
    }

    /**
     * The string "undefined" selects the default for each value; any other text goes through
     * Float.parseFloat, which throws NumberFormatException on non-numeric input. The duration is
     * set before setEffect because the "momentary" effect overwrites it with 0.
     */
    public static void setMode(String modename, String delay, String duration, String darken, String waitIndicatorSize) {
        if (delay.equals("undefined"))
            PAGE_TRANSITIONS_DELAY_TIME = PAGE_TRANSITIONS_DELAY_TIME_DEFAULT;
        else
            PAGE_TRANSITIONS_DELAY_TIME = Float.parseFloat(delay);
        if (duration.equals("undefined"))
            PAGE_TRANSITIONS_DURATION = PAGE_TRANSITIONS_DURATION_DEFAULT;
        else
            PAGE_TRANSITIONS_DURATION = Float.parseFloat(duration);
        if (darken.equals("undefined"))
            DARKEN_VALUE = DARKEN_DEFAULT;
        else
            DARKEN_VALUE = Float.parseFloat(darken);
        setEffect(modename);
        PAGE_TRANSITIONS_ENABLED_BY_UI = true;
    }

    /**
     * An "undefined" coordinate keeps the previous value, and either way the result is clamped, so
     * "1.4" becomes 1 and "-0.2" becomes 0.
     */
    public static void setTouch(String sx, String sy) {
        Log.d(TAG, "***** ScreenImageView setTouch "+sx+" "+sy);
        if (!sx.equals("undefined")) {
            TOUCH_X = Float.parseFloat(sx);
        }
        if (TOUCH_X < 0) TOUCH_X = 0;
        if (TOUCH_X > 1) TOUCH_X = 1;
        if (!sy.equals("undefined")) {
            TOUCH_Y = Float.parseFloat(sy);
        }
        if (TOUCH_Y < 0) TOUCH_Y = 0;
        if (TOUCH_Y > 1) TOUCH_Y = 1;
        Log.d(TAG, "***** ScreenImageView setTouch "+TOUCH_X+" "+TOUCH_Y);
    }

    /**
     * With startDelayTime at 0, the elapsed delay seen by performTransition is the current time
     * itself, so the delay phase ends on the next step once that time exceeds
     * PAGE_TRANSITIONS_DELAY_TIME.
     */
    public static void interruptDelay() {
        startDelayTime = 0;
    }

    /**
     * Turns an effect name into the move, scale, crossfade and direction flags plus mode. old-*
     * moves only the captured image, new-* only the live UI, both-* the two, and unknown names
     * fall back to crossfade.
     */
    private static void setEffect(String modename) {
        effect = modename;
        // Resets the move, scale, crossfade and slide flags so that flags from a previous effect do
        // not mix with the new one.
        moveNew = moveOld = crossFade = false;
        scaleOld = scaleNew = false;
        mode = PAGE_TRANSITIONS_MODE.CROSSFADE;
        slideDown = slideUp = slideLeft = slideRight = false;
        Log.d(TAG, "Page transition " + modename);
        if (modename.equals("old-left")) {
            moveOld = slideLeft = true;
            mode = PAGE_TRANSITIONS_MODE.SLIDE;
        } else if (modename.equals("new-left")) {
            moveNew = slideLeft = true;
            mode = PAGE_TRANSITIONS_MODE.SLIDE;
        } else if (modename.equals("both-left")) {
            moveOld = moveNew = slideLeft = true;
            mode = PAGE_TRANSITIONS_MODE.SLIDE;
        } else if (modename.equals("old-right")) {
            moveOld = slideRight = true;
            mode = PAGE_TRANSITIONS_MODE.SLIDE;
        } else if (modename.equals("new-right")) {
            moveNew = slideRight = true;
            mode = PAGE_TRANSITIONS_MODE.SLIDE;
        } else if (modename.equals("both-right")) {
            moveOld = moveNew = slideRight = true;
            mode = PAGE_TRANSITIONS_MODE.SLIDE;
        } else if (modename.equals("old-up")) {
            moveOld = slideUp = true;
            mode = PAGE_TRANSITIONS_MODE.SLIDE;
        } else if (modename.equals("new-up")) {
            moveNew = slideUp = true;
            mode = PAGE_TRANSITIONS_MODE.SLIDE;
        } else if (modename.equals("both-up")) {
            moveNew = slideUp = moveOld = true;
            mode = PAGE_TRANSITIONS_MODE.SLIDE;
        } else if (modename.equals("old-down")) {
            moveOld = slideDown = true;
            mode = PAGE_TRANSITIONS_MODE.SLIDE;
        } else if (modename.equals("new-down")) {
            moveNew = slideDown = true;
            mode = PAGE_TRANSITIONS_MODE.SLIDE;
        } else if (modename.equals("both-down")) {
            moveOld = moveNew = slideDown = true;
            mode = PAGE_TRANSITIONS_MODE.SLIDE;
        } else if (modename.equals("momentary")) {
            moveOld = crossFade = true;
            moveNew = false;
            mode = PAGE_TRANSITIONS_MODE.CROSSFADE;
            PAGE_TRANSITIONS_DURATION = 0;
        } else if (modename.equals("crossfade")) {
            moveOld = crossFade = true;
            moveNew = false;
            mode = PAGE_TRANSITIONS_MODE.CROSSFADE;
        } else if (modename.equals("old-scale")) {
            mode = PAGE_TRANSITIONS_MODE.SCALE;
            scaleOld = true;
            scaleNew = false;
        } else if (modename.equals("new-scale")) {
            mode = PAGE_TRANSITIONS_MODE.SCALE;
            scaleOld = false;
            scaleNew = true;
        } else {// bad params, default to crossfade
            Log.d(TAG, "Invalid page transition effect " + modename);
            crossFade = true;
            mode = PAGE_TRANSITIONS_MODE.CROSSFADE;
        }
        Log.d(TAG, "Page Transition Mode set: '" + modename + "' mode=" + mode + " " + PAGE_TRANSITIONS_DELAY_TIME + " "
                + PAGE_TRANSITIONS_DURATION + " " + DARKEN + " " + PAGE_TRANSITIONS_WAIT_INDICATOR_SIZE);
        // mod only keeps a copy of the chosen mode for the log in run.
        mod = mode;
    }

    /**
     * Mirrors the stored effect by swapping the old/new prefix and the direction. For example,
     * "old-left" becomes "new-left" and then "new-right", "new-up" becomes "old-down", and
     * "old-scale" becomes "new-scale". Names such as "crossfade" have neither prefix nor suffix
     * and stay the same.
     */
    private void setReversed() {
        if (effect != null) {
            String rev = effect;
            if (effect.startsWith("old"))
                rev = "new" + effect.substring(3);
            // The rev.equals(effect) test stops a name just changed from old to new from being
            // switched straight back.
            if (rev.equals(effect) && effect.startsWith("new"))
                rev = "old" + effect.substring(3);
            // The counts 4, 5, 2 and 4 are the lengths of "left", "right", "up" and "down", so
            // only the suffix is replaced.
            if (rev.endsWith("left"))
                rev = rev.substring(0, rev.length() - 4) + "right";
            else if (rev.endsWith("right"))
                rev = rev.substring(0, rev.length() - 5) + "left";
            else if (rev.endsWith("up"))
                rev = rev.substring(0, rev.length() - 2) + "down";
            else if (rev.endsWith("down"))
                rev = rev.substring(0, rev.length() - 4) + "up";
            setEffect(rev);
        }
    }

    /**
     * Blocks the calling thread until the capture is complete, then posts the view reset and
     * reordering to the UI thread.
     */
    public static void captureScreen() {
        Log.d(TAG, "****** ScreenImageView.captureScreen()");
        // A DARKEN_VALUE of 1.2 gives 306, clamped to 255, which leaves colours unscaled in
        // swapBytes; negative values clamp to 0.
        DARKEN = (int) (DARKEN_VALUE * 255);
        if (DARKEN > 255)
            DARKEN = 255;
        if (DARKEN < 0)
            DARKEN = 0;
        if (screenImageView == null) {
            screenImageView = new ScreenImageView(Lepton.views.getContext());
            Lepton.views.addView(screenImageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            screenImageOnTop = true;
        }
        // Shown before the capture so the spinner is visible while the screenshot and 3D frame are
        // taken.
        if (PAGE_TRANSITIONS_WAIT_INDICATOR_SIZE > 0) {
            screenImageView.waitIndicator = ProgressDialog.show(Lepton.views.getContext(), null, "", true, true);
            screenImageView.waitIndicator.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        screenImageView.screenShot();
        // A 3D frame is requested only when a model exists and none is stored yet; bitmap3D is
        // cleared at the end of each transition, so every transition requests a fresh one.
        if (Lepton.MODEL != null && screenImageView.bitmap3D == null) {
            LeptonRenderer.CAPTURE_SCREEN = true;
        }
        // wait until the renderer has captured the 3D frame
        while (LeptonRenderer.CAPTURE_SCREEN) {
            try {
                Log.d(TAG, "****** ScreenImageView waits");
                // Polls every 33 ms and ignores interruption; the loop ends only when the renderer
                // clears the flag, and if no capture was requested it ends at once.
                Thread.sleep(33);
            } catch (InterruptedException e) {
            }
        }
        // Must follow the wait, since it reads bitmap3D and LeptonRenderer.PIXEL_BUFFER filled by
        // the renderer.
        screenImageView.combineBitmaps();
        screenImageView.setAlpha(1);
        screenImageView.setTranslationX(0);
        screenImageView.setTranslationY(0);
        screenImageView.setScaleX(1);
        screenImageView.setScaleY(1);
        // View stacking and visibility changes run on the UI thread, because Android views may
        // only be changed from the thread that created them.
        Lepton.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                performInitAndReorder();
            }
        });
    }

    /**
     * Ends the delay only while a transition is running, so a call outside one cannot affect the
     * delay of the next start.
     */
    public static void stopDelay() {
        if (PAGE_TRANSITION_STARTED)
            startDelayTime = 0;
        Log.e(TAG, " ***** ScreenImageView stopDelay *****");
    }

    /**
     * Synchronized on this view, and stores the frame whose presence decides both whether
     * captureScreen requests a new one and whether combineBitmaps fills transparent pixels.
     */
    public synchronized void setBitmap3D(Bitmap bitmap) {
        this.bitmap3D = bitmap;
        Log.d(TAG, "****** ScreenImageView.setBitmap3D " + bitmap + " " + LeptonRenderer.framebufferWidth + "x"
                + LeptonRenderer.framebufferHeight );
    }

    /**
     * Also updates the static width and height, which combineBitmaps and the animation methods
     * rely on afterwards.
     */
    public Bitmap screenShot() {
        width = Lepton.views.getWidth();
        height = Lepton.views.getHeight();
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        UI.webView.draw(canvas);
        Log.d(TAG, "****** ScreenImageView.screenShot " + width + "x" + height);
        return bitmap;
    }

    /**
     * Runs when a 3D frame is to be merged or darkening is on; with neither, the screenshot is
     * kept exactly as drawn. The check groups as (CAPTURE_3D && bitmap3D != null) || DARKEN > 0.
     */
    private void combineBitmaps() {
        if (CAPTURE_3D && bitmap3D != null || DARKEN > 0) {
            double t0 = Lepton.getTime();
            // The buffer is allocated at the current capture size and reused while that size stays
            // the same. position(0) is reset before each copy so copyPixelsToBuffer writes from the
            // start.
            if (buf == null || buf.capacity() != width * height)
                buf = IntBuffer.allocate(width * height);
            buf.position(0);
            bitmap.copyPixelsToBuffer(buf);
            // IntBuffer.allocate creates a heap buffer, so array() returns its backing array
            // holding the copied pixels without another copy.
            int[] pix = buf.array();
            int[] pix3d = LeptonRenderer.PIXEL_BUFFER;
            int[] pixn = new int[pix.length];
            int m = 0;
            // transparent UI pixels are filled from the vertically flipped 3D frame
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int j = y * width + x;
                    // A zero pixel is fully transparent black, where the web view drew nothing.
                    // Rows of the 3D buffer are read bottom-up, so with height 100 screen row 0
                    // takes buffer row 99.
                    if (pix[j] == 0 && bitmap3D != null) {
                        pixn[j] = swapBytes(pix3d[(height - y - 1) * width + x]);
                        m++;
                    } else {
                        pixn[j] = swapBytes(pix[j]);
                    }
                }
            }
            // Replaces the screenshot with the merged pixels that onDraw will paint.
            bitmap = Bitmap.createBitmap(pixn, width, height, Bitmap.Config.ARGB_8888);
            Log.w(TAG, "****************** Copied " + m + " 3D pixels. Time=" + (Lepton.getTime() - t0) + " mode=" + mode);
        }
    }

    /**
     * Exchanges the lowest and third bytes of each pixel to convert between the buffer byte order
     * and Android's ARGB ints. Below 255, it also scales each colour by DARKEN/256 and forces the
     * alpha to opaque. For example, with DARKEN 191, 0x80FF4020 gives bytes 190, 47 and 23, so the
     * result is 0xFF172FBE. At 255, alpha and green pass through unchanged.
     */
    private int swapBytes(int pixel) {
        int result;
        if (DARKEN < 255) {
            int b1 = (((pixel >> 16) & 0x000000FF) * DARKEN) >> 8;
            int b2 = (((pixel >> 8) & 0x000000FF) * DARKEN) >> 8;
            int b3 = (((pixel) & 0x000000FF) * DARKEN) >> 8;
            result = 0xFF000000 | (b3 << 16) | (b2 << 8) | b1;
        } else {
            int b1 = ((pixel) >> 16) & 0x000000FF;
            int b3 = (pixel) & 0x000000FF;
            result = (pixel & 0xFF00FF00) | (b3 << 16) | b1;
        }
        return result;
    }

    @Override
    public void onDraw(Canvas canvas) {
        Log.d(TAG, "****** ScreenImageView.drawBitmap");
        canvas.drawBitmap(bitmap, new Matrix(), null);
        Lepton.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                performInitPost();
            }
        });
    }

    /**
     * Both clocks start now; firstTransition makes performTransition restart startTime when the
     * delay and model loading are over. Each call starts a new thread on the shared instance.
     */
    public static void startTransition() {
        Log.w(TAG, "**** startTransition");
        if (screenImageView == null) {
            Log.w(TAG, "**** startTransition IGNORED");
            return;
        }
        startDelayTime = startTime = Lepton.getTime();
        firstTransition = true;
        PAGE_TRANSITION_STARTED = true;
        Log.w(TAG, "**** startTransition PAGE_TRANSITION_STARTED=" + PAGE_TRANSITION_STARTED + " mode=" + mode);
        new Thread(screenImageView).start();
    }

    /**
     * For new-only or scaleNew, the renderer and then the web view are raised, leaving the web
     * view on top so the incoming UI covers the image. For old-only, scaleOld and crossfade, the
     * image is raised instead. both-* matches neither, so the stacking stays as it is.
     * screenImageOnTop avoids reordering when nothing changes.
     */
    private static void performInitAndReorder() {
        screenImageView.setTranslationX(0);
        screenImageView.setTranslationY(0);
        screenImageView.setScaleX(1);
        screenImageView.setScaleY(1);
        screenImageView.setAlpha(1);

        Log.d(TAG, "screenImageView initialized on the screen");

        if ((moveNew && !moveOld) || scaleNew) {
            if (screenImageOnTop) {
                Lepton.renderer.bringToFront();
                UI.webView.getWebView().bringToFront();
                Log.d(TAG, "********************** UI and Renderer brought to top");
                screenImageOnTop = false;
            }
        }
        if ((moveOld && !moveNew) || scaleOld || crossFade) {
            if (!screenImageOnTop) {
                screenImageView.bringToFront();
                Log.d(TAG, "********************** ScreenImageView brought to top");
                screenImageOnTop = true;
            }
        }
        screenImageView.setVisibility(View.VISIBLE);
    }

    /**
     * Puts the incoming UI at its starting pose while it sits below the image: shifted by the full
     * screen size for a slide-in, or scaled to 0 for a scale-in.
     */
    private static void performInitPost() {
        if (moveNew && !screenImageOnTop) {
            setUITranslationScale(width, height, 1);
            Log.d(TAG, "UI and Renderer initialized outside the screen");
        }
        if (scaleNew && !screenImageOnTop) {
            setUITranslationScale(0, 0, 0);
         }
    }

    private static void setUITranslation(float x, float y) {
        setUITranslationScale(x, y, 1);
    }

    /**
     * The web view and renderer always get the same transform so the UI and the 3D layer move as
     * one.
     */
    private static void setUITranslationScale(float x, float y, float s) {
        UI.webView.setScaleX(s);
        Lepton.renderer.setScaleX(s);
        UI.webView.setScaleY(s);
        Lepton.renderer.setScaleY(s);
        UI.webView.setTranslationX(x);
        UI.webView.setTranslationY(y);
        Lepton.renderer.setTranslationX(x);
        Lepton.renderer.setTranslationY(y);
    }

    /**
     * The old image travels alpha of the screen in the slide direction while the new UI starts one
     * screen away on the opposite side and arrives as alpha reaches 1. For example, at width 1000,
     * alpha 0.25 and slideLeft, the image is at -250 and the UI at +750.
     */
    private void performSlide() {
        if (moveOld) {
            if (slideRight) {
                screenImageView.setTranslationX(alpha * width);
                screenImageView.setTranslationY(0);
            } else if (slideLeft) {
                screenImageView.setTranslationX(-alpha * width);
                screenImageView.setTranslationY(0);
            } else if (slideUp) {
                screenImageView.setTranslationY(-alpha * height);
                screenImageView.setTranslationX(0);
            } else if (slideDown) {
                screenImageView.setTranslationY(alpha * height);
                screenImageView.setTranslationX(0);
            }
        }
        if (moveNew) {
            if (slideRight) {
                setUITranslation(-(1 - alpha) * width, 0);
            } else if (slideLeft) {
                setUITranslation((1 - alpha) * width, 0);
            } else if (slideUp) {
                setUITranslation(0, (1 - alpha) * height);
            } else if (slideDown) {
                setUITranslation(0, -(1 - alpha) * height);
            }
        }
    }

    /**
     * dx and dy are the touch point's offset from the centre. With width 1000 and TOUCH_X 0.8, dx
     * is 300, so at alpha 0.5 the new UI is at scale 0.5 and shifted 150. It grows out of the
     * touch point into place while the old image shrinks toward it.
     */
    private void performScale() {
        float dx = (TOUCH_X - 0.5f) * width;
        float dy = (TOUCH_Y - 0.5f) * height;
        if (scaleNew) {
            setUITranslationScale( (1 - alpha) * dx, (1 - alpha) * dy, alpha);
        }
        if (scaleOld) {
            screenImageView.setScaleX(1 - alpha);
            screenImageView.setScaleY(1 - alpha);
            screenImageView.setTranslationX(alpha * dx);
            screenImageView.setTranslationX(alpha * dx);
            screenImageView.setTranslationY(alpha * dy);
            screenImageView.setTranslationY(alpha * dy);
        }
    }

    /**
     * Clears every transform the animation may have set on the UI and renderer, and hides the
     * image so the live UI shows.
     */
    private void performComplete() {
        Lepton.renderer.setTranslationX(0);
        UI.webView.setTranslationX(0);
        Lepton.renderer.setTranslationY(0);
        UI.webView.setTranslationY(0);
        Lepton.renderer.setScaleX(1);
        UI.webView.setScaleX(1);
        Lepton.renderer.setScaleY(1);
        UI.webView.setScaleY(1);
        screenImageView.setVisibility(View.INVISIBLE);
        Log.d(TAG, "performComplete");
    }

    /**
     * Advances the transition by one step; returns false once it has completed.
     */
    public boolean performTransition() {
        // Has three phases. First it waits out the delay, allowing the renderer to unload after
        // 0.1 of it. It then holds while a model is loading. Last it animates over
        // PAGE_TRANSITIONS_DURATION measured from the end of those waits. With a duration of 1,
        // 0.4 after that point, alpha is 0.4 and a crossfaded image has opacity 0.6.
        double t = Lepton.getTime();
        if (t - startDelayTime < PAGE_TRANSITIONS_DELAY_TIME) {
            if (t - startDelayTime > 0.1)
                LeptonRenderer.ALLOWED_TO_UNLOAD = true;
            // nothing, until wait finished
        } else if (LeptonRenderer.MODEL_LOADING == false) {
            if (screenImageView.waitIndicator != null) {
                screenImageView.waitIndicator.dismiss();
                screenImageView.waitIndicator = null;
            }
            if (firstTransition) {
                Log.w(TAG, "***** performTransition delay ended");
                startTime = t;
            }
            firstTransition = false;
            if (t - startTime < PAGE_TRANSITIONS_DURATION) {
                alpha = (float) (t - startTime) / PAGE_TRANSITIONS_DURATION;
                if (alpha > 1)
                    alpha = 1;
                if (mode == PAGE_TRANSITIONS_MODE.CROSSFADE) {
                    Lepton.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            screenImageView.setAlpha(1 - alpha);
                        }
                    });
                } else if (mode == PAGE_TRANSITIONS_MODE.SLIDE) {
                    Lepton.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            screenImageView.performSlide();
                        }
                    });
                } else if (mode == PAGE_TRANSITIONS_MODE.SCALE) {
                    Lepton.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            screenImageView.performScale();
                        }
                    });
                }
            } else {
                // Cleared so the next captureScreen requests a new 3D frame instead of reusing
                // this one.
                screenImageView.bitmap3D = null;
                PAGE_TRANSITION_STARTED = false;
                Lepton.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        performComplete();
                    }
                });
                // Makes the next transition run the mirrored effect, for example so going back
                // slides the other way.
                if (ScreenImageView.PAGE_TRANSITIONS_REVERSIBLE) {
                    setReversed();
                }
                return false;
            }
        }
        return true;
    }

    @Override
    public void run() {
        Log.d(TAG, "****** ScreenImageView thread started mode=" + mode + " mod=" + mod);
        while (performTransition()) {
            try {
                Thread.sleep(33);
            } catch (InterruptedException e) {
            }
        }
        Log.d(TAG, "****** ScreenImageView thread ended");
    }

}
