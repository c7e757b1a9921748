package com.google.atap.tango.mesh.io.ply;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.atap.tango.mesh.TangoMesh;
import com.google.atap.tango.mesh.TangoMeshFaceGroup;
import com.google.atap.tango.mesh.TangoMeshUtils;
import com.google.atap.tango.mesh.TangoTexture;
import com.google.atap.tango.mesh.io.TangoMeshIOProgressListener;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import junit.framework.Assert;

/**
 * The reader for TangoMesh from the PLY format.
 * Texture files are loaded from the directory of the ply file.
 */
public class TangoMeshPlyReader {
    /**
     * Tag used for log messages.
     */
    private static final String TAG = "TangoMeshPlyReader";
    /**
     * Ints and floats in the binary body are four bytes each.
     */
    private static final int SIZE_OF_INT = 4;

    private TangoMeshIOProgressListener mListener;
    /**
     * Set once the header is parsed, so listeners see a fixed total for the whole load.
     */
    private int totalSteps = 0;
    private int currentStep = 0;

    /**
     * Loads a mesh from a PLY file into a TangoMesh object.
     *
     * @param filepath
     *            The path to the mesh file that will be loaded into memory.
     * @param listener
     *            The listener through which progress updates will be received.
     * @return The mesh loaded into memory into a TangoMesh object.
     * @throws java.io.IOException
     *             Thrown if an error occurs while reading the *.ply file.
     */
    public TangoMesh loadMesh(String filepath,
            TangoMeshIOProgressListener listener) throws IOException {
        // The listener may be null, which disables progress reporting.
        mListener = listener;
        return loadMesh(filepath);
    }

    /**
     * Notify the mListener of the number of steps completed.
     */
    private void reportProgress() {
        if (mListener != null) {
            currentStep++;
            mListener.onProgress(currentStep, totalSteps);
        }
    }

    /**
     * Loads a mesh from a PLY into a TangoMesh object.
     *
     * @param filepath
     *            The path to the mesh file that will be loaded into memory.
     * @return The mesh loaded into memory into a TangoMesh object.
     * @throws java.io.IOException
     *             Thrown if an error occurs while reading the *.ply file.
     */
    private TangoMesh loadMesh(String filepath)
            throws IOException {
        TangoMesh mesh = new TangoMesh();
        // The header is parsed in a separate text pass. The returned byte count is how far the
        // binary reader must skip to reach the element data.
        int headerByteCount = setupMesh(filepath, mesh);
        totalSteps = calculateTotalSteps(mesh);
        FileInputStream inputStream = new FileInputStream(filepath);
        DataInputStream dis = new DataInputStream(inputStream);
        try {
            Log.d(TAG, "Reading vertices.");
            // Skips past the text header to the start of the binary body.
            dis.skipBytes(headerByteCount);
            int i;
            // Each vertex is read as position, then colors, then normals, then tex coords. This
            // order must match the property order in the file header, or every later field is
            // misread.
            for (i = 0; i < mesh.numVertices; i++) {
                // DataInputStream reads big-endian values. put stores them into the native-order
                // buffers as values, not bytes.
                mesh.vertices.put(dis.readFloat());
                mesh.vertices.put(dis.readFloat());
                mesh.vertices.put(dis.readFloat());
                reportProgress();
                if (mesh.hasColors) {
                    // Color channels are one byte each; a fourth byte is read only when the header
                    // declared alpha.
                    mesh.colors.put(dis.readByte());
                    mesh.colors.put(dis.readByte());
                    mesh.colors.put(dis.readByte());
                    if (mesh.numColorChannels > 3) {
                        mesh.colors.put(dis.readByte());
                    }
                    reportProgress();
                }
                if (mesh.hasNormals) {
                    mesh.normals.put(dis.readFloat());
                    mesh.normals.put(dis.readFloat());
                    mesh.normals.put(dis.readFloat());
                    reportProgress();
                }
                if (mesh.hasTexCoords) {
                    mesh.texCoords.put(dis.readFloat());
                    mesh.texCoords.put(dis.readFloat());
                    reportProgress();
                }
            }

            Log.d(TAG, "Reading faces.");
            int[] faces = new int[3];
            // With no tex coords, textureId stays -1 for every face. Because lastTextureId starts
            // at -2, the first face still opens one group.
            int textureId = -1;
            int lastTextureId = -2;
            int faceGroupIdx = -1;
            for (i = 0; i < mesh.numFaces; i++) {
                // Every face must start with a vertex count of 3. The assertion fails on any other
                // polygon size.
                int numVertices = dis.readByte();
                Assert.assertEquals(3, numVertices);
                faces[0] = dis.readInt();
                faces[1] = dis.readInt();
                faces[2] = dis.readInt();

                mesh.faces.put(faces[0]);
                mesh.faces.put(faces[1]);
                mesh.faces.put(faces[2]);

                if (mesh.hasTexCoords) {
                    // Textured faces carry six per-face UV ints, which are skipped (6 * 4 = 24
                    // bytes). A texture id follows and is used for grouping.
                    int numTexCoords = dis.readByte();
                    Assert.assertEquals(6, numTexCoords);
                    dis.skipBytes(numTexCoords * SIZE_OF_INT);
                    textureId = dis.readInt();
                }

                // A new group opens whenever the texture id changes, such as an untextured (-1)
                // group after a textured one; faceGroups grows when there are more groups than
                // textures.
                if (textureId != lastTextureId) {
                    lastTextureId = textureId;
                    faceGroupIdx++;
                    if (faceGroupIdx == mesh.faceGroups.length) {
                        mesh.faceGroups = Arrays.copyOf(mesh.faceGroups, faceGroupIdx + 1);
                    }
                    int startFace = 0;
                    if (faceGroupIdx > 0) {
                        TangoMeshFaceGroup lastFaceGroup = mesh.faceGroups[faceGroupIdx - 1];
                        // Groups are laid out back to back, so each starts where the previous one
                        // ended.
                        startFace = lastFaceGroup.startFace
                                + lastFaceGroup.numFaces;
                    }
                    TangoMeshFaceGroup faceGroup = new TangoMeshFaceGroup();
                    faceGroup.startFace = startFace;
                    faceGroup.numFaces = 1;
                    faceGroup.textureId = textureId;
                    mesh.faceGroups[faceGroupIdx] = faceGroup;
                } else {
                    TangoMeshFaceGroup faceGroup = mesh.faceGroups[faceGroupIdx];
                    faceGroup.numFaces += 1;
                }

                reportProgress();
            }

            ((Buffer) mesh.vertices).position(0);
            // Buffers are rewound so that consumers read from the first element rather than from
            // the end of the data just written.
            if (mesh.normals != null) {
                ((Buffer) mesh.normals).position(0);
            }
            if (mesh.colors != null) {
                ((Buffer) mesh.colors).position(0);
            }
            if (mesh.texCoords != null) {
                ((Buffer) mesh.texCoords).position(0);
            }
            ((Buffer) mesh.faces).position(0);
            Log.d(TAG, "Done reading mesh.");
        } finally {
            inputStream.close();
            dis.close();
        }

        return mesh;
    }

    /**
     * Setup the mesh datastructure.
     * @param filepath
     *            The path to the mesh file that will be loaded into memory.
     * @param mesh
     *            The structure that will hold the information from the PLY.
     * @return The number of bytes that should be skipped to jump to the data.
     * @throws IOException
     *             Thrown if an error occurs while reading the *.ply file.
     */
    private int setupMesh(String filepath, TangoMesh mesh) throws IOException {
        // This is a text pass over the same file. It loads textures, counts elements and sizes the
        // buffers before the binary pass.
        FileInputStream inputStream = new FileInputStream(filepath);
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader reader = new BufferedReader(inputStreamReader);
        List<TangoTexture> textures = null;
        String dirPath = null;
        BitmapFactory.Options options = null;

        try {
            String line = reader.readLine();
            if (line == null || !line.equals("ply")) {
                Log.e(TAG, "Not a ply file.");
                throw new IOException("Invalid file format.");
            }
            // Adds one byte for each line's newline. The count assumes single-byte line endings
            // and that the platform charset matches the file's header bytes.
            int byteCount = line.getBytes().length + 1;

            line = reader.readLine();
            while (line != null) {
                byteCount += line.getBytes().length + 1;
                String[] tokens = line.split(" ");
                if (tokens.length >= 3 && tokens[0].equals("comment")
                        && tokens[1].equals("TextureFile")) {
                    // Texture setup runs once, on the first TextureFile comment. Textures are then
                    // loaded from the directory of the ply file.
                    if (textures == null) {
                        textures = new ArrayList<TangoTexture>();
                        String[] splitFilepath = filepath.split(File.separator);
                        // The directory path keeps its trailing separator, so the texture filename
                        // can be appended directly.
                        dirPath = filepath.substring(0, filepath.length()
                                - splitFilepath[splitFilepath.length - 1]
                                        .length());
                        options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    }

                    String texFilename = tokens[2];
                    Bitmap bitmap = BitmapFactory.decodeFile(dirPath
                            + texFilename, options);
                    // A texture that fails to decode is logged and replaced by a one-pixel
                    // placeholder, so later textures keep their index.
                    if (bitmap == null) {
                        Log.w(TAG, "Error loading texture: " + texFilename);
                        TangoTexture placeholder = new TangoTexture();
                        placeholder.width = 1;
                        placeholder.height = 1;
                        placeholder.stride = 1;
                        placeholder.data = TangoMeshUtils.convertRGBAtoRGB(
                                ByteBuffer.allocateDirect(4), 1, 1);
                        textures.add(placeholder);
                    } else {
                        TangoTexture texture = new TangoTexture();
                        texture.width = bitmap.getWidth();
                        texture.height = bitmap.getHeight();
                        // Stride is counted in pixels, equal to the width for a tightly packed
                        // bitmap.
                        texture.stride = texture.width;
                        // Four bytes per ARGB_8888 pixel.
                        ByteBuffer imageData = ByteBuffer
                                .allocateDirect(texture.width * texture.height
                                        * 4);
                        bitmap.copyPixelsToBuffer(imageData);
                        // Textures are kept as RGB, dropping the fourth byte of each pixel read
                        // from the bitmap.
                        texture.data = TangoMeshUtils.convertRGBAtoRGB(
                                imageData, texture.width, texture.height);
                        textures.add(texture);
                    }
                } else if (tokens.length >= 2 && tokens[0].equals("element")) {
                    if (tokens[1].equals("vertex")) {
                        mesh.numVertices = Integer.parseInt(tokens[2]);
                    } else if (tokens[1].equals("face")) {
                        mesh.numFaces = Integer.parseInt(tokens[2]);
                    }
                } else if (tokens.length >= 2 && tokens[0].equals("property")) {
                    // "red" marks color data with three channels; a later "alpha" raises the count
                    // to four.
                    if (tokens[2].equals("red")) {
                        mesh.hasColors = true;
                        mesh.numColorChannels = 3;
                    } else if (tokens[2].equals("alpha")) {
                        mesh.numColorChannels = 4;
                    } else if (tokens[1].equals("float")
                            && (tokens[2].equals("normal_x")
                                    || tokens[2].equals("nx"))) {
                        mesh.hasNormals = true;
                    } else if (tokens[1].equals("float")
                            && (tokens[2].equals("texture_u")
                                    || tokens[2].equals("u"))) {
                        mesh.hasTexCoords = true;
                    }
                } else if (tokens[0].equals("end_header")) {
                    break;
                }

                line = reader.readLine();
            }

            // Counts are checked before allocation so that bad headers fail with an IOException.
            if (mesh.numVertices < 0 || mesh.numFaces < 0) {
                Log.e(TAG, "Invalid element count in ply header.");
                throw new IOException("Invalid file format.");
            }
            // The sizes are computed as longs so that counts near Integer.MAX_VALUE cannot wrap
            // before the comparison. These sizes are later passed to allocateDirect as ints.
            long vertexBytes = (long) mesh.numVertices * 3 * SIZE_OF_INT;
            long faceBytes = (long) mesh.numFaces * 3 * SIZE_OF_INT;
            if (vertexBytes > Integer.MAX_VALUE
                    || faceBytes > Integer.MAX_VALUE) {
                Log.e(TAG, "Element count in ply header too large.");
                throw new IOException("Invalid file format.");
            }
            // Each vertex holds at least three floats and each face at least
            // a count byte and three indices.
            long minDataBytes = vertexBytes
                    + (long) mesh.numFaces * (1 + 3 * SIZE_OF_INT);
            if (minDataBytes > new File(filepath).length()) {
                Log.e(TAG, "Element count exceeds ply file size.");
                throw new IOException("Invalid file format.");
            }

            mesh.verticesByteBuffer = ByteBuffer.allocateDirect(
                    mesh.numVertices * 3 * SIZE_OF_INT).order(
                    ByteOrder.nativeOrder());
            mesh.vertices = mesh.verticesByteBuffer.asFloatBuffer();
            if (mesh.hasColors) {
                mesh.colors = ByteBuffer
                        .allocateDirect(
                                mesh.numVertices
                                        * mesh.numColorChannels)
                        .order(ByteOrder.nativeOrder());
            }
            if (mesh.hasNormals) {
                mesh.normalsByteBuffer = ByteBuffer.allocateDirect(
                        mesh.numVertices * 3 * SIZE_OF_INT)
                        .order(ByteOrder.nativeOrder());
                mesh.normals = mesh.normalsByteBuffer.asFloatBuffer();
            }
            if (mesh.hasTexCoords) {
                mesh.texCoordsByteBuffer = ByteBuffer.allocateDirect(
                        mesh.numVertices * 2 * SIZE_OF_INT)
                        .order(ByteOrder.nativeOrder());
                mesh.texCoords = mesh.texCoordsByteBuffer.asFloatBuffer();
            }
            int numTextures = 0;
            if (textures != null) {
                numTextures = textures.size();
                if (numTextures > 0) {
                    mesh.hasTextures = true;
                    mesh.textures = textures.toArray(new TangoTexture[numTextures]);
                }
            }
            // One face group is allocated per loaded texture, or one group when there are no
            // textures; the face pass adds any further groups.
            int i = numTextures > 0 ? numTextures : 1;
            mesh.facesByteBuffer = ByteBuffer
                    .allocateDirect(
                            mesh.numFaces * 3 * SIZE_OF_INT).order(
                            ByteOrder.nativeOrder());
            mesh.faces = mesh.facesByteBuffer.asIntBuffer();
            mesh.faceGroups = new TangoMeshFaceGroup[i];
            return byteCount;
        } finally {
            inputStream.close();
            inputStreamReader.close();
            reader.close();
        }
    }

    /**
     * Calculate the total number of steps required to load the mesh.
     *
     * @param mesh
     *            The mesh whose header information has been read.
     */
    private int calculateTotalSteps(TangoMesh mesh) {
        // For example, 100 vertices and 50 faces with normals and colors give 100 + 50 + 100 + 100
        // = 350 steps.
        int steps = mesh.numVertices + mesh.numFaces;
        if (mesh.hasNormals) {
            steps += mesh.numVertices;
        }
        if (mesh.hasColors) {
            steps += mesh.numVertices;
        }
        if (mesh.hasTexCoords) {
            steps += mesh.numVertices;
        }

        return steps;
    }
}
