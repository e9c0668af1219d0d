/*
 * Stand-in for libhhrecReader, the vendor's native scoring engine, which can't be had here.
 * It implements the natives of com.fennolor.AsrEngine with plain rules of its own:
 * 16 kHz mono samples are cut into 10 ms frames; a frame is voiced when its mean absolute sample
 * passes VOICE_THRESHOLD; the span from the first to the last voiced frame is split evenly over
 * the words to score, and a word's score is the percentage of voiced frames in its part.
 * Silence gives no result. Times are in 1/10000 s.
 * The licence check stays in force: createEngine refuses every licence unless a test grants it
 * through com.fennolor.StandInLicence, a class on the test class path alone.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_ENGINES 16
#define MAX_GRAMMARS 8
#define MAX_PARAMETERS 64
#define FRAME_SAMPLES 160
#define FRAME_TIME 100
#define VOICE_THRESHOLD 500
#define NO_GRAMMAR 0xFFFF

typedef struct {
    char **items;
    int count;
} Words;

typedef struct {
    unsigned char *data;
    size_t size;
} Buffer;

typedef struct {
    int used;
    char *folder;
    int utterance;
    char *utteranceTag;
    char *utterancePath;
    int parameters[MAX_PARAMETERS];
    short *samples;
    size_t sampleCount;
    Words words;
    Words grammars[MAX_GRAMMARS];
    int grammarOpen[MAX_GRAMMARS];
    /* The result: hasResult is 0 when there is none. */
    int hasResult;
    int firstFrame;
    int lastFrame;
    int *scores;
} Engine;

static Engine s_engines[MAX_ENGINES];
static int s_dataLoaded;
static int s_licenceGranted;

static Engine *engine_at(jint handle)
{
    if (handle < 1 || handle > MAX_ENGINES || !s_engines[handle - 1].used)
        return NULL;
    return &s_engines[handle - 1];
}

static char *copy_string(JNIEnv *env, jstring text)
{
    if (text == NULL)
        return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    return copy;
}

static void words_clear(Words *words)
{
    for (int i = 0; i < words->count; i++)
        free(words->items[i]);
    free(words->items);
    words->items = NULL;
    words->count = 0;
}

/* Appends the non-empty items of text separated by commas or line ends. */
static void words_add(Words *words, const char *text)
{
    for (const char *start = text;; start++) {
        size_t length = strcspn(start, ",\r\n");
        if (length > 0) {
            words->items = realloc(words->items, sizeof(char *) * (words->count + 1));
            words->items[words->count++] = strndup(start, length);
        }
        start += length;
        if (*start == 0)
            return;
    }
}

static void words_copy(Words *to, const Words *from)
{
    words_clear(to);
    for (int i = 0; i < from->count; i++)
        words_add(to, from->items[i]);
}

static void clear_result(Engine *e)
{
    free(e->scores);
    e->scores = NULL;
    e->hasResult = 0;
}

static void clear_utterance(Engine *e)
{
    free(e->samples);
    e->samples = NULL;
    e->sampleCount = 0;
    free(e->utterancePath);
    e->utterancePath = NULL;
    clear_result(e);
}

/* The first frame of word i's part of the voiced span; i = word count gives the span's end. */
static int word_frame(const Engine *e, int i)
{
    long span = e->lastFrame - e->firstFrame + 1;
    return e->firstFrame + (int)(span * i / e->words.count);
}

static void score(Engine *e)
{
    clear_result(e);
    size_t frames = e->sampleCount / FRAME_SAMPLES;
    if (e->words.count == 0 || frames == 0)
        return;
    char *voiced = calloc(frames, 1);
    int first = -1, last = -1;
    for (size_t f = 0; f < frames; f++) {
        long sum = 0;
        for (int k = 0; k < FRAME_SAMPLES; k++)
            sum += labs((long)e->samples[f * FRAME_SAMPLES + k]);
        if (sum / FRAME_SAMPLES > VOICE_THRESHOLD) {
            voiced[f] = 1;
            if (first < 0)
                first = (int)f;
            last = (int)f;
        }
    }
    if (first >= 0) {
        e->hasResult = 1;
        e->firstFrame = first;
        e->lastFrame = last;
        e->scores = malloc(sizeof(int) * e->words.count);
        for (int i = 0; i < e->words.count; i++) {
            int begin = word_frame(e, i), end = word_frame(e, i + 1), count = 0;
            for (int f = begin; f < end; f++)
                count += voiced[f];
            e->scores[i] = end > begin ? 100 * count / (end - begin) : 0;
        }
    }
    free(voiced);
}

static void put_bytes(Buffer *b, const void *bytes, size_t length)
{
    b->data = realloc(b->data, b->size + length);
    memcpy(b->data + b->size, bytes, length);
    b->size += length;
}

/* A little-endian int, as com.fennolor.ByteParser reads it. */
static void int_bytes(unsigned char *bytes, int value)
{
    for (int k = 0; k < 4; k++)
        bytes[k] = (value >> (8 * k)) & 0xFF;
}

static void put_int(Buffer *b, int value)
{
    unsigned char bytes[4];
    int_bytes(bytes, value);
    put_bytes(b, bytes, 4);
}

static void put_text(Buffer *b, const char *text, size_t length)
{
    put_bytes(b, text, length);
    put_bytes(b, "", 1);
}

static size_t letter_length(const char *text)
{
    size_t length = 1;
    while (((unsigned char)text[length] & 0xC0) == 0x80)
        length++;
    return length;
}

static int letter_count(const char *text)
{
    int count = 0;
    for (const char *p = text; *p; p += letter_length(p))
        count++;
    return count;
}

JNIEXPORT jint JNICALL Java_com_fennolor_AsrEngine_initEngine(JNIEnv *env, jclass cls, jstring path)
{
    char *file = copy_string(env, path);
    FILE *f = file ? fopen(file, "rb") : NULL;
    free(file);
    s_dataLoaded = f != NULL;
    if (f)
        fclose(f);
    return s_dataLoaded ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_fennolor_AsrEngine_createEngine(JNIEnv *env, jclass cls, jstring licence, jstring folder)
{
    if (!s_licenceGranted || !s_dataLoaded)
        return 0;
    for (int i = 0; i < MAX_ENGINES; i++) {
        if (!s_engines[i].used) {
            memset(&s_engines[i], 0, sizeof(Engine));
            s_engines[i].used = 1;
            s_engines[i].folder = copy_string(env, folder);
            return i + 1;
        }
    }
    return 0;
}

static int save_utterance(Engine *e)
{
    if (e->folder == NULL || e->folder[0] == 0 || e->utteranceTag == NULL)
        return 0;
    size_t length = strlen(e->folder) + strlen(e->utteranceTag) + 2;
    char *path = malloc(length);
    snprintf(path, length, "%s/%s", e->folder, e->utteranceTag);
    FILE *f = fopen(path, "wb");
    if (f == NULL || fwrite(e->samples, sizeof(short), e->sampleCount, f) != e->sampleCount) {
        if (f)
            fclose(f);
        free(path);
        return -1;
    }
    fclose(f);
    free(e->utterancePath);
    e->utterancePath = path;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_fennolor_AsrEngine_doEngine(JNIEnv *env, jclass cls, jint handle, jint option)
{
    Engine *e = engine_at(handle);
    if (e == NULL)
        return -1;
    switch (option) {
    case 0:
        clear_utterance(e);
        words_clear(&e->words);
        for (int g = 0; g < MAX_GRAMMARS; g++)
            words_clear(&e->grammars[g]);
        free(e->folder);
        free(e->utteranceTag);
        e->used = 0;
        return 0;
    case 1:
        clear_utterance(e);
        return 0;
    case 2:
        return save_utterance(e);
    case 3:
        clear_utterance(e);
        words_clear(&e->words);
        return 0;
    }
    return -1;
}

JNIEXPORT jint JNICALL Java_com_fennolor_AsrEngine_processData(JNIEnv *env, jclass cls, jint handle, jshortArray data)
{
    Engine *e = engine_at(handle);
    if (e == NULL || data == NULL)
        return -1;
    jsize count = (*env)->GetArrayLength(env, data);
    e->samples = realloc(e->samples, sizeof(short) * (e->sampleCount + count));
    (*env)->GetShortArrayRegion(env, data, 0, count, e->samples + e->sampleCount);
    e->sampleCount += count;
    score(e);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_fennolor_AsrEngine_setOption(JNIEnv *env, jclass cls, jint handle, jint option, jint param, jstring text)
{
    Engine *e = engine_at(handle);
    int code = option & 0xFFFF, argument = (option >> 16) & 0xFFFF;
    if (e == NULL)
        return -1;
    if (code == 1) {
        e->utterance = argument;
        free(e->utteranceTag);
        e->utteranceTag = copy_string(env, text);
        return 0;
    }
    if (code == 2 && argument < MAX_PARAMETERS) {
        e->parameters[argument] = param;
        return 0;
    }
    return -1;
}

JNIEXPORT jint JNICALL Java_com_fennolor_AsrEngine_getIntResult(JNIEnv *env, jclass cls, jint handle, jint option)
{
    Engine *e = engine_at(handle);
    int code = option & 0xFFFF, index = (option >> 16) & 0xFFFF;
    if (e == NULL)
        return -1;
    if (code == 4)
        return e->hasResult ? e->words.count : 0;
    if (code == 8)
        return e->hasResult;
    if (!e->hasResult)
        return -1;
    if (code == 1)
        return e->firstFrame * FRAME_TIME;
    if (code == 2)
        return (e->lastFrame + 1) * FRAME_TIME;
    if (code == 3) {
        int sum = 0;
        for (int i = 0; i < e->words.count; i++)
            sum += e->scores[i];
        return sum / e->words.count;
    }
    if (index >= e->words.count)
        return -1;
    if (code == 5)
        return e->scores[index];
    if (code == 6)
        return word_frame(e, index) * FRAME_TIME;
    if (code == 7)
        return word_frame(e, index + 1) * FRAME_TIME;
    return -1;
}

JNIEXPORT jint JNICALL Java_com_fennolor_AsrEngine_loadGrammar(JNIEnv *env, jclass cls, jint handle, jstring grammar, jint option)
{
    Engine *e = engine_at(handle);
    if (e == NULL || grammar == NULL)
        return -1;
    char *text = copy_string(env, grammar);
    words_clear(&e->words);
    words_add(&e->words, text);
    free(text);
    score(e);
    return e->words.count > 0 ? 0 : -1;
}

JNIEXPORT jstring JNICALL Java_com_fennolor_AsrEngine_getStrResult(JNIEnv *env, jclass cls, jint handle, jint option)
{
    Engine *e = engine_at(handle);
    int code = option & 0xFFFF, index = (option >> 16) & 0xFFFF;
    if (e == NULL)
        return NULL;
    if (code == 1 && e->hasResult && index < e->words.count)
        return (*env)->NewStringUTF(env, e->words.items[index]);
    if (code == 2 && e->hasResult)
        return (*env)->NewStringUTF(env, e->words.items[0]);
    if (code == 3 && e->utterancePath != NULL)
        return (*env)->NewStringUTF(env, e->utterancePath);
    return NULL;
}

static int read_file(const char *path, Words *words)
{
    FILE *f = fopen(path, "rb");
    if (f == NULL)
        return -1;
    char *text = NULL;
    size_t size = 0, count;
    char chunk[4096];
    while ((count = fread(chunk, 1, sizeof(chunk), f)) > 0) {
        text = realloc(text, size + count + 1);
        memcpy(text + size, chunk, count);
        size += count;
    }
    fclose(f);
    if (text != NULL) {
        text[size] = 0;
        words_add(words, text);
        free(text);
    }
    return 0;
}

static int write_file(const char *path, const Words *words)
{
    FILE *f = fopen(path, "wb");
    if (f == NULL)
        return -1;
    for (int i = 0; i < words->count; i++)
        fprintf(f, i ? ",%s" : "%s", words->items[i]);
    return fclose(f) == 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_fennolor_AsrEngine_doGrammar(JNIEnv *env, jclass cls, jint handle, jint option, jstring file)
{
    Engine *e = engine_at(handle);
    int code = option & 0xFFFF, g = (option >> 16) & 0xFFFF;
    char *path = copy_string(env, file);
    int result = -1;
    if (code == 0) {
        result = NO_GRAMMAR;
        for (g = 0; e != NULL && path != NULL && g < MAX_GRAMMARS; g++) {
            if (!e->grammarOpen[g]) {
                if (read_file(path, &e->grammars[g]) == 0) {
                    e->grammarOpen[g] = 1;
                    result = g;
                }
                break;
            }
        }
    } else if (e != NULL && g < MAX_GRAMMARS && e->grammarOpen[g]) {
        if (code == 1) {
            words_clear(&e->grammars[g]);
            e->grammarOpen[g] = 0;
            result = 0;
        } else if (code == 2 && e->grammars[g].count > 0) {
            words_copy(&e->words, &e->grammars[g]);
            score(e);
            result = 0;
        } else if (code == 3 && path != NULL) {
            result = write_file(path, &e->grammars[g]);
        }
    }
    free(path);
    return result;
}

JNIEXPORT jint JNICALL Java_com_fennolor_AsrEngine_addGrammar(JNIEnv *env, jclass cls, jint handle, jint g, jint option, jstring grammar, jint language)
{
    Engine *e = engine_at(handle);
    if (e == NULL || grammar == NULL || g < 0 || g >= MAX_GRAMMARS || !e->grammarOpen[g])
        return -1;
    int before = e->grammars[g].count;
    char *text = copy_string(env, grammar);
    words_add(&e->grammars[g], text);
    free(text);
    return e->grammars[g].count > before ? 0 : -1;
}

JNIEXPORT jbyteArray JNICALL Java_com_fennolor_AsrEngine_getDetail(JNIEnv *env, jclass cls, jint handle, jint option)
{
    Engine *e = engine_at(handle);
    if (e == NULL || !e->hasResult || option < 1 || option > 3)
        return NULL;
    Buffer b = { NULL, 0 };
    int records = 0;
    put_int(&b, 0);
    for (int i = 0; i < e->words.count; i++) {
        const char *word = e->words.items[i];
        int begin = word_frame(e, i) * FRAME_TIME, end = word_frame(e, i + 1) * FRAME_TIME;
        if (option == 1) {
            /* begin, end, score, reason, text */
            put_int(&b, begin);
            put_int(&b, end);
            put_int(&b, e->scores[i]);
            put_int(&b, 0);
            put_text(&b, word, strlen(word));
            records++;
        } else if (option == 2) {
            /* word index, begin, end, score, text: one pinyin record a word */
            put_int(&b, i);
            put_int(&b, begin);
            put_int(&b, end);
            put_int(&b, e->scores[i]);
            put_text(&b, word, strlen(word));
            records++;
        } else {
            /* word index, pinyin index, begin, end, score, text: one phone a letter */
            int letters = letter_count(word), k = 0;
            for (const char *p = word; *p; p += letter_length(p), k++) {
                put_int(&b, i);
                put_int(&b, i);
                put_int(&b, begin + (end - begin) * k / letters);
                put_int(&b, begin + (end - begin) * (k + 1) / letters);
                put_int(&b, e->scores[i]);
                put_text(&b, p, letter_length(p));
                records++;
            }
        }
    }
    int_bytes(b.data, records);
    jbyteArray array = (*env)->NewByteArray(env, (jsize)b.size);
    (*env)->SetByteArrayRegion(env, array, 0, (jsize)b.size, (const jbyte *)b.data);
    free(b.data);
    return array;
}

JNIEXPORT jstring JNICALL Java_com_fennolor_AsrEngine_getVersion(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "hhrecReader stand-in 1.0");
}

/* com.fennolor.StandInLicence.grant: only a test's own call grants or takes back the licence. */
JNIEXPORT void JNICALL Java_com_fennolor_StandInLicence_grant(JNIEnv *env, jclass cls, jboolean granted)
{
    s_licenceGranted = granted;
}
