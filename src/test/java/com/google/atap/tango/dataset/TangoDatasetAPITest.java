/*
 * Exercises the dataset API against a temporary folder of UUID-named directories. It covers
 * listing datasets, reading and changing a dataset's notes, deleting a dataset, reading its
 * recording mode from a mode file and carrying it through an Android Parcel, and failing on a
 * dataset directory that does not exist. The Robolectric runner supplies the Parcel.
 */
package com.google.atap.tango.dataset;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.os.Parcel;

import com.google.atap.tango.dataset.exceptions.TangoDatasetNotFoundException;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TangoDatasetAPITest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void listsReadsNotesOfAndDeletesDatasets() throws Exception {
    String base = folder.getRoot().getPath();
    File first = folder.newFolder("1b4e28ba-2fa1-11d2-883f-0016d3cca427");
    // Only the first folder gets a notes file, yet both folders count as datasets in the listing.
    folder.newFolder("9c5b94b1-35ad-49bb-b118-8e8fc24abf80");
    Files.write(new File(first, "notes").toPath(), "kitchen".getBytes(UTF_8));

    List<TangoDataset> datasets = TangoDatasetAPI.getDatasetsList(base);
    assertEquals(2, datasets.size());
    TangoDataset dataset = datasets.get(0);
    assertEquals(first.getName(), dataset.getUUID());
    assertEquals(first.getPath(), dataset.getDatasetPath());
    assertEquals("kitchen", dataset.getNotes());
    dataset.setNotes("hall");
    assertEquals("hall", dataset.getNotes());

    TangoDatasetAPI.deleteDataset(dataset);
    assertFalse(first.exists());
    // Deleting removes the directory from disk, so a fresh listing of the same base finds only the
    // second folder.
    assertEquals(1, TangoDatasetAPI.getDatasetsList(base).size());
  }

  @Test
  public void readsRecordingModeAndKeepsItThroughAParcel() throws Exception {
    File dir = folder.newFolder("6ba7b810-9dad-11d1-80b4-00c04fd430c8");
    // A mode file holding "1" is expected to map to SCENE_RECONSTRUCTION.
    Files.write(new File(dir, "mode").toPath(), "1".getBytes(UTF_8));
    TangoDataset dataset = TangoDatasetAPI.getDatasetsList(folder.getRoot().getPath()).get(0);
    assertEquals(TangoDataset.RecordingMode.SCENE_RECONSTRUCTION, dataset.getRecordingMode());

    Parcel parcel = Parcel.obtain();
    dataset.writeToParcel(parcel, 0);
    // The Parcel must be rewound to 0 after writing, or createFromParcel would start reading at
    // the end of the written data.
    parcel.setDataPosition(0);
    assertEquals(TangoDataset.RecordingMode.SCENE_RECONSTRUCTION,
        TangoDataset.CREATOR.createFromParcel(parcel).getRecordingMode());
  }

  @Test
  public void missingDatasetIsNotFound() {
    TangoDataset missing =
        new TangoDataset(folder.getRoot().getPath(), "0f8fad5b-d9cb-469f-a165-70867728950e");
    // The constructor runs on a folder that does not exist without throwing; the not-found error
    // comes only when getDatasetPath is called.
    assertThrows(TangoDatasetNotFoundException.class, missing::getDatasetPath);
  }
}
