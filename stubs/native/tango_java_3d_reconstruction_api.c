/*
 * Stand-in for the Tango device's native library tango_java_3d_reconstruction_api, which the
 * classes of com.google.atap.tango.reconstruction load. It implements their native methods
 * without the device's surface reconstruction:
 * - a config is a list of named values; a context copies min_depth, max_depth and
 *   min_resolution from it (defaults 0 m, 3.5 m and 0.03 m);
 * - update and updateFloorplan keep the points of a cloud (x, y, z, confidence floats) whose
 *   depth z lies within [min_depth, max_depth], moved by the pose (translation, rotation
 *   quaternion x, y, z, w) into its base frame, and report the cells of the volumetric grid
 *   (edge min_resolution) those points fall in: x, y, z cells, or x, y cells for the floorplan;
 * - the extract calls return the kept points of the asked cells as mesh vertices, without faces,
 *   in one malloc'ed block that becomes the mesh's nativeHandle (TangoMeshUtils.releaseMesh frees
 *   it), and each floorplan cell as a closed square polygon; no floorplan levels are estimated;
 * - a buffer cache keeps copies of what is added to it, in memory;
 * - a texturing context copies the vertices and faces of its mesh and keeps the colour
 *   calibration (fx, fy, cx, cy, width, height); updateTexture keeps the pose and the image
 *   (NV21, even sizes) converted to RGB (BT.601, full range); getTexturedMesh gives the mesh back
 *   with one face group, a UV per vertex (the vertex moved into the last pose's camera frame and
 *   projected: u = (fx x / z + cx) / width, v = (fy y / z + cy) / height, v counted from the
 *   image's top row; -1, -1 behind the camera) and that image as its texture. No GL pixels can be
 *   read here, so updateTextureGl keeps only its pose: the mesh then gets UVs into the caller's GL
 *   texture and no texture (textureId -1). The vertices are in the nativeHandle block, the other
 *   buffers are Java direct buffers;
 * - an area description keeps the poses of the dataset's poses file (the loop closure database is
 *   not used); saveToAdf writes them in that file's format, which loadFromAdf reads; a trajectory
 *   copies them, and getPoseAtTime interpolates between the two poses around the time
 *   (translation linearly, rotation normalised linearly), ERROR outside them;
 * - updateFromTrajectoryAndDataset runs each cloud of the dataset's clouds file, and
 *   textureMeshFromDataset each frame of its frames file (on a context of its own), at the
 *   trajectory's pose for its time, through update or updateTexture; what lies outside the
 *   trajectory is skipped; progress is the percentage of the file read.
 * Dataset files besides those of tango_java_dataset_api.c, in BASE/UUID/, lines of numbers:
 *   poses    one device pose per line in time order: timestamp (s), translation x y z (m),
 *            rotation quaternion x y z w
 *   clouds   one point cloud per line: timestamp, then x y z confidence of each point
 *   frames   the colour calibration fx fy cx cy width height; then for each frame a line with
 *            its timestamp followed by width * height * 3 / 2 bytes of NV21
 * Results: 0 success, -1 invalid argument or handle, -2 index buffer too small, -3 error. Index
 * buffers are written in the machine's byte order, little-endian on the targets built for.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define SUCCESS 0
#define INVALID (-1)
#define INSUFFICIENT_SPACE (-2)
#define ERROR (-3)
#define NO_HANDLE INT64_MIN
#define PTR(handle) ((handle) == 0 || (handle) == NO_HANDLE ? NULL : (void *) (intptr_t) (handle))
#define NATIVE(cls, name) Java_com_google_atap_tango_reconstruction_##cls##_##name
#define FN(type, cls, name) JNIEXPORT type JNICALL NATIVE(cls, name)

/* ---- Tango3dReconstructionConfig ---- */

#define MAX_ENTRIES 32
typedef struct { char name[64]; double d; jlong l; } Entry;
typedef struct { int count; Entry entries[MAX_ENTRIES]; } Config;

static Entry *findEntry(Config *config, const char *name, int create) {
    for (int i = 0; i < config->count; i++) {
        if (strcmp(config->entries[i].name, name) == 0) {
            return &config->entries[i];
        }
    }
    if (!create || config->count == MAX_ENTRIES || strlen(name) >= sizeof(config->entries[0].name)) {
        return NULL;
    }
    Entry *entry = &config->entries[config->count++];
    strcpy(entry->name, name);
    return entry;
}

static void setDefault(Config *config, const char *name, double value) {
    findEntry(config, name, 1)->d = value;
}

static Entry *lookUp(JNIEnv *env, jlong handle, jstring name, int create) {
    Config *config = PTR(handle);
    if (config == NULL || name == NULL) {
        return NULL;
    }
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    Entry *entry = findEntry(config, n, create);
    (*env)->ReleaseStringUTFChars(env, name, n);
    return entry;
}

static jint put(JNIEnv *env, jlong handle, jstring name, double d, jlong l) {
    Entry *entry = lookUp(env, handle, name, 1);
    if (entry == NULL) {
        return PTR(handle) == NULL || name == NULL ? INVALID : ERROR;
    }
    entry->d = d;
    entry->l = l;
    return SUCCESS;
}

FN(jlong, Tango3dReconstructionConfig, createHandle)(JNIEnv *env, jclass cls, jint type) {
    Config *config = calloc(1, sizeof(Config));
    if (type == 0) {  /* TANGO_3DR_CONFIG_CONTEXT */
        setDefault(config, "min_depth", 0);
        setDefault(config, "max_depth", 3.5);
        setDefault(config, "min_resolution", 0.03);
    }
    return (jlong) (intptr_t) config;
}

FN(jint, Tango3dReconstructionConfig, destroyHandle)(JNIEnv *env, jclass cls, jlong handle) {
    free(PTR(handle));
    return SUCCESS;
}

FN(jint, Tango3dReconstructionConfig, putBoolean)(JNIEnv *env, jclass cls, jlong handle,
        jstring name, jboolean value) {
    return put(env, handle, name, value, value);
}

FN(jint, Tango3dReconstructionConfig, putInt)(JNIEnv *env, jclass cls, jlong handle, jstring name,
        jint value) {
    return put(env, handle, name, value, value);
}

FN(jint, Tango3dReconstructionConfig, putLong)(JNIEnv *env, jclass cls, jlong handle, jstring name,
        jlong value) {
    return put(env, handle, name, (double) value, value);
}

FN(jint, Tango3dReconstructionConfig, putDouble)(JNIEnv *env, jclass cls, jlong handle,
        jstring name, jdouble value) {
    return put(env, handle, name, value, (jlong) value);
}

FN(jboolean, Tango3dReconstructionConfig, getBoolean)(JNIEnv *env, jclass cls, jlong handle,
        jstring name) {
    Entry *entry = lookUp(env, handle, name, 0);
    return entry != NULL && entry->d != 0;
}

FN(jint, Tango3dReconstructionConfig, getInt)(JNIEnv *env, jclass cls, jlong handle, jstring name) {
    Entry *entry = lookUp(env, handle, name, 0);
    return entry != NULL ? (jint) entry->l : 0;
}

FN(jlong, Tango3dReconstructionConfig, getLong)(JNIEnv *env, jclass cls, jlong handle,
        jstring name) {
    Entry *entry = lookUp(env, handle, name, 0);
    return entry != NULL ? entry->l : 0;
}

FN(jdouble, Tango3dReconstructionConfig, getDouble)(JNIEnv *env, jclass cls, jlong handle,
        jstring name) {
    Entry *entry = lookUp(env, handle, name, 0);
    return entry != NULL ? entry->d : 0;
}

/* ---- Tango3dReconstruction ---- */

typedef struct {
    double minDepth, maxDepth, resolution;
    float *points;      /* x, y, z of each kept point */
    int *cells;         /* x, y, z grid cell of each kept point */
    int numPoints;
    int *floorCells;    /* x, y of each floorplan cell, each once */
    int numFloorCells;
} Context;

static jobject objectField(JNIEnv *env, jobject obj, const char *name, const char *signature) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    return (*env)->GetObjectField(env, obj, (*env)->GetFieldID(env, cls, name, signature));
}

static int bufferLimit(JNIEnv *env, jobject buffer) {
    jclass cls = (*env)->FindClass(env, "java/nio/Buffer");
    return (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, cls, "limit", "()I"));
}

static int containsCell(const int *cells, int numValues, const int *cell, int dims) {
    for (int i = 0; i < numValues; i += dims) {
        if (memcmp(cells + i, cell, dims * sizeof(int)) == 0) {
            return 1;
        }
    }
    return 0;
}

static void cellOf(const Context *context, const float *point, int dims, int *cell) {
    for (int k = 0; k < dims; k++) {
        cell[k] = (int) floor(point[k] / context->resolution);
    }
}

/* Reads the pose's translation and rotation quaternion (x, y, z, w); returns INVALID if absent. */
static int readPose(JNIEnv *env, jobject pose, double *t, double *q) {
    jdoubleArray translation = pose != NULL ? objectField(env, pose, "translation", "[D") : NULL;
    jdoubleArray rotation = pose != NULL ? objectField(env, pose, "rotation", "[D") : NULL;
    if (translation == NULL || rotation == NULL) {
        return INVALID;
    }
    (*env)->GetDoubleArrayRegion(env, translation, 0, 3, t);
    (*env)->GetDoubleArrayRegion(env, rotation, 0, 4, q);
    return SUCCESS;
}

/* Rotates v by the quaternion q (x, y, z, w) into r. */
static void rotate(const double *q, const double *v, double *r) {
    /* v' = v + w * c + q x c, with c = 2 (q x v), for the quaternion (q, w) */
    double c[3] = {2 * (q[1] * v[2] - q[2] * v[1]), 2 * (q[2] * v[0] - q[0] * v[2]),
            2 * (q[0] * v[1] - q[1] * v[0])};
    r[0] = v[0] + q[3] * c[0] + q[1] * c[2] - q[2] * c[1];
    r[1] = v[1] + q[3] * c[1] + q[2] * c[0] - q[0] * c[2];
    r[2] = v[2] + q[3] * c[2] + q[0] * c[1] - q[1] * c[0];
}

/*
 * Puts the cloud's points within the depth range, moved into the pose's base frame, into a new
 * malloc'ed array; returns their count, or INVALID.
 */
static int readCloud(JNIEnv *env, const Context *context, jobject cloud, jobject pose,
        float **out) {
    if (cloud == NULL || pose == NULL) {
        return INVALID;
    }
    jobject buffer = objectField(env, cloud, "points", "Ljava/nio/FloatBuffer;");
    const float *p = buffer != NULL ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    double t[3], q[4];
    if (p == NULL || readPose(env, pose, t, q) != SUCCESS) {
        return INVALID;
    }
    int numPoints = bufferLimit(env, buffer) / 4, kept = 0;
    float *world = malloc(numPoints * 3 * sizeof(float) + 1);
    for (int i = 0; i < numPoints; i++) {
        double v[3] = {p[i * 4], p[i * 4 + 1], p[i * 4 + 2]}, r[3];
        if (!(v[2] >= context->minDepth && v[2] <= context->maxDepth)) {
            continue;  /* out of range or not a number */
        }
        rotate(q, v, r);
        for (int k = 0; k < 3; k++) {
            world[kept * 3 + k] = (float) (r[k] + t[k]);
        }
        kept++;
    }
    *out = world;
    return kept;
}

/*
 * Writes the number of values and then each distinct cell (dims ints) of the given cells into the
 * index buffer, using at most maxInts ints of it.
 */
static jint writeCells(JNIEnv *env, jobject indexBuffer, jint maxInts, const int *cells, int num,
        int dims) {
    jint *out = indexBuffer != NULL ? (*env)->GetDirectBufferAddress(env, indexBuffer) : NULL;
    if (out == NULL) {
        return INVALID;
    }
    jlong capacity = (*env)->GetDirectBufferCapacity(env, indexBuffer) / sizeof(jint);
    if (maxInts <= 0 || maxInts > capacity) {
        maxInts = (jint) capacity;
    }
    int values = 0;
    jint result = SUCCESS;
    for (int i = 0; i < num; i++) {
        const int *cell = cells + i * dims;
        if (containsCell(out + 1, values, cell, dims)) {
            continue;
        }
        if (1 + values + dims > maxInts) {
            result = INSUFFICIENT_SPACE;
            break;
        }
        memcpy(out + 1 + values, cell, dims * sizeof(int));
        values += dims;
    }
    out[0] = values;
    return result;
}

/* Fills the mesh with the kept points in the wanted cells (all of them if wanted is NULL). */
static jint fillMesh(JNIEnv *env, const Context *context, jobject mesh, const int *wanted,
        int numWanted) {
    if (mesh == NULL) {
        return INVALID;
    }
    float *vertices = malloc(context->numPoints * 3 * sizeof(float) + 1);
    int n = 0;
    for (int i = 0; i < context->numPoints; i++) {
        if (wanted == NULL || containsCell(wanted, numWanted * 3, context->cells + i * 3, 3)) {
            memcpy(vertices + n * 3, context->points + i * 3, 3 * sizeof(float));
            n++;
        }
    }
    jclass cls = (*env)->GetObjectClass(env, mesh);
    (*env)->SetIntField(env, mesh, (*env)->GetFieldID(env, cls, "numVertices", "I"), n);
    (*env)->SetIntField(env, mesh, (*env)->GetFieldID(env, cls, "numFaces", "I"), 0);
    if (n == 0) {
        free(vertices);
        return SUCCESS;
    }
    (*env)->SetObjectField(env, mesh,
            (*env)->GetFieldID(env, cls, "verticesByteBuffer", "Ljava/nio/ByteBuffer;"),
            (*env)->NewDirectByteBuffer(env, vertices, (jlong) n * 3 * sizeof(float)));
    (*env)->SetLongField(env, mesh, (*env)->GetFieldID(env, cls, "nativeHandle", "J"),
            (jlong) (intptr_t) vertices);
    return SUCCESS;
}

/* Adds the floorplan cell to the list as a closed square TangoPolygon of the space layer. */
static void addSquare(JNIEnv *env, const Context *context, jobject list, const int *cell) {
    jclass polygonClass = (*env)->FindClass(env, "com/google/atap/tango/reconstruction/TangoPolygon");
    jclass arrayListClass = (*env)->FindClass(env, "java/util/ArrayList");
    jmethodID add = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/util/List"), "add",
            "(Ljava/lang/Object;)Z");
    jobject polygon = (*env)->NewObject(env, polygonClass,
            (*env)->GetMethodID(env, polygonClass, "<init>", "()V"));
    jobject vertices = (*env)->NewObject(env, arrayListClass,
            (*env)->GetMethodID(env, arrayListClass, "<init>", "()V"));
    static const int corners[4][2] = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
    for (int k = 0; k < 4; k++) {
        jfloat xy[2] = {(jfloat) ((cell[0] + corners[k][0]) * context->resolution),
                (jfloat) ((cell[1] + corners[k][1]) * context->resolution)};
        jfloatArray vertex = (*env)->NewFloatArray(env, 2);
        (*env)->SetFloatArrayRegion(env, vertex, 0, 2, xy);
        (*env)->CallBooleanMethod(env, vertices, add, vertex);
        (*env)->DeleteLocalRef(env, vertex);
    }
    (*env)->SetObjectField(env, polygon,
            (*env)->GetFieldID(env, polygonClass, "vertices2d", "Ljava/util/List;"), vertices);
    (*env)->SetIntField(env, polygon, (*env)->GetFieldID(env, polygonClass, "layer", "I"), 0);
    (*env)->SetBooleanField(env, polygon,
            (*env)->GetFieldID(env, polygonClass, "isClosed", "Z"), JNI_TRUE);
    (*env)->SetDoubleField(env, polygon, (*env)->GetFieldID(env, polygonClass, "area", "D"),
            context->resolution * context->resolution);
    (*env)->CallBooleanMethod(env, list, add, polygon);
    (*env)->DeleteLocalRef(env, vertices);
    (*env)->DeleteLocalRef(env, polygon);
}

FN(jlong, Tango3dReconstruction, createContext)(JNIEnv *env, jclass cls, jlong configHandle) {
    Config *config = PTR(configHandle);
    Entry *minDepth = config != NULL ? findEntry(config, "min_depth", 0) : NULL;
    Entry *maxDepth = config != NULL ? findEntry(config, "max_depth", 0) : NULL;
    Entry *resolution = config != NULL ? findEntry(config, "min_resolution", 0) : NULL;
    if (minDepth == NULL || maxDepth == NULL || resolution == NULL || resolution->d <= 0) {
        return NO_HANDLE;
    }
    Context *context = calloc(1, sizeof(Context));
    context->minDepth = minDepth->d;
    context->maxDepth = maxDepth->d;
    context->resolution = resolution->d;
    return (jlong) (intptr_t) context;
}

FN(jint, Tango3dReconstruction, clear)(JNIEnv *env, jclass cls, jlong handle) {
    Context *context = PTR(handle);
    if (context == NULL) {
        return INVALID;
    }
    context->numPoints = 0;
    context->numFloorCells = 0;
    return SUCCESS;
}

FN(jint, Tango3dReconstruction, destroyContext)(JNIEnv *env, jclass cls, jlong handle) {
    Context *context = PTR(handle);
    if (context == NULL) {
        return INVALID;
    }
    free(context->points);
    free(context->cells);
    free(context->floorCells);
    free(context);
    return SUCCESS;
}

/* The calibrations are not needed: the clouds come as 3D points. */
static jint checkCalibration(jlong handle, jobject intrinsics) {
    return PTR(handle) == NULL || intrinsics == NULL ? INVALID : SUCCESS;
}

FN(jint, Tango3dReconstruction, setColorCalibration)(JNIEnv *env, jclass cls, jlong handle,
        jobject intrinsics) {
    return checkCalibration(handle, intrinsics);
}

FN(jint, Tango3dReconstruction, setDepthCalibration)(JNIEnv *env, jclass cls, jlong handle,
        jobject intrinsics) {
    return checkCalibration(handle, intrinsics);
}

/* The image only colors the device's reconstruction; it is not kept. */
FN(jint, Tango3dReconstruction, update)(JNIEnv *env, jclass cls, jlong handle, jobject cloud,
        jobject cloudPose, jobject image, jobject imagePose, jobject indexBuffer, jint size) {
    Context *context = PTR(handle);
    float *world;
    int n = context != NULL ? readCloud(env, context, cloud, cloudPose, &world) : INVALID;
    if (n < 0) {
        return n;
    }
    int total = context->numPoints + n;
    context->points = realloc(context->points, total * 3 * sizeof(float) + 1);
    context->cells = realloc(context->cells, total * 3 * sizeof(int) + 1);
    memcpy(context->points + context->numPoints * 3, world, n * 3 * sizeof(float));
    for (int i = context->numPoints; i < total; i++) {
        cellOf(context, context->points + i * 3, 3, context->cells + i * 3);
    }
    free(world);
    jint result = writeCells(env, indexBuffer, size, context->cells + context->numPoints * 3, n, 3);
    context->numPoints = total;
    return result;
}

FN(jint, Tango3dReconstruction, getActiveIndices)(JNIEnv *env, jclass cls, jlong handle,
        jobject indexBuffer) {
    Context *context = PTR(handle);
    if (context == NULL) {
        return INVALID;
    }
    return writeCells(env, indexBuffer, 0, context->cells, context->numPoints, 3);
}

FN(jint, Tango3dReconstruction, extractMeshSegment)(JNIEnv *env, jclass cls, jlong handle,
        jintArray index, jobject mesh) {
    Context *context = PTR(handle);
    if (context == NULL || index == NULL || (*env)->GetArrayLength(env, index) < 3) {
        return INVALID;
    }
    int cell[3];
    (*env)->GetIntArrayRegion(env, index, 0, 3, cell);
    return fillMesh(env, context, mesh, cell, 1);
}

FN(jint, Tango3dReconstruction, extractMesh)(JNIEnv *env, jclass cls, jlong handle,
        jobjectArray indices, jobject mesh) {
    Context *context = PTR(handle);
    if (context == NULL || indices == NULL) {
        return INVALID;
    }
    int count = (*env)->GetArrayLength(env, indices);
    int *cells = malloc(count * 3 * sizeof(int) + 1);
    for (int i = 0; i < count; i++) {
        jintArray index = (*env)->GetObjectArrayElement(env, indices, i);
        if (index == NULL || (*env)->GetArrayLength(env, index) < 3) {
            free(cells);
            return INVALID;
        }
        (*env)->GetIntArrayRegion(env, index, 0, 3, cells + i * 3);
        (*env)->DeleteLocalRef(env, index);
    }
    jint result = fillMesh(env, context, mesh, cells, count);
    free(cells);
    return result;
}

FN(jint, Tango3dReconstruction, extractFullMesh)(JNIEnv *env, jclass cls, jlong handle,
        jobject mesh) {
    Context *context = PTR(handle);
    return context != NULL ? fillMesh(env, context, mesh, NULL, 0) : INVALID;
}

FN(jint, Tango3dReconstruction, updateFloorplan)(JNIEnv *env, jclass cls, jlong handle,
        jobject cloud, jobject cloudPose, jobject indexBuffer, jint size) {
    Context *context = PTR(handle);
    float *world;
    int n = context != NULL ? readCloud(env, context, cloud, cloudPose, &world) : INVALID;
    if (n < 0) {
        return n;
    }
    int *cells = malloc(n * 2 * sizeof(int) + 1);
    context->floorCells = realloc(context->floorCells,
            (context->numFloorCells + n) * 2 * sizeof(int) + 1);
    for (int i = 0; i < n; i++) {
        cellOf(context, world + i * 3, 2, cells + i * 2);
        if (!containsCell(context->floorCells, context->numFloorCells * 2, cells + i * 2, 2)) {
            memcpy(context->floorCells + context->numFloorCells++ * 2, cells + i * 2,
                    2 * sizeof(int));
        }
    }
    jint result = writeCells(env, indexBuffer, size, cells, n, 2);
    free(cells);
    free(world);
    return result;
}

FN(jint, Tango3dReconstruction, extractFullFloorplan)(JNIEnv *env, jclass cls, jlong handle,
        jobject polygons) {
    Context *context = PTR(handle);
    if (context == NULL || polygons == NULL) {
        return INVALID;
    }
    for (int i = 0; i < context->numFloorCells; i++) {
        addSquare(env, context, polygons, context->floorCells + i * 2);
    }
    return SUCCESS;
}

FN(jint, Tango3dReconstruction, extractFloorplanSegment)(JNIEnv *env, jclass cls, jlong handle,
        jintArray index, jobject polygons) {
    Context *context = PTR(handle);
    if (context == NULL || index == NULL || polygons == NULL
            || (*env)->GetArrayLength(env, index) < 2) {
        return INVALID;
    }
    int cell[2];
    (*env)->GetIntArrayRegion(env, index, 0, 2, cell);
    if (containsCell(context->floorCells, context->numFloorCells * 2, cell, 2)) {
        addSquare(env, context, polygons, cell);
    }
    return SUCCESS;
}

FN(jint, Tango3dReconstruction, extractFloorplanLevels)(JNIEnv *env, jclass cls, jlong handle,
        jobject levels) {
    return PTR(handle) == NULL || levels == NULL ? INVALID : SUCCESS;
}

FN(jint, Tango3dReconstruction, selectFloorplanLevel)(JNIEnv *env, jclass cls, jlong handle,
        jobject level) {
    return PTR(handle) == NULL || level == NULL ? INVALID : SUCCESS;
}

FN(jint, Tango3dReconstruction, resetFloorplanLevelsEstimator)(JNIEnv *env, jclass cls,
        jlong handle) {
    return PTR(handle) == NULL ? INVALID : SUCCESS;
}

/* ---- Tango3dReconstructionBufferCache ---- */

typedef struct { jobject object; void *data; jlong bytes; } Frame;
typedef struct {
    jobject extrinsics, intrinsics;  /* global references to copies */
    Frame *clouds, *images;
    int numClouds, numImages;
} Cache;

/*
 * Copies the public instance fields of one object into another of its class, arrays as copies.
 * Buffer fields are left out: the callers copy their contents.
 */
static void copyFields(JNIEnv *env, jobject from, jobject to) {
    jclass classClass = (*env)->FindClass(env, "java/lang/Class");
    jclass fieldClass = (*env)->FindClass(env, "java/lang/reflect/Field");
    jclass bufferClass = (*env)->FindClass(env, "java/nio/Buffer");
    jmethodID getModifiers = (*env)->GetMethodID(env, fieldClass, "getModifiers", "()I");
    jmethodID getType = (*env)->GetMethodID(env, fieldClass, "getType", "()Ljava/lang/Class;");
    jmethodID get = (*env)->GetMethodID(env, fieldClass, "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
    jmethodID set = (*env)->GetMethodID(env, fieldClass, "set", "(Ljava/lang/Object;Ljava/lang/Object;)V");
    jmethodID isArray = (*env)->GetMethodID(env, classClass, "isArray", "()Z");
    jmethodID clone = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Object"), "clone",
            "()Ljava/lang/Object;");
    jobjectArray fields = (*env)->CallObjectMethod(env, (*env)->GetObjectClass(env, from),
            (*env)->GetMethodID(env, classClass, "getFields", "()[Ljava/lang/reflect/Field;"));
    for (int i = 0; i < (*env)->GetArrayLength(env, fields); i++) {
        jobject field = (*env)->GetObjectArrayElement(env, fields, i);
        jclass type = (*env)->CallObjectMethod(env, field, getType);
        if (((*env)->CallIntMethod(env, field, getModifiers) & 8) == 0  /* not static */
                && !(*env)->IsAssignableFrom(env, type, bufferClass)) {
            jobject value = (*env)->CallObjectMethod(env, field, get, from);
            if (value != NULL && (*env)->CallBooleanMethod(env, type, isArray)) {
                value = (*env)->CallObjectMethod(env, value, clone);
            }
            (*env)->CallVoidMethod(env, field, set, to, value);
            (*env)->DeleteLocalRef(env, value);
        }
        (*env)->DeleteLocalRef(env, type);
        (*env)->DeleteLocalRef(env, field);
    }
}

/* A global reference to a copy of the object, made with its class's no-argument constructor. */
static jobject copyOf(JNIEnv *env, jobject obj) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jobject copy = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    copyFields(env, obj, copy);
    return (*env)->NewGlobalRef(env, copy);
}

/* Adds a copy of the object and of its buffer's contents up to the limit as the next frame. */
static jint addFrame(JNIEnv *env, Frame **frames, int *count, jobject obj, const char *name,
        const char *signature, int elementSize) {
    jobject buffer = obj != NULL ? objectField(env, obj, name, signature) : NULL;
    void *data = buffer != NULL ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    if (data == NULL) {
        return INVALID;
    }
    Frame frame = {copyOf(env, obj), NULL, (jlong) bufferLimit(env, buffer) * elementSize};
    frame.data = malloc(frame.bytes + 1);
    memcpy(frame.data, data, frame.bytes);
    *frames = realloc(*frames, (*count + 1) * sizeof(Frame));
    (*frames)[(*count)++] = frame;
    return SUCCESS;
}

/* Copies the frame into obj, its buffer contents into the buffer obj already holds. */
static jint getFrame(JNIEnv *env, Frame *frames, int count, int index, jobject obj,
        const char *name, const char *signature, int elementSize) {
    if (index < 0 || index >= count || obj == NULL) {
        return INVALID;
    }
    jobject buffer = objectField(env, obj, name, signature);
    void *data = buffer != NULL ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    if (data == NULL
            || (*env)->GetDirectBufferCapacity(env, buffer) * elementSize < frames[index].bytes) {
        return INVALID;
    }
    copyFields(env, frames[index].object, obj);
    memcpy(data, frames[index].data, frames[index].bytes);
    return SUCCESS;
}

static jint setCopy(JNIEnv *env, jlong handle, jobject obj, int extrinsics) {
    Cache *cache = PTR(handle);
    if (cache == NULL || obj == NULL) {
        return INVALID;
    }
    jobject *slot = extrinsics ? &cache->extrinsics : &cache->intrinsics;
    if (*slot != NULL) {
        (*env)->DeleteGlobalRef(env, *slot);
    }
    *slot = copyOf(env, obj);
    return SUCCESS;
}

static jint getCopy(JNIEnv *env, jlong handle, jobject obj, int extrinsics) {
    Cache *cache = PTR(handle);
    if (cache == NULL || obj == NULL) {
        return INVALID;
    }
    jobject stored = extrinsics ? cache->extrinsics : cache->intrinsics;
    if (stored == NULL) {
        return ERROR;
    }
    copyFields(env, stored, obj);
    return SUCCESS;
}

/* The cache folder is not used: frames are kept in memory. */
FN(jlong, Tango3dReconstructionBufferCache, createHandle)(JNIEnv *env, jclass cls, jstring folder) {
    return (jlong) (intptr_t) calloc(1, sizeof(Cache));
}

static void freeFrames(JNIEnv *env, Frame *frames, int count) {
    for (int i = 0; i < count; i++) {
        (*env)->DeleteGlobalRef(env, frames[i].object);
        free(frames[i].data);
    }
    free(frames);
}

FN(void, Tango3dReconstructionBufferCache, destroyHandle)(JNIEnv *env, jclass cls, jlong handle) {
    Cache *cache = PTR(handle);
    if (cache == NULL) {
        return;
    }
    freeFrames(env, cache->clouds, cache->numClouds);
    freeFrames(env, cache->images, cache->numImages);
    if (cache->extrinsics != NULL) {
        (*env)->DeleteGlobalRef(env, cache->extrinsics);
    }
    if (cache->intrinsics != NULL) {
        (*env)->DeleteGlobalRef(env, cache->intrinsics);
    }
    free(cache);
}

FN(jint, Tango3dReconstructionBufferCache, addExtrinsics)(JNIEnv *env, jclass cls, jlong handle,
        jobject pose) {
    return setCopy(env, handle, pose, 1);
}

FN(jint, Tango3dReconstructionBufferCache, addIntrinsics)(JNIEnv *env, jclass cls, jlong handle,
        jobject intrinsics) {
    return setCopy(env, handle, intrinsics, 0);
}

FN(jint, Tango3dReconstructionBufferCache, getExtrinsics)(JNIEnv *env, jclass cls, jlong handle,
        jobject pose) {
    return getCopy(env, handle, pose, 1);
}

FN(jint, Tango3dReconstructionBufferCache, getIntrinsics)(JNIEnv *env, jclass cls, jlong handle,
        jobject intrinsics) {
    return getCopy(env, handle, intrinsics, 0);
}

FN(jint, Tango3dReconstructionBufferCache, addPointCloud)(JNIEnv *env, jclass cls, jlong handle,
        jobject cloud) {
    Cache *cache = PTR(handle);
    return cache == NULL ? INVALID : addFrame(env, &cache->clouds, &cache->numClouds, cloud,
            "points", "Ljava/nio/FloatBuffer;", sizeof(jfloat));
}

FN(jint, Tango3dReconstructionBufferCache, addImageBuffer)(JNIEnv *env, jclass cls, jlong handle,
        jobject image) {
    Cache *cache = PTR(handle);
    return cache == NULL ? INVALID : addFrame(env, &cache->images, &cache->numImages, image,
            "data", "Ljava/nio/ByteBuffer;", 1);
}

FN(jint, Tango3dReconstructionBufferCache, getPointCloud)(JNIEnv *env, jclass cls, jlong handle,
        jint index, jobject cloud) {
    Cache *cache = PTR(handle);
    return cache == NULL ? INVALID : getFrame(env, cache->clouds, cache->numClouds, index, cloud,
            "points", "Ljava/nio/FloatBuffer;", sizeof(jfloat));
}

FN(jint, Tango3dReconstructionBufferCache, getImageBuffer)(JNIEnv *env, jclass cls, jlong handle,
        jint index, jobject image) {
    Cache *cache = PTR(handle);
    return cache == NULL ? INVALID : getFrame(env, cache->images, cache->numImages, index, image,
            "data", "Ljava/nio/ByteBuffer;", 1);
}

/* Number of points (four floats each) of the cloud at the index, 0 if there is none. */
FN(jint, Tango3dReconstructionBufferCache, getPointCloudSize)(JNIEnv *env, jclass cls,
        jlong handle, jint index) {
    Cache *cache = PTR(handle);
    return cache == NULL || index < 0 || index >= cache->numClouds
            ? 0 : (jint) (cache->clouds[index].bytes / (4 * sizeof(jfloat)));
}

FN(jint, Tango3dReconstructionBufferCache, getImageSize)(JNIEnv *env, jclass cls, jlong handle,
        jint index) {
    Cache *cache = PTR(handle);
    return cache == NULL || index < 0 || index >= cache->numImages
            ? 0 : (jint) cache->images[index].bytes;
}

FN(jint, Tango3dReconstructionBufferCache, size)(JNIEnv *env, jclass cls, jlong handle) {
    Cache *cache = PTR(handle);
    if (cache == NULL) {
        return 0;
    }
    return cache->numClouds > cache->numImages ? cache->numClouds : cache->numImages;
}

/* ---- Tango3dReconstructionAreaDescription and Tango3dReconstructionTrajectory ---- */

/* Poses in time order, eight values each: timestamp, translation x, y, z, rotation x, y, z, w. */
typedef struct { int count; double *poses; } Poses;

static jlong handleOf(JNIEnv *env, jobject obj) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    return (*env)->GetLongField(env, obj, (*env)->GetFieldID(env, cls, "mNativeHandle", "J"));
}

/* Makes the poses the native object of obj; ERROR if there are none. */
static jint keepPoses(JNIEnv *env, jobject obj, Poses *poses) {
    if (poses == NULL) {
        return ERROR;
    }
    jclass cls = (*env)->GetObjectClass(env, obj);
    (*env)->SetLongField(env, obj, (*env)->GetFieldID(env, cls, "mNativeHandle", "J"),
            (jlong) (intptr_t) poses);
    return SUCCESS;
}

/* Opens the file at path, or the file name in the directory path if name is not NULL. */
static FILE *openFile(JNIEnv *env, jstring path, const char *name, const char *mode) {
    if (path == NULL) {
        return NULL;
    }
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    char *file;
    FILE *f = NULL;
    if (asprintf(&file, "%s%s%s", p, name != NULL ? "/" : "", name != NULL ? name : "") >= 0) {
        f = fopen(file, mode);
        free(file);
    }
    (*env)->ReleaseStringUTFChars(env, path, p);
    return f;
}

/* Reads one line of numbers into *values (realloc'ed); returns their count, -1 at the end. */
static int readNumbers(FILE *f, double **values) {
    char *line = NULL, *s, *end;
    size_t capacity = 0;
    int n = 0;
    if (getline(&line, &capacity, f) < 0) {
        free(line);
        return -1;
    }
    for (s = line;; s = end) {
        double value = strtod(s, &end);
        if (end == s) {
            break;
        }
        *values = realloc(*values, (n + 1) * sizeof(double));
        (*values)[n++] = value;
    }
    free(line);
    return n;
}

/* The poses of the file's lines of eight numbers, NULL if there are none; closes the file. */
static Poses *readPoses(FILE *f) {
    Poses *poses = calloc(1, sizeof(Poses));
    double *v = NULL;
    int n;
    while (f != NULL && (n = readNumbers(f, &v)) >= 0) {
        if (n == 8) {
            poses->poses = realloc(poses->poses, (poses->count + 1) * 8 * sizeof(double));
            memcpy(poses->poses + poses->count++ * 8, v, 8 * sizeof(double));
        }
    }
    free(v);
    if (f != NULL) {
        fclose(f);
    }
    if (poses->count == 0) {
        free(poses);
        return NULL;
    }
    return poses;
}

static void progress(JNIEnv *env, jobject callback, int percent) {
    if (callback != NULL) {
        (*env)->CallVoidMethod(env, callback, (*env)->GetMethodID(env,
                (*env)->GetObjectClass(env, callback), "onProgress", "(I)V"), percent);
    }
}

static jint destroyPoses(jlong handle) {
    Poses *poses = PTR(handle);
    if (poses == NULL) {
        return INVALID;
    }
    free(poses->poses);
    free(poses);
    return SUCCESS;
}

/* The loop closure database is not used. */
FN(jint, Tango3dReconstructionAreaDescription, createFromDataset)(JNIEnv *env, jclass cls,
        jstring datasetDirectory, jstring loopClosureDbPath, jobject area, jobject callback) {
    if (area == NULL) {
        return INVALID;
    }
    jint result = keepPoses(env, area, readPoses(openFile(env, datasetDirectory, "poses", "r")));
    if (result == SUCCESS) {
        progress(env, callback, 100);
    }
    return result;
}

FN(jint, Tango3dReconstructionAreaDescription, loadFromAdf)(JNIEnv *env, jclass cls,
        jstring adfFilePath, jobject area) {
    return area == NULL ? INVALID
            : keepPoses(env, area, readPoses(openFile(env, adfFilePath, NULL, "r")));
}

/* Writes the poses in the line format of the dataset's poses file. */
FN(jint, Tango3dReconstructionAreaDescription, saveToAdf)(JNIEnv *env, jclass cls, jlong handle,
        jstring areaDescriptionPath) {
    Poses *poses = PTR(handle);
    FILE *f = poses != NULL ? openFile(env, areaDescriptionPath, NULL, "w") : NULL;
    if (f == NULL) {
        return poses == NULL ? INVALID : ERROR;
    }
    for (int i = 0; i < poses->count * 8; i++) {
        fprintf(f, "%.17g%c", poses->poses[i], i % 8 == 7 ? '\n' : ' ');
    }
    return fclose(f) == 0 ? SUCCESS : ERROR;
}

FN(jint, Tango3dReconstructionAreaDescription, destroy)(JNIEnv *env, jclass cls, jlong handle) {
    return destroyPoses(handle);
}

FN(jint, Tango3dReconstructionTrajectory, createFromAreaDescription)(JNIEnv *env, jclass cls,
        jobject areaDescription, jobject trajectory) {
    Poses *area = areaDescription != NULL ? PTR(handleOf(env, areaDescription)) : NULL;
    if (area == NULL || trajectory == NULL) {
        return INVALID;
    }
    Poses *copy = malloc(sizeof(Poses));
    copy->count = area->count;
    copy->poses = malloc(area->count * 8 * sizeof(double));
    memcpy(copy->poses, area->poses, area->count * 8 * sizeof(double));
    return keepPoses(env, trajectory, copy);
}

FN(jint, Tango3dReconstructionTrajectory, destroy)(JNIEnv *env, jclass cls, jlong handle) {
    return destroyPoses(handle);
}

/*
 * The pose between the two poses around the timestamp: translation interpolated linearly,
 * rotation linearly on the nearer sign of the quaternion, then normalised; ERROR outside them.
 */
FN(jint, Tango3dReconstructionTrajectory, getPoseAtTime)(JNIEnv *env, jclass cls, jlong handle,
        jdouble timestamp, jobject pose) {
    Poses *poses = PTR(handle);
    if (poses == NULL || pose == NULL) {
        return INVALID;
    }
    for (int i = 0; i < poses->count; i++) {
        const double *a = poses->poses + i * 8, *b = i + 1 < poses->count ? a + 8 : a;
        if (!(timestamp >= a[0] && timestamp <= b[0])) {
            continue;
        }
        double s = b[0] > a[0] ? (timestamp - a[0]) / (b[0] - a[0]) : 0, v[7], dot = 0, norm = 0;
        for (int k = 4; k < 8; k++) {
            dot += a[k] * b[k];
        }
        for (int k = 0; k < 7; k++) {
            v[k] = a[k + 1] + s * ((k >= 3 && dot < 0 ? -b[k + 1] : b[k + 1]) - a[k + 1]);
            norm += k >= 3 ? v[k] * v[k] : 0;
        }
        for (int k = 3; k < 7; k++) {
            v[k] /= sqrt(norm);
        }
        (*env)->SetDoubleArrayRegion(env, objectField(env, pose, "translation", "[D"), 0, 3, v);
        (*env)->SetDoubleArrayRegion(env, objectField(env, pose, "rotation", "[D"), 0, 4, v + 3);
        return SUCCESS;
    }
    return ERROR;
}

/* ---- Tango3dReconstructionTexturing ---- */

#define NV21 17  /* android.graphics.ImageFormat.NV21, YCrCb 4:2:0 semi-planar */

typedef struct {
    Context mesh;               /* the mesh's vertices, kept as the points of a context */
    int *faces, numFaces;
    double fx, fy, cx, cy;      /* colour calibration */
    int width, height;
    double t[3], q[4];          /* pose of the last image */
    int posed;
    unsigned char *rgb;         /* the last image as RGB, NULL if it came through GL */
    int imageWidth, imageHeight;
} Texturing;

static jint intField(JNIEnv *env, jobject obj, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    return (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, cls, name, "I"));
}

static void setInt(JNIEnv *env, jobject obj, const char *name, jint value) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, cls, name, "I"), value);
}

static double doubleField(JNIEnv *env, jobject obj, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    return (*env)->GetDoubleField(env, obj, (*env)->GetFieldID(env, cls, name, "D"));
}

static void setObject(JNIEnv *env, jobject obj, const char *name, const char *signature,
        jobject value) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, cls, name, signature), value);
}

static jobject newObject(JNIEnv *env, const char *className) {
    jclass cls = (*env)->FindClass(env, className);
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
}

/* Puts a new Java direct ByteBuffer of the size into the field of obj; returns its address. */
static void *newBuffer(JNIEnv *env, jobject obj, const char *name, jint bytes) {
    jclass cls = (*env)->FindClass(env, "java/nio/ByteBuffer");
    jobject buffer = (*env)->CallStaticObjectMethod(env, cls, (*env)->GetStaticMethodID(env, cls,
            "allocateDirect", "(I)Ljava/nio/ByteBuffer;"), bytes);
    setObject(env, obj, name, "Ljava/nio/ByteBuffer;", buffer);
    return (*env)->GetDirectBufferAddress(env, buffer);
}

/* A malloc'ed copy of the bytes of the ByteBuffer field, NULL if it holds fewer. */
static void *copyBytes(JNIEnv *env, jobject obj, const char *name, jlong bytes) {
    jobject buffer = objectField(env, obj, name, "Ljava/nio/ByteBuffer;");
    void *data = buffer != NULL ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    if (bytes < 0 || (bytes > 0
            && (data == NULL || (*env)->GetDirectBufferCapacity(env, buffer) < bytes))) {
        return NULL;
    }
    void *copy = malloc(bytes + 1);
    return bytes > 0 ? memcpy(copy, data, bytes) : copy;
}

FN(jlong, Tango3dReconstructionTexturing, createTexturingContext)(JNIEnv *env, jclass cls,
        jlong configHandle, jobject mesh) {
    if (PTR(configHandle) == NULL || mesh == NULL) {
        return NO_HANDLE;
    }
    int numVertices = intField(env, mesh, "numVertices"), numFaces = intField(env, mesh, "numFaces");
    float *vertices = copyBytes(env, mesh, "verticesByteBuffer", numVertices * 3LL * sizeof(float));
    int *faces = copyBytes(env, mesh, "facesByteBuffer", numFaces * 3LL * sizeof(int));
    if (vertices == NULL || faces == NULL) {
        free(vertices);
        free(faces);
        return NO_HANDLE;
    }
    Texturing *texturing = calloc(1, sizeof(Texturing));
    texturing->mesh.points = vertices;
    texturing->mesh.numPoints = numVertices;
    texturing->faces = faces;
    texturing->numFaces = numFaces;
    return (jlong) (intptr_t) texturing;
}

FN(jint, Tango3dReconstructionTexturing, destroyTexturingContext)(JNIEnv *env, jclass cls,
        jlong handle) {
    Texturing *texturing = PTR(handle);
    if (texturing == NULL) {
        return INVALID;
    }
    free(texturing->mesh.points);
    free(texturing->faces);
    free(texturing->rgb);
    free(texturing);
    return SUCCESS;
}

FN(jint, Tango3dReconstructionTexturing, setColorCalibration)(JNIEnv *env, jclass cls,
        jlong handle, jobject intrinsics) {
    Texturing *texturing = PTR(handle);
    if (texturing == NULL || intrinsics == NULL) {
        return INVALID;
    }
    texturing->fx = doubleField(env, intrinsics, "fx");
    texturing->fy = doubleField(env, intrinsics, "fy");
    texturing->cx = doubleField(env, intrinsics, "cx");
    texturing->cy = doubleField(env, intrinsics, "cy");
    texturing->width = intField(env, intrinsics, "width");
    texturing->height = intField(env, intrinsics, "height");
    return SUCCESS;
}

/* Keeps the pose and the NV21 image converted to RGB (BT.601, full range). */
FN(jint, Tango3dReconstructionTexturing, updateTexture)(JNIEnv *env, jclass cls, jlong handle,
        jobject pose, jobject image) {
    Texturing *texturing = PTR(handle);
    if (texturing == NULL || image == NULL) {
        return INVALID;
    }
    int width = intField(env, image, "width"), height = intField(env, image, "height");
    int stride = intField(env, image, "stride");
    jobject buffer = objectField(env, image, "data", "Ljava/nio/ByteBuffer;");
    const unsigned char *yuv = buffer != NULL ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    if (yuv == NULL || intField(env, image, "format") != NV21 || width <= 0 || height <= 0
            || width % 2 != 0 || height % 2 != 0 || stride < width
            || (*env)->GetDirectBufferCapacity(env, buffer) < (jlong) stride * height * 3 / 2
            || readPose(env, pose, texturing->t, texturing->q) != SUCCESS) {
        return INVALID;
    }
    texturing->rgb = realloc(texturing->rgb, (size_t) width * height * 3);
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            const unsigned char *vu = yuv + (size_t) stride * (height + y / 2) + (x & ~1);
            double luma = yuv[(size_t) y * stride + x], v = vu[0] - 128, u = vu[1] - 128;
            double rgb[3] = {luma + 1.402 * v, luma - 0.344136 * u - 0.714136 * v,
                    luma + 1.772 * u};
            for (int k = 0; k < 3; k++) {
                texturing->rgb[((size_t) y * width + x) * 3 + k] =
                        rgb[k] < 0 ? 0 : rgb[k] > 255 ? 255 : (unsigned char) lround(rgb[k]);
            }
        }
    }
    texturing->imageWidth = width;
    texturing->imageHeight = height;
    texturing->posed = 1;
    return SUCCESS;
}

/* No GL pixels can be read here: only the pose is kept; the caller's GL texture is the texture. */
FN(jint, Tango3dReconstructionTexturing, updateTextureGl)(JNIEnv *env, jclass cls, jlong handle,
        jint textureTarget, jint textureId, jobject pose) {
    Texturing *texturing = PTR(handle);
    if (texturing == NULL || readPose(env, pose, texturing->t, texturing->q) != SUCCESS) {
        return INVALID;
    }
    free(texturing->rgb);
    texturing->rgb = NULL;
    texturing->posed = 1;
    return SUCCESS;
}

FN(jint, Tango3dReconstructionTexturing, getTexturedMesh)(JNIEnv *env, jclass cls, jlong handle,
        jobject mesh) {
    Texturing *texturing = PTR(handle);
    if (texturing == NULL || mesh == NULL) {
        return INVALID;
    }
    if (!texturing->posed || texturing->width <= 0 || texturing->height <= 0) {
        return ERROR;
    }
    fillMesh(env, &texturing->mesh, mesh, NULL, 0);
    int n = texturing->mesh.numPoints;
    float *uv = newBuffer(env, mesh, "texCoordsByteBuffer", n * 2 * sizeof(float));
    const double *q = texturing->q, inverse[4] = {-q[0], -q[1], -q[2], q[3]};
    for (int i = 0; i < n; i++) {
        const float *p = texturing->mesh.points + i * 3;
        double d[3] = {p[0] - texturing->t[0], p[1] - texturing->t[1], p[2] - texturing->t[2]}, c[3];
        rotate(inverse, d, c);  /* into the camera frame */
        uv[i * 2] = c[2] > 0 ? (texturing->fx * c[0] / c[2] + texturing->cx) / texturing->width : -1;
        uv[i * 2 + 1] =
                c[2] > 0 ? (texturing->fy * c[1] / c[2] + texturing->cy) / texturing->height : -1;
    }
    memcpy(newBuffer(env, mesh, "facesByteBuffer", texturing->numFaces * 3 * sizeof(int)),
            texturing->faces, texturing->numFaces * 3 * sizeof(int));
    setInt(env, mesh, "numFaces", texturing->numFaces);
    jclass meshClass = (*env)->GetObjectClass(env, mesh);
    (*env)->SetBooleanField(env, mesh, (*env)->GetFieldID(env, meshClass, "hasTexCoords", "Z"),
            JNI_TRUE);
    jobject group = newObject(env, "com/google/atap/tango/mesh/TangoMeshFaceGroup");
    setInt(env, group, "numFaces", texturing->numFaces);
    setInt(env, group, "textureId", texturing->rgb != NULL ? 0 : -1);
    setObject(env, mesh, "faceGroups", "[Lcom/google/atap/tango/mesh/TangoMeshFaceGroup;",
            (*env)->NewObjectArray(env, 1, (*env)->GetObjectClass(env, group), group));
    if (texturing->rgb != NULL) {
        int bytes = texturing->imageWidth * texturing->imageHeight * 3;
        jobject texture = newObject(env, "com/google/atap/tango/mesh/TangoTexture");
        setInt(env, texture, "width", texturing->imageWidth);
        setInt(env, texture, "height", texturing->imageHeight);
        setInt(env, texture, "stride", texturing->imageWidth);
        memcpy(newBuffer(env, texture, "data", bytes), texturing->rgb, bytes);
        (*env)->SetBooleanField(env, mesh, (*env)->GetFieldID(env, meshClass, "hasTextures", "Z"),
                JNI_TRUE);
        setObject(env, mesh, "textures", "[Lcom/google/atap/tango/mesh/TangoTexture;",
                (*env)->NewObjectArray(env, 1, (*env)->GetObjectClass(env, texture), texture));
    }
    return SUCCESS;
}

/* ---- updates from a dataset ---- */

/* Opens the named file of the dataset and gets the trajectory's handle. */
static jint openDataset(JNIEnv *env, jstring dataset, const char *name, jobject trajectory,
        FILE **f, jlong *poses) {
    *poses = trajectory != NULL ? handleOf(env, trajectory) : NO_HANDLE;
    *f = openFile(env, dataset, name, "r");
    if (*f == NULL) {
        return ERROR;
    }
    if (PTR(*poses) == NULL) {
        fclose(*f);
        *f = NULL;
        return INVALID;
    }
    return SUCCESS;
}

static int percentRead(FILE *f) {
    struct stat st;
    return fstat(fileno(f), &st) == 0 && st.st_size > 0 ? (int) (100 * ftell(f) / st.st_size) : 100;
}

/* Each cloud of the clouds file at the trajectory's pose for its time goes through update. */
FN(jint, Tango3dReconstruction, updateFromTrajectoryAndDataset)(JNIEnv *env, jclass cls,
        jlong handle, jstring datasetFolder, jobject trajectory, jobject callback) {
    FILE *f = NULL;
    jlong poses;
    jint result = PTR(handle) == NULL ? INVALID
            : openDataset(env, datasetFolder, "clouds", trajectory, &f, &poses);
    double *v = NULL;
    int n;
    while (result == SUCCESS && (n = readNumbers(f, &v)) >= 0) {
        (*env)->PushLocalFrame(env, 16);
        int numPoints = (n - 1) / 4;
        jobject pose = newObject(env, "com/google/atap/tangoservice/TangoPoseData");
        if (numPoints > 0 && NATIVE(Tango3dReconstructionTrajectory, getPoseAtTime)(env, cls, poses,
                v[0], pose) == SUCCESS) {
            float *points = malloc(numPoints * 4 * sizeof(float));
            jint *cells = malloc((1 + numPoints * 3) * sizeof(jint));
            for (int i = 0; i < numPoints * 4; i++) {
                points[i] = (float) v[1 + i];
            }
            jobject bytes = (*env)->NewDirectByteBuffer(env, points, numPoints * 4 * sizeof(float));
            jobject cloud = newObject(env, "com/google/atap/tangoservice/TangoPointCloudData");
            setObject(env, cloud, "points", "Ljava/nio/FloatBuffer;", (*env)->CallObjectMethod(env,
                    bytes, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bytes),
                    "asFloatBuffer", "()Ljava/nio/FloatBuffer;")));
            result = NATIVE(Tango3dReconstruction, update)(env, cls, handle, cloud, pose, NULL, NULL,
                    (*env)->NewDirectByteBuffer(env, cells, (1 + numPoints * 3) * sizeof(jint)), 0);
            free(points);
            free(cells);
        }
        progress(env, callback, percentRead(f));
        (*env)->PopLocalFrame(env, NULL);
    }
    free(v);
    if (f != NULL) {
        fclose(f);
    }
    return result;
}

/* Each frame of the frames file at the trajectory's pose for its time goes through updateTexture. */
FN(jint, Tango3dReconstructionTexturing, textureMeshFromDataset)(JNIEnv *env, jclass cls,
        jlong configHandle, jobject trajectory, jstring datasetPath, jobject meshIn,
        jobject meshOut, jobject callback) {
    FILE *f;
    jlong poses;
    jint result = openDataset(env, datasetPath, "frames", trajectory, &f, &poses);
    if (result != SUCCESS) {
        return result;
    }
    jlong handle = NATIVE(Tango3dReconstructionTexturing, createTexturingContext)(env, cls,
            configHandle, meshIn);
    Texturing *texturing = PTR(handle);
    double *v = NULL;
    if (texturing == NULL || readNumbers(f, &v) != 6) {
        free(v);
        fclose(f);
        NATIVE(Tango3dReconstructionTexturing, destroyTexturingContext)(env, cls, handle);
        return texturing == NULL ? INVALID : ERROR;
    }
    texturing->fx = v[0];
    texturing->fy = v[1];
    texturing->cx = v[2];
    texturing->cy = v[3];
    texturing->width = (int) v[4];
    texturing->height = (int) v[5];
    size_t size = (size_t) texturing->width * texturing->height * 3 / 2;
    unsigned char *frame = malloc(size + 1);
    jobject image = newObject(env, "com/google/atap/tangoservice/experimental/TangoImageBuffer");
    setInt(env, image, "width", texturing->width);
    setInt(env, image, "height", texturing->height);
    setInt(env, image, "stride", texturing->width);
    setInt(env, image, "format", NV21);
    setObject(env, image, "data", "Ljava/nio/ByteBuffer;",
            (*env)->NewDirectByteBuffer(env, frame, size));
    while (result == SUCCESS && readNumbers(f, &v) >= 1 && fread(frame, 1, size, f) == size) {
        (*env)->PushLocalFrame(env, 16);
        jobject pose = newObject(env, "com/google/atap/tangoservice/TangoPoseData");
        if (NATIVE(Tango3dReconstructionTrajectory, getPoseAtTime)(env, cls, poses, v[0], pose)
                == SUCCESS) {
            result = NATIVE(Tango3dReconstructionTexturing, updateTexture)(env, cls, handle, pose,
                    image);
        }
        progress(env, callback, percentRead(f));
        (*env)->PopLocalFrame(env, NULL);
    }
    if (result == SUCCESS) {
        result = NATIVE(Tango3dReconstructionTexturing, getTexturedMesh)(env, cls, handle, meshOut);
    }
    NATIVE(Tango3dReconstructionTexturing, destroyTexturingContext)(env, cls, handle);
    free(frame);
    free(v);
    fclose(f);
    return result;
}
