package com.google.atap.tango.mesh;

/**
 * A run of numFaces faces from startFace that use the texture textureId (-1 for none).
 */
public class TangoMeshFaceGroup {
    /**
     * Counted in faces, not ints: the group's first index is at faces[3 * startFace].
     */
    public int startFace;
    public int numFaces;
    public int textureId;
}
