package com.google.atap.tango.mesh.io;

import com.google.atap.tango.mesh.TangoMesh;

import java.io.IOException;

/**
 * Writes a TangoMesh to a file of one TangoMeshFileType.
 */
public interface TangoMeshFileWriter {
    /**
     * @param mesh Mesh to write.
     * @param filepath Path of the file, ending with the type's extension.
     * @param listener Receives progress updates, may be null.
     * @throws IOException If the file can't be written.
     */
    void writeMesh(TangoMesh mesh, String filepath, TangoMeshIOProgressListener listener)
            throws IOException;

    /**
     * @return Size in bytes of the mesh file the writer would write.
     */
    long calculateMeshFileSizeInBytes(TangoMesh mesh);
}
