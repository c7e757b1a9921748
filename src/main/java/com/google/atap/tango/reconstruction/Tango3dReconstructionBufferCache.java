package com.google.atap.tango.reconstruction;

import android.os.AsyncTask;
import android.util.Log;

import com.google.atap.tango.reconstruction.exceptions.TangoMeshProcessingException;
import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoPointCloudData;
import com.google.atap.tangoservice.TangoPoseData;
import com.google.atap.tangoservice.experimental.TangoImageBuffer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import junit.framework.Assert;

/**
 * The Tango3dReconstructionBufferCache handles data caching of poses, intrinsics, point clouds
 * and image buffers for 3D reconstruction.
 */
public class Tango3dReconstructionBufferCache {
  /**
   * Java wrapper around a native buffer cache kept in mCacheFolder; a handle of 0 means released.
   */
  private static final String TAG = Tango3dReconstructionBufferCache.class.getSimpleName();
  private File mCacheFolder;
  /**
   * Set while reset() runs; guarded by mSyncObject in reset, the add methods and the getters.
   */
  private boolean mIsResetting = false;
  private final Object mSyncObject = new Object();
  /**
   * Unlike the other classes here, 0 marks a released handle, and initCache asserts a new one is
   * neither 0 nor Long.MIN_VALUE.
   */
  private long mNativeHandle;

  static {
    System.loadLibrary("tango_java_3d_reconstruction_api");
  }

  /**
   * Constructs a buffer cache in the given {@code cacheFolder}.
   * @param cacheFolder The folder where the buffer cache will be.
   * @throws IOException if the cache folder doesn't exist.
   */
  public Tango3dReconstructionBufferCache(File cacheFolder) throws IOException {
    // Throws IOException before creating any native handle if the folder is missing.
    initCache(cacheFolder);
  }

  private void initCache(File cacheFolder) throws IOException {
    if(!cacheFolder.exists()) {
      throw new IOException("Buffer cache folder doesn't exist");
    }
    mCacheFolder = cacheFolder;
    mNativeHandle = createHandle(mCacheFolder.getAbsolutePath());
    Assert.assertTrue("Native handle creation failed",
        mNativeHandle != 0 && mNativeHandle > Long.MIN_VALUE);
  }

  /**
   * Releases the resources allocated for the native side of the buffer cache.
   * This must be called once the cache is no longer needed.
   */
  public void release() {
    // Resetting to 0 makes repeated release(), delete() and finalize() calls no-ops.
    if (mNativeHandle != 0) {
      destroyHandle(mNativeHandle);
      mNativeHandle = 0;
    }
  }

  /**
   * Removes the cache folder and all files contained in it.
   */
  public void delete() throws IOException {
    // The native side is released before its folder is removed, so nothing writes into a folder
    // being deleted.
    release();
    deleteFolder(mCacheFolder);
  }

  /**
   * Clears the cache, deletes the cache folder and recreates it.
   * The method is async so may not finish resetting after it returns.
   */
  public void reset() throws IOException {
    // The lock plus the flag ensure only one reset runs at a time; a call made during a reset does
    // nothing.
    synchronized (mSyncObject) {
      if (!mIsResetting) {
        mIsResetting = true;
        final AsyncTask<Void, Void, Void> resetTask = new AsyncTask<Void, Void, Void>() {
          private TangoCameraIntrinsics intrinsics;
          private TangoPoseData extrinsics;
          private File folderReset;

          @Override
          protected Void doInBackground(Void... params) {
            // Intrinsics and extrinsics are read before delete() so they can be pushed back into
            // the new cache; a read that throws leaves that value unset and it is not restored.
            try {
              intrinsics = getIntrinsicsData();
            } catch (RuntimeException e) {
              Log.w(TAG, "Error reading intrinsics: " + e.getLocalizedMessage());
            }
            try {
              extrinsics = getExtrinsicsPose();
            } catch (RuntimeException e) {
              Log.w(TAG, "Error reading extrinsics: " + e.getLocalizedMessage());
            }
            try {
              // A fresh File for the same path, kept so onPostExecute can recreate the cache there
              // after mCacheFolder is deleted.
              folderReset = new File(mCacheFolder.getAbsolutePath());
              delete();
              if (!folderReset.exists()) {
                folderReset.mkdirs();
                // Second argument false makes the recreated folder readable by everyone, not only
                // the owner.
                folderReset.setReadable(true, false);
              }
            } catch (IOException e) {
              Log.w(TAG, "Error deleting cache: " + e.getLocalizedMessage());
            }
            return null;
          }

          @Override
          protected void onPostExecute(Void param) {
            // Runs on the thread that called execute(); new frames are dropped until initCache
            // succeeds, and if it throws IOException mIsResetting stays true, so adds stay
            // disabled.
            synchronized (mSyncObject) {
              try {
                initCache(folderReset);
                if (intrinsics != null) {
                  addIntrinsicsData(intrinsics);
                }
                if (extrinsics != null) {
                  addExtrinsicsData(extrinsics);
                }
                // Cleared only after the cached intrinsics and extrinsics are restored, so the add
                // methods cannot insert frames before them.
                mIsResetting = false;
              } catch (IOException e) {
                Log.w(TAG, "Error resetting cache: " + e.getLocalizedMessage());
              }
            }
          }
        };

        resetTask.execute();
      }
    }
  }

  private void deleteFolder(File folder) {
    // listFiles() returns null on I/O error; the check skips children and still attempts to delete
    // the folder itself.
    if (folder.isDirectory() && folder.listFiles() != null) {
      for (File child : folder.listFiles()) {
        deleteFolder(child);
      }
    }
    // The result of delete() is ignored, so a non-empty or locked folder stays without an error.
    folder.delete();
  }

  /**
   * Pushes a new {@link TangoPoseData} in the buffer cache.
   * @param pose The pose data.
   */
  public void addExtrinsics(TangoPoseData pose) {
    Assert.assertNotNull(pose);
    synchronized (mSyncObject) {
      if (!mIsResetting) {
        addExtrinsicsData(pose);
      }
    }
  }

  private void addExtrinsicsData(TangoPoseData pose) {
    if (mNativeHandle != 0) {
      TangoMeshProcessingException.throwTangoExceptionIfNeeded(addExtrinsics(mNativeHandle, pose));
    }
  }

  /**
   * Pushes a new {@link TangoCameraIntrinsics} in the buffer cache.
   * @param intrinsics The camera intrinsics.
   */
  public void addIntrinsics(TangoCameraIntrinsics intrinsics) {
    Assert.assertNotNull(intrinsics);
    synchronized (mSyncObject) {
      if (!mIsResetting) {
        addIntrinsicsData(intrinsics);
      }
    }
  }

  private void addIntrinsicsData(TangoCameraIntrinsics intrinsics) {
    if (mNativeHandle != 0) {
      TangoMeshProcessingException
          .throwTangoExceptionIfNeeded(addIntrinsics(mNativeHandle, intrinsics));
    }
  }

  /**
   * Pushes a new {@link TangoPointCloudData} in the buffer cache.
   * @param pointCloud The point cloud data.
   */
  public void addPointCloud(TangoPointCloudData pointCloud) {
    Assert.assertNotNull(pointCloud);
    // Rejects empty point clouds before taking the lock.
    Assert.assertTrue(pointCloud.points.capacity() > 0);
    synchronized (mSyncObject) {
      // Frames are dropped silently while resetting or after release.
      if (!mIsResetting && mNativeHandle != 0) {
        TangoMeshProcessingException
            .throwTangoExceptionIfNeeded(addPointCloud(mNativeHandle, pointCloud));
      }
    }
  }

  /**
   * Pushes a new {@link TangoImageBuffer} in the buffer cache.
   * @param imageBuffer The image buffer data.
   */
  public void addImageBuffer(TangoImageBuffer imageBuffer) {
    Assert.assertNotNull(imageBuffer);
    Assert.assertTrue(imageBuffer.data.capacity() > 0);
    synchronized (mSyncObject) {
      if (!mIsResetting && mNativeHandle != 0) {
        TangoMeshProcessingException
            .throwTangoExceptionIfNeeded(addImageBuffer(mNativeHandle, imageBuffer));
      }
    }
  }

  /**
   * Gets the extrinsics for this buffer cache.
   * @throws com.google.atap.tango.reconstruction.exceptions.TangoMeshProcessingException
   *    if the data doesn't have extrinsics data.
   * @return The {@link TangoPoseData} contained in the buffer cache.
   */
  public TangoPoseData getExtrinsics() {
    TangoPoseData pose = null;
    synchronized (mSyncObject) {
      if (!mIsResetting) {
        pose = getExtrinsicsPose();
      }
    }
    return pose;
  }

  private TangoPoseData getExtrinsicsPose() {
    TangoPoseData pose = new TangoPoseData();
    TangoMeshProcessingException.throwTangoExceptionIfNeeded(getExtrinsics(mNativeHandle, pose));
    return pose;
  }

  /**
   * Gets the intrinsics for this buffer cache.
   * @throws com.google.atap.tango.reconstruction.exceptions.TangoMeshProcessingException
   *    if the data doesn't have intrinsics data.
   * @return The {@link TangoCameraIntrinsics} contained in the buffer cache.
   */
  public TangoCameraIntrinsics getIntrinsics() {
    TangoCameraIntrinsics intrinsics = null;
    synchronized (mSyncObject) {
      if (!mIsResetting) {
        intrinsics = getIntrinsicsData();
      }
    }
    return intrinsics;
  }

  private TangoCameraIntrinsics getIntrinsicsData() {
    TangoCameraIntrinsics intrinsics = new TangoCameraIntrinsics();
    TangoMeshProcessingException
        .throwTangoExceptionIfNeeded(getIntrinsics(mNativeHandle, intrinsics));
    return intrinsics;
  }

  /**
   * Gets the {@link TangoPointCloudData} at the given {@code index}.
   * @param index The index of the point cloud to get.
   * @return The {@link TangoPointCloudData} at the given index or {@code null} if empty at that index.
   */
  public TangoPointCloudData getPointCloud(int index) {
    TangoPointCloudData pointCloud = null;
    synchronized (mSyncObject) {
      if (!mIsResetting) {
        // A size of 0 or less means nothing at that index, and null is returned.
        int pcSize = getPointCloudSize(mNativeHandle, index);
        if (pcSize > 0) {
          pointCloud = new TangoPointCloudData();
          // Room for pcSize points of 4 floats, 4 bytes each; for example 1000 points need 16000
          // bytes.
          pointCloud.points = ByteBuffer.allocateDirect(pcSize * 4 * 4)
              .order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
          TangoMeshProcessingException
              .throwTangoExceptionIfNeeded(getPointCloud(mNativeHandle, index, pointCloud));
        }
      }
    }
    return pointCloud;
  }

  /**
   * Gets the {@link TangoImageBuffer} at the given {@code index}.
   * @param index The index of the image buffer to get.
   * @return The {@link TangoImageBuffer} at the given index or {@code null} if empty at that index.
   */
  public TangoImageBuffer getImageBuffer(int index) {
    TangoImageBuffer imageBuffer = null;
    synchronized (mSyncObject) {
      if (!mIsResetting) {
        int bufferSize = getImageSize(mNativeHandle, index);
        if (bufferSize > 0) {
          imageBuffer = new TangoImageBuffer();
          imageBuffer.data = ByteBuffer.allocateDirect(bufferSize);
          TangoMeshProcessingException
              .throwTangoExceptionIfNeeded(getImageBuffer(mNativeHandle, index, imageBuffer));
        }
      }
    }
    return imageBuffer;
  }

  /**
   * Returns the number of frames in the buffer cache.
   * @return The current number of frames in the buffer cache.
   */
  public int size() {
    return size(mNativeHandle);
  }

  /**
   * Moves the cache folder to the target directory.
   * @param targetDir The directory to move the buffer cache to.
   * @return True if this moved the cache to the given directory.
   */
  public boolean moveTo(File targetDir) {
    // Only the folder is moved; mCacheFolder and the native handle still refer to the old path.
    return mCacheFolder.renameTo(targetDir);
  }

  /**
   * Releases the resources allocated for the native side of the buffer cache.
   */
  @Override
  public void finalize() throws Throwable {
    release();
    super.finalize();
  }

  // Native methods

  private static native long createHandle(String folder);
  private static native void destroyHandle(long bufferHandle);
  private static native int addExtrinsics(long bufferHandle, TangoPoseData pose);
  private static native int addIntrinsics(long bufferHandle,
      TangoCameraIntrinsics intrinsics);
  private static native int addPointCloud(long bufferHandle, TangoPointCloudData pointCloud);
  private static native int addImageBuffer(long bufferHandle, TangoImageBuffer imageBuffer);
  private static native int getExtrinsics(long bufferHandle, TangoPoseData pose);
  private static native int getIntrinsics(long bufferHandle, TangoCameraIntrinsics intrinsics);
  private static native int getPointCloud(long bufferHandle, int index,
      TangoPointCloudData pointCloud);
  private static native int getImageBuffer(long bufferHandle, int index,
      TangoImageBuffer imageBuffer);

  private static native int getPointCloudSize(long bufferHandle, int index);
  private static native int getImageSize(long bufferHandle, int index);
  private static native int size(long bufferHandle);
}
