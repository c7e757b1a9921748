package com.google.atap.tango.mesh.io.obj;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.atap.tango.mesh.TangoMesh;
import com.google.atap.tango.mesh.TangoMeshFaceGroup;
import com.google.atap.tango.mesh.TangoMeshUtils;
import com.google.atap.tango.mesh.TangoTexture;
import com.google.atap.tango.mesh.io.TangoMeshFileByteUtils;
import com.google.atap.tango.mesh.io.TangoMeshFileType;
import com.google.atap.tango.mesh.io.TangoMeshFileWriter;
import com.google.atap.tango.mesh.io.TangoMeshIOProgressListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Class that converts the TangoMesh object into an OBJ file and writes it to
 * disk.
 */
public class TangoMeshObjWriter implements TangoMeshFileWriter {
    /**
     * Values sent to the listener run from 1 up to MAX_STEPS; the texture pass then sends
     * MAX_STEPS itself.
     */
    private static final String TAG = TangoMeshObjWriter.class.getSimpleName();
    // Updates will be sent using increments of 1%
    private static final int MAX_STEPS = 100;

    private TangoMeshIOProgressListener mListener;

    // Number of progress updates sent so far.
    private int mCurrentStep = 0;

    // Number of elements (faces, texture coordinates, normals and vertices)
    // per progress update.
    private int mElementsPerUpdate;
    // Number of elements written so far.
    private int mElementsWritten;

    /**
     * This saves a TangoMesh mesh into Obj.
     *
     * @param mesh
     *            The TangoMesh object to save into the file.
     * @param filepath
     *            The filepath that identifies the mesh.
     * @param listener
     *            The listener through which progress updates will be received.
     * @throws java.io.IOException
     *             Thrown if an error occurs while saving the *.obj file.
     */
    @Override
    public void writeMesh(TangoMesh mesh, String filepath,
            TangoMeshIOProgressListener listener) throws IOException {
        // The listener is kept in a field so reportProgress can reach it during saveMeshToFile. It
        // may be null, which turns progress reporting off.
        mListener = listener;
        saveMeshToFile(filepath, mesh);
    }

    /**
     * Reports progress in terms of the number of elements written so far.
     * Progress is communicated through the TangoMeshIOProgressListener given to
     * writeMesh. In order to keep the number of step updates under control
     * (the actual number of calls could be very high) the listener is only
     * notified every 1% of the processing completed. If there is no listener
     * nothing is counted.
     */
    private void reportProgress() {
        // With no listener, mElementsWritten stays at zero, so the modulo test below is never
        // evaluated.
        if (mListener != null) {
            // Notifies on the first element, because 0 % n == 0, and then again every
            // mElementsPerUpdate elements. For example, with 55 elements per update, notifications
            // go out at elements 0, 55, 110 and so on.
            if (mElementsWritten % mElementsPerUpdate == 0) {
                mCurrentStep++;
                mListener.onProgress(mCurrentStep, MAX_STEPS);
            }
            // Counted after the check so that the very first element produces step 1.
            mElementsWritten++;
        }
    }

    /**
     * Saves the TangoMesh into the specified file. The file will be an obj
     * file, with an accompanying mtl file and png textures if the mesh has
     * textures.
     *
     * @param filepath
     *            Filepath for file to save the mesh to.
     * @param mesh
     *            Mesh to save to obj file assuming the mesh has a consistent
     *            format (all vertices have the same user data the same way all
     *            faces have index to vertices)
     * @throws java.io.IOException
     *             Thrown if an error occurs while saving the *.obj file.
     */
    private void saveMeshToFile(String filepath, TangoMesh mesh)
            throws IOException {
        // The mesh name is the last path segment minus the extension. It is used for the relative
        // mtllib and map_Kd references, so the .mtl and .png files must sit beside the .obj file.
        String[] splitFilepath = filepath.split(File.separator);
        String meshName = splitFilepath[splitFilepath.length - 1];
        // Assumes filepath ends with the extension of file type 0. The same number of characters
        // is cut off whatever the actual suffix is.
        meshName = meshName.substring(0, meshName.length()
                - TangoMeshFileType.getFileExtension(0)
                        .length());
        File file = new File(filepath);
        BufferedOutputStream stream = new BufferedOutputStream(
                new FileOutputStream(file));

        // Precompute the number of elements each progress update should have.
        mElementsPerUpdate = calculateElementsPerUpdate(mesh);
        mElementsWritten = 0;

        // Write header.
        try {
            // The header line carries the vertex and face counts in the form "#tango v N f M".
            stream.write(("#tango v " + mesh.numVertices + " f "
                    + mesh.numFaces + "\n").getBytes());
            // mtllib is written only for textured meshes. Its name has to match the .mtl file
            // written after the .obj file is closed.
            if (mesh.hasTextures) {
                stream.write(("mtllib " + meshName + ".mtl\n").getBytes());
            }

            // A single buffer is reused and cleared for every line, so each element needs only one
            // string conversion.
            StringBuffer fileContent = new StringBuffer();

            // Write vertices.
            Log.d(TAG, "Saving vertices to file.");
            for (int i = 0; i < mesh.numVertices; ++i) {
                // Clearing the buffer first keeps text from the previous element out of this line.
                fileContent.setLength(0);

                vertexToString(mesh, fileContent, i);
                stream.write(fileContent.toString().getBytes());

                reportProgress();
            }

            // Write normals.
            Log.d(TAG, "Saving normals to file.");
            // Normals are written in vertex order, so normal k matches vertex k and faces can
            // reuse the vertex index for the vn field.
            if (mesh.hasNormals) {
                for (int i = 0; i < mesh.numVertices; ++i) {
                    fileContent.setLength(0);

                    vertexNormalToString(mesh, fileContent, i);
                    stream.write(fileContent.toString().getBytes());

                    reportProgress();
                }
            }

            // Write texture coordinates
            Log.d(TAG, "Saving texture coordinates to file.");
            // The texture coordinate section is gated on hasTexCoords. faceToString adds vt indices
            // based on the same flag, so the references resolve.
            if (mesh.hasTexCoords) {
                for (int i = 0; i < mesh.numVertices; ++i) {
                    fileContent.setLength(0);

                    texCoordsToString(mesh, fileContent, i);
                    stream.write(fileContent.toString().getBytes());

                    reportProgress();
                }
            }

            // Write faces.
            Log.d(TAG, "Saving faces to file.");
            TangoMeshFaceGroup faceGroup;
            // Faces are written group by group. Every group is preceded by a usemtl line so that
            // later faces pick up that group's texture.
            for (int j = 0; j < mesh.faceGroups.length; ++j) {
                faceGroup = mesh.faceGroups[j];
                if (mesh.hasTextures) {
                    // The material name comes from textureId. It has to match the "material%d"
                    // index that the .mtl section derives from the texture's position in
                    // mesh.textures.
                    stream.write(String
                            .format("usemtl material%d\n",
                                    faceGroup.textureId).getBytes());
                }

                // Groups cover the face range [startFace, startFace + numFaces).
                int endFace = faceGroup.startFace + faceGroup.numFaces;
                for (int i = faceGroup.startFace; i < endFace; ++i) {
                    fileContent.setLength(0);

                    faceToString(mesh, fileContent, i);
                    stream.write(fileContent.toString().getBytes());

                    reportProgress();
                }
            }

            Log.d(TAG, "Obj save completed.");
        } finally {
            // The finally block flushes and closes the .obj stream even if a write fails. The .mtl
            // file is only started after the .obj file is complete.
            stream.flush();
            stream.close();
        }

        if (mesh.hasTextures) {
            Log.d(TAG, "Starting to save " + mesh.textures.length
                    + " texture(s).");
            // Same extension stripping as the mesh name, but the directory is kept. The .mtl and
            // .png paths then sit next to the .obj file.
            String baseFilepath = filepath.substring(0,
                    filepath.length()
                    - TangoMeshFileType.getFileExtension(
                            0).length());
            File file1 = new File(baseFilepath + ".mtl");
            stream = new BufferedOutputStream(new FileOutputStream(file1));
            try {
                for (int i = 0; i < mesh.textures.length; ++i) {
                    TangoTexture texture = mesh.textures[i];
                    // Textures with a zero dimension or empty data are logged and skipped. They
                    // get no newmtl entry and no .png file, so a usemtl pointing at them has no
                    // match.
                    if (texture.width != 0 && texture.height != 0
                            && texture.data.capacity() > 0) {
                        Bitmap bitmap = Bitmap.createBitmap(texture.width,
                                texture.height, Bitmap.Config.ARGB_8888);
                        // Texture data is stored as RGB. Android's ARGB_8888 bitmap expects four
                        // bytes per pixel, so the data is padded to RGBA before the copy.
                        ByteBuffer paddedTexture = TangoMeshUtils
                                .convertRGBtoRGBA(texture.data, texture.width,
                                        texture.height);
                        bitmap.copyPixelsFromBuffer(paddedTexture);
                        FileOutputStream out = null;
                        try {
                            // PNG files are numbered by texture index, for example mesh0.png and
                            // mesh1.png. map_Kd refers to the same name without the directory.
                            out = new FileOutputStream(baseFilepath + i
                                    + ".png");
                            // The quality value 100 is ignored for lossless PNG output.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

                            stream.write(String.format("newmtl material%d\n", i)
                                    .getBytes());
                            stream.write("Ka 1.000000 1.000000 1.000000\n"
                                    .getBytes());
                            stream.write("Kd 1.000000 1.000000 1.000000\n"
                                    .getBytes());
                            stream.write("Ks 0.000000 0.000000 0.000000\n"
                                    .getBytes());
                            stream.write("Tr 1.000000\n".getBytes());
                            stream.write("illum 1\n".getBytes());
                            stream.write("Ns 0.000000\n".getBytes());
                            stream.write(("map_Kd " + meshName + i + ".png\n")
                                    .getBytes());
                        } finally {
                            // The PNG stream is closed per texture, even when the .mtl writes
                            // throw, so no file handles leak inside the loop.
                            if (out != null) {
                                out.close();
                            }
                        }
                    } else {
                        Log.w(TAG, "Invalid texture found: " + i);
                    }
                }
            } finally {
                stream.flush();
                stream.close();
            }

            // The final 100% update is sent only on the textured path. Untextured meshes end on
            // whatever step the element count reached.
            if (mListener != null) {
                mListener.onProgress(MAX_STEPS, MAX_STEPS);
            }
            Log.d(TAG, mesh.textures.length + " texture(s) saved.");
        }
    }

    /**
     * This calculates how many steps should be contained within each progress
     * update. The actual number of updates is defined as constant.
     * @param mesh
     *            The mesh to have its information written to the file.
     */
    public int calculateElementsPerUpdate(TangoMesh mesh) {
        // Texture coordinates count twice per vertex because each one has u and v. For example,
        // 1000 vertices, 1500 faces, normals and tex coords give 1000 + 1500 + 1000 + 2000 = 5500
        // elements, and 5500 / 100 = 55 per update.
        int totalElements = mesh.numVertices + mesh.numFaces;
        if (mesh.hasNormals)
            totalElements += mesh.numVertices;
        if (mesh.hasTexCoords)
            totalElements += 2 * mesh.numVertices;

        // The value is at least 1, so meshes with fewer than 100 elements still report, and
        // reportProgress never divides by zero.
        return Math.max(totalElements / MAX_STEPS, 1);
    }

    /**
     * Writes a vertex to string so it can be saved to disk.
     *
     * @param mesh
     *            The mesh object storing the information from the mesh.
     * @param fileContent
     *            The string buffer with the file content.
     * @param i
     *            The index from the vertex to be written.
     */
    private void vertexToString(TangoMesh mesh, StringBuffer fileContent, int i) {
        // Vertices are packed as x, y, z floats, so vertex i starts at float 3 * i.
        fileContent.append("v ").append(mesh.vertices.get(i * 3)).append(" ")
                .append(mesh.vertices.get(i * 3 + 1)).append(" ")
                .append(mesh.vertices.get(i * 3 + 2));
        // Colors are stored as unsigned bytes of numColorChannels each. They are written as floats
        // after the position, which gives the "v x y z r g b [a]" form.
        if (mesh.hasColors) {
            fileContent
            .append(" ")
                    .append(TangoMeshFileByteUtils.convertUByteToFloat(
                            mesh.colors.get(mesh.numColorChannels * i)))
                    .append(" ")
                    .append(TangoMeshFileByteUtils
                            .convertUByteToFloat(
                                    mesh.colors.get(mesh.numColorChannels * i + 1))
                                    )
                    .append(" ")
                    .append(TangoMeshFileByteUtils
                            .convertUByteToFloat(
                                    mesh.colors.get(mesh.numColorChannels * i + 2))
                                    );
            // A fourth channel is written only for meshes with more than three channels. It
            // appears as a seventh value on the line.
            if (mesh.numColorChannels > 3) {
                fileContent
                .append(" ")
                .append(TangoMeshFileByteUtils.convertUByteToFloat(mesh.colors
                        .get(mesh.numColorChannels * i + 3)));

            }
        }
        fileContent.append("\n");
    }

    /**
     * Write texture coordinates of a vertex to string so it can be saved to
     * disk.
     * @param mesh
     *            The mesh object storing the information from the mesh.
     * @param fileContent
     *            The string buffer with the file content.
     * @param i
     *            The index from the vertex to be written.
     */
    private void texCoordsToString(TangoMesh mesh, StringBuffer fileContent,
            int i) {
        // Texture coordinates are packed as u, v pairs, so vertex i starts at float 2 * i.
        fileContent.append("vt ").append(mesh.texCoords.get(i * 2)).append(" ")
                .append(mesh.texCoords.get(i * 2 + 1));
        fileContent.append("\n");
    }

    /**
     * Write normal information of a vertex to string so it can be saved to
     * disk.
     * @param mesh
     *            The mesh object storing the information from the mesh.
     * @param fileContent
     *            The string buffer with the file content.
     * @param i
     *            The index from the vertex to be written.
     */
    private void vertexNormalToString(TangoMesh mesh, StringBuffer fileContent,
            int i) {
        // Normals are packed like vertices, with three floats per vertex.
        fileContent.append("vn ").append(mesh.normals.get(i * 3)).append(" ")
                .append(mesh.normals.get(i * 3 + 1)).append(" ")
                .append(mesh.normals.get(i * 3 + 2)).append("\n");
    }

    /**
     * Writes a face comprised of three vertices to string so it can be saved to
     * disk.
     *
     * @param mesh
     *            The mesh object storing the information from the mesh.
     * @param fileContent
     *            The string buffer with the file content.
     * @param i
     *            The index from the face to be written.
     */
    private void faceToString(TangoMesh mesh, StringBuffer fileContent, int i) {
        // Obj format starts with 1 as the first index instead of 0. Every index
        // field should be increased by one.
        int[] indices = {
                mesh.faces.get(i * 3) + 1,
                mesh.faces.get(i * 3 + 1) + 1,
                mesh.faces.get(i * 3 + 2) + 1
        };
        // Attributes are per vertex, so the same index is used for v, vt and vn. The output looks
        // like "f 1/1/1 2/2/2 3/3/3", or "f 1//1 2//2 3//3" without tex coords, or "f 1/1/ ..."
        // without normals.
        fileContent.append("f");
        for (int j = 0; j < 3; ++j) {
            fileContent.append(" ").append(indices[j]).append("/");
            if (mesh.hasTexCoords) {
                fileContent.append(indices[j]);
            }
            fileContent.append("/");
            if (mesh.hasNormals) {
                fileContent.append(indices[j]);
            }
        }
        fileContent.append("\n");
    }

    /**
     * Sums the character length of each generated line. It covers the header prefix plus one
     * newline, then the vertex, normal, tex coord and face lines, computed the same way the writer
     * builds them.
     */
    @Override
    public long calculateMeshFileSizeInBytes(TangoMesh mesh) {
        long fileSize = 0;

        if (mesh != null) {
            // The header size is "#tango " plus one byte for the trailing newline.
            fileSize = "#tango ".getBytes().length + 1;
            StringBuffer fileContent = new StringBuffer();
            int i;
            // Write vertices.
            for (i = 0; i < mesh.numVertices; ++i) {
                fileContent.setLength(0);
                vertexToString(mesh, fileContent, i);
                fileSize += fileContent.length();
            }
            // Write normals.
            if (mesh.hasNormals) {
                for (i = 0; i < mesh.numVertices; ++i) {
                    fileContent.setLength(0);

                    vertexNormalToString(mesh, fileContent, i);
                    fileSize += fileContent.length();
                }
            }

            // Write texture coordinates
            if (mesh.hasTexCoords) {
                for (i = 0; i < mesh.numVertices; ++i) {
                    fileContent.setLength(0);

                    texCoordsToString(mesh, fileContent, i);
                    fileSize += fileContent.length();
                }
            }
            // Faces are counted by index over the whole mesh, independent of face groups.
            for (i = 0; i < mesh.numFaces; ++i) {
                fileContent.setLength(0);
                faceToString(mesh, fileContent, i);

                fileSize += fileContent.length();
            }
        }

        return fileSize;
    }
}
