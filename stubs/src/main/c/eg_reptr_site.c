/*
 * Stand-in for libeg_reptr_site, the web adapter's JNI library of unnamed.WebSiteTest: tells the
 * adapter which sites to count and reads each site's counters from its shared memory (see
 * eg_webadapter.h).
 */
#include "eg_reptr_common.h"

JNIEXPORT jlong JNICALL Java_unnamed_WebSiteTest_checkShmid(JNIEnv *env, jobject obj, jint shmid, jboolean remove)
{
	return eg_attach(shmid);
}

JNIEXPORT jboolean JNICALL Java_unnamed_WebSiteTest_detachSharedId(JNIEnv *env, jobject obj, jlong ptr)
{
	return eg_detach(ptr);
}

JNIEXPORT jboolean JNICALL Java_unnamed_WebSiteTest_sendConfigInfo(JNIEnv *env, jobject obj, jint shmIndex,
		jobjectArray categoryName, jobjectArray categoryInfo, jint categoryCount, jint shmid, jint monitorPeriod,
		jstring webSite, jint numWebSites, jobjectArray aliases, jint aliasCount, jlong ptr)
{
	return eg_configure_site(env, eg_segment(ptr), shmIndex, categoryName, categoryInfo, categoryCount,
			monitorPeriod, webSite, numWebSites, aliases, aliasCount);
}

/* outputFields: the counters of site shmIndex since the previous call; count is the index of
   the last configured site */
JNIEXPORT jboolean JNICALL Java_unnamed_WebSiteTest_getResult(JNIEnv *env, jobject obj, jint shmIndex,
		jdoubleArray outputFields, jint numStructures, jint shmid, jint count, jlong ptr)
{
	double out[C_NUM];
	struct eg_wa_segment *seg = eg_segment(ptr);
	if (seg == NULL || numStructures != seg->numStructures || shmIndex < 0 || shmIndex > count
			|| shmIndex >= seg->numSites || (*env)->GetArrayLength(env, outputFields) < C_NUM)
		return JNI_FALSE;
	eg_read(seg->sites[shmIndex].counters, seg->sites[shmIndex].last, out, C_NUM);
	(*env)->SetDoubleArrayRegion(env, outputFields, 0, C_NUM, out);
	return JNI_TRUE;
}
