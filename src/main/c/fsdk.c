/*
 * libfsdk: FastProxy.makeauthkey(String), the auth code sent with cmd 1.
 * It is the MD5 hex of its argument, computed by com.evvonor.util.Md5.md5.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_evvonor_net_FastProxy_makeauthkey(JNIEnv *env, jobject self, jstring str)
{
	jclass md5 = (*env)->FindClass(env, "com/evvonor/util/Md5");
	if (md5 == NULL)
		return NULL;
	jmethodID method = (*env)->GetStaticMethodID(env, md5, "md5", "(Ljava/lang/String;)Ljava/lang/String;");
	if (method == NULL)
		return NULL;
	return (jstring) (*env)->CallStaticObjectMethod(env, md5, method, str);
}
