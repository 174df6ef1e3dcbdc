/*
 * A stand-in for the project's missing native codec library (libcodecs.so).
 * JNI functions for com.telnobex.codecs.SpeexEncoder/SpeexDecoder/PCMUEncoder/PCMUDecoder,
 * with the native signatures those classes declare: Speex narrowband over Debian's libspeex
 * and G.711 mu-law (PCMU), one 160-sample (20 ms, 8 kHz) frame per call.
 *
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            stubs/codecs/codecs.c -lspeex -o target/native/libcodecs.so
 */
#include <jni.h>
#include <stdlib.h>
#include <speex/speex.h>

typedef struct {
	void *state;
	SpeexBits bits;
	int frame_size;
} speex_ctx;

/* ---------------- Speex encoder ---------------- */

JNIEXPORT jlong JNICALL Java_com_telnobex_codecs_SpeexEncoder_create(JNIEnv *env, jobject obj, jint quality)
{
	speex_ctx *c = malloc(sizeof(speex_ctx));
	int q = quality;
	c->state = speex_encoder_init(&speex_nb_mode);
	speex_encoder_ctl(c->state, SPEEX_SET_QUALITY, &q);
	speex_encoder_ctl(c->state, SPEEX_GET_FRAME_SIZE, &c->frame_size);
	speex_bits_init(&c->bits);
	return (jlong)(intptr_t)c;
}

JNIEXPORT jint JNICALL Java_com_telnobex_codecs_SpeexEncoder_encode(JNIEnv *env, jobject obj, jlong context,
	jshortArray in, jint in_offset, jint in_len, jbyteArray out, jint out_offset, jint out_len)
{
	speex_ctx *c = (speex_ctx *)(intptr_t)context;
	spx_int16_t pcm[160];
	char buf[200];
	int n;

	if (in_len < c->frame_size) return -1;
	(*env)->GetShortArrayRegion(env, in, in_offset, c->frame_size, (jshort *)pcm);
	speex_bits_reset(&c->bits);
	speex_encode_int(c->state, pcm, &c->bits);
	n = speex_bits_write(&c->bits, buf, out_len < (int)sizeof(buf) ? out_len : (int)sizeof(buf));
	(*env)->SetByteArrayRegion(env, out, out_offset, n, (jbyte *)buf);
	return n;
}

JNIEXPORT void JNICALL Java_com_telnobex_codecs_SpeexEncoder_destroy(JNIEnv *env, jobject obj, jlong context)
{
	speex_ctx *c = (speex_ctx *)(intptr_t)context;
	speex_bits_destroy(&c->bits);
	speex_encoder_destroy(c->state);
	free(c);
}

/* ---------------- Speex decoder ---------------- */

/* The decoder reads the mode from each frame; quality is accepted as the Java class passes it. */
JNIEXPORT jlong JNICALL Java_com_telnobex_codecs_SpeexDecoder_create(JNIEnv *env, jobject obj, jint quality)
{
	speex_ctx *c = malloc(sizeof(speex_ctx));
	c->state = speex_decoder_init(&speex_nb_mode);
	speex_decoder_ctl(c->state, SPEEX_GET_FRAME_SIZE, &c->frame_size);
	speex_bits_init(&c->bits);
	return (jlong)(intptr_t)c;
}

JNIEXPORT jint JNICALL Java_com_telnobex_codecs_SpeexDecoder_decode(JNIEnv *env, jobject obj, jlong context,
	jbyteArray in, jint in_offset, jint in_len, jshortArray out, jint out_offset, jint out_len)
{
	speex_ctx *c = (speex_ctx *)(intptr_t)context;
	char buf[200];
	spx_int16_t pcm[160];

	if (in_len > (int)sizeof(buf) || out_len < c->frame_size) return -1;
	(*env)->GetByteArrayRegion(env, in, in_offset, in_len, (jbyte *)buf);
	speex_bits_read_from(&c->bits, buf, in_len);
	if (speex_decode_int(c->state, &c->bits, pcm) != 0) return -1;
	(*env)->SetShortArrayRegion(env, out, out_offset, c->frame_size, (jshort *)pcm);
	return c->frame_size;
}

JNIEXPORT void JNICALL Java_com_telnobex_codecs_SpeexDecoder_destroy(JNIEnv *env, jobject obj, jlong context)
{
	speex_ctx *c = (speex_ctx *)(intptr_t)context;
	speex_bits_destroy(&c->bits);
	speex_decoder_destroy(c->state);
	free(c);
}

/* ---------------- G.711 mu-law (PCMU) ---------------- */

static unsigned char linear2ulaw(int pcm)
{
	int sign, exponent, mantissa;

	sign = (pcm >> 8) & 0x80;
	if (sign) pcm = -pcm;
	if (pcm > 32635) pcm = 32635;
	pcm += 0x84;
	exponent = 7;
	for (int mask = 0x4000; (pcm & mask) == 0 && exponent > 0; mask >>= 1) exponent--;
	mantissa = (pcm >> (exponent + 3)) & 0x0F;
	return (unsigned char)~(sign | (exponent << 4) | mantissa);
}

static short ulaw2linear(unsigned char u)
{
	int t;

	u = ~u;
	t = ((u & 0x0F) << 3) + 0x84;
	t <<= (u & 0x70) >> 4;
	return (short)((u & 0x80) ? (0x84 - t) : (t - 0x84));
}

/* PCMU keeps no state: the handle is a dummy non-zero value. */
JNIEXPORT jlong JNICALL Java_com_telnobex_codecs_PCMUEncoder_create(JNIEnv *env, jobject obj)
{
	return 1;
}

JNIEXPORT jint JNICALL Java_com_telnobex_codecs_PCMUEncoder_encode(JNIEnv *env, jobject obj, jlong context,
	jshortArray in, jint in_offset, jint in_len, jbyteArray out, jint out_offset, jint out_len)
{
	jshort pcm[160];
	jbyte buf[160];
	int n = in_len < out_len ? in_len : out_len;

	if (n > 160) n = 160;
	(*env)->GetShortArrayRegion(env, in, in_offset, n, pcm);
	for (int i = 0; i < n; i++) buf[i] = (jbyte)linear2ulaw(pcm[i]);
	(*env)->SetByteArrayRegion(env, out, out_offset, n, buf);
	return n;
}

JNIEXPORT void JNICALL Java_com_telnobex_codecs_PCMUEncoder_destroy(JNIEnv *env, jobject obj, jlong context)
{
}

JNIEXPORT jlong JNICALL Java_com_telnobex_codecs_PCMUDecoder_create(JNIEnv *env, jobject obj)
{
	return 1;
}

JNIEXPORT jint JNICALL Java_com_telnobex_codecs_PCMUDecoder_decode(JNIEnv *env, jobject obj, jlong context,
	jbyteArray in, jint in_offset, jint in_len, jshortArray out, jint out_offset, jint out_len)
{
	jbyte buf[160];
	jshort pcm[160];
	int n = in_len < out_len ? in_len : out_len;

	if (n > 160) n = 160;
	(*env)->GetByteArrayRegion(env, in, in_offset, n, buf);
	for (int i = 0; i < n; i++) pcm[i] = ulaw2linear((unsigned char)buf[i]);
	(*env)->SetShortArrayRegion(env, out, out_offset, n, pcm);
	return n;
}

JNIEXPORT void JNICALL Java_com_telnobex_codecs_PCMUDecoder_destroy(JNIEnv *env, jobject obj, jlong context)
{
}
