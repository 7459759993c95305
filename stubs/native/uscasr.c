/*
 * Stand-in for the native library libuscasr, which cn.gardario.asr.AsrRecognizer loads. No Java
 * class of the SDK declares a native method of it (the online engine's VAD and worker are Java),
 * so loading it is all it has to allow.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	return JNI_VERSION_1_6;
}
