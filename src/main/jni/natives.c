/* The natives that list and edit the configuration, DNS, hosts and the sniffer store. */
#include <stdio.h>
#include <arpa/inet.h>
#include "engine.h"

#define DEL(a, n, i) (memmove(&(a)[i], &(a)[(i) + 1], (--(n) - (i)) * sizeof *(a)))

uint8_t sysdns[4];
static struct conn *conns;
static struct rec { uint32_t conn, len; uint8_t *data; } *recs;
static int nconn, nrec;

/* output buffer */
struct buf { uint8_t *p; size_t n, cap; };

static void put(struct buf *b, const void *d, size_t n)
{
	if (b->n + n > b->cap)
		b->p = realloc(b->p, b->cap = (b->n + n) * 2);
	memcpy(b->p + b->n, d, n);
	b->n += n;
}

static void put8(struct buf *b, uint8_t v)
{
	put(b, &v, 1);
}

static void put16(struct buf *b, uint16_t v)
{
	v = htons(v);
	put(b, &v, 2);
}

static void put32(struct buf *b, uint32_t v)
{
	v = htonl(v);
	put(b, &v, 4);
}

static void put_str8(struct buf *b, const char *s)
{
	put8(b, strlen(s));
	put(b, s, strlen(s));
}

/* writes the length of what follows the size-byte field at offset at into that field */
static void patch(struct buf *b, size_t at, int size)
{
	size_t v = b->n - at - size;
	int i;

	for (i = size - 1; i >= 0; i--, v >>= 8)
		b->p[at + i] = v;
}

static jbyteArray jbytes(JNIEnv *env, struct buf *b)
{
	jbyteArray a = (*env)->NewByteArray(env, b->n);

	(*env)->SetByteArrayRegion(env, a, 0, b->n, (jbyte *)b->p);
	free(b->p);
	return a;
}

/* input reader; past the end it flags bad and reads zeros */
struct rd { const uint8_t *p; size_t n; int bad; };

static const uint8_t *get(struct rd *r, size_t n)
{
	static const uint8_t zero[256];
	const uint8_t *p = r->p;

	if (r->bad || n > r->n) {
		r->bad = 1;
		return zero;
	}
	r->p += n;
	r->n -= n;
	return p;
}

static int get8(struct rd *r)
{
	return *get(r, 1);
}

static int get16(struct rd *r)
{
	const uint8_t *p = get(r, 2);

	return p[0] << 8 | p[1];
}

static uint32_t get32(struct rd *r)
{
	return be32(get(r, 4));
}

/* a string behind a length byte, into a 256-byte field */
static void get_str(struct rd *r, char *s)
{
	int n = get8(r);

	memcpy(s, get(r, n), n);
	s[n] = 0;
}

/* a copy of a Java byte array, read through r; the caller frees it */
static uint8_t *jdata(JNIEnv *env, jbyteArray a, struct rd *r)
{
	size_t n = (*env)->GetArrayLength(env, a);
	uint8_t *p = malloc(n + 1);

	(*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)p);
	*r = (struct rd){ p, n, 0 };
	return p;
}

char *jstr(JNIEnv *env, jstring s)
{
	const char *u = (*env)->GetStringUTFChars(env, s, NULL);
	char *c = strdup(u);

	(*env)->ReleaseStringUTFChars(env, s, u);
	return c;
}

JNIEXPORT jbyteArray JNICALL Java_com_norvavel_postern_ProxyChainManager_enumpc(JNIEnv *env,
		jobject o)
{
	struct buf b = { 0 };
	uint8_t ip[4];
	size_t at, pat, l;
	int i, j;

	pthread_mutex_lock(&cfg_lock);
	put32(&b, cfg.npc);
	for (i = 0; i < cfg.npc; i++) {
		struct chain *c = &cfg.pc[i];

		at = b.n;
		put32(&b, 0);
		put32(&b, c->id);
		put8(&b, strlen(c->name) + 1);
		put(&b, c->name, strlen(c->name) + 1);
		put8(&b, c->np);
		for (j = 0; j < c->np; j++) {
			struct proxy *p = &c->p[j];
			int v4 = ip4(p->addr, ip);

			pat = b.n;
			put16(&b, 0);
			l = v4 ? 4 : strlen(p->addr);
			put8(&b, v4 ? 2 : 1);
			put8(&b, l);
			put(&b, v4 ? (char *)ip : p->addr, l);
			put16(&b, p->port);
			put8(&b, p->type);
			put_str8(&b, p->user);
			put_str8(&b, p->pass);
			put_str8(&b, p->enc);
			put32(&b, p->ota);
			patch(&b, pat, 2);
		}
		patch(&b, at, 4);
	}
	pthread_mutex_unlock(&cfg_lock);
	return jbytes(env, &b);
}

/* ProxyChain.toBytes into c; 0, or -1 on bad bytes */
static int get_chain(struct rd *r, struct chain *c)
{
	int i, l;

	c->id = get32(r);
	l = get8(r);
	if (l < 2 || l > 32)
		return -1;
	memcpy(c->name, get(r, l), l);
	c->np = get8(r);
	if (r->bad || c->name[l - 1] || (int)strlen(c->name) != l - 1 || !c->np)
		return -1;
	c->p = calloc(c->np, sizeof *c->p);
	for (i = 0; i < c->np; i++) {
		struct proxy *p = &c->p[i];
		size_t len = get16(r), left = r->n;
		int at = get8(r);
		const uint8_t *a;

		l = get8(r);
		a = get(r, l);
		if (at == 2 && l == 4)
			inet_ntop(AF_INET, a, p->addr, sizeof p->addr);
		else if (at == 1 && l)
			memcpy(p->addr, a, l);
		else
			return -1;
		p->port = get16(r);
		p->type = get8(r);
		get_str(r, p->user);
		get_str(r, p->pass);
		get_str(r, p->enc);
		p->ota = get32(r);
		if (r->bad || left - r->n != len || p->port == 0xffff || p->type > 4 ||
				(uint32_t)p->ota > 1)
			return -1;
	}
	return 0;
}

/* counts the rule groups and group options that name chain name, renaming them to to if given */
static int ref(int action, char *s, const char *name, const char *to)
{
	if (!NEEDS_CHAIN(action) || strcmp(s, name))
		return 0;
	if (to)
		strncpy(s, to, 31);
	return 1;
}

static int chain_refs(const char *name, const char *to)
{
	int i, j, n = 0;

	for (i = 0; i < cfg.nrg; i++)
		n += ref(cfg.rg[i].action, cfg.rg[i].name, name, to);
	for (i = 0; i < cfg.npg; i++)
		for (j = 0; j < cfg.pg[i].n; j++)
			n += ref(cfg.pg[i].opt[j].action, cfg.pg[i].opt[j].name, name, to);
	return n;
}

JNIEXPORT jint JNICALL Java_com_norvavel_postern_ProxyEditFragment_setpc(JNIEnv *env,
		jobject o, jbyteArray a)
{
	struct rd r;
	uint8_t *mem = jdata(env, a, &r);
	struct chain c = { 0 }, *old, *same;
	int ret = -1;

	pthread_mutex_lock(&cfg_lock);
	if (!get_chain(&r, &c)) {
		old = chain_by_id(&cfg, c.id);
		same = chain_by_name(&cfg, c.name);
		if (c.id == 0xffffffff && !same && (int)(c.id = free_id(&cfg)) > 0) {
			*PUSH(cfg.pc, cfg.npc) = c;
			c.p = NULL;
			ret = 0;
		} else if (old && (!same || same == old)) {
			chain_refs(old->name, c.name);
			free(old->p);
			*old = c;
			c.p = NULL;
			ret = 0;
		}
	}
	pthread_mutex_unlock(&cfg_lock);
	free(c.p);
	free(mem);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_norvavel_postern_ProxyEditFragment_delpc(JNIEnv *env,
		jobject o, jint id)
{
	struct chain *c;
	int ret = -1;

	pthread_mutex_lock(&cfg_lock);
	c = chain_by_id(&cfg, id);
	if (c && chain_refs(c->name, NULL))
		ret = -2;
	else if (c) {
		free(c->p);
		DEL(cfg.pc, cfg.npc, c - cfg.pc);
		ret = 0;
	}
	pthread_mutex_unlock(&cfg_lock);
	return ret;
}

JNIEXPORT jbyteArray JNICALL Java_com_norvavel_postern_ProxyGroupManager_enumpg(JNIEnv *env,
		jobject o)
{
	struct buf b = { 0 };
	size_t at;
	int i, j;

	pthread_mutex_lock(&cfg_lock);
	put32(&b, cfg.npg);
	for (i = 0; i < cfg.npg; i++) {
		struct pgroup *g = &cfg.pg[i];

		at = b.n;
		put32(&b, 0);
		put(&b, g->name, 32);
		put32(&b, g->n);
		put32(&b, g->sel);
		for (j = 0; j < g->n; j++) {
			put32(&b, g->opt[j].action);
			put(&b, g->opt[j].name, 32);
		}
		patch(&b, at, 4);
	}
	pthread_mutex_unlock(&cfg_lock);
	return jbytes(env, &b);
}

JNIEXPORT jint JNICALL Java_com_norvavel_postern_ProxyGroupEditFragment_setproxygroup(
		JNIEnv *env, jobject o, jstring name, jint index)
{
	char *s = jstr(env, name);
	struct pgroup *g;
	int ret = -1;

	pthread_mutex_lock(&cfg_lock);
	g = group_by_name(&cfg, s);
	if (g && index >= 0 && index < g->n) {
		g->sel = index;
		ret = 0;
	}
	pthread_mutex_unlock(&cfg_lock);
	free(s);
	return ret;
}

JNIEXPORT jbyteArray JNICALL Java_com_norvavel_postern_RuleFragment_enumrulegroup(JNIEnv *env,
		jobject o)
{
	struct buf b = { 0 };
	size_t at, rat;
	int i, j;

	pthread_mutex_lock(&cfg_lock);
	put32(&b, cfg.nrg);
	for (i = 0; i < cfg.nrg; i++) {
		struct rgroup *g = &cfg.rg[i];

		at = b.n;
		put32(&b, 0);
		put32(&b, g->n + 1);
		put32(&b, g->id);
		put32(&b, g->n);
		put32(&b, g->type);
		put32(&b, g->action);
		put(&b, g->name, 32);
		for (j = 0; j < g->n; j++) {
			struct rule *r = &g->r[j];

			put32(&b, j + 1);
			rat = b.n;
			put16(&b, 0);
			if (g->type == T_GEOIP)
				put(&b, r->s, 2);
			else if (g->type == T_IPCIDR) {
				put(&b, r->ip, 4);
				put32(&b, r->prefix);
			} else if (g->type == T_DEFAULT)
				put8(&b, 0xff);
			else
				put(&b, r->s, strlen(r->s) + 1);
			patch(&b, rat, 2);
		}
		patch(&b, at, 4);
	}
	pthread_mutex_unlock(&cfg_lock);
	return jbytes(env, &b);
}

/* one rule body as RuleGroup.serialize writes it */
static int get_body(int type, const uint8_t *p, size_t len, struct rule *r)
{
	char s[256];

	if (type == T_IPCIDR && len == 8)
		snprintf(s, sizeof s, "%u.%u.%u.%u/%u", p[0], p[1], p[2], p[3], be32(p + 4));
	else if (type == T_GEOIP && len == 2) {
		memcpy(s, p, 2);
		s[2] = 0;
	} else if (type > T_IPCIDR && len && len <= sizeof s && memchr(p, 0, len))
		strcpy(s, (const char *)p);
	else
		return -1;
	return parse_target(type, s, r);
}

/* RuleGroup.serialize into g, its names checked against cfg; 0, or -1 when refused */
static int get_rgroup(struct rd *r, struct rgroup *g)
{
	uint32_t i, n;
	size_t len;
	const uint8_t *body;

	get32(r);
	g->id = get32(r);
	n = get32(r);
	g->type = get32(r);
	g->action = get32(r);
	memcpy(g->name, get(r, 32), 32);
	if (r->bad || g->name[31] || (uint32_t)g->type > T_DEFAULT || (uint32_t)g->action > A_GROUP ||
			!ref_ok(&cfg, g->action, g->name) || (!n && g->type != T_DEFAULT) ||
			n > r->n / 6)
		return -1;
	g->n = g->type == T_DEFAULT ? 1 : n;
	g->r = calloc(g->n, sizeof *g->r);
	for (i = 0; i < n; i++) {
		get32(r);
		len = get16(r);
		body = get(r, len);
		if (r->bad || (g->type != T_DEFAULT && get_body(g->type, body, len, &g->r[i])))
			return -1;
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_com_norvavel_postern_RuleEditFragment_ruleadd(JNIEnv *env,
		jobject o, jint previd, jbyteArray a)
{
	struct rd r;
	uint8_t *mem = jdata(env, a, &r);
	struct rgroup g = { 0 };
	int i = 0, ret = -1;

	pthread_mutex_lock(&cfg_lock);
	if (previd != -1) {
		while (i < cfg.nrg && cfg.rg[i].id != (uint32_t)previd)
			i++;
		i++;
	}
	if (i <= cfg.nrg && !get_rgroup(&r, &g)) {
		g.id = cfg.rid++;
		PUSH(cfg.rg, cfg.nrg);
		memmove(&cfg.rg[i + 1], &cfg.rg[i], (cfg.nrg - 1 - i) * sizeof g);
		cfg.rg[i] = g;
		g.r = NULL;
		ret = 0;
	}
	pthread_mutex_unlock(&cfg_lock);
	free(g.r);
	free(mem);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_norvavel_postern_RuleEditFragment_ruleupdate(JNIEnv *env,
		jobject o, jbyteArray a)
{
	struct rd r;
	uint8_t *mem = jdata(env, a, &r);
	struct rgroup g = { 0 };
	int i, ret = -1;

	pthread_mutex_lock(&cfg_lock);
	if (!get_rgroup(&r, &g))
		for (i = 0; i < cfg.nrg; i++)
			if (cfg.rg[i].id == g.id) {
				free(cfg.rg[i].r);
				cfg.rg[i] = g;
				g.r = NULL;
				ret = 0;
				break;
			}
	pthread_mutex_unlock(&cfg_lock);
	free(g.r);
	free(mem);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_norvavel_postern_RuleFragment_ruledel(JNIEnv *env, jobject o,
		jint id)
{
	int i, ret = -1;

	pthread_mutex_lock(&cfg_lock);
	for (i = 0; i < cfg.nrg; i++)
		if (cfg.rg[i].id == (uint32_t)id) {
			free(cfg.rg[i].r);
			DEL(cfg.rg, cfg.nrg, i);
			ret = 0;
			break;
		}
	pthread_mutex_unlock(&cfg_lock);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_norvavel_postern_RuleEditFragment_ruledel(JNIEnv *env,
		jobject o, jint id)
{
	return Java_com_norvavel_postern_RuleFragment_ruledel(env, o, id);
}

JNIEXPORT jbyteArray JNICALL Java_com_norvavel_postern_HostsManager_enumhosts(JNIEnv *env,
		jobject o, jint offset, jint limit)
{
	struct buf b = { 0 };
	long i, end;
	size_t l;

	pthread_mutex_lock(&cfg_lock);
	i = offset < 0 ? 0 : offset < cfg.nh ? offset : cfg.nh;
	end = limit < 0 ? i : i + limit < cfg.nh ? i + limit : cfg.nh;
	put32(&b, end - i);
	for (; i < end; i++) {
		l = strlen(cfg.h[i].d) + 1;
		put32(&b, 5 + l);
		put(&b, cfg.h[i].ip, 4);
		put8(&b, l);
		put(&b, cfg.h[i].d, l);
	}
	pthread_mutex_unlock(&cfg_lock);
	return jbytes(env, &b);
}

JNIEXPORT jint JNICALL Java_com_norvavel_postern_HostsManager_gethostscount(JNIEnv *env,
		jobject o)
{
	int n;

	pthread_mutex_lock(&cfg_lock);
	n = cfg.nh;
	pthread_mutex_unlock(&cfg_lock);
	return n;
}

JNIEXPORT jint JNICALL Java_com_norvavel_postern_HostsEditFragment_addhostip(JNIEnv *env,
		jobject o, jstring domain, jbyteArray ip)
{
	char *d = jstr(env, domain);
	int ret = -1;
	jbyte a[4];

	if ((*env)->GetArrayLength(env, ip) == 4 && d[0] && strlen(d) < 256) {
		(*env)->GetByteArrayRegion(env, ip, 0, 4, a);
		pthread_mutex_lock(&cfg_lock);
		host_set(&cfg, d, (uint8_t *)a);
		pthread_mutex_unlock(&cfg_lock);
		ret = 0;
	}
	free(d);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_norvavel_postern_HostsEditFragment_delhostip(JNIEnv *env,
		jobject o, jstring domain)
{
	char *d = jstr(env, domain);
	struct host *h;

	pthread_mutex_lock(&cfg_lock);
	h = host_find(&cfg, d);
	if (h)
		DEL(cfg.h, cfg.nh, h - cfg.h);
	pthread_mutex_unlock(&cfg_lock);
	free(d);
	return h ? 0 : -1;
}

JNIEXPORT jbyteArray JNICALL Java_com_norvavel_postern_DnsFragment_getdnsserver(JNIEnv *env,
		jobject o)
{
	struct buf b = { 0 };

	pthread_mutex_lock(&cfg_lock);
	put(&b, cfg.dnsauto && be32(sysdns) ? sysdns : cfg.dns, 4);
	pthread_mutex_unlock(&cfg_lock);
	return jbytes(env, &b);
}

JNIEXPORT jint JNICALL Java_com_norvavel_postern_DnsFragment_getdnsisauto(JNIEnv *env,
		jobject o)
{
	int a;

	pthread_mutex_lock(&cfg_lock);
	a = cfg.dnsauto;
	pthread_mutex_unlock(&cfg_lock);
	return a;
}

/* whether s is an IPv4 address, then put in ip */
static int jip4(JNIEnv *env, jstring s, uint8_t *ip)
{
	char *c = jstr(env, s);
	int ok = ip4(c, ip);

	free(c);
	return ok;
}

JNIEXPORT jint JNICALL Java_com_norvavel_postern_DnsFragment_setdns(JNIEnv *env, jobject o,
		jint isauto, jstring server)
{
	uint8_t ip[4];

	if (!jip4(env, server, ip))
		return -1;
	pthread_mutex_lock(&cfg_lock);
	memcpy(cfg.dns, ip, 4);
	cfg.dnsauto = isauto != 0;
	pthread_mutex_unlock(&cfg_lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_norvavel_postern_NetworkBroadcast_setdns(JNIEnv *env, jobject o,
		jstring dns)
{
	uint8_t ip[4];

	if (!jip4(env, dns, ip))
		return -1;
	pthread_mutex_lock(&cfg_lock);
	memcpy(sysdns, ip, 4);
	pthread_mutex_unlock(&cfg_lock);
	return 0;
}

void trace_add(const struct conn *k, const uint8_t *data, uint32_t len)
{
	struct rec *r;
	int i;

	for (i = 0; i < nconn; i++)
		if (conns[i].proto == k->proto && conns[i].sport == k->sport &&
				!memcmp(conns[i].dst, k->dst, 4) && conns[i].dport == k->dport)
			break;
	if (i == nconn)
		*PUSH(conns, nconn) = *k;
	r = PUSH(recs, nrec);
	r->conn = i;
	r->len = len;
	r->data = malloc(len);
	memcpy(r->data, data, len);
}

JNIEXPORT jbyteArray JNICALL Java_com_norvavel_postern_SnifferFragment_enumstrace(JNIEnv *env,
		jobject o)
{
	struct buf b = { 0 };
	int i;

	pthread_mutex_lock(&cfg_lock);
	put32(&b, nconn);
	put32(&b, nrec);
	for (i = 0; i < nconn; i++) {
		put32(&b, 28);
		put32(&b, conns[i].proto);
		put32(&b, 0);
		put(&b, conns[i].src, 4);
		put16(&b, conns[i].sport);
		put32(&b, 1);
		put32(&b, 4);
		put(&b, conns[i].dst, 4);
		put16(&b, conns[i].dport);
	}
	for (i = 0; i < nrec; i++) {
		put32(&b, 12 + recs[i].len);
		put32(&b, recs[i].conn);
		put32(&b, 0);
		put32(&b, recs[i].len);
		put(&b, recs[i].data, recs[i].len);
	}
	pthread_mutex_unlock(&cfg_lock);
	return jbytes(env, &b);
}
