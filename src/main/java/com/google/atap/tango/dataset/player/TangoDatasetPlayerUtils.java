package com.google.atap.tango.dataset.player;

import android.graphics.ImageFormat;
import android.media.Image;

import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoPoseData;

import java.nio.ByteBuffer;

import junit.framework.Assert;

/**
 * Utilities to parse a dataset metadata into Tango API classes and convert
 * images from an API class to single byte NV21 format.
 */
class TangoDatasetPlayerUtils {
    static {
        // The native merge routine lives in this library; loading fails the class if it is absent.
        System.loadLibrary("tango_java_dataset_api");
    }

    /**
     * Convert a three plane YUV image into a single direct byte buffer to be used
     * as input for TangoDataset API and Atap Processing API.
     */
    public static ByteBuffer convertImageToSingleByteBuffer(Image image) {
        // The size is the Y capacity plus the U capacity plus one spare byte, so a 640x480 frame
        // with a 307200-byte Y plane and a 153599-byte U plane gives 460800.
        ByteBuffer newBuffer = ByteBuffer.allocateDirect(image.getPlanes()[0].getBuffer().capacity() +
                image.getPlanes()[1].getBuffer().capacity() + 1);
        // The format is checked only after allocation, so a wrong format still allocates the
        // buffer first.
        Assert.assertEquals(ImageFormat.YUV_420_888, image.getFormat());

        // Get the Y plane and save it into an output image array.
        newBuffer.put(image.getPlanes()[0].getBuffer());

        // Put the V plane into the output image array.
        newBuffer.put(image.getPlanes()[2].getBuffer());

        // Merge the V and U plane.
        ByteBuffer uPlaneBuffer = image.getPlanes()[1].getBuffer();
        // The merge starts one byte past the Y region, for example 640 * 480 + 1 = 307201, so U
        // bytes fill the slots after each V byte.
        int offset = (image.getWidth() * image.getHeight()) + 1;
        nativeMergeBuffer(uPlaneBuffer,
                uPlaneBuffer.capacity(), newBuffer, offset);

        return newBuffer;
    }

    /**
     * Parse a single TangoCameraIntrinsics string.
     */
    public static TangoCameraIntrinsics parseIntrinsics(String line) {
        TangoCameraIntrinsics intrinsics = new TangoCameraIntrinsics();
        // The line must not be null; a metadata file that ends early makes split throw.
        String[] tokens = line.split(";");

        // Expected fields in order: distortion[5], height, width,
        // calibrationType, cameraId, cx, cy, fx, fy.
        Assert.assertTrue("The metadata of the dataset is not in the expected format",
                tokens.length >= 12);

        intrinsics.distortion = new double[5];

        for (int i = 0; i < 5; i++) {
            intrinsics.distortion[i] = Double.valueOf(tokens[i]);
        }

        intrinsics.height = Integer.valueOf(tokens[5]);
        intrinsics.width = Integer.valueOf(tokens[6]);
        intrinsics.calibrationType = Integer.valueOf(tokens[7]);
        intrinsics.cameraId = Integer.valueOf(tokens[8]);
        intrinsics.cx = Double.valueOf(tokens[9]);
        intrinsics.cy = Double.valueOf(tokens[10]);
        intrinsics.fx = Double.valueOf(tokens[11]);
        intrinsics.fy = Double.valueOf(tokens[12]);

        return intrinsics;
    }

    /**
     * Parse a single line string containing the extrinsics data.
     */
    public static TangoPoseData parseExtrinsics(String line) {
        TangoPoseData extrinsics = new TangoPoseData();
        String[] tokens = line.split(";");

        // Expected fields in order: translation[3], rotation[4], baseFrame,
        // targetFrame, statusCode, confidence, timestamp, accuracy.
        Assert.assertTrue("The metadata of the dataset is not in the expected format",
                tokens.length >= 12);

        // The translation and rotation arrays are assumed to be allocated by the TangoPoseData
        // constructor.
        extrinsics.translation[0] = Double.valueOf(tokens[0]);
        extrinsics.translation[1] = Double.valueOf(tokens[1]);
        extrinsics.translation[2] = Double.valueOf(tokens[2]);

        extrinsics.rotation[0] = Double.valueOf(tokens[3]);
        extrinsics.rotation[1] = Double.valueOf(tokens[4]);
        extrinsics.rotation[2] = Double.valueOf(tokens[5]);
        extrinsics.rotation[3] = Double.valueOf(tokens[6]);

        extrinsics.baseFrame = Integer.valueOf(tokens[7]);
        extrinsics.targetFrame = Integer.valueOf(tokens[8]);

        extrinsics.statusCode = Integer.valueOf(tokens[9]);
        extrinsics.confidence = Integer.valueOf(tokens[10]);
        extrinsics.timestamp = Double.valueOf(tokens[11]);
        extrinsics.accuracy = Float.valueOf(tokens[12]);

        return extrinsics;
    }

    // Native method to merge interleaved UV.
    private static native int nativeMergeBuffer(ByteBuffer uPlane, int uCapacity,
                                                ByteBuffer directBuffer, int offset);

}
