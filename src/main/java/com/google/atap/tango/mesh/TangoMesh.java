package com.google.atap.tango.mesh;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * A triangle mesh. Vertex attributes are stored per vertex: three floats per vertex and normal,
 * two per texture coordinate and numColorChannels unsigned bytes per color. Faces are three
 * vertex indices each, grouped into faceGroups that share one texture.
 *
 * The float and int buffers are views of the direct *ByteBuffer fields, which native code fills.
 */
public class TangoMesh {
    public int numVertices = 0;
    public int numFaces = 0;

    public boolean hasNormals = false;
    public boolean hasColors = false;
    public boolean hasTexCoords = false;
    public boolean hasTextures = false;

    public ByteBuffer verticesByteBuffer;
    /**
     * Example: numVertices 100 gives 300 floats, or 1200 bytes in verticesByteBuffer.
     */
    public FloatBuffer vertices;
    public ByteBuffer normalsByteBuffer;
    public FloatBuffer normals;
    public ByteBuffer texCoordsByteBuffer;
    public FloatBuffer texCoords;
    public ByteBuffer facesByteBuffer;
    /**
     * 3 * numFaces ints, each a vertex index.
     */
    public IntBuffer faces;

    /**
     * Colors as unsigned bytes, RGBA unless a reader found only RGB.
     */
    public ByteBuffer colors;
    /**
     * 3 for RGB colors, in which case colors holds numVertices * 3 bytes.
     */
    public int numColorChannels = 4;

    public TangoMeshFaceGroup[] faceGroups;
    public TangoTexture[] textures;

    /**
     * Grid cell the mesh was extracted from, for meshes of a reconstruction segment.
     */
    public int[] index = new int[3];

    /**
     * Native memory behind the buffers of a natively filled mesh, 0 for meshes made in Java.
     * Native code sets it; TangoMeshUtils.releaseMesh frees it.
     */
    private long nativeHandle = 0;

    public TangoMesh() {
    }

    /**
     * 0 when there is no native memory to free.
     */
    public long getNativeHandle() {
        return nativeHandle;
    }
}
