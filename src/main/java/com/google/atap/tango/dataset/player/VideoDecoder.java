package com.google.atap.tango.dataset.player;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Video decoder utilities.
 * <p>
 * This class use {link MediaExtractor} and {link MediaCodec} to process
 * the dataset video file and extract each frame sequentially in order to
 * be used as GLES texture.
 */
class VideoDecoder {
    private static final String TAG = VideoDecoder.class.getSimpleName();
    /**
     * Verbose logging is off and no code here reads this flag.
     */
    private static final boolean VERBOSE = false;

    private MediaExtractor extractor;
    private MediaCodec decoder;
    private MediaFormat format;
    private MediaCodec.BufferInfo info;
    private ByteBuffer[] inputBuffers;
    private boolean outputDone;
    /**
     * Set once the end-of-stream input buffer has been queued; after that no more samples are fed.
     */
    private boolean isEOS = false;
    /**
     * Set once output carries the end-of-stream flag; after that advanceFrame does nothing and
     * returns true.
     */
    private boolean videoFinished = false;
    private int mWidth;
    private int mHeight;
    private long mDuration = 0;

    private final Callback mCallback;

    /**
     * Each dequeue waits at most 10 ms, so one advance step can block about 20 ms.
     */
    private static final long DECODER_TIMEOUT_US = 10000;

    /**
     * Callbacks of this class.
     */
    public interface Callback {
        /**
         * The video has completely finished playing.
         */
        void onVideoCompleted();

        /**
         * Duration of the video file.
         */
        void onDurationAvailable(long timeUs);
    }

    /**
     * Video decoder constructor. This constructor configures and starts the
     * decoder and requests the first frame.
     *
     * @param video        input video file.
     * @param callback     call back for this video decoder.
     * @param externalSurface surface to render the frames.
     */
    public VideoDecoder(File video, Callback callback, Surface externalSurface) throws IOException {
        mCallback = callback;
        init(video, externalSurface);
    }

    /**
     * Helper method to extract a video format and track.
     *
     * @param video input video a file.
     */
    public static MediaFormat extractVideoFormat(File video) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(video.getAbsolutePath());
        // Returns the first video track's format, or null when the file has no video track;
        // callers then throw a NullPointerException.
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                return format;
            }
        }
        return null;
    }

    private void init(File video, Surface externalSurface) throws IOException {
        // Extract video from file and initialize decoder.
        extractor = new MediaExtractor();
        extractor.setDataSource(video.getAbsolutePath());
        format = null;

        // Width, height and duration are read from every track before the mime check, so a
        // non-video track without these keys throws before the video track is reached.
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            mWidth = format.getInteger(MediaFormat.KEY_WIDTH);
            mHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
            mDuration = format.getLong(MediaFormat.KEY_DURATION);
            if (mime.startsWith("video/")) {
                extractor.selectTrack(i);
                decoder = MediaCodec.createDecoderByType(mime);
                break;
            }
        }
        info = new MediaCodec.BufferInfo();
        // Throws a NullPointerException when no video track exists, because the decoder stays
        // null.
        decoder.configure(format, externalSurface, null, 0);
        decoder.start();
        // The input buffers are cached once; this uses the array API that predates per-index
        // getInputBuffer.
        inputBuffers = decoder.getInputBuffers();

        // Called during construction, before the constructor returns to its caller.
        mCallback.onDurationAvailable(mDuration);

        // Start getting the first frame.
        advanceFrame();
    }

    /**
     * Advance the frame of this video. This will re-draw the external
     * surface. Therefore {@link android.view.TextureView} or {@link android.graphics.SurfaceTexture} should
     * be updated in order to use it as a GL Texture.
     *
     * @return false if a new frame was rendered, true if the call should be repeated.
     */
    public boolean advanceFrame() {
        boolean retry = true;

        // Guard against end of stream of exceptions from the MediaExtractor.
        if (!videoFinished) {
            try {
                if (decoder == null) {
                    // Returns true while there is no decoder, so callers keep retrying.
                    return true;
                }

                if (!isEOS) {
                    int inputIndex = decoder.dequeueInputBuffer(DECODER_TIMEOUT_US);

                    if (inputIndex >= 0) {
                        ByteBuffer buffer = inputBuffers[inputIndex];
                        int sampleSize = extractor.readSampleData(buffer, 0);
                        // A negative size means the extractor has no more samples; an empty
                        // end-of-stream buffer is queued exactly once.
                        if (sampleSize < 0) {
                            decoder.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            isEOS = true;
                        } else {
                            decoder.queueInputBuffer(inputIndex, 0, sampleSize, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }

                if (!outputDone) {
                    int decoderStatus = decoder.dequeueOutputBuffer(info, DECODER_TIMEOUT_US);
                    if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        // No output from the decoder available yet.
                    } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        // Output goes to a surface, nothing to update.
                    } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        format = decoder.getOutputFormat();
                    } else { // decoderStatus >= 0
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            outputDone = true;
                        }
                        // An empty buffer, such as the final end-of-stream one, is released
                        // without rendering and does not end the retry loop.
                        boolean doRender = (info.size != 0);
                        decoder.releaseOutputBuffer(decoderStatus, doRender);
                        if (doRender) {
                            retry = false;
                        }
                    }
                }

                // Reads the flags of the last dequeued output, which may date from an earlier call
                // when nothing new was dequeued.
                videoFinished = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;

                // If the MP4 file has finished playing and the callback is available
                // send it.
                if (videoFinished && mCallback != null) {
                    mCallback.onVideoCompleted();
                }
            } catch (IllegalStateException e) {
                // The frame is discarded. In terms of the functional part of
                // the user there is no effect since the render is going to
                // happen to an external GLES Texture.
                Log.w(TAG, "Illegal State Exception decoding frame, discarding it");
                // After an exception, decoding continues on the next call instead of stopping
                // playback.
                videoFinished = false;
            }
        }

        // True means no frame was rendered on this call, so the caller should call again.
        return retry;
    }

    /**
     * Width of this video.
     */
    public int getWidth() {
        return mWidth;
    }

    /**
     * Height of this video.
     */
    public int getHeight() {
        return mHeight;
    }

    /**
     * Release the resources of this instance.
     */
    public void release() {
        // Either release may throw once the codec is in a bad state; the error is logged and not
        // rethrown.
        try {
            if (decoder != null) {
                decoder.release();
            }
            decoder = null;
            if (extractor != null) {
                extractor.release();
            }
            extractor = null;
        } catch (IllegalStateException e) {
            Log.e(TAG, "Illegal State Exception disposing the decoder");
        }
    }
}
