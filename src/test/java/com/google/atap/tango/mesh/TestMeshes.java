/*
 * Builds small meshes for the mesh tests in direct buffers of native byte order, and compares two
 * meshes field by field. quad makes a unit quad with normals and four-channel colours, and
 * optionally UVs with one 2x2 texture of three bytes per pixel. mixedGroups adds an untextured
 * triangle as a second face group. Every buffer is rewound to position 0 before it is returned.
 * floats, ints and bytes copy from the current position through a duplicate, so comparisons see
 * what a consumer would read and the original's position does not move.
 */
package com.google.atap.tango.mesh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * Small meshes for the tests, and a check that two meshes hold the same data.
 */
class TestMeshes {
    /**
     * A unit quad at x offset dx: four coloured vertices with normals, two triangles in one face
     * group, and when textured, UVs and one 2x2 texture.
     */
    static TangoMesh quad(float dx, boolean textured) {
        TangoMesh mesh = new TangoMesh();
        mesh.numVertices = 4;
        mesh.numFaces = 2;
        // 4 vertices * 3 floats * 4 bytes = 48 bytes.
        mesh.verticesByteBuffer = direct(4 * 3 * 4);
        // put leaves the float view's position at its end; the loop below rewinds it.
        mesh.vertices = mesh.verticesByteBuffer.asFloatBuffer()
                .put(new float[] {dx, 0, 0, dx + 1, 0, 0, dx + 1, 1, 0.5f, dx, 1, 0.5f});
        mesh.normalsByteBuffer = direct(4 * 3 * 4);
        // Each normal has unit length, for example (0, -0.6, 0.8): 0.36 + 0.64 = 1.
        mesh.normals = mesh.normalsByteBuffer.asFloatBuffer()
                .put(new float[] {0, 0, 1, 0, -0.6f, 0.8f, 0.6f, 0, 0.8f, 0, 0.6f, -0.8f});
        // Four RGBA bytes per vertex; values above 127 need a byte cast because Java bytes are
        // signed.
        mesh.colors = direct(4 * 4).put(new byte[] {
                (byte) 255, 0, 0, (byte) 255, 0, (byte) 200, 0, (byte) 254,
                0, 0, (byte) 128, 1, 10, 20, 30, 40});
        // 2 faces * 3 indices * 4 bytes = 24 bytes.
        mesh.facesByteBuffer = direct(2 * 3 * 4);
        // The two triangles (0,1,2) and (0,2,3) share the diagonal from vertex 0 to vertex 2.
        mesh.faces = mesh.facesByteBuffer.asIntBuffer().put(new int[] {0, 1, 2, 0, 2, 3});
        mesh.hasNormals = true;
        mesh.hasColors = true;
        mesh.numColorChannels = 4;
        TangoMeshFaceGroup group = new TangoMeshFaceGroup();
        group.numFaces = 2;
        group.textureId = textured ? 0 : -1;
        mesh.faceGroups = new TangoMeshFaceGroup[] {group};
        if (textured) {
            mesh.texCoordsByteBuffer = direct(4 * 2 * 4);
            mesh.texCoords = mesh.texCoordsByteBuffer.asFloatBuffer()
                    .put(new float[] {0, 0, 1, 0, 1, 1, 0.25f, 0.75f});
            TangoTexture texture = new TangoTexture();
            texture.width = 2;
            texture.height = 2;
            texture.stride = 2;
            // 2 * 2 pixels * 3 bytes = 12 bytes.
            texture.data = direct(2 * 2 * 3).put(new byte[] {
                    (byte) 255, 0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255, 7, (byte) 130, 99});
            mesh.textures = new TangoTexture[] {texture};
            mesh.hasTexCoords = true;
            mesh.hasTextures = true;
        }
        // Each put left its buffer at the end; rewinding to 0 makes remaining() cover the whole
        // content for readers and for floats, ints and bytes. Null entries, such as texCoords and
        // texture data on an untextured quad, are skipped.
        for (Buffer buffer : new Buffer[] {mesh.vertices, mesh.normals, mesh.colors, mesh.faces,
                mesh.texCoords, textured ? mesh.textures[0].data : null}) {
            if (buffer != null) {
                buffer.position(0);
            }
        }
        return mesh;
    }

    /** The textured quad plus an untextured triangle over its vertices, in a second face group. */
    static TangoMesh mixedGroups() {
        TangoMesh mesh = quad(0, true);
        mesh.numFaces = 3;
        // The quad's face buffer is replaced outright, so its first two triangles are written
        // again ahead of the new one.
        mesh.facesByteBuffer = direct(3 * 3 * 4);
        mesh.faces = mesh.facesByteBuffer.asIntBuffer().put(new int[] {0, 1, 2, 0, 2, 3, 1, 3, 2});
        // Only the new face buffer needs rewinding; the other buffers come from quad already at
        // position 0.
        mesh.faces.position(0);
        TangoMeshFaceGroup untextured = new TangoMeshFaceGroup();
        // The new group starts at face index 2, right after the quad's two faces, and its triangle
        // (1,3,2) reuses the quad's vertices.
        untextured.startFace = 2;
        untextured.numFaces = 1;
        untextured.textureId = -1;
        mesh.faceGroups = new TangoMeshFaceGroup[] {mesh.faceGroups[0], untextured};
        return mesh;
    }

    static ByteBuffer direct(int bytes) {
        // Float and int views made with asFloatBuffer and asIntBuffer take on this native byte
        // order.
        return ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
    }

    /** Values from the buffer's position on, as a consumer reads them. */
    static float[] floats(FloatBuffer buffer) {
        float[] values = new float[buffer.remaining()];
        // The duplicate shares the content but has its own position, so this read leaves the
        // original's position where it was.
        buffer.duplicate().get(values);
        return values;
    }

    static int[] ints(IntBuffer buffer) {
        int[] values = new int[buffer.remaining()];
        buffer.duplicate().get(values);
        return values;
    }

    static byte[] bytes(ByteBuffer buffer) {
        byte[] values = new byte[buffer.remaining()];
        buffer.duplicate().get(values);
        return values;
    }

    /**
     * Counts, flags, vertices, normals, colours, faces and face groups are always compared;
     * texture coordinates and textures are compared only when the expected mesh has textures.
     */
    static void assertSameMesh(TangoMesh expected, TangoMesh actual) {
        assertEquals(expected.numVertices, actual.numVertices);
        assertEquals(expected.numFaces, actual.numFaces);
        assertArrayEquals(new boolean[] {expected.hasNormals, expected.hasColors,
                expected.hasTexCoords, expected.hasTextures}, new boolean[] {actual.hasNormals,
                actual.hasColors, actual.hasTexCoords, actual.hasTextures});
        assertArrayEquals(floats(expected.vertices), floats(actual.vertices), 0);
        assertArrayEquals(floats(expected.normals), floats(actual.normals), 0);
        assertEquals(expected.numColorChannels, actual.numColorChannels);
        assertArrayEquals(bytes(expected.colors), bytes(actual.colors));
        assertArrayEquals(ints(expected.faces), ints(actual.faces));
        assertEquals(expected.faceGroups.length, actual.faceGroups.length);
        for (int i = 0; i < expected.faceGroups.length; i++) {
            assertArrayEquals(new int[] {expected.faceGroups[i].startFace,
                    expected.faceGroups[i].numFaces, expected.faceGroups[i].textureId},
                    new int[] {actual.faceGroups[i].startFace, actual.faceGroups[i].numFaces,
                    actual.faceGroups[i].textureId});
        }
        // When the expected mesh has no textures, texCoords are not compared here even when
        // present.
        if (expected.hasTextures) {
            assertArrayEquals(floats(expected.texCoords), floats(actual.texCoords), 0);
            assertEquals(expected.textures.length, actual.textures.length);
            for (int i = 0; i < expected.textures.length; i++) {
                TangoTexture want = expected.textures[i];
                TangoTexture got = actual.textures[i];
                assertArrayEquals(new int[] {want.width, want.height, want.stride},
                        new int[] {got.width, got.height, got.stride});
                // Texture bytes are compared from each buffer's current position onward.
                assertArrayEquals(bytes(want.data), bytes(got.data));
            }
        }
    }
}
