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
 * - texturing, area descriptions, trajectories and updates from a dataset need the device's
 *   algorithms: those calls report TANGO_3DR_ERROR and create no handle, so the natives that
 *   would take such a handle are not defined.
 * Results: 0 success, -1 invalid argument or handle, -2 index buffer too small, -3 error. Index
 * buffers are written in the machine's byte order, little-endian on the targets built for.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define SUCCESS 0
#define INVALID (-1)
#define INSUFFICIENT_SPACE (-2)
#define ERROR (-3)
#define NO_HANDLE INT64_MIN
#define PTR(handle) ((handle) == 0 || (handle) == NO_HANDLE ? NULL : (void *) (intptr_t) (handle))
#define FN(type, cls, name) \
    JNIEXPORT type JNICALL Java_com_google_atap_tango_reconstruction_##cls##_##name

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
    jdoubleArray translation = objectField(env, pose, "translation", "[D");
    jdoubleArray rotation = objectField(env, pose, "rotation", "[D");
    if (p == NULL || translation == NULL || rotation == NULL) {
        return INVALID;
    }
    double t[3], q[4];
    (*env)->GetDoubleArrayRegion(env, translation, 0, 3, t);
    (*env)->GetDoubleArrayRegion(env, rotation, 0, 4, q);
    int numPoints = bufferLimit(env, buffer) / 4, kept = 0;
    float *world = malloc(numPoints * 3 * sizeof(float) + 1);
    for (int i = 0; i < numPoints; i++) {
        const float *v = p + i * 4;
        if (!(v[2] >= context->minDepth && v[2] <= context->maxDepth)) {
            continue;  /* out of range or not a number */
        }
        /* v' = v + w * c + q x c, with c = 2 (q x v), for the quaternion (q, w) */
        double c[3] = {2 * (q[1] * v[2] - q[2] * v[1]), 2 * (q[2] * v[0] - q[0] * v[2]),
                2 * (q[0] * v[1] - q[1] * v[0])};
        double r[3] = {v[0] + q[3] * c[0] + q[1] * c[2] - q[2] * c[1],
                v[1] + q[3] * c[1] + q[2] * c[0] - q[0] * c[2],
                v[2] + q[3] * c[2] + q[0] * c[1] - q[1] * c[0]};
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

FN(jint, Tango3dReconstruction, updateFromTrajectoryAndDataset)(JNIEnv *env, jclass cls,
        jlong handle, jstring datasetFolder, jobject trajectory, jobject callback) {
    return PTR(handle) == NULL ? INVALID : ERROR;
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

/* ---- what needs the device's algorithms ---- */

FN(jlong, Tango3dReconstructionTexturing, createTexturingContext)(JNIEnv *env, jclass cls,
        jlong configHandle, jobject mesh) {
    return NO_HANDLE;
}

FN(jint, Tango3dReconstructionTexturing, textureMeshFromDataset)(JNIEnv *env, jclass cls,
        jlong configHandle, jobject trajectory, jstring datasetPath, jobject meshIn,
        jobject meshOut, jobject callback) {
    return ERROR;
}

FN(jint, Tango3dReconstructionTrajectory, createFromAreaDescription)(JNIEnv *env, jclass cls,
        jobject areaDescription, jobject trajectory) {
    return ERROR;
}

FN(jint, Tango3dReconstructionAreaDescription, createFromDataset)(JNIEnv *env, jclass cls,
        jstring datasetDirectory, jstring loopClosureDbPath, jobject area, jobject callback) {
    return ERROR;
}

FN(jint, Tango3dReconstructionAreaDescription, loadFromAdf)(JNIEnv *env, jclass cls,
        jstring adfFilePath, jobject area) {
    return ERROR;
}
