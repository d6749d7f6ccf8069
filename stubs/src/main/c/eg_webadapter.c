/*
 * Stand-in for the web adapter: the module the product loads into the web server (Apache) to
 * count its traffic in System V shared memory for the agent's WebServerTest, WebSiteTest and
 * WebSiteTransactionTest. This stand-in is an Apache piped log instead of a module: Apache
 * starts it and writes one line per request to its standard input, in the format
 *
 *   LogFormat "%v %{Host}i %k %X %>s %I %O %D %U" egwebadapter
 *   CustomLog "|<dir>/eg_webadapter <install>/agent/config '*:80'" egwebadapter
 *
 * (virtual host, Host header, keep-alive request number, connection status, status, bytes
 * received, bytes sent, time taken in microseconds, URL path).
 *
 * Usage: eg_webadapter <agent config dir> <Listen list, e.g. "*:80,*:8080">
 *
 * It creates the segment (layout in eg_webadapter.h), writes <agent config dir>/webadapter.ini.<shmid>
 * (Listen=, Shmid=, Structures=, Server_Type=) for the agent's web tests to find it, and adds
 * every request to the server's counters, to the counters of the site it was for (its name or
 * one of its aliases equals the virtual host or the Host header, as the agent configured them
 * in the segment), and to each of that site's transactions whose URL pattern ('*' = any text)
 * matches the path. A request is a new connection when it is the first on its connection
 * (%k = 0), aborted when Apache closed the connection before the response was complete
 * (%X = X), and an error when its status is 400 or higher. When Apache closes the pipe (or on
 * SIGTERM) it removes the file and the segment.
 */
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/ipc.h>
#include <sys/shm.h>
#include <sys/stat.h>
#include "eg_webadapter.h"

static int shmid = -1;
static char fileName[4096];

static void cleanup(void)
{
	if (fileName[0])
		unlink(fileName);
	if (shmid != -1)
		shmctl(shmid, IPC_RMID, NULL);
}

static void onSignal(int sig)
{
	cleanup();
	_exit(0);
}

/* '*' in pattern stands for any text */
static int match(const char *pattern, const char *text)
{
	if (*pattern == '\0')
		return *text == '\0';
	if (*pattern == '*') {
		for (;; text++) {
			if (match(pattern + 1, text))
				return 1;
			if (*text == '\0')
				return 0;
		}
	}
	return *text != '\0' && *pattern == *text && match(pattern + 1, text + 1);
}

static int isSite(struct eg_wa_site *site, const char *vhost, const char *host)
{
	int i;
	if (strcasecmp(site->name, vhost) == 0 || strcasecmp(site->name, host) == 0)
		return 1;
	for (i = 0; i < site->aliasCount && i < EG_WA_MAX_ALIASES; i++) {
		if (strcasecmp(site->aliases[i], vhost) == 0 || strcasecmp(site->aliases[i], host) == 0)
			return 1;
	}
	return 0;
}

static void count(double *c, int keepAlive, char status, int code, double in, double out)
{
	if (keepAlive == 0)
		c[C_CONNECTIONS]++;
	c[C_REQUESTS]++;
	if (status == 'X')
		c[C_ABORTS]++;
	if (code >= 400)
		c[C_ERRORS]++;
	c[C_BYTES_SENT] += out;
	c[C_BYTES_RECVD] += in;
	if (code >= 300 && code < 400)
		c[C_300S]++;
	else if (code >= 400 && code < 500)
		c[C_400S]++;
	else if (code >= 500)
		c[C_500S]++;
}

int main(int argc, char **argv)
{
	struct eg_wa_segment *seg;
	char line[8192], tmpName[4096];
	FILE *f;
	int s, t;

	if (argc < 3) {
		fprintf(stderr, "Usage: eg_webadapter <agent config dir> <Listen list, e.g. *:80>\n");
		return 1;
	}
	shmid = shmget(IPC_PRIVATE, sizeof(struct eg_wa_segment), IPC_CREAT | 0666);
	if (shmid == -1) {
		perror("eg_webadapter: shmget");
		return 1;
	}
	seg = (struct eg_wa_segment *) shmat(shmid, NULL, 0);
	if (seg == (void *) -1) {
		perror("eg_webadapter: shmat");
		cleanup();
		return 1;
	}
	memset(seg, 0, sizeof(*seg));
	seg->numStructures = 1;
	seg->magic = EG_WA_MAGIC;

	signal(SIGTERM, onSignal);
	signal(SIGINT, onSignal);
	signal(SIGHUP, SIG_IGN);
	signal(SIGUSR1, SIG_IGN);

	/* written under another name first, so that the agent never reads half a file */
	snprintf(tmpName, sizeof(tmpName), "%s/.eg_webadapter.%d", argv[1], (int) getpid());
	snprintf(fileName, sizeof(fileName), "%s/webadapter.ini.%d", argv[1], shmid);
	f = fopen(tmpName, "w");
	if (f == NULL) {
		perror(tmpName);
		fileName[0] = '\0';
		cleanup();
		return 1;
	}
	fprintf(f, "Listen=%s\nShmid=%d\nStructures=%d\nServer_Type=Apache\n", argv[2], shmid, seg->numStructures);
	fclose(f);
	chmod(tmpName, 0644);
	if (rename(tmpName, fileName) != 0) {
		perror(fileName);
		fileName[0] = '\0';
		cleanup();
		return 1;
	}

	while (fgets(line, sizeof(line), stdin) != NULL) {
		char vhost[EG_WA_NAME], host[EG_WA_NAME], conn[8], path[4096], *colon;
		int keepAlive, code;
		double in, out, micros;

		path[0] = '\0';
		if (sscanf(line, "%255s %255s %d %7s %d %lf %lf %lf %4095[^\n]", vhost, host, &keepAlive, conn,
				&code, &in, &out, &micros, path) < 8)
			continue;
		/* the Host header may carry the port */
		colon = strrchr(host, ':');
		if (colon != NULL && strchr(host, ']') == NULL)
			*colon = '\0';

		count(seg->counters, keepAlive, conn[0], code, in, out);
		for (s = 0; s < seg->numSites && s < EG_WA_MAX_SITES; s++) {
			struct eg_wa_site *site = &seg->sites[s];
			if (!isSite(site, vhost, host))
				continue;
			count(site->counters, keepAlive, conn[0], code, in, out);
			for (t = 0; t < site->catCount && t < EG_WA_MAX_CATS; t++) {
				if (site->catPattern[t][0] == '\0' || !match(site->catPattern[t], path))
					continue;
				site->catCounters[t][T_REQUESTS]++;
				if (code >= 400)
					site->catCounters[t][T_ERRORS]++;
				if (conn[0] == 'X')
					site->catCounters[t][T_ABORTS]++;
				site->catCounters[t][T_BYTES_SENT] += out;
				site->catCounters[t][T_TIME] += micros / 1000000.0;
			}
			break;
		}
	}
	cleanup();
	return 0;
}
