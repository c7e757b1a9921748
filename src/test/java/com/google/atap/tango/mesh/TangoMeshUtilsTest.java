/*
 * Checks mergeMeshes and the bounding-box and average-colour helpers on TestMeshes quads. Merging
 * is expected to skip null entries, to shift each later mesh's face indices by the vertex count
 * before it, and to return null when any input has textures. An empty mesh fixes the helpers'
 * results for no data.
 */
package com.google.atap.tango.mesh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// Same sandbox as TangoMeshIOTest: the native library loads into one class loader only.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TangoMeshUtilsTest {
    @Test
    public void mergeRebasesFacesAndRefusesTexturedMeshes() {
        TangoMesh merged = TangoMeshUtils.mergeMeshes(new TangoMesh[] {
                TestMeshes.quad(0, false), null, TestMeshes.quad(2, false)});

        assertEquals(8, merged.numVertices);
        assertEquals(4, merged.numFaces);
        assertTrue(merged.hasNormals && merged.hasColors && !merged.hasTextures);
        // The second quad's indices gain 4, the first quad's vertex count, so 0,1,2 becomes 4,5,6.
        assertArrayEquals(new int[] {0, 1, 2, 0, 2, 3, 4, 5, 6, 4, 6, 7},
                TestMeshes.ints(merged.faces));
        float[] vertices = TestMeshes.floats(merged.vertices);
        assertEquals(24, vertices.length);
        // Index 15 is the x of the sixth vertex, which is vertex 1 of the quad at dx 2: 2 + 1 = 3.
        assertEquals(3, vertices[15], 0);
        assertEquals(24, TestMeshes.floats(merged.normals).length);
        // 8 vertices times 4 colour channels gives 32 bytes.
        assertEquals(32, TestMeshes.bytes(merged.colors).length);

        assertNull(TangoMeshUtils.mergeMeshes(new TangoMesh[] {
                TestMeshes.quad(0, false), TestMeshes.quad(2, true)}));
    }

    @Test
    public void boundingBoxAndAverageColor() {
        TangoMesh mesh = TestMeshes.quad(2, false);
        // The result is min x, y, z then max x, y, z: x spans 2 to 3, y spans 0 to 1, and z spans
        // 0 to 0.5.
        assertArrayEquals(new float[] {2, 0, 0, 3, 1, 0.5f},
                TangoMeshUtils.getMeshBoundingBox(mesh), 0);
        // Each channel is summed over the four vertices and divided by 4 * 255 = 1020: red
        // 255+0+0+10 = 265, green 0+200+0+20 = 220, blue 0+0+128+30 = 158, alpha 255+254+1+40 =
        // 550.
        assertArrayEquals(new float[] {265 / 1020f, 220 / 1020f, 158 / 1020f, 550 / 1020f},
                TangoMeshUtils.getAverageColor(mesh), 1e-6f);

        TangoMesh empty = new TangoMesh();
        assertArrayEquals(new float[6], TangoMeshUtils.getMeshBoundingBox(empty), 0);
        // An empty mesh gives an all-zero box and opaque black.
        assertArrayEquals(new float[] {0, 0, 0, 1}, TangoMeshUtils.getAverageColor(empty), 0);
    }
}
