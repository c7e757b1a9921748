package com.google.atap.tango.reconstruction;

import com.google.atap.tango.dataset.TangoDataset;
import com.google.atap.tango.mesh.TangoMesh;
import com.google.atap.tango.reconstruction.exceptions.TangoMeshProcessingException;
import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoPointCloudData;
import com.google.atap.tangoservice.TangoPoseData;
import com.google.atap.tangoservice.experimental.TangoFloorplanLevel;
import com.google.atap.tangoservice.experimental.TangoImageBuffer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

/**
 * Allows to create a high quality volumetric 3D model from Tango Point Cloud (XYZij), use this
 * 3D model to extract meshes, and update the model to fill holes, or to make it grow.
 *
 * <p>
 * This API is C-based, to keep it consistent and simple. This layer merely wraps around the
 * native C API to expose the functionality to Java.
 * </p>
 *
 * <p>Create an instance in non-blocking mode:
 * <pre>
 * {@code
 * Tango3dReconstructionConfig config = new Tango3dReconstructionConfig();
 * config.setNonBlockingMode(true);
 * Tango3dReconstruction tango3dReconstruction = new Tango3dReconstruction(config);
 * }
 * </pre>
 *
 * <p>Remember to release resources when you're done:
 * <pre>
 * {@code
 * tango3dReconstruction.release();
 * tango3dReconstruction = null;
 * }
 * </pre>
 */
public class Tango3dReconstruction {
    private static final String TAG = Tango3dReconstruction.class.getSimpleName();
    private static final int SIZE_OF_INT = (Integer.SIZE / Byte.SIZE);
    /**
     * One grid index is three ints, 12 bytes.
     */
    private static final int SIZE_OF_INDEX = 3 * SIZE_OF_INT; // Three ints per index.
    private static final int INDEX_BUFFER_SIZE = 1000; // Hopefully, big enough to not need resize.
    private static final int MAX_INDICES = 3 * INDEX_BUFFER_SIZE;

    static {
        // This is where the library is first loaded.
        // If for some reason this .so cannot be found, a java.lang.UnsatisfiedLinkError
        // will be thrown.
        System.loadLibrary("tango_java_3d_reconstruction_api");
    }

    /**
     * Callback for getting progress on post-reconstruction.
     *
     */
    public interface ProgressCallback {
        /**
         * Called to update the progress of post-process reconstruction.
         * @param progress Progress indicator.
         */
        public void onProgress(int progress);
    }

    /**
     * Holds a reference do a context.
     */
    private long mContextHandle = Long.MIN_VALUE;

    /**
     * Buffer to return updated indices.
     */
    private ByteBuffer mIndexBuffer = null;

    /**
     * Return value for operation success.
     */
    public static final int TANGO_3DR_SUCCESS = 0;

    /**
     * Return value for NULL pointer.
     */
    public static final int TANGO_3DR_INVALID = -1;

    /**
     * Return value for not enough buffer space.
     */
    public static final int TANGO_3DR_INSUFFICIENT_SPACE = -2;

    /**
     * Return value for any error.
     */
    public static final int TANGO_3DR_ERROR = -3;

    /**
     * Constructs a Tango3dReconstruction object.
     *
     * @param config Configuration for the reconstruction context.
     */
    public Tango3dReconstruction(Tango3dReconstructionConfig config) {
        // 12 bytes times 1000 gives a 12000-byte buffer, room for 3000 ints.
        int maxIndices = SIZE_OF_INDEX * INDEX_BUFFER_SIZE;
        // Native code fills the buffer in little-endian order, and asIntBuffer inherits this order
        // when reading back.
        mIndexBuffer = ByteBuffer.allocateDirect(maxIndices).order(ByteOrder.LITTLE_ENDIAN);
        // A handle equal to Long.MIN_VALUE marks "no context"; assertValidContext checks for that
        // value.
        mContextHandle = createContext(config.getNativeHandle());
        assertValidContext();
    }

    /**
     * Allows to explicitly release the native handle.
     */
    public void release() {
        // Guarded so a second release, or the one from finalize, does not destroy the native
        // context twice.
        if (mContextHandle > Long.MIN_VALUE) {
            TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                    destroyContext(mContextHandle));
            // Reset only after destroyContext succeeds; if it throws, the handle stays set and a
            // later release will try again.
            mContextHandle = Long.MIN_VALUE;
        }
    }

    /**
     * Removes all data from this 3D model.
     */
    public void clear() {
        assertValidContext();
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                clear(mContextHandle));
    }

    /**
     * Sets the color camera intrinsic calibration. It can be loaded from the
     * TangoCameraIntrinsic API for example. This needs to be done once before starting the
     * reconstruction. Only needed if not in non-blocking mode.
     *
     * @param intrinsics Color camera calibration data.
     */
    public void setColorCameraCalibration(TangoCameraIntrinsics intrinsics) {
        assertValidContext();
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                setColorCalibration(mContextHandle, intrinsics));
    }

    /**
     * Sets the depth camera intrinsic calibration. It can be loaded from the
     * TangoCameraIntrinsic API for example. This needs to be done once before starting the
     * reconstruction. Only needed if not in non-blocking mode.
     *
     * @param intrinsics Depth camera calibration data.
     */
    public void setDepthCameraCalibration(TangoCameraIntrinsics intrinsics) {
        assertValidContext();
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                setDepthCalibration(mContextHandle, intrinsics));
    }

    /**
     * Feeds the reconstruction with a Point Cloud, and returns meshes that have been updated.
     * Only needed if not in non-blocking mode.
     *
     * @param cloud Point cloud to feed.
     * @param cloudPose Informs where and when the point cloud was gathered in space.
     * @return List of indices from the volumetric grid with updated data.
     */
    public List<int[]> update(TangoPointCloudData cloud, TangoPoseData cloudPose) {
        assertValidContext();
        return update(cloud, cloudPose, null, null);
    }

    /**
     * Updates the grid with RGB data. Only needed if not in non-blocking mode.
     *
     * @param cloud Point cloud to feed.
     * @param cloudPose Informs where and when the point cloud was gathered in space.
     * @param image Color camera image to feed.
     * @param imagePose Informs where and when the color image was gathered in space.
     * @return List of indices from the volumetric grid with updated data.
     */
    public List<int[]> update(TangoPointCloudData cloud, TangoPoseData cloudPose,
                              TangoImageBuffer image, TangoPoseData imagePose) {
        assertValidContext();
        ((Buffer) mIndexBuffer).position(0);
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                update(mContextHandle, cloud, cloudPose, image, imagePose, mIndexBuffer, MAX_INDICES));
        ((Buffer) mIndexBuffer).position(0);

        IntBuffer intBuffer = mIndexBuffer.asIntBuffer();

        // The first int is the count of values that follow, not of indices; three values make up
        // one grid index, so the list holds count / 3 entries.
        int numberOfWrittenValues = intBuffer.get(0);
        List<int[]> updatedIndices = new ArrayList<int[]>(numberOfWrittenValues / 3);

        // Reading starts at offset 1 to skip the count; the count is assumed to be a multiple of 3
        // and within the buffer.
        for (int i = 1; i < numberOfWrittenValues + 1; i += 3) {
            int index[] = {intBuffer.get(i), intBuffer.get(i + 1), intBuffer.get(i + 2)};
            updatedIndices.add(index);
        }

        return updatedIndices;
    }

    /**
     * Returns a list of indices of active and updated meshes. Useful to know what needs to be
     * updated in real-time. Only needed if not in non-blocking mode.
     *
     * @return List of indices.
     */
    public List<int[]> getActiveIndices() {
        assertValidContext();
        ((Buffer) mIndexBuffer).position(0);
        // Unlike update, no capacity is passed here, so the native side must keep within the
        // 1000-index buffer by itself.
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                getActiveIndices(mContextHandle, mIndexBuffer));
        ((Buffer) mIndexBuffer).position(0);

        IntBuffer intBuffer = mIndexBuffer.asIntBuffer();

        int numberOfWrittenValues = intBuffer.get(0);
        List<int[]> updatedIndices = new ArrayList<int[]>(numberOfWrittenValues / 3);

        for (int i = 1; i < numberOfWrittenValues + 1; i += 3) {
            int index[] = {intBuffer.get(i), intBuffer.get(i + 1), intBuffer.get(i + 2)};
            updatedIndices.add(index);
        }
        return updatedIndices;
    }

    /**
     * Extracts a post-processed mesh at the specified volumetric grid coordinates.
     * Only needed if not in non-blocking mode.
     *
     * @param gridIndex Indices to extract.
     * @return TangoMesh.
     */
    public TangoMesh extractMeshSegment(int[] gridIndex) {
        assertValidContext();
        TangoMesh mesh = new TangoMesh();
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                extractMeshSegment(mContextHandle, gridIndex, mesh));
        buildMesh(mesh);
        // The grid coordinates are copied into the mesh so callers can tell which cell it came
        // from; gridIndex needs at least three entries.
        mesh.index[0] = gridIndex[0];
        mesh.index[1] = gridIndex[1];
        mesh.index[2] = gridIndex[2];
        return mesh;
    }

    /**
     * Extracts a post-processed mesh at the specified volumetric grid coordinates.
     * Only needed if not in non-blocking mode.
     *
     * @param gridIndices Indices to extract.
     * @return TangoMesh.
     */
    public TangoMesh extractMesh(List<int[]> gridIndices) {
        assertValidContext();
        TangoMesh mesh = new TangoMesh();
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                extractMesh(mContextHandle, gridIndices.toArray(), mesh));
        buildMesh(mesh);
        return mesh;
    }

    /**
     * Extract a post-processed mesh of the entire reconstruction. Only needed if not in
     * non-blocking mode.
     */
    public TangoMesh extractFullMesh() {
        assertValidContext();
        TangoMesh mesh = new TangoMesh();
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                extractFullMesh(mContextHandle, mesh));
        buildMesh(mesh);
        return mesh;
    }

    private void buildMesh(TangoMesh tangoMesh) {
        if (tangoMesh.verticesByteBuffer != null) {
            // Native buffers arrive in native byte order; set it before asFloatBuffer or
            // asIntBuffer, which fix the order when they are created.
            tangoMesh.verticesByteBuffer.order(ByteOrder.nativeOrder());
            tangoMesh.vertices = tangoMesh.verticesByteBuffer.asFloatBuffer();
        }
        if (tangoMesh.normalsByteBuffer != null) {
            tangoMesh.normalsByteBuffer.order(ByteOrder.nativeOrder());
            tangoMesh.normals = tangoMesh.normalsByteBuffer.asFloatBuffer();
        }
        if (tangoMesh.texCoordsByteBuffer != null) {
            tangoMesh.texCoordsByteBuffer.order(ByteOrder.nativeOrder());
            tangoMesh.texCoords = tangoMesh.texCoordsByteBuffer.asFloatBuffer();
        }
        if (tangoMesh.facesByteBuffer != null) {
            tangoMesh.facesByteBuffer.order(ByteOrder.nativeOrder());
            tangoMesh.faces = tangoMesh.facesByteBuffer.asIntBuffer();
        }
    }

    private void assertValidContext() {
        // Relies on junit's Assert, which throws AssertionFailedError; Java assertions being off
        // has no effect here.
        Assert.assertTrue(TAG + " is invalid or was already released", mContextHandle > Long.MIN_VALUE);
    }

    /**
     * Feeds the reconstruction with a Point Cloud, and returns meshes that have been updated.
     * Only useful when operating in floorplan mode. Only needed if not in non-blocking mode.
     *
     * @param cloud Point cloud to feed.
     * @param cloudPose Informs where and when the point cloud was gathered in space.
     * @return List of indices from the volumetric grid with updated data.
     */
    public List<int[]> updateFloorplan(TangoPointCloudData cloud, TangoPoseData cloudPose) {
        assertValidContext();
        // The position is not reset before this call, unlike update and getActiveIndices, so it
        // uses whatever position the buffer was left at.
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                updateFloorplan(mContextHandle, cloud, cloudPose, mIndexBuffer, MAX_INDICES));
        ((Buffer) mIndexBuffer).position(0);

        IntBuffer intBuffer = mIndexBuffer.asIntBuffer();

        int numberOfWrittenValues = intBuffer.get(0);
        // Floorplan cells are two-dimensional, so values come in pairs, and the list holds count /
        // 2 entries.
        List<int[]> updatedIndices = new ArrayList<int[]>(numberOfWrittenValues / 2);

        for (int i = 1; i < numberOfWrittenValues + 1; i += 2) {
            int index[] = {intBuffer.get(i), intBuffer.get(i + 1)};
            updatedIndices.add(index);
        }

        return updatedIndices;
    }

    /**
     * Extracts the entire floorplan in a polygon format. Only useful when operating in
     * floorplan mode. Only needed if not in non-blocking mode.
     *
     * @return Floorplan.
     */
    public List<TangoPolygon> extractFloorplan() {
        assertValidContext();
        List<TangoPolygon> tangoPolygons = new ArrayList<TangoPolygon>();
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                extractFullFloorplan(mContextHandle, tangoPolygons));
        return tangoPolygons;
    }

    /**
     * Extracts a floorplan segment. Only useful when operating in floorplan mode. Only needed
     * if not in non-blocking mode.
     *
     * @param cellIndex2d Indices to extract.
     * @return Floorplan segment.
     */
    public List<TangoPolygon> extractFloorplanSegment(int[] cellIndex2d) {
        assertValidContext();
        List<TangoPolygon> tangoPolygons = new ArrayList<TangoPolygon>();
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                extractFloorplanSegment(mContextHandle, cellIndex2d, tangoPolygons));
        return tangoPolygons;
    }

    /**
     * Returns the estimated floorplan levels currently available. Its format is a list of levels
     * altitudes, sorted by increasing altitude. Only useful when operating in floorplan mode.
     * Only needed if not in non-blocking mode.
     *
     * @return Altitude of detected levels in the building.
     */
    public List<TangoFloorplanLevel> extractFloorplanLevels() {
        assertValidContext();
        List<TangoFloorplanLevel> floorplanLevels = new ArrayList<TangoFloorplanLevel>();
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                extractFloorplanLevels(mContextHandle, floorplanLevels));
        return floorplanLevels;
    }

    /**
     * Tells the estimator which level to use for the current scanning. Only useful when operating in
     * floorplan mode. Only needed if not in non-blocking mode.
     *
     * @param level Parameters for current level.
     */
    public void selectFloorplanLevel(TangoFloorplanLevel level) {
        assertValidContext();
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                selectFloorplanLevel(mContextHandle, level));
    }

    /**
     * Resets the floorplan level estimation algorithm. Any data accumulated so far will be lost.
     * Only useful when operating in floorplan mode. Only needed if not in non-blocking mode.
     */
    public void resetFloorplanLevelsEstimator() {
        assertValidContext();
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                resetFloorplanLevelsEstimator(mContextHandle));
    }

    /**
     * Update the map from a previously-recorded point cloud and camera image dataset and the
     * per-frame associated pose trajectory.
     * Must be called on a thread other than the UI thread otherwise it could freeze the device.
     * Only needed if not in non-blocking mode.
     *
     * @param dataset Camera images and point clouds recorded as binary files.
     * @param trajectory Pose, at depth cloud timestamp, of the intrinsic sensor.
     * @param callback Hook to get progress updates.
     */
    public void updateFromTrajectoryAndDataset(TangoDataset dataset, Tango3dReconstructionTrajectory trajectory, ProgressCallback callback) {
        assertValidContext();
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                updateFromTrajectoryAndDataset(mContextHandle, dataset.getDatasetPath(), trajectory, callback));
    }

    @Override
    public void finalize() throws Throwable {
        // Releases the native context if the caller never did; an error while destroying it
        // propagates out of finalize.
        release();
        super.finalize();
    }

    private static native long createContext(long pointerConfig);

    private static native int setColorCalibration(long pointerContext, TangoCameraIntrinsics intrinsics);

    private static native int setDepthCalibration(long pointerContext, TangoCameraIntrinsics intrinsics);

    private static native int update(long pointerContext, TangoPointCloudData cloud,
                                     TangoPoseData cloudPose, TangoImageBuffer image,
                                     TangoPoseData texturePose, ByteBuffer indexBuffer, int indexBufferSize);

    private static native int getActiveIndices(long pointerContext, ByteBuffer indexBuffer);

    private static native int extractMeshSegment(long pointerContext, int[] indices, TangoMesh tangoMesh);

    private static native int extractMesh(long pointerContext, Object[] indices, TangoMesh tangoMesh);

    private static native int extractFullMesh(long pointerContext, TangoMesh tangoMesh);

    private static native int destroyContext(long pointerContext);

    private static native int clear(long pointerContext);

    private static native int updateFloorplan(long pointerContext, TangoPointCloudData cloud,
                                              TangoPoseData cloudPose, ByteBuffer indexBuffer, int indexBufferSize);

    private static native int extractFullFloorplan(long pointerContext, List<TangoPolygon> tangoPolygons);

    private static native int extractFloorplanSegment(long pointerContext, int[] indices, List<TangoPolygon> tangoPolygons);

    private static native int extractFloorplanLevels(long pointerContext, List<TangoFloorplanLevel> tangoPlanes);

    private static native int selectFloorplanLevel(long pointerContext, TangoFloorplanLevel levelParms);

    private static native int resetFloorplanLevelsEstimator(long pointerContext);

    private static native int updateFromTrajectoryAndDataset(long pointerContext, String datasetFolder, Tango3dReconstructionTrajectory trajectory, ProgressCallback callback);
}
