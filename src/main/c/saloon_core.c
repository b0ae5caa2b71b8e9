/* saloon_core, SaloonCore's native side: HTTP mailbox, node and client; it answers JSON. */
#define _GNU_SOURCE
#include <arpa/inet.h>
#include <dirent.h>
#include <jni.h>
#include <pthread.h>
#include <sodium.h>
#include <sqlite3.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define J(t, n, ...) JNIEXPORT t JNICALL Java_dev_saloon_proto_SaloonCore_##n(JNIEnv *e, jobject self, ##__VA_ARGS__)
#define ERR(m) return (*e)->NewStringUTF(e, "{\"error\":\"" m "\"}")
#define STR(v, s) char v[N]; cs(e, s, v)
#define ID STR(id, requestId); if (!ready) ERR("no client")
#define LINES(b) for (char *sp, *l = strtok_r(b, "\n", &sp); l; l = strtok_r(0, "\n", &sp))
#define RS "{\"request_id\":\"%s\",\"state\":\"%s\"}"
#define SB crypto_box_SEALBYTES
#define N 4096
#define M (1 << 20)

static sqlite3 *db;
static int server, node, ready;
static unsigned char nk[128]; /* the node's signing secret key, sealing public and secret keys */
static char cdir[N], aname[N], rto[N], cpkh[65];
static long agen;
static unsigned char aspk[32], abpk[32], cpk[32], csk[32];
static jobject cust;

static jstring A(JNIEnv *e, const char *f, ...) {
	static char b[M];
	va_list v;
	va_start(v, f);
	vsnprintf(b, M, f, v);
	va_end(v);
	return (*e)->NewStringUTF(e, b);
}

static char *cs(JNIEnv *e, jstring s, char *o) {
	const char *c = (*e)->GetStringUTFChars(e, s, 0);
	snprintf(o, N, "%s", c);
	(*e)->ReleaseStringUTFChars(e, s, c);
	return o;
}

/* A string or number field of a flat JSON object. */
static char *jf(const void *j, const char *k, char *o) {
	char key[64];
	snprintf(key, 64, "\"%s\":", k);
	const char *v = strstr(j, key);
	return v && (sscanf(v += strlen(key), " \"%4095[^\"]", o) == 1 || sscanf(v, " %4095[^,} ]", o) == 1) ? o : 0;
}

static int k32(const char *h, unsigned char *k) {
	return h && strlen(h) == 64 && !sodium_hex2bin(k, 32, h, 64, 0, 0, 0);
}

static void *rf(const char *p, long *n) {
	FILE *f = fopen(p, "rb");
	if (!f) return 0;
	fseek(f, 0, SEEK_END);
	long l = ftell(f);
	char *b = malloc(l + 1);
	rewind(f);
	b[l = fread(b, 1, l, f)] = 0;
	fclose(f);
	if (n) *n = l;
	return b;
}

static void wf(const char *p, const void *d, long n, const char *mode) {
	FILE *f = fopen(p, mode);
	if (f) fwrite(d, 1, n < 0 ? strlen(d) : n, f), fclose(f);
}

static char *pa(const char *id, const char *x) {
	static char p[3 * N];
	snprintf(p, sizeof p, "%s/%s%s", cdir, id, x);
	return p;
}

static int is(const char *id, const char *s) {
	char *b = rf(pa(id, ".s"), 0);
	int r = b && !strcmp(b, s);
	free(b);
	return r;
}

static char *rd(int s, int request) {
	int n = 0, r;
	char *b = calloc(1, M), *h, *c;
	while ((r = read(s, b + n, M - n - 1)) > 0) {
		n += r;
		if ((h = strstr(b, "\r\n\r\n")) && ((c = strcasestr(b, "content-length:")) && c < h ? h + 4 + atoi(c + 15) <= b + n : request)) break;
	}
	return b;
}

/* POSTs body to <url>/<box>, GETs if empty; answers the body of a 200, else null. */
static char *http(const char *url, const char *box, const char *body) {
	char h[64] = "", *b = 0, *p;
	int port = 0, st = 0, s = socket(AF_INET, SOCK_STREAM, 0);
	sscanf(url, "http://%63[^:/]:%d", h, &port);
	struct sockaddr_in a = {.sin_family = AF_INET, .sin_port = htons(port), .sin_addr.s_addr = inet_addr(h)};
	if (!connect(s, (struct sockaddr *)&a, sizeof a)) {
		dprintf(s, "%s /%s HTTP/1.0\r\nContent-Length: %zu\r\n\r\n%s", *body ? "POST" : "GET", box, strlen(body), body);
		b = rd(s, 0);
		if (sscanf(b, "HTTP/%*s %d", &st) && st == 200 && (p = strstr(b, "\r\n\r\n"))) memmove(b, p + 4, strlen(p + 4) + 1);
		else free(b), b = 0;
	}
	close(s);
	return b;
}

static sqlite3_stmt *Q(const char *sql, const char *box) {
	sqlite3_stmt *q;
	sqlite3_prepare_v2(db, sql, -1, &q, 0);
	sqlite3_bind_text(q, 1, box, -1, SQLITE_TRANSIENT);
	return q;
}

static void *serve(void *x) {
	for (int c; (c = accept(server, 0, 0)) >= 0; close(c)) {
		char *b = rd(c, 1), box[256] = "", *body = strstr(b, "\r\n\r\n"), *o = strdup(""), *t;
		sqlite3_stmt *q;
		sscanf(b, "%*s /%255[^ \r\n]", box);
		if (body && !strncmp(b, "POST", 4)) {
			q = Q("INSERT INTO m VALUES(?1, ?2)", box);
			sqlite3_bind_text(q, 2, body + 4, -1, SQLITE_STATIC);
		} else {
			for (q = Q("SELECT body FROM m WHERE box = ?1 ORDER BY rowid", box); sqlite3_step(q) == SQLITE_ROW; free(o), o = t)
				asprintf(&t, "%s%s\n", o, sqlite3_column_text(q, 0));
			sqlite3_finalize(q);
			q = Q("DELETE FROM m WHERE box = ?1", box);
		}
		sqlite3_step(q);
		sqlite3_finalize(q);
		dprintf(c, "HTTP/1.0 200 OK\r\nContent-Length: %zu\r\n\r\n%s", strlen(o), o);
		free(o), free(b);
	}
	return x;
}

/* The custodian's seal or open into o[256]: the length, or -1. */
static int cu(JNIEnv *e, const char *m, const void *in, int n, unsigned char *o) {
	jbyteArray a = (*e)->NewByteArray(e, n), r;
	(*e)->SetByteArrayRegion(e, a, 0, n, in);
	r = (*e)->CallObjectMethod(e, cust, (*e)->GetMethodID(e, (*e)->GetObjectClass(e, cust), m, "([B)[B"), a);
	if ((*e)->ExceptionCheck(e)) return (*e)->ExceptionClear(e), -1;
	if ((n = (*e)->GetArrayLength(e, r)) > 256) return -1;
	(*e)->GetByteArrayRegion(e, r, 0, n, (jbyte *)o);
	return n;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *r) {
	return sodium_init() < 0 ? JNI_ERR : JNI_VERSION_1_6;
}

J(jstring, nativeMailboxStart, jstring path) {
	STR(p, path);
	struct sockaddr_in a = {.sin_family = AF_INET, .sin_port = htons(18080)};
	int one = 1;
	pthread_t t;
	if (sqlite3_open(p, &db) || sqlite3_exec(db, "CREATE TABLE IF NOT EXISTS m(box TEXT, body TEXT)", 0, 0, 0)) ERR("db");
	server = socket(AF_INET, SOCK_STREAM, 0);
	setsockopt(server, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
	if (bind(server, (struct sockaddr *)&a, sizeof a) || listen(server, 16)) ERR("port busy");
	pthread_create(&t, 0, serve, 0);
	return A(e, "{\"mailbox\":\"http://127.0.0.1:18080\"}");
}

J(jstring, nativeNodeInit, jstring dir) {
	STR(d, dir);
	char h1[65], h2[65];
	unsigned char pk[32];
	long n;
	mkdir(d, 0700);
	char *k = rf(strcat(d, "/node.key"), &n);
	if (k && n == 128) memcpy(nk, k, 128);
	else crypto_sign_keypair(pk, nk), crypto_box_keypair(nk + 64, nk + 96), wf(d, nk, 128, "wb");
	free(k);
	node = 1;
	return A(e, "{\"name\":\"node\",\"generation\":1,\"signing_pub\":\"%s\",\"sealing_pub\":\"%s\"}",
	         sodium_bin2hex(h1, 65, nk + 32, 32), sodium_bin2hex(h2, 65, nk + 64, 32));
}

J(jstring, nativeNodePull, jstring u) {
	STR(url, u);
	char *p, *b;
	int served = 0, rejected = 0;
	if (!node) ERR("no node");
	if (!(b = http(url, "node", ""))) ERR("mailbox unreachable");
	LINES(b) {
		size_t n;
		unsigned char c[strlen(l) / 2 + 1], m[sizeof c], pub[32], sec[32], sc[SB + 32];
		char id[N], res[N], slot[N], to[N], ph[N], sh[2 * sizeof sc + 1];
		if (sodium_hex2bin(c, sizeof c, l, strlen(l), 0, &n, 0) || n < SB || crypto_box_seal_open(m, c, n, nk + 64, nk + 96) ||
		    (m[n - SB] = 0) || !jf(m, "request_id", id) || !jf(m, "resource", res) || !jf(m, "slot", slot) ||
		    !jf(m, "reply_to", to) || !k32(jf(m, "client_pub", ph), pub)) {
			rejected++;
			continue;
		}
		randombytes_buf(sec, 32);
		crypto_box_seal(sc, sec, 32, pub);
		n = asprintf(&p, "{\"request_id\":\"%s\",\"resource\":\"%s\",\"slot\":\"%s\",\"generation\":1,\"sealed\":\"%s\"}",
		             id, res, slot, sodium_bin2hex(sh, sizeof sh, sc, sizeof sc));
		unsigned char sm[n + crypto_sign_BYTES];
		char smh[2 * sizeof sm + 1];
		crypto_sign(sm, 0, (unsigned char *)p, n, nk);
		free(p);
		free(http(url, to, sodium_bin2hex(smh, sizeof smh, sm, sizeof sm)));
		served++;
	}
	free(b);
	return A(e, "{\"served\":%d,\"rejected\":%d}", served, rejected);
}

J(jstring, nativeClientInit, jstring dir, jstring anchor, jstring replyTo, jobject custodian) {
	STR(a, anchor);
	char g[N], s1[N], s2[N];
	unsigned char o[256];
	long n;
	ready = 0;
	if (!jf(a, "name", aname) || !jf(a, "generation", g) || !k32(jf(a, "signing_pub", s1), aspk) || !k32(jf(a, "sealing_pub", s2), abpk))
		ERR("anchor malformed");
	agen = atol(g);
	cs(e, replyTo, rto);
	mkdir(cs(e, dir, cdir), 0700);
	if (cust) (*e)->DeleteGlobalRef(e, cust);
	cust = (*e)->NewGlobalRef(e, custodian);
	char *k = rf(pa("key", ""), &n);
	if (k) {
		n = cu(e, "open", k, n, o);
		free(k);
		if (n != 32) ERR("custodian");
		memcpy(csk, o, 32);
		crypto_scalarmult_base(cpk, csk);
	} else {
		crypto_box_keypair(cpk, csk);
		if ((n = cu(e, "seal", csk, 32, o)) < 0) ERR("custodian");
		wf(pa("key", ""), o, n, "wb");
	}
	sodium_bin2hex(cpkh, 65, cpk, 32);
	ready = 1;
	return A(e, "{\"client\":\"ready\",\"anchor\":\"%s\",\"generation\":%ld}", aname, agen);
}

J(jstring, nativeCreateRequest, jstring requestId, jstring resource, jstring slot, jstring services) {
	ID;
	STR(res, resource);
	STR(sl, slot);
	STR(sv, services);
	char *q;
	asprintf(&q, "{\"request_id\":\"%s\",\"resource\":\"%s\",\"slot\":\"%s\",\"services\":%s,\"reply_to\":\"%s\",\"client_pub\":\"%s\"}",
	         id, res, sl, sv, rto, cpkh);
	wf(pa(id, ".q"), q, -1, "wb");
	free(q);
	wf(pa(id, ".s"), "created", -1, "wb");
	return A(e, RS, id, "created");
}

J(jstring, nativeSendRequest, jstring u, jstring requestId) {
	ID;
	STR(url, u);
	long n;
	if (!is(id, "created")) ERR("no created request");
	void *q = rf(pa(id, ".q"), &n);
	unsigned char c[n + SB];
	char h[2 * sizeof c + 1];
	crypto_box_seal(c, q, n, abpk);
	free(q);
	if (!(q = http(url, aname, sodium_bin2hex(h, sizeof h, c, sizeof c)))) ERR("mailbox unreachable");
	free(q);
	wf(pa(id, ".s"), "sent", -1, "wb");
	return A(e, RS, id, "sent");
}

J(jstring, nativePoll, jstring u) {
	STR(url, u);
	char *b, *t;
	int received = 0, rejected = 0, k;
	if (!ready) ERR("no client");
	if (!(b = http(url, rto, ""))) ERR("mailbox unreachable");
	LINES(b) {
		size_t n;
		unsigned long long ml;
		unsigned char sm[strlen(l) / 2 + 1], m[sizeof sm + 1], sc[SB + 32], sec[32], o[256];
		char id[N], g[N], sh[N];
		if (sodium_hex2bin(sm, sizeof sm, l, strlen(l), 0, &n, 0) || crypto_sign_open(m, &ml, sm, n, aspk) || (m[ml] = 0) ||
		    !jf(m, "generation", g) || atol(g) != agen || !jf(m, "request_id", id) || !is(id, "sent") || !jf(m, "sealed", sh) ||
		    sodium_hex2bin(sc, sizeof sc, sh, strlen(sh), 0, &n, 0) || n != sizeof sc ||
		    crypto_box_seal_open(sec, sc, n, cpk, csk) || (k = cu(e, "seal", sec, 32, o)) < 0) {
			rejected++;
			continue;
		}
		wf(pa(id, ".k"), o, k, "wb");
		wf(pa(id, ".s"), "ready", -1, "wb");
		asprintf(&t, ",\"%s\"", l);
		wf(pa("evidence", ""), t, -1, "ab");
		free(t);
		received++;
	}
	free(b);
	return A(e, "{\"received\":%d,\"rejected\":%d}", received, rejected);
}

J(jstring, nativeConsume, jstring requestId) {
	ID;
	char h[65];
	unsigned char o[256];
	long n;
	if (!is(id, "ready")) ERR("request not ready");
	void *k = rf(pa(id, ".k"), &n);
	n = cu(e, "open", k, n, o);
	free(k);
	if (n != 32) ERR("custodian");
	unlink(pa(id, ".k"));
	wf(pa(id, ".s"), "consumed", -1, "wb");
	return A(e, "{\"request_id\":\"%s\",\"secret\":\"%s\"}", id, sodium_bin2hex(h, 65, o, 32));
}

J(jstring, nativeState, jstring requestId) {
	ID;
	char *s = rf(pa(id, ".s"), 0);
	if (!s) ERR("unknown request");
	jstring r = A(e, RS, id, s);
	free(s);
	return r;
}

J(jstring, nativeRawSecretBlob, jstring requestId) {
	ID;
	long n;
	void *k = rf(pa(id, ".k"), &n);
	if (!k) ERR("no secret stored");
	char h[2 * n + 1];
	sodium_bin2hex(h, sizeof h, k, n);
	free(k);
	return A(e, "{\"request_id\":\"%s\",\"blob\":\"%s\"}", id, h);
}

J(jstring, nativeEvidence) {
	if (!ready) ERR("no client");
	char *b = rf(pa("evidence", ""), 0);
	jstring r = A(e, "{\"evidence\":[%s]}", b ? b + 1 : "");
	free(b);
	return r;
}

J(jlong, nativeDestroyClient) {
	long n = 0;
	DIR *d = ready ? opendir(cdir) : 0;
	for (struct dirent *f; d && (f = readdir(d));) n += *f->d_name != '.' && !unlink(pa(f->d_name, ""));
	if (d) closedir(d);
	if (cust) (*e)->DeleteGlobalRef(e, cust);
	cust = 0;
	ready = 0;
	return n;
}
