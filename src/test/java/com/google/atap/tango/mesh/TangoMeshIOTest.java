/*
 * Round-trips the small meshes from TestMeshes through the OBJ and PLY writers and readers in a
 * temporary folder. Each mesh that is read back is compared with the original field by field.
 * Textures go out as PNG files beside the mesh file, named from its base name plus the texture
 * index, and OBJ output also gets a material file. Other cases cover face groups that mix textured
 * and untextured triangles, texture coordinates with no textures, the PLY writer's size
 * prediction, and the progress listener that each reader and writer accepts, whose calls
 * lastProgress collects and checks.
 */
package com.google.atap.tango.mesh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.atap.tango.mesh.io.TangoMeshIOProgressListener;
import com.google.atap.tango.mesh.io.obj.TangoMeshObjReader;
import com.google.atap.tango.mesh.io.obj.TangoMeshObjWriter;
import com.google.atap.tango.mesh.io.ply.TangoMeshPlyReader;
import com.google.atap.tango.mesh.io.ply.TangoMeshPlyWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

// Native graphics, for Bitmaps that keep their pixels through PNG files.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TangoMeshIOTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void objRoundTripKeepsTexturedMesh() throws Exception {
        TangoMesh mesh = TestMeshes.quad(0, true);
        String path = new File(folder.getRoot(), "room.obj").getPath();
        new TangoMeshObjWriter().writeMesh(mesh, path, null);

        // The writer puts its material and texture files beside room.obj and names them after it:
        // room.mtl, and room0.png for texture index 0.
        assertTrue(new File(folder.getRoot(), "room.mtl").exists());
        assertTrue(new File(folder.getRoot(), "room0.png").exists());
        TestMeshes.assertSameMesh(mesh, new TangoMeshObjReader().loadMesh(path, null));
    }

    @Test
    public void plyRoundTripKeepsTexturedMesh() throws Exception {
        TangoMesh mesh = TestMeshes.quad(0, true);
        String path = new File(folder.getRoot(), "room.ply").getPath();
        TangoMeshPlyWriter writer = new TangoMeshPlyWriter();
        // calculateMeshFileSizeInBytes counts the texture name as the 18-character placeholder,
        // while the file written uses the 4-character base name, so the expected length is the
        // computed size minus 18 plus 4.
        writer.writeMesh(mesh, path, null);

        // The size the writer computes (with a placeholder texture name) is the size it writes.
        assertEquals(writer.calculateMeshFileSizeInBytes(mesh) - "dummy_texture_name".length()
                + "room".length(), new File(path).length());
        assertTrue(new File(folder.getRoot(), "room0.png").exists());
        TestMeshes.assertSameMesh(mesh, new TangoMeshPlyReader().loadMesh(path, null));
    }

    @Test
    public void plyRoundTripKeepsTexturedAndUntexturedGroups() throws Exception {
        // Two face groups, one textured and one not, must come back with the same start, count and
        // texture id.
        TangoMesh mesh = TestMeshes.mixedGroups();
        String path = new File(folder.getRoot(), "mixed.ply").getPath();
        new TangoMeshPlyWriter().writeMesh(mesh, path, null);
        TestMeshes.assertSameMesh(mesh, new TangoMeshPlyReader().loadMesh(path, null));
    }

    @Test
    public void texCoordsWithoutTexturesAreWrittenWhole() throws Exception {
        TangoMesh mesh = TestMeshes.quad(0, true);
        // Textures are removed while hasTexCoords and the UV buffer stay, leaving UVs that no
        // texture uses.
        mesh.hasTextures = false;
        mesh.textures = null;
        // A textureId of -1 marks a group without a texture.
        mesh.faceGroups[0].textureId = -1;
        File ply = new File(folder.getRoot(), "plain.ply");
        new TangoMeshPlyWriter().writeMesh(mesh, ply.getPath(), null);
        // each face's texture id is declared in the header
        assertTrue(new String(Files.readAllBytes(ply.toPath()), StandardCharsets.ISO_8859_1)
                .split("end_header")[0].contains("property int texnumber"));
        String obj = new File(folder.getRoot(), "plain.obj").getPath();
        new TangoMeshObjWriter().writeMesh(mesh, obj, null);
        TangoMesh read = new TangoMeshObjReader().loadMesh(obj, null);
        TestMeshes.assertSameMesh(mesh, read);
        // assertSameMesh compares texCoords only when hasTextures is set, so this line checks the
        // UVs separately.
        assertArrayEquals(TestMeshes.floats(mesh.texCoords), TestMeshes.floats(read.texCoords), 0);
    }

    @Test
    public void objMeshWithUntexturedGroupReadsBackAndWritesAgain() throws Exception {
        TangoMesh mesh = TestMeshes.mixedGroups();
        String path = new File(folder.getRoot(), "mixed.obj").getPath();
        new TangoMeshObjWriter().writeMesh(mesh, path, null);
        TangoMesh read = new TangoMeshObjReader().loadMesh(path, null);
        TestMeshes.assertSameMesh(mesh, read);
        // Writing the read mesh a second time checks that the OBJ writer accepts the reader's
        // output, untextured group included; passing only requires that it does not throw.
        new TangoMeshObjWriter().writeMesh(read,
                new File(folder.getRoot(), "again.obj").getPath(), null);
    }

    @Test
    public void readersAndWritersReportProgress() throws Exception {
        TangoMesh mesh = TestMeshes.quad(0, true);
        String obj = new File(folder.getRoot(), "a.obj").getPath();
        String ply = new File(folder.getRoot(), "a.ply").getPath();

        // Both the OBJ writer and the OBJ reader are expected to end at step 100 of 100.
        assertArrayEquals(new int[] {100, 100}, lastProgress(listener ->
                new TangoMeshObjWriter().writeMesh(mesh, obj, listener)));
        assertArrayEquals(new int[] {100, 100}, lastProgress(listener ->
                new TangoMeshObjReader().loadMesh(obj, listener)));
        // The PLY writer steps once per element of a small mesh, out of 100.
        assertEquals(100, lastProgress(listener ->
                new TangoMeshPlyWriter().writeMesh(mesh, ply, listener))[1]);
        // The reader steps once per vertex attribute and face: 4 vertices * 4 attributes + 2 faces.
        assertArrayEquals(new int[] {18, 18}, lastProgress(listener ->
                new TangoMeshPlyReader().loadMesh(ply, listener)));
    }

    /**
     * Like Runnable, but it takes the listener and may throw the checked exceptions of the readers
     * and writers.
     */
    private interface Job {
        void run(TangoMeshIOProgressListener listener) throws Exception;
    }

    /** Runs the job, checks that its steps rise, and returns its last (step, total). */
    private static int[] lastProgress(Job job) throws Exception {
        List<int[]> calls = new ArrayList<>();
        // Each call's step and total are copied into a fresh array, so a later call cannot
        // overwrite an earlier one.
        job.run((step, total) -> calls.add(new int[] {step, total}));
        // More than one call is required, so a job that reports only its end fails here.
        assertTrue(calls.size() > 1);
        for (int i = 1; i < calls.size(); i++) {
            // Steps may repeat but must never fall.
            assertTrue(calls.get(i)[0] >= calls.get(i - 1)[0]);
        }
        // The last pair is returned, for example {100, 100} for the OBJ writer.
        return calls.get(calls.size() - 1);
    }
}
