/*
 * Static helpers for TangoMesh objects, most backed by native methods from tango_java_mesh_lib,
 * which loads when the class initialises. The Java side handles empty or flag-less cases and
 * allocates direct output buffers, then native code fills them. mergeMeshes joins the vertex,
 * normal and color buffers. It passes each mesh's face indices to nativeMergeFaces along with
 * running index and vertex offsets.
 */
package com.google.atap.tango.mesh;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TangoMeshUtils {
    private static final String TAG = TangoMeshUtils.class.getSimpleName();

    static {
        System.loadLibrary("tango_java_mesh_lib");
    }

    /**
     * A mesh without colors gives opaque black {0, 0, 0, 1} and native code is not called.
     */
    public static float[] getAverageColor(TangoMesh mesh) {
        if(!mesh.hasColors) {
            return new float[] {0, 0, 0, 1.f};
        }

        return getNativeAvgColor(mesh);

    }

    /**
     * Works in two passes. The first sums buffer capacities and counts over the usable meshes to
     * size the merged buffers; the second copies the data. Both passes skip null meshes and meshes
     * with no vertex buffer. Any textured mesh stops the merge, which then returns null.
     */
    public static TangoMesh mergeMeshes(TangoMesh meshes[]) {
        int totalVerticesCapacity = 0;
        int totalFacesCapacity = 0;
        int totalNormalsCapacity = 0;
        int totalColorsCapacity = 0;
        int numTotalVertices = 0;
        int numTotalFaces = 0;
        int numColorChannels = 4;

        for(TangoMesh mesh : meshes) {
            if(mesh != null && mesh.verticesByteBuffer != null) {
                if(mesh.hasTextures) {
                    Log.e(TAG, "Cannot merge meshes with textures");
                    return null;
                }

                totalVerticesCapacity += mesh.verticesByteBuffer.capacity();
                totalFacesCapacity += mesh.facesByteBuffer.capacity();
                if(mesh.hasNormals)
                    totalNormalsCapacity += mesh.normalsByteBuffer.capacity();
                if(mesh.hasColors)
                    totalColorsCapacity += mesh.colors.capacity();

                numTotalVertices += mesh.numVertices;
                numTotalFaces += mesh.numFaces;
                // The merged mesh takes the channel count of the last usable mesh, or 4 if there
                // is none.
                numColorChannels = mesh.numColorChannels;
            }
        }

        TangoMesh merged = new TangoMesh();
        merged.verticesByteBuffer = ByteBuffer.allocateDirect(totalVerticesCapacity).order(ByteOrder.nativeOrder());
        merged.facesByteBuffer = ByteBuffer.allocateDirect(totalFacesCapacity).order(ByteOrder.nativeOrder());

        if(totalNormalsCapacity > 0)
            merged.normalsByteBuffer = ByteBuffer.allocateDirect(totalNormalsCapacity).order(ByteOrder.nativeOrder());
        if(totalColorsCapacity > 0)
            merged.colors = ByteBuffer.allocateDirect(totalColorsCapacity).order(ByteOrder.nativeOrder());

        int faceOffset = 0;
        int vertexOffset = 0;

        for(TangoMesh mesh : meshes) {
            if(mesh != null && mesh.verticesByteBuffer != null) {
                // ByteBuffer.put copies from the source's current position to its limit, so each
                // source buffer's position ends up at its limit.
                merged.verticesByteBuffer.put(mesh.verticesByteBuffer);
                if(merged.normalsByteBuffer != null)
                    merged.normalsByteBuffer.put(mesh.normalsByteBuffer);
                if(merged.colors != null)
                    merged.colors.put(mesh.colors);

                // faceOffset counts indices (three per face) and vertexOffset counts vertices. For
                // example, a mesh with 10 vertices and 4 faces followed by one with 5 vertices and
                // 2 faces gives the second call faceOffset 12 and vertexOffset 10.
                mergeFaces(mesh.facesByteBuffer, 3 * mesh.numFaces, merged.facesByteBuffer, faceOffset, vertexOffset);
                faceOffset += 3 * mesh.numFaces;
                vertexOffset += mesh.numVertices;
            }
        }

        ((Buffer) merged.verticesByteBuffer).position(0);
        ((Buffer) merged.facesByteBuffer).position(0);

        if(merged.normalsByteBuffer != null) {
            ((Buffer) merged.normalsByteBuffer).position(0);
            merged.normals = merged.normalsByteBuffer.asFloatBuffer();
        }

        if(merged.colors != null) {
            ((Buffer) merged.colors).position(0);
        }

        // Views start at the buffer's current position, which is why the buffers are rewound
        // first.
        merged.vertices = merged.verticesByteBuffer.asFloatBuffer();
        merged.faces = merged.facesByteBuffer.asIntBuffer();
        merged.hasColors = merged.colors != null;
        merged.hasNormals = merged.normalsByteBuffer != null;
        // Textured input is rejected earlier, so the merged mesh never has textures or texture
        // coordinates.
        merged.hasTextures = false;
        merged.hasTexCoords = false;
        merged.numColorChannels = numColorChannels;
        merged.numVertices = numTotalVertices;
        merged.numFaces = numTotalFaces;
        return merged;
    }

    /**
     * Calls native code, then moves destFaces' position forward by inNumFaces and returns the same
     * buffer.
     */
    public static ByteBuffer mergeFaces(ByteBuffer inFaces, int inNumFaces, ByteBuffer destFaces, int faceOffset, int vertOffset) {
        nativeMergeFaces(inFaces, inNumFaces, destFaces, faceOffset, vertOffset);
        ((Buffer) destFaces).position(destFaces.position() + inNumFaces);
        return destFaces;
    }

    /**
     * An empty mesh gives six zeros without a native call. Otherwise the first six values of the
     * native result are copied into a new array.
     */
    public static float[] getMeshBoundingBox(TangoMesh mesh) {
        float out[];
        if(mesh.numVertices == 0)
            out = new float[] {0, 0, 0, 0, 0, 0};
        else {
            float[] vals = getNativeMeshBbx(mesh);
            out = new float[]{vals[0], vals[1], vals[2], vals[3], vals[4], vals[5]};
        }

        return out;
    }

    /**
     * Converts a ByteBuffer containing image data from RGB8 format to RGBA8 format
     * @param inputImageData RGB8 image data
     * @param imageWidth Width, in pixels, of the input data
     * @param imageHeight Height, in pixels, of the input data
     * @return ByteBuffer containing RGBA8 data
     */
    public static ByteBuffer convertRGBtoRGBA(ByteBuffer inputImageData, int imageWidth, int imageHeight) {
        ByteBuffer imageRGBA = null;
        // Returns null when either dimension is zero or the input has zero capacity. Otherwise the
        // output is width*height*4 bytes; for example, 2x2 gives 16.
        if(imageWidth != 0 && imageHeight != 0 && inputImageData.capacity() > 0) {
            imageRGBA = ByteBuffer.allocateDirect(imageWidth * imageHeight * 4);
            convertNativeRGBtoRGBA(inputImageData, imageRGBA, imageWidth, imageHeight);
        }

        return imageRGBA;
    }

    /**
     * Converts a ByteBuffer containing image data in RGBA8 format to RGB8 format
     * @param inputImageData RGBA8 image data
     * @param imageWidth Width, in pixels, of the input data
     * @param imageHeight Height, in pixels, of the input data
     * @return ByteBuffer containing RGB8 data
     */
    public static ByteBuffer convertRGBAtoRGB(ByteBuffer inputImageData, int imageWidth, int imageHeight) {
        ByteBuffer imageRGB = null;
        if(imageWidth != 0 && imageHeight != 0 && inputImageData.capacity() > 0) {
            // Three bytes per pixel, so 2x2 gives 12 bytes; it returns null in the same cases as
            // convertRGBtoRGBA.
            imageRGB = ByteBuffer.allocateDirect(imageWidth * imageHeight * 3);
            convertNativeRGBAtoRGB(inputImageData, imageRGB, imageWidth, imageHeight);
        }

        return imageRGB;
    }

    /**
     * Release a TangoMesh.
     * @param mesh TangoMesh to release
     */
    public static void releaseMesh(TangoMesh mesh) {
        // The int returned by the native release is ignored.
        releaseTangoMesh(mesh.getNativeHandle());
    }

    private static native void convertNativeRGBtoRGBA(ByteBuffer inputImageData, ByteBuffer outputImageData, int imageWidth, int imageHeight);
    private static native void convertNativeRGBAtoRGB(ByteBuffer inputImageData, ByteBuffer outputImageData, int imageWidth, int imageHeight);
    private static native float[] getNativeMeshBbx(TangoMesh mesh);
    private static native float[] getNativeAvgColor(TangoMesh mesh);
    private static native void nativeMergeFaces(ByteBuffer inFaces, int inNumFaces, ByteBuffer destFaces, int faceOffset, int vertOffset);
    private static native int releaseTangoMesh(long nHandle);
}
