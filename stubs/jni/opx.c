/*
 * opx: JNI shim that backs the natives of org.jitsi.impl.neomedia.codec.audio.opus.Opus (the
 * project's own class) with Debian's libopus. It exports exactly the 28 declarations of that
 * class; the library is named opx64 on a 64-bit system and opx32 on a 32-bit one, the names
 * Opus.loadLibrary asks for. A handle is a pointer to a Coder holding the libopus state and its
 * channel count. PCM is 16-bit little-endian, as the Java side hands it over (x86-64 and Arm are
 * little-endian). Built by stubs/jni/build.sh.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <opus/opus.h>

#define FN(name) JNICALL Java_org_jitsi_impl_neomedia_codec_audio_opus_Opus_##name

typedef struct { void *state; int channels; } Coder;

static OpusEncoder *enc(jlong handle) { return handle ? (OpusEncoder *) ((Coder *) (intptr_t) handle)->state : NULL; }

static jint encCtl(jlong handle, int request, jint value)
{
    OpusEncoder *e = enc(handle);
    return e ? opus_encoder_ctl(e, request, (opus_int32) value) : OPUS_BAD_ARG;
}

static jint encGet(jlong handle, int request)
{
    OpusEncoder *e = enc(handle);
    opus_int32 value = 0;
    if (e == NULL) return OPUS_BAD_ARG;
    int err = opus_encoder_ctl(e, request, &value);
    return err == OPUS_OK ? value : err;
}

static jlong wrap(void *state, int channels)
{
    Coder *c = malloc(sizeof(Coder));
    if (c == NULL) { free(state); return 0; }
    c->state = state;
    c->channels = channels;
    return (jlong) (intptr_t) c;
}

JNIEXPORT jint FN(encoder_1get_1size)(JNIEnv *env, jclass cls, jint channels) { return opus_encoder_get_size(channels); }

JNIEXPORT jlong FN(encoder_1create)(JNIEnv *env, jclass cls, jint fs, jint channels)
{
    int err = OPUS_OK;
    OpusEncoder *e = opus_encoder_create(fs, channels, OPUS_APPLICATION_VOIP, &err);
    return err == OPUS_OK && e ? wrap(e, channels) : 0;
}

JNIEXPORT void FN(encoder_1destroy)(JNIEnv *env, jclass cls, jlong handle)
{
    if (!handle) return;
    opus_encoder_destroy(enc(handle));
    free((Coder *) (intptr_t) handle);
}

JNIEXPORT jint FN(encoder_1set_1bitrate)(JNIEnv *env, jclass cls, jlong h, jint v) { return encCtl(h, OPUS_SET_BITRATE_REQUEST, v); }
JNIEXPORT jint FN(encoder_1get_1bitrate)(JNIEnv *env, jclass cls, jlong h) { return encGet(h, OPUS_GET_BITRATE_REQUEST); }
JNIEXPORT jint FN(encoder_1set_1bandwidth)(JNIEnv *env, jclass cls, jlong h, jint v) { return encCtl(h, OPUS_SET_BANDWIDTH_REQUEST, v); }
JNIEXPORT jint FN(encoder_1get_1bandwidth)(JNIEnv *env, jclass cls, jlong h) { return encGet(h, OPUS_GET_BANDWIDTH_REQUEST); }
JNIEXPORT jint FN(encoder_1set_1vbr)(JNIEnv *env, jclass cls, jlong h, jint v) { return encCtl(h, OPUS_SET_VBR_REQUEST, v); }
JNIEXPORT jint FN(encoder_1get_1vbr)(JNIEnv *env, jclass cls, jlong h) { return encGet(h, OPUS_GET_VBR_REQUEST); }
JNIEXPORT jint FN(encoder_1set_1vbr_1constraint)(JNIEnv *env, jclass cls, jlong h, jint v) { return encCtl(h, OPUS_SET_VBR_CONSTRAINT_REQUEST, v); }
JNIEXPORT jint FN(encoder_1get_1vbr_1constraint)(JNIEnv *env, jclass cls, jlong h) { return encGet(h, OPUS_GET_VBR_CONSTRAINT_REQUEST); }
JNIEXPORT jint FN(encoder_1set_1complexity)(JNIEnv *env, jclass cls, jlong h, jint v) { return encCtl(h, OPUS_SET_COMPLEXITY_REQUEST, v); }
JNIEXPORT jint FN(encoder_1set_1inband_1fec)(JNIEnv *env, jclass cls, jlong h, jint v) { return encCtl(h, OPUS_SET_INBAND_FEC_REQUEST, v); }
JNIEXPORT jint FN(encoder_1set_1force_1channels)(JNIEnv *env, jclass cls, jlong h, jint v) { return encCtl(h, OPUS_SET_FORCE_CHANNELS_REQUEST, v); }
JNIEXPORT jint FN(encoder_1set_1dtx)(JNIEnv *env, jclass cls, jlong h, jint v) { return encCtl(h, OPUS_SET_DTX_REQUEST, v); }
JNIEXPORT jint FN(encoder_1get_1dtx)(JNIEnv *env, jclass cls, jlong h) { return encGet(h, OPUS_GET_DTX_REQUEST); }
JNIEXPORT jint FN(encoder_1set_1packet_1loss_1perc)(JNIEnv *env, jclass cls, jlong h, jint v) { return encCtl(h, OPUS_SET_PACKET_LOSS_PERC_REQUEST, v); }
JNIEXPORT jint FN(encoder_1set_1max_1bandwidth)(JNIEnv *env, jclass cls, jlong h, jint v) { return encCtl(h, OPUS_SET_MAX_BANDWIDTH_REQUEST, v); }

/* Encodes frameSize samples per channel from pcm[pcmOffset] (a byte offset) into data. */
JNIEXPORT jint FN(encode)(JNIEnv *env, jclass cls, jlong handle, jbyteArray pcm, jint pcmOffset, jint frameSize, jbyteArray data, jint maxBytes)
{
    Coder *c = (Coder *) (intptr_t) handle;
    if (c == NULL || pcm == NULL || data == NULL || pcmOffset < 0 || frameSize <= 0) return OPUS_BAD_ARG;
    if ((jlong) pcmOffset + (jlong) frameSize * c->channels * 2 > (*env)->GetArrayLength(env, pcm)) return OPUS_BAD_ARG;
    if (maxBytes > (*env)->GetArrayLength(env, data)) maxBytes = (*env)->GetArrayLength(env, data);
    jbyte *in = (*env)->GetPrimitiveArrayCritical(env, pcm, NULL);
    jbyte *out = (*env)->GetPrimitiveArrayCritical(env, data, NULL);
    int n = opus_encode(c->state, (const opus_int16 *) (in + pcmOffset), frameSize, (unsigned char *) out, maxBytes);
    (*env)->ReleasePrimitiveArrayCritical(env, data, out, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, pcm, in, JNI_ABORT);
    return n;
}

JNIEXPORT jint FN(decoder_1get_1size)(JNIEnv *env, jclass cls, jint channels) { return opus_decoder_get_size(channels); }

JNIEXPORT jlong FN(decoder_1create)(JNIEnv *env, jclass cls, jint fs, jint channels)
{
    int err = OPUS_OK;
    OpusDecoder *d = opus_decoder_create(fs, channels, &err);
    return err == OPUS_OK && d ? wrap(d, channels) : 0;
}

JNIEXPORT void FN(decoder_1destroy)(JNIEnv *env, jclass cls, jlong handle)
{
    if (!handle) return;
    opus_decoder_destroy(((Coder *) (intptr_t) handle)->state);
    free((Coder *) (intptr_t) handle);
}

/* Decodes len bytes at data[dataOffset] (none: loss concealment) into pcm, at most frameSize
 * samples per channel and no more than pcm holds; returns the samples per channel. */
JNIEXPORT jint FN(decode)(JNIEnv *env, jclass cls, jlong handle, jbyteArray data, jint dataOffset, jint len, jbyteArray pcm, jint frameSize, jint decodeFec)
{
    Coder *c = (Coder *) (intptr_t) handle;
    if (c == NULL || pcm == NULL || dataOffset < 0) return OPUS_BAD_ARG;
    jsize room = (*env)->GetArrayLength(env, pcm) / (2 * c->channels);
    if (frameSize > room) frameSize = room;
    if (data != NULL && (jlong) dataOffset + len > (*env)->GetArrayLength(env, data)) return OPUS_BAD_ARG;
    jbyte *in = data != NULL && len > 0 ? (*env)->GetPrimitiveArrayCritical(env, data, NULL) : NULL;
    jbyte *out = (*env)->GetPrimitiveArrayCritical(env, pcm, NULL);
    int n = opus_decode(c->state, in ? (const unsigned char *) in + dataOffset : NULL, in ? len : 0, (opus_int16 *) out, frameSize, decodeFec);
    (*env)->ReleasePrimitiveArrayCritical(env, pcm, out, 0);
    if (in) (*env)->ReleasePrimitiveArrayCritical(env, data, in, JNI_ABORT);
    return n;
}

/* Reads the first byte (the TOC) of a packet of len bytes. */
static jint packetInfo(JNIEnv *env, jbyteArray data, jint offset, jint len, int what)
{
    if (data == NULL || offset < 0 || len <= 0 || (jlong) offset + len > (*env)->GetArrayLength(env, data)) return OPUS_BAD_ARG;
    jbyte *p = (*env)->GetPrimitiveArrayCritical(env, data, NULL);
    const unsigned char *packet = (const unsigned char *) p + offset;
    int r = what == 0 ? opus_packet_get_bandwidth(packet) : what == 1 ? opus_packet_get_nb_channels(packet) : opus_packet_get_nb_frames(packet, len);
    (*env)->ReleasePrimitiveArrayCritical(env, data, p, JNI_ABORT);
    return r;
}

JNIEXPORT jint FN(packet_1get_1bandwidth)(JNIEnv *env, jclass cls, jbyteArray data, jint len) { return packetInfo(env, data, 0, len, 0); }
JNIEXPORT jint FN(packet_1get_1nb_1channels)(JNIEnv *env, jclass cls, jbyteArray data, jint len) { return packetInfo(env, data, 0, len, 1); }
JNIEXPORT jint FN(packet_1get_1nb_1frames)(JNIEnv *env, jclass cls, jbyteArray packet, jint offset, jint length) { return packetInfo(env, packet, offset, length, 2); }

JNIEXPORT jint FN(decoder_1get_1nb_1samples)(JNIEnv *env, jclass cls, jlong handle, jbyteArray packet, jint offset, jint length)
{
    Coder *c = (Coder *) (intptr_t) handle;
    if (c == NULL || packet == NULL || offset < 0 || length <= 0 || (jlong) offset + length > (*env)->GetArrayLength(env, packet)) return OPUS_BAD_ARG;
    jbyte *p = (*env)->GetPrimitiveArrayCritical(env, packet, NULL);
    int n = opus_decoder_get_nb_samples(c->state, (const unsigned char *) p + offset, length);
    (*env)->ReleasePrimitiveArrayCritical(env, packet, p, JNI_ABORT);
    return n;
}

/* The libopus version as major * 10000 + minor * 100 + patch, from "libopus 1.3.1". */
JNIEXPORT jint FN(get_1version)(JNIEnv *env, jclass cls)
{
    const char *s = opus_get_version_string();
    int part[3] = {0, 0, 0}, i = 0;
    for (; *s && (*s < '0' || *s > '9'); s++) ;
    for (; *s && i < 3; s++) {
        if (*s >= '0' && *s <= '9') part[i] = part[i] * 10 + (*s - '0');
        else if (*s == '.') i++;
        else break;
    }
    return part[0] * 10000 + part[1] * 100 + part[2];
}
