package com.google.atap.tango.mesh.io.obj;

import com.google.atap.tango.mesh.TangoMesh;
import com.google.atap.tango.mesh.TangoMeshFaceGroup;
import com.google.atap.tango.mesh.TangoTexture;
import com.google.atap.tango.mesh.io.TangoMeshFileByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class that holds information about an OBJ mesh.
 */
class TangoMeshObj {
    /**
     * Byte sizes used to size the direct buffers; Java float and int are always 4 bytes.
     */
    private static final int BYTES_PER_FLOAT = 4;
    private static final int BYTES_PER_INT = 4;

    /**
     * Data structure holding all the needed fields for Obj.
     */
    private TangoMesh mMesh;

    /**
     * List of face groups.
     */
    private List<TangoMeshFaceGroup> mFaceGroups;

    /**
     * Textures id counter.
     */
    private int mLastAddedTextureId = -1;

    /**
     * Constructor.
     *
     * @param mesh Mesh object to be added info to.
     */
    public TangoMeshObj(TangoMesh mesh) {
        // No buffers are allocated here, so setDimensions must run before addVertex or addFace,
        // which write into the buffers it creates.
        mMesh = mesh;
    }

    /**
     * Add a vertex to the mesh.
     *
     * @param vertexArray Array of floats with the vertex (xyz).
     */
    void addVertex(float[] vertexArray) {
        // Appends at the buffer's current position, so more than numVertices * 3 floats overflow
        // the buffer allocated in setDimensions.
        for (float vertex : vertexArray) {
            mMesh.vertices.put(vertex);
        }
    }

    /**
     * Add a normal to the mesh.
     * If the normal
     * buffer is not already initialized, we correct that here.
     *
     * @param normals Array of floats with the vertex normal (xyz).
     */
    void addNormal(float[] normals) {
        // Allocated on the first normal and sized from numVertices, so setDimensions must have run
        // first. Example: 100 vertices need 100 * 3 * 4 = 1200 bytes.
        if (mMesh.normals == null) {
            mMesh.hasNormals = true;
            mMesh.normalsByteBuffer = ByteBuffer.allocateDirect(
                    mMesh.numVertices * 3 * BYTES_PER_FLOAT).order(ByteOrder.nativeOrder());
            mMesh.normals = mMesh.normalsByteBuffer.asFloatBuffer();
        }

        for (float normal : normals) {
            mMesh.normals.put(normal);
        }
    }

    /**
     * Add a texture coordinate to the mesh.
     * If the texCoords
     * buffer is not already initialized, we correct that here.
     *
     * @param texCoords Array of floats with the texture coordinate (xy).
     */
    public void addTexCoords(float[] texCoords) {
        // Allocated on the first coordinate and sized from numVertices. Example: 100 vertices need
        // 100 * 2 * 4 = 800 bytes.
        if (mMesh.texCoords == null) {
            mMesh.hasTexCoords = true;
            mMesh.texCoordsByteBuffer = ByteBuffer.allocateDirect(
                    mMesh.numVertices * 2 * BYTES_PER_FLOAT).order(ByteOrder.nativeOrder());
            mMesh.texCoords = mMesh.texCoordsByteBuffer.asFloatBuffer();
        }

        for (float texCoord : texCoords) {
            mMesh.texCoords.put(texCoord);
        }
    }

    /**
     * Add the color to the mesh.
     * If the color buffer is not already initialized, we correct that here.
     *
     * @param vertexColor Array of floats with the RGB color (RGB) or with alpha (RGBA).
     */
    void addColor(float[] vertexColor) {
        if (mMesh.colors == null) {
            mMesh.hasColors = true;
            // The channel count is fixed by the first color (3 or 4) and decides the buffer size.
            // Later colors are written without checking their length.
            mMesh.numColorChannels = vertexColor.length;
            // Colors take one byte per channel. Example: 100 vertices with RGBA need 400 bytes.
            mMesh.colors = ByteBuffer.allocateDirect(mMesh.numVertices * mMesh.numColorChannels)
                    .order(ByteOrder.nativeOrder());
        }

        for (float color : vertexColor) {
            mMesh.colors.put(TangoMeshFileByteUtils.convertFloatColorToUByte(color));
        }
    }

    /**
     * Add the vertex indexes to the face buffer.
     *
     * @param face TangoMeshObjFace describing a face.
     */
    void addFace(TangoMeshObjFace face) {
        // Only the vertex indices go into the face buffer. The face's texture and normal indices
        // are not stored.
        mMesh.faces.put(face.vertices[0]);
        mMesh.faces.put(face.vertices[1]);
        mMesh.faces.put(face.vertices[2]);

        // With no face group yet, the first face creates one group starting at face 0 with texture
        // id -1. Later faces extend the last group.
        if (mFaceGroups == null) {
            // There is no material.
            TangoMeshFaceGroup faceGroup = new TangoMeshFaceGroup();
            faceGroup.startFace = 0;
            faceGroup.numFaces = 1;
            faceGroup.textureId = -1;

            mFaceGroups = new ArrayList<>();
            mFaceGroups.add(faceGroup);
        } else {
            mFaceGroups.get(mFaceGroups.size() - 1).numFaces++;
        }
    }

    /**
     * Add face group to the mesh.
     *
     * @param textureId TextureId description.
     */
    void addFaceGroup(int textureId) {
        if (mFaceGroups == null) {
            mFaceGroups = new ArrayList<>();
        }

        int startFace = 0;
        int numFaceGroups = mFaceGroups.size();

        if (numFaceGroups > 0) {
            TangoMeshFaceGroup faceGroup = mFaceGroups.get(numFaceGroups - 1);
            // A new group starts right after the last one. Example: last group starts at 10 with 5
            // faces, so the new one starts at 15.
            startFace = faceGroup.startFace + faceGroup.numFaces;
        }

        TangoMeshFaceGroup faceGroup = new TangoMeshFaceGroup();
        faceGroup.startFace = startFace;
        // The group stays empty until addFace counts faces into it.
        faceGroup.numFaces = 0;
        faceGroup.textureId = textureId;

        mFaceGroups.add(faceGroup);
    }

    /**
     * Add a texture to the mesh.
     *
     * @param texture Texture to be added.
     */
    void addTexture(TangoTexture texture) {
        if (mFaceGroups == null) {
            return;
        }
        // Texture i is kept only while there are more face groups than textures. Example: with 2
        // groups, the third texture is dropped.
        if (mLastAddedTextureId >= mFaceGroups.size() - 1) {
            return;
        }
        if (!mMesh.hasTextures) {
            mMesh.hasTextures = true;
            mMesh.textures = new TangoTexture[0];
        }

        mLastAddedTextureId++;
        // The array grows by one element per texture, keeping textures in the order added.
        mMesh.textures = Arrays.copyOf(mMesh.textures, mLastAddedTextureId + 1);
        mMesh.textures[mLastAddedTextureId] = texture;
    }

    /**
     * Get mesh.
     *
     * @return TangoMesh object.
     */
    public TangoMesh getMesh() {
        return mMesh;
    }

    /**
     * Set the mesh dimensions.
     *
     * @param numVertices Number of vertices.
     * @param numFaces Number of faces.
     */
    public void setDimensions(int numVertices, int numFaces) {
        mMesh.numVertices = numVertices;
        mMesh.numFaces = numFaces;

        // Any earlier buffers are replaced. Example: 100 vertices and 50 faces give 1200 and 600
        // bytes.
        mMesh.verticesByteBuffer = ByteBuffer.allocateDirect(
                mMesh.numVertices * 3 * BYTES_PER_FLOAT).order(ByteOrder.nativeOrder());
        mMesh.vertices = mMesh.verticesByteBuffer.asFloatBuffer();

        mMesh.facesByteBuffer = ByteBuffer.allocateDirect(
                numFaces * 3 * BYTES_PER_INT).order(ByteOrder.nativeOrder());
        mMesh.faces = mMesh.facesByteBuffer.asIntBuffer();
    }

    /**
     * Set the face groups to the TangoMesh object.
     */
    public void setFaceGroups() {
        if (mFaceGroups != null) {
            // If no face or group was ever added, mMesh.faceGroups is left untouched.
            mMesh.faceGroups = mFaceGroups.toArray(new TangoMeshFaceGroup[mFaceGroups.size()]);
        }
    }
}
