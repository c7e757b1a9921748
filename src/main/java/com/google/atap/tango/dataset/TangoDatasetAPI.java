package com.google.atap.tango.dataset;

import android.text.TextUtils;

import com.google.atap.tango.dataset.exceptions.TangoDatasetException;
import com.google.atap.tango.dataset.exceptions.TangoDatasetNotFoundException;

import java.util.ArrayList;
import java.util.List;

/**
 * TangoDatasetAPI
 * <p>
 * Provides functionality to query for Tango datasets in the device's filesystem, along
 * with convenience methods to handle files. Not intended for multiple threads.
 * <p>
 * General usage:
 * <code><pre>
 * try {
 *   List<TangoDataset> datasets = TangoDatasetAPI.getDatasetsList(
 *       "/emulated/0/Tango/datasets");
 *   for (TangoDataset tangoDataset : datasets) {
 *     tangoDataset.export(TangoDataset.ExportFormat.COMPRESSED, null);
 *   }
 * } catch (TangoDatasetException e) {
 *   // Handle exception here.
 * }
 * </pre></code>
 */
public class TangoDatasetAPI {
  /**
   * Authority of the file provider; TangoDatasetRemote builds every content URI from it.
   */
  public static final String TANGO_FILEPROVIDER_AUTHORITY_V1 = "com.google.tango.fileprovider.v1";

  static {
    // Loaded here too so the static list and delete calls work even if TangoDataset was never
    // touched.
    System.loadLibrary("tango_java_dataset_api");
  }

  /**
   * Get the datasets recorded in the passed base directory.
   * @param baseDirectory recording directory for datasets on device (Tango Core preferences
   *                      parameter).
   * @return List of TangoDataset that this device has recorded. May be empty.
   */
  public static List<TangoDataset> getDatasetsList(String baseDirectory)
      throws TangoDatasetException {
    // A null directory is reported as not found instead of being passed to native code.
    if (baseDirectory == null) {
      throw new TangoDatasetNotFoundException();
    }
    List<TangoDataset> tangoDatasets = new ArrayList<>();

    String[] uuidsDelimitedBySemicolon = new String[1];
    throwExceptionIfNeeded(nativeGetDatasetsList(baseDirectory, uuidsDelimitedBySemicolon));
    // Null or empty output means no datasets, giving an empty list rather than one entry with an
    // empty UUID.
    if (!TextUtils.isEmpty(uuidsDelimitedBySemicolon[0])) {
      // String.split drops trailing empty strings, so a trailing ';' adds no empty UUID.
      String[] uuids = uuidsDelimitedBySemicolon[0].split(";");
      for (String uuid : uuids) {
        tangoDatasets.add(new TangoDataset(baseDirectory, uuid));
      }
    }
    return tangoDatasets;
  }

  /**
   * Deletes a dataset object and all its children files from the filesystem.
   * @param dataset the dataset object to delete.
   */
  public static void deleteDataset(TangoDataset dataset) throws TangoDatasetException {
    if (dataset == null) {
      throw new TangoDatasetNotFoundException();
    }
    throwExceptionIfNeeded(nativeDeleteDataset(dataset.getBaseDirectory(), dataset.getUUID()));
  }

  /**
   * Throws an exception if the native result code is negative. A code of -1 means the dataset
   * was not found.
   * @param returnCode the code to translate a matching exception to, if needed.
   * @throws TangoDatasetException the corresponding exception to the particular error code.
   */
  static void throwExceptionIfNeeded(int returnCode) throws TangoDatasetException {
    // Zero and positive codes count as success; only negatives throw, -1 as not found and every
    // other negative as a generic error.
    if (returnCode < 0) {
      switch (returnCode) {
        case -1:
          throw new TangoDatasetNotFoundException();
        default: {
          throw new TangoDatasetException();
        }
      }
    }
  }

  private static native int nativeGetDatasetsList(String baseData, String[] output);
  private static native int nativeDeleteDataset(String baseData, String uuid);
}
