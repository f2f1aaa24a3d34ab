/*
 * STAND-IN for the vendor's native core library "miroid-native" (its SIP/video engine cannot be had).
 * This C part only forwards the native methods of MelleraCoreJNI and MelleraCoreJNIListener to the
 * Java stand-in core com.mellera.stubs.core.StandInCore, which does all the work on JVM threads.
 * The video composer natives that the in-call screen reaches do nothing.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

static jclass core_;
static jmethodID initialize_, uninitialize_, processCommand_, registerListener_, unregisterListener_, start_;

/* The native half of a MelleraCoreJNIListener: the listener it delivers to. */
typedef struct {
	jobject listener;
} Listener;

/*
 * FindClass here uses the class loader of the class that loaded this library (MelleraCoreJNI),
 * which is also the right one under Robolectric's sandbox class loader.
 */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	JNIEnv *env;
	jclass c;

	if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK)
		return JNI_ERR;
	c = (*env)->FindClass(env, "com/mellera/stubs/core/StandInCore");
	if (c == NULL) {
		(*env)->ExceptionClear(env);
		return JNI_ERR;
	}
	core_ = (*env)->NewGlobalRef(env, c);
	initialize_ = (*env)->GetStaticMethodID(env, core_, "initialize", "(Lcom/mellera/softphone/core/MelleraCoreJNI;Landroid/app/Application;)J");
	uninitialize_ = (*env)->GetStaticMethodID(env, core_, "uninitialize", "(J)V");
	processCommand_ = (*env)->GetStaticMethodID(env, core_, "processCommand", "(JLjava/lang/String;)V");
	registerListener_ = (*env)->GetStaticMethodID(env, core_, "registerListener", "(JLcom/mellera/softphone/sdk/MelleraCoreSDKListener;)I");
	unregisterListener_ = (*env)->GetStaticMethodID(env, core_, "unregisterListener", "(JLcom/mellera/softphone/sdk/MelleraCoreSDKListener;)V");
	start_ = (*env)->GetStaticMethodID(env, core_, "start", "(J)V");
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return JNI_ERR;
	}
	return JNI_VERSION_1_6;
}

/* MelleraCoreJNI */

JNIEXPORT void JNICALL Java_com_mellera_softphone_core_MelleraCoreJNI_native_1initialize(JNIEnv *env, jobject thiz, jobject app)
{
	jlong ptr = (*env)->CallStaticLongMethod(env, core_, initialize_, thiz, app);
	jmethodID onInitialized;

	if ((*env)->ExceptionCheck(env))
		return;
	onInitialized = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "onInitializedNative", "(J)V");
	if (onInitialized != NULL)
		(*env)->CallVoidMethod(env, thiz, onInitialized, ptr);
}

JNIEXPORT void JNICALL Java_com_mellera_softphone_core_MelleraCoreJNI_native_1uninitialize(JNIEnv *env, jobject thiz, jlong ptr)
{
	(*env)->CallStaticVoidMethod(env, core_, uninitialize_, ptr);
}

JNIEXPORT void JNICALL Java_com_mellera_softphone_core_MelleraCoreJNI_native_1processCommand(JNIEnv *env, jobject thiz, jlong ptr, jstring command)
{
	(*env)->CallStaticVoidMethod(env, core_, processCommand_, ptr, command);
}

JNIEXPORT jint JNICALL Java_com_mellera_softphone_core_MelleraCoreJNI_native_1registerListener(JNIEnv *env, jobject thiz, jlong ptr, jlong ptrListener)
{
	Listener *l = (Listener *)(intptr_t)ptrListener;

	return (*env)->CallStaticIntMethod(env, core_, registerListener_, ptr, l->listener);
}

JNIEXPORT void JNICALL Java_com_mellera_softphone_core_MelleraCoreJNI_native_1unregisterListener(JNIEnv *env, jobject thiz, jlong ptr, jlong ptrListener)
{
	Listener *l = (Listener *)(intptr_t)ptrListener;

	(*env)->CallStaticVoidMethod(env, core_, unregisterListener_, ptr, l->listener);
}

/* Blocks: the stand-in core runs on the thread that MelleraCoreJNI.start made for it. */
JNIEXPORT void JNICALL Java_com_mellera_softphone_core_MelleraCoreJNI_native_1start(JNIEnv *env, jobject thiz, jlong ptr)
{
	(*env)->CallStaticVoidMethod(env, core_, start_, ptr);
}

/* MelleraCoreJNIListener */

JNIEXPORT jlong JNICALL Java_com_mellera_softphone_core_MelleraCoreJNIListener_native_1create(JNIEnv *env, jobject thiz, jobject coreJNI, jobject listener)
{
	Listener *l = malloc(sizeof *l);

	if (l == NULL)
		return 0;
	l->listener = (*env)->NewGlobalRef(env, listener);
	return (jlong)(intptr_t)l;
}

/* VideoComposerBridge: no native composer, so nothing to place or keep. */

JNIEXPORT void JNICALL Java_com_mellera_dylogicmmandroid_VideoComposerBridge_native_1setPIPPosition(JNIEnv *env, jobject thiz, jint x, jint y, jint width, jint height)
{
}

JNIEXPORT void JNICALL Java_com_mellera_dylogicmmandroid_VideoComposerBridge_native_1saveNamedTexture(JNIEnv *env, jobject thiz, jint textureId, jstring name, jobject bmp, jobject mask, jint width, jint height)
{
}
