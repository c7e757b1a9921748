/*
 * Tests for Tango3dReconstruction and its helpers, run on the JVM. One test feeds a point cloud
 * with a pose, extracts the mesh and checks the vertices land where the pose puts them. The others
 * check that bad input raises the reconstruction's exception types, that an NV21 image textures a
 * two-vertex mesh, and that a small on-disk dataset becomes an interpolating trajectory and
 * survives a save to and load from an ADF file. JUnit builds a fresh instance per test, so each
 * test gets its own reconstruction, which is released after it, and its own temporary folder.
 */
package com.google.atap.tango.reconstruction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.ImageFormat;

import com.google.atap.tango.dataset.TangoDataset;
import com.google.atap.tango.mesh.TangoMesh;
import com.google.atap.tango.reconstruction.exceptions.TangoMeshProcessingErrorException;
import com.google.atap.tango.reconstruction.exceptions.TangoMeshProcessingInvalidException;
import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoPointCloudData;
import com.google.atap.tangoservice.TangoPoseData;
import com.google.atap.tangoservice.experimental.TangoImageBuffer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies Android classes such as ImageFormat, which plain JVM tests lack.
 */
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
        // Two points of four floats each (x, y, z, confidence) need 2 * 4 * 4 = 32 direct bytes in
        // native order.
        cloud.points = ByteBuffer.allocateDirect(2 * 4 * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer().put(new float[] {0.5f, 0f, 1f, 1f, -0.5f, 0f, 2f, 1f});
        TangoPoseData pose = new TangoPoseData();
        pose.translation = new double[] {1, 0, 0};
        // The quaternion (0, 0, 0, 1) is no rotation, so the pose only shifts x by 1: (0.5, 0, 1)
        // becomes (1.5, 0, 1) and (-0.5, 0, 2) becomes (0.5, 0, 2), as the vertex check below
        // expects.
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
        // The segment's index must be the same index that update reported for it.
        assertArrayEquals(updated.get(1), segment.index);
    }

    @Test
    public void nativeErrorCodesBecomeExceptions() throws Exception {
        // A cloud outside direct memory is an invalid argument for native code.
        TangoPointCloudData heapCloud = new TangoPointCloudData();
        heapCloud.points = FloatBuffer.allocate(4);
        assertThrows(TangoMeshProcessingInvalidException.class,
                () -> reconstruction.update(heapCloud, new TangoPoseData()));

        // The new folder is empty, so the dataset exists but holds no poses or clouds, and the
        // update must fail with an error rather than an invalid-argument exception.
        String uuid = folder.newFolder("0f8fad5b-d9cb-469f-a165-70867728950e").getName();
        TangoDataset dataset = new TangoDataset(folder.getRoot().getPath(), uuid);
        assertThrows(TangoMeshProcessingErrorException.class,
                () -> reconstruction.updateFromTrajectoryAndDataset(dataset, null, null));
    }

    @Test
    public void texturesAMeshWithAnImage() {
        TangoMesh mesh = new TangoMesh();
        mesh.numVertices = 2;
        mesh.verticesByteBuffer = ByteBuffer.allocateDirect(2 * 3 * 4).order(ByteOrder.nativeOrder());
        mesh.verticesByteBuffer.asFloatBuffer().put(new float[] {0, 0, 0, 0.5f, -0.5f, 0});
        Tango3dReconstructionTexturing texturing = new Tango3dReconstructionTexturing(
                new Tango3dReconstructionConfig(Tango3dReconstructionConfig.TANGO_3DR_CONFIG_TEXTURING), mesh);
        TangoCameraIntrinsics color = new TangoCameraIntrinsics();
        color.width = color.height = 2;
        color.fx = color.fy = 2;
        color.cx = color.cy = 1;
        texturing.setColorCalibration(color);
        TangoImageBuffer image = new TangoImageBuffer();
        image.width = image.height = image.stride = 2;
        image.format = ImageFormat.NV21;  // 2x2 luma, then one V, U pair
        // 200 is out of Java's byte range, hence the cast; the buffer keeps unsigned 200 for V.
        image.data = ByteBuffer.allocateDirect(6).put(new byte[] {100, 100, 100, 100, (byte) 200, (byte) 128});
        TangoPoseData pose = new TangoPoseData();
        // The pose arrays start zeroed, so the camera sits at z = -1 and w = 1 makes the rotation
        // identity. Both vertices are then one unit in front of it. Vertex (0, 0, 0) projects to u
        // = 2 * 0 / 1 + 1 = 1, which over a width of 2 is 0.5. Vertex (0.5, -0.5, 0) gives u = 2
        // and v = 0, hence 1 and 0.
        pose.translation[2] = -1;
        pose.rotation[3] = 1;
        texturing.updateTexture(pose, image);

        TangoMesh textured = texturing.getTexturedMesh();
        texturing.release();
        float[] uvs = new float[4];
        textured.texCoords.get(uvs);
        assertArrayEquals(new float[] {0.5f, 0.5f, 1f, 0f}, uvs, 1e-6f);
        byte[] rgb = new byte[3];
        textured.textures[0].data.get(rgb);
        // U is at its centre of 128, so blue stays at luma 100. V is 72 above centre, so red is
        // about 100 + 1.402 * 72 = 201 and green about 100 - 0.714 * 72 = 49.
        assertArrayEquals(new byte[] {(byte) 201, 49, 100}, rgb);
    }

    /** A dataset whose device went from x = 0 at 1 s to x = 2 at 3 s, with a cloud at 2 s. */
    private TangoDataset dataset() throws Exception {
        File dir = folder.newFolder("0f8fad5b-d9cb-469f-a165-70867728950e");
        // Each pose line is time, translation x y z and quaternion x y z w. Each cloud line is
        // time, then one point's x y z and confidence.
        Files.write(new File(dir, "poses").toPath(), "1 0 0 0 0 0 0 1\n3 2 0 0 0 0 0 1\n".getBytes());
        Files.write(new File(dir, "clouds").toPath(), "2 0 0 1 1\n".getBytes());
        return new TangoDataset(folder.getRoot().getPath(), dir.getName());
    }

    @Test
    public void trajectoryInterpolatesTheDatasetPoses() throws Exception {
        TangoDataset dataset = dataset();
        Tango3dReconstructionTrajectory trajectory = Tango3dReconstructionTrajectory
                .createFromAreaDescription(Tango3dReconstructionAreaDescription.createFromDataset(
                        dataset, folder.newFile().getPath(), null));
        // Halfway between the poses at 1 s and 3 s, x is 0 + (2.5 - 1) / 2 * 2 = 1.5.
        TangoPoseData pose = trajectory.getPoseAtTime(2.5);
        assertEquals(1, pose.statusCode);
        assertArrayEquals(new double[] {1.5, 0, 0}, pose.translation, 1e-9);
        // 4 s lies past the last pose, so the status is POSE_INVALID rather than POSE_VALID.
        assertEquals(2, trajectory.getPoseAtTime(4).statusCode);

        reconstruction.updateFromTrajectoryAndDataset(dataset, trajectory, null);
        float[] vertex = new float[3];
        reconstruction.extractFullMesh().vertices.get(vertex);
        // The cloud at 2 s is placed with the pose x = 1, so its point (0, 0, 1) lands at (1, 0,
        // 1).
        assertArrayEquals(new float[] {1, 0, 1}, vertex, 1e-6f);
    }

    @Test
    public void areaDescriptionIsSavedAndLoadedBack() throws Exception {
        File adf = new File(folder.getRoot(), "area.adf");
        Tango3dReconstructionAreaDescription.createFromDataset(dataset(), folder.newFile().getPath(), null)
                .saveToAdf(adf);
        // 3 s is the last recorded pose, so the loaded trajectory must give exactly x = 2.
        TangoPoseData pose = Tango3dReconstructionTrajectory.loadFromAdf(adf).getPoseAtTime(3);
        assertEquals(1, pose.statusCode);
        assertArrayEquals(new double[] {2, 0, 0}, pose.translation, 1e-9);
    }
}
