/*
 * Stand-in for the Tango device's native library tango_java_dataset_api, which
 * com.google.atap.tango.dataset.TangoDataset, TangoDatasetAPI and player.TangoDatasetPlayerUtils
 * load. It implements their native methods on this directory layout:
 *   BASE/UUID/            one dataset per directory, named by its UUID
 *   BASE/UUID/notes       the dataset's notes (absent: no notes)
 *   BASE/UUID/mode        recording mode code as decimal text (absent: -1, unknown)
 *   BASE/UUID/timestamp   recording time in microseconds since the epoch as decimal text
 *                         (absent: the dataset directory's modification time)
 * Results are 0 on success, -1 when the dataset or base directory is not found, -2 on any other
 * failure. Export copies the dataset directory (uncompressed) or packs it into UUID.tar.gz
 * (compressed), running cp or tar.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dirent.h>
#include <ftw.h>
#include <limits.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/wait.h>

#define NOT_FOUND (-1)
#define FAILURE (-2)

extern char **environ;

/* Writes BASE/UUID into path; the UUID must be one path element naming an existing directory. */
static int datasetDir(JNIEnv *env, jstring base, jstring uuid, char *path) {
    if (base == NULL || uuid == NULL) {
        return NOT_FOUND;
    }
    const char *b = (*env)->GetStringUTFChars(env, base, NULL);
    const char *u = (*env)->GetStringUTFChars(env, uuid, NULL);
    int result = 0;
    if (u[0] == '\0' || u[0] == '.' || strchr(u, '/') != NULL) {
        result = NOT_FOUND;
    } else if (snprintf(path, PATH_MAX, "%s/%s", b, u) >= PATH_MAX) {
        result = FAILURE;
    }
    (*env)->ReleaseStringUTFChars(env, base, b);
    (*env)->ReleaseStringUTFChars(env, uuid, u);
    struct stat st;
    if (result == 0 && (stat(path, &st) != 0 || !S_ISDIR(st.st_mode))) {
        result = NOT_FOUND;
    }
    return result;
}

/* Contents of DIR/NAME as a malloc'ed string, or NULL if it cannot be read. */
static char *readFile(const char *dir, const char *name) {
    char path[PATH_MAX];
    snprintf(path, sizeof(path), "%s/%s", dir, name);
    FILE *f = fopen(path, "rb");
    if (f == NULL) {
        return NULL;
    }
    size_t size = 0, capacity = 256;
    char *text = malloc(capacity);
    size_t n;
    while (text != NULL && (n = fread(text + size, 1, capacity - size - 1, f)) > 0) {
        size += n;
        if (size + 1 == capacity) {
            text = realloc(text, capacity *= 2);
        }
    }
    fclose(f);
    if (text != NULL) {
        text[size] = '\0';
    }
    return text;
}

static void setString(JNIEnv *env, jobjectArray out, const char *value) {
    (*env)->SetObjectArrayElement(env, out, 0, (*env)->NewStringUTF(env, value));
}

static int runCommand(char *const argv[]) {
    pid_t pid;
    int status;
    if (posix_spawnp(&pid, argv[0], NULL, NULL, argv, environ) != 0
            || waitpid(pid, &status, 0) < 0) {
        return FAILURE;
    }
    return WIFEXITED(status) && WEXITSTATUS(status) == 0 ? 0 : FAILURE;
}

static int removeEntry(const char *path, const struct stat *st, int flag, struct FTW *ftw) {
    return remove(path);
}

JNIEXPORT jint JNICALL Java_com_google_atap_tango_dataset_TangoDatasetAPI_nativeGetDatasetsList(
        JNIEnv *env, jclass cls, jstring base, jobjectArray out) {
    const char *b = (*env)->GetStringUTFChars(env, base, NULL);
    struct dirent **entries;
    int count = scandir(b, &entries, NULL, alphasort);
    if (count < 0) {
        (*env)->ReleaseStringUTFChars(env, base, b);
        return NOT_FOUND;
    }
    char *list = calloc(1, 1);
    size_t length = 0;
    for (int i = 0; i < count; i++) {
        char path[PATH_MAX];
        struct stat st;
        const char *name = entries[i]->d_name;
        snprintf(path, sizeof(path), "%s/%s", b, name);
        if (name[0] != '.' && stat(path, &st) == 0 && S_ISDIR(st.st_mode)) {
            list = realloc(list, length + strlen(name) + 2);
            length += sprintf(list + length, "%s%s", length > 0 ? ";" : "", name);
        }
        free(entries[i]);
    }
    free(entries);
    (*env)->ReleaseStringUTFChars(env, base, b);
    setString(env, out, list);
    free(list);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_google_atap_tango_dataset_TangoDatasetAPI_nativeDeleteDataset(
        JNIEnv *env, jclass cls, jstring base, jstring uuid) {
    char dir[PATH_MAX];
    int result = datasetDir(env, base, uuid, dir);
    if (result == 0 && nftw(dir, removeEntry, 16, FTW_DEPTH | FTW_PHYS) != 0) {
        result = FAILURE;
    }
    return result;
}

JNIEXPORT jint JNICALL Java_com_google_atap_tango_dataset_TangoDataset_nativeGetDatasetPath(
        JNIEnv *env, jclass cls, jstring base, jstring uuid, jobjectArray out) {
    char dir[PATH_MAX];
    int result = datasetDir(env, base, uuid, dir);
    if (result == 0) {
        setString(env, out, dir);
    }
    return result;
}

JNIEXPORT jint JNICALL Java_com_google_atap_tango_dataset_TangoDataset_nativeGetRecordingMode(
        JNIEnv *env, jclass cls, jstring base, jstring uuid, jintArray out) {
    char dir[PATH_MAX];
    int result = datasetDir(env, base, uuid, dir);
    if (result == 0) {
        char *text = readFile(dir, "mode");
        jint mode = text != NULL ? atoi(text) : -1;
        free(text);
        (*env)->SetIntArrayRegion(env, out, 0, 1, &mode);
    }
    return result;
}

JNIEXPORT jint JNICALL Java_com_google_atap_tango_dataset_TangoDataset_nativeGetTimestamp(
        JNIEnv *env, jclass cls, jstring base, jstring uuid, jlongArray out) {
    char dir[PATH_MAX];
    int result = datasetDir(env, base, uuid, dir);
    if (result == 0) {
        char *text = readFile(dir, "timestamp");
        jlong micros;
        struct stat st;
        if (text != NULL) {
            micros = strtoll(text, NULL, 10);
        } else if (stat(dir, &st) == 0) {
            micros = (jlong) st.st_mtim.tv_sec * 1000000 + st.st_mtim.tv_nsec / 1000;
        } else {
            result = FAILURE;
        }
        free(text);
        if (result == 0) {
            (*env)->SetLongArrayRegion(env, out, 0, 1, &micros);
        }
    }
    return result;
}

JNIEXPORT jint JNICALL Java_com_google_atap_tango_dataset_TangoDataset_nativeGetNotes(
        JNIEnv *env, jclass cls, jstring base, jstring uuid, jobjectArray out) {
    char dir[PATH_MAX];
    int result = datasetDir(env, base, uuid, dir);
    if (result == 0) {
        char *text = readFile(dir, "notes");
        setString(env, out, text != NULL ? text : "");
        free(text);
    }
    return result;
}

JNIEXPORT jint JNICALL Java_com_google_atap_tango_dataset_TangoDataset_nativeSetNotes(
        JNIEnv *env, jclass cls, jstring base, jstring uuid, jstring notes) {
    char dir[PATH_MAX], path[PATH_MAX + 8];
    int result = datasetDir(env, base, uuid, dir);
    if (result != 0) {
        return result;
    }
    snprintf(path, sizeof(path), "%s/notes", dir);
    FILE *f = fopen(path, "wb");
    if (f == NULL) {
        return FAILURE;
    }
    if (notes != NULL) {
        const char *text = (*env)->GetStringUTFChars(env, notes, NULL);
        fputs(text, f);
        (*env)->ReleaseStringUTFChars(env, notes, text);
    }
    return fclose(f) == 0 ? 0 : FAILURE;
}

JNIEXPORT jint JNICALL Java_com_google_atap_tango_dataset_TangoDataset_nativeExportDataset(
        JNIEnv *env, jclass cls, jstring base, jstring uuid, jboolean compressed, jstring dst,
        jobject callback) {
    char dir[PATH_MAX], source[PATH_MAX + 4], archive[PATH_MAX];
    int result = datasetDir(env, base, uuid, dir);
    if (result != 0) {
        return result;
    }
    const char *b = (*env)->GetStringUTFChars(env, base, NULL);
    const char *u = (*env)->GetStringUTFChars(env, uuid, NULL);
    const char *d = (*env)->GetStringUTFChars(env, dst, NULL);
    if (compressed) {
        snprintf(archive, sizeof(archive), "%s/%s.tar.gz", d, u);
        char *argv[] = {"tar", "-czf", archive, "-C", (char *) b, (char *) u, NULL};
        result = runCommand(argv);
    } else {
        snprintf(source, sizeof(source), "%s/.", dir);
        char *argv[] = {"cp", "-R", source, (char *) d, NULL};
        result = runCommand(argv);
    }
    (*env)->ReleaseStringUTFChars(env, base, b);
    (*env)->ReleaseStringUTFChars(env, uuid, u);
    (*env)->ReleaseStringUTFChars(env, dst, d);
    if (result == 0 && callback != NULL) {
        jmethodID onProgress = (*env)->GetMethodID(env,
                (*env)->GetObjectClass(env, callback), "onExportProgress", "(I)V");
        (*env)->CallVoidMethod(env, callback, onProgress, 100);
    }
    return result;
}

/*
 * The chroma of a semi-planar YUV_420_888 image: the V plane, already copied after the luma, is
 * V U V U ... V; the U plane's even bytes are its U samples, written into the odd slots from
 * offset on.
 */
JNIEXPORT jint JNICALL
Java_com_google_atap_tango_dataset_player_TangoDatasetPlayerUtils_nativeMergeBuffer(
        JNIEnv *env, jclass cls, jobject uPlane, jint uCapacity, jobject directBuffer,
        jint offset) {
    const unsigned char *u = (*env)->GetDirectBufferAddress(env, uPlane);
    unsigned char *out = (*env)->GetDirectBufferAddress(env, directBuffer);
    jlong outCapacity = (*env)->GetDirectBufferCapacity(env, directBuffer);
    if (u == NULL || out == NULL || offset < 0) {
        return FAILURE;
    }
    for (jint i = 0; i < uCapacity && offset + i < outCapacity; i += 2) {
        out[offset + i] = u[i];
    }
    return 0;
}
