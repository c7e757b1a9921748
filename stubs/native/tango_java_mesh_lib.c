/*
 * Stand-in for the Tango device's native library tango_java_mesh_lib, which
 * com.google.atap.tango.mesh.TangoMeshUtils loads. It implements the native methods that
 * TangoMeshUtils declares, on the direct buffers of the TangoMesh fields.
 *
 * A natively filled mesh keeps its buffers in one malloc'ed block whose address is the mesh's
 * nativeHandle; releaseTangoMesh frees that block.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

static void throwIllegalArgument(JNIEnv *env, const char *message) {
    jclass cls = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
    if (cls != NULL) {
        (*env)->ThrowNew(env, cls, message);
    }
}

/* Address of a direct buffer holding at least minBytes, or NULL with an exception thrown. */
static void *directAddress(JNIEnv *env, jobject buffer, jlong minBytes) {
    void *address = buffer == NULL ? NULL : (*env)->GetDirectBufferAddress(env, buffer);
    if (address == NULL) {
        throwIllegalArgument(env, "buffer must be a direct buffer");
        return NULL;
    }
    if ((*env)->GetDirectBufferCapacity(env, buffer) < minBytes) {
        throwIllegalArgument(env, "buffer too small");
        return NULL;
    }
    return address;
}

static jint intField(JNIEnv *env, jobject obj, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    return (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, cls, name, "I"));
}

static jobject bufferField(JNIEnv *env, jobject obj, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    return (*env)->GetObjectField(env, obj,
            (*env)->GetFieldID(env, cls, name, "Ljava/nio/ByteBuffer;"));
}

static jfloatArray newFloatArray(JNIEnv *env, const jfloat *values, jsize count) {
    jfloatArray out = (*env)->NewFloatArray(env, count);
    if (out != NULL) {
        (*env)->SetFloatArrayRegion(env, out, 0, count, values);
    }
    return out;
}

JNIEXPORT void JNICALL Java_com_google_atap_tango_mesh_TangoMeshUtils_convertNativeRGBtoRGBA(
        JNIEnv *env, jclass cls, jobject input, jobject output, jint width, jint height) {
    jlong pixels = (jlong) width * height;
    const uint8_t *in = directAddress(env, input, pixels * 3);
    uint8_t *out = in == NULL ? NULL : directAddress(env, output, pixels * 4);
    if (out == NULL) {
        return;
    }
    for (jlong i = 0; i < pixels; i++) {
        out[i * 4] = in[i * 3];
        out[i * 4 + 1] = in[i * 3 + 1];
        out[i * 4 + 2] = in[i * 3 + 2];
        out[i * 4 + 3] = 255;
    }
}

JNIEXPORT void JNICALL Java_com_google_atap_tango_mesh_TangoMeshUtils_convertNativeRGBAtoRGB(
        JNIEnv *env, jclass cls, jobject input, jobject output, jint width, jint height) {
    jlong pixels = (jlong) width * height;
    const uint8_t *in = directAddress(env, input, pixels * 4);
    uint8_t *out = in == NULL ? NULL : directAddress(env, output, pixels * 3);
    if (out == NULL) {
        return;
    }
    for (jlong i = 0; i < pixels; i++) {
        out[i * 3] = in[i * 4];
        out[i * 3 + 1] = in[i * 4 + 1];
        out[i * 3 + 2] = in[i * 4 + 2];
    }
}

/* Returns {minX, minY, minZ, maxX, maxY, maxZ} of the mesh's vertices. */
JNIEXPORT jfloatArray JNICALL Java_com_google_atap_tango_mesh_TangoMeshUtils_getNativeMeshBbx(
        JNIEnv *env, jclass cls, jobject mesh) {
    jint numVertices = intField(env, mesh, "numVertices");
    const jfloat *v = directAddress(env, bufferField(env, mesh, "verticesByteBuffer"),
            (jlong) numVertices * 3 * sizeof(jfloat));
    if (v == NULL) {
        return NULL;
    }
    jfloat box[6] = {0, 0, 0, 0, 0, 0};
    for (jint i = 0; i < numVertices; i++) {
        for (int axis = 0; axis < 3; axis++) {
            jfloat value = v[i * 3 + axis];
            if (i == 0 || value < box[axis]) {
                box[axis] = value;
            }
            if (i == 0 || value > box[axis + 3]) {
                box[axis + 3] = value;
            }
        }
    }
    return newFloatArray(env, box, 6);
}

/* Returns the mean vertex color as RGBA floats from 0 to 1; alpha is 1 for RGB colors. */
JNIEXPORT jfloatArray JNICALL Java_com_google_atap_tango_mesh_TangoMeshUtils_getNativeAvgColor(
        JNIEnv *env, jclass cls, jobject mesh) {
    jint numVertices = intField(env, mesh, "numVertices");
    jint channels = intField(env, mesh, "numColorChannels");
    if (channels < 3 || channels > 4) {
        throwIllegalArgument(env, "numColorChannels must be 3 or 4");
        return NULL;
    }
    const uint8_t *c = directAddress(env, bufferField(env, mesh, "colors"),
            (jlong) numVertices * channels);
    if (c == NULL) {
        return NULL;
    }
    double sum[4] = {0, 0, 0, 0};
    for (jint i = 0; i < numVertices; i++) {
        for (int k = 0; k < channels; k++) {
            sum[k] += c[i * channels + k];
        }
    }
    jfloat average[4] = {0, 0, 0, 1.f};
    if (numVertices > 0) {
        for (int k = 0; k < channels; k++) {
            average[k] = (jfloat) (sum[k] / numVertices / 255.0);
        }
    }
    return newFloatArray(env, average, 4);
}

/*
 * Copies inNumFaces indices (three per face) from inFaces into destFaces from index faceOffset
 * on, adding vertOffset to each. Both buffers are read from their start, whatever their position.
 */
JNIEXPORT void JNICALL Java_com_google_atap_tango_mesh_TangoMeshUtils_nativeMergeFaces(
        JNIEnv *env, jclass cls, jobject inFaces, jint inNumFaces, jobject destFaces,
        jint faceOffset, jint vertOffset) {
    if (inNumFaces < 0 || faceOffset < 0) {
        throwIllegalArgument(env, "negative count or offset");
        return;
    }
    const jint *in = directAddress(env, inFaces, (jlong) inNumFaces * sizeof(jint));
    jint *dest = in == NULL ? NULL : directAddress(env, destFaces,
            ((jlong) faceOffset + inNumFaces) * sizeof(jint));
    if (dest == NULL) {
        return;
    }
    for (jint i = 0; i < inNumFaces; i++) {
        dest[faceOffset + i] = in[i] + vertOffset;
    }
}

JNIEXPORT jint JNICALL Java_com_google_atap_tango_mesh_TangoMeshUtils_releaseTangoMesh(
        JNIEnv *env, jclass cls, jlong handle) {
    if (handle != 0) {
        free((void *) (intptr_t) handle);
    }
    return 0;
}
