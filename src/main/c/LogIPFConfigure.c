/* Native part of com.norbevia.indications.LogIPFConfigure: the process id stamped on indications. */
#include <jni.h>
#include <unistd.h>

JNIEXPORT jint JNICALL Java_com_norbevia_indications_LogIPFConfigure_getDispatcherPID(JNIEnv *env, jclass cls)
{
    return (jint) getpid();
}
