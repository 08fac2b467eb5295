/*
 * Stand-in for the native library g729a-full behind calrilio.g729a.G729A, which is outside code that the project
 * does not have. It hands the coding on to Debian's bcg729 (libbcg729-dev), a G.729 Annex A codec. The int array
 * of each init holds the bcg729 channel; a frame is 10 bytes for 80 samples (160 bytes in native byte order).
 */
#include <string.h>
#include <jni.h>
#include <bcg729/decoder.h>
#include <bcg729/encoder.h>

#define FRAME_BYTES 10
#define SAMPLES 80
#define STATE_INTS ((jsize) (sizeof(void *) / sizeof(jint)))

static void *channel(JNIEnv *env, jintArray state)
{
	void *ptr;
	(*env)->GetIntArrayRegion(env, state, 0, STATE_INTS, (jint *) &ptr);
	return ptr;
}

static jint keep(JNIEnv *env, jintArray state, void *ptr)
{
	(*env)->SetIntArrayRegion(env, state, 0, STATE_INTS, (const jint *) &ptr);
	return ptr == NULL ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_calrilio_g729a_G729A_DIFg729aqueryBlockSize(JNIEnv *env, jobject self)
{
	return sizeof(void *);
}

JNIEXPORT jint JNICALL Java_calrilio_g729a_G729A_EIFg729aqueryBlockSize(JNIEnv *env, jobject self)
{
	return sizeof(void *);
}

JNIEXPORT jint JNICALL Java_calrilio_g729a_G729A_DIFg729ainit(JNIEnv *env, jobject self, jintArray state)
{
	return keep(env, state, initBcg729DecoderChannel());
}

JNIEXPORT jint JNICALL Java_calrilio_g729a_G729A_EIFg729ainit(JNIEnv *env, jobject self, jintArray state)
{
	return keep(env, state, initBcg729EncoderChannel(0));
}

/* One 10-byte frame to 80 samples; bfi is the frame erasure flag. Answers the PCM bytes written. */
JNIEXPORT jint JNICALL Java_calrilio_g729a_G729A_DIFg729adecode(JNIEnv *env, jobject self, jintArray state,
		jbyteArray bitFrame, jbyteArray pcmOut, jint bfi)
{
	uint8_t frame[FRAME_BYTES];
	int16_t pcm[SAMPLES];
	(*env)->GetByteArrayRegion(env, bitFrame, 0, FRAME_BYTES, (jbyte *) frame);
	bcg729Decoder(channel(env, state), frame, FRAME_BYTES, bfi != 0, 0, 0, pcm);
	(*env)->SetByteArrayRegion(env, pcmOut, 0, sizeof(pcm), (const jbyte *) pcm);
	return sizeof(pcm);
}

/* 80 samples to one 10-byte frame. Answers the frame's length. */
JNIEXPORT jint JNICALL Java_calrilio_g729a_G729A_EIFg729aencode(JNIEnv *env, jobject self, jintArray state,
		jbyteArray pcmIn, jbyteArray frameOut)
{
	int16_t pcm[SAMPLES];
	uint8_t frame[FRAME_BYTES];
	uint8_t length = 0;
	(*env)->GetByteArrayRegion(env, pcmIn, 0, sizeof(pcm), (jbyte *) pcm);
	bcg729Encoder(channel(env, state), pcm, frame, &length);
	(*env)->SetByteArrayRegion(env, frameOut, 0, length, (const jbyte *) frame);
	return length;
}
