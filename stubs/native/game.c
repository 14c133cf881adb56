/* Stand-in for libgame, the native game engine (no game): each call is reported to standin.Engine. */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *uid;

/* A Java String from UTF-8 bytes. */
static jstring utf8(JNIEnv *env, const char *s, jsize n) {
	jbyteArray a = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)s);
	jclass c = (*env)->FindClass(env, "java/lang/String");
	jmethodID m = (*env)->GetMethodID(env, c, "<init>", "([BLjava/lang/String;)V");
	return (jstring)(*env)->NewObject(env, c, m, a, (*env)->NewStringUTF(env, "UTF-8"));
}

/* The bytes of a Java byte array as a NUL-terminated C string (free it). */
static char *text(JNIEnv *env, jbyteArray a) {
	jsize n = (*env)->GetArrayLength(env, a);
	char *s = malloc(n + 1);
	(*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)s);
	s[n] = 0;
	return s;
}

static void report(JNIEnv *env, const char *fmt, ...) {
	va_list ap;
	va_start(ap, fmt);
	int n = vsnprintf(NULL, 0, fmt, ap);
	va_end(ap);
	char *s = malloc(n + 1);
	va_start(ap, fmt);
	vsnprintf(s, n + 1, fmt, ap);
	va_end(ap);
	jclass c = (*env)->FindClass(env, "standin/Engine");
	jmethodID m = (*env)->GetStaticMethodID(env, c, "call", "(Ljava/lang/String;)V");
	(*env)->CallStaticVoidMethod(env, c, m, utf8(env, s, n));
	free(s);
}

static void reportText(JNIEnv *env, const char *name, jbyteArray a, const char *tail) {
	char *s = text(env, a);
	report(env, "%s %s%s", name, s, tail);
	free(s);
}

static jstring filter(JNIEnv *env, const char *name, jbyteArray a) {
	reportText(env, name, a, "");
	char *s = text(env, a);
	jstring r = utf8(env, s, strlen(s));
	free(s);
	return r;
}

static jstring systemString(JNIEnv *env, const char *key) {
	jclass c = (*env)->FindClass(env, "jp/co/obranix/framework/Utils");
	jmethodID m = (*env)->GetStaticMethodID(env, c, "getSystemString", "(Ljava/lang/String;)Ljava/lang/String;");
	return (jstring)(*env)->CallStaticObjectMethod(env, c, m, (*env)->NewStringUTF(env, key));
}

static jobjectArray systemStrings(JNIEnv *env, const char **keys, int n) {
	jobjectArray r = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (int i = 0; i < n; i++)
		(*env)->SetObjectArrayElement(env, r, i, systemString(env, keys[i]));
	return r;
}

#define GA(name) Java_jp_co_obranix_framework_GameActivity_##name
#define PLAIN(cls, name) JNIEXPORT void JNICALL Java_jp_co_obranix_framework_##cls##_##name(JNIEnv *env, jclass c) { report(env, #name); }

JNIEXPORT void JNICALL GA(onCreateNDK)(JNIEnv *env, jclass c, jbyteArray filesDir, jbyteArray osVer, jbyteArray model, jobject assets) {
	char *d = text(env, filesDir), *v = text(env, osVer), *m = text(env, model);
	report(env, "onCreateNDK %s %s %s", d, v, m);
	free(d); free(v); free(m);
}

JNIEXPORT void JNICALL GA(onStartNDK)(JNIEnv *env, jclass c, jint w, jint h) { report(env, "onStartNDK %dx%d", w, h); }
PLAIN(GameActivity, onResumeNDK)
PLAIN(GameActivity, onSuspendNDK)
PLAIN(GameActivity, onEndNDK)
PLAIN(GameActivity, onDestroyNDK)
PLAIN(GameActivity, onUITimerNDK)
JNIEXPORT void JNICALL GA(onTouchDownNDK)(JNIEnv *env, jclass c, jint id, jint x, jint y) { report(env, "onTouchDownNDK %d %d %d", id, x, y); }
JNIEXPORT void JNICALL GA(onTouchMoveNDK)(JNIEnv *env, jclass c, jint id, jint x, jint y) { report(env, "onTouchMoveNDK %d %d %d", id, x, y); }
JNIEXPORT void JNICALL GA(onTouchUpNDK)(JNIEnv *env, jclass c, jint id, jint x, jint y) { report(env, "onTouchUpNDK %d %d %d", id, x, y); }
JNIEXPORT void JNICALL GA(onKeyDownNDK)(JNIEnv *env, jclass c, jint key) { report(env, "onKeyDownNDK %d", key); }
JNIEXPORT void JNICALL GA(onKeyUpNDK)(JNIEnv *env, jclass c, jint key) { report(env, "onKeyUpNDK %d", key); }
JNIEXPORT void JNICALL GA(onImeFinishedNDK)(JNIEnv *env, jclass c, jbyteArray t) { reportText(env, "onImeFinishedNDK", t, ""); }
PLAIN(GameActivity, onImeCanceledNDK)
PLAIN(GameActivity, onBrowserClosedNDK)
JNIEXPORT jstring JNICALL GA(inputFilterNDK)(JNIEnv *env, jclass c, jbyteArray t) { return filter(env, "inputFilterNDK", t); }
JNIEXPORT jstring JNICALL GA(inputableFilterNDK)(JNIEnv *env, jclass c, jbyteArray t) { return filter(env, "inputableFilterNDK", t); }
JNIEXPORT jstring JNICALL GA(nameLengthFilterNDK)(JNIEnv *env, jclass c, jbyteArray t) { return filter(env, "nameLengthFilterNDK", t); }

JNIEXPORT void JNICALL GA(onAccountChoosenNDK)(JNIEnv *env, jclass c, jbyteArray u) {
	reportText(env, "onAccountChoosenNDK", u, "");
	pthread_mutex_lock(&lock);
	free(uid);
	uid = text(env, u);
	pthread_mutex_unlock(&lock);
}

PLAIN(GameActivity, onAccountCanceledNDK)

#define PROFILE(name) JNIEXPORT void JNICALL GA(name)(JNIEnv *env, jclass c, jbyteArray n, jint gender) { \
	char g[16]; snprintf(g, sizeof g, " %d", gender); reportText(env, #name, n, g); }
PROFILE(onProfileFinishedNDK)
PROFILE(onProfileIgnoredNDK)

PLAIN(GameActivity, onProfileCanceledNDK)
PLAIN(GameActivity, onDialogYesNDK)
PLAIN(GameActivity, onDialogNoNDK)

JNIEXPORT jobjectArray JNICALL GA(getAppDriverParamNDK)(JNIEnv *env, jclass c) {
	static const char *keys[] = { "AppDriver:mediaId" };
	report(env, "getAppDriverParamNDK");
	return systemStrings(env, keys, 1);
}

JNIEXPORT jobjectArray JNICALL GA(getCARewardParamNDK)(JNIEnv *env, jclass c) {
	static const char *keys[] = { "CAReward:mId", "CAReward:ownerId", "CAReward:url", "CAReward:apiKey", "CAReward:appKey", "CAReward:loadingMsg" };
	report(env, "getCARewardParamNDK");
	return systemStrings(env, keys, 6);
}

JNIEXPORT void JNICALL GA(onIABFinished)(JNIEnv *env, jclass c, jint code, jint money) { report(env, "onIABFinished %d %d", code, money); }
PLAIN(GameActivity, onOfferwallEndNDK)
PLAIN(GameActivity, onFinishVideo)
JNIEXPORT void JNICALL GA(sendCheatDeviceReport)(JNIEnv *env, jclass c, jboolean cheat) { report(env, "sendCheatDeviceReport %s", cheat ? "true" : "false"); }

JNIEXPORT void JNICALL Java_jp_co_obranix_framework_GLView_onCreateGLNDK(JNIEnv *env, jclass c, jint w, jint h) { report(env, "onCreateGLNDK %dx%d", w, h); }
PLAIN(GLView, onDestroyGLNDK)
/* The GL thread's tick, every few milliseconds: nothing to draw, and not recorded. */
JNIEXPORT void JNICALL Java_jp_co_obranix_framework_GLView_onGLTimerNDK(JNIEnv *env, jclass c) {}

JNIEXPORT jstring JNICALL Java_jp_co_obranix_framework_Utils_getUIDNDK(JNIEnv *env, jclass c) {
	report(env, "getUIDNDK");
	pthread_mutex_lock(&lock);
	jstring r = uid ? utf8(env, uid, strlen(uid)) : (*env)->NewStringUTF(env, "");
	pthread_mutex_unlock(&lock);
	return r;
}
