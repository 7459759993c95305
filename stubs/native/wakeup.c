/*
 * Stand-in for the native wake-up engine libwakeup (JNI of cn.gardario.vui.wakeup.WakeUpJni).
 * Only the natives the SDK calls: init, start, recognize, getResult, getpcm, stop, release.
 * The audio carries its text: the bytes after leading zero bytes, up to the next zero byte, UTF-8.
 * recognize collects each such run of non-zero bytes; when the run holds one of the command words
 * given to start ("w1#w2#"), getResult returns "word,score" once, where score is the share of the
 * run's bytes that the word covers (1.0 when the run is the word alone).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define MAX_TEXT 4096
#define MAX_WORDS 4096

static int initialised = 0;
static int started = 0;
static char words[MAX_WORDS];      /* command words, '#'-separated */
static unsigned char text[MAX_TEXT]; /* current run of non-zero bytes */
static int text_len = 0;
static int reported = 0;           /* the current run already gave a hit */
static unsigned char hit[MAX_TEXT];  /* the run that gave the last hit */
static int hit_len = 0;
static char result[MAX_WORDS + 32];

static int model_present(const char *dir, const char *name) {
    char path[4096];
    struct stat st;
    snprintf(path, sizeof(path), "%s/%s", dir, name);
    return stat(path, &st) == 0 && S_ISREG(st.st_mode) && st.st_size > 0;
}

JNIEXPORT jint JNICALL Java_cn_gardario_vui_wakeup_WakeUpJni_init(JNIEnv *env, jobject self, jstring dir, jshort mode) {
    const char *d;
    int ok;
    if (dir == NULL) return -1;
    d = (*env)->GetStringUTFChars(env, dir, NULL);
    ok = model_present(d, "am.dat") && model_present(d, "wakeup.dat");
    (*env)->ReleaseStringUTFChars(env, dir, d);
    initialised = ok;
    started = 0;
    return ok ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_cn_gardario_vui_wakeup_WakeUpJni_start(JNIEnv *env, jobject self, jstring keyword, jstring grammar, jstring filler) {
    const char *g;
    if (!initialised) return -1;
    words[0] = 0;
    if (grammar != NULL) {
        g = (*env)->GetStringUTFChars(env, grammar, NULL);
        strncpy(words, g, sizeof(words) - 1);
        words[sizeof(words) - 1] = 0;
        (*env)->ReleaseStringUTFChars(env, grammar, g);
    }
    text_len = 0;
    reported = 0;
    hit_len = 0;
    result[0] = 0;
    started = 1;
    return 0;
}

/* first command word found in the current run, or none */
static void match_words(void) {
    char copy[MAX_WORDS];
    char *w, *save = NULL;
    text[text_len] = 0;
    strcpy(copy, words);
    for (w = strtok_r(copy, "#", &save); w != NULL; w = strtok_r(NULL, "#", &save)) {
        if (*w && strstr((const char *)text, w) != NULL) {
            snprintf(result, sizeof(result), "%s,%.2f", w, (double)strlen(w) / text_len);
            reported = 1;
            memcpy(hit, text, text_len);
            hit_len = text_len;
            return;
        }
    }
}

JNIEXPORT jint JNICALL Java_cn_gardario_vui_wakeup_WakeUpJni_recognize(JNIEnv *env, jobject self, jbyteArray buf, jint len) {
    jbyte *b;
    int i, grown = 0;
    if (!started) return -1;
    b = (*env)->GetByteArrayElements(env, buf, NULL);
    for (i = 0; i < len; i++) {
        if (b[i] == 0) {
            if (text_len > 0 && !reported) match_words();
            text_len = 0;
            reported = 0;
        } else if (text_len < MAX_TEXT - 1) {
            text[text_len++] = (unsigned char)b[i];
            grown = 1;
        }
    }
    if (grown && text_len > 0 && !reported) match_words();
    (*env)->ReleaseByteArrayElements(env, buf, b, JNI_ABORT);
    return 0;
}

JNIEXPORT jstring JNICALL Java_cn_gardario_vui_wakeup_WakeUpJni_getResult(JNIEnv *env, jobject self) {
    jstring r = (*env)->NewStringUTF(env, result);
    result[0] = 0;
    return r;
}

/* the audio of the last hit */
JNIEXPORT jbyteArray JNICALL Java_cn_gardario_vui_wakeup_WakeUpJni_getpcm(JNIEnv *env, jobject self) {
    jbyteArray a = (*env)->NewByteArray(env, hit_len);
    (*env)->SetByteArrayRegion(env, a, 0, hit_len, (const jbyte *)hit);
    return a;
}

JNIEXPORT jint JNICALL Java_cn_gardario_vui_wakeup_WakeUpJni_stop(JNIEnv *env, jobject self) {
    started = 0;
    return 0;
}

JNIEXPORT void JNICALL Java_cn_gardario_vui_wakeup_WakeUpJni_release(JNIEnv *env, jobject self) {
    started = 0;
    initialised = 0;
}
