/* Shared by the natives and the tunnel: the configuration, its lock and the sniffer store. */
#ifndef ENGINE_H
#define ENGINE_H

#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

enum { T_GEOIP, T_IPCIDR, T_KEYWORD, T_SUFFIX, T_DOMAIN, T_DEFAULT };
enum { A_DIRECT, A_DIRECT_SNIFF, A_PROXY, A_PROXY_SNIFF, A_BLOCK, A_SMART, A_GROUP };
#define NEEDS_CHAIN(a) ((a) == A_PROXY || (a) == A_PROXY_SNIFF || (a) == A_SMART)
/* appends a zeroed element to the array a of n elements and returns it */
#define PUSH(a, n) ((a) = realloc((a), ((n) + 1) * sizeof *(a)), \
	memset(&(a)[n], 0, sizeof *(a)), &(a)[(n)++])

struct proxy { char addr[256], user[256], pass[256], enc[256]; int port, type, ota; };
struct chain { uint32_t id; char name[32]; int np; struct proxy *p; };
struct option { int action; char name[32]; };
struct pgroup { char name[32]; int n, sel; struct option opt[16]; };
struct rule { uint8_t ip[4]; uint32_t prefix; char s[256]; };
struct rgroup { uint32_t id; int type, action; char name[32]; int n; struct rule *r; };
struct host { uint8_t ip[4]; char d[256]; };
struct config {
	struct chain *pc;
	struct pgroup *pg;
	struct rgroup *rg;
	struct host *h;
	int npc, npg, nrg, nh;
	uint8_t dns[4];
	int dnsauto;
	uint32_t rid;	/* next rule group id */
};
/* a sniffed connection: protocol, source port, destination address and port are its key */
struct conn { uint32_t proto; uint8_t src[4], dst[4]; uint16_t sport, dport; };

extern struct config cfg;
extern pthread_mutex_t cfg_lock;
extern uint8_t sysdns[4];	/* pushed by NetworkBroadcast, 0.0.0.0 while unknown */

static inline uint32_t be32(const uint8_t *p)
{
	return (uint32_t)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3];
}

char *jstr(JNIEnv *env, jstring s);	/* a copy to free */
int ip4(const char *s, uint8_t *ip);
struct chain *chain_by_id(struct config *c, uint32_t id);
struct chain *chain_by_name(struct config *c, const char *name);
struct pgroup *group_by_name(struct config *c, const char *name);
struct host *host_find(struct config *c, const char *d);
void host_set(struct config *c, const char *d, const uint8_t *ip);
int free_id(struct config *c);
int ref_ok(struct config *c, int action, const char *name);
int parse_target(int type, const char *s, struct rule *r);
/* called with cfg_lock held */
void trace_add(const struct conn *k, const uint8_t *data, uint32_t len);

#endif
