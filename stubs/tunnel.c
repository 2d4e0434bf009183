/*
 * Stand-in for the packet engine: it forwards nothing. A thread reads IPv4 packets from the tun
 * fd, finds the first rule group that matches each TCP or UDP destination and, when its action
 * sniffs, keeps the payload as an uplink record of the connection.
 */
#define _GNU_SOURCE
#include <errno.h>
#include <poll.h>
#include <strings.h>
#include <unistd.h>
#include "../src/main/jni/engine.h"

static pthread_t thread;
static int tunfd = -1, stop;

static int domain_match(int type, const char *rule, const char *d)
{
	size_t lr = strlen(rule), ld = strlen(d);

	if (type == T_KEYWORD)
		return strcasestr(d, rule) != NULL;
	if (type == T_SUFFIX)
		return ld >= lr && !strcasecmp(d + ld - lr, rule);
	return !strcasecmp(d, rule);
}

static int match(const struct rgroup *g, const uint8_t *dst)
{
	uint32_t m;
	int i, j;

	if (g->type == T_DEFAULT)
		return 1;
	for (i = 0; i < g->n; i++) {
		const struct rule *r = &g->r[i];

		if (g->type == T_IPCIDR) {
			m = r->prefix ? 0xffffffffu << (32 - r->prefix) : 0;
			if (!((be32(r->ip) ^ be32(dst)) & m))
				return 1;
		} else if (g->type != T_GEOIP)
			for (j = 0; j < cfg.nh; j++)
				if (!memcmp(cfg.h[j].ip, dst, 4) && domain_match(g->type, r->s, cfg.h[j].d))
					return 1;
	}
	return 0;
}

static void packet(const uint8_t *p, int len)
{
	int ihl = (p[0] & 15) * 4, off, i;
	struct conn k = { .proto = p[9] };

	if (k.proto == 6 && len >= ihl + 20)
		off = ihl + (p[ihl + 12] >> 4) * 4;
	else if (k.proto == 17 && len >= ihl + 8)
		off = ihl + 8;
	else
		return;
	if (off >= len)
		return;
	memcpy(k.src, p + 12, 4);
	memcpy(k.dst, p + 16, 4);
	k.sport = p[ihl] << 8 | p[ihl + 1];
	k.dport = p[ihl + 2] << 8 | p[ihl + 3];
	pthread_mutex_lock(&cfg_lock);
	for (i = 0; i < cfg.nrg && !match(&cfg.rg[i], k.dst); i++)
		;
	if (i < cfg.nrg && (cfg.rg[i].action == A_DIRECT_SNIFF || cfg.rg[i].action == A_PROXY_SNIFF))
		trace_add(&k, p + off, len - off);
	pthread_mutex_unlock(&cfg_lock);
}

static void *reader(void *arg)
{
	static uint8_t buf[131072];
	struct pollfd pfd = { .fd = tunfd, .events = POLLIN };
	size_t n = 0, tot;
	ssize_t r;

	while (!__atomic_load_n(&stop, __ATOMIC_RELAXED)) {
		if (poll(&pfd, 1, 100) <= 0)
			continue;
		r = read(tunfd, buf + n, sizeof buf - n);
		if (r < 0 && errno == EINTR)
			continue;
		if (r <= 0)
			break;
		/* a read may hold several packets and end inside one */
		for (n += r; n >= 20; ) {
			tot = buf[2] << 8 | buf[3];
			if (buf[0] >> 4 != 4 || tot < 20)
				n = 0;
			else if (tot > n)
				break;
			else {
				packet(buf, tot);
				n -= tot;
				memmove(buf, buf + tot, n);
			}
		}
	}
	return NULL;
}

JNIEXPORT jint JNICALL Java_com_norvavel_postern_PosternVpnService_attachfd(JNIEnv *env,
		jobject o, jobject service, jint fd)
{
	if (tunfd >= 0)
		return -1;
	tunfd = fd;
	stop = 0;
	if (pthread_create(&thread, NULL, reader, NULL)) {
		tunfd = -1;
		return -1;
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_com_norvavel_postern_PosternVpnService_detachfd(JNIEnv *env,
		jobject o)
{
	if (tunfd < 0)
		return -1;
	__atomic_store_n(&stop, 1, __ATOMIC_RELAXED);
	pthread_join(thread, NULL);
	close(tunfd);
	tunfd = -1;
	return 0;
}
