/*
 * Records the app's screen to an MP4 file in the public DCIM folder with Android's MediaProjection
 * and MediaRecorder, reaching several of their methods through reflection. prepareVideoCapture
 * starts the system consent activity, and saveVideoCaptureIntent keeps its result code and Intent
 * in static fields. startVideoCapture uses that grant to get a projection and prepares a recorder
 * at half the canvas size. It mirrors the screen into the recorder's input surface through a
 * virtual display and starts a thread that vibrates while RECORDING is true. stopVideoCapture
 * tears this down in reverse and publishes the file unless it is too small.
 */
package com.brivorio.android.lepton;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Calendar;

public class VideoRecorder implements Runnable, MediaRecorder.OnErrorListener {

    private static String TAG = "VideoRecorder";

    /**
     * Taken from Lepton.getTime() just before the recorder starts.
     */
    public static double recordingStartTime;

    /**
     * Holds the most recently constructed instance.
     */
    public static VideoRecorder thisVideoRecorder;

    /**
     * Passed with the consent activity so its result can be matched to this request.
     */
    public static final int REQUEST_CODE = 1000;

    /**
     * Kept as Object and called by reflection; only prepareVideoCapture sets it, so
     * startVideoCapture's recording branch needs that call to have run first.
     */
    private static Object projectionManager;
    private Object mediaProjection;
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    private int KBPS;
    /**
     * Starts as canceled, so the first startVideoCapture asks for permission instead of recording.
     */
    private static int RESULT_CODE = Lepton.activity.RESULT_CANCELED;
    private static Intent intent = null;

    public static boolean WENT_TO_GALLERY = false;
    /**
     * Volatile because run() polls it on its own thread while stopVideoCapture clears it on
     * another.
     */
    public static volatile boolean RECORDING = false;

    private File file;

    /**
     * Divisor for the canvas size; a 1920x1080 canvas gives a 960x540 video and virtual display.
     */
    private float scale = 2;

    public static boolean RE_ASK_FOR_PERMISSION = false;

    public static double NO_3D_TIME = 0;
    public static double APPEARANCE_TIME = 3;

    public VideoRecorder() {
        thisVideoRecorder = this;
    }

    /**
     * Gets the MediaProjectionManager, obtains its consent Intent by reflection and starts it for
     * a result. The local intent here is not the static field; any exception is only printed.
     */
    public static void prepareVideoCapture() {
        projectionManager = Lepton.activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Log.w(TAG, "projectionManager=" + projectionManager);
        try {
            Method method = projectionManager.getClass().getMethod("createScreenCaptureIntent");
            Intent intent = (Intent) method.invoke(projectionManager);
            Lepton.activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (Exception e) {
            System.err.println(e);
        }

    }

    /**
     * Keeps a copy of the consent Intent so that every getMediaProjection call can receive its own
     * clone. A null data argument stores no Intent.
     */
    public static void saveVideoCaptureIntent(int resultCode, Intent data) {
        RESULT_CODE = resultCode;
        intent = data == null ? null : (Intent) data.clone();
        if (RE_ASK_FOR_PERMISSION && resultCode != Lepton.activity.RESULT_OK) {
        }
        RE_ASK_FOR_PERMISSION = false;
    }

    /**
     * Sets WENT_TO_GALLERY before opening a viewer for image content in a new task.
     */
    public static void gotoGallery() {
        WENT_TO_GALLERY = true;

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setType("image/*");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Lepton.activity.startActivity(intent);
    }

    /**
     * Without an OK grant this only stores kbps and requests permission with code 100, recording
     * nothing on this call. Otherwise kbps is scaled to bits per second, so 4000 becomes
     * 4,000,000. An exception before RECORDING is set leaves it false and only prints the error.
     */
    public void startVideoCapture(final int kbps) {
        Log.w(TAG, "startVideoCapture RESULT_CODE=" + RESULT_CODE + " Lepton.activity.RESULT_OK=" + Lepton.activity.RESULT_OK);
        if (RESULT_CODE != Lepton.activity.RESULT_OK) {
            Log.w(TAG, "******* RE_ASK_FOR_PERMISSION");
            // re-ask for permission dialog
            RE_ASK_FOR_PERMISSION = true;
            KBPS = kbps;
            Lepton.activity.requestVideoRecordingPermission(100);
        } else {
            try {
                Log.w(TAG, "Screen recording started");

                // Looks up getMediaProjection(int, Intent); the saved intent must be non-null
                // here, and the projection gets its own clone.
                Class[] partypes = new Class[2];
                partypes[0] = int.class;
                partypes[1] = Intent.class;
                Method method = projectionManager.getClass().getMethod("getMediaProjection", partypes);
                Object[] pars = new Object[2];
                pars[0] = RESULT_CODE;
                pars[1] = intent.clone();
                // A grant is used once; the next recording asks for permission again.
                RESULT_CODE = Lepton.activity.RESULT_CANCELED;

                mediaProjection = method.invoke(projectionManager, pars);
                // Since Android 14 createVirtualDisplay needs a callback registered on the projection.
                ((MediaProjection) mediaProjection).registerCallback(new MediaProjection.Callback() {}, new Handler(Looper.getMainLooper()));

                // MediaRecorder setters must follow this order: source, then output format, then
                // encoder, size, rate and output file, then prepare. Otherwise it throws
                // IllegalStateException.
                mediaRecorder = new MediaRecorder();
                mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

                mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                mediaRecorder.setVideoSize((int) (Lepton.canvasWidth / scale), (int) (Lepton.canvasHeight / scale));
                mediaRecorder.setVideoEncodingBitRate(kbps * 1000);
                mediaRecorder.setVideoFrameRate(30);

                // generate file name
                Calendar c = Calendar.getInstance();
                // Builds AR_ + year, month, day, _, hour, minute, second; Calendar.MONTH is
                // zero-based, so January gives 0 + 1 = "01". Two recordings in the same second get
                // the same name.
                String fname = "AR_" +
                        c.get(Calendar.YEAR) +
                        addZero(c.get(Calendar.MONTH) + 1) +
                        addZero(c.get(Calendar.DAY_OF_MONTH)) + "_" +
                        addZero(c.get(Calendar.HOUR_OF_DAY)) +
                        addZero(c.get(Calendar.MINUTE)) +
                        addZero(c.get(Calendar.SECOND)) + ".mp4";

                File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                file = new File(sdCard, fname);

                mediaRecorder.setOutputFile(file.getAbsolutePath());
                mediaRecorder.setOnErrorListener(this);

                int orientation = Lepton.tango.getDisplayRotation();
                // Multiplies the rotation by 90 to get degrees, so a rotation of 1 gives a 90
                // degree hint.
                mediaRecorder.setOrientationHint(orientation * 90);

                mediaRecorder.prepare();

                Log.w(TAG, "VideoRecorder prepared");
                // Must come after prepare, because the recorder's input surface only exists once
                // it is prepared.
                virtualDisplay = createVirtualDisplay();

                // Set before start() so the vibration thread's loop runs at least once.
                RECORDING = true;
                recordingStartTime = Lepton.getTime();

                start();

            } catch (Exception e) {
                System.err.println(e);
            }
        }
    }

    /**
     * Starts encoding, then spawns a thread running run(); the recorder must already be prepared.
     */
    public void start() {
        mediaRecorder.start();
        Log.w(TAG, "VideoRecorder started");
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * Logs the error kind and resets the recorder. RECORDING stays true, so a later
     * stopVideoCapture still reaches stop, whose exceptions it catches, and release.
     */
    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        if (what == MediaRecorder.MEDIA_ERROR_SERVER_DIED) {
            Log.e(TAG, "******************* MEDIA_ERROR_SERVER_DIED extra=" + extra);
        } else {
            Log.e(TAG, "******************* MEDIA_RECORDER_ERROR_UNKNOWN extra=" + extra);
        }
        mediaRecorder.reset();
    }

    /**
     * Pads to two digits: 7 gives "07", 12 stays "12".
     */
    private String addZero(int t) {
        return t >= 10 ? "" + t : "0" + t;
    }

    /**
     * Calls MediaProjection.createVirtualDisplay with eight parameters by reflection. Its width
     * and height match setVideoSize, so the mirrored frames fill the encoder. Any exception
     * returns null.
     */
    private VirtualDisplay createVirtualDisplay() {
        VirtualDisplay vd;
        try {
            Class[] partypes = new Class[8];
            partypes[0] = String.class;            // name
            partypes[1] = int.class;               // width
            partypes[2] = int.class;               // height
            partypes[3] = int.class;               // dpi
            partypes[4] = int.class;               // flags
            partypes[5] = Surface.class;           // surface
            Class<?> VirtualDisplay = Class.forName("android.hardware.display.VirtualDisplay");
            // Takes the callback parameter type as the first member class that VirtualDisplay
            // exposes.
            partypes[6] = VirtualDisplay.getClasses()[0];   // callbacks
            partypes[7] = Handler.class;           // cmd_handler

            Method method = mediaProjection.getClass().getMethod("createVirtualDisplay", partypes);
            Object[] pars = new Object[8];
            pars[0] = "VirtualDisplay";
            pars[1] = (int) (Lepton.canvasWidth / scale);
            pars[2] = (int) (Lepton.canvasHeight / scale);
            pars[3] = Lepton.xdpi;
            // AUTO_MIRROR makes the display show the device's screen contents.
            pars[4] = DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR;

            Log.w(TAG, "Created VirtualDisplay " + pars[1] + "x" + pars[2] + " dpi=" + pars[3]);

            // getSurface is looked up with no parameters and is valid only after prepare.
            partypes = new Class[0];
            Method getSurface = mediaRecorder.getClass().getMethod("getSurface", partypes);
            pars[5] = getSurface.invoke(mediaRecorder);

            pars[6] = null;
            pars[7] = null;
            vd = (VirtualDisplay) method.invoke(mediaProjection, pars);

        } catch (Exception e) {
            System.err.println("**********************************************");
            System.err.println(e);
            System.err.println("**********************************************");
            vd = null;
        }
        return vd;
    }

    /**
     * Clearing RECORDING first ends the vibration loop within about a second; a call while not
     * recording does nothing.
     */
    public void stopVideoCapture() {
        if (RECORDING) {
            RECORDING = false;
            Vibrator mVibrator = (Vibrator) Lepton.context.getSystemService(Context.VIBRATOR_SERVICE);
            mVibrator.vibrate(100);
            try {
                // stop throws a RuntimeException when no valid data was captured; it is caught so
                // release still runs.
                mediaRecorder.stop();
            } catch (Exception e) {
                Log.e(TAG, "Runtime exception on mediaRecorder.stop()");
            }
            mediaRecorder.release();

            virtualDisplay.release();

            Log.d(TAG, "Virtual Display released");

            boolean empty = false;
            // A file under 5000 bytes counts as empty; a 3000-byte file triggers the error dialog
            // and is not added to the gallery.
            if (file.length() < 5000) {
                empty = true;
            }

            destroyMediaProjection(empty);

            Log.w(TAG, "Recorded video file length: " + file.length());
            if (empty) {
                TerminalError.showNonTerminal("Error", "Android’s screen capture service is not working. Please reboot device to restart the service.");
            }
        }
    }

    /**
     * Stops the projection by reflection and drops the reference. If stop throws, the gallery step
     * is skipped; a null projection does nothing.
     */
    private void destroyMediaProjection(boolean empty) {
        Log.d(TAG, "Destroy MediaProjection");
        if (mediaProjection != null) {
            try {
                Class[] partypes = new Class[0];
                Method method = mediaProjection.getClass().getMethod("stop", partypes);
                method.invoke(mediaProjection);
                mediaProjection = null;

                // Only a non-empty file is passed to Screenshot.addPicToGallery.
                if (!empty) {
                    Uri uri = Uri.fromFile(file);
                    Screenshot.addPicToGallery(Lepton.activity, uri);
                }
            } catch (Exception e) {
                System.err.println(e);
            }
        }
        Log.i(TAG, "MediaProjection Stopped");
    }

    /**
     * Vibrates for 100 ms about once a second while RECORDING; interruptions are ignored, so the
     * loop ends only when the flag is cleared.
     */
    @Override
    public void run() {
        while (RECORDING) {
            Vibrator mVibrator = (Vibrator) Lepton.context.getSystemService(Context.VIBRATOR_SERVICE);
            mVibrator.vibrate(100);
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }
        }
    }
}
