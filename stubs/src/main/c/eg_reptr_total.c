/*
 * Stand-in for libeg_reptr_total, the web adapter's JNI library of unnamed.WebServerTest: reads
 * the whole server's counters from the adapter's shared memory (see eg_webadapter.h).
 */
#include "eg_reptr_common.h"

/* admin is not used: the adapter removes its segment itself */
JNIEXPORT jlong JNICALL Java_unnamed_WebServerTest_checkShmid(JNIEnv *env, jobject obj, jint shmid, jboolean admin)
{
	return eg_attach(shmid);
}

JNIEXPORT jboolean JNICALL Java_unnamed_WebServerTest_detachSharedId(JNIEnv *env, jobject obj, jlong ptr)
{
	return eg_detach(ptr);
}

JNIEXPORT jboolean JNICALL Java_unnamed_WebServerTest_sendConfigInfo(JNIEnv *env, jobject obj, jint shmid, jlong ptr,
		jint monitorPeriod)
{
	struct eg_wa_segment *seg = eg_segment(ptr);
	if (seg == NULL)
		return JNI_FALSE;
	seg->monitorPeriod = monitorPeriod;
	return JNI_TRUE;
}

/* result: the server's counters since the previous call */
JNIEXPORT jboolean JNICALL Java_unnamed_WebServerTest_getResult(JNIEnv *env, jobject obj, jdoubleArray result,
		jint numStructures, jint shmid, jlong ptr)
{
	double out[C_NUM];
	struct eg_wa_segment *seg = eg_segment(ptr);
	if (seg == NULL || numStructures != seg->numStructures || (*env)->GetArrayLength(env, result) < C_NUM)
		return JNI_FALSE;
	eg_read(seg->counters, seg->last, out, C_NUM);
	(*env)->SetDoubleArrayRegion(env, result, 0, C_NUM, out);
	return JNI_TRUE;
}
