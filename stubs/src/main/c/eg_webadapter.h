/*
 * Stand-in for the web adapter's shared memory layout (the adapter is a module loaded into the
 * web server that counts its traffic in a System V shared memory segment, which the agent's
 * web tests read through JNI). Used by eg_webadapter.c (the adapter stand-in) and by the JNI
 * libraries eg_reptr_total, eg_reptr_site and eg_reptr_cat.
 *
 * All counters are totals since the adapter started; each reader keeps, next to them, the
 * totals it saw at its last read, so that a read returns what happened since the previous one.
 */
#ifndef EG_WEBADAPTER_H
#define EG_WEBADAPTER_H

#define EG_WA_MAGIC 0x45475741
/* as EgConfigInfo.maxNumWebSites, maxCategories and maxAliasSites */
#define EG_WA_MAX_SITES 32
#define EG_WA_MAX_CATS 16
#define EG_WA_MAX_ALIASES 8
#define EG_WA_NAME 256

/* counters of the server and of each site, in the order WebServerTest/WebSiteTest read them */
enum { C_CONNECTIONS, C_REQUESTS, C_ABORTS, C_ERRORS, C_BYTES_SENT, C_BYTES_RECVD,
       C_CURRENT, C_300S, C_400S, C_500S, C_NUM };
/* counters of a transaction, in the order WebSiteTransactionTest reads them (C_TIME is the
   total response time in seconds; the reader turns it into the average) */
enum { T_REQUESTS, T_ERRORS, T_ABORTS, T_BYTES_SENT, T_TIME, T_CURRENT, T_NUM };

struct eg_wa_site {
	char name[EG_WA_NAME];
	int aliasCount;
	char aliases[EG_WA_MAX_ALIASES][EG_WA_NAME];
	int catCount;
	char catName[EG_WA_MAX_CATS][EG_WA_NAME];
	char catPattern[EG_WA_MAX_CATS][EG_WA_NAME];
	double counters[C_NUM];
	double last[C_NUM];
	double catCounters[EG_WA_MAX_CATS][T_NUM];
	double catLast[EG_WA_MAX_CATS][T_NUM];
};

struct eg_wa_segment {
	int magic;
	int numStructures;     /* structures of counters the adapter keeps: 1 */
	int monitorPeriod;     /* seconds, set by the agent */
	int numSites;          /* sites configured by the agent */
	double counters[C_NUM];
	double last[C_NUM];
	struct eg_wa_site sites[EG_WA_MAX_SITES];
};

#endif
