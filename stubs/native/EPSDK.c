/*
 * Stand-in for the native library "EPSDK" (com.fennora.epsdk.EPSDK), the parser of the car MCU's
 * instrument data. The parser is not rebuilt here: it defines no instrument keys
 * (EPMInstDataEnum), so a buffer is checked against its length and no values are extracted.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_fennora_epsdk_EPSDK_native_1initialize(JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_fennora_epsdk_EPSDK_native_1destroy(JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_fennora_epsdk_EPSDK_native_1parseMInstBaseInfo(JNIEnv *env, jobject self, jbyteArray buf, jint len) {
    return buf != NULL && len >= 0 && len <= (*env)->GetArrayLength(env, buf) ? 0 : -1;
}
