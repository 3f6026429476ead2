/*
 * Stand-in for the native library "jadbd" (net.fennora.sytaren.JAdbd), the ADB daemon that runs on
 * the USB accessory so that the car reaches the phone's link ports. The daemon is not rebuilt here:
 * this stand-in takes the accessory's descriptor when it is open and reports the link as started;
 * the car (stubs' CarHeadUnit) then reaches the phone's ports on loopback, as an ADB forward does.
 */
#include <fcntl.h>
#include <jni.h>

JNIEXPORT jint JNICALL Java_net_fennora_sytaren_JAdbd_nativeInit(JNIEnv *env, jobject self, jint fd, jstring logPath) {
    return fd >= 0 && fcntl(fd, F_GETFD) != -1 ? 0 : -1;
}

JNIEXPORT void JNICALL Java_net_fennora_sytaren_JAdbd_nativeRelease(JNIEnv *env, jobject self) {
}
