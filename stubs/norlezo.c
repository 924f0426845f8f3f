/* Stand-in for the maker's native libraries libBioMiniSDK.so and libImageSDK.so: the code both share,
   #included into each. JPEG is libjpeg's, JPEG 2000 libopenjp2's and the ciphers libcrypto's. WSQ is a
   stand-in (the pixels uncompressed between WSQ's markers) and so are the extractor and matcher (a
   feature for each 16 x 16 block with contrast: its centre and ridge direction). */
#include <dirent.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <jni.h>
#include <jpeglib.h>
#include <openjpeg.h>
#include <openssl/evp.h>
#include <openssl/rand.h>

#define CAT(a, b, c) a##b##c
#define JN(c, n) CAT(Java_com_norlezo_, c, n)
#define LEN(a) (*e)->GetArrayLength(e, a)
#define J(n, ...) JNIEXPORT jint JNICALL JN(CLASS, _##n)(JNIEnv *e, jobject o, ##__VA_ARGS__)

typedef unsigned char uc;
typedef struct { int w, h; uc *px; } img;
typedef struct { const EVP_CIPHER *c; uc k[EVP_MAX_KEY_LENGTH]; } key;

enum { S = 1, M = 2, E = 4 };            /* error prefixes UFS_, UFM_, UFE_ */
enum { BMP, ISO, WSQ, JPG, JP2 };        /* image formats */
#define OK 0
#define NOT_SUPPORTED -111
#define INVALID -112
#define NSLOT 4
#define HEAD 9                           /* template: type 2, quality 1, width 2, height 2, count 2 */
#define BE(p) ((p)[0] << 8 | (p)[1])


static const struct { short code; char prefix; const char *s; } errs[] = {
	{0, 7, "OK"}, {-1, 7, "Error"}, {-101, 7, "No license"}, {-102, 7, "License not match"},
	{-103, 7, "License expired"}, {-111, 7, "Not supported"}, {-112, 7, "Invalid parameters"},
	{-10, S, "Device not respond"}, {-11, S, "Capture timeout"}, {-12, S, "USB timeout"},
	{-120, S, "Unknown template format"}, {-121, S, "Invalid encryption"}, {-201, S, "Already initialized"},
	{-202, S, "Not initialized"}, {-203, S, "Device number exceed"}, {-204, S, "Load scanner library"},
	{-211, S, "Capture running"}, {-212, S, "Capture failed"}, {-221, S, "Fake finger"},
	{-231, S, "Finger on sensor"}, {-241, S, "Timeout"}, {-301, S | E, "Not good image"},
	{-302, S | E, "Extraction failed"}, {-311, E, "Undefined mode"}, {-351, S | E, "Core not detected"},
	{-352, S | E, "Core to left"}, {-353, S | E, "Core to left top"}, {-354, S | E, "Core to top"},
	{-355, S | E, "Core to right top"}, {-356, S | E, "Core to right"}, {-357, S | E, "Core to right bottom"},
	{-358, S | E, "Core to bottom"}, {-359, S | E, "Core to left bottom"}, {-401, S, "Finger too right"},
	{-402, S, "Finger too left"}, {-403, S, "Finger too top"}, {-404, S, "Finger too bottom"},
	{-405, S, "Finger tip"}, {-401, M, "Match timeout"}, {-402, M, "Match aborted"}, {-411, M, "Template type"},
	{-500, S, "ID not found"}, {-501, S, "No match found"}, {-502, S, "Not identical"},
	{-510, S, "Cannot enroll"}, {-511, S, "No data"}, {-520, S, "Not authorized"}};

int put_str(JNIEnv *e, jbyteArray a, const char *s) {
	int n = strlen(s) + 1;
	if (!a || LEN(a) < n) return INVALID;
	(*e)->SetByteArrayRegion(e, a, 0, n, (const jbyte *)s);
	return OK;
}

int err_string(JNIEnv *e, int prefix, jint code, jbyteArray s) {
	for (int i = 0; i < sizeof errs / sizeof *errs; i++)
		if (errs[i].code == code && errs[i].prefix & prefix) return put_str(e, s, errs[i].s);
	return INVALID;
}

char *str(JNIEnv *e, jstring s) {
	if (!s) return NULL;
	const char *c = (*e)->GetStringUTFChars(e, s, NULL);
	char *r = strdup(c);
	(*e)->ReleaseStringUTFChars(e, s, c);
	return r;
}

int put_handle(JNIEnv *e, jlongArray a, void *p) {
	jlong v = (intptr_t)p;
	if (!a || LEN(a) < 1) return INVALID;
	(*e)->SetLongArrayRegion(e, a, 0, 1, &v);
	return OK;
}

void set1(JNIEnv *e, jintArray a, int v) {
	if (a && LEN(a) > 0) (*e)->SetIntArrayRegion(e, a, 0, 1, &v);
}

int get1(JNIEnv *e, jintArray a, int *v) {
	if (!a || LEN(a) < 1) return INVALID;
	(*e)->GetIntArrayRegion(e, a, 0, 1, v);
	return OK;
}

uc *bytes(JNIEnv *e, jbyteArray a, long n) {
	if (!a || n < 0 || LEN(a) < n) return NULL;
	uc *b = malloc(n + 1);
	(*e)->GetByteArrayRegion(e, a, 0, n, (jbyte *)b);
	return b;
}

uc *slurp(const char *path, long *n) {
	FILE *f = path ? fopen(path, "rb") : NULL;
	if (!f) return NULL;
	fseek(f, 0, SEEK_END);
	*n = ftell(f);
	rewind(f);
	uc *b = malloc(*n + 1);
	if (fread(b, 1, *n, f) != *n) free(b), b = NULL;
	fclose(f);
	return b;
}

int put(JNIEnv *e, jbyteArray a, const uc *b, long n, jintArray size) {
	set1(e, size, n);
	if (!a || !size || LEN(a) < n) return INVALID;
	(*e)->SetByteArrayRegion(e, a, 0, n, (const jbyte *)b);
	return OK;
}

int param(JNIEnv *e, const short *codes, int *vals, int n, jint code, jintArray v, int set) {
	for (int i = 0; i < n; i++)
		if (codes[i] == code) {
			if (set) return get1(e, v, vals + i);
			if (!v) return INVALID;
			set1(e, v, vals[i]);
			return OK;
		}
	return NOT_SUPPORTED;
}

static int le(const uc *p, int n) {
	unsigned v = 0;
	while (n--) v = v << 8 | p[n];
	return (int)v;
}

static void wle(uc *p, unsigned v, int n) {
	for (int i = 0; i < n; i++, v >>= 8) p[i] = v;
}

static void wbe(uc *p, unsigned v, int n) {
	while (n--) p[n] = v, v >>= 8;
}

int decode(const uc *b, long n, int fmt, img *o) {
	if (!b) return INVALID;
	if (fmt == WSQ) {
		if (n < 10 || b[0] != 0xFF || b[1] != 0xA0) return INVALID;
		o->w = BE(b + 2), o->h = BE(b + 4);
		if (n != 10L + o->w * o->h || b[n - 2] != 0xFF || b[n - 1] != 0xA1) return INVALID;
		o->px = malloc(o->w * o->h + 1);
		memcpy(o->px, b + 8, o->w * o->h);
		return OK;
	}
	if (n < 54 || b[0] != 'B' || b[1] != 'M' || le(b + 30, 4)) return INVALID;
	int off = le(b + 10, 4), w = le(b + 18, 4), h = abs(le(b + 22, 4)), bpp = le(b + 28, 2);
	const uc *pal = b + 14 + le(b + 14, 4);
	long stride = (w * bpp / 8 + 3) & ~3;
	if ((bpp != 8 && bpp != 24) || w <= 0 || h <= 0 || off < 54 || off + stride * h > n
		|| (bpp == 8 && pal + 1024 > b + off && pal + 4 * le(b + 46, 4) > b + off)) return INVALID;
	o->w = w, o->h = h, o->px = malloc(w * h);
	for (int y = 0; y < h; y++) {
		const uc *r = b + off + (le(b + 22, 4) < 0 ? y : h - 1 - y) * stride;
		for (int x = 0; x < w; x++, r += bpp / 8) {
			const uc *p = bpp == 8 ? pal + 4 * *r : r;
			o->px[y * w + x] = (p[0] + p[1] + p[2]) / 3;
		}
	}
	return OK;
}

static uc *jp2(const img *im, long *n) {
	opj_cparameters_t p;
	opj_set_default_encoder_parameters(&p);
	p.tcp_numlayers = 1, p.tcp_rates[0] = 0, p.cp_disto_alloc = 1;
	opj_image_cmptparm_t c = {.dx = 1, .dy = 1, .w = im->w, .h = im->h, .prec = 8};
	opj_image_t *o = opj_image_create(1, &c, OPJ_CLRSPC_GRAY);
	o->x1 = im->w, o->y1 = im->h;
	for (int i = 0; i < im->w * im->h; i++) o->comps[0].data[i] = im->px[i];
	char path[] = "/tmp/norlezoXXXXXX";
	close(mkstemp(path));
	opj_codec_t *k = opj_create_compress(OPJ_CODEC_JP2);
	opj_stream_t *s = opj_stream_create_default_file_stream(path, OPJ_FALSE);
	int ok = opj_setup_encoder(k, &p, o) && opj_start_compress(k, o, s) && opj_encode(k, s) && opj_end_compress(k, s);
	opj_stream_destroy(s), opj_destroy_codec(k), opj_image_destroy(o);
	uc *b = ok ? slurp(path, n) : NULL;
	unlink(path);
	return b;
}

static uc *encode(const img *im, int fmt, int comp, float rate, long *n) {
	int w = im->w, h = im->h, stride = (w + 3) & ~3;
	uc *b = NULL;
	if (fmt == BMP) {
		b = calloc(*n = 1078 + stride * h, 1);
		b[0] = 'B', b[1] = 'M', wle(b + 2, *n, 4), wle(b + 10, 1078, 4), wle(b + 14, 40, 4);
		wle(b + 18, w, 4), wle(b + 22, h, 4), wle(b + 26, 1, 2), wle(b + 28, 8, 2), wle(b + 34, stride * h, 4);
		wle(b + 38, 19685, 4), wle(b + 42, 19685, 4), wle(b + 46, 256, 4);
		for (int i = 0; i < 256; i++) b[54 + 4 * i] = b[55 + 4 * i] = b[56 + 4 * i] = i;
		for (int y = 0; y < h; y++) memcpy(b + 1078 + (h - 1 - y) * stride, im->px + y * w, w);
	} else if (fmt == WSQ) {
		b = malloc(*n = 10 + w * h);
		b[0] = 0xFF, b[1] = 0xA0, wbe(b + 2, w, 2), wbe(b + 4, h, 2), wbe(b + 6, rate * 100, 2);
		memcpy(b + 8, im->px, w * h);
		b[*n - 2] = 0xFF, b[*n - 1] = 0xA1;
	} else if (fmt == ISO) {
		long dn = w * h;
		uc *d = comp == 2 ? encode(im, WSQ, 0, rate, &dn) : im->px;
		b = calloc(*n = 46 + dn, 1);
		memcpy(b, "FIR\0 10\0", 8), wbe(b + 8, *n, 6), wbe(b + 16, 31, 2), b[18] = 1, b[19] = 1;
		for (int i = 20; i < 28; i += 2) wbe(b + i, 500, 2);
		b[28] = 8, b[29] = comp, wbe(b + 32, 14 + dn, 4), b[37] = b[38] = 1, wbe(b + 41, w, 2), wbe(b + 43, h, 2);
		memcpy(b + 46, d, dn);
		if (d != im->px) free(d);
	} else if (fmt == JPG) {
		struct jpeg_compress_struct c;
		struct jpeg_error_mgr err;
		unsigned long size = 0;
		c.err = jpeg_std_error(&err);
		jpeg_create_compress(&c);
		jpeg_mem_dest(&c, &b, &size);
		c.image_width = w, c.image_height = h, c.input_components = 1, c.in_color_space = JCS_GRAYSCALE;
		jpeg_set_defaults(&c);
		jpeg_set_quality(&c, 90, TRUE);
		jpeg_start_compress(&c, TRUE);
		for (JSAMPROW r = im->px; c.next_scanline < h; r += w) jpeg_write_scanlines(&c, &r, 1);
		jpeg_finish_compress(&c);
		jpeg_destroy_compress(&c);
		*n = size;
	} else
		b = jp2(im, n);
	return b;
}

int export(JNIEnv *e, const img *im, int fmt, int comp, float rate, jbyteArray a, jintArray size, jstring path) {
	long n;
	uc *b = encode(im, fmt, comp, rate, &n);
	int r = INVALID;
	if (path) {
		char *p = str(e, path);
		FILE *f = fopen(p, "wb");
		if (f && b && fwrite(b, 1, n, f) == n) r = OK;
		if (f) fclose(f);
		free(p);
	} else if (b)
		r = put(e, a, b, n, size);
	free(b);
	return r;
}

int extract(const img *im, int type, int max, uc *t, int *quality) {
	int bw = im->w / 16, bh = im->h / 16, n = 0, k = 0, keep = (max - HEAD) / 5;
	uc *f = malloc(5 * bw * bh + 1);
	for (int by = 0; by < bh; by++)
		for (int bx = 0; bx < bw; bx++) {
			double sum = 0, sq = 0, gxx = 0, gxy = 0;
			for (int y = by * 16 + 1; y < by * 16 + 15; y++)
				for (int x = bx * 16 + 1; x < bx * 16 + 15; x++) {
					const uc *p = im->px + y * im->w + x;
					double gx = p[1] - p[-1], gy = p[im->w] - p[-im->w];
					sum += *p, sq += *p * *p, gxx += gx * gx - gy * gy, gxy += 2 * gx * gy;
				}
			if (sq / 196 - (sum / 196) * (sum / 196) < 100) continue;
			double deg = fmod(atan2(gxy, gxx) * 90 / M_PI + 270, 180);
			wbe(f + 5 * n, bx * 16 + 8, 2), wbe(f + 5 * n + 2, by * 16 + 8, 2), f[5 * n++ + 4] = deg;
		}
	for (int i = 0; i < n && keep > 0; i++)
		if ((long)k * n <= (long)i * keep && k < keep) memcpy(t + HEAD + 5 * k++, f + 5 * i, 5);
	free(f);
	*quality = bw && bh ? 100 * n / (bw * bh) : 0;
	if (!k) return 0;
	wbe(t, type, 2), t[2] = *quality, wbe(t + 3, im->w, 2), wbe(t + 5, im->h, 2), wbe(t + 7, k, 2);
	return HEAD + 5 * k;
}

int features(const uc *t, long n) {
	return t && n >= HEAD && n >= HEAD + 5 * BE(t + 7) ? BE(t + 7) : -1;
}

int score(const uc *a, const uc *b) {
	int na = features(a, 1 << 20), nb = features(b, 1 << 20), found = 0;
	for (const uc *p = a + HEAD; p < a + HEAD + 5 * na; p += 5)
		for (const uc *q = b + HEAD; q < b + HEAD + 5 * nb; q += 5) {
			int dd = abs(p[4] - q[4]);
			if (abs(BE(p) - BE(q)) <= 8 && abs(BE(p + 2) - BE(q + 2)) <= 8 && (dd <= 15 || dd >= 165)) {
				found++;
				break;
			}
		}
	return na && nb ? 100 * found / (na > nb ? na : nb) : 0;
}

void rotate(uc *t, double deg) {
	double cx = BE(t + 3) / 2.0, cy = BE(t + 5) / 2.0, c = cos(deg * M_PI / 180), s = sin(deg * M_PI / 180);
	for (uc *p = t + HEAD; p < t + HEAD + 5 * features(t, 1 << 20); p += 5) {
		double dx = BE(p) - cx, dy = BE(p + 2) - cy, x = round(cx + dx * c - dy * s), y = round(cy + dx * s + dy * c);
		wbe(p, x < 0 ? 0 : x, 2), wbe(p + 2, y < 0 ? 0 : y, 2), p[4] = (int)fmod(fmod(p[4] + deg, 180) + 180, 180);
	}
}

int key_set(JNIEnv *e, key *k, jbyteArray type, jbyteArray value) {
	int n = value ? LEN(value) : 0, tn = type ? LEN(type) : 0, r = INVALID;
	char *name = (char *)bytes(e, type, tn);
	uc *v = bytes(e, value, n);
	if (name) name[tn] = 0;
	const EVP_CIPHER *c = name ? EVP_get_cipherbyname(name)
						: n == 16 ? EVP_aes_128_cbc() : n == 24 ? EVP_aes_192_cbc() : n == 32 ? EVP_aes_256_cbc() : NULL;
	if (!c && name) r = NOT_SUPPORTED;
	else if (c && v && n == EVP_CIPHER_key_length(c)) k->c = c, memcpy(k->k, v, n), r = OK;
	free(name), free(v);
	return r;
}

int crypt_tpl(JNIEnv *e, key *ks, int slot, int enc, jbyteArray in, int n, jbyteArray out, jintArray size, int fail) {
	uc *t = bytes(e, in, n), *b = malloc(n + 64), *o = malloc(n + 64);
	int r = INVALID, l1, l2, len = 0;
	if (t && !enc) r = fail, slot = n > 0 ? t[0] : NSLOT;
	if (t && slot < NSLOT) {
		const EVP_CIPHER *c = ks[slot].c ? ks[slot].c : EVP_aes_256_cbc();
		int iv = EVP_CIPHER_iv_length(c);
		EVP_CIPHER_CTX *x = EVP_CIPHER_CTX_new();
		if (enc) {
			o[0] = slot, wbe(b, n, 4), memcpy(b + 4, t, n), RAND_bytes(o + 1, iv);
			if (EVP_EncryptInit_ex(x, c, NULL, ks[slot].k, o + 1) && EVP_EncryptUpdate(x, o + 1 + iv, &l1, b, n + 4)
				&& EVP_EncryptFinal_ex(x, o + 1 + iv + l1, &l2)) len = 1 + iv + l1 + l2, r = OK;
		} else if (n >= 1 + iv && EVP_DecryptInit_ex(x, c, NULL, ks[slot].k, t + 1)
				   && EVP_DecryptUpdate(x, b, &l1, t + 1 + iv, n - 1 - iv) && EVP_DecryptFinal_ex(x, b + l1, &l2)
				   && l1 + l2 >= 4 && ((unsigned)b[0] << 24 | b[1] << 16 | b[2] << 8 | b[3]) == l1 + l2 - 4)
			len = l1 + l2 - 4, memcpy(o, b + 4, len), r = OK;
		EVP_CIPHER_CTX_free(x);
	}
	if (!r) r = put(e, out, o, len, size);
	free(t), free(b), free(o);
	return r;
}
