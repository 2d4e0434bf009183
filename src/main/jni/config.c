/* The configuration: text parser (import and loadfile), validation and savefile. */
#define _GNU_SOURCE
#include <stdio.h>
#include <strings.h>
#include <arpa/inet.h>
#include "engine.h"

#define EMPTY { .dns = { 8, 8, 8, 8 }, .dnsauto = 1, .rid = 1 }

static const struct config empty = EMPTY;
struct config cfg = EMPTY;
pthread_mutex_t cfg_lock = PTHREAD_MUTEX_INITIALIZER;
static struct config stage = EMPTY;
static int stage_err;
static char *path;

static const char *ptypes[] = { "ssh2", "shadowsocks", "socks5", "https", "gfwpress", NULL };
static const char *rtypes[] = { "geoip", "ip-cidr", "domain-keyword", "domain-suffix", "domain",
	"default", NULL };
static const char *actions[] = { "direct", "direct-sniffer", "proxy", "proxy-sniffer", "block",
	"smart", "group", NULL };

static int keyword(const char **k, const char *s)
{
	int i;

	for (i = 0; k[i]; i++)
		if (!strcasecmp(k[i], s))
			return i;
	return -1;
}

/* a decimal number 0..max, else -1 */
static long num(const char *s, long max)
{
	char *e;
	long v = strtol(s, &e, 10);

	return *s >= '0' && *s <= '9' && !*e && v <= max ? v : -1;
}

static int name_ok(const char *s)
{
	return s[0] && strlen(s) < 32;
}

int ip4(const char *s, uint8_t *ip)
{
	return inet_pton(AF_INET, s, ip) == 1;
}

static void reset(struct config *c)
{
	int i;

	for (i = 0; i < c->npc; i++)
		free(c->pc[i].p);
	for (i = 0; i < c->nrg; i++)
		free(c->rg[i].r);
	free(c->pc);
	free(c->pg);
	free(c->rg);
	free(c->h);
	*c = empty;
}

struct chain *chain_by_id(struct config *c, uint32_t id)
{
	int i;

	for (i = 0; i < c->npc; i++)
		if (c->pc[i].id == id)
			return &c->pc[i];
	return NULL;
}

struct chain *chain_by_name(struct config *c, const char *name)
{
	int i;

	for (i = 0; i < c->npc; i++)
		if (!strcmp(c->pc[i].name, name))
			return &c->pc[i];
	return NULL;
}

struct pgroup *group_by_name(struct config *c, const char *name)
{
	int i;

	for (i = 0; i < c->npg; i++)
		if (!strcmp(c->pg[i].name, name))
			return &c->pg[i];
	return NULL;
}

struct host *host_find(struct config *c, const char *d)
{
	int i;

	for (i = 0; i < c->nh; i++)
		if (!strcasecmp(c->h[i].d, d))
			return &c->h[i];
	return NULL;
}

void host_set(struct config *c, const char *d, const uint8_t *ip)
{
	struct host *h = host_find(c, d);

	if (!h) {
		h = PUSH(c->h, c->nh);
		strcpy(h->d, d);
	}
	memcpy(h->ip, ip, 4);
}

/* the smallest chain id in 1..127 that is not in use, else -1 */
int free_id(struct config *c)
{
	int id;

	for (id = 1; id < 128; id++)
		if (!chain_by_id(c, id))
			return id;
	return -1;
}

/* whether an action's name names an existing chain or group, or is empty where none is taken */
int ref_ok(struct config *c, int action, const char *name)
{
	if (NEEDS_CHAIN(action))
		return chain_by_name(c, name) != NULL;
	if (action == A_GROUP)
		return group_by_name(c, name) != NULL;
	return !name[0];
}

int parse_target(int type, const char *s, struct rule *r)
{
	const char *slash = strchr(s, '/');
	size_t l = slash ? (size_t)(slash - s) : strlen(s);
	char ip[16];
	long prefix;

	switch (type) {
	case T_GEOIP:
		if (l != 2 || (s[0] | 32) < 'a' || (s[0] | 32) > 'z' || (s[1] | 32) < 'a' ||
				(s[1] | 32) > 'z')
			return -1;
		r->s[0] = s[0] & ~32;
		r->s[1] = s[1] & ~32;
		return 0;
	case T_IPCIDR:
		if (l >= sizeof ip)
			return -1;
		memcpy(ip, s, l);
		ip[l] = 0;
		prefix = slash ? num(slash + 1, 32) : 0;
		r->prefix = prefix;
		return ip4(ip, r->ip) && prefix >= 0 ? 0 : -1;
	default:
		if (!s[0] || strlen(s) > 255)
			return -1;
		strcpy(r->s, s);
		return 0;
	}
}

/* <action>[:<name>] with an action up to max */
static int parse_action(const char *s, int max, int *action, char *name)
{
	const char *colon = strchr(s, ':');
	size_t l = colon ? (size_t)(colon - s) : strlen(s);
	char k[16];

	if (l >= sizeof k || (colon && strlen(colon + 1) >= 32))
		return -1;
	memcpy(k, s, l);
	k[l] = 0;
	if (colon)
		strcpy(name, colon + 1);
	*action = keyword(actions, k);
	return *action < 0 || *action > max ? -1 : 0;
}

static int parse_proxy(struct config *c, const char **t, int n)
{
	struct chain *ch;
	struct proxy p = { .type = keyword(ptypes, t[2]), .port = num(t[4], 65534),
		.ota = n > 8 ? num(t[8], 1) : 0 };
	int i, id;

	for (i = 3; i < n && i < 8; i++)
		if (strlen(t[i]) > 255)
			return -1;
	if (!name_ok(t[1]) || p.type < 0 || !t[3][0] || p.port < 0 || p.ota < 0)
		return -1;
	strcpy(p.addr, t[3]);
	strcpy(p.user, n > 5 ? t[5] : "");
	strcpy(p.pass, n > 6 ? t[6] : "");
	strcpy(p.enc, n > 7 ? t[7] : "");
	ch = chain_by_name(c, t[1]);
	if (!ch) {
		if ((id = free_id(c)) < 0)
			return -1;
		ch = PUSH(c->pc, c->npc);
		ch->id = id;
		strcpy(ch->name, t[1]);
	}
	if (ch->np == 255)
		return -1;
	*PUSH(ch->p, ch->np) = p;
	return 0;
}

static int parse_group(struct config *c, const char **t, int n)
{
	struct pgroup g = { .n = n - 3, .sel = num(t[2], 15) };
	int i;

	if (g.n < 1 || g.n > 16 || !name_ok(t[1]) || group_by_name(c, t[1]) || g.sel < 0 ||
			g.sel >= g.n)
		return -1;
	strcpy(g.name, t[1]);
	for (i = 0; i < g.n; i++)
		if (parse_action(t[i + 3], A_SMART, &g.opt[i].action, g.opt[i].name))
			return -1;
	*PUSH(c->pg, c->npg) = g;
	return 0;
}

static int parse_rule(struct config *c, const char **t, int n)
{
	struct rgroup g = { .type = keyword(rtypes, t[1]) };
	int i;

	if (g.type < 0 || parse_action(t[2], A_GROUP, &g.action, g.name) ||
			(g.type == T_DEFAULT) != (n == 3))
		return -1;
	for (i = 3; i < n; i++)
		if (parse_target(g.type, t[i], PUSH(g.r, g.n))) {
			free(g.r);
			return -1;
		}
	if (g.type == T_DEFAULT)
		PUSH(g.r, g.n);
	g.id = c->rid++;
	*PUSH(c->rg, c->nrg) = g;
	return 0;
}

static int hex(int c)
{
	c |= c >= 'A' ? 32 : 0;
	return c >= '0' && c <= '9' ? c - '0' : c >= 'a' && c <= 'f' ? c - 'a' + 10 : -1;
}

/* decodes each %XX of field s in place */
static char *dec(char *s)
{
	char *p, *d = s;

	for (p = s; *p; p++)
		if (*p == '%' && hex(p[1]) >= 0 && hex(p[2]) >= 0) {
			*d++ = hex(p[1]) << 4 | hex(p[2]);
			p += 2;
		} else
			*d++ = *p;
	*d = 0;
	return s;
}

/* parses one line into c; 0, or -1 when the line is invalid */
static int parse_line(struct config *c, char *line)
{
	const char **t = malloc((strlen(line) / 2 + 2) * sizeof *t);
	char *s, *sp;
	uint8_t ip[4];
	int n = 0, r = -1;

	for (s = strtok_r(line, " \t\r\n", &sp); s && *s != '#'; s = strtok_r(NULL, " \t\r\n", &sp))
		t[n++] = strcmp(s, "-") ? dec(s) : "";
	if (!n)
		r = 0;
	else if (!strcasecmp(t[0], "proxy") && n >= 5 && n <= 9)
		r = parse_proxy(c, t, n);
	else if (!strcasecmp(t[0], "group") && n >= 4)
		r = parse_group(c, t, n);
	else if (!strcasecmp(t[0], "rule") && n >= 3)
		r = parse_rule(c, t, n);
	else if (!strcasecmp(t[0], "dns") && (n == 2 || (n == 3 && !strcasecmp(t[2], "auto"))) &&
			ip4(t[1], c->dns)) {
		c->dnsauto = n == 3;
		r = 0;
	} else if (!strcasecmp(t[0], "host") && n == 3 && t[1][0] && strlen(t[1]) < 256 &&
			ip4(t[2], ip)) {
		host_set(c, t[1], ip);
		r = 0;
	}
	free(t);
	return r;
}

/* makes the parsed configuration st the current one if every name it uses exists */
static int apply(struct config *st)
{
	int i, j;

	for (i = 0; i < st->nrg; i++)
		if (!ref_ok(st, st->rg[i].action, st->rg[i].name))
			return -1;
	for (i = 0; i < st->npg; i++)
		for (j = 0; j < st->pg[i].n; j++)
			if (!ref_ok(st, st->pg[i].opt[j].action, st->pg[i].opt[j].name))
				return -1;
	pthread_mutex_lock(&cfg_lock);
	reset(&cfg);
	cfg = *st;
	pthread_mutex_unlock(&cfg_lock);
	*st = empty;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_norvavel_postern_PosternMain_loadfile(JNIEnv *env, jobject o,
		jstring jpath)
{
	struct config st = empty;
	char *line = NULL;
	size_t cap = 0;
	FILE *f;
	int r;

	free(path);
	path = jstr(env, jpath);
	f = fopen(path, "r");
	r = f ? 0 : -1;
	pthread_mutex_lock(&cfg_lock);
	reset(&cfg);
	memset(sysdns, 0, 4);
	pthread_mutex_unlock(&cfg_lock);
	while (f && getline(&line, &cap, f) > 0)
		r |= parse_line(&st, line);
	if (f)
		fclose(f);
	free(line);
	if (!r)
		r = apply(&st);
	reset(&st);
	return r;
}

/* writes s with white space, '%' and '#' as %XX */
static void enc(FILE *f, const char *s)
{
	for (; *s; s++)
		fprintf(f, strchr(" \t\n\v\f\r%#", *s) ? "%%%02X" : "%c", (unsigned char)*s);
}

/* writes s as one field behind a space: empty as '-', and '-' itself as %2D */
static void field(FILE *f, const char *s)
{
	if (!strcmp(s, "-"))
		fputs(" %2D", f);
	else {
		fputs(s[0] ? " " : " -", f);
		enc(f, s);
	}
}

/* writes an action behind a space, with its name if it takes one */
static void action(FILE *f, int a, const char *name)
{
	fprintf(f, " %s%s", actions[a], name[0] ? ":" : "");
	enc(f, name);
}

JNIEXPORT jint JNICALL Java_com_norvavel_postern_PosternApp_savefile(JNIEnv *env, jobject o)
{
	FILE *f = path ? fopen(path, "w") : NULL;
	char ip[16];
	int i, j;

	if (!f)
		return -1;
	pthread_mutex_lock(&cfg_lock);
	fprintf(f, "dns %s%s\n", inet_ntop(AF_INET, cfg.dns, ip, sizeof ip),
		cfg.dnsauto ? " auto" : "");
	for (i = 0; i < cfg.npc; i++)
		for (j = 0; j < cfg.pc[i].np; j++) {
			struct proxy *p = &cfg.pc[i].p[j];

			fputs("proxy", f);
			field(f, cfg.pc[i].name);
			fprintf(f, " %s", ptypes[p->type]);
			field(f, p->addr);
			fprintf(f, " %d", p->port);
			field(f, p->user);
			field(f, p->pass);
			field(f, p->enc);
			fprintf(f, " %d\n", p->ota);
		}
	for (i = 0; i < cfg.npg; i++) {
		fputs("group", f);
		field(f, cfg.pg[i].name);
		fprintf(f, " %d", cfg.pg[i].sel);
		for (j = 0; j < cfg.pg[i].n; j++)
			action(f, cfg.pg[i].opt[j].action, cfg.pg[i].opt[j].name);
		fputc('\n', f);
	}
	for (i = 0; i < cfg.nrg; i++) {
		struct rgroup *g = &cfg.rg[i];

		fprintf(f, "rule %s", rtypes[g->type]);
		action(f, g->action, g->name);
		for (j = 0; j < g->n && g->type != T_DEFAULT; j++)
			if (g->type == T_IPCIDR)
				fprintf(f, " %s/%u", inet_ntop(AF_INET, g->r[j].ip, ip, sizeof ip),
					g->r[j].prefix);
			else
				field(f, g->r[j].s);
		fputc('\n', f);
	}
	for (i = 0; i < cfg.nh; i++) {
		fputs("host", f);
		field(f, cfg.h[i].d);
		fprintf(f, " %s\n", inet_ntop(AF_INET, cfg.h[i].ip, ip, sizeof ip));
	}
	pthread_mutex_unlock(&cfg_lock);
	return fclose(f) ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_com_norvavel_postern_ImportFragment_fileprocinit(JNIEnv *env,
		jobject o)
{
	reset(&stage);
	stage_err = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_norvavel_postern_ImportFragment_fileprocline(JNIEnv *env,
		jobject o, jstring jline)
{
	char *line = jstr(env, jline);
	int r = parse_line(&stage, line);

	free(line);
	stage_err |= r;
	return r;
}

JNIEXPORT jint JNICALL Java_com_norvavel_postern_ImportFragment_fileprocupdate(JNIEnv *env,
		jobject o)
{
	return stage_err ? -1 : apply(&stage);
}

JNIEXPORT jint JNICALL Java_com_norvavel_postern_ImportFragment_fileprocexit(JNIEnv *env,
		jobject o)
{
	reset(&stage);
	return 0;
}
