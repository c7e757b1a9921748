package com.google.atap.tango.reconstruction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.atap.tango.dataset.TangoDataset;
import com.google.atap.tango.mesh.TangoMesh;
import com.google.atap.tango.reconstruction.exceptions.TangoMeshProcessingErrorException;
import com.google.atap.tango.reconstruction.exceptions.TangoMeshProcessingInvalidException;
import com.google.atap.tangoservice.TangoPointCloudData;
import com.google.atap.tangoservice.TangoPoseData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Tango3dReconstructionTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final Tango3dReconstruction reconstruction =
            new Tango3dReconstruction(new Tango3dReconstructionConfig());

    @After
    public void release() {
        reconstruction.release();
    }

    @Test
    public void extractsTheMeshOfAPointCloud() {
        TangoPointCloudData cloud = new TangoPointCloudData();
        cloud.points = ByteBuffer.allocateDirect(2 * 4 * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer().put(new float[] {0.5f, 0f, 1f, 1f, -0.5f, 0f, 2f, 1f});
        TangoPoseData pose = new TangoPoseData();
        pose.translation = new double[] {1, 0, 0};
        pose.rotation = new double[] {0, 0, 0, 1};

        List<int[]> updated = reconstruction.update(cloud, pose);
        assertEquals(2, updated.size());
        TangoMesh mesh = reconstruction.extractMesh(updated);
        assertEquals(2, mesh.numVertices);
        float[] vertices = new float[6];
        mesh.vertices.get(vertices);
        assertArrayEquals(new float[] {1.5f, 0f, 1f, 0.5f, 0f, 2f}, vertices, 1e-6f);

        TangoMesh segment = reconstruction.extractMeshSegment(updated.get(1));
        assertEquals(1, segment.numVertices);
        assertArrayEquals(updated.get(1), segment.index);
    }

    @Test
    public void nativeErrorCodesBecomeExceptions() throws Exception {
        // A cloud outside direct memory is an invalid argument for native code.
        TangoPointCloudData heapCloud = new TangoPointCloudData();
        heapCloud.points = FloatBuffer.allocate(4);
        assertThrows(TangoMeshProcessingInvalidException.class,
                () -> reconstruction.update(heapCloud, new TangoPoseData()));

        String uuid = folder.newFolder("0f8fad5b-d9cb-469f-a165-70867728950e").getName();
        TangoDataset dataset = new TangoDataset(folder.getRoot().getPath(), uuid);
        assertThrows(TangoMeshProcessingErrorException.class,
                () -> reconstruction.updateFromTrajectoryAndDataset(dataset, null, null));
    }
}
