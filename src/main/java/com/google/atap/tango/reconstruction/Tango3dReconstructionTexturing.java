package com.google.atap.tango.reconstruction;

import android.opengl.GLES11Ext;
import android.text.TextUtils;

import com.google.atap.tango.dataset.TangoDataset;
import com.google.atap.tango.dataset.exceptions.TangoDatasetNotFoundException;
import com.google.atap.tango.mesh.TangoMesh;
import com.google.atap.tango.reconstruction.exceptions.TangoMeshProcessingException;
import com.google.atap.tango.reconstruction.exceptions.TangoMeshProcessingInvalidException;
import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoPoseData;
import com.google.atap.tangoservice.experimental.TangoImageBuffer;

import java.nio.ByteOrder;
import java.util.regex.Pattern;

import junit.framework.Assert;

/**
 * The Tango3dReconstructionTexturing class is used to texture a mesh with the
 * {@link #updateTexture(com.google.atap.tangoservice.TangoPoseData, com.google.atap.tangoservice.experimental.TangoImageBuffer)}
 * or {@link #updateTextureGl(int, com.google.atap.tangoservice.TangoPoseData)} methods, or from
 * a dataset with the
 * {@link #textureMeshFromDataset(Tango3dReconstructionConfig, Tango3dReconstructionTrajectory, TangoDataset, TangoMesh, ProgressCallback)}
 * method.
 *
 * The color camera intrinsics have to be set with the {@code setColorCalibration} method before
 * calling {@code updateTexture} or {@code updateTextureGl(int, TangoPoseData)}.
 */
public class Tango3dReconstructionTexturing {
  /**
   * Java wrapper around a native texturing context; mContextHandle holds Long.MIN_VALUE whenever
   * no context is attached.
   */
  private static final String TAG = Tango3dReconstructionTexturing.class.getSimpleName();
  private long mContextHandle = Long.MIN_VALUE;
  /**
   * Becomes true before the native call, so it stays true even if that call reports an error.
   */
  private boolean mColorCalibrationSet = false;

  /**
   * The ProgressCallback interface is used by the user to be updated during
   * {@code textureMeshFromDataset}.
   */
  public interface ProgressCallback {
    void onProgress(int progress);
  }

  /**
   * Creates a texturing context with the given configuration for the given mesh.
   *
   * Make sure to call the
   * {@link #setColorCalibration(com.google.atap.tangoservice.TangoCameraIntrinsics)} method before
   * texturing.
   *
   * @param config Texture configuration used by this texturing context.
   * @param mesh The {@link TangoMesh} to texture.
   */
  public Tango3dReconstructionTexturing(Tango3dReconstructionConfig config, TangoMesh mesh) {
    // The config handle is read here and must still be valid at this point.
    mContextHandle = createTexturingContext(config.getNativeHandle(), mesh);
    assertValidContext();
  }

  static {
    System.loadLibrary("tango_java_3d_reconstruction_api");
  }

  /**
   * Sets the intrinsics to apply the uv coordinates on the images. Make sure that these intrinsics
   * are the color camera intrinsics.
   * @throws junit.framework.AssertionFailedError
   *    if the intrinsics are not from the color camera.
   */
  public void setColorCalibration(TangoCameraIntrinsics intrinsics) {
    assertValidContext();
    // Only color camera intrinsics are accepted; any other cameraId fails the assertion before the
    // native call.
    Assert.assertEquals(
        "The calibration parameters should be from the color camera",
        TangoCameraIntrinsics.TANGO_CAMERA_COLOR,
        intrinsics.cameraId);
    mColorCalibrationSet = true;
    TangoMeshProcessingException
        .throwTangoExceptionIfNeeded(setColorCalibration(mContextHandle, intrinsics));
  }

  private void assertCalibrationSet() {
    if (!mColorCalibrationSet) {
      throw new RuntimeException(
          "setColorCalibration needs to be called first.");
    }
  }

  /**
   * Updates the texture with the provided poses and image buffers.
   * @throws RuntimeException if no calibration has been set yet.
   */
  public void updateTexture(TangoPoseData pose, TangoImageBuffer image) {
    assertValidContext();
    assertCalibrationSet();
    TangoMeshProcessingException.throwTangoExceptionIfNeeded(
        updateTexture(mContextHandle, pose, image));
  }

  /**
   * Renders the color frame from the given pose onto the already created texture,
   * {@code textureId}, using the {@link GLES11Ext#GL_TEXTURE_EXTERNAL_OES} texture target.
   *
   * @throws RuntimeException if no calibration has been set yet.
   */
  public void updateTextureGl(int textureId, TangoPoseData pose) {
    assertValidContext();
    assertCalibrationSet();
    // The two-argument form requires calibration; the three-argument overload below does not check
    // it.
    updateTextureGl(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId, pose);
  }

  /**
   * Alternate version for {@link #updateTextureGl(int, TangoPoseData)} to allow the client to use
   * other texture types, not just {@link GLES11Ext#GL_TEXTURE_EXTERNAL_OES}.
   * @param textureTarget Which type of gl texture to use.
   * @param textureId The integer id of the texture to write the camera pixels to.
   * @param pose The {@link TangoPoseData} to use for texturing.
   */
  public void updateTextureGl(int textureTarget, int textureId, TangoPoseData pose) {
    assertValidContext();
    TangoMeshProcessingException.throwTangoExceptionIfNeeded(
        updateTextureGl(mContextHandle, textureTarget, textureId, pose));
  }

  /**
   * Returns the textured version of the mesh.
   * @throws com.google.atap.tango.reconstruction.exceptions.TangoMeshProcessingException
   *    if the native texturing context reports an error.
   */
  public TangoMesh getTexturedMesh() {
    assertValidContext();
    TangoMesh textureMesh = new TangoMesh();
    TangoMeshProcessingException.throwTangoExceptionIfNeeded(
        getTexturedMesh(mContextHandle, textureMesh));
    // Natively filled byte buffers need native byte order before typed float or int views are
    // taken.
    buildMesh(textureMesh);
    return textureMesh;
  }

  private void assertValidContext() {
    Assert.assertTrue(TAG + " is invalid or was already released",
        mContextHandle > Long.MIN_VALUE);
  }

  private void buildMesh(TangoMesh mesh) {
    if (mesh.verticesByteBuffer != null) {
      // The typed view takes the byte order at creation time, so order() must be set first.
      mesh.verticesByteBuffer.order(ByteOrder.nativeOrder());
      mesh.vertices = mesh.verticesByteBuffer.asFloatBuffer();
    }
    if (mesh.normalsByteBuffer != null) {
      mesh.normalsByteBuffer.order(ByteOrder.nativeOrder());
      mesh.normals = mesh.normalsByteBuffer.asFloatBuffer();
    }
    if (mesh.texCoordsByteBuffer != null) {
      mesh.texCoordsByteBuffer.order(ByteOrder.nativeOrder());
      mesh.texCoords = mesh.texCoordsByteBuffer.asFloatBuffer();
    }
    if (mesh.facesByteBuffer != null) {
      mesh.facesByteBuffer.order(ByteOrder.nativeOrder());
      mesh.faces = mesh.facesByteBuffer.asIntBuffer();
    }
  }

  /**
   * Textures a mesh using the given trajectory and the images of the given dataset.
   * This is an alternative to the {@link #updateTexture(com.google.atap.tangoservice.TangoPoseData,
   * com.google.atap.tangoservice.experimental.TangoImageBuffer)} method.
   *
   * @param config Texturing configuration.
   * @param trajectory The trajectory used for texturing.
   * @param dataset Where the images are loaded from.
   * @param mesh The {@link TangoMesh} to texture.
   * @throws TangoDatasetNotFoundException
   *    if the dataset is missing or has no UUID or base directory.
   * @throws TangoMeshProcessingInvalidException if the dataset UUID is not a valid UUID.
   */
  public TangoMesh textureMeshFromDataset(Tango3dReconstructionConfig config,
      Tango3dReconstructionTrajectory trajectory, TangoDataset dataset, TangoMesh mesh,
      ProgressCallback progressCallback) {
    // These checks run before the UUID pattern test, so a null dataset gets
    // TangoDatasetNotFoundException, not a NullPointerException.
    if(dataset == null || TextUtils.isEmpty(dataset.getUUID()) ||
        TextUtils.isEmpty(dataset.getBaseDirectory())) {
      throw new TangoDatasetNotFoundException();
    }
    // Requires the 8-4-4-4-12 hex form, in either case, with nothing before or after it.
    boolean result = Pattern
        .matches("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}",
            dataset.getUUID());
    if (!result) {
      throw new TangoMeshProcessingInvalidException();
    }
    Assert.assertNotNull(config);
    Assert.assertNotNull(trajectory);
    Assert.assertNotNull(mesh);
    // Uses the config passed in, not the context created in the constructor, so this works without
    // setColorCalibration.
    long configHandle = config.getNativeHandle();
    TangoMesh meshOut = new TangoMesh();
    TangoMeshProcessingException
        .throwTangoExceptionIfNeeded(textureMeshFromDataset(
            configHandle, trajectory, dataset.getDatasetPath(),
            mesh, meshOut, progressCallback));
    buildMesh(meshOut);
    return meshOut;
  }

  /**
   * Frees the resources that may have been allocated for this object.
   * This must be called once the texturing process results have been retrieved.
   */
  public void release() {
    if (mContextHandle > Long.MIN_VALUE) {
      // A nonzero status throws before the handle is cleared, so a later release() or finalize()
      // tries destroying it again.
      TangoMeshProcessingException.throwTangoExceptionIfNeeded(
          destroyTexturingContext(mContextHandle));
      mContextHandle = Long.MIN_VALUE;
    }
  }

  /**
   * Frees the resources that may have been allocated for this object.
   */
  @Override
  public void finalize() throws Throwable {
    release();
    super.finalize();
  }

  // Native methods
  private static native long createTexturingContext(
      long configHandle, TangoMesh mesh);
  private static native int destroyTexturingContext(long contextHandle);
  private static native int setColorCalibration(long contextHandle,
      TangoCameraIntrinsics intrinsics);
  private static native int updateTexture(long contextHandle, TangoPoseData pose,
      TangoImageBuffer imageBuffer);
  private static native int updateTextureGl(long contextHandle, int textureTarget, int textureId,
      TangoPoseData pose);
  private static native int textureMeshFromDataset(long configHandle,
      Tango3dReconstructionTrajectory trajectory, String datasetPath,
      TangoMesh meshIn, TangoMesh meshOut, ProgressCallback progressCallback);

  private static native int getTexturedMesh(long contextHandle, TangoMesh meshOut);
}
