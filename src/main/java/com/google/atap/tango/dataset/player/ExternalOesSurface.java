package com.google.atap.tango.dataset.player;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

/**
 * An external OES texture with the {@link SurfaceTexture} and {@link Surface} that feed it. A
 * producer such as a video decoder renders into {@link #getSurface()}; every frame is latched into
 * the texture and reported through {@link Callback#onFrameAvailable(long, int)} on the thread that
 * created this object, which needs a looper.
 */
class ExternalOesSurface implements SurfaceTexture.OnFrameAvailableListener {
    /**
     * The offscreen GL context made for the texture, null when the creating thread had one.
     */
    private EGLDisplay mEglDisplay;
    private EGLContext mEglContext;
    private EGLSurface mEglSurface;

    private int mTextureId;
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    private Callback mCallback;

    /**
     * Callbacks of this class.
     */
    interface Callback {
        /**
         * A new frame is in the texture.
         *
         * @param timestamp     timestamp of the frame in nanoseconds, as set by the producer.
         * @param externalOesId the external OES texture holding the frame.
         */
        void onFrameAvailable(long timestamp, int externalOesId);
    }

    /**
     * Creates the texture and its surface for frames of the given size. Without a current GL
     * context on the calling thread, an offscreen one is created and made current for it.
     */
    ExternalOesSurface(int width, int height) {
        // A context already current is reused. The texture then lives in the caller's context and
        // mEglContext stays null, which release() uses to choose how to clean up.
        if (EGL14.eglGetCurrentContext().equals(EGL14.EGL_NO_CONTEXT)) {
            createEglContext();
        }

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mTextureId = textures[0];
        // External OES textures allow only NEAREST or LINEAR filtering and CLAMP_TO_EDGE wrapping,
        // hence these parameters.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        mSurfaceTexture = new SurfaceTexture(mTextureId);
        // The producer's buffers get this size unless the producer sets its own.
        mSurfaceTexture.setDefaultBufferSize(width, height);
        // Without a handler the listener runs on the looper of this thread, where the GL context
        // for updateTexImage is current.
        mSurfaceTexture.setOnFrameAvailableListener(this);
        mSurface = new Surface(mSurfaceTexture);
    }

    private void createEglContext() {
        mEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(mEglDisplay, version, 0, version, 1);
        int[] configAttributes = {
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Only the first matching config is asked for and used.
        EGL14.eglChooseConfig(mEglDisplay, configAttributes, 0, configs, 0, 1, numConfigs, 0);
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        // EGL_NO_CONTEXT as share context: no other context sees the texture made in this one.
        mEglContext = EGL14.eglCreateContext(mEglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                contextAttributes, 0);
        // Frames only go into the texture, so a 1x1 offscreen surface is all the context needs.
        int[] surfaceAttributes = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE};
        mEglSurface = EGL14.eglCreatePbufferSurface(mEglDisplay, configs[0], surfaceAttributes, 0);
        EGL14.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);
    }

    /**
     * The surface that a producer renders frames into.
     */
    Surface getSurface() {
        return mSurface;
    }

    void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // A frame arriving after release() is dropped.
        if (mSurfaceTexture == null) {
            return;
        }
        // Needs the texture's context current on this thread. Latches the most recent frame, so a
        // slow consumer skips older ones.
        surfaceTexture.updateTexImage();
        if (mCallback != null) {
            mCallback.onFrameAvailable(surfaceTexture.getTimestamp(), mTextureId);
        }
    }

    /**
     * Releases the surface and the texture. A GL context made for the texture is destroyed with
     * it (EGL defers that while the context is still current on the creating thread); a texture
     * made in the caller's context is deleted in the context current on the calling thread.
     */
    void release() {
        // Cleared first so that no frame is reported during teardown.
        mCallback = null;
        mSurface.release();
        mSurfaceTexture.release();
        // Nulled so that a frame callback still queued returns early.
        mSurfaceTexture = null;
        if (mEglContext == null) {
            // The texture belongs to the caller's context, which must be current here for the
            // delete to reach it.
            GLES20.glDeleteTextures(1, new int[]{mTextureId}, 0);
        } else {
            EGL14.eglDestroySurface(mEglDisplay, mEglSurface);
            // Destroying the context also frees the texture, since it shares objects with no other
            // context.
            EGL14.eglDestroyContext(mEglDisplay, mEglContext);
            mEglContext = null;
        }
    }
}
