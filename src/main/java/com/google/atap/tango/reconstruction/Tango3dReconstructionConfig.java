package com.google.atap.tango.reconstruction;

import com.google.atap.tango.reconstruction.exceptions.TangoMeshProcessingException;

import junit.framework.Assert;

/**
 * Java wrapper around a native key/value configuration; the key names below are passed through as
 * strings to the native side.
 */
public class Tango3dReconstructionConfig {
  // Context type to use in the creation of the context
  public static final int TANGO_3DR_CONFIG_CONTEXT = 0;
  /// Parameters pertaining to texture generation.
  public static final int TANGO_3DR_CONFIG_TEXTURING = 1;

  /// The update method to use with the given context configuration.
  /// \note type: int32_t, valid values:
  /// Tango3dReconstructionConfig.PROJECTIVE_UPDATE_METHOD or
  /// Tango3dReconstructionConfig.TRAVERSAL_UPDATE_METHOD.
  public static final String UPDATE_METHOD = "update_method";

  /// The minimum depth distance for depth values to use for this context
  /// configuration. Lower values will be ignored.
  /// Should be given in meters.
  /// \note type: double.
  public static final String MIN_DEPTH = "min_depth";

  /// The maximum depth distance for depth values to use for this context
  /// configuration. Higher values will be ignored.
  /// Should be given in meters.
  /// \note type: double.
  public static final String MAX_DEPTH = "max_depth";

  /// The minimum resolution of the volumetric grid.
  /// Should be given in meters.
  /// \note type: double.
  public static final String MIN_RESOLUTION = "min_resolution";

  /// Use space clearing to remove blocks that are no longer observed as
  /// occupied, e.g. noisy artifacts left by moving objects during continuous
  /// reconstruction.
  /// \note type: bool.
  public static final String USE_SPACE_CLEARING = "use_space_clearing";

  /// The method to use for the vertex color texturing backend.
  /// \note type: int32_t, valid values:
  /// TANGO_3DR_CPU_TEXTURING or TANGO_3DR_GL_TEXTURING.
  public static final String TEXTURING_BACKEND = "texturing_backend";

  // Use the projective update method to update the buffer cache with new data.
  public static final int PROJECTIVE_UPDATE_METHOD = 1;
  // Use the block-by-block update by data traversal to update the buffer cache.
  public static final int TRAVERSAL_UPDATE_METHOD = 0;

  // Use the CPU for vertex color texturing
  public static final int TANGO_3DR_CPU_TEXTURING = 0;
  // Use OpenGL for vertex color texturing
  public static final int TANGO_3DR_GL_TEXTURING = 1;

  // Max size of a texture.
  public static final String TEXTURE_SIZE = "texture_size";
  // Max number of textures to split the mesh into.
  public static final String MAX_NUM_TEXTURES = "max_num_textures";
  // To control if we add a bevel to the texture or not.
  public static final String BEVEL = "bevel";

  /**
   * Set once in the constructor and destroyed only in finalize(); there is no explicit release.
   */
  private long mNativeHandle;

  static  {
    System.loadLibrary("tango_java_3d_reconstruction_api");
  }

  /**
   * Creates the default context config.
   */
  public Tango3dReconstructionConfig() {
    mNativeHandle = createHandle(TANGO_3DR_CONFIG_CONTEXT);
    // A handle of 0 or Long.MIN_VALUE is treated as a failed creation.
    Assert.assertTrue("Native handle creation failed",
        mNativeHandle != 0 && mNativeHandle > Long.MIN_VALUE);
  }

  /**
   * Creates the default config of the requested type.
   */
  public Tango3dReconstructionConfig(int type) {
    // The type is passed through unchecked; TANGO_3DR_CONFIG_CONTEXT and
    // TANGO_3DR_CONFIG_TEXTURING are the values defined here.
    mNativeHandle = createHandle(type);
    Assert.assertTrue("Native handle creation failed",
        mNativeHandle != 0 && mNativeHandle > Long.MIN_VALUE);
  }

  /**
   * Getters return the native value without status checking, unlike the put methods, which throw
   * on an error status.
   */
  public boolean getBoolean(String name) {
    return getBoolean(mNativeHandle, name);
  }

  public int getInt(String name) {
    return getInt(mNativeHandle, name);
  }

  public long getLong(String name) {
    return getLong(mNativeHandle, name);
  }

  public double getDouble(String name) {
    return getDouble(mNativeHandle, name);
  }

  public void putBoolean(String name, boolean value) {
    TangoMeshProcessingException.throwTangoExceptionIfNeeded(
        putBoolean(mNativeHandle, name, value));
  }

  public void putInt(String name, int value) {
    TangoMeshProcessingException.throwTangoExceptionIfNeeded(putInt(mNativeHandle, name, value));
  }

  public void putLong(String name, long value) {
    TangoMeshProcessingException.throwTangoExceptionIfNeeded(putLong(mNativeHandle, name, value));
  }

  public void putDouble(String name, double value) {
    TangoMeshProcessingException
        .throwTangoExceptionIfNeeded(putDouble(mNativeHandle, name, value));
  }

  // Native methods
  private static native long createHandle(int type);
  private static native int destroyHandle(long nativeHandle);
  private static native int putBoolean(long nativeHandle, String name, boolean value);
  private static native int putInt(long nativeHandle, String name, int value);
  private static native int putLong(long nativeHandle, String name, long value);
  private static native int putDouble(long nativeHandle, String name, double value);
  private static native boolean getBoolean(long nativeHandle, String name);
  private static native int getInt(long nativeHandle, String name);
  private static native long getLong(long nativeHandle, String name);
  private static native double getDouble(long nativeHandle, String name);

  @Override
  public void finalize() throws Throwable {
    // This handle's only destructor; it runs without checking whether the handle is valid.
    destroyHandle(mNativeHandle);
    super.finalize();
  }

  /**
   * Borrowed by the texturing context; this config must stay reachable while that native handle is
   * used, or finalize() may destroy it.
   */
  public long getNativeHandle() {
    return mNativeHandle;
  }
}
