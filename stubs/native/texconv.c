/*
 * Stand-in for the texture converter behind TextureConverter's natives (libtexconv): it does not
 * convert texture data. Its scan counts the game's packages (*.upk) and their bytes; convert
 * walks them with progress and records the conversion in <game>/UTGame/Converted.txt, which the
 * next scan reports and undo removes. A failure leaves its reason for nativeMessage.
 */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

static char message[1024];
static volatile long long done_bytes, total_bytes;
static volatile int cancelled;

static int package(const char *name) {
    size_t n = strlen(name);
    return n > 4 && strcasecmp(name + n - 4, ".upk") == 0;
}

/* Counts the packages below a folder; with convert, also reports progress and may stop. */
static int walk(const char *folder, long long *count, long long *bytes, int convert) {
    DIR *dir = opendir(folder);
    if (!dir) return 0;
    struct dirent *entry;
    char path[4096];
    struct stat info;
    while ((entry = readdir(dir))) {
        if (entry->d_name[0] == '.') continue;
        snprintf(path, sizeof path, "%s/%s", folder, entry->d_name);
        if (lstat(path, &info) != 0) continue;
        if (S_ISDIR(info.st_mode)) {
            if (walk(path, count, bytes, convert) < 0) { closedir(dir); return -1; }
        } else if (S_ISREG(info.st_mode) && package(entry->d_name)) {
            if (convert && cancelled) { closedir(dir); return -1; }
            ++*count;
            *bytes += info.st_size;
            if (convert) done_bytes = *bytes;
        }
    }
    closedir(dir);
    return 0;
}

static void record(const char *game, char *path, size_t size) {
    snprintf(path, size, "%s/UTGame/Converted.txt", game);
}

JNIEXPORT jlongArray JNICALL Java_org_ut3_port_TextureConverter_nativeScan(JNIEnv *env, jclass c, jstring game) {
    const char *root = (*env)->GetStringUTFChars(env, game, NULL);
    char folder[4096], path[4096];
    snprintf(folder, sizeof folder, "%s/UTGame", root);
    record(root, path, sizeof path);
    long long counters[5] = {0, 0, 0, 0, 0};
    struct stat info;
    if (stat(folder, &info) != 0) {
        snprintf(message, sizeof message, "no game data in %s", root);
        (*env)->ReleaseStringUTFChars(env, game, root);
        return NULL;
    }
    walk(folder, &counters[0], &counters[1], 0);
    FILE *file = fopen(path, "r");
    if (file) {
        if (fscanf(file, "modes=%lld textures=%lld bytes=%lld", &counters[2], &counters[3], &counters[4]) != 3)
            counters[2] = counters[3] = counters[4] = 0;
        fclose(file);
    }
    (*env)->ReleaseStringUTFChars(env, game, root);
    jlongArray result = (*env)->NewLongArray(env, 5);
    (*env)->SetLongArrayRegion(env, result, 0, 5, (const jlong *) counters);
    return result;
}

JNIEXPORT jint JNICALL Java_org_ut3_port_TextureConverter_nativeConvert(JNIEnv *env, jclass c, jstring game,
        jint modes, jint quality, jstring shared, jint index) {
    const char *root = (*env)->GetStringUTFChars(env, game, NULL);
    char folder[4096], path[4096];
    snprintf(folder, sizeof folder, "%s/UTGame", root);
    record(root, path, sizeof path);
    long long count = 0, bytes = 0;
    cancelled = 0;
    done_bytes = 0;
    walk(folder, &count, &bytes, 0);
    total_bytes = bytes;
    count = bytes = 0;
    int result = 0;
    if (total_bytes == 0) {
        snprintf(message, sizeof message, "no textures to convert in %s", root);
        result = 1;
    } else if (walk(folder, &count, &bytes, 1) < 0) {
        snprintf(message, sizeof message, "stopped");
        result = 2;
    } else {
        FILE *file = fopen(path, "w");
        if (!file) {
            snprintf(message, sizeof message, "cannot write %s", path);
            result = 3;
        } else {
            fprintf(file, "modes=%d textures=%lld bytes=%lld\n", modes, count, bytes / 2);
            fclose(file);
        }
    }
    (*env)->ReleaseStringUTFChars(env, game, root);
    return result;
}

JNIEXPORT jint JNICALL Java_org_ut3_port_TextureConverter_nativeUndo(JNIEnv *env, jclass c, jstring game) {
    const char *root = (*env)->GetStringUTFChars(env, game, NULL);
    char path[4096];
    record(root, path, sizeof path);
    (*env)->ReleaseStringUTFChars(env, game, root);
    if (unlink(path) != 0 && access(path, F_OK) == 0) {
        snprintf(message, sizeof message, "cannot remove %s", path);
        return 1;
    }
    return 0;
}

JNIEXPORT void JNICALL Java_org_ut3_port_TextureConverter_nativeCancel(JNIEnv *env, jclass c) {
    cancelled = 1;
}

JNIEXPORT jlongArray JNICALL Java_org_ut3_port_TextureConverter_nativeProgress(JNIEnv *env, jclass c) {
    jlong values[2] = {done_bytes, total_bytes};
    jlongArray result = (*env)->NewLongArray(env, 2);
    (*env)->SetLongArrayRegion(env, result, 0, 2, values);
    return result;
}

JNIEXPORT jstring JNICALL Java_org_ut3_port_TextureConverter_nativeMessage(JNIEnv *env, jclass c) {
    return (*env)->NewStringUTF(env, message);
}
