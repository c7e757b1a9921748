package com.google.atap.tango.dataset;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * TangoDatasetRemote
 * <p>
 * Provides functionality to query for Tango datasets from another device in the Tango network using
 * the FileSharing Content Provider. Not intended for multiple threads.
 * <p>
 * General usage:
 * <code><pre>
 * // Get Remote dataset just recorded
 * TangoDatasetRemote remote = TangoDatasetRemote.getCurrentRemoteDataset(context);
 * // Get all Remote datasets
 * List<TangoDatasetRemote> remotes = TangoDatasetRemote.getRemoteDatasetsList(context);
 * // Retrieve interesting remote dataset both remotely and locally.
 * boolean retrievedRemote = remotes.get(0).copyRemoteToLocal(context,
 *     new File(context.getApplicationInfo().dataDir + "/datasets/"));
 * // Remove remote dataset after retrieving it
 * if (retrievedRemote) {
 *   boolean deletedRemote = remotes.get(0).deleteRemote(context);
 * }
 * </pre></code>
 */
public class TangoDatasetRemote {
  /**
   * Handle for a dataset on another device, reached through the file provider by UUID only.
   */
  private static final String TAG = TangoDatasetRemote.class.getSimpleName();

  private final String mUuid;

  public TangoDatasetRemote(String uuid) {
    mUuid = uuid;
  }

  public String getUUID() {
    return mUuid;
  }

  @Override
  public String toString() {
    return "TangoDatasetRemote:" + mUuid;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof TangoDatasetRemote) {
      // Compares UUIDs only; mUuid must be non-null.
      return mUuid.equals(((TangoDatasetRemote)obj).getUUID());
    } else {
      return super.equals(obj);
    }
  }

  @Override
  public int hashCode() {
    return mUuid.hashCode();
  }

  /**
   * Get the datasets recorded in the remote device.
   * @param context used to make queries to other devices to retrieve the remote datasets.
   * @return List of TangoDatasetRemote that remote devices have recorded. May be empty.
   */
  public static List<TangoDatasetRemote> getRemoteDatasetsList(Context context) {
    List<TangoDatasetRemote> tangoDatasets = new ArrayList<>();

    // An empty subdir lists the provider's datasets root; each top-level name is taken as a
    // dataset UUID, without recursing or adding trailing slashes.
    Collection<String> remoteDatasets = listRemoteFiles(context, "", false, false);
    for (String remoteDataset : remoteDatasets) {
      tangoDatasets.add(new TangoDatasetRemote(remoteDataset));
    }
    return tangoDatasets;
  }

  /**
   * Get the current remote dataset recorded in the remote device.
   * @param context used to make queries to other devices to retrieve the current remote dataset.
   * @return TangoDatasetRemote that remote device has recorded just prior to this, or null.
   */
  public static TangoDatasetRemote getCurrentRemoteDataset(Context context) {
    TangoDatasetRemote tangoDatasetRemote = null;
    // The provider exposes the latest dataset's UUID as the first column of a file named
    // current.uuid.
    Uri currentDatasetUuidUri = TangoDatasetRemote.makeFileProviderUri("current.uuid");
    // query may return null, for example when the provider is not installed; then null is
    // returned.
    Cursor cursor =
        context.getContentResolver().query(currentDatasetUuidUri, null, null, null, null);
    if (cursor != null) {
      if (cursor.getCount() >= 1) {
        if (cursor.moveToFirst()) {
          String uuid = cursor.getString(0);
          tangoDatasetRemote = new TangoDatasetRemote(uuid);
        }
      }
      cursor.close();
    }
    return tangoDatasetRemote;
  }

  /**
   * Copies the dataset associated with this object from the remote device to the local filesystem.
   * Does not delete the remote files after the copy is complete. Calling this method blocks until
   * completion.
   * @param dstPath The local path where the dataset files will be copied to.
   * @return true if the copy was successful. False with any exception.
   */
  public boolean copyRemoteToLocal(Context context, File dstPath) {
    return copyRemoteToLocal(context, dstPath, null);
  }

  /**
   * Interface definition for a callback to be invoked for progress on copying files between
   * devices.
   */
  public interface ProgressCallback {
    /**
     * Called when the file copy has completed to a particular percentage.
     * @param progress progress of the file copy, between 0 and 100, inclusive.
     */
    void onProgress(int progress);
  }

  /**
   * Copies the dataset associated with this object from the remote device to the local filesystem.
   * Does not delete the remote files after the copy is complete. Calling this method blocks until
   * completion.
   * @param dstPath The local path where the dataset files will be copied to.
   * @param progressCallback The callback for progress. Is called frequently and with varied
   *                         intervals.
   * @return true if the copy was successful. False with any exception.
   */
  public boolean copyRemoteToLocal(Context context, File dstPath,
      ProgressCallback progressCallback) {
    Collection<String> datasetFiles = listRemoteFiles(context, mUuid, true, true);
    int progress = 0;      // for progress callback
    for (String file : datasetFiles) {
      // Remote names are joined onto dstPath; any that canonicalise outside it, such as one
      // containing "..", abort the whole copy before writing.
      if (!isWithin(dstPath, new File(dstPath, file))) {
        Log.e(TAG, "remote path " + file + " resolves outside " + dstPath.getAbsolutePath());
        return false;
      }
      // Directory entries end with '/' because listing asked for slash suffixes; they are created
      // locally and not counted as progress.
      if (file.endsWith("/")) {  // directory
        File dstDirectory = new File(dstPath, file);
        dstDirectory.mkdirs();
        continue;
      }
      new File(dstPath, file).getParentFile().mkdirs();
      if (!copyRemoteFile(context, file, new File(dstPath, file))) {
        return false;
      }
      if (progressCallback != null) {
        // The divisor counts directory entries too, so progress may finish below 100; for example
        // 3 files and 1 directory report 33, 66, 100 only if the directory is last.
        progressCallback.onProgress(100 * (++progress) / datasetFiles.size());
      }
    }
    return true;
  }

  /**
   * Deletes the remote files associated with the dataset in this object located in the remote
   * device. Calling this method blocks until completion.
   * @return true if the deletion was successful. False with any exception.
   */
  public boolean deleteRemote(Context context) {
    Collection<String> datasetFiles = listRemoteFiles(context, mUuid, true, true);
    // Files go first and directories afterwards, since a directory may only be deletable once
    // empty.
    for (String file : datasetFiles) {
      if (file.endsWith("/")) {  // directory
        continue;
      }
      if (!deleteRemoteFile(context, file)) {
        return false;
      }
    }
    // Directories are removed in reverse listing order, children before parents, so each is
    // already empty when deleted.
    List<String> reversedFiles = new ArrayList<>(datasetFiles);
    Collections.reverse(reversedFiles);
    for (String file : reversedFiles) {
      if (file.endsWith("/")) {  // directory
        if (!deleteRemoteFile(context, file)) {
          return false;
        }
      }
    }
    // Finally removes the dataset root, named by its UUID.
    return deleteRemoteFile(context, mUuid);
  }

  /**
   * Copies files from the dataset associated with this object to the local filesystem, and deletes
   * the files once they have been copied. Blocks until completion.
   * @param context used to make queries to other devices to retrieve the current remote dataset.
   * @param dstPath the location where this dataset's files should be copied and then deleted from
   *                the remote device.
   * @return true if the copy and delete were both successful. False at first sign of any exception.
   */
  public boolean moveRemoteToLocal(Context context, File dstPath) {
    return moveRemoteToLocal(context, dstPath, null);
  }

  /**
   * Copies files from the dataset associated with this object to the local filesystem, and deletes
   * the files once they have been copied. Blocks until completion.
   * @param context used to make queries to other devices to retrieve the current remote dataset.
   * @param dstPath the location where this dataset's files should be copied and then deleted from
   *                the remote device.
   * @param progressCallback the callback to be invoked for progress on the copy, not the deletion
   *                         of the files.
   * @return true if the copy and delete were both successful. False at first sign of any exception.
   */
  public boolean moveRemoteToLocal(Context context, File dstPath, ProgressCallback
      progressCallback) {
    Collection<String> datasetFiles = listRemoteFiles(context, mUuid, true, true);
    int progress = 0;      // for progress callback
    for (String file : datasetFiles) {
      // Same containment check as the copy; it runs before any remote file is deleted.
      if (!isWithin(dstPath, new File(dstPath, file))) {
        Log.e(TAG, "remote path " + file + " resolves outside " + dstPath.getAbsolutePath());
        return false;
      }
      if (file.endsWith("/")) {  // directory
        File dstDirectory = new File(dstPath, file);
        dstDirectory.mkdirs();
        continue;
      }
      // A remote file is deleted only after its local copy succeeds, so a failure midway leaves
      // the rest remote.
      new File(dstPath, file).getParentFile().mkdirs();
      if (!copyRemoteFile(context, file, new File(dstPath, file))) {
        return false;
      } else if (!deleteRemoteFile(context, file)) {
        return false;
      }
      if (progressCallback != null) {
        progressCallback.onProgress(100 * (++progress) / datasetFiles.size());
      }
    }
    List<String> reversedFiles = new ArrayList<>(datasetFiles);
    Collections.reverse(reversedFiles);
    for (String file : reversedFiles) {
      if (file.endsWith("/")) {  // directory
        if (!deleteRemoteFile(context, file)) {
          return false;
        }
      }
    }
    return deleteRemoteFile(context, mUuid);
  }

  /**
   * Lists the remote file paths associated with this object's dataset.
   * @param context used to make queries to other devices to retrieve the current remote dataset.
   * @return the file paths for this dataset object's files.
   */
  public Iterable<String> listRemoteFiles(Context context) {
    return listRemoteFiles(context, mUuid, true, true);
  }

  /**
   * Get the base URL to the FileSharing Content Provider for Tango, by creating the dataset sub-
   * path to the provider (and not the url for an individual file, nor for a directory under the
   * set up paths).
   * @return the base URL for the content provider, ends with '~/datasets/'.
   */
  private static String makeFileProviderBaseUrl() {
    return "content://" + TangoDatasetAPI.TANGO_FILEPROVIDER_AUTHORITY_V1 + "/datasets/";
  }

  /**
   * Make a URI for the FileSharing Content Provider for Tango, given a subpath for it, which can be
   * either a directory or a file path.
   * @param subpath which can be either a directory or a file path.
   * @return the URI for the content provider, path appended to the base url.
   */
  private static Uri makeFileProviderUri(String subpath) {
    return Uri.parse(makeFileProviderBaseUrl() + subpath);
  }

  // whether target resolves to base or a location beneath it.
  private static boolean isWithin(File base, File target) {
    try {
      String basePath = base.getCanonicalPath();
      String targetPath = target.getCanonicalPath();
      // The separator is appended so a base of /a/data does not match a sibling /a/database.
      String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
      return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    } catch (IOException e) {
      // If a path cannot be canonicalised, it is treated as outside, which stops the transfer.
      return false;
    }
  }

  // prefix a path, if non-zero length of the subdir.
  private static String prefixPath(String subdir, String file) {
    // An empty subdir means the datasets root, so no leading '/' is added.
    return subdir.length() > 0 ? subdir + "/" + file : file;
  }

  /**
   * Lists the remote file names in a given subdirectory under the datasets path.
   * @param subdir directory of datasets, base path is '~/datasets/' under FileSharing Content
   *               Provider Root.
   * @param recurse Whether to descend into subdirectories, for this directory and the
   *                subdirectories found under it recursively.
   * @param filenamesWithSlashForDir whether or not to return files with '/' at the end for dirs.
   * @return the file paths returned by the Content Provider query, for the files under the subdir.
   */
  public static Collection<String> listRemoteFiles(Context context, String subdir,
                                                   boolean recurse, boolean filenamesWithSlashForDir) {
    ArrayList<String> names = new ArrayList<String>();
    Uri fileUri = makeFileProviderUri(subdir);
    Cursor cursor = context.getContentResolver().query(fileUri, null, null, null, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          String filename = cursor.getString(0);
          // Column 0 holds the entry name and column 1 a non-zero directory flag.
          boolean isDirectory = cursor.getInt(1) != 0;
          if (isDirectory) {
            names.add(prefixPath(subdir, filename) +
                (filenamesWithSlashForDir ? "/" : ""));
            if (recurse) {
              // Recursion depth follows the remote tree depth, and each level keeps its own cursor
              // open until it finishes.
              names.addAll(listRemoteFiles(context, prefixPath(subdir, filename),
                  recurse, filenamesWithSlashForDir));
            }
          } else {
            names.add(prefixPath(subdir, filename));
          }
        } while (cursor.moveToNext());
      }
      cursor.close();
    }
    return names;
  }

  private boolean copyRemoteFile(Context context, String remoteFilePath, File destinationFile) {
    Uri fileUri = TangoDatasetRemote.makeFileProviderUri(remoteFilePath);
    ContentResolver contentResolver = context.getContentResolver();

    // All three resources close in reverse order, even on failure; a null descriptor throws
    // NullPointerException here and is caught below as a failed copy.
    try (ParcelFileDescriptor parcelFileDescriptor = contentResolver.openFileDescriptor(fileUri, "r");
         InputStream input =
             new FileInputStream(parcelFileDescriptor.getFileDescriptor());
         OutputStream output = new FileOutputStream(destinationFile)) {
      byte[] buf = new byte[1024];
      int bytesRead;
      while ((bytesRead = input.read(buf)) != -1) {
        output.write(buf, 0, bytesRead);
      }
      return true;
    } catch (Exception e) {
      Log.e(TAG, "failed to copy file " + remoteFilePath + " to " +
          destinationFile.getAbsolutePath(), e);
    }
    return false;
  }

  private static boolean deleteRemoteFile(Context context, String remoteFilePath) {
    Uri fileUri = TangoDatasetRemote.makeFileProviderUri(remoteFilePath);
    int numFilesDeleted = context.getContentResolver().delete(fileUri, null, null);
    // Zero rows deleted counts as failure, including when the path no longer exists.
    if (numFilesDeleted < 1) {
      Log.e(TAG, "failed to delete file " + remoteFilePath);
    }
    return numFilesDeleted > 0;
  }
}
