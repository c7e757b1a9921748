/*
 * Checks that model files kept gzipped on disk come back decompressed from
 * ContentManagerQS.loadFileBytes, whether the caller unpacks them or FileDecompressor's background
 * workers do. The test points the content manager, base directory and gzip flags at a temporary
 * folder. restore puts the saved statics back and calls init again, so no other test sees them.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FileDecompressorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes 100000 bytes of a pattern set by seed and returns the uncompressed bytes for
     * comparison. For example, byte 7 of seed 3 is 3, so different seeds give different files.
     */
    private byte[] gzip(String name, int seed) throws Exception {
        byte[] data = new byte[100000];
        for (int j = 0; j < data.length; j++) data[j] = (byte) (j * seed / 7);
        File f = new File(folder.getRoot(), name);
        f.getParentFile().mkdirs();
        GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(f));
        out.write(data);
        out.close();
        return data;
    }

    /**
     * Saved when the test object is built, before the test changes them, so restore can put them
     * back.
     */
    private final String appDir = ContentManagerQS.APP_DIR, baseDir = Lepton.BASE_DIR;
    private final ContentManagerQS cm = ContentManagerQS.thisContentManager;
    private final boolean keep = Lepton.KEEP_GZIPPED, inPar = Lepton.KEEP_GZIPPED_IN_PAR;

    @After
    public void restore() {
        ContentManagerQS.APP_DIR = appDir;
        ContentManagerQS.thisContentManager = cm;
        Lepton.BASE_DIR = baseDir;
        Lepton.KEEP_GZIPPED = keep;
        Lepton.KEEP_GZIPPED_IN_PAR = inPar;
        FileDecompressor.init();
    }

    private static boolean ready(String name) {
        // Reads done while synchronized on FileDecompressor.TAG, because the workers fill it from
        // other threads.
        synchronized (FileDecompressor.TAG) {
            return FileDecompressor.done.containsKey(name);
        }
    }

    @Test
    public void keptGzippedModelFilesReadBackDecompressed() throws Exception {
        ContentManagerQS.APP_DIR = folder.getRoot().getPath();
        ContentManagerQS.thisContentManager = null;
        // The static is nulled first so the new manager is built on the temporary APP_DIR.
        new ContentManagerQS(false);
        Lepton.KEEP_GZIPPED = Lepton.KEEP_GZIPPED_IN_PAR = true;
        // Only files under this base directory belong to the model, which is why
        // other/geometry.bin is never handed out.
        Lepton.BASE_DIR = "car";
        byte[] mesh = gzip("car/geometry.bin", 3), tex = gzip("car/tex/body.ktx", 5);
        gzip("other/geometry.bin", 11);

        FileDecompressor.init();
        // the first one starts the workers on the rest of the model and is unpacked by the caller
        assertArrayEquals(mesh, ContentManagerQS.loadFileBytes("car/geometry.bin"));
        // Polls at most 500 times at 10 ms, about five seconds, for a worker to finish the
        // texture.
        for (int k = 0; k < 500 && !ready("car/tex/body.ktx"); k++) Thread.sleep(10);
        // Once the file is deleted, a correct read can only come from the worker's unpacked bytes.
        new File(folder.getRoot(), "car/tex/body.ktx").delete();      // now served from memory
        assertArrayEquals(tex, ContentManagerQS.loadFileBytes("car/tex/body.ktx"));
        assertNull(FileDecompressor.getData("car/tex/body.ktx"));    // handed out once
        assertNull(FileDecompressor.getData("other/geometry.bin"));  // not of this model
    }
}
