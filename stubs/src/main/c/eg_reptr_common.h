/*
 * Stand-in for the web adapter's JNI libraries (libeg_reptr_total, libeg_reptr_site,
 * libeg_reptr_cat): what the three share. See eg_webadapter.h for the segment.
 */
#ifndef EG_REPTR_COMMON_H
#define EG_REPTR_COMMON_H

#include <jni.h>
#include "eg_webadapter.h"

/* attaches segment shmid; the pointer, or -1 when it is no web adapter segment */
jlong eg_attach(jint shmid);
jboolean eg_detach(jlong ptr);
/* the segment at ptr; NULL when ptr is no attached web adapter segment */
struct eg_wa_segment *eg_segment(jlong ptr);
/* out[i] = counters[i] - last[i], and last becomes counters */
void eg_read(double *counters, double *last, double *out, int n);
/* sets site index of the segment: name, aliases, transactions and their URL patterns; a site
   or transaction that changes starts its counters again */
jboolean eg_configure_site(JNIEnv *env, struct eg_wa_segment *seg, jint index, jobjectArray names,
		jobjectArray patterns, jint count, jint period, jstring site, jint numSites,
		jobjectArray aliases, jint aliasCount);

#endif
