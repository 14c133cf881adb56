/* Stand-in for libRunupUserKey: the natives of tw.com.torlabex.passport.RunupUserKey, handing the digest to standin.KeyDigest. */
#include <jni.h>

static jclass digest(JNIEnv *env, const char *name, const char *sig, jmethodID *m)
{
	jclass c = (*env)->FindClass(env, "standin/KeyDigest");
	*m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, name, sig);
	return c;
}

JNIEXPORT jstring JNICALL Java_tw_com_torlabex_passport_RunupUserKey_getRunupUserKey(JNIEnv *env, jobject self, jstring uid)
{
	jmethodID m;
	jclass c = digest(env, "userKey", "(Ljava/lang/String;)Ljava/lang/String;", &m);
	return m == NULL ? NULL : (jstring)(*env)->CallStaticObjectMethod(env, c, m, uid);
}

JNIEXPORT jstring JNICALL Java_tw_com_torlabex_passport_RunupUserKey_getRunupURLKey(JNIEnv *env, jobject self, jstring appId, jstring request)
{
	jmethodID m;
	jclass c = digest(env, "urlKey", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", &m);
	return m == NULL ? NULL : (jstring)(*env)->CallStaticObjectMethod(env, c, m, appId, request);
}
