/*
 * g9_jni: JNI shim that backs the native G.729 methods of quarivia.g9main with Debian's
 * libbcg729 (G.729 Annex A). It exports exactly the three natives g9main declares:
 *   int _$60390(int useEncoder)                     init: 1 encoder, 0 decoder; > 0 on success
 *   int _$60391(byte[] data, int length, byte[] out) decode: 10-byte frames (and a trailing
 *                                                    2-byte SID frame) to 16-bit LE PCM bytes
 *   int _$60392(byte[] data, int length, byte[] out) encode: 160 PCM bytes (10 ms) per 10 bytes
 * The methods are per instance but carry no handle, so the coder of each g9main object is kept
 * in a small table keyed by a weak reference to it. Built by stubs/jni/build.sh.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>
#include <bcg729/encoder.h>
#include <bcg729/decoder.h>

typedef struct { jweak owner; void *ctx; int encoder; } Slot;

static Slot *slots = NULL;
static int slotCount = 0;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void closeCoder(void *ctx, int encoder)
{
    if (ctx == NULL) return;
    if (encoder) closeBcg729EncoderChannel(ctx); else closeBcg729DecoderChannel(ctx);
}

/* Slot of obj, or -1; frees the slots of collected objects on the way. Called under lock. */
static int findSlot(JNIEnv *env, jobject obj)
{
    int found = -1;
    for (int i = 0; i < slotCount; i++) {
        if (slots[i].owner == NULL) continue;
        if ((*env)->IsSameObject(env, slots[i].owner, NULL)) {
            closeCoder(slots[i].ctx, slots[i].encoder);
            (*env)->DeleteWeakGlobalRef(env, slots[i].owner);
            slots[i].owner = NULL;
            slots[i].ctx = NULL;
        } else if (found < 0 && (*env)->IsSameObject(env, slots[i].owner, obj)) {
            found = i;
        }
    }
    return found;
}

JNIEXPORT jint JNICALL Java_quarivia_g9main__1_0002460390(JNIEnv *env, jobject obj, jint useEncoder)
{
    void *ctx = useEncoder ? (void *) initBcg729EncoderChannel(0) : (void *) initBcg729DecoderChannel();
    if (ctx == NULL) return -1;
    pthread_mutex_lock(&lock);
    int i = findSlot(env, obj);
    if (i >= 0) {
        closeCoder(slots[i].ctx, slots[i].encoder);
    } else {
        for (i = 0; i < slotCount && slots[i].owner != NULL; i++) ;
        if (i == slotCount) {
            Slot *grown = realloc(slots, (slotCount + 8) * sizeof(Slot));
            if (grown == NULL) {
                pthread_mutex_unlock(&lock);
                closeCoder(ctx, useEncoder);
                return -2;
            }
            memset(grown + slotCount, 0, 8 * sizeof(Slot));
            slots = grown;
            slotCount += 8;
        }
        slots[i].owner = (*env)->NewWeakGlobalRef(env, obj);
    }
    slots[i].ctx = ctx;
    slots[i].encoder = useEncoder ? 1 : 0;
    pthread_mutex_unlock(&lock);
    return 1;
}

/* The coder of obj when it was initialised in that direction, else NULL. */
static void *coderOf(JNIEnv *env, jobject obj, int encoder)
{
    void *ctx = NULL;
    pthread_mutex_lock(&lock);
    int i = findSlot(env, obj);
    if (i >= 0 && slots[i].encoder == encoder) ctx = slots[i].ctx;
    pthread_mutex_unlock(&lock);
    return ctx;
}

JNIEXPORT jint JNICALL Java_quarivia_g9main__1_0002460392(JNIEnv *env, jobject obj, jbyteArray data, jint length, jbyteArray out)
{
    void *ctx = coderOf(env, obj, 1);
    if (ctx == NULL || data == NULL || out == NULL) return 0;
    jsize inSize = (*env)->GetArrayLength(env, data);
    jsize outSize = (*env)->GetArrayLength(env, out);
    if (length > inSize) length = inSize;
    jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
    jbyte *res = (*env)->GetByteArrayElements(env, out, NULL);
    int written = 0;
    for (int off = 0; off + 160 <= length && written + 10 <= outSize; off += 160) {
        int16_t pcm[80];
        uint8_t bits[10];
        uint8_t n = 0;
        for (int k = 0; k < 80; k++)
            pcm[k] = (int16_t) ((uint8_t) in[off + 2 * k] | ((uint8_t) in[off + 2 * k + 1] << 8));
        bcg729Encoder(ctx, pcm, bits, &n);
        memcpy(res + written, bits, n);
        written += n;
    }
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, res, 0);
    return written;
}

JNIEXPORT jint JNICALL Java_quarivia_g9main__1_0002460391(JNIEnv *env, jobject obj, jbyteArray data, jint length, jbyteArray out)
{
    void *ctx = coderOf(env, obj, 0);
    if (ctx == NULL || data == NULL || out == NULL) return 0;
    jsize inSize = (*env)->GetArrayLength(env, data);
    jsize outSize = (*env)->GetArrayLength(env, out);
    if (length > inSize) length = inSize;
    jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
    jbyte *res = (*env)->GetByteArrayElements(env, out, NULL);
    int written = 0;
    int off = 0;
    while (written + 160 <= outSize) {
        int size = length - off >= 10 ? 10 : length - off == 2 ? 2 : 0;
        if (size == 0) break;
        int16_t pcm[80];
        bcg729Decoder(ctx, (const uint8_t *) in + off, (uint8_t) size, 0, size == 2, 0, pcm);
        for (int k = 0; k < 80; k++) {
            res[written + 2 * k] = (jbyte) (pcm[k] & 0xFF);
            res[written + 2 * k + 1] = (jbyte) ((pcm[k] >> 8) & 0xFF);
        }
        written += 160;
        off += size;
    }
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, res, 0);
    return written;
}
