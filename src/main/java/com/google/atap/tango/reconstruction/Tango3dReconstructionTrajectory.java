package com.google.atap.tango.reconstruction;

import com.google.atap.tango.reconstruction.exceptions.TangoMeshProcessingException;
import com.google.atap.tangoservice.TangoPoseData;

import java.io.File;
import java.io.FileNotFoundException;

import junit.framework.Assert;

/**
 * Trajectory for playing back a 3D Reconstruction capture session.
 */
public class Tango3dReconstructionTrajectory {
    private static final String TAG = Tango3dReconstructionTrajectory.class.getSimpleName();
    /**
     * Long.MIN_VALUE marks "no native object"; every native call is guarded by a check that the
     * handle is above it.
     */
    private long mNativeHandle = Long.MIN_VALUE;

    static {
        System.loadLibrary("tango_java_3d_reconstruction_api");
    }

    /**
     * Create a new Tango3dReconstructionTrajectory from a Tango3dReconstructionAreaDescription
     * instance.
     *
     * @param areaDescription Tango3dReconstructionAreaDescription of the playback session.
     * @return the new Tango3dReconstructionTrajectory.
     */
    public static Tango3dReconstructionTrajectory createFromAreaDescription(
            Tango3dReconstructionAreaDescription areaDescription) {
        Tango3dReconstructionTrajectory trajectory = new Tango3dReconstructionTrajectory();
        // The native call fills in the handle of the fresh instance; a nonzero code other than -2
        // throws before the trajectory is returned.
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                createFromAreaDescription(areaDescription, trajectory));
        return trajectory;
    }

    public static Tango3dReconstructionTrajectory loadFromAdf(File adfFile)
            throws FileNotFoundException {
        Tango3dReconstructionAreaDescription areaDescription =
                Tango3dReconstructionAreaDescription.loadFromAdf(adfFile);
        return createFromAreaDescription(areaDescription);
    }

    /**
     * Returns the pose of the trajectory at the given timestamp.
     *
     * @param timestamp The timestamp as given by a callback.
     * @return TangoPoseData at the timestamp; its status code is 2 when the native query fails.
     */
    public TangoPoseData getPoseAtTime(double timestamp) {
        // Fails once release() has reset the handle, so a released trajectory is never passed to
        // native code.
        Assert.assertTrue(TAG + " is invalid or was already released", mNativeHandle > Long.MIN_VALUE);
        TangoPoseData pose = new TangoPoseData();
        int resultCode = getPoseAtTime(mNativeHandle, timestamp, pose);
        // The timestamp and frames are set here whatever the native result, so a failed query
        // still returns a pose stamped with the requested time.
        pose.timestamp = timestamp;
        pose.baseFrame = 1;
        pose.targetFrame = TangoPoseData.COORDINATE_FRAME_DEVICE;
        // Any nonzero native result gives an invalid pose; only a zero result gives a valid one.
        pose.statusCode = resultCode != 0 ? TangoPoseData.POSE_INVALID : TangoPoseData.POSE_VALID;
        return pose;
    }

    /**
     * Release native resources.
     */
    public void release() {
        // Makes release idempotent: a second call, or the finalizer after an explicit release,
        // does nothing.
        if (mNativeHandle > Long.MIN_VALUE) {
            destroy(mNativeHandle);
            mNativeHandle = Long.MIN_VALUE;
        }
    }

    /**
     * Release resources when it has been garbage collected.
     */
    @Override
    public void finalize() throws Throwable {
        // Releases native memory if the caller never called release().
        release();
        super.finalize();
    }

    private static native int createFromAreaDescription(
            Tango3dReconstructionAreaDescription areaDescription, Tango3dReconstructionTrajectory trajectory);

    private static native int destroy(long trajectory);

    private static native int getPoseAtTime(long trajectory, double timestamp, TangoPoseData pose);
}
