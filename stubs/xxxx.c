/*
 * Stand-in for the game engine, the native library "xxxx" that UncompressActivity loads. The real
 * engine is not rebuilt: this library implements only the NativeJniTools functions that the Java
 * code calls. unCompress7z really unpacks (through libarchive), the window texts are really kept,
 * and every other call only reports its arguments. Each call writes one line to Android's log under
 * the tag "xxxx", through android.util.Log called back over JNI.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <archive.h>
#include <archive_entry.h>

static void engine_log(JNIEnv *env, const char *fmt, ...) {
    char line[1024];
    va_list args;
    va_start(args, fmt);
    vsnprintf(line, sizeof line, fmt, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL) {
        (*env)->ExceptionClear(env);
        fprintf(stderr, "xxxx: %s\n", line);
        return;
    }
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "xxxx");
    jstring msg = (*env)->NewStringUTF(env, line);
    (*env)->CallStaticIntMethod(env, log, info, tag, msg);
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

/* A Java string as a malloc'd UTF-8 copy; "" for null. */
static char *utf(JNIEnv *env, jstring s) {
    if (s == NULL) return strdup("");
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

struct window_text {
    char *name;
    char *text;
    struct window_text *next;
};
static struct window_text *window_texts = NULL;
static pthread_mutex_t window_lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT void JNICALL Java_com_lanrovio_wuxianshenhua_NativeJniTools_setWindowText(
        JNIEnv *env, jclass cls, jstring jname, jstring jtext, jboolean opt) {
    char *name = utf(env, jname), *text = utf(env, jtext);
    engine_log(env, "setWindowText,%s,%s,%s", name, text, opt ? "true" : "false");
    pthread_mutex_lock(&window_lock);
    struct window_text *w = window_texts;
    while (w != NULL && strcmp(w->name, name) != 0) w = w->next;
    if (w == NULL) {
        w = calloc(1, sizeof *w);
        w->name = name;
        w->next = window_texts;
        window_texts = w;
    } else {
        free(name);
        free(w->text);
    }
    w->text = text;
    pthread_mutex_unlock(&window_lock);
}

JNIEXPORT jstring JNICALL Java_com_lanrovio_wuxianshenhua_NativeJniTools_getWindowText(
        JNIEnv *env, jclass cls, jstring jname) {
    char *name = utf(env, jname);
    pthread_mutex_lock(&window_lock);
    struct window_text *w = window_texts;
    while (w != NULL && strcmp(w->name, name) != 0) w = w->next;
    jstring result = (*env)->NewStringUTF(env, w == NULL ? "" : w->text);
    pthread_mutex_unlock(&window_lock);
    engine_log(env, "getWindowText,%s", name);
    free(name);
    return result;
}

JNIEXPORT jint JNICALL Java_com_lanrovio_wuxianshenhua_NativeJniTools_unCompress7z(
        JNIEnv *env, jclass cls, jstring jzip, jstring jdest) {
    char *zip = utf(env, jzip), *dest = utf(env, jdest);
    struct archive *in = archive_read_new();
    struct archive *out = archive_write_disk_new();
    struct archive_entry *entry;
    char path[4096];
    int result = 0;
    archive_read_support_format_7zip(in);
    archive_read_support_filter_all(in);
    archive_write_disk_set_options(out, ARCHIVE_EXTRACT_TIME | ARCHIVE_EXTRACT_SECURE_NODOTDOT
            | ARCHIVE_EXTRACT_SECURE_SYMLINKS);
    if (archive_read_open_filename(in, zip, 10240) != ARCHIVE_OK) {
        result = 1;
    } else {
        int r;
        while ((r = archive_read_next_header(in, &entry)) == ARCHIVE_OK) {
            snprintf(path, sizeof path, "%s/%s", dest, archive_entry_pathname(entry));
            archive_entry_set_pathname(entry, path);
            if (archive_write_header(out, entry) != ARCHIVE_OK) { result = 2; break; }
            const void *buf;
            size_t size;
            la_int64_t offset;
            while ((r = archive_read_data_block(in, &buf, &size, &offset)) == ARCHIVE_OK) {
                if (archive_write_data_block(out, buf, size, offset) != ARCHIVE_OK) break;
            }
            if (r != ARCHIVE_EOF || archive_write_finish_entry(out) != ARCHIVE_OK) { result = 3; break; }
        }
        if (result == 0 && r != ARCHIVE_EOF) result = 4;
    }
    if (result != 0) engine_log(env, "unCompress7z error: %s", archive_error_string(in));
    archive_read_free(in);
    archive_write_free(out);
    engine_log(env, "unCompress7z,%s,%s,%d", zip, dest, result);
    free(zip);
    free(dest);
    return result;
}

JNIEXPORT void JNICALL Java_com_lanrovio_wuxianshenhua_NativeJniTools_setRootPath(
        JNIEnv *env, jclass cls, jstring jdata, jstring jextra) {
    char *data = utf(env, jdata), *extra = utf(env, jextra);
    engine_log(env, "setRootPath,%s,%s", data, extra);
    free(data);
    free(extra);
}

JNIEXPORT void JNICALL Java_com_lanrovio_wuxianshenhua_NativeJniTools_init(
        JNIEnv *env, jclass cls, jint width, jint height) {
    engine_log(env, "init,%d,%d", width, height);
}

JNIEXPORT void JNICALL Java_com_lanrovio_wuxianshenhua_NativeJniTools_step(JNIEnv *env, jclass cls) {
    engine_log(env, "step");
}

JNIEXPORT void JNICALL Java_com_lanrovio_wuxianshenhua_NativeJniTools_sendPlatformMsg(
        JNIEnv *env, jclass cls, jstring jtype, jstring jmsg) {
    char *type = utf(env, jtype), *msg = utf(env, jmsg);
    engine_log(env, "platformMsg,%s,%s", type, msg);
    free(type);
    free(msg);
}

JNIEXPORT jboolean JNICALL Java_com_lanrovio_wuxianshenhua_NativeJniTools_touchEvent(
        JNIEnv *env, jclass cls, jint action, jfloat x, jfloat y, jint what) {
    engine_log(env, "touchEvent,%d,%.1f,%.1f,%d", action, x, y, what);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_lanrovio_wuxianshenhua_NativeJniTools_touchEventMulti(
        JNIEnv *env, jclass cls, jintArray jdatas) {
    char line[512] = "touchEventMulti";
    jsize count = (*env)->GetArrayLength(env, jdatas);
    jint *datas = (*env)->GetIntArrayElements(env, jdatas, NULL);
    for (jsize i = 0; i < count && strlen(line) < sizeof line - 16; i++) {
        snprintf(line + strlen(line), sizeof line - strlen(line), ",%d", datas[i]);
    }
    (*env)->ReleaseIntArrayElements(env, jdatas, datas, JNI_ABORT);
    engine_log(env, "%s", line);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_lanrovio_wuxianshenhua_NativeJniTools_hideBackground(
        JNIEnv *env, jclass cls, jboolean hide) {
    engine_log(env, "hideBackground,%s", hide ? "true" : "false");
}
