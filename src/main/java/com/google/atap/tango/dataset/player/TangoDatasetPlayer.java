package com.google.atap.tango.dataset.player;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoPoseData;
import com.google.atap.tangoservice.experimental.TangoImageBuffer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Tango Image Player.
 * <p>
 * Allow to read a dataset video and metadata and push the images as if they were
 * coming from a TangoService.
 * <p>
 * Usage of this class should be like this:
 * <p>
 * 1. Instantiate it
 * 2. Provide a Callback to the {@link TangoDatasetPlayer#setCallback(Callback callback)} method.
 * 3. Call {@link TangoDatasetPlayer#start()} to start reading frames from the dataset.
 * 4. There are two callbacks, when a frame is ready on {@link Callback#onFrameReady(TangoImageBuffer)}
 *    and when the video has finished playing on {@link Callback#onVideoCompleted()}.
 * 5. Call {@link TangoDatasetPlayer#stop()} at the end.
 */
public class TangoDatasetPlayer implements ImageReader.OnImageAvailableListener {
    /** Dividing a nanosecond stamp by this gives seconds, so 1500000000 becomes 1.5. */
    private static final double NANOSECONDS_PER_SECOND = 1E9;
    /**
     * The thread is named after the OES player class, not this one.
     */
    private static final String TAG = TangoDatasetOesPlayer.class.getSimpleName();
    /**
     * At most this many decoded images can be held by the reader at once; images must be closed to
     * free slots.
     */
    private static final int MAX_NUM_IMAGES = 10;
    private final Object mSyncBlock = new Object();

    private ImageReader mImageReader;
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

    private final VideoDecoder.Callback mVideoDecoderCallback = new VideoDecoder.Callback() {
        @Override
        public void onVideoCompleted() {
            // Unlike the OES player, this runs directly on whatever thread the decoder calls from.
            if (mCallback != null) {
                mCallback.onVideoCompleted();
            }
        }

        @Override
        public void onDurationAvailable(long durationUs) {
            if (mCallback != null) {
                mCallback.onDurationAvailable(durationUs);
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
         * converted into a {@link TangoImageBuffer}.
         * <p>
         * Callbacks are executed in order of if it where a serial queue.
         * \param buffer Tango image buffer with the new frame.
         */
        void onFrameReady(TangoImageBuffer buffer);

        /**
         * Duration of the video received.
         *
         * @param duration duration of the video in microseconds.
         */
        void onDurationAvailable(long duration);

        /**
         * The video is finished playing.
         */
        void onVideoCompleted();
    }

    /**
     * Create a new TangoDatasetPlayer instance using a dataset folder.
     *
     * @param datasetFolder folder with a dataset {@code dataset.mp4} and {@code dataset.metadata} files.
     */
    public TangoDatasetPlayer(File datasetFolder) throws IOException {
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
        // The reader and decoder are built on the handler thread, so they are not ready when the
        // constructor returns.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    MediaFormat format = VideoDecoder.extractVideoFormat(mDatasetMp4File);
                    mImageReader = ImageReader.newInstance(format.getInteger(MediaFormat.KEY_WIDTH),
                            format.getInteger(MediaFormat.KEY_HEIGHT),
                            ImageFormat.YUV_420_888, MAX_NUM_IMAGES);
                    // A null handler means the listener runs on the looper of the thread that set
                    // it, here the player's handler thread.
                    mImageReader.setOnImageAvailableListener(TangoDatasetPlayer.this, null);
                    mVideoDecoder = new VideoDecoder(mDatasetMp4File, mVideoDecoderCallback, mImageReader.getSurface());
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

    @Override
    public void onImageAvailable(ImageReader imageReader) {
        // Only the newest image is taken, so older queued images are dropped and do not advance
        // the frame counter.
        Image img = imageReader.acquireLatestImage();

        synchronized (mSyncBlock){
            if(mCallback != null){
                TangoImageBuffer tangoImageBuffer = new TangoImageBuffer();
                // Copies the planes into one direct buffer, so the image can be closed after the
                // callback.
                tangoImageBuffer.data = TangoDatasetPlayerUtils.convertImageToSingleByteBuffer(img);
                tangoImageBuffer.frameNumber = mCurrentFrameNumber;
                if (mTimestamps != null && mTimestamps.size() > 0 &&
                        mCurrentFrameNumber < mTimestamps.size()) {
                    // The recorded timestamp is preferred; once frames outnumber the metadata
                    // entries, the image timestamp is used instead, which may use different units.
                    tangoImageBuffer.timestamp = mTimestamps.get(mCurrentFrameNumber);
                } else {
                    tangoImageBuffer.timestamp =img.getTimestamp();
                }
                tangoImageBuffer.width = mVideoDecoder.getWidth();
                tangoImageBuffer.height = mVideoDecoder.getHeight();
                // The stride is set equal to the width, which matches the packed layout built by
                // the conversion.
                tangoImageBuffer.stride = tangoImageBuffer.width;
                tangoImageBuffer.format = ImageFormat.NV21;
                mCallback.onFrameReady(tangoImageBuffer);
                mCurrentFrameNumber++;
                // The next decode is scheduled only after the client has taken this frame, pacing
                // decoding to consumption.
                advanceFrame();
            }
        }

        // The image is closed whether or not a callback is set, returning its slot to the reader.
        img.close();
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
            mHandler.removeCallbacksAndMessages(null);
            if(mImageReader != null){
                try {
                    // Any image still pending is drained before the reader is closed.
                    Image image = mImageReader.acquireLatestImage();
                    if(image != null) {
                        image.close();
                    }
                } finally {
                    mImageReader.close();
                    mImageReader = null;
                }
            }
            // The decoder is absent if the setup runnable has not run yet or failed to open the
            // video.
            if (mVideoDecoder != null) {
                mVideoDecoder.release();
            }
            mThread.quit();
            mThread = null;
            mHandler = null;
            mCallback = null;
            mHandler = null;
        }
    }
}
