package com.google.atap.tango.mesh.io.obj;

/**
 * Class that holds information about an OBJ Face.
 */
class TangoMeshObjFace {
    /**
     * 3 Vertex indexes for a triangle.
     */
    int[] vertices = new int[3];

    /**
     * 3 Texture indexes for a triangle.
     */
    int[] texCoords = new int[3];

    /**
     * 3 Normal indexes for a triangle.
     */
    int[] normals = new int[3];

    /**
     * Returns the stored array itself, so changes by the caller show up in this face.
     */
    int[] getVertices() {
        return vertices;
    }

    /**
     * Keeps the array reference as given, with no copy.
     */
    void setVertices(int[] vertexIndices) {
        vertices = vertexIndices;
    }

    int[] getTexCoordsIndexes() {
        return texCoords;
    }

    void setTexCoords(int[] uvIndices) { texCoords = uvIndices; }

    int[] getNormalsIndexes() {
        return normals;
    }

    void setNormals(int[] normalIndices) {
        normals = normalIndices;
    }
}
