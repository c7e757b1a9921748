/*
 * Plays video files onto model materials by decoding each with a MediaPlayer into a SurfaceTexture
 * backed by a GL external texture. playVideoTexture resolves the material and the file path,
 * replaces any video already on that material's texture, and builds a VideoTexture, which starts
 * playback and fires a videoStarted event. Requests for unknown materials are queued and retried
 * once by playPostponedVideoTextures. Each frame, setVideoTexture latches the newest frame flagged
 * by onFrameAvailable and binds it to texture unit 5. The static playing map lets pauseAll,
 * resumeAll and releaseAll reach every live player.
 */
package com.brivorio.android.lepton;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class VideoTexture implements SurfaceTexture.OnFrameAvailableListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    private static String TAG = "Lepton";

    /**
     * The target a SurfaceTexture's texture must be bound to, in place of GL_TEXTURE_2D.
     */
    private static final int GL_TEXTURE_EXTERNAL_OES = 0x8D65;
    private static int GL_REQUIRED_TEXTURE_IMAGE_UNITS_OES = 0x8D68;

    /**
     * Keyed by material ID. A second video on the same material releases the earlier player and
     * then replaces the map entry.
     */
    private static Hashtable<String, VideoTexture> playing = new Hashtable();
    /**
     * Requests whose material was missing; the retry passes isPostponed true, so a second miss
     * logs instead of requeueing.
     */
    private static Vector<PostponedVideoTexture> postponed = new Vector<PostponedVideoTexture>();

    /**
     * Set by onFrameAvailable, possibly off the GL thread, and cleared by setVideoTexture; both
     * access it under this instance's lock.
     */
    private boolean updateSurface;
    private SurfaceTexture surfaceTexture;
    private int[] surfaceTextureID;

    private MediaPlayer player;

    private String videoMatID = "";
    private String video;

    /**
     * Transform from the SurfaceTexture, all zeros until the first frame is latched.
     */
    private float[] STMatrix = new float[16];

    private boolean loop;

    private boolean folderAdded = false;

    /**
     * Registers in playing before setup, so pauseAll and releaseAll can reach it as soon as it is
     * live. prepare() is synchronous and blocks until the source is ready, including URL sources.
     */
    public VideoTexture(String matID, String video, boolean loop) {
        this.video = video;
        videoMatID = matID;
        this.loop = loop;
        player = new MediaPlayer();
        try {
            LeptonRenderer.checkGLError("Create new Videotexture");
            playing.put(matID, this);

            player.setDataSource(video);
            Log.d(TAG, "VideoTexture " + video + " data source set");
            player.setLooping(loop);
            player.prepare();
            Log.d(TAG, "VideoTexture " + video + " prepared");
            surfaceTextureID = new int[1];

            // glGenTextures needs a current GL context on the calling thread.
            GLES20.glGenTextures(1, surfaceTextureID, 0);

            surfaceTexture = new SurfaceTexture(surfaceTextureID[0]);

            surfaceTexture.setOnFrameAvailableListener(this);

            // Decoded frames go through this Surface into the SurfaceTexture's queue.
            Surface surface = new Surface(surfaceTexture);
            player.setSurface(surface);
            player.setOnErrorListener(this);

            Log.d(TAG, "VideoTexture SurfaceTexture created");

            player.setOnCompletionListener(this);
            // The videoStarted event fires only after start() succeeds.
            player.start();
            String event = "videoStarted('" + videoMatID + "')";
            UI.fireEvent(event);
            Log.w(TAG, event);

            Log.d(TAG, "VideoTexture " + video + " started " + player.getVideoWidth() + "x" + player.getVideoHeight());
            LeptonRenderer.checkGLError("new Videotexture created");
        } catch (Exception e) {
            Log.d(TAG, "VideoTexture exception " + e.getLocalizedMessage());
            e.printStackTrace();
            // a failed texture must not stay registered with a null player
            playing.remove(matID);
            player = null;
        }
    }

    /**
     * Only raises the flag; updateTexImage must run on the GL thread, which setVideoTexture does.
     */
    synchronized public void onFrameAvailable(SurfaceTexture surface) {
        updateSurface = true;
    }

    public void onCompletion(MediaPlayer player) {
        String event = "videoEnded('" + videoMatID + "')";
        UI.fireEvent(event);
        Log.w(TAG, event);
    }

    /**
     * Returning false makes MediaPlayer also call onCompletion, so the UI still gets videoEnded.
     */
    public boolean onError(MediaPlayer player, int what, int extra) {
        Log.e(TAG, "MediaPlayer Error Code: " + extra);
        return false;
    }

    /**
     * Entries whose construction failed were removed, so each remaining one has a player.
     */
    public static void pauseAll() {
        String matID;
        VideoTexture v;
        Enumeration<String> keys = playing.keys();
        while (keys.hasMoreElements()) {
            matID = keys.nextElement();
            v = playing.get(matID);
            v.player.pause();
        }
    }

    public static void resumeAll() {
        String matID;
        VideoTexture v;
        Enumeration<String> keys = playing.keys();
        while (keys.hasMoreElements()) {
            matID = keys.nextElement();
            v = playing.get(matID);
            v.player.start();
        }
    }

    /**
     * Releases every registered texture, then empties the map.
     */
    public static void releaseAll() {
        String matID;
        VideoTexture v;
        Enumeration<String> keys = playing.keys();
        while (keys.hasMoreElements()) {
            matID = keys.nextElement();
            v = playing.get(matID);
            v.release();
        }
        playing.clear();
    }

    private static class PostponedVideoTexture {
        public String matID;
        public String video;
        public boolean loop;

        PostponedVideoTexture(String matID, String video,
                              boolean loop) {
            this.matID = matID;
            this.video = video;
            this.loop = loop;
        }
    }

    /**
     * Outside INSTART mode with a non-empty folder, "clip.mp4" in folder "scene" becomes
     * "scene/clip.mp4", unless it already starts with the folder. The data source is APP_DIR plus
     * that path; in INSTART mode, when the file is not complete locally, it is BASE_URL + "/" +
     * path.
     */
    public static void playVideoTexture(String matID, String video, boolean loop, boolean isPostponed) {
        Log.e(TAG, "playVideoTexture " + video + " on " + matID + (loop ? " loop" : " "));
        LeptonMaterial mat = null;
        if (Lepton.MODEL != null) {
            mat = Lepton.MODEL.materialsByName.get(matID);
        }
        // Only a first attempt is queued; a postponed retry that still finds no material just
        // logs.
        if (mat == null) {
            if (isPostponed == false) {
                postponed.add(new PostponedVideoTexture(matID, video,
                        loop));
                Log.e(TAG, "Invalid material " + matID + " in playVideoTexture. VideoTexture postponed");
            } else {
                Log.e(TAG, "Error: Invalid material " + matID + " in playVideoTexture.");
            }
        } else {
            String folder = UI.webView.getFolder();
            if (!Lepton.INSTART_MODE && !folder.equals("")) {
                if (!video.startsWith(folder)) {
                    video = folder + File.separator + video;
                }
            }
            if (ContentManagerQS.fileExists(video) == false) {
                Log.e(TAG, "Video file not found " + video + " in playVideoTexture");
            } else {
                LeptonTexture texture = mat.texture;
                // A material without a texture gets an empty one to hold the video.
                if (texture == null) {
                    texture = new LeptonTexture((String) null);
                    mat.texture = texture;
                }
                // The earlier player on this material is released first, so a material drives at
                // most one video.
                if (texture.videoTexture != null) {
                    texture.videoTexture.release();
                    texture.videoTexture = null;
                }
                String dataSource = ContentManagerQS.APP_DIR + File.separator + video;
                if (Lepton.INSTART_MODE && !ContentManagerQS.fileExistsAndComplete(video)) {
                    dataSource = ContentManagerQS.BASE_URL + "/" + video;
                    Log.d(TAG, "VideoTexture get video from URL " + dataSource);
                }
                texture.videoTexture = new VideoTexture(matID, dataSource, loop);
                // A failed construction leaves player null; dropping it keeps setVideoTexture and
                // the volume and pause calls away from it.
                if (texture.videoTexture.player == null) {
                    texture.videoTexture = null;
                    Log.d(TAG, "VideoTexture MediaPlayer has not been properly initialized");
                }
            }
        }
    }

    /**
     * Retries run with isPostponed true and never append, so the list does not grow during the
     * loop before it is cleared.
     */
    public static void playPostponedVideoTextures() {
        PostponedVideoTexture vt;
        for (int j = 0; j < postponed.size(); j++) {
            vt = postponed.elementAt(j);
            playVideoTexture(vt.matID, vt.video, vt.loop, true);
        }
        postponed.clear();
    }

    /**
     * Called while drawing with a material's video. At most one new frame is latched per call, and
     * the texture matrix is refreshed with it. The external texture allows only clamp-to-edge
     * wrapping and non-mipmap filtering, hence these parameters. Without a player it does nothing.
     */
    public void setVideoTexture() {
        if (player != null) {
            LeptonRenderer.checkGLError("setVideoTexture 0");
            synchronized (this) {
                if (updateSurface) {
                    surfaceTexture.updateTexImage();
                    updateSurface = false;
                    surfaceTexture.getTransformMatrix(STMatrix);
                }
            }
            Uniforms.setUniform1i(17, 1);
            Uniforms.setUniform1i(18, 5);
            Uniforms.setUniform1f(12, 0);
            Uniforms.setUniform1f(13, 0);
            Uniforms.setUniform1i(3, 1);
            Uniforms.setUniformMatrix4x4(19, STMatrix);
            // Binds the video to texture unit 5.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
            GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, surfaceTextureID[0]);
            LeptonRenderer.checkGLError("setVideoTexture 1");
            GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);

            GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            LeptonRenderer.checkGLError("setVideoTexture 2");
        }
    }

    /**
     * Parses volume as a float and applies it to both channels, so "0.5" sets left and right to
     * 0.5. An unparsable value prints an error and changes nothing.
     */
    public static void setVideoVolume(String matID, String volume) {
        LeptonMaterial mat = Lepton.MODEL.materialsByName.get(matID);
        if (mat == null) {
            UI.printError("Invalid material " + matID + " in setVideoVolume");
            return;
        }
        if (mat.texture == null || mat.texture.videoTexture == null) {
            UI.printError("Material " + matID + " in setVideoVolume() doesn't have video texture");
            return;
        }

        VideoTexture vt = mat.texture.videoTexture;
        float vol;
        try {
            vol = Float.parseFloat(volume);
        } catch (Exception e) {
            UI.printError("Invalid volume in in setVideoVolume() of material " + mat.matID);
            return;
        }
        if (vt.player == null) {
            UI.printError("MediaPlayer is not yet created in setVideoVolume() of material " + mat.matID);
        } else {
            vt.player.setVolume(vol, vol);
        }
    }

    /**
     * Only the exact string "true" pauses; any other value, including "TRUE", resumes playback.
     */
    public static void pauseVideoTexture(String matID, String pause) {
        Log.d(TAG, "pauseVideoTexture " + matID + " " + pause);
        LeptonMaterial mat = Lepton.MODEL.materialsByName.get(matID);
        if (mat == null) {
            UI.printError("Invalid material " + matID + " in pauseVideoTexture");
            return;
        }
        if (mat.texture == null || mat.texture.videoTexture == null) {
            UI.printError("Material " + matID + " in pauseVideoTexture() doesn't have video texture");
            return;
        }

        VideoTexture vt = mat.texture.videoTexture;
        vt.pauseVideoTexture((pause.equals("true")) ? true : false);
    }

    private void pauseVideoTexture(boolean pause) {
        if (pause) {
            this.player.pause();
        } else {
            this.player.start();
        }
    }

    /**
     * stop and release are each guarded against IllegalStateException, so release works whatever
     * state the player is in. Deleting the texture needs the GL context current.
     */
    public void release() {
        try {
            this.player.stop();
        } catch (IllegalStateException e) {
        }
        try {
            this.player.release();
        } catch (IllegalStateException e) {
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        surfaceTexture = null;
        // The id is set to -1 after deletion to mark the texture as gone.
        GLES20.glDeleteTextures(1, surfaceTextureID, 0);
        surfaceTextureID[0] = -1;
    }
}
