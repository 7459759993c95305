/*
 * Stand-in for the native offline grammar recogniser libasrfix (cn.gardario.asrfix.JniAsrFix).
 * It recognises the text the audio carries: the PCM bytes after the leading zero bytes, up to the
 * next zero byte, read as UTF-8. Silence longer than the head timeout (option 1, ms) before that
 * text, or the tail timeout (option 2, ms) after it, is a VAD timeout (recognize returns 3).
 * After stop, getResult gives "<text>\n<score>", or "" when the audio carried no text.
 * Grammar reset and user-data compile read and write the files they are given.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define BYTES_PER_MS 32

static unsigned char *audio = NULL;
static size_t audio_len = 0, audio_cap = 0;
static int head_ms = 3000, tail_ms = 1000;
static int vad_reported = 0;
static char *result = NULL;
static int initialised = 0;

static jstring str(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s ? s : ""); }

static void clear_session(void) {
	audio_len = 0;
	vad_reported = 0;
	free(result);
	result = NULL;
}

/* start and length of the text the audio carries */
static void text_span(size_t *start, size_t *len) {
	size_t s = 0, e;
	while (s < audio_len && audio[s] == 0) s++;
	e = s;
	while (e < audio_len && audio[e] != 0) e++;
	*start = s;
	*len = e - s;
}

static int copy_file(const char *from, const char *to, const char *key) {
	FILE *in = fopen(from, "rb"), *out;
	char buf[4096];
	size_t n;
	if (!in) return -1;
	out = fopen(to, "wb");
	if (!out) { fclose(in); return -2; }
	if (key && *key) fprintf(out, "#%s\n", key);
	while ((n = fread(buf, 1, sizeof buf, in)) > 0) fwrite(buf, 1, n, out);
	fclose(in);
	fclose(out);
	return 0;
}

JNIEXPORT jint JNICALL Java_cn_gardario_asrfix_JniAsrFix_init(JNIEnv *env, jobject o, jstring res, jstring lib) {
	initialised = 1;
	clear_session();
	return 0;
}

JNIEXPORT jint JNICALL Java_cn_gardario_asrfix_JniAsrFix_setOptionInt(JNIEnv *env, jobject o, jint opt, jint val) {
	if (opt == 1) head_ms = val;
	else if (opt == 2) tail_ms = val;
	else return -2;
	return 0;
}

JNIEXPORT jint JNICALL Java_cn_gardario_asrfix_JniAsrFix_setOptionString(JNIEnv *env, jobject o, jint opt, jstring val) {
	return -2;
}

JNIEXPORT jint JNICALL Java_cn_gardario_asrfix_JniAsrFix_start(JNIEnv *env, jobject o, jstring grammar, jint mode) {
	if (!initialised) return -3;
	clear_session();
	return 0;
}

JNIEXPORT jint JNICALL Java_cn_gardario_asrfix_JniAsrFix_isactive(JNIEnv *env, jobject o, jbyteArray data, jint size) {
	return initialised ? 1 : -3;
}

JNIEXPORT jint JNICALL Java_cn_gardario_asrfix_JniAsrFix_recognize(JNIEnv *env, jobject o, jbyteArray data, jint size) {
	size_t start, len, silence;
	if (!initialised) return -3;
	if (size <= 0) return 1;
	if (audio_len + size > audio_cap) {
		audio_cap = (audio_len + size) * 2;
		audio = realloc(audio, audio_cap);
	}
	(*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *) (audio + audio_len));
	audio_len += size;
	text_span(&start, &len);
	if (vad_reported) return 1;
	if (len == 0) silence = audio_len;
	else if (start + len < audio_len) silence = audio_len - start - len;
	else silence = 0;
	if ((len == 0 && silence >= (size_t) head_ms * BYTES_PER_MS) || (len > 0 && silence >= (size_t) tail_ms * BYTES_PER_MS)) {
		vad_reported = 1;
		return 3;
	}
	return 1;
}

JNIEXPORT jint JNICALL Java_cn_gardario_asrfix_JniAsrFix_stop(JNIEnv *env, jobject o) {
	size_t start, len;
	if (!initialised) return -3;
	text_span(&start, &len);
	free(result);
	result = malloc(len + 32);
	if (len == 0) {
		result[0] = 0;
	} else {
		/* score: the share of the audio that is speech, on the engine's log scale (0 = all speech) */
		double score = -10.0 * (double) (audio_len - len) / (double) audio_len;
		memcpy(result, audio + start, len);
		sprintf(result + len, "\n%.2f", score);
	}
	return 0;
}

JNIEXPORT jstring JNICALL Java_cn_gardario_asrfix_JniAsrFix_getResult(JNIEnv *env, jobject o) {
	return str(env, result);
}

JNIEXPORT jint JNICALL Java_cn_gardario_asrfix_JniAsrFix_cancel(JNIEnv *env, jobject o) {
	clear_session();
	return 0;
}

JNIEXPORT void JNICALL Java_cn_gardario_asrfix_JniAsrFix_release(JNIEnv *env, jobject o) {
	clear_session();
	initialised = 0;
}

/* loads a grammar file: it must exist and be readable */
JNIEXPORT jint JNICALL Java_cn_gardario_asrfix_JniAsrFix_reset(JNIEnv *env, jobject o, jstring path, jstring data) {
	const char *p;
	FILE *f;
	if (!initialised) return -3;
	if (path == NULL) return -2;
	p = (*env)->GetStringUTFChars(env, path, NULL);
	f = fopen(p, "rb");
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (!f) return -4;
	fclose(f);
	return 0;
}

JNIEXPORT jstring JNICALL Java_cn_gardario_asrfix_JniAsrFix_search(JNIEnv *env, jobject o, jstring text, jstring label) {
	return str(env, "");
}

JNIEXPORT jstring JNICALL Java_cn_gardario_asrfix_JniAsrFix_getVersion(JNIEnv *env, jclass c) {
	return str(env, "asrfix-standin-1.0");
}

JNIEXPORT jint JNICALL Java_cn_gardario_asrfix_JniAsrFix_crcCheck(JNIEnv *env, jclass c, jstring path) {
	const char *p;
	FILE *f;
	if (path == NULL) return -1;
	p = (*env)->GetStringUTFChars(env, path, NULL);
	f = fopen(p, "rb");
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (!f) return -1;
	fclose(f);
	return 0;
}

JNIEXPORT jlong JNICALL Java_cn_gardario_asrfix_JniAsrFix_initUserDataCompiler(JNIEnv *env, jclass c, jstring dict) {
	return dict == NULL ? 0 : 1;
}

/* writes the user data source, headed by its key, to the binary path */
JNIEXPORT jint JNICALL Java_cn_gardario_asrfix_JniAsrFix_compileUserData(JNIEnv *env, jclass c, jlong h, jstring src, jstring bin, jstring key) {
	const char *s, *b, *k;
	int rc;
	if (h == 0 || src == NULL || bin == NULL) return -1;
	s = (*env)->GetStringUTFChars(env, src, NULL);
	b = (*env)->GetStringUTFChars(env, bin, NULL);
	k = key ? (*env)->GetStringUTFChars(env, key, NULL) : NULL;
	rc = copy_file(s, b, k);
	(*env)->ReleaseStringUTFChars(env, src, s);
	(*env)->ReleaseStringUTFChars(env, bin, b);
	if (k) (*env)->ReleaseStringUTFChars(env, key, k);
	return rc;
}

JNIEXPORT void JNICALL Java_cn_gardario_asrfix_JniAsrFix_destroyUserDataCompiler(JNIEnv *env, jclass c, jlong h) {
}

JNIEXPORT jstring JNICALL Java_cn_gardario_asrfix_JniAsrFix_getTagsInfo(JNIEnv *env, jclass c, jlong h) {
	return str(env, "");
}

JNIEXPORT jint JNICALL Java_cn_gardario_asrfix_JniAsrFix_compileDecodeNet(JNIEnv *env, jclass c, jstring src, jstring bin) {
	const char *s, *b;
	int rc;
	if (src == NULL || bin == NULL) return -1;
	s = (*env)->GetStringUTFChars(env, src, NULL);
	b = (*env)->GetStringUTFChars(env, bin, NULL);
	rc = copy_file(s, b, NULL);
	(*env)->ReleaseStringUTFChars(env, src, s);
	(*env)->ReleaseStringUTFChars(env, bin, b);
	return rc;
}
