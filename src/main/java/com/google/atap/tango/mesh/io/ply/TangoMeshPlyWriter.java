package com.google.atap.tango.mesh.io.ply;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.atap.tango.mesh.TangoMesh;
import com.google.atap.tango.mesh.TangoMeshFaceGroup;
import com.google.atap.tango.mesh.TangoMeshUtils;
import com.google.atap.tango.mesh.TangoTexture;
import com.google.atap.tango.mesh.io.TangoMeshFileType;
import com.google.atap.tango.mesh.io.TangoMeshFileWriter;
import com.google.atap.tango.mesh.io.TangoMeshIOProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Writer of Tango Mesh objects to files in the PLY format.
 */
public class TangoMeshPlyWriter implements TangoMeshFileWriter {
    private static final String TAG = TangoMeshPlyWriter.class.getSimpleName();

    // Maximum number of updates for the progress screen.
    private static final int MAX_STEPS = 100;

    private static final int SIZE_OF_FLOAT = Float.SIZE / 8;
    private static final int SIZE_OF_INT = Integer.SIZE / 8;

    // A listener to update the progress screen.
    private TangoMeshIOProgressListener mListener;

    // Current step for the progress listener, up to the MAX_STEPS value.
    private int mCurrentStep = 0;

    // Number of elements written in the file. Vertices, faces, textures, and so on.
    private int mElementsWritten;

    // The mesh object can report progress after a certain number of elements have been written.
    private int mElementsPerUpdate;

    // Constructor.
    public TangoMeshPlyWriter() {}

    @Override
    public void writeMesh(TangoMesh mesh, String filepath, TangoMeshIOProgressListener listener)
            throws IOException {
        mListener = listener;
        saveMeshToFile(filepath, mesh);
    }

    private void reportProgress() {
        if (mListener != null) {
            // One progress step fires each time the running count hits a multiple of
            // mElementsPerUpdate, starting with the very first element, so mCurrentStep can
            // slightly exceed MAX_STEPS once the extra calls outside the loops are counted.
            if (mElementsWritten % mElementsPerUpdate == 0) {
                mCurrentStep++;
                mListener.onProgress(mCurrentStep, MAX_STEPS);
            }
            // The count only advances while a listener is set; without one, progress bookkeeping
            // is skipped entirely.
            mElementsWritten++;
        }
    }

    /**
     * Saves a TangoMesh to disk. Uses a memory mapped file to save content directly to disk,
     * lowering memory use.
     *
     * @param filepath Output file path.
     * @param mesh Mesh instance.
     * @throws IOException If anything goes wrong when saving to disk.
     */
    private void saveMeshToFile(String filepath, TangoMesh mesh) throws IOException {
        // An existing file is removed so the "rw" open starts from an empty file rather than
        // keeping stale trailing bytes.
        File file = new File(filepath);
        if (file.exists()) {
            file.delete();
        }
        mElementsPerUpdate = calculateElementsPerUpdate(mesh);
        mElementsWritten = 0;

        // The header is written through the RandomAccessFile first, and the mapped region begins
        // right after its byte length, so header and body never overlap.
        RandomAccessFile rwFile = new RandomAccessFile(file, "rw");
        FileChannel fileChannel = rwFile.getChannel();
        try {
            // File type 1 is the PLY extension.
            String baseFilepath = filepath.substring(0, filepath.length() -
                    TangoMeshFileType.getFileExtension(1).length());

            // The last path component, minus the extension, names the texture PNGs; for
            // "/a/b/room.ply" with a ".ply" extension this gives "room", and the textures become
            // room0.png, room1.png and so on.
            String[] fileSplit = baseFilepath.split(File.separator);
            String textureName = fileSplit[fileSplit.length - 1];

            String header = buildHeader(mesh, textureName);
            rwFile.write(header.getBytes());

            // The mapped size comes from the same per-mesh arithmetic as
            // calculateMeshFileSizeInBytesWithoutHeader; any change to the fields written below
            // must be matched there, or a put will run past the mapping and throw
            // BufferOverflowException.
            MappedByteBuffer mappedBuffer = fileChannel.map(FileChannel.MapMode.READ_WRITE,
                    header.getBytes().length,
                    (int) calculateMeshFileSizeInBytesWithoutHeader(mesh));
            // Matches "format binary_big_endian" in the header; the two must stay in sync or
            // readers will get byte-swapped values.
            mappedBuffer.order(ByteOrder.BIG_ENDIAN);

            Log.d(TAG, "Writing " + mesh.numVertices + " vertices");
            for (int i = 0; i < mesh.numVertices; i++) {
                // Vertices.
                int baseIndex = i * 3;
                mappedBuffer.putFloat(mesh.vertices.get(baseIndex));
                mappedBuffer.putFloat(mesh.vertices.get(baseIndex + 1));
                mappedBuffer.putFloat(mesh.vertices.get(baseIndex + 2));

                // Colors.
                if (mesh.hasColors) {
                    // Colors are stored with numColorChannels bytes per vertex; only the first
                    // three, or four when alpha exists, are written, matching the header
                    // properties.
                    mappedBuffer.put(mesh.colors.get(mesh.numColorChannels * i));
                    mappedBuffer.put(mesh.colors.get(mesh.numColorChannels * i + 1));
                    mappedBuffer.put(mesh.colors.get(mesh.numColorChannels * i + 2));
                    if (mesh.numColorChannels > 3) {
                        mappedBuffer.put(mesh.colors.get(mesh.numColorChannels * i + 3));
                    }
                    reportProgress();
                }

                // Normals.
                if (mesh.hasNormals) {
                    mappedBuffer.putFloat(mesh.normals.get(baseIndex));
                    mappedBuffer.putFloat(mesh.normals.get(baseIndex + 1));
                    mappedBuffer.putFloat(mesh.normals.get(baseIndex + 2));
                    reportProgress();
                }

                // Texture coordinates.
                if (mesh.hasTexCoords) {
                    Log.d(TAG, "Adding texture coordinates.");
                    mappedBuffer.putFloat(mesh.texCoords.get(i * 2));
                    mappedBuffer.putFloat(mesh.texCoords.get(i * 2 + 1));
                    reportProgress();
                }
                // Counted once per vertex for its position, alongside one count each for colors,
                // normals and texture coordinates, mirroring calculateElementsPerUpdate.
                reportProgress();
            }
            reportProgress();

            // Write faces.
            Log.d(TAG, "Adding " + mesh.numFaces + " faces");

            int[] faces = new int[3];
            for (int groupIdx = 0; groupIdx < mesh.faceGroups.length; groupIdx++) {
                TangoMeshFaceGroup faceGroup = mesh.faceGroups[groupIdx];
                int endFace = faceGroup.startFace + faceGroup.numFaces;
                // Faces are written group by group in startFace order, so the file's face order
                // follows faceGroups rather than plain index order.
                for (int faceIdx = faceGroup.startFace; faceIdx < endFace; faceIdx++) {
                    int baseIndex = faceIdx * 3;
                    faces[0] = mesh.faces.get(baseIndex);
                    faces[1] = mesh.faces.get(baseIndex + 1);
                    faces[2] = mesh.faces.get(baseIndex + 2);

                    // First byte is the number of vertices describing this polygon (always 3).
                    mappedBuffer.put((byte) 3);
                    mappedBuffer.putInt(faces[0]);
                    mappedBuffer.putInt(faces[1]);
                    mappedBuffer.putInt(faces[2]);

                    // Texture coordinates.
                    if (mesh.hasTexCoords) {
                        // Number of elements. Always 6 (three coordinates x-y each).
                        mappedBuffer.put((byte) 6);

                        // Texture coordinates.
                        float[] texCoords = new float[2];
                        for (int sideIdx = 0; sideIdx < 3; sideIdx++) {
                            // Per-face texture coordinates are looked up by vertex index in the
                            // per-vertex texCoords array, so each face repeats the u,v of its
                            // three vertices.
                            texCoords[0] = mesh.texCoords.get(faces[sideIdx] * 2);
                            texCoords[1] = mesh.texCoords.get(faces[sideIdx] * 2 + 1);

                            mappedBuffer.putFloat(texCoords[0]);
                            mappedBuffer.putFloat(texCoords[1]);
                        }

                        // Texture number.
                        mappedBuffer.putInt(faceGroup.textureId);
                    }
                    reportProgress();
                }
            }
            ((Buffer) mappedBuffer).flip();
            reportProgress();

            // Save texture files.
            if (mesh.hasTextures) {
                Log.d(TAG, "Starting to save " + mesh.textures.length + " texture(s).");
                for (int i = 0; i < mesh.textures.length; ++i) {
                    TangoTexture texture = mesh.textures[i];
                    // Textures with a zero dimension or empty data are skipped with a warning, so
                    // the PNG numbering can have gaps while the header still lists every index.
                    if (texture.width != 0 && texture.height != 0 && texture.data.capacity() > 0) {
                        Bitmap bitmap = Bitmap.createBitmap(texture.width,
                                texture.height, Bitmap.Config.ARGB_8888);
                        // The texture data is RGB; a ARGB_8888 bitmap needs four bytes per pixel,
                        // so it is padded to RGBA before copying.
                        ByteBuffer paddedTexture = TangoMeshUtils.convertRGBtoRGBA(
                                texture.data, texture.width, texture.height);
                        bitmap.copyPixelsFromBuffer(paddedTexture);

                        FileOutputStream out = null;
                        try {
                            out = new FileOutputStream(baseFilepath + i + ".png");
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        } finally {
                            if (out != null) {
                                out.close();
                            }
                        }
                    } else {
                        Log.w(TAG, "Invalid texture found: " + i);
                    }
                }
                Log.d(TAG, mesh.textures.length + " texture(s) saved.");
            }
            Log.d(TAG, "Done writing to file.");
        } finally {
            // Both are closed even if writing fails; the final progress report runs only on
            // success.
            rwFile.close();
            fileChannel.close();
        }
        reportProgress();
    }

    // Calculates the number of elements that would be written to the mesh file (vertices, faces,
    // textures, and so on), and divides it by MAX_STEPS so that every time a certain number of
    // elements is written, we can update the progress bar with one step.
    private int calculateElementsPerUpdate(TangoMesh mesh) {
        // Positions and faces count once each, plus one per vertex for each optional attribute.
        // For example, 1000 vertices with normals and 500 faces give 2500 elements, or 25 per
        // step.
        int totalElements = mesh.numVertices + mesh.numFaces;
        if (mesh.hasNormals) {
            totalElements += mesh.numVertices;
        }
        if (mesh.hasColors) {
            totalElements += mesh.numVertices;
        }
        if (mesh.hasTexCoords) {
            totalElements += mesh.numVertices;
        }
        // Make sure at least one element per update (if we have less than MAX_STEPS elements).
        int elementsPerUpdate = totalElements / MAX_STEPS;
        // Below MAX_STEPS elements the division yields 0, which would cause a division by zero in
        // reportProgress.
        return Math.max(1, elementsPerUpdate);
    }

    // Builds a header string describing the mesh file that follows the header.
    private String buildHeader(TangoMesh mesh, String textureName) {
        StringBuilder header = new StringBuilder();
        header.append("ply\n");
        header.append("format binary_big_endian 1.0\n");

        // Texture file names as header comments.
        if (mesh.hasTextures) {
            for (int i = 0; i < mesh.textures.length; ++i) {
                header.append("comment TextureFile " + textureName + i + ".png\n");
            }
        }

        // Vertex header.
        header.append("element vertex " + mesh.numVertices + "\n");
        header.append("property float x\n");
        header.append("property float y\n");
        header.append("property float z\n");

        if (mesh.hasColors) {
            header.append("property uchar red\n");
            header.append("property uchar green\n");
            header.append("property uchar blue\n");
            if (mesh.numColorChannels > 3) {
                header.append("property uchar alpha\n");
            }
        }

        if (mesh.hasNormals) {
            header.append("property float nx\n");
            header.append("property float ny\n");
            header.append("property float nz\n");
        }

        if (mesh.hasTexCoords) {
            header.append("property float texture_u\n");
            header.append("property float texture_v\n");
        }

        // Face header.
        header.append("element face " + mesh.numFaces + "\n");
        // Each face is a one-byte count followed by int indices, which is what the writer emits as
        // 3 and then three ints.
        header.append("property list uchar int vertex_indices\n");
        if (mesh.hasTexCoords) {
            header.append("property list uchar float texcoord\n");
        }
        if (mesh.hasTexCoords) {
            // The texture id is written whenever texture coordinates exist, so this property is
            // declared under the same condition.
            header.append("property int texnumber\n");
        }
        header.append("end_header\n");
        return header.toString();
    }

    private long calculateMeshFileSizeInBytesWithoutHeader(TangoMesh mesh) {
        // Vertices: each vertex is three floats.
        long fileSizeInBytes = mesh.vertices.capacity() * SIZE_OF_FLOAT;
        // Faces: each face is 3 indices.
        fileSizeInBytes += mesh.faces.capacity() * SIZE_OF_INT;
        // Each face starts with a byte containing the number of indices (3).
        fileSizeInBytes += mesh.numFaces;
        if (mesh.hasColors) {
            // Colors: each color is a byte.
            fileSizeInBytes += mesh.colors.capacity();
        }
        if (mesh.hasNormals) {
            // Normals: three floats per normal.
            fileSizeInBytes += mesh.normals.capacity() * SIZE_OF_FLOAT;
        }
        if (mesh.hasTexCoords) {
            // Texture coordinates: two floats per texture coordinate (u, v) per vertex.
            fileSizeInBytes += mesh.texCoords.capacity() * SIZE_OF_FLOAT;

            // Texture coordinates per face: two floats times 3 texture coordinates per vertex (u,v
            // for each vertex) + index for texture in atlas.
            int bytesPerFaceTexCoords = (3 * 2 * SIZE_OF_FLOAT) + SIZE_OF_INT;

            // Add a byte (1B) for the texture coordinate list length of each face.
            fileSizeInBytes += mesh.numFaces * (bytesPerFaceTexCoords + 1);
        }
        return fileSizeInBytes;
    }

    @Override
    public long calculateMeshFileSizeInBytes(TangoMesh mesh) {
        // Header size plus the size of the mesh contents (vertices, faces, textures, and so on).
        long headerSize =
                buildHeader(mesh, "dummy_texture_name").getBytes().length;
        return headerSize + calculateMeshFileSizeInBytesWithoutHeader(mesh);
    }
}
