/* Stand-in for the maker's native library libImageSDK.so: the UFE natives, extraction and image
   loading and conversion on the shared stand-in code. */
#define CLASS ImageSDK
#define IMG 1
#include "com_norlezo_ImageSDK.h"
#include "norlezo.c"
#include "ufm.c"

#define X extractor *x = (extractor *)(intptr_t)h; if (!x) return INVALID;
typedef struct { int p[3], mode, type; key k[1]; } extractor;
static const short codes[] = {301, 302, 311};

static int load(JNIEnv *e, uc *b, long n, int fmt, jbyteArray a, jintArray w, jintArray h) {
	img im = {0};
	int r = decode(b, n, fmt, &im);
	if (!r && (!a || !w || !h || LEN(a) < im.w * im.h)) r = INVALID;
	if (!r) (*e)->SetByteArrayRegion(e, a, 0, im.w * im.h, (jbyte *)im.px), set1(e, w, im.w), set1(e, h, im.h);
	free(b), free(im.px);
	return r;
}

static int load_file(JNIEnv *e, jstring path, int fmt, jbyteArray a, jintArray w, jintArray h) {
	char *p = str(e, path);
	long n = 0;
	uc *b = slurp(p, &n);
	free(p);
	return load(e, b, n, fmt, a, w, h);
}

static int export_raw(JNIEnv *e, jbyteArray raw, int w, int h, int fmt, jbyteArray a, jintArray size) {
	img im = {w, h, w > 0 && h > 0 ? bytes(e, raw, (long)w * h) : NULL};
	int r = im.px ? export(e, &im, fmt, 0, 0, a, size, NULL) : INVALID;
	free(im.px);
	return r;
}

J(UFE_1Create, jlongArray h) {
	extractor *x = calloc(1, sizeof *x);
	x->p[1] = 1024, x->mode = 1007, x->type = 2001;
	int r = put_handle(e, h, x);
	if (r) free(x);
	return r;
}

J(UFE_1Delete, jlong h) { X free(x); return OK; }
J(UFE_1GetMode, jlong h, jintArray mode) { X set1(e, mode, x->mode); return mode ? OK : INVALID; }
J(UFE_1SetMode, jlong h, jint mode) { X if (mode < 1001 || mode > 1007) return -311; x->mode = mode; return OK; }
J(UFE_1GetParameter, jlong h, jint code, jintArray v) { X return param(e, codes, x->p, 3, code, v, 0); }
J(UFE_1SetParameter, jlong h, jint code, jintArray v) { X return param(e, codes, x->p, 3, code, v, 1); }

J(UFE_1Extract, jlong h, jbyteArray image, jint w, jint ht, jint enroll, jbyteArray t, jintArray size, jintArray quality) {
	X img im = {w, ht, w > 0 && ht > 0 ? bytes(e, image, (long)w * ht) : NULL};
	uc *b = malloc(x->p[1] > HEAD ? x->p[1] : HEAD);
	int q, len = im.px ? extract(&im, x->type, x->p[1], b, &q) : 0;
	int r = !im.px ? INVALID : !len ? -302 : enroll && q < 30 ? -301 : put(e, t, b, len, size);
	if (!r) set1(e, quality, q);
	free(b), free(im.px);
	return r;
}

J(UFE_1SetEncryptionKey, jlong h, jbyteArray k) { X return key_set(e, x->k, NULL, k); }

J(UFE_1EncryptTemplate, jlong h, jbyteArray t, jint n, jbyteArray et, jintArray size) { X return crypt_tpl(e, x->k, 0, 1, t, n, et, size, INVALID); }
J(UFE_1DecryptTemplate, jlong h, jbyteArray et, jint n, jbyteArray t, jintArray size) { X return crypt_tpl(e, x->k, 0, 0, et, n, t, size, -1); }
J(UFE_1LoadImageFromBMPFile, jstring path, jbyteArray a, jintArray w, jintArray h) { return load_file(e, path, BMP, a, w, h); }
J(UFE_1LoadImageFromBMPBuffer, jbyteArray b, jint n, jbyteArray a, jintArray w, jintArray h) { return load(e, bytes(e, b, n), n, BMP, a, w, h); }
J(UFE_1GetErrorString, jint code, jbyteArray s) { return err_string(e, E, code, s); }
J(UFE_1SetTemplateType, jlong h, jint type) { X if (type < 2001 || type > 2003) return INVALID; x->type = type; return OK; }
J(UFE_1GetTemplateType, jlong h, jintArray type) { X set1(e, type, x->type); return type ? OK : INVALID; }
J(UFE_1LoadImageFromWSQFile, jstring path, jbyteArray a, jintArray w, jintArray h) { return load_file(e, path, WSQ, a, w, h); }
J(UFE_1LoadImageFromWSQBuffer, jbyteArray b, jint n, jbyteArray a, jintArray w, jintArray h) { return load(e, bytes(e, b, n), n, WSQ, a, w, h); }

J(UFE_1GetImageBufferTo19794_14ImageBuffer, jlong h, jbyteArray raw, jint w, jint ht, jbyteArray a, jintArray size) {
	X return export_raw(e, raw, w, ht, ISO, a, size);
}

J(UFE_1GetImageBufferToBMPImageBuffer, jlong h, jbyteArray raw, jint w, jint ht, jbyteArray a, jintArray size) {
	X return export_raw(e, raw, w, ht, BMP, a, size);
}

J(UFE_1GetImageBufferToJPEGImageBuffer, jlong h, jbyteArray raw, jint w, jint ht, jbyteArray a, jintArray size) {
	X return export_raw(e, raw, w, ht, JPG, a, size);
}

J(UFE_1GetImageBufferToJP2ImageBuffer, jlong h, jbyteArray raw, jint w, jint ht, jbyteArray a, jintArray size) {
	X return export_raw(e, raw, w, ht, JP2, a, size);
}

J(UFE_1GetFeatureNumber, jlong h, jbyteArray t, jint n, jintArray v) {
	X uc *b = bytes(e, t, n);
	int f = features(b, n);
	free(b);
	if (f < 0) return INVALID;
	set1(e, v, f);
	return OK;
}
