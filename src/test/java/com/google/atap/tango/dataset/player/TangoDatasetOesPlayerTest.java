/*
 * Builds a recorded dataset and plays it through TangoDatasetOesPlayer using Robolectric's
 * MediaExtractor and MediaCodec shadows. The dataset is a metadata file holding intrinsics, an
 * extrinsics pose and one nanosecond timestamp per frame, plus a registered AVC track of three
 * samples. FrameRenderer copies each non-empty sample to the output and posts a SurfaceTexture
 * frame event, which is what drives the player's onFrameReady callback. The test waits on a latch
 * for onVideoCompleted, stops the player, then checks that frames arrived in order with timestamps
 * in seconds and that the extrinsic translation was parsed.
 */
package com.google.atap.tango.dataset.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class TangoDatasetOesPlayerTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void reportsTheRecordedFramesInOrder() throws Exception {
        // The temporary folder's root serves as the dataset directory itself, so dataset.metadata
        // and dataset.mp4 sit directly in it.
        File dataset = folder.getRoot();
        // Intrinsics, extrinsics pose, then one timestamp in nanoseconds per frame.
        Files.write(new File(dataset, "dataset.metadata").toPath(), Arrays.asList(
                "0;0;0;0;0;480;640;1;0;320;240;500;500",
                "0.1;0.2;0.3;0;0;0;1;1;4;1;1;0.5;0.25",
                "1000000000", "1500000000", "2000000000"));
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480);
        // MediaFormat durations are in microseconds; the player's onDurationAvailable callback is
        // ignored by this test.
        format.setLong(MediaFormat.KEY_DURATION, 1000000);
        // Three samples of four bytes, one per four-byte input buffer of the decoder.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(
                new File(dataset, "dataset.mp4").getAbsolutePath()), format, new byte[12]);
        // Input and output buffers of four bytes each match the four-byte samples, so each sample
        // fills exactly one input buffer.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(4, 4, new FrameRenderer()));

        // A thread-safe list collects the timestamps, since the callback can run on a thread other
        // than the test's.
        List<Double> timestamps = new CopyOnWriteArrayList<>();
        CountDownLatch completed = new CountDownLatch(1);
        TangoDatasetOesPlayer player = new TangoDatasetOesPlayer(dataset);
        player.setCallback(new TangoDatasetOesPlayer.Callback() {
            @Override
            public void onFrameReady(double timestamp, int externalOesId) {
                timestamps.add(timestamp);
            }

            @Override
            public void onDurationAvailable(long duration, double firstTimestamp) {
            }

            @Override
            public void onVideoCompleted() {
                completed.countDown();
            }
        });
        player.start();
        // The wait is bounded, so if completion never comes the assertion fails after ten seconds
        // instead of hanging the run.
        assertTrue(completed.await(10, TimeUnit.SECONDS));
        player.stop();

        // Each nanosecond timestamp is divided down to seconds: 1000000000 gives 1.0, 1500000000
        // gives 1.5 and 2000000000 gives 2.0, all exact doubles.
        assertEquals(Arrays.asList(1.0, 1.5, 2.0), timestamps);
        // The third field of the second metadata line, 0.3, is expected as the translation's z
        // component.
        assertEquals(0.3, player.getExtrinsics().translation[2], 0);
    }

    /** The device's decoder: every sample it decodes becomes a frame of its output surface. */
    private static class FrameRenderer implements ShadowMediaCodec.CodecConfig.Codec {
        /**
         * Captured when the codec is configured, because process runs later and needs it to signal
         * frames.
         */
        private SurfaceTexture mSurfaceTexture;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            // The shadow Surface exposes the SurfaceTexture that the player's Surface was built
            // on.
            mSurfaceTexture = Shadows.shadowOf(surface).getSurfaceTexture();
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            // An empty input buffer produces no output and no frame event, so only the three real
            // samples count as frames.
            if (in.hasRemaining()) {
                out.put(in);
                // Calls SurfaceTexture's private native-callback entry point by reflection,
                // raising its frame-available event as a hardware decoder would after rendering a
                // frame.
                ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                        ClassParameter.from(WeakReference.class, new WeakReference<>(mSurfaceTexture)));
            }
        }
    }
}
