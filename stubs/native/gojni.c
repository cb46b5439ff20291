/* Stand-in for libgojni.so, the maker's Go packet tunnel (zalnefen.Zalnefen's natives), which can't be had.
 * newVirtualTUN keeps the tunnel's descriptor (throwing java.lang.Exception when it is not valid);
 * closeVTUN closes it. No packets are moved. */
#include <jni.h>
#include <fcntl.h>
#include <unistd.h>

static int tunFd = -1;

JNIEXPORT void JNICALL Java_zalnefen_Zalnefen__1init(JNIEnv *env, jclass cls) {}

JNIEXPORT void JNICALL Java_zalnefen_Zalnefen_newVirtualTUN(JNIEnv *env, jclass cls, jstring pnid,
        jstring address, jstring logPath, jint fd, jint verbose) {
    if (fcntl(fd, F_GETFD) < 0) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Exception"), "bad file descriptor");
        return;
    }
    tunFd = fd;
}

JNIEXPORT void JNICALL Java_zalnefen_Zalnefen_closeVTUN(JNIEnv *env, jclass cls) {
    if (tunFd >= 0) {
        close(tunFd);
        tunFd = -1;
    }
}
