package com.google.atap.tango.reconstruction;

import android.os.Environment;
import android.util.Log;

import com.google.atap.tango.dataset.TangoDataset;
import com.google.atap.tango.reconstruction.exceptions.TangoMeshProcessingException;

import java.io.File;
import java.io.FileNotFoundException;

import junit.framework.Assert;

/**
 * Java wrapper around a native area description; mNativeHandle holds Long.MIN_VALUE whenever no
 * native object is attached.
 */
public class Tango3dReconstructionAreaDescription {
  private static final String TAG = Tango3dReconstructionAreaDescription.class.getSimpleName();
  /**
   * Long.MIN_VALUE marks "no native object"; saveToAdf asserts against it and release() resets to
   * it, so release() can run more than once.
   */
  private long mNativeHandle = Long.MIN_VALUE;

  static {
    System.loadLibrary("tango_java_3d_reconstruction_api");
  }

  public interface ProgressCallback {
    void onProgress(int progress);
  }

  /**
   * Create an area description from a TangoDataset.
   *
   * After the area description has been used, the release() method should be called.
   * Performs validation before reaching native call to make sure the loop closure
   * db file is readable.
   *
   * @param dataset a valid Tango dataset.
   * @param loopClosureDbPath the full path of the loop closure database file to use for this area
   *                          description.
   * @param callback the callback to receive progress updates during the creation.
   * @return an area description that can be saved to an ADF.
   */
  public static Tango3dReconstructionAreaDescription createFromDataset(TangoDataset dataset,
      String loopClosureDbPath, ProgressCallback callback) {
    // Runs before any native work, so a missing or unreadable DB fails fast with a Java exception;
    // a null or empty path falls back to the default DB.
    File loopClosureDbFile = checkLoopClosureDbAccessibility(loopClosureDbPath);
    Tango3dReconstructionAreaDescription areaDescription =
        new Tango3dReconstructionAreaDescription();
    // The native call fills in areaDescription's handle; a nonzero status throws, leaving the
    // object for the garbage collector.
    TangoMeshProcessingException.throwTangoExceptionIfNeeded(
        createFromDataset(dataset.getDatasetPath(), loopClosureDbFile.getAbsolutePath(),
            areaDescription, callback));
    return areaDescription;
  }

  /**
   * Create an area description from an ADF file.
   *
   * After the area description has been used, the release() method should be called.
   * Performs validation before reaching native call to make sure the ADF file exists.
   *
   * @param adfFile a valid ADF File.
   * @return the loaded area description.
   */
  public static Tango3dReconstructionAreaDescription loadFromAdf(File adfFile)
      throws FileNotFoundException {
    // A null file is reported as FileNotFoundException, not NullPointerException.
    if (adfFile == null || !adfFile.exists()) {
      throw new FileNotFoundException();
    }

    Tango3dReconstructionAreaDescription areaDescription =
        new Tango3dReconstructionAreaDescription();
    TangoMeshProcessingException.throwTangoExceptionIfNeeded(
        loadFromAdf(adfFile.getAbsolutePath(), areaDescription));

    return areaDescription;
  }

  /**
   * Save this area description to an ADF.
   *
   * @param adfFile a non-null File to save the prepared area description ADF.
   */
  public void saveToAdf(File adfFile) {
    // Fails on an object whose handle was never set or has already been released.
    Assert.assertTrue(TAG + " is invalid or was already released",
        mNativeHandle > Long.MIN_VALUE);
    TangoMeshProcessingException.throwTangoExceptionIfNeeded(
        saveToAdf(mNativeHandle, adfFile.getAbsolutePath()));
  }

  private static File checkLoopClosureDbAccessibility(String loopClosureDbPath) {
    String loopClosureDb = loopClosureDbPath;
    // Null and "" both select the default "config" file under external storage and log a warning.
    if (loopClosureDbPath == null || loopClosureDbPath.isEmpty()) {
      Log.w(TAG, "Using default loop closure DB.");
      loopClosureDb = Environment.getExternalStorageDirectory().getPath() + File.separator +
          "config";
    }
    File loopClosureDbFile = new File(loopClosureDb);
    if (!loopClosureDbFile.exists()) {
      throw new TangoMeshProcessingException("Missing file: " + loopClosureDb
          + "\nPlease provide a loop closure DB file.");
    }
    // Existence is checked first, so a missing file raises TangoMeshProcessingException and only
    // an unreadable existing file raises SecurityException.
    if (!loopClosureDbFile.canRead()) {
      throw new SecurityException("Missing read permission for " + loopClosureDb);
    }
    return loopClosureDbFile;
  }

  /**
   * Frees the resources that may have been allocated for this object.
   */
  public void release() {
    if (mNativeHandle > Long.MIN_VALUE) {
      destroy(mNativeHandle);
      // Resetting the handle makes later release() and finalize() calls no-ops instead of
      // destroying twice.
      mNativeHandle = Long.MIN_VALUE;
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

  private static native int createFromDataset(String datasetDirectory, String loopClosureDbPath,
      Tango3dReconstructionAreaDescription area, ProgressCallback callback);

  private static native int loadFromAdf(String adfFilePath,
      Tango3dReconstructionAreaDescription area);

  private static native int saveToAdf(long nativeHandle, String areaDescriptionPath);

  private static native int destroy(long nativeHandle);
}
