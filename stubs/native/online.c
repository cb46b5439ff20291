/*
 * Stand-in for libonline.so, the maker's native client of its relay ("UXP") service, which can't
 * be had. It backs the eight natives of com.solvenix.online.OnlineManager and lets the flow run:
 * start() takes the service, id and ticket and answers 0; status(), tnasConnType() and
 * tnasConnectStatus() report what the last start() or stop() left (1 after start, 0 after stop);
 * reverseProxyPort() answers the port in the system property "online.reverseProxyPort" (-1 if unset),
 * which points at the local HTTP server that stands in for the NAS.
 */
#include <jni.h>
#include <stdlib.h>

static volatile int running = 0;

JNIEXPORT void JNICALL Java_com_solvenix_online_OnlineManager_setConfigStore(JNIEnv *env, jobject self, jstring path) {}

JNIEXPORT void JNICALL Java_com_solvenix_online_OnlineManager_setLogLevel(JNIEnv *env, jobject self, jint level) {}

JNIEXPORT jint JNICALL Java_com_solvenix_online_OnlineManager_start(JNIEnv *env, jobject self, jstring service, jstring tnasid, jstring ticket) {
    running = 1;
    return 0;
}

JNIEXPORT void JNICALL Java_com_solvenix_online_OnlineManager_stop(JNIEnv *env, jobject self) {
    running = 0;
}

JNIEXPORT jint JNICALL Java_com_solvenix_online_OnlineManager_reverseProxyPort(JNIEnv *env, jobject self) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, "online.reverseProxyPort"));
    if (value == NULL) return -1;
    const char *text = (*env)->GetStringUTFChars(env, value, NULL);
    int port = atoi(text);
    (*env)->ReleaseStringUTFChars(env, value, text);
    return port;
}

JNIEXPORT jint JNICALL Java_com_solvenix_online_OnlineManager_tnasConnType(JNIEnv *env, jobject self) {
    return running;
}

JNIEXPORT jint JNICALL Java_com_solvenix_online_OnlineManager_tnasConnectStatus(JNIEnv *env, jobject self) {
    return running;
}

JNIEXPORT jint JNICALL Java_com_solvenix_online_OnlineManager_status(JNIEnv *env, jobject self) {
    return running;
}
