/*
 * JNI shim for com.android.misoundrecorder.Lame, standing in for the MP3 encoder library "wav"
 * that the app shipped for the phone: it hands on to the system's libmp3lame and really encodes.
 * The Java side's natives are static, so all instances share the one encoder kept here.
 * initEncoder takes its arguments in the order Lame's constructor passes them: bitrate (kbps),
 * quality (0..9), input sample rate, channels (1 mono, 2 stereo), scale, and an unused int.
 * Each call returns -1 when no encoder exists.
 */
#include <jni.h>
#include <lame/lame.h>

static lame_global_flags *encoder = NULL;

JNIEXPORT jint JNICALL Java_com_android_misoundrecorder_Lame_initEncoder(JNIEnv *env, jclass cls,
        jint bitrate, jint quality, jint samplerate, jint channels, jfloat scale, jint unused)
{
    if (encoder != NULL)
        lame_close(encoder);
    encoder = lame_init();
    if (encoder == NULL)
        return -1;
    lame_set_in_samplerate(encoder, samplerate);
    lame_set_out_samplerate(encoder, samplerate);
    lame_set_num_channels(encoder, channels);
    if (channels == 1)
        lame_set_mode(encoder, MONO);
    lame_set_brate(encoder, bitrate);
    lame_set_quality(encoder, quality);
    lame_set_scale(encoder, scale);
    return lame_init_params(encoder);
}

JNIEXPORT jint JNICALL Java_com_android_misoundrecorder_Lame_encode(JNIEnv *env, jclass cls,
        jshortArray left, jshortArray right, jint samples, jbyteArray mp3buf, jint size)
{
    jshort *l, *r = NULL;
    jbyte *out;
    int count;

    if (encoder == NULL)
        return -1;
    l = (*env)->GetShortArrayElements(env, left, NULL);
    if (right != NULL)
        r = (*env)->GetShortArrayElements(env, right, NULL);
    out = (*env)->GetByteArrayElements(env, mp3buf, NULL);
    count = lame_encode_buffer(encoder, l, lame_get_num_channels(encoder) == 1 ? NULL : r,
                               samples, (unsigned char *) out, size);
    (*env)->ReleaseShortArrayElements(env, left, l, JNI_ABORT);
    if (r != NULL)
        (*env)->ReleaseShortArrayElements(env, right, r, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
    return count;
}

JNIEXPORT jint JNICALL Java_com_android_misoundrecorder_Lame_flushEncoder(JNIEnv *env, jclass cls,
        jbyteArray mp3buf, jint size)
{
    jbyte *out;
    int count;

    if (encoder == NULL)
        return -1;
    out = (*env)->GetByteArrayElements(env, mp3buf, NULL);
    count = lame_encode_flush(encoder, (unsigned char *) out, size);
    (*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
    return count;
}

JNIEXPORT jint JNICALL Java_com_android_misoundrecorder_Lame_closeEncoder(JNIEnv *env, jclass cls)
{
    if (encoder == NULL)
        return -1;
    lame_close(encoder);
    encoder = NULL;
    return 0;
}
