/*
 * libdeformationcamera2: native calls of com.zenvetec.livecamera.DeformerDoc and
 * com.zenvetec.deformationcamera.ShareActivity. 0 = success, -1 = failure (size mismatch, short
 * array, malloc failure). Bitmaps are ARGB_8888, opaque; read with Bitmap.getPixels, written
 * with copyPixelsFromBuffer, which also reaches immutable bitmaps.
 *
 * n21ToBitmap(yuv, bitmap, tmpBitmap, changeXY, flip): yuv is an NV21 frame (W*H Y bytes, then
 *   V,U pairs at half resolution, full-range BT.601) of tmpBitmap's size W x H. tmpBitmap gets
 *   it as delivered; bitmap gets it turned 90 degrees clockwise if changeXY (H x W, source
 *   (sx,sy) to (H-1-sy, sx)), then mirrored left-right if flip & 1, top-bottom if flip & 2.
 *   Sensor orientation 90: changeXY, flip 0; 270: changeXY, flip 3; 180: flip 3; front camera:
 *   flip ^ 1.
 * processRect[No]Interpolate(in, out, x_start, y_start, x_fin, y_fin, coor, br_strength,
 *   br_size): out = in except in x_start <= x < x_fin, y_start <= y < y_fin (clipped), covered by
 *   gw = (x_fin-x_start)/br_size+1 by gh = (y_fin-y_start)/br_size+1 nodes br_size pixels apart
 *   from (x_start, y_start); node (i,j) has dx, dy at coor[2*(j*gw+i)], coor[2*(j*gw+i)+1] in
 *   hundredths of a step. A pixel's displacement is bilinear in the four surrounding nodes
 *   (clamped to the grid), times br_size/100 and br_strength/100; out(x,y) = in(x+dx, y+dy),
 *   bilinear or nearest sample, clamped to the bitmap. Fails if coor has fewer than 2*gw*gh
 *   ints or br_size < 1.
 * calcImgFullSize(in, out, coor, x_start, y_start, reso_div, ret_coord): the same (interpolated,
 *   full strength) from a map made reso_div times smaller, coor = {gw, gh, step, 2*gw*gh node
 *   values}: nodes step*reso_div pixels apart from (x_start, y_start), area up to (exclusive)
 *   x_start+(gw-1)*step*reso_div, likewise y. ret_coord = that area clipped: {x0, y0, x1, y1}.
 * effectHandDraw(in, out, reso_div): pencil look, gray: g = luma, b = mean of g over a box of
 *   radius reso_div, v = min(255, g*255/b) (colour dodge of g by the blurred inverted g).
 *   Flat areas turn white, the dark side of an edge dark. in may equal out.
 * ShareActivity.effect(bmp, effect_id), in place: 0 sepia, 1 posterize (4 levels per channel),
 *   2 pencil look with reso_div 2. Unknown id: -1, bitmap untouched.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static jmethodID method(JNIEnv *env, jobject bmp, const char *name, const char *sig)
{
    return (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bmp), name, sig);
}

static void bitmapSize(JNIEnv *env, jobject bmp, int *w, int *h)
{
    *w = (*env)->CallIntMethod(env, bmp, method(env, bmp, "getWidth", "()I"));
    *h = (*env)->CallIntMethod(env, bmp, method(env, bmp, "getHeight", "()I"));
}

/* All pixels of bmp as ARGB ints in a malloc'd array (free it), size in *w, *h; NULL on failure. */
static jint *readPixels(JNIEnv *env, jobject bmp, int *w, int *h)
{
    bitmapSize(env, bmp, w, h);
    int n = *w * *h;
    jintArray arr = (*env)->NewIntArray(env, n);
    if (!arr)
        return NULL;
    (*env)->CallVoidMethod(env, bmp, method(env, bmp, "getPixels", "([IIIIIII)V"), arr, 0, *w, 0, 0, *w, *h);
    jint *px = (*env)->ExceptionCheck(env) ? NULL : malloc((size_t)n * sizeof(jint));
    if (px)
        (*env)->GetIntArrayRegion(env, arr, 0, n, px);
    return px;
}

/* Writes w x h ARGB ints to bmp, which must be w x h: a bitmap created from them gives its bytes
 * (R,G,B,A on a phone, B,G,R,A under Robolectric) to copyPixelsFromBuffer. */
static int writePixels(JNIEnv *env, jobject bmp, const jint *px, int w, int h)
{
    int bw, bh, n = w * h, r = -1;
    bitmapSize(env, bmp, &bw, &bh);
    jintArray arr = bw == w && bh == h ? (*env)->NewIntArray(env, n) : NULL;
    void *b = arr ? malloc((size_t)n * 4) : NULL;
    if (b) {
        (*env)->SetIntArrayRegion(env, arr, 0, n, px);
        jobject cfg = (*env)->CallObjectMethod(env, bmp, method(env, bmp, "getConfig",
                                               "()Landroid/graphics/Bitmap$Config;"));
        jclass c = (*env)->GetObjectClass(env, bmp);
        jobject tmp = (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "createBitmap",
            "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"), arr, w, h, cfg);
        if (tmp) {
            (*env)->CallVoidMethod(env, tmp, method(env, bmp, "copyPixelsToBuffer", "(Ljava/nio/Buffer;)V"),
                                   (*env)->NewDirectByteBuffer(env, b, n * 4));
            (*env)->CallVoidMethod(env, bmp, method(env, bmp, "copyPixelsFromBuffer", "(Ljava/nio/Buffer;)V"),
                                   (*env)->NewDirectByteBuffer(env, b, n * 4));
            (*env)->CallVoidMethod(env, tmp, method(env, bmp, "recycle", "()V"));
            r = (*env)->ExceptionCheck(env) ? -1 : 0;
        }
    }
    free(b);
    return r;
}

static int clampi(int v, int lo, int hi)
{
    return v < lo ? lo : v > hi ? hi : v;
}

static float clampf(float v, float hi)
{
    return v < 0 ? 0 : v > hi ? hi : v;
}

static jint argb(int r, int g, int b)
{
    return (jint)(0xFF000000u | r << 16 | g << 8 | b);
}

static float lerp(float a, float b, float t)
{
    return a + (b - a) * t;
}

/* Bitmap in deformed into out by the grid at coor[off..] (gw x gh nodes, step pixels apart from
 * (xs, ys)) in the area (xs, ys)-(xf, yf); the area clipped goes to ret. */
static int deformBitmap(JNIEnv *env, jobject inb, jobject outb, int xs, int ys, int xf, int yf,
                        jintArray coor, int off, int gw, int gh, int step, int strength,
                        int interp, jint *ret)
{
    if (step < 1 || (*env)->GetArrayLength(env, coor) < off + 2 * gw * gh)
        return -1;
    int w, h, r = -1;
    jint *in = readPixels(env, inb, &w, &h);
    jint *out = malloc((size_t)w * h * sizeof(jint));
    if (in && out) {
        jint a[4] = { xs < 0 ? 0 : xs, ys < 0 ? 0 : ys, xf > w ? w : xf, yf > h ? h : yf };
        jint *c = (*env)->GetIntArrayElements(env, coor, NULL);
        memcpy(out, in, (size_t)w * h * sizeof(jint));
        for (int y = a[1]; y < a[3]; y++) {
            float fy = (float)(y - ys) / step;
            int j = (int)fy;
            const jint *n0 = c + off + 2 * gw * clampi(j, 0, gh - 1), *n1 = c + off + 2 * gw * clampi(j + 1, 0, gh - 1);
            for (int x = a[0]; x < a[2]; x++) {
                float fx = (float)(x - xs) / step, d[2];
                int i = (int)fx, i0 = 2 * clampi(i, 0, gw - 1), i1 = 2 * clampi(i + 1, 0, gw - 1);
                for (int k = 0; k < 2; k++)
                    d[k] = lerp(lerp(n0[i0 + k], n0[i1 + k], fx - i), lerp(n1[i0 + k], n1[i1 + k], fx - i),
                                fy - j) * step * strength / 10000;
                float sx = clampf(x + d[0], w - 1), sy = clampf(y + d[1], h - 1);
                if (!interp) {
                    out[y * w + x] = in[(int)(sy + 0.5f) * w + (int)(sx + 0.5f)];
                    continue;
                }
                int x0 = (int)sx, x1 = x0 + (x0 < w - 1), y0 = (int)sy;
                const jint *p0 = in + y0 * w, *p1 = p0 + (y0 < h - 1) * w;
                unsigned v = 0;
                for (int s = 0; s < 32; s += 8)
                    v |= (unsigned)(lerp(lerp(p0[x0] >> s & 255, p0[x1] >> s & 255, sx - x0),
                                         lerp(p1[x0] >> s & 255, p1[x1] >> s & 255, sx - x0), sy - y0) + 0.5f) << s;
                out[y * w + x] = (jint)v;
            }
        }
        (*env)->ReleaseIntArrayElements(env, coor, c, JNI_ABORT);
        r = writePixels(env, outb, out, w, h);
        if (ret)
            memcpy(ret, a, sizeof a);
    }
    free(in);
    free(out);
    return r;
}

static int processRect(JNIEnv *env, jobject in, jobject out, jint xs, jint ys, jint xf, jint yf,
                       jintArray coor, jint strength, jint size, int interp)
{
    if (size < 1)
        return -1;
    return deformBitmap(env, in, out, xs, ys, xf, yf, coor, 0, (xf - xs) / size + 1,
                        (yf - ys) / size + 1, size, strength, interp, NULL);
}

JNIEXPORT jint JNICALL Java_com_zenvetec_livecamera_DeformerDoc_processRectInterpolate(
    JNIEnv *env, jclass cls, jobject in, jobject out, jint xs, jint ys, jint xf, jint yf,
    jintArray coor, jint strength, jint size)
{
    return processRect(env, in, out, xs, ys, xf, yf, coor, strength, size, 1);
}

JNIEXPORT jint JNICALL Java_com_zenvetec_livecamera_DeformerDoc_processRectNoInterpolate(
    JNIEnv *env, jclass cls, jobject in, jobject out, jint xs, jint ys, jint xf, jint yf,
    jintArray coor, jint strength, jint size)
{
    return processRect(env, in, out, xs, ys, xf, yf, coor, strength, size, 0);
}

JNIEXPORT jint JNICALL Java_com_zenvetec_livecamera_DeformerDoc_calcImgFullSize(
    JNIEnv *env, jclass cls, jobject in, jobject out, jintArray coor, jint xs, jint ys,
    jint reso_div, jintArray ret_coord)
{
    jint g[3], area[4];
    if ((*env)->GetArrayLength(env, coor) < 3)
        return -1;
    (*env)->GetIntArrayRegion(env, coor, 0, 3, g);
    int step = g[2] * reso_div;
    int r = deformBitmap(env, in, out, xs, ys, xs + (g[0] - 1) * step, ys + (g[1] - 1) * step,
                         coor, 3, g[0], g[1], step, 100, 1, area);
    if (r == 0)
        (*env)->SetIntArrayRegion(env, ret_coord, 0, 4, area);
    return r;
}

/* Pencil look of px (w x h) in place; box radius rad. */
static int pencil(jint *px, int w, int h, int rad)
{
    unsigned char *g = malloc((size_t)w * h);
    if (!g)
        return -1;
    for (int i = 0; i < w * h; i++)
        g[i] = (77 * (px[i] >> 16 & 255) + 150 * (px[i] >> 8 & 255) + 29 * (px[i] & 255)) >> 8;
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            int s = 0, cnt = 0;
            for (int k = clampi(y - rad, 0, h - 1); k <= clampi(y + rad, 0, h - 1); k++)
                for (int l = clampi(x - rad, 0, w - 1); l <= clampi(x + rad, 0, w - 1); l++, cnt++)
                    s += g[k * w + l];
            int v = s ? g[y * w + x] * 255 * cnt / s : 255;
            v = v > 255 ? 255 : v;
            px[y * w + x] = argb(v, v, v);
        }
    free(g);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zenvetec_livecamera_DeformerDoc_effectHandDraw(
    JNIEnv *env, jclass cls, jobject inb, jobject outb, jint reso_div)
{
    int w, h;
    jint *px = readPixels(env, inb, &w, &h);
    int r = px ? pencil(px, w, h, reso_div) : -1;
    if (r == 0)
        r = writePixels(env, outb, px, w, h);
    free(px);
    return r;
}

JNIEXPORT jint JNICALL Java_com_zenvetec_livecamera_DeformerDoc_n21ToBitmap(
    JNIEnv *env, jclass cls, jbyteArray yuv, jobject bitmap, jobject tmp, jboolean changeXY,
    jint flip)
{
    int w, h;
    bitmapSize(env, tmp, &w, &h);
    int n = w * h, dw = changeXY ? h : w, dh = changeXY ? w : h;
    if ((*env)->GetArrayLength(env, yuv) < n * 3 / 2)
        return -1;
    jint *px = malloc((size_t)n * sizeof(jint)), *rot = malloc((size_t)n * sizeof(jint));
    int r = -1;
    if (px && rot) {
        unsigned char *f = (unsigned char *)(*env)->GetByteArrayElements(env, yuv, NULL);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                const unsigned char *c = f + n + (y >> 1) * w + (x & ~1);
                int Y = f[y * w + x], v = c[0] - 128, u = c[1] - 128;
                int R = clampi(Y + ((91881 * v) >> 16), 0, 255);
                int G = clampi(Y - ((22554 * u + 46802 * v) >> 16), 0, 255);
                int B = clampi(Y + ((116130 * u) >> 16), 0, 255);
                px[y * w + x] = argb(R, G, B);
                int dx = changeXY ? h - 1 - y : x, dy = changeXY ? x : y;
                if (flip & 1)
                    dx = dw - 1 - dx;
                if (flip & 2)
                    dy = dh - 1 - dy;
                rot[dy * dw + dx] = px[y * w + x];
            }
        (*env)->ReleaseByteArrayElements(env, yuv, (jbyte *)f, JNI_ABORT);
        r = writePixels(env, tmp, px, w, h);
        if (r == 0)
            r = writePixels(env, bitmap, rot, dw, dh);
    }
    free(px);
    free(rot);
    return r;
}

JNIEXPORT jint JNICALL Java_com_zenvetec_deformationcamera_ShareActivity_effect(
    JNIEnv *env, jobject self, jobject bmp, jint id)
{
    if (id < 0 || id > 2)
        return -1;
    int w, h, r = 0;
    jint *px = readPixels(env, bmp, &w, &h);
    if (!px)
        return -1;
    if (id == 2)
        r = pencil(px, w, h, 2);
    else
        for (int i = 0; i < w * h; i++) {
            int R = (px[i] >> 16) & 255, G = (px[i] >> 8) & 255, B = px[i] & 255;
            if (id == 0)
                px[i] = argb(clampi((393 * R + 769 * G + 189 * B) / 1000, 0, 255),
                             clampi((349 * R + 686 * G + 168 * B) / 1000, 0, 255),
                             (272 * R + 534 * G + 131 * B) / 1000);
            else
                px[i] = argb(R / 64 * 85, G / 64 * 85, B / 64 * 85);
        }
    if (r == 0)
        r = writePixels(env, bmp, px, w, h);
    free(px);
    return r;
}
