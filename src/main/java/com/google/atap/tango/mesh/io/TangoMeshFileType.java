package com.google.atap.tango.mesh.io;

/**
 * Mesh file types: 0 is OBJ, 1 is PLY.
 */
public class TangoMeshFileType {
    private static final String[] EXTENSIONS = {".obj", ".ply"};

    /**
     * @param fileType 0 for OBJ, 1 for PLY.
     * @return The file name extension with its dot.
     */
    public static String getFileExtension(int fileType) {
        // An index outside the array fails here with a message naming the type, not as an array
        // index error.
        if (fileType < 0 || fileType >= EXTENSIONS.length) {
            throw new IllegalArgumentException("Unknown mesh file type: " + fileType);
        }
        return EXTENSIONS[fileType];
    }
}
