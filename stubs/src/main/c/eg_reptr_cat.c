/*
 * Stand-in for libeg_reptr_cat, the web adapter's JNI library of unnamed.WebSiteTransactionTest:
 * tells the adapter which sites and transactions to count and reads each transaction's counters
 * from its shared memory (see eg_webadapter.h).
 */
#include "eg_reptr_common.h"

JNIEXPORT jlong JNICALL Java_unnamed_WebSiteTransactionTest_checkShmid(JNIEnv *env, jobject obj, jint shmid,
		jboolean reset)
{
	return eg_attach(shmid);
}

JNIEXPORT jboolean JNICALL Java_unnamed_WebSiteTransactionTest_detachSharedId(JNIEnv *env, jobject obj, jlong ptr)
{
	return eg_detach(ptr);
}

JNIEXPORT jboolean JNICALL Java_unnamed_WebSiteTransactionTest_sendConfigInfo(JNIEnv *env, jobject obj,
		jint webAdapterNumber, jobjectArray transactions, jobjectArray patterns, jint numTransactions, jint pid,
		jint period, jstring reportingName, jint numSites, jobjectArray aliases, jint aliasCount, jlong ptr)
{
	return eg_configure_site(env, eg_segment(ptr), webAdapterNumber, transactions, patterns, numTransactions,
			period, reportingName, numSites, aliases, aliasCount);
}

/* result[t]: requests, errors, aborts, bytes sent, average response time (s) and current
   requests (not counted: 0) of transaction t of site i since the previous call */
JNIEXPORT jboolean JNICALL Java_unnamed_WebSiteTransactionTest_getResult(JNIEnv *env, jobject obj, jint i,
		jobjectArray result, jint maxNumTransactions, jint numStructs, jint structSize, jint numWebAdapters,
		jlong ptr)
{
	double out[T_NUM];
	struct eg_wa_site *site;
	int t;
	struct eg_wa_segment *seg = eg_segment(ptr);
	if (seg == NULL || numStructs != seg->numStructures || i < 0 || i > numWebAdapters || i >= seg->numSites)
		return JNI_FALSE;
	site = &seg->sites[i];
	for (t = 0; t < maxNumTransactions && t < site->catCount && t < (*env)->GetArrayLength(env, result); t++) {
		jdoubleArray row = (jdoubleArray) (*env)->GetObjectArrayElement(env, result, t);
		if (row == NULL || (*env)->GetArrayLength(env, row) < T_NUM)
			return JNI_FALSE;
		eg_read(site->catCounters[t], site->catLast[t], out, T_NUM);
		out[T_TIME] = out[T_REQUESTS] > 0 ? out[T_TIME] / out[T_REQUESTS] : 0;
		(*env)->SetDoubleArrayRegion(env, row, 0, T_NUM, out);
		(*env)->DeleteLocalRef(env, row);
	}
	return JNI_TRUE;
}
