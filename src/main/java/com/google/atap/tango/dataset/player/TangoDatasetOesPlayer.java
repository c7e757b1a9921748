package com.google.atap.tango.dataset.player;

import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoPoseData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Player of dataset using {@link android.opengl.GLES11Ext#GL_TEXTURE_EXTERNAL_OES}
 * to render frames directly on a surface and provide a GLES texture.
 */
@SuppressWarnings("unused")
public class TangoDatasetOesPlayer implements ExternalOesSurface.Callback {
    /** Dividing a nanosecond stamp by this gives seconds, so 1500000000 becomes 1.5. */
    private static final double NANOSECONDS_PER_SECOND = 1E9;
    private static final String TAG = TangoDatasetOesPlayer.class.getSimpleName();
    /**
     * Guards the frame counter, the callback and the decoder against stop() running while a frame
     * is delivered or decoded.
     */
    private final Object mSyncBlock = new Object();

    private File mDatasetFolder;
    private File mDatasetMp4File;
    private File mDatasetMetadataFile;

    private ArrayList<Double> mTimestamps;
    private TangoCameraIntrinsics mIntrinsics;
    private TangoPoseData mExtrinsics;
    private int mCurrentFrameNumber = 0;

    private Handler mHandler;
    private HandlerThread mThread;

    private VideoDecoder mVideoDecoder;
    private Callback mCallback;

    private ExternalOesSurface mExternalOesSurface;

    /**
     * Decoder events are reposted to the handler thread so the client sees them in the same serial
     * order as frames.
     */
    private final VideoDecoder.Callback mVideoDecoderCallback = new VideoDecoder.Callback() {
        @Override
        public void onVideoCompleted() {
            if (mCallback != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onVideoCompleted();
                    }
                });
            }
        }

        @Override
        public void onDurationAvailable(final long durationUs) {
            if (mCallback != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The first metadata timestamp is reported, or 0 when the metadata lists
                        // no frames.
                        mCallback.onDurationAvailable(durationUs, mTimestamps.size() > 0 ?
                                mTimestamps.get(0) : 0);
                    }
                });
            }
        }
    };

    /**
     * Callbacks of this class.
     */
    public interface Callback {
        /**
         * New frame available for processing.
         * <p>
         * New frames are received from the stream and
         * rendered into an external OES texture.
         * <p>
         * Callbacks are executed in order of if it where a serial queue.
         * \param externalOesId the external OES texture frame ID.
         */
        void onFrameReady(double timestamp, int externalOesId);

        /**
         * Duration of the video received.
         *
         * @param duration duration of the video in microseconds.
         * @param firstTimestamp first timestamp of the video.
         */
        void onDurationAvailable(long duration, double firstTimestamp);

        /**
         * The video is finished playing.
         */
        void onVideoCompleted();
    }

    /**
     * Create a new TangoDatasetOesPlayer instance using a dataset folder.
     *
     * @param datasetFolder folder with a dataset {@code dataset.mp4} and {@code dataset.metadata} files.
     */
    public TangoDatasetOesPlayer(File datasetFolder) throws IOException {
        setup(datasetFolder);
    }

    /**
     * Create the Tango Image Player.
     */
    private void setup(File datasetFolder) throws IOException {
        mDatasetFolder = datasetFolder;
        mDatasetMp4File = new File(mDatasetFolder, "dataset.mp4");
        mDatasetMetadataFile = new File(mDatasetFolder, "dataset.metadata");

        // Metadata is read on the caller's thread so a missing or malformed file fails the
        // constructor with an exception.
        parseMetadata();

        mThread = new HandlerThread(TAG);
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        // The surface and decoder are built on the handler thread, so they are not ready when the
        // constructor returns; until then the advance runnable does nothing.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    MediaFormat format = VideoDecoder.extractVideoFormat(mDatasetMp4File);
                    mExternalOesSurface = new ExternalOesSurface(format.getInteger(MediaFormat.KEY_WIDTH),
                            format.getInteger(MediaFormat.KEY_HEIGHT));
                    mExternalOesSurface.setCallback(TangoDatasetOesPlayer.this);
                    mVideoDecoder = new VideoDecoder(mDatasetMp4File, mVideoDecoderCallback, mExternalOesSurface.getSurface());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Parse the metadata files by getting the timestamps and intrinsics.
     */
    private void parseMetadata() throws IOException {
        // The reader is never closed.
        BufferedReader reader = new BufferedReader(new FileReader(
                mDatasetMetadataFile.getAbsolutePath()));
        mTimestamps = new ArrayList<>();

        // Get the intrinsics.
        String newLine = reader.readLine();
        mIntrinsics = TangoDatasetPlayerUtils.parseIntrinsics(newLine);

        // Get the extrinsics.
        newLine = reader.readLine();
        mExtrinsics = TangoDatasetPlayerUtils.parseExtrinsics(newLine);

        // Get all the timestamps.
        newLine = reader.readLine();
        // Timestamps are read until end of file or the first empty line; any line after a blank
        // one is ignored.
        while (newLine != null && !newLine.isEmpty()) {
            // Each line must be a whole integer in nanoseconds; a decimal point makes Long.valueOf
            // throw.
            mTimestamps.add(Long.valueOf(newLine) / NANOSECONDS_PER_SECOND);
            newLine = reader.readLine();
        }
    }

    /**
     * Set up the callback for this class.
     */
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * One frame is delivered per decoded output, and the next decode is scheduled only after the
     * client callback returns.
     */
    @Override
    public void onFrameAvailable(long timestamp, int externalOesId) {
        synchronized (mSyncBlock){
            if(mCallback != null){
                // The recorded timestamp is preferred; once frames outnumber the metadata entries,
                // the surface timestamp is used instead, which may use different units.
                if (mTimestamps != null && mTimestamps.size() > 0 &&
                        mCurrentFrameNumber < mTimestamps.size()) {
                    mCallback.onFrameReady(mTimestamps.get(mCurrentFrameNumber), externalOesId);
                } else {
                    mCallback.onFrameReady(timestamp, externalOesId);
                }
                // The frame counter advances only while a callback is set, so frames decoded
                // without one do not consume metadata timestamps.
                mCurrentFrameNumber++;
                advanceFrame();
            }
        }
    }

    /**
     * Get the intrinsics of this dataset.
     */
    public TangoCameraIntrinsics getIntrinsics() {
        return mIntrinsics;
    }

    /**
     * Get the extrinsics of this dataset.
     */
    public TangoPoseData getExtrinsics() {
        return mExtrinsics;
    }

    /**
     * Start reading the dataset and passing frames.
     */
    public void start() {
        // Requires the handler, so it must not be called after stop().
        advanceFrame();
    }

    private void advanceFrame() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mSyncBlock) {
                    if (mVideoDecoder != null && mHandler != null) {
                        // VideoDecoder.advanceFrame returns true until a frame is rendered, so
                        // this reposts itself until one frame reaches the surface.
                        if (mVideoDecoder.advanceFrame()) {
                            mHandler.post(this);
                        }
                    }
                }
            }
        });
    }

    /**
     * Stop the Tango Dataset player.
     */
    public void stop() {
        synchronized (mSyncBlock) {
            // Pending decode steps are dropped before the decoder is released so none runs against
            // a released codec.
            mHandler.removeCallbacksAndMessages(null);
            // Throws if called twice.
            if (mExternalOesSurface != null) {
                mExternalOesSurface.release();
            }
            if (mVideoDecoder != null) {
                mVideoDecoder.release();
            }
            mThread.quit();
            mThread = null;
            mHandler = null;
            mCallback = null;
            mExternalOesSurface = null;
        }
    }

}
