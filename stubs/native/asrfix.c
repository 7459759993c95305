/*
 * Stand-in for the native offline grammar recogniser libasrfix (cn.gardario.asrfix.JniAsrFix).
 * It recognises the text the audio carries: the PCM bytes after the leading zero bytes, up to the
 * next zero byte, read as UTF-8. Silence longer than the head timeout (option 1, ms) before that
 * text, or the tail timeout (option 2, ms) after it, is a VAD timeout (recognize returns 3).
 * Like a grammar engine it recognises against the grammars it was given: user-data compile
 * writes a grammar (JSGF text and the user data's slot words, each given as text or as a file)
 * to the binary path, reset and start load such files, start activates grammars by name.
 * After stop, getResult gives the n-best line of the grammar sentence that covers the text, with
 * the JSGF's quoted tags and each slot word inside "<_Slot_> ... </_Slot_>", then the score:
 * "<s> <call_> 打 给 </call_> <_Contact_> 李四 </_Contact_> </s>\n0.00". Text that no sentence
 * of the active grammars covers comes back as "<s> text </s>" with score -10.00; "" when the
 * audio carried no text.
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

#define MAX_GRAMMARS 32
#define MAX_OUT 256

/* a loaded grammar: its name ("grammar NAME;") and its text (JSGF, then the user data) */
static struct { char *name; char *text; int active; } grammars[MAX_GRAMMARS];
static int grammar_count = 0;

/* expansion tree of a JSGF rule */
enum { N_SEQ, N_ALT, N_WORD, N_MARK, N_REF };
typedef struct Node { int kind; char *s; struct Node **kids; int n; } Node;
typedef struct Cont { Node *node; int idx; struct Cont *next; } Cont;
typedef struct Rule { char *name; Node *body; struct Rule *next; } Rule;
typedef struct Slot { char *name; char **values; int n; struct Slot *next; } Slot;

static Rule *rules = NULL;
static Slot *slots = NULL;
static const char *heard = NULL;
static size_t heard_len = 0;
static const char *out[MAX_OUT];
static int out_n = 0;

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

static char *dup_n(const char *p, size_t n) {
	char *d = malloc(n + 1);
	memcpy(d, p, n);
	d[n] = 0;
	return d;
}

/* the whole file, or NULL */
static char *read_file(const char *path) {
	FILE *f = fopen(path, "rb");
	char *buf;
	long n;
	if (!f) return NULL;
	fseek(f, 0, SEEK_END);
	n = ftell(f);
	fseek(f, 0, SEEK_SET);
	buf = malloc(n + 1);
	n = (long) fread(buf, 1, n, f);
	buf[n] = 0;
	fclose(f);
	return buf;
}

/* --- JSGF tokens: <ref>, "quoted", ( ) [ ] | = ; and words --- */
static const char *tp;
static char tok[1024];
static int tok_kind; /* 0 end, '<' ref, '"' quoted, 'w' word, else the punctuation itself */

static void next_tok(void) {
	size_t n = 0;
	for (;;) {
		while (*tp == ' ' || *tp == '\t' || *tp == '\r' || *tp == '\n') tp++;
		if (*tp == '#') { while (*tp && *tp != '\n') tp++; continue; }
		break;
	}
	tok[0] = 0;
	if (!*tp) { tok_kind = 0; return; }
	if (strchr("()[]|=;", *tp)) { tok_kind = *tp++; return; }
	if (*tp == '<' || *tp == '"') {
		char end = *tp == '<' ? '>' : '"';
		tok_kind = *tp++;
		while (*tp && *tp != end && n < sizeof tok - 1) tok[n++] = *tp++;
		if (*tp) tp++;
	} else {
		tok_kind = 'w';
		while (*tp && !strchr(" \t\r\n()[]|=;<\"", *tp) && n < sizeof tok - 1) tok[n++] = *tp++;
	}
	tok[n] = 0;
}

static Node *node(int kind, const char *s) {
	Node *n = calloc(1, sizeof(Node));
	n->kind = kind;
	n->s = s ? strdup(s) : NULL;
	return n;
}

static void add_kid(Node *p, Node *k) {
	p->kids = realloc(p->kids, sizeof(Node *) * (p->n + 1));
	p->kids[p->n++] = k;
}

static Node *parse_alt(void);

/* item*, up to | ) ] ; or the end */
static Node *parse_seq(void) {
	Node *seq = node(N_SEQ, NULL);
	while (tok_kind && !strchr("|)];", tok_kind)) {
		if (tok_kind == '(' || tok_kind == '[') {
			int optional = tok_kind == '[';
			Node *alt;
			next_tok();
			alt = parse_alt();
			if (optional) add_kid(alt, node(N_SEQ, NULL));
			add_kid(seq, alt);
		} else if (tok_kind == '<') {
			add_kid(seq, node(N_REF, tok));
		} else if (tok_kind == '"' && tok[0] == '<') {
			add_kid(seq, node(N_MARK, tok));
		} else if (tok_kind == '"' || tok_kind == 'w') {
			add_kid(seq, node(N_WORD, tok));
		}
		next_tok();
	}
	return seq;
}

static Node *parse_alt(void) {
	Node *alt = node(N_ALT, NULL);
	add_kid(alt, parse_seq());
	while (tok_kind == '|') {
		next_tok();
		add_kid(alt, parse_seq());
	}
	return alt;
}

/* rules of the JSGF part and slots of the user-data part ("<Name>" line, words, "</Name>" line) */
static int sentence_built = 0;

static Node *parse_grammar(const char *text) {
	Node *sentence = NULL;
	int is_public = 0;
	tp = text;
	next_tok();
	while (tok_kind) {
		if (tok_kind == 'w' && strcmp(tok, "grammar") == 0) {
			while (tok_kind && tok_kind != ';') next_tok();
		} else if (tok_kind == 'w' && strcmp(tok, "public") == 0) {
			is_public = 1;
		} else if (tok_kind == '<') {
			char name[1024];
			const char *after = tp;
			strcpy(name, tok);
			next_tok();
			if (tok_kind == '=') {
				Rule *r = calloc(1, sizeof(Rule));
				next_tok();
				r->name = strdup(name);
				r->body = parse_alt();
				r->next = rules;
				rules = r;
				if (is_public) sentence = r->body;
				is_public = 0;
			} else {
				/* the user data: one slot */
				Slot *sl = calloc(1, sizeof(Slot));
				const char *p = strchr(after, '\n');
				char end[1100];
				sprintf(end, "</%s>", name);
				sl->name = strdup(name);
				while (p && *p) {
					const char *e = strchr(++p, '\n');
					size_t n = e ? (size_t) (e - p) : strlen(p);
					while (n > 0 && (p[n - 1] == '\r' || p[n - 1] == ' ')) n--;
					if (n == strlen(end) && strncmp(p, end, n) == 0) { p += n; break; }
					if (n > 0) {
						sl->values = realloc(sl->values, sizeof(char *) * (sl->n + 1));
						sl->values[sl->n++] = dup_n(p, n);
					}
					p = e;
				}
				sl->next = slots;
				slots = sl;
				tp = p ? p : tp + strlen(tp);
				next_tok();
				continue;
			}
			continue;
		}
		next_tok();
	}
	sentence_built = !sentence;
	if (!sentence) {
		/* no public rule: each slot word is a sentence */
		Slot *sl;
		sentence = node(N_ALT, NULL);
		for (sl = slots; sl; sl = sl->next) {
			Node *seq = node(N_SEQ, NULL);
			add_kid(seq, node(N_REF, sl->name));
			add_kid(sentence, seq);
		}
	}
	return sentence;
}

static void free_node(Node *n) {
	int i;
	if (!n) return;
	for (i = 0; i < n->n; i++) free_node(n->kids[i]);
	free(n->kids);
	free(n->s);
	free(n);
}

static void free_grammar(void) {
	while (rules) { Rule *r = rules; rules = r->next; free(r->name); free_node(r->body); free(r); }
	while (slots) {
		Slot *sl = slots;
		int i;
		slots = sl->next;
		for (i = 0; i < sl->n; i++) free(sl->values[i]);
		free(sl->values);
		free(sl->name);
		free(sl);
	}
}

static int match(Node *n, size_t pos, Cont *k);

/* the rest of the sentence after pos */
static int run(Cont *k, size_t pos) {
	if (!k) return pos == heard_len;
	if (k->idx < k->node->n) {
		Cont c = { k->node, k->idx + 1, k->next };
		return match(k->node->kids[k->idx], pos, &c);
	}
	return run(k->next, pos);
}

static int emit(const char *s) {
	if (out_n >= MAX_OUT) return 0;
	out[out_n++] = s;
	return 1;
}

static int word_at(const char *w, size_t pos) {
	size_t n = strlen(w);
	return pos + n <= heard_len && strncmp(heard + pos, w, n) == 0 ? (int) n : -1;
}

static int match(Node *n, size_t pos, Cont *k) {
	int i, len, mark = out_n;
	Rule *r;
	Slot *sl;
	switch (n->kind) {
	case N_SEQ: {
		Cont c = { n, 0, k };
		return run(&c, pos);
	}
	case N_ALT:
		for (i = 0; i < n->n; i++) if (match(n->kids[i], pos, k)) return 1;
		return 0;
	case N_MARK:
		if (emit(n->s) && run(k, pos)) return 1;
		break;
	case N_WORD:
		len = word_at(n->s, pos);
		if (len >= 0 && emit(n->s) && run(k, pos + len)) return 1;
		break;
	case N_REF:
		for (r = rules; r; r = r->next) if (strcmp(r->name, n->s) == 0) return match(r->body, pos, k);
		for (sl = slots; sl; sl = sl->next) {
			static char tags[MAX_OUT][1100];
			if (strcmp(sl->name, n->s) != 0) continue;
			for (i = 0; i < sl->n; i++) {
				len = word_at(sl->values[i], pos);
				if (len < 0 || out_n + 3 > MAX_OUT) continue;
				sprintf(tags[out_n], "<_%s_>", sl->name);
				sprintf(tags[out_n + 2], "</_%s_>", sl->name);
				out[out_n] = tags[out_n];
				out[out_n + 1] = sl->values[i];
				out[out_n + 2] = tags[out_n + 2];
				out_n += 3;
				if (run(k, pos + len)) return 1;
				out_n = mark;
			}
		}
		return 0;
	}
	out_n = mark;
	return 0;
}

/* the n-best line and score of the heard text against the active grammars */
static char *recognise_text(const char *text, size_t len) {
	char *spoken = malloc(len + 1), *res = NULL;
	size_t i, n = 0, size;
	int g;
	for (i = 0; i < len; i++) if (text[i] != ' ') spoken[n++] = text[i];
	spoken[n] = 0;
	heard = spoken;
	heard_len = n;
	for (g = 0; g < grammar_count && !res; g++) {
		Node *sentence;
		if (!grammars[g].active) continue;
		sentence = parse_grammar(grammars[g].text);
		out_n = 0;
		if (match(sentence, 0, NULL)) {
			int j;
			for (size = 16, j = 0; j < out_n; j++) size += strlen(out[j]) + 1;
			res = malloc(size);
			res[0] = 0;
			for (j = 0; j < out_n; j++) {
				if (j) strcat(res, " ");
				strcat(res, out[j]);
			}
			strcat(res, "\n0.00");
		}
		if (sentence_built) free_node(sentence);
		free_grammar();
	}
	if (!res) {
		res = malloc(n + 32);
		sprintf(res, "<s> %s </s>\n-10.00", spoken);
	}
	free(spoken);
	return res;
}

/* keeps the grammar under the name its text gives: its index, or -2 when the text names none */
static int add_grammar(char *text) {
	const char *p = strstr(text, "grammar ");
	const char *e;
	int i;
	if (!p) { free(text); return -2; }
	p += 8;
	e = strchr(p, ';');
	if (!e) { free(text); return -2; }
	for (i = 0; i < grammar_count; i++) {
		if (strlen(grammars[i].name) == (size_t) (e - p) && strncmp(grammars[i].name, p, e - p) == 0) {
			free(grammars[i].text);
			grammars[i].text = text;
			return i;
		}
	}
	if (grammar_count == MAX_GRAMMARS) { free(text); return -2; }
	grammars[grammar_count].name = dup_n(p, e - p);
	grammars[grammar_count].text = text;
	grammars[grammar_count].active = 0;
	return grammar_count++;
}

static int copy_file(const char *from, const char *to) {
	FILE *in = fopen(from, "rb"), *out;
	char buf[4096];
	size_t n;
	if (!in) return -1;
	out = fopen(to, "wb");
	if (!out) { fclose(in); return -2; }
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

/* grammar: comma-separated names of loaded grammars, or paths of compiled grammar files */
JNIEXPORT jint JNICALL Java_cn_gardario_asrfix_JniAsrFix_start(JNIEnv *env, jobject o, jstring grammar, jint mode) {
	const char *g;
	char *list, *item, *save;
	int i;
	if (!initialised) return -3;
	clear_session();
	for (i = 0; i < grammar_count; i++) grammars[i].active = 0;
	if (grammar == NULL) return 0;
	g = (*env)->GetStringUTFChars(env, grammar, NULL);
	list = strdup(g);
	(*env)->ReleaseStringUTFChars(env, grammar, g);
	for (item = strtok_r(list, ",", &save); item; item = strtok_r(NULL, ",", &save)) {
		char *text;
		for (i = 0; i < grammar_count && strcmp(grammars[i].name, item) != 0; i++);
		if (i == grammar_count && (text = read_file(item)) != NULL) i = add_grammar(text);
		if (i >= 0 && i < grammar_count) grammars[i].active = 1;
	}
	free(list);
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
	result = len == 0 ? strdup("") : recognise_text((const char *) audio + start, len);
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

/* loads (again) the compiled grammar file at the path: -4 unreadable, -2 not a grammar */
JNIEXPORT jint JNICALL Java_cn_gardario_asrfix_JniAsrFix_reset(JNIEnv *env, jobject o, jstring path, jstring data) {
	const char *p;
	char *text;
	if (!initialised) return -3;
	if (path == NULL) return -2;
	p = (*env)->GetStringUTFChars(env, path, NULL);
	text = read_file(p);
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (!text) return -4;
	return add_grammar(text) < 0 ? -2 : 0;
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

/* the argument's file content, or the argument itself when it names no file */
static char *text_or_file(JNIEnv *env, jstring s) {
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *t = read_file(c);
	if (!t) t = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return t;
}

/* compiles the grammar (JSGF) and the user data (slot words) into the grammar file at out */
JNIEXPORT jint JNICALL Java_cn_gardario_asrfix_JniAsrFix_compileUserData(JNIEnv *env, jclass c, jlong h, jstring jsgf, jstring data, jstring out) {
	const char *o;
	char *j, *d;
	FILE *f;
	if (h == 0 || jsgf == NULL || data == NULL || out == NULL) return -1;
	j = text_or_file(env, jsgf);
	d = text_or_file(env, data);
	o = (*env)->GetStringUTFChars(env, out, NULL);
	f = strstr(j, "grammar ") ? fopen(o, "wb") : NULL;
	(*env)->ReleaseStringUTFChars(env, out, o);
	if (f) {
		fprintf(f, "%s\n%s\n", j, d);
		fclose(f);
	}
	free(j);
	free(d);
	return f ? 0 : -2;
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
	rc = copy_file(s, b);
	(*env)->ReleaseStringUTFChars(env, src, s);
	(*env)->ReleaseStringUTFChars(env, bin, b);
	return rc;
}
