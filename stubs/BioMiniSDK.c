/* Stand-in for the maker's native library libBioMiniSDK.so: the UFS natives. The scanners are stand-ins
   too: each <serial>.bmp in the folder NORLEZO_SCANNER_DIR is one connected scanner, and its image is
   what lies on the sensor; an image all of one gray means that no finger is on it. */
#define CLASS BioMiniSDK
#define IMG 0
#include "com_norlezo_BioMiniSDK.h"
#include "norlezo.c"
#include "ufm.c"

#define NP 19
#define SC scanner *s; int r_ = find(h, &s); if (r_) return r_;
typedef struct {
	char id[256], path[4096];
	int p[NP], type, slot, autocap;
	volatile int run, stop, started;
	pthread_t th;
	jclass cls;
	jmethodID cb;
	img cap;
	key k[NSLOT];
} scanner;
static const short codes[NP] = {201, 202, 203, 204, 301, 302, 311, 321, 312, 401, 402, 406, 405, 313, 314, 315, 316, 317, 318};
static const int defaults[NP] = {5000, 100, 4, 0, 0, 1024};
static scanner *sc[64];
static int n, inited;
static char *cname;
static jclass scb;
static JavaVM *vm;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;

static int find(jlong h, scanner **s) {
	if (!inited) return -202;
	for (int i = 0; i < n; i++)
		if ((intptr_t)sc[i] == h) return *s = sc[i], OK;
	return INVALID;
}

static int frame(scanner *s, img *o) {
	long len = 0;
	uc *b = slurp(s->path, &len);
	int r = decode(b, len, BMP, o) ? -212 : OK;
	free(b);
	return r;
}

static int finger(const img *im) {
	for (int i = 1; i < im->w * im->h; i++)
		if (im->px[i] != im->px[0]) return 1;
	return 0;
}

static int wait_finger(scanner *s, img *o) {
	for (long t = 0;; t += 100) {
		if (!frame(s, o)) {
			if (finger(o)) return OK;
			free(o->px), *o = (img){0};
		}
		if (t >= s->p[0] || s->stop) return -11;
		usleep(100000);
	}
}

static void keep(scanner *s, img *im) {
	pthread_mutex_lock(&mu);
	free(s->cap.px);
	s->cap = *im;
	pthread_mutex_unlock(&mu);
}

static int snap(scanner *s, img *o) {
	pthread_mutex_lock(&mu);
	*o = s->cap;
	if (o->px) o->px = memcpy(malloc(o->w * o->h), s->cap.px, o->w * o->h);
	pthread_mutex_unlock(&mu);
	return o->px ? OK : -511;
}

static void *run(void *a) {
	scanner *s = a;
	JNIEnv *e;
	(*vm)->AttachCurrentThread(vm, (void **)&e, NULL);
	for (int go = 1; go && !s->stop;) {
		img im = {0};
		int r = s->autocap ? wait_finger(s, &im) : frame(s, &im);
		if (s->stop) {
			if (!r) free(im.px);
			break;
		}
		jbyteArray b = r ? NULL : (*e)->NewByteArray(e, im.w * im.h);
		if (b) (*e)->SetByteArrayRegion(e, b, 0, im.w * im.h, (jbyte *)im.px), keep(s, &im);
		if (s->autocap) s->run = 0;
		go = (*e)->CallStaticIntMethod(e, s->cls, s->cb, r, b, im.w, im.h) && !s->autocap && !(*e)->ExceptionCheck(e);
		(*e)->ExceptionClear(e);
		(*e)->DeleteLocalRef(e, b);
		if (go) usleep(100000);
	}
	s->run = 0;
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

static void stop(scanner *s) {
	s->stop = 1;
	if (s->started) pthread_join(s->th, NULL);
	s->started = s->stop = s->run = 0;
}

static jclass klass(JNIEnv *e, jstring name) {
	char *c = str(e, name);
	if (!c || !*c) free(c), c = cname ? strdup(cname) : NULL;
	if (!c) return NULL;
	for (char *p = c; *p; p++)
		if (*p == '.') *p = '/';
	jclass k = (*e)->FindClass(e, c);
	free(c);
	(*e)->ExceptionClear(e);
	return k ? (*e)->NewGlobalRef(e, k) : NULL;
}

static int start(JNIEnv *e, jlong h, jstring cls, int autocap) {
	SC if (s->run) return -211;
	jclass c = klass(e, cls);
	jmethodID cb = c ? (*e)->GetStaticMethodID(e, c, "captureCallback", "(I[BII)I") : NULL;
	(*e)->ExceptionClear(e);
	if (!cb) return INVALID;
	stop(s);
	if (s->cls) (*e)->DeleteGlobalRef(e, s->cls);
	s->cls = c, s->cb = cb, s->autocap = autocap, s->run = s->started = 1;
	(*e)->GetJavaVM(e, &vm);
	pthread_create(&s->th, NULL, run, s);
	return OK;
}

static void notify(JNIEnv *e, const char *id, int event) {
	jmethodID cb = scb ? (*e)->GetStaticMethodID(e, scb, "scannerCallback", "(Ljava/lang/String;I)V") : NULL;
	if (cb) (*e)->CallStaticVoidMethod(e, scb, cb, (*e)->NewStringUTF(e, id), event);
	(*e)->ExceptionClear(e);
}

static void drop(JNIEnv *e, scanner *s) {
	stop(s);
	if (s->cls) (*e)->DeleteGlobalRef(e, s->cls);
	free(s->cap.px), free(s);
}

static int cmp(const void *a, const void *b) {
	return strcmp(*(char *const *)a, *(char *const *)b);
}

static int scan(JNIEnv *e) {
	const char *d = getenv("NORLEZO_SCANNER_DIR");
	DIR *dp = d ? opendir(d) : NULL;
	struct dirent *de;
	char *ids[64];
	scanner *ns[64] = {0};
	int m = 0;
	while (dp && m < 64 && (de = readdir(dp))) {
		size_t l = strlen(de->d_name);
		if (l > 4 && !strcmp(de->d_name + l - 4, ".bmp")) ids[m++] = strndup(de->d_name, l - 4);
	}
	if (dp) closedir(dp);
	qsort(ids, m, sizeof *ids, cmp);
	for (int i = 0; i < n; i++) {
		int j = 0;
		while (j < m && strcmp(ids[j], sc[i]->id)) j++;
		if (j < m) ns[j] = sc[i];
		else notify(e, sc[i]->id, 0), drop(e, sc[i]);
	}
	for (int j = 0; j < m; j++) {
		if (!ns[j]) {
			scanner *s = ns[j] = calloc(1, sizeof *s);
			strcpy(s->id, ids[j]);
			snprintf(s->path, sizeof s->path, "%s/%s.bmp", d, ids[j]);
			memcpy(s->p, defaults, sizeof s->p);
			s->type = 2001;
			notify(e, s->id, 1);
		}
		free(ids[j]);
	}
	memcpy(sc, ns, sizeof ns);
	n = m;
	return OK;
}

static int handle(JNIEnv *e, int i, jlongArray a) {
	return !inited ? -202 : i < 0 || i >= n ? INVALID : put_handle(e, a, sc[i]);
}

static int out(JNIEnv *e, jlong h, int fmt, int comp, float rate, jbyteArray a, jintArray size, jstring path) {
	SC img im;
	int r = comp != 0 && comp != 2 ? NOT_SUPPORTED : snap(s, &im);
	if (!r) r = export(e, &im, fmt, comp, rate, a, size, path), free(im.px);
	return r;
}

static int unwsq(JNIEnv *e, uc *b, long n, jbyteArray a, jintArray size, jstring path) {
	img im = {0};
	int r = decode(b, n, WSQ, &im);
	if (!r) r = export(e, &im, BMP, 0, 0, a, size, path);
	free(b), free(im.px);
	return r;
}

static int ext(JNIEnv *e, jlong h, int type, jbyteArray t, jintArray size, jintArray feat) {
	SC img im;
	int q, r = type < 2001 || type > 2005 ? -120 : snap(s, &im);
	if (r) return r;
	uc *b = malloc(s->p[5] > HEAD ? s->p[5] : HEAD);
	int len = extract(&im, type, s->p[5], b, &q);
	r = len ? put(e, t, b, len, size) : -302;
	if (!r) set1(e, feat, features(b, len));
	free(b), free(im.px);
	return r;
}

static int tpl_info(JNIEnv *e, jlong h, jbyteArray a, int n, int std, jintArray v) {
	SC uc *t = bytes(e, a, n);
	int f = features(t, n), r = f < 0 ? INVALID : std && BE(t) != std ? -120 : OK;
	if (!r) set1(e, v, std ? t[2] : f);
	free(t);
	return r;
}

static int select_tpl(JNIEnv *e, jlong h, int type, jobjectArray in, jintArray sizes, int count, jobjectArray out, jintArray osizes, int ocount) {
	SC if (!in || !sizes || !out || !osizes || count < 1 || ocount < 0 || ocount > count
		   || LEN(in) < count || LEN(sizes) < count
		   || LEN(out) < ocount || LEN(osizes) < ocount) return INVALID;
	uc *t[count];
	int sz[count], sum[count], r = OK;
	(*e)->GetIntArrayRegion(e, sizes, 0, count, sz);
	for (int i = 0; i < count; i++) {
		jobject a = (*e)->GetObjectArrayElement(e, in, i);
		t[i] = bytes(e, a, sz[i]);
		(*e)->DeleteLocalRef(e, a);
		if (!r) r = features(t[i], sz[i]) < 0 ? INVALID : BE(t[i]) != type ? -120 : OK;
	}
	for (int i = 0; !r && i < count; i++) {
		sum[i] = 0;
		for (int j = 0; j < count; j++) sum[i] += i == j ? 0 : score(t[i], t[j]);
	}
	for (int k = 0; !r && k < ocount; k++) {
		int b = 0;
		for (int i = 1; i < count; i++)
			if (sum[i] > sum[b]) b = i;
		sum[b] = -1;
		jbyteArray a = (*e)->GetObjectArrayElement(e, out, k);
		if (!a || LEN(a) < sz[b]) r = INVALID;
		else (*e)->SetByteArrayRegion(e, a, 0, sz[b], (jbyte *)t[b]), (*e)->SetIntArrayRegion(e, osizes, k, 1, sz + b);
		(*e)->DeleteLocalRef(e, a);
	}
	for (int i = 0; i < count; i++) free(t[i]);
	return r;
}

J(UFS_1Init) { if (inited) return -201; inited = 1; return scan(e); }
J(UFS_1Update) { return inited ? scan(e) : -202; }

J(UFS_1Uninit) {
	if (!inited) return -202;
	for (int i = 0; i < n; i++) drop(e, sc[i]);
	n = inited = 0;
	return OK;
}

J(UFS_1SetClassName, jstring name) { free(cname); cname = str(e, name); return OK; }

J(UFS_1SetScannerCallback, jstring name) {
	jclass c = klass(e, name);
	if (!c) return INVALID;
	if (scb) (*e)->DeleteGlobalRef(e, scb);
	scb = c;
	return OK;
}

J(UFS_1RemoveScannerCallback) { if (scb) (*e)->DeleteGlobalRef(e, scb); scb = NULL; return OK; }
J(UFS_1GetScannerNumber, jintArray v) { if (!inited) return -202; set1(e, v, n); return v ? OK : INVALID; }
J(UFS_1GetScannerHandle, jint i, jlongArray h) { return handle(e, i, h); }

J(UFS_1GetScannerHandleByID, jstring id, jlongArray h) {
	char *c = str(e, id);
	int i = 0;
	while (c && i < n && strcmp(sc[i]->id, c)) i++;
	free(c);
	return handle(e, c ? i : -1, h);
}

J(UFS_1GetScannerIndex, jlong h, jintArray v) {
	SC int i = 0;
	while (sc[i] != s) i++;
	set1(e, v, i);
	return OK;
}

J(UFS_1GetScannerID, jlong h, jbyteArray id) { SC return put_str(e, id, s->id); }

J(UFS_1GetScannerType, jlong h, jintArray v) { SC set1(e, v, 1008); return OK; }
J(UFS_1GetParameter, jlong h, jint code, jintArray v) { SC return param(e, codes, s->p, NP, code, v, 0); }
J(UFS_1SetParameter, jlong h, jint code, jintArray v) { SC return param(e, codes, s->p, NP, code, v, 1); }
J(UFS_1IsSensorOn, jlong h, jintArray v) { SC set1(e, v, !access(s->path, F_OK)); return OK; }

J(UFS_1IsFingerOn, jlong h, jintArray v) {
	SC img im;
	int r = frame(s, &im);
	set1(e, v, !r && finger(&im));
	if (!r) free(im.px);
	return OK;
}

J(UFS_1CaptureSingleImage, jlong h) {
	SC if (s->run) return -211;
	img im;
	int r = wait_finger(s, &im);
	if (!r) keep(s, &im);
	return r;
}

J(UFS_1StartCapturing, jlong h, jstring cls) { return start(e, h, cls, 0); }
J(UFS_1IsCapturing, jlong h, jintArray v) { SC set1(e, v, s->run); return OK; }
J(UFS_1StartAutoCapture, jlong h, jstring cls) { return start(e, h, cls, 1); }
J(UFS_1AbortCapturing, jlong h) { SC stop(s); return OK; }
J(UFS_1Extract, jlong h, jbyteArray t, jintArray size, jintArray feat) { SC return ext(e, h, s->type, t, size, feat); }
J(UFS_1ExtractEx, jlong h, jint type, jbyteArray t, jintArray size, jintArray feat) { return ext(e, h, type, t, size, feat); }

static int set_key(JNIEnv *e, jlong h, int i, jbyteArray type, jbyteArray k) {
	SC int r = i < 0 || i >= NSLOT ? INVALID : key_set(e, s->k + i, type, k);
	if (!r) s->slot = i;
	return r;
}

J(UFS_1SetEncryptionKey, jlong h, jbyteArray k) { return set_key(e, h, 0, NULL, k); }
J(UFS_1SetEncryptionKeyEx, jlong h, jint i, jbyteArray type, jbyteArray k) { return type ? set_key(e, h, i, type, k) : INVALID; }

J(UFS_1EncryptTemplate, jlong h, jbyteArray t, jint n, jbyteArray et, jintArray size) {
	SC return crypt_tpl(e, s->k, s->slot, 1, t, n, et, size, INVALID);
}

J(UFS_1DecryptTemplate, jlong h, jbyteArray et, jint n, jbyteArray t, jintArray size) { SC return crypt_tpl(e, s->k, 0, 0, et, n, t, size, -121); }

J(UFS_1GetCaptureImageBufferInfo, jlong h, jintArray w, jintArray ht, jintArray bpp) {
	SC img im;
	int r = snap(s, &im);
	if (!r) set1(e, w, im.w), set1(e, ht, im.h), set1(e, bpp, 8), free(im.px);
	return r;
}

J(UFS_1GetCaptureImageBuffer, jlong h, jbyteArray b) {
	SC img im;
	int r = snap(s, &im);
	if (!r && (!b || LEN(b) < im.w * im.h)) r = INVALID;
	if (!r) (*e)->SetByteArrayRegion(e, b, 0, im.w * im.h, (jbyte *)im.px);
	free(im.px);
	return r;
}

J(UFS_1ClearCaptureImageBuffer, jlong h) { SC img none = {0}; keep(s, &none); return OK; }
J(UFS_1GetCaptureImageBufferToBMPImageBuffer, jlong h, jbyteArray b, jintArray size) { return out(e, h, BMP, 0, 0, b, size, NULL); }
J(UFS_1GetCaptureImageBufferTo19794_14ImageBuffer__J_3B_3I, jlong h, jbyteArray b, jintArray size) { return out(e, h, ISO, 0, 0, b, size, NULL); }

J(UFS_1GetCaptureImageBufferTo19794_14ImageBuffer__J_3B_3IIF, jlong h, jbyteArray b, jintArray size, jint comp, jfloat ratio) {
	return out(e, h, ISO, comp, ratio, b, size, NULL);
}

J(UFS_1GetCaptureImageBufferToWSQImageBuffer, jlong h, jfloat ratio, jbyteArray b, jintArray size) { return out(e, h, WSQ, 0, ratio, b, size, NULL); }

J(UFS_1GetCaptureImageBufferToWSQImageBufferVar, jlong h, jfloat rate, jbyteArray b, jintArray size, jint mode, jint param) {
	return out(e, h, WSQ, 0, rate, b, size, NULL);
}

J(UFS_1SaveCaptureImageBufferToBMP, jlong h, jstring path) { return out(e, h, BMP, 0, 0, NULL, NULL, path); }
J(UFS_1SaveCaptureImageBufferTo19794_14__JLjava_lang_String_2, jlong h, jstring path) { return out(e, h, ISO, 0, 0, NULL, NULL, path); }

J(UFS_1SaveCaptureImageBufferTo19794_14__JLjava_lang_String_2IF, jlong h, jstring path, jint comp, jfloat ratio) {
	return out(e, h, ISO, comp, ratio, NULL, NULL, path);
}

J(UFS_1SaveCaptureImageBufferToWSQ, jlong h, jfloat ratio, jstring path) { return out(e, h, WSQ, 0, ratio, NULL, NULL, path); }

J(UFS_1SaveCaptureImageBufferToWSQVar, jlong h, jfloat rate, jstring path, jint mode, jint param) {
	return out(e, h, WSQ, 0, rate, NULL, NULL, path);
}

J(UFS_1DecompressWSQBMP, jlong h, jstring wsq, jstring bmp) {
	SC char *p = str(e, wsq);
	long len = 0;
	uc *b = slurp(p, &len);
	free(p);
	return unwsq(e, b, len, NULL, NULL, bmp);
}

J(UFS_1DecompressWSQBMPMem, jlong h, jbyteArray wsq, jint n, jbyteArray bmp, jintArray size) {
	SC return unwsq(e, bytes(e, wsq, n), n, bmp, size, NULL);
}

J(UFS_1GetFPQuality, jlong h, jbyteArray t, jint n, jint std, jintArray q) { return tpl_info(e, h, t, n, std, q); }
J(UFS_1GetFeatureNumber, jlong h, jbyteArray t, jint n, jintArray f) { return tpl_info(e, h, t, n, 0, f); }
J(UFS_1GetErrorString, jint code, jbyteArray s) { return err_string(e, S, code, s); }
J(UFS_1SetTemplateType, jlong h, jint type) { SC if (type < 2001 || type > 2005) return -120; s->type = type; return OK; }
J(UFS_1GetTemplateType, jlong h, jintArray type) { SC set1(e, type, s->type); return OK; }

J(UFS_1SelectTemplate, jlong h, jobjectArray in, jintArray sizes, jint count, jobjectArray out, jintArray osizes, jint ocount) {
	SC return select_tpl(e, h, s->type, in, sizes, count, out, osizes, ocount);
}

J(UFS_1SelectTemplateEx, jlong h, jint type, jobjectArray in, jintArray sizes, jint count, jobjectArray out, jintArray osizes, jint ocount) {
	return select_tpl(e, h, type, in, sizes, count, out, osizes, ocount);
}
