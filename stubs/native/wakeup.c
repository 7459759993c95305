/*
 * Stand-in for the native wake-up engine libwakeup (JNI of cn.gardario.vui.wakeup.WakeUpJni).
 * Only the natives the SDK calls: init, start, recognize, getResult, getpcm, stop, release.
 * Each WakeUpJni object has its own engine state.
 * The audio carries its text: the bytes after leading zero bytes, up to the next zero byte, UTF-8.
 * recognize collects each such run of non-zero bytes; when the run holds one of the command words
 * given to start ("w1#w2#"), getResult returns "word,score" once, where score is the share of the
 * run's bytes that the word covers (1.00 when the run is the word alone).
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define MAX_TEXT 4096
#define MAX_WORDS 4096
#define MAX_ENGINES 256

typedef struct {
    jweak owner;                  /* the WakeUpJni object, NULL when the slot is free */
    int initialised;
    int started;
    char words[MAX_WORDS];        /* command words, '#'-separated */
    unsigned char text[MAX_TEXT]; /* current run of non-zero bytes */
    int text_len;
    int reported;                 /* the current run already gave a hit */
    unsigned char hit[MAX_TEXT];  /* the run that gave the last hit */
    int hit_len;
    char result[MAX_WORDS + 32];
} engine;

static engine engines[MAX_ENGINES];
static pthread_mutex_t table_lock = PTHREAD_MUTEX_INITIALIZER;

/* the state of this object; with create, a free slot is taken when it has none */
static engine *find_locked(JNIEnv *env, jobject self, int create) {
    int i;
    for (i = 0; i < MAX_ENGINES; i++) {
        if (engines[i].owner != NULL && (*env)->IsSameObject(env, engines[i].owner, self)) return &engines[i];
    }
    if (!create) return NULL;
    for (i = 0; i < MAX_ENGINES; i++) {
        /* slots whose object was collected are free again */
        if (engines[i].owner != NULL && (*env)->IsSameObject(env, engines[i].owner, NULL)) {
            (*env)->DeleteWeakGlobalRef(env, engines[i].owner);
            engines[i].owner = NULL;
        }
        if (engines[i].owner == NULL) {
            memset(&engines[i], 0, sizeof(engine));
            engines[i].owner = (*env)->NewWeakGlobalRef(env, self);
            return &engines[i];
        }
    }
    return NULL;
}

static engine *find(JNIEnv *env, jobject self, int create) {
    engine *e;
    pthread_mutex_lock(&table_lock);
    e = find_locked(env, self, create);
    pthread_mutex_unlock(&table_lock);
    return e;
}

static int model_present(const char *dir, const char *name) {
    char path[4096];
    struct stat st;
    snprintf(path, sizeof(path), "%s/%s", dir, name);
    return stat(path, &st) == 0 && S_ISREG(st.st_mode);
}

JNIEXPORT jint JNICALL Java_cn_gardario_vui_wakeup_WakeUpJni_init(JNIEnv *env, jobject self, jstring dir, jshort mode) {
    const char *d;
    int ok;
    engine *e = find(env, self, 1);
    if (e == NULL || dir == NULL) return -1;
    d = (*env)->GetStringUTFChars(env, dir, NULL);
    ok = model_present(d, "am.dat") && model_present(d, "wakeup.dat");
    (*env)->ReleaseStringUTFChars(env, dir, d);
    e->initialised = ok;
    e->started = 0;
    return ok ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_cn_gardario_vui_wakeup_WakeUpJni_start(JNIEnv *env, jobject self, jstring keyword, jstring grammar, jstring filler) {
    const char *g;
    engine *e = find(env, self, 0);
    if (e == NULL || !e->initialised) return -1;
    e->words[0] = 0;
    if (grammar != NULL) {
        g = (*env)->GetStringUTFChars(env, grammar, NULL);
        strncpy(e->words, g, sizeof(e->words) - 1);
        e->words[sizeof(e->words) - 1] = 0;
        (*env)->ReleaseStringUTFChars(env, grammar, g);
    }
    e->text_len = 0;
    e->reported = 0;
    e->hit_len = 0;
    e->result[0] = 0;
    e->started = 1;
    return 0;
}

/* the first command word found in the current run gives the result */
static void match_words(engine *e) {
    char copy[MAX_WORDS];
    char *w, *save = NULL;
    e->text[e->text_len] = 0;
    strcpy(copy, e->words);
    for (w = strtok_r(copy, "#", &save); w != NULL; w = strtok_r(NULL, "#", &save)) {
        if (*w && strstr((const char *)e->text, w) != NULL) {
            snprintf(e->result, sizeof(e->result), "%s,%.2f", w, (double)strlen(w) / e->text_len);
            e->reported = 1;
            memcpy(e->hit, e->text, e->text_len);
            e->hit_len = e->text_len;
            return;
        }
    }
}

JNIEXPORT jint JNICALL Java_cn_gardario_vui_wakeup_WakeUpJni_recognize(JNIEnv *env, jobject self, jbyteArray buf, jint len) {
    jbyte *b;
    int i, grown = 0;
    engine *e = find(env, self, 0);
    if (e == NULL || !e->started) return -1;
    b = (*env)->GetByteArrayElements(env, buf, NULL);
    for (i = 0; i < len; i++) {
        if (b[i] == 0) {
            if (e->text_len > 0 && !e->reported) match_words(e);
            e->text_len = 0;
            e->reported = 0;
        } else if (e->text_len < MAX_TEXT - 1) {
            e->text[e->text_len++] = (unsigned char)b[i];
            grown = 1;
        }
    }
    if (grown && e->text_len > 0 && !e->reported) match_words(e);
    (*env)->ReleaseByteArrayElements(env, buf, b, JNI_ABORT);
    return 0;
}

JNIEXPORT jstring JNICALL Java_cn_gardario_vui_wakeup_WakeUpJni_getResult(JNIEnv *env, jobject self) {
    engine *e = find(env, self, 0);
    jstring r = (*env)->NewStringUTF(env, e == NULL ? "" : e->result);
    if (e != NULL) e->result[0] = 0;
    return r;
}

/* the audio of the last hit */
JNIEXPORT jbyteArray JNICALL Java_cn_gardario_vui_wakeup_WakeUpJni_getpcm(JNIEnv *env, jobject self) {
    engine *e = find(env, self, 0);
    int n = e == NULL ? 0 : e->hit_len;
    jbyteArray a = (*env)->NewByteArray(env, n);
    if (n > 0) (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)e->hit);
    return a;
}

JNIEXPORT jint JNICALL Java_cn_gardario_vui_wakeup_WakeUpJni_stop(JNIEnv *env, jobject self) {
    engine *e = find(env, self, 0);
    if (e != NULL) e->started = 0;
    return 0;
}

JNIEXPORT void JNICALL Java_cn_gardario_vui_wakeup_WakeUpJni_release(JNIEnv *env, jobject self) {
    engine *e = find(env, self, 0);
    if (e != NULL) {
        pthread_mutex_lock(&table_lock);
        (*env)->DeleteWeakGlobalRef(env, e->owner);
        e->owner = NULL;
        e->initialised = 0;
        e->started = 0;
        pthread_mutex_unlock(&table_lock);
    }
}
