/*
 * Native library fran-max. It holds no certificate hash: getMd5 returns an empty string, which no
 * signing certificate's MD5 matches, so the signing check in FranHelper.initAds stays in force.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_dorsaren_max_FranHelper_getMd5(JNIEnv *env, jobject helper) {
    return (*env)->NewStringUTF(env, "");
}
