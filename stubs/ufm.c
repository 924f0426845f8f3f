/* Stand-in for the maker's native libraries: the UFM matcher natives, included into both libraries after
   norlezo.c, with CLASS naming the Java class and IMG set for ImageSDK's forms of Identify, IdentifyNext
   and RotateTemplate. Two templates match when their score reaches 10 x security level + 5. */

#define BAR(m) (10 * (m)->p[1] + 5)
#define MT matcher *m = (matcher *)(intptr_t)h; if (!m) return INVALID;

typedef struct { int p[3], type, next; volatile int abort; uc *probe; } matcher;
static const short mcodes[] = {301, 302, 311};

static int tpl(JNIEnv *e, matcher *m, jbyteArray a, int n, uc **t) {
	*t = bytes(e, a, n);
	if (features(*t, n) < 0) return INVALID;
	return BE(*t) == m->type ? OK : -411;
}

static int match(JNIEnv *e, matcher *m, const uc *probe, jbyteArray a, int n, int *sc) {
	uc *t;
	int r = tpl(e, m, a, n, &t);
	if (!r) *sc = score(probe, t);
	free(t);
	return r;
}

static int verify(JNIEnv *e, matcher *m, jbyteArray a, jint na, jbyteArray b, jint nb, int *sc) {
	uc *t;
	int r = tpl(e, m, a, na, &t);
	if (!r) r = match(e, m, t, b, nb, sc);
	free(t);
	return r;
}

J(UFM_1Create, jlongArray h) {
	matcher *m = calloc(1, sizeof *m);
	m->p[0] = 1, m->p[1] = 4, m->type = 2001;
	int r = put_handle(e, h, m);
	if (r) free(m);
	return r;
}

J(UFM_1Delete, jlong h) { MT free(m->probe), free(m); return OK; }
J(UFM_1GetParameter, jlong h, jint code, jintArray v) { MT return param(e, mcodes, m->p, 3, code, v, 0); }

J(UFM_1SetParameter, jlong h, jint code, jintArray v) {
	MT int old = m->p[1], r = param(e, mcodes, m->p, 3, code, v, 1);
	if (!r && (m->p[1] < 1 || m->p[1] > 7)) m->p[1] = old, r = INVALID;
	return r;
}

J(UFM_1SetTemplateType, jlong h, jint type) { MT if (type < 2001 || type > (IMG ? 2003 : 2005)) return -411; m->type = type; return OK; }
J(UFM_1GetTemplateType, jlong h, jintArray type) { MT set1(e, type, m->type); return type ? OK : INVALID; }
J(UFM_1GetErrorString, jint code, jbyteArray s) { return err_string(e, M, code, s); }

J(UFM_1Verify, jlong h, jbyteArray a, jint na, jbyteArray b, jint nb, jintArray res) {
	MT int sc, r = verify(e, m, a, na, b, nb, &sc);
	if (!r) set1(e, res, sc >= BAR(m));
	return r;
}

static long ms(void) {
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

/* BioMiniSDK: lim is a timeout in ms and out[0] the first match. ImageSDK: lim is maxCount and out the scores. */
static int identify(JNIEnv *e, jlong h, jbyteArray p, jint np, jobjectArray ts, jintArray sizes, jint count, jint lim, jintArray out) {
	MT uc *t;
	int r = tpl(e, m, p, np, &t), found = 0, sc, i, *s = calloc(count > 0 ? count : 1, sizeof *s);
	long end = ms() + lim;
	m->abort = 0;
	if (!r && (!ts || !sizes || !out || count < 0 || LEN(ts) < count
			   || LEN(sizes) < count || LEN(out) < (IMG ? count : 1))) r = INVALID;
	if (!r) (*e)->GetIntArrayRegion(e, sizes, 0, count, s);
	for (i = 0; !r && i < count && (IMG ? lim <= 0 || found < lim : !found); i++) {
		jobject a = (*e)->GetObjectArrayElement(e, ts, i);
		if (m->abort) r = -402;
		else if (!IMG && lim > 0 && ms() > end) r = -401;
		else if (!(r = match(e, m, t, a, s[i], &sc))) s[i] = sc, found += sc >= BAR(m);
		(*e)->DeleteLocalRef(e, a);
	}
	if (!r && IMG) memset(s + i, 0, (count - i) * sizeof *s), (*e)->SetIntArrayRegion(e, out, 0, count, s);
	if (!r && !IMG) set1(e, out, found ? i - 1 : -1);
	free(t), free(s);
	return r;
}

#if !IMG
J(UFM_1CreateEx, jlongArray h, jstring path) {
	char *p = str(e, path);
	int r = p && !access(p, F_OK) ? -102 : -101;
	free(p);
	return r;
}

J(UFM_1VerifyEx, jlong h, jbyteArray a, jint na, jbyteArray b, jint nb, jfloatArray level, jintArray res) {
	MT int sc, r = verify(e, m, a, na, b, nb, &sc);
	jfloat f = sc;
	if (!r && level && LEN(level) > 0) (*e)->SetFloatArrayRegion(e, level, 0, 1, &f);
	if (!r) set1(e, res, sc >= BAR(m));
	return r;
}
#endif

J(UFM_1Identify, jlong h, jbyteArray p, jint np, jobjectArray ts, jintArray sizes, jint count, jint lim, jintArray out) {
	return identify(e, h, p, np, ts, sizes, count, lim, out);
}

J(UFM_1IdentifyMT, jlong h, jbyteArray p, jint np, jobjectArray ts, jintArray sizes, jint count, jint lim, jintArray out) {
	return identify(e, h, p, np, ts, sizes, count, lim, out);
}

J(UFM_1AbortIdentify, jlong h) { MT m->abort = 1; return OK; }

J(UFM_1IdentifyInit, jlong h, jbyteArray p, jint np) {
	MT uc *t;
	int r = tpl(e, m, p, np, &t);
	if (r) return free(t), r;
	free(m->probe);
	m->probe = t, m->next = 0;
	return OK;
}

J(UFM_1IdentifyNext, jlong h, jbyteArray t, jint n, jintArray out) {
	MT int sc, r = m->probe ? match(e, m, m->probe, t, n, &sc) : INVALID;
	if (r) return r;
	set1(e, out, IMG ? sc : sc >= BAR(m) ? m->next : -1);
	m->next++;
	return out ? OK : INVALID;
}

/* BioMiniSDK: arg is the template's size and the turn 180 degrees. ImageSDK: arg is the angle. */
J(UFM_1RotateTemplate, jlong h, jbyteArray a, jint arg) {
	MT int n = IMG ? (a ? LEN(a) : 0) : arg;
	uc *t = bytes(e, a, n);
	int r = features(t, n) < 0 ? INVALID : OK;
	if (!r) rotate(t, IMG ? arg : 180), (*e)->SetByteArrayRegion(e, a, 0, n, (jbyte *)t);
	free(t);
	return r;
}
