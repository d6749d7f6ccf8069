/*
 * Stand-in for the web adapter's JNI libraries (libeg_reptr_total, libeg_reptr_site,
 * libeg_reptr_cat): the code the three share. See eg_webadapter.h for the segment.
 */
#include <stdint.h>
#include <string.h>
#include <sys/ipc.h>
#include <sys/shm.h>
#include "eg_reptr_common.h"

jlong eg_attach(jint shmid)
{
	struct eg_wa_segment *seg = (struct eg_wa_segment *) shmat(shmid, NULL, 0);
	if (seg == (void *) -1)
		return -1;
	if (seg->magic != EG_WA_MAGIC) {
		shmdt(seg);
		return -1;
	}
	return (jlong) (intptr_t) seg;
}

jboolean eg_detach(jlong ptr)
{
	if (ptr == -1 || ptr == 0)
		return JNI_FALSE;
	return shmdt((void *) (intptr_t) ptr) == 0 ? JNI_TRUE : JNI_FALSE;
}

struct eg_wa_segment *eg_segment(jlong ptr)
{
	struct eg_wa_segment *seg;
	if (ptr == -1 || ptr == 0)
		return NULL;
	seg = (struct eg_wa_segment *) (intptr_t) ptr;
	return seg->magic == EG_WA_MAGIC ? seg : NULL;
}

void eg_read(double *counters, double *last, double *out, int n)
{
	int i;
	for (i = 0; i < n; i++) {
		double now = counters[i];
		out[i] = now - last[i];
		last[i] = now;
	}
}

/* element i of a String[] into buf ("" for null) */
static void copyString(JNIEnv *env, jobjectArray array, int i, char *buf)
{
	jstring str;
	const char *chars;
	buf[0] = '\0';
	if (array == NULL || i >= (*env)->GetArrayLength(env, array))
		return;
	str = (jstring) (*env)->GetObjectArrayElement(env, array, i);
	if (str == NULL)
		return;
	chars = (*env)->GetStringUTFChars(env, str, NULL);
	strncpy(buf, chars, EG_WA_NAME - 1);
	buf[EG_WA_NAME - 1] = '\0';
	(*env)->ReleaseStringUTFChars(env, str, chars);
	(*env)->DeleteLocalRef(env, str);
}

jboolean eg_configure_site(JNIEnv *env, struct eg_wa_segment *seg, jint index, jobjectArray names,
		jobjectArray patterns, jint count, jint period, jstring site, jint numSites,
		jobjectArray aliases, jint aliasCount)
{
	struct eg_wa_site *s;
	const char *chars;
	char buf[EG_WA_NAME], pattern[EG_WA_NAME];
	int i;

	if (seg == NULL || site == NULL || index < 0 || index >= EG_WA_MAX_SITES || numSites > EG_WA_MAX_SITES)
		return JNI_FALSE;
	s = &seg->sites[index];
	chars = (*env)->GetStringUTFChars(env, site, NULL);
	strncpy(buf, chars, EG_WA_NAME - 1);
	buf[EG_WA_NAME - 1] = '\0';
	(*env)->ReleaseStringUTFChars(env, site, chars);
	if (strcmp(buf, s->name) != 0) {
		memset(s, 0, sizeof(*s));
		strcpy(s->name, buf);
	}
	if (aliasCount > EG_WA_MAX_ALIASES)
		aliasCount = EG_WA_MAX_ALIASES;
	for (i = 0; i < aliasCount; i++)
		copyString(env, aliases, i, s->aliases[i]);
	s->aliasCount = aliasCount < 0 ? 0 : aliasCount;
	if (count > EG_WA_MAX_CATS)
		count = EG_WA_MAX_CATS;
	for (i = 0; i < count; i++) {
		copyString(env, names, i, buf);
		copyString(env, patterns, i, pattern);
		if (strcmp(buf, s->catName[i]) != 0 || strcmp(pattern, s->catPattern[i]) != 0) {
			strcpy(s->catName[i], buf);
			strcpy(s->catPattern[i], pattern);
			memset(s->catCounters[i], 0, sizeof(s->catCounters[i]));
			memset(s->catLast[i], 0, sizeof(s->catLast[i]));
		}
	}
	s->catCount = count < 0 ? 0 : count;
	seg->numSites = numSites;
	seg->monitorPeriod = period;
	return JNI_TRUE;
}
