package com.google.atap.tango.mesh.io.obj;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.google.atap.tango.mesh.TangoMesh;
import com.google.atap.tango.mesh.TangoMeshUtils;
import com.google.atap.tango.mesh.TangoTexture;
import com.google.atap.tango.mesh.io.TangoMeshIOProgressListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.StringTokenizer;

/**
 * Load meshes from OBJ files.
 *
 * This file loads a mesh from an OBJ file written by the Tango library.
 *
 * NOTE : It assumes (but does not check!):
 *        - There is at most one texture per face.
 *        - All paths are relative to the .obj file.
 */
public class TangoMeshObjReader {
    private static final String TAG = "TangoMeshObjReader";

    /**
     * Set only by the public loadMesh. It may be null, and every use checks for that.
     */
    private TangoMeshIOProgressListener mListener;

    /**
     * loadMesh.
     *
     * @param fileName File to load mesh from.
     * @param progressListener Progress listener.
     * @return The mesh for this file.
     * @throws IOException
     */
    public TangoMesh loadMesh(String fileName, TangoMeshIOProgressListener progressListener)
            throws IOException  {
        mListener = progressListener;

        return loadMesh(fileName);
    }

    /**
     * loadMesh.
     *
     * @param fileName File to load mesh from.
     * @return The mesh for this file.
     * @throws IOException
     */
    private TangoMesh loadMesh(String fileName) throws IOException {
        String matFilename = null;
        String line;

        LineNumberReader input = new LineNumberReader(new FileReader(fileName));

        // read the header and verify it is a mesh file written by Tango.
        line = input.readLine();
        // The first line must start with "#tango ". It also carries the counts that size every
        // buffer, so parsing cannot go on without it.
        if ((line == null) || !line.startsWith("#tango ")) {
            input.close();
            Log.e(TAG, "Obj now writen with the Tango Library, mesh will be invalid.");
            throw new IOException("Invalid file format. Not written by Tango Library.");
        }

        // Initialise the Mesh.
        TangoMeshObj objMesh = new TangoMeshObj(new TangoMesh());

        // These flags reflect only lines read so far. A face line therefore reads UV and normal
        // indices only if "vt"/"vn" lines came before it.
        boolean hasTextures = false;
        boolean hasNormals = false;
        boolean hasUvs = false;

        // Parse the Header.
        parseHeader(objMesh, line);

        // Parse file.
        line = input.readLine();

        while (line != null) {
            if (line.length() > 0) {
                // The trailing spaces in "v ", "vn " and "vt " keep those prefixes apart. "f" has
                // no space and matches any line starting with f.
                if (line.startsWith("mtllib")) {
                    // Material file.
                    matFilename = parseMaterialFilename(line);
                    hasTextures = !TextUtils.isEmpty(matFilename);
                } else if (line.startsWith("v ")) {
                    // Vertex.
                    parseVertex(objMesh, line);
                } else if (line.startsWith("vn ")) {
                    // Vertex normal.
                    if (mListener != null) {
                        // Progress reports fixed stages, not a fraction of the file read.
                        mListener.onProgress(30, 100);
                    }

                    hasNormals = true;

                    objMesh.addNormal(parseNormal(line));
                } else if (line.startsWith("vt ")) {
                    // Texture coordinate (UV).
                    if (mListener != null) {
                        mListener.onProgress(30, 100);
                    }

                    hasUvs = true;
                    objMesh.addTexCoords(parseTexCoord(line));
                } else if (hasTextures && line.startsWith("usemtl")) {
                    // Face group using a new material.
                    objMesh.addFaceGroup(parseTextureId(line));
                } else if (line.startsWith("f")) {
                    // Face.
                    if (mListener != null) {
                        mListener.onProgress(60, 100);
                    }

                    TangoMeshObjFace face = parseFace(line, hasUvs, hasNormals);

                    // parseFace returns null only for a face with more than three indices.
                    if (face == null) {
                        throw new IOException("Invalid file format. No Faces found");
                    }
                    objMesh.addFace(face);
                }
            }

            // Read the next line from the file.
            line = input.readLine();
        }
        input.close();

        // Read in the textures if used.
        if (hasTextures) {
            // The directory of the .obj file, with its trailing separator. Example:
            // "/data/mesh/a.obj" gives "/data/mesh/". With no separator it is "".
            String[] splitFilepath = fileName.split(File.separator);
            String dirPath = fileName.substring(0, fileName.length()
                    - splitFilepath[splitFilepath.length - 1].length());

            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // ARGB_8888 is 4 bytes per pixel, which matches the width * height * 4 buffer
                // below.
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                // Names from the files are resolved against dirPath and must stay inside it.
                // Otherwise the material counts as missing.
                if (!isInsideDirectory(dirPath, matFilename)) {
                    throw new FileNotFoundException(matFilename);
                }

                LineNumberReader materialInput =
                        new LineNumberReader(new FileReader(dirPath + matFilename));

                line = materialInput.readLine();

                while (line != null) {
                    if (line.startsWith("map_Kd")) {
                        String texFilename = parseTextureFilename(line);

                        Bitmap bitmap = isInsideDirectory(dirPath, texFilename)
                                ? BitmapFactory.decodeFile(dirPath + texFilename, options) : null;

                        if (bitmap == null) {
                            Log.w(TAG, "Error loading texture: " + texFilename);
                        } else {
                            TangoTexture texture = new TangoTexture();

                            texture.width = bitmap.getWidth();
                            texture.height = bitmap.getHeight();
                            // Stride is counted in pixels and equals the width because the copied
                            // rows are tightly packed.
                            texture.stride = texture.width;

                            // Example: a 256 x 256 bitmap needs 262144 bytes.
                            ByteBuffer imageData = ByteBuffer.allocateDirect(
                                    texture.width * texture.height * 4);

                            bitmap.copyPixelsToBuffer(imageData);

                            // Drop the alpha channel of the decoded bitmap.
                            texture.data = TangoMeshUtils.convertRGBAtoRGB(imageData, texture.width
                                    , texture.height);

                            // Textures are appended in "map_Kd" order. addTexture keeps at most
                            // one per face group.
                            objMesh.addTexture(texture);
                        }
                    }

                    line = materialInput.readLine();
                }
                materialInput.close();
            } catch (FileNotFoundException e) {
                // A missing material file is only logged, and the mesh is returned without
                // textures.
                Log.w(TAG, "Error reading material file: " + matFilename, e);
            }
        }

        if (mListener != null) {
            mListener.onProgress(100, 100);
        }

        TangoMesh mesh = objMesh.getMesh();
        // Must run after every face is added, because the array is copied from the list at this
        // point.
        objMesh.setFaceGroups();

        // Set position of each buffer to the start.
        if (mesh.vertices != null) {
            ((Buffer) mesh.vertices).position(0);
        }
        // The puts left each buffer's position at its end, and readers expect position 0. The
        // Buffer cast calls Buffer.position(int), which exists on all Java versions; subclasses
        // only override it from Java 9.
        if (mesh.normals != null) {
            ((Buffer) mesh.normals).position(0);
        }
        if (mesh.colors != null) {
            ((Buffer) mesh.colors).position(0);
        }
        if (mesh.texCoords != null) {
            ((Buffer) mesh.texCoords).position(0);
        }
        if (mesh.faces != null) {
            ((Buffer) mesh.faces).position(0);
        }

        return mesh;
    }

    /**
     * Check that a file name referenced by the mesh resolves to a location inside the
     * directory of the .obj file.
     *
     * @param dirPath Directory of the .obj file (may be empty).
     * @param name File name read from the mesh or material file.
     * @return true if the resolved file lies inside the directory.
     * @throws IOException
     */
    private static boolean isInsideDirectory(String dirPath, String name) throws IOException {
        // An empty dirPath means the working directory. Canonical paths resolve ".." and symbolic
        // links, so "../x" ends up outside the base.
        String base = new File(dirPath.isEmpty() ? "." : dirPath).getCanonicalPath();
        String target = new File(dirPath + name).getCanonicalPath();
        // The trailing separator stops "/a/mesh2/x" from matching the base "/a/mesh".
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    /**
     * Parse the header.
     * The number of vertices is the third token and the number of faces the fifth.
     *
     * @param objMesh Obj mesh to fill out information.
     * @param line Line string received from a file reader.
     */
    private void parseHeader(TangoMeshObj objMesh, String line) {
        // Expected layout: "#tango <word> <numVertices> <word> <numFaces>". A shorter header
        // throws NoSuchElementException, and a non-number throws NumberFormatException.
        StringTokenizer tok = new StringTokenizer(line);

        tok.nextToken(); // Skip "#tango"
        tok.nextToken();

        int numVertices = Integer.parseInt(tok.nextToken());

        tok.nextToken();

        int numFaces = Integer.parseInt(tok.nextToken());

        objMesh.setDimensions(numVertices, numFaces);
    }

    /**
     * Parse a vertex line.
     *
     * @param mesh  Obj file where the read mesh is populated.
     * @param line Line string received from a file reader.
     */
    private void parseVertex(TangoMeshObj mesh, String line) {
        float[] vertex = new float[3];

        StringTokenizer tok = new StringTokenizer(line);
        tok.nextToken(); // Skip "v".
        vertex[0] = Float.parseFloat(tok.nextToken());
        vertex[1] = Float.parseFloat(tok.nextToken());
        vertex[2] = Float.parseFloat(tok.nextToken());

        mesh.addVertex(vertex);

        // Check for color and add that as well if it exists.
        if (tok.hasMoreTokens()) {
            // Tokens after x y z are read as an RGB color, and a seventh token as alpha. Fewer
            // than three color tokens throw NoSuchElementException.
            float[] tempVertexColour = new float[3];
            tempVertexColour[0] = Float.parseFloat(tok.nextToken());
            tempVertexColour[1] = Float.parseFloat(tok.nextToken());
            tempVertexColour[2] = Float.parseFloat(tok.nextToken());

            float[] vertexColor;
            if (tok.hasMoreTokens()) {
                // There is an alpha value.
                vertexColor = new float[4];
                vertexColor[0] = tempVertexColour[0];
                vertexColor[1] = tempVertexColour[1];
                vertexColor[2] = tempVertexColour[2];

                vertexColor[3] = Float.parseFloat(tok.nextToken());
            } else {
                // There is no alpha value.
                vertexColor = tempVertexColour;
            }

            mesh.addColor(vertexColor);
        }
    }

    /**
     * Parse the material filename.
     *
     * @param line  Line string received from a file reader.
     * @return Filename for the new material.
     */
    private static String parseMaterialFilename(String line) {
        StringTokenizer tok = new StringTokenizer(line);
        tok.nextToken(); // Consume the mtllib string before material filename.

        return tok.nextToken();
    }

    /**
     * Parse the texture filename.
     *
     * @param line  Line string received from a file reader.
     * @return Filename for the new texture.
     */
    private static String parseTextureFilename(String line) {
        StringTokenizer tok = new StringTokenizer(line);
        tok.nextToken(); // Consume "map_Kd" keyword.

        return tok.nextToken();
    }

    /**
     * Parse the texture Id.
     *
     * @param line  Line string received from a file reader.
     * @return Texture Id for the new texture.
     */
    private static int parseTextureId(String line) {
        // Example: "usemtl material3" leaves "3". Any other wording leaves text, and parseInt
        // throws NumberFormatException.
        String materialId = line.replace("usemtl material", "");

        return Integer.parseInt(materialId);
    }

    /**
     * Parse a triangular face line. Supports the following OBJ face format:
     * f v1/t1/n1 v2/t2/n2 v3/t3/n3
     * where v=vertex, t=texture coordinate and n=normal. One or more can be omitted,
     * but if t or n coordinates are used a v coordinate must be present. i.e. the following are
     * valid:
     * f v1
     * f v1/t1
     * f v1//n1
     *
     * @param line  Line string received from a file reader.
     * @return Class containing the loaded face data.
     */
    private static TangoMeshObjFace parseFace(String line, boolean hasUvs, boolean hasNormals) {
        StringTokenizer tok = new StringTokenizer(line);

        tok.nextToken(); // Skip "f".

        int[] vertexIndexes = new int[3];
        int[] uvIndexes = new int[3];
        int[] normalIndexes = new int[3];

        TangoMeshObjFace face;

        int counter = 0;
        while (tok.hasMoreTokens()) {
            // Check that the mesh is actually made of triangles.
            if (counter >= 3) {
                Log.w("TAG", "Warning, mesh is not made of triangles, all buffers will be empty.");
                return null;
            }

            int[] val = parseIndexTriple(tok.nextToken());
            vertexIndexes[counter] = val[0];
            // When no "vt"/"vn" lines were read, the UV or normal slots stay 0.
            if (hasUvs) {
                uvIndexes[counter] = val[1];
            }
            if (hasUvs && hasNormals) {
                normalIndexes[counter] = val[2];
            } else if (hasNormals) {
                normalIndexes[counter] = val[2];
            }

            ++counter;
        }

        face = new TangoMeshObjFace();
        face.setVertices(vertexIndexes);
        face.setTexCoords(uvIndexes);
        face.setNormals(normalIndexes);

        return face;
    }

    /**
     * Parse a vertex normal line.
     *
     * @param line  Line string received from a file reader.
     * @return Class containing the loaded normal.
     */
    private static float[] parseNormal(String line) {
        float[] norm = new float[3];
        StringTokenizer tok = new StringTokenizer(line);
        tok.nextToken(); // Skip "vn".

        norm[0] = Float.parseFloat(tok.nextToken());
        norm[1] = Float.parseFloat(tok.nextToken());
        norm[2] = Float.parseFloat(tok.nextToken());

        return norm;
    }

    /**
     * Parse a texture coordinate line.
     *
     * @param line  Line string received from a file reader.
     * @return Class containing the loaded texture coordinate.
     */
    private static float[] parseTexCoord(String line) {
        float[] texCoord = new float[2];

        StringTokenizer tok = new StringTokenizer(line);
        tok.nextToken(); // Skip "vt".

        texCoord[0] = Float.parseFloat(tok.nextToken());
        texCoord[1] = Float.parseFloat(tok.nextToken());

        return texCoord;
    }

    /**
     * Parse integer indices in the format of "vertex index/texture coordinate index/normal index".
     * One or more of these indices can
     * be omitted, but if either then the vertex index needs to be present.
     *
     * @param face  String with face indexes information.
     * @return Int array, each one with the same limitations as face arrays from
     *         "com.google.atap.tango.mesh.TangoMesh.faces".
     */
    private static int[] parseIndexTriple(String face) {
        String delims = "/";
        // Each slot is converted to a 0-based index. Example: "3/4/5" gives [2, 3, 4].
        String[] parts = face.split(delims);
        int[] result = new int[parts.length];

        for (int i = 0; i < parts.length; ++i) {
            String part = parts[i];

            if (parts[i].isEmpty()) {
                // No texture coordinate or normal or both specified. Check if vertex index is
                // specified.
                if (i > 0 && !parts[0].isEmpty()) {
                    // An empty slot reuses the vertex index. Example: "5//7" gives [4, 4, 6].
                    part = parts[0];
                }
                else {
                    Log.w(TAG, "Warning, invalid face");
                    // With no vertex index, slots not yet parsed are returned as 0.
                    return result;
                }
            }

            // OBJ uses a 1-based indexing. Subtract 1 from the parsed result, so we return a
            // value consistent with Tango buffers.
            result[i] = Integer.parseInt(part) - 1;
        }

        return result;
    }
}
