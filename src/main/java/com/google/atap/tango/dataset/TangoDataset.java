package com.google.atap.tango.dataset;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.atap.tango.dataset.exceptions.TangoDatasetException;

import java.io.File;

/**
 * Parcelable view of one dataset, identified by base directory plus UUID; path, notes, mode and
 * timestamp are fetched from native code on first use and cached.
 */
public class TangoDataset implements Parcelable {
  static {
    // The getters and export below call native methods, so the library must load before any
    // instance is used.
    System.loadLibrary("tango_java_dataset_api");
  }

  public static final String TANGO_DEFAULT_EXPORT_DIRECTORY =
      new File(Environment.getExternalStorageDirectory(), "Tango/datasets/").getAbsolutePath();

  private final String mBaseDirectory;
  private final String mUuid;
  private String mNotes;
  private String mDatasetPath;
  private RecordingMode mRecordingMode;
  private long mTimestamp;

  /**
   * Reads fields in exactly the order writeToParcel writes them; changing either order misassigns
   * strings and breaks the long/int reads.
   */
  protected TangoDataset(Parcel in) {
    // These defaults are overwritten below; the timestamp of -1 and the mode both travel through
    // the parcel.
    mTimestamp = -1;
    mRecordingMode = RecordingMode.UNKNOWN;
    mBaseDirectory = in.readString();
    mUuid = in.readString();
    mNotes = in.readString();
    mDatasetPath = in.readString();
    mTimestamp = in.readLong();
    // Unknown ordinals map to UNKNOWN, so a parcel from a newer mode list still unpacks.
    mRecordingMode = RecordingMode.getByOrdinal(in.readInt());
  }

  public static final Creator<TangoDataset> CREATOR = new Creator<TangoDataset>() {
    @Override
    public TangoDataset createFromParcel(Parcel in) {
      return new TangoDataset(in);
    }

    @Override
    public TangoDataset[] newArray(int size) {
      return new TangoDataset[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    parcel.writeString(mBaseDirectory);
    parcel.writeString(mUuid);
    parcel.writeString(mNotes);
    parcel.writeString(mDatasetPath);
    parcel.writeLong(mTimestamp);
    // The custom ordinal is written, not Enum.ordinal(), so UNKNOWN goes out as -1 and
    // MOTION_TRACKING as 0.
    parcel.writeInt(mRecordingMode.getOrdinal());
  }

  /**
   * Instantiates a new TangoDataset object from a dataset found on the filesystem. Datasets can be
   * collected via TangoDatasetAPI.getDatasetsList(String baseDirectory).
   * @param baseDirectory the base directory to where datasets are being recorded on this device.
   *                      This parameter corresponds to Tango Core's dataset recording directory
   *                      preference parameter.
   * @param uuid the UUID of this dataset, as an alternative way of fetching one locally.
   */
  public TangoDataset(String baseDirectory, String uuid) {
    // -1 marks the timestamp as not yet fetched; getTimestamp only asks native code while it holds
    // that value.
    mTimestamp = -1;
    // UNKNOWN marks the mode as not yet fetched; getRecordingMode asks native code while it holds
    // that value.
    mRecordingMode = RecordingMode.UNKNOWN;
    mBaseDirectory = baseDirectory;
    mUuid = uuid;
  }

  /**
   * Gets the base directory where datasets are recorded on this device.
   * @return the base directory.
   */
  public String getBaseDirectory() {
    return mBaseDirectory;
  }

  /**
   * Gets the Uuid associated with the dataset.
   * @return the Uuid associated with the dataset.
   */
  public String getUUID() {
    return mUuid;
  }

  /**
   * Get the full path to this dataset.
   * @return the full path to this dataset.
   */
  public String getDatasetPath() throws TangoDatasetException {
    // Cached after the first successful lookup; a failed lookup throws before anything is stored,
    // so the next call retries.
    if (mDatasetPath == null) {
      // One-element array used as an out parameter filled by native code.
      String[] datasetPath = new String[1];
      TangoDatasetAPI.throwExceptionIfNeeded(
          nativeGetDatasetPath(mBaseDirectory, mUuid, datasetPath));
      mDatasetPath = datasetPath[0];
    }
    return mDatasetPath;
  }

  /**
   * Get the recording mode used to record this dataset.
   * @return the recording mode.
   */
  public RecordingMode getRecordingMode() throws TangoDatasetException {
    // UNKNOWN, which both constructors may set, triggers the native lookup.
    if (mRecordingMode == RecordingMode.UNKNOWN) {
      int[] recordingMode = new int[1];
      TangoDatasetAPI.throwExceptionIfNeeded(
          nativeGetRecordingMode(mBaseDirectory, mUuid, recordingMode));
      mRecordingMode = RecordingMode.getByOrdinal(recordingMode[0]);
    }
    return mRecordingMode;
  }

  /**
   * Get the timestamp (converted to unixtime) when this dataset was recorded.
   * @return the timestamp in unixtime.
   */
  public long getTimestamp() throws TangoDatasetException {
    // If native code itself reports a time below one second, the result is 0 and is cached, since
    // only -1 refetches.
    if (mTimestamp == -1) {
      long[] timestamp = new long[1];
      TangoDatasetAPI.throwExceptionIfNeeded(
          nativeGetTimestamp(mBaseDirectory, mUuid, timestamp));
      // Native time is divided by 1,000,000 to give seconds, e.g. 1500000000123456 becomes
      // 1500000000.
      mTimestamp = timestamp[0] / 1000000;
    }
    return mTimestamp;
  }

  /**
   * Get the notes associated with this dataset.
   * @return the notes for this dataset.
   */
  public String getNotes() throws TangoDatasetException {
    // Null means not yet fetched; setNotes resets to null so the next read returns what native
    // code stored.
    if (mNotes == null) {
      String[] notes = new String[1];
      TangoDatasetAPI.throwExceptionIfNeeded(
          nativeGetNotes(mBaseDirectory, mUuid, notes));
      mNotes = notes[0];
    }
    return mNotes;
  }

  /**
   * Sets the notes for this dataset.
   * @param notes the notes for the dataset, previous notes are overwritten.
   */
  public void setNotes(String notes) throws TangoDatasetException {
    // Cleared before the native write so a later getNotes rereads from disk, even if the write
    // throws.
    mNotes = null;
    TangoDatasetAPI.throwExceptionIfNeeded(nativeSetNotes(mBaseDirectory, mUuid, notes));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    TangoDataset that = (TangoDataset) o;

    // Identity is base directory plus UUID only; cached notes, path, mode and timestamp do not
    // affect equality. Both fields must be non-null.
    if (!mBaseDirectory.equals(that.mBaseDirectory)) return false;
    return mUuid.equals(that.mUuid);

  }

  @Override
  public int hashCode() {
    // Uses the same two fields as equals, keeping the equals/hashCode contract.
    int result = mBaseDirectory.hashCode();
    result = 31 * result + mUuid.hashCode();
    return result;
  }

  /**
   * Requests export of the dataset to the default directory {@link #TANGO_DEFAULT_EXPORT_DIRECTORY}
   */
  public void export(ExportFormat mode, Callback callback) throws TangoDatasetException {
    // Get the dataset path and name
    File originDirectory = new File(getDatasetPath());

    // Export into a subdirectory of the default export directory
    File destDirectory = new File(TANGO_DEFAULT_EXPORT_DIRECTORY, originDirectory.getName());
    // The mkdirs result is ignored; a failure to create the directory surfaces only through the
    // native export result.
    destDirectory.mkdirs();

    // A null mode throws NullPointerException here, after the destination directory was already
    // created.
    switch (mode) {
      case COMPRESSED:
        TangoDatasetAPI.throwExceptionIfNeeded(
            nativeExportDataset(mBaseDirectory, mUuid, true, destDirectory.getAbsolutePath(),
                callback));
        break;
      case UNCOMPRESSED:
        TangoDatasetAPI.throwExceptionIfNeeded(
          nativeExportDataset(mBaseDirectory, mUuid, false, destDirectory.getAbsolutePath(),
              callback));
        break;
      default:
        // Nothing to do here.
        break;
    }
  }

  private static native int nativeGetDatasetPath(String baseDataPath, String uuid, String[] out);
  private static native int nativeGetRecordingMode(String baseDataPath, String uuid, int[] out);
  private static native int nativeGetTimestamp(String baseDataPath, String uuid, long[] out);
  private static native int nativeGetNotes(String baseDataPath, String uuid, String[] out);
  private static native int nativeSetNotes(String baseDataPath, String uuid, String notes);
  private static native int nativeExportDataset(
      String baseDataPath, String uuid, boolean compressed, String dstFullPath,
      Callback progressCallback);

  /**
   * The recording mode for a dataset.
   */
  public enum RecordingMode {
    /**
     * The numbers are the codes shared with native code and the parcel, not Java ordinals; UNKNOWN
     * is -1 so real modes start at 0.
     */
    UNKNOWN(-1, "Unknown"),
    MOTION_TRACKING(0, "Motion Tracking"),
    SCENE_RECONSTRUCTION(1, "Scene Reconstruction"),
    MOTION_TRACKING_AND_FISHEYE(2, "Motion Tracking and Fisheye"),
    ALL(3, "Motion Tracking, Scene Reconstruction and Fisheye");

    private final int mOrdinal;
    private final String mName;

    RecordingMode(int ordinal, String name) {
      mOrdinal = ordinal;
      mName = name;
    }

    /**
     * Returns the ordinal representation of the recording mode.
     * @return ordinal representing the recording mode.
     */
    public int getOrdinal() {
      return mOrdinal;
    }

    /**
     * Returns the recording mode as a human-readable name.
     * @return string with the recording mode.
     */
    public String getName() {
      return mName;
    }

    /**
     * Get the RecordingMode for a particular ordinal.
     * @param ordinal value for the ordinal to get the RecordingMode.
     * @return RecordingMode associated with the ordinal.
     */
    public static RecordingMode getByOrdinal(int ordinal) {
      // Linear search over five values; any code not listed yields UNKNOWN instead of throwing.
      for (RecordingMode recordingMode : RecordingMode.values()) {
        if (recordingMode.getOrdinal() == ordinal) {
          return recordingMode;
        }
      }
      return RecordingMode.UNKNOWN;
    }
  }

  /**
   * Callback interface for export progress
   */
  public interface Callback {
    void onExportProgress(int progress);
  }

  /**
   * Export formats
   */
  public enum ExportFormat {
    COMPRESSED,
    UNCOMPRESSED
  }
}
