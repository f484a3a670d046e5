/*
 * JNI stand-in for the native library "alame" of com.jalvolin.record.RecordingHelper and
 * com.solsalia.naudio.Conf (two names for the same thing). On a phone it reaches into the device's
 * audio stack so that a call can be recorded; there is no such device here, so every call reports
 * success and changes nothing.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL Java_com_jalvolin_record_RecordingHelper_init(JNIEnv *env, jobject self)
{
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_jalvolin_record_RecordingHelper_destroy(JNIEnv *env, jobject self)
{
}

JNIEXPORT jboolean JNICALL Java_com_jalvolin_record_RecordingHelper_init_1recorder(JNIEnv *env, jobject self,
        jint inRate, jobject arecord, jint minBufDivideByTwo)
{
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_jalvolin_record_RecordingHelper_phase1(JNIEnv *env, jobject self,
        jobject arecord, jint minBufDivideByTwo)
{
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_jalvolin_record_RecordingHelper_phase2(JNIEnv *env, jobject self)
{
}

JNIEXPORT void JNICALL Java_com_jalvolin_record_RecordingHelper_setPhase(JNIEnv *env, jobject self, jint ph)
{
}

JNIEXPORT jboolean JNICALL Java_com_solsalia_naudio_Conf_init(JNIEnv *env, jobject self)
{
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_solsalia_naudio_Conf_destroy(JNIEnv *env, jobject self)
{
}

JNIEXPORT jboolean JNICALL Java_com_solsalia_naudio_Conf_init_1recorder(JNIEnv *env, jobject self,
        jint inRate, jobject arecord, jint minBufDivideByTwo)
{
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_solsalia_naudio_Conf_phase1(JNIEnv *env, jobject self,
        jobject arecord, jint minBufDivideByTwo)
{
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_solsalia_naudio_Conf_phase2(JNIEnv *env, jobject self)
{
}

JNIEXPORT void JNICALL Java_com_solsalia_naudio_Conf_setPhase(JNIEnv *env, jobject self, jint ph)
{
}
