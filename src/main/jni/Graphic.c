/* libGraphic: the native image code behind com.ixvifen.Graphic.
 * Only the methods the app calls are here. Planes are 0-255 values in short[], row-major.
 * One detector state per process: the JNI methods are instance methods, the state is static. */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) JNICALL Java_com_ixvifen_Graphic_##name
#define MAX_REGIONS 10

static long uniqSize[MAX_REGIONS];
static int uniqCount;

static int imgW, imgH, imgStride, imgLen;
static int roiX0, roiY0, roiX1 = 1 << 30, roiY1 = 1 << 30; /* inclusive; ImgSetSize resets it to the whole picture */
static short *pR, *pG, *pB, *pY, *pCb, *pCr;
static unsigned char *mask;
static int *labels, *stack;
static jshortArray javaY, javaCb, javaCr;
static double display[8];

/* ---------- memory manager ---------- */

/* Public and private regions back work buffers that this library keeps itself, so nothing is recorded. */
JNIEXPORT void FN(MemMgrPublicReg)(JNIEnv *env, jobject self, jint nTaskID, jint count, jlongArray sizes) {}

/* The callers pass the number of regions as the first argument; each region holds that many values. */
JNIEXPORT void FN(MemMgrUniqResReg)(JNIEnv *env, jobject self, jint count, jlongArray sizes) {
    jsize len = (*env)->GetArrayLength(env, sizes);
    jlong v[MAX_REGIONS];
    uniqCount = count < len ? count : len;
    if (uniqCount > MAX_REGIONS) uniqCount = MAX_REGIONS;
    (*env)->GetLongArrayRegion(env, sizes, 0, uniqCount, v);
    for (int i = 0; i < uniqCount; i++) uniqSize[i] = (long)v[i];
}

JNIEXPORT jint FN(MemMgrInit)(JNIEnv *env, jobject self) { return uniqCount > 0 ? 0 : -1; }

/* Plane k of the unique regions, as a Java array of the registered size; handle and size come back too. */
JNIEXPORT jshortArray FN(MemMgrAllocate)(JNIEnv *env, jobject self, jint nTaskID, jint k, jintArray handle, jlongArray info) {
    if (k < 0 || k >= uniqCount || uniqSize[k] <= 0) return NULL;
    jint h = k;
    jlong size = uniqSize[k];
    (*env)->SetIntArrayRegion(env, handle, 0, 1, &h);
    (*env)->SetLongArrayRegion(env, info, 0, 1, &size);
    return (*env)->NewShortArray(env, (jsize)size);
}

/* ---------- picture input ---------- */

JNIEXPORT void FN(ImgSetSize)(JNIEnv *env, jobject self, jint w, jint h, jint stride) {
    imgW = w; imgH = h; imgStride = stride; imgLen = stride * h;
    roiX0 = roiY0 = 0; roiX1 = roiY1 = 1 << 30;
    short **planes[] = {&pR, &pG, &pB, &pY, &pCb, &pCr};
    for (int i = 0; i < 6; i++) *planes[i] = realloc(*planes[i], imgLen * sizeof(short));
    mask = realloc(mask, imgLen);
    labels = realloc(labels, imgLen * sizeof(int));
    stack = realloc(stack, imgLen * sizeof(int));
}

/* Region of interest as left, top, right, bottom, inclusive. */
JNIEXPORT void FN(ImgSetRec)(JNIEnv *env, jobject self, jint x0, jint y0, jint x1, jint y1) {
    roiX0 = x0; roiY0 = y0; roiX1 = x1; roiY1 = y1;
}

JNIEXPORT void FN(ImgSetRGB)(JNIEnv *env, jobject self, jshortArray r, jshortArray g, jshortArray b) {
    (*env)->GetShortArrayRegion(env, r, 0, imgLen, pR);
    (*env)->GetShortArrayRegion(env, g, 0, imgLen, pG);
    (*env)->GetShortArrayRegion(env, b, 0, imgLen, pB);
}

/* The YCbCr planes are outputs: RedPointInit converts the RGB picture into them. */
JNIEXPORT void FN(ImgSetYCbCr)(JNIEnv *env, jobject self, jshortArray y, jshortArray cb, jshortArray cr) {
    jshortArray *refs[] = {&javaY, &javaCb, &javaCr};
    jshortArray arrays[] = {y, cb, cr};
    for (int i = 0; i < 3; i++) {
        if (*refs[i]) (*env)->DeleteGlobalRef(env, *refs[i]);
        *refs[i] = (*env)->NewGlobalRef(env, arrays[i]);
    }
}

JNIEXPORT void FN(ImgSetY)(JNIEnv *env, jobject self, jshortArray y) {
    (*env)->GetShortArrayRegion(env, y, 0, imgLen, pY);
}

/* ---------- shared helpers ---------- */

/* The ROI clipped to the current picture. */
static void roi(int *x0, int *y0, int *x1, int *y1) {
    *x0 = roiX0 < 0 ? 0 : roiX0;
    *y0 = roiY0 < 0 ? 0 : roiY0;
    *x1 = roiX1 >= imgW ? imgW - 1 : roiX1;
    *y1 = roiY1 >= imgH ? imgH - 1 : roiY1;
}

/* Labels the 8-connected regions of mask inside the ROI as 1..n (0 elsewhere); returns n. */
static int label_regions(void) {
    int x0, y0, x1, y1, n = 0;
    roi(&x0, &y0, &x1, &y1);
    memset(labels, 0, imgLen * sizeof(int));
    for (int y = y0; y <= y1; y++)
        for (int x = x0; x <= x1; x++) {
            int p = y * imgStride + x, top = 0;
            if (!mask[p] || labels[p]) continue;
            labels[p] = ++n;
            stack[top++] = p;
            while (top > 0) {
                int q = stack[--top], qx = q % imgStride, qy = q / imgStride;
                for (int dy = -1; dy <= 1; dy++)
                    for (int dx = -1; dx <= 1; dx++) {
                        int nx = qx + dx, ny = qy + dy, r = ny * imgStride + nx;
                        if (nx < x0 || nx > x1 || ny < y0 || ny > y1 || !mask[r] || labels[r]) continue;
                        labels[r] = n;
                        stack[top++] = r;
                    }
            }
        }
    return n;
}

/* ---------- red laser dot ---------- */

#define RED_MIN_R 150     /* the dot is bright */
#define RED_MIN_CR 60     /* and strongly red: Cr at least this far above neutral */
#define RED_MIN_AREA 3
#define RED_MAX_AREA_DIV 64 /* a blob larger than 1/64 of the ROI is a red object, not the dot */
#define RED_MIN_COMPACT 0.7 /* area / (2 pi mean squared radius): 1 for a disc, below 0.5 for a glyph or a line */
#define RED_ALONE_SIZES 3   /* no other red blob within this many of its own sizes around the dot */

/* Converts the RGB picture to YCbCr (BT.601, full range) into the work planes and the Java ones. */
JNIEXPORT void FN(RedPointInit)(JNIEnv *env, jobject self) {
    for (int i = 0; i < imgLen; i++) {
        double r = pR[i], g = pG[i], b = pB[i];
        pY[i] = (short)lround(0.299 * r + 0.587 * g + 0.114 * b);
        pCb[i] = (short)lround(128 - 0.168736 * r - 0.331264 * g + 0.5 * b);
        pCr[i] = (short)lround(128 + 0.5 * r - 0.418688 * g - 0.081312 * b);
    }
    if (javaY) (*env)->SetShortArrayRegion(env, javaY, 0, imgLen, pY);
    if (javaCb) (*env)->SetShortArrayRegion(env, javaCb, 0, imgLen, pCb);
    if (javaCr) (*env)->SetShortArrayRegion(env, javaCr, 0, imgLen, pCr);
}

/* Whether no other red blob of dot area lies within RED_ALONE_SIZES of blob i's size around its box. */
static int alone(int i, const int *box, const double *sum, int x0, int y0, int x1, int y1) {
    int w = box[2] - box[0] + 1, h = box[3] - box[1] + 1, m = RED_ALONE_SIZES * (w > h ? w : h);
    for (int y = box[1] - m < y0 ? y0 : box[1] - m; y <= box[3] + m && y <= y1; y++)
        for (int x = box[0] - m < x0 ? x0 : box[0] - m; x <= box[2] + m && x <= x1; x++) {
            int l = labels[y * imgStride + x];
            if (l && l != i && sum[7 * l] >= RED_MIN_AREA) return 0;
        }
    return 1;
}

/* Weighted centroid (weight Cr - 128) of the bright, strongly red blob of a dot's size and shape
 * nearest to centre, or to the seed in point when centre is NULL. A dot is round and stands alone:
 * the labels that a saved photo carries are glyphs beside other glyphs, a period among them, and
 * its lines are long. Returns 0 and the centre in point, or 1 with point untouched when there is no dot. */
static int locate(JNIEnv *env, jdoubleArray point, const double *centre) {
    int x0, y0, x1, y1;
    double seed[2];
    roi(&x0, &y0, &x1, &y1);
    (*env)->GetDoubleArrayRegion(env, point, 0, 2, seed);
    if (!centre) centre = seed;
    memset(mask, 0, imgLen);
    for (int y = y0; y <= y1; y++)
        for (int x = x0; x <= x1; x++) {
            int p = y * imgStride + x;
            mask[p] = pR[p] >= RED_MIN_R && pCr[p] - 128 >= RED_MIN_CR;
        }
    int n = label_regions();
    double *sum = calloc(7 * (n + 1), sizeof(double)); /* area, weight, weight*x, weight*y, x, y, x*x+y*y */
    int *box = malloc(4 * (n + 1) * sizeof(int));      /* left, top, right, bottom */
    for (int i = 1; i <= n; i++) { box[4 * i] = box[4 * i + 1] = 1 << 30; box[4 * i + 2] = box[4 * i + 3] = -1; }
    for (int y = y0; y <= y1; y++)
        for (int x = x0; x <= x1; x++) {
            int p = y * imgStride + x, *b = box + 4 * labels[p];
            if (!labels[p]) continue;
            double *s = sum + 7 * labels[p], w = pCr[p] - 128;
            s[0] += 1; s[1] += w; s[2] += w * x; s[3] += w * y; s[4] += x; s[5] += y; s[6] += (double)x * x + (double)y * y;
            if (x < b[0]) b[0] = x;
            if (y < b[1]) b[1] = y;
            if (x > b[2]) b[2] = x;
            if (y > b[3]) b[3] = y;
        }
    double maxArea = (double)(x1 - x0 + 1) * (y1 - y0 + 1) / RED_MAX_AREA_DIV, best = 0, found[2];
    int err = 1;
    for (int i = 1; i <= n; i++) {
        double *s = sum + 7 * i, cx = s[2] / s[1], cy = s[3] / s[1];
        double mx = s[4] / s[0], my = s[5] / s[0], r2 = s[6] / s[0] - mx * mx - my * my;
        if (s[0] < RED_MIN_AREA || s[0] > maxArea || s[0] < RED_MIN_COMPACT * 2 * M_PI * r2) continue;
        if (!alone(i, box + 4 * i, sum, x0, y0, x1, y1)) continue;
        double distance = hypot(cx - centre[0], cy - centre[1]);
        if (err || distance < best) { best = distance; found[0] = cx; found[1] = cy; err = 0; }
    }
    free(sum);
    free(box);
    if (!err) (*env)->SetDoubleArrayRegion(env, point, 0, 2, found);
    return err;
}

/* The seed of this caller is in another scale than the picture; the laser dot lies near the
 * picture's centre by the meter's build, so the search starts there. */
JNIEXPORT jint FN(RedPointLocate)(JNIEnv *env, jobject self, jint mode, jdoubleArray point) {
    double centre[2] = {imgW / 2.0, imgH / 2.0};
    return locate(env, point, centre);
}

/* The picture is a window around the tap; the dot nearest the seed (the window centre) is taken. */
JNIEXPORT jint FN(RedPointLocateSpecific)(JNIEnv *env, jobject self, jint window, jdoubleArray point) {
    return locate(env, point, NULL);
}

/* ---------- white reference sheet ---------- */

#define SHEET_MAX_SATURATION 64 /* max(R,G,B) - min(R,G,B) of white paper */

/* The sheet finder builds its candidate mask afresh in A4Init, so there is no edge state to reset. */
JNIEXPORT void FN(EdgeInit)(JNIEnv *env, jobject self) {}

/* Marks the sheet candidates: pixels brighter than the Otsu threshold of Y in the ROI, and grey. */
JNIEXPORT void FN(A4Init)(JNIEnv *env, jobject self) {
    int x0, y0, x1, y1, t, best = 0;
    double hist[256] = {0}, total = 0, sumAll = 0, w0 = 0, sum0 = 0, bestVar = -1;
    roi(&x0, &y0, &x1, &y1);
    for (int y = y0; y <= y1; y++)
        for (int x = x0; x <= x1; x++) hist[pY[y * imgStride + x] & 255]++;
    for (t = 0; t < 256; t++) { total += hist[t]; sumAll += t * hist[t]; }
    for (t = 0; t < 256; t++) {
        w0 += hist[t]; sum0 += t * hist[t];
        if (w0 == 0 || w0 == total) continue;
        double m0 = sum0 / w0, m1 = (sumAll - sum0) / (total - w0), var = w0 * (total - w0) * (m0 - m1) * (m0 - m1);
        if (var > bestVar) { bestVar = var; best = t; }
    }
    memset(mask, 0, imgLen);
    for (int y = y0; y <= y1; y++)
        for (int x = x0; x <= x1; x++) {
            int p = y * imgStride + x;
            int hi = pR[p] > pG[p] ? pR[p] : pG[p], lo = pR[p] < pG[p] ? pR[p] : pG[p];
            if (pB[p] > hi) hi = pB[p];
            if (pB[p] < lo) lo = pB[p];
            mask[p] = pY[p] > best && hi - lo <= SHEET_MAX_SATURATION;
        }
}

/* Corners of the largest candidate region: top-left, top-right, bottom-left, bottom-right as the
 * extremes of x+y and x-y. pCorner is left as it is when there is no region. */
JNIEXPORT void FN(A4CornerPoints)(JNIEnv *env, jobject self, jdoubleArray pCorner) {
    int n = label_regions(), largest = 0;
    int *area = calloc(n + 1, sizeof(int));
    for (int p = 0; p < imgLen; p++) area[labels[p]]++;
    for (int i = 1; i <= n; i++) if (!largest || area[i] > area[largest]) largest = i;
    free(area);
    if (!largest) return;
    int tl = -1, tr = -1, bl = -1, br = -1;
    for (int p = 0; p < imgLen; p++) {
        if (labels[p] != largest) continue;
        int x = p % imgStride, y = p / imgStride;
        if (tl < 0 || x + y < tl % imgStride + tl / imgStride) tl = p;
        if (br < 0 || x + y > br % imgStride + br / imgStride) br = p;
        if (tr < 0 || x - y > tr % imgStride - tr / imgStride) tr = p;
        if (bl < 0 || x - y < bl % imgStride - bl / imgStride) bl = p;
    }
    int order[4] = {tl, tr, bl, br};
    double c[8];
    for (int i = 0; i < 4; i++) { c[2 * i] = order[i] % imgStride; c[2 * i + 1] = order[i] / imgStride; }
    (*env)->SetDoubleArrayRegion(env, pCorner, 0, 8, c);
}

/* Reorders four points, values unchanged, to top-left, top-right, bottom-left, bottom-right: going
 * round the centre from the point nearest the top-left gives A, B, D, C of the perimeter A-B-D-C-A. */
JNIEXPORT void FN(RecFSort)(JNIEnv *env, jobject self, jdoubleArray rectF) {
    double p[8], out[8], angle[4], cx = 0, cy = 0;
    int idx[4] = {0, 1, 2, 3}, start = 0;
    (*env)->GetDoubleArrayRegion(env, rectF, 0, 8, p);
    for (int i = 0; i < 4; i++) { cx += p[2 * i] / 4; cy += p[2 * i + 1] / 4; }
    for (int i = 0; i < 4; i++) angle[i] = atan2(p[2 * i + 1] - cy, p[2 * i] - cx);
    for (int i = 1; i < 4; i++)
        for (int j = i; j > 0 && angle[idx[j]] < angle[idx[j - 1]]; j--) { int t = idx[j]; idx[j] = idx[j - 1]; idx[j - 1] = t; }
    for (int i = 1; i < 4; i++)
        if (p[2 * idx[i]] + p[2 * idx[i] + 1] < p[2 * idx[start]] + p[2 * idx[start] + 1]) start = i;
    int slot[4] = {0, 1, 3, 2}; /* clockwise on screen: A, B, D, C */
    for (int i = 0; i < 4; i++) {
        int k = idx[(start + i) % 4];
        out[2 * slot[i]] = p[2 * k];
        out[2 * slot[i] + 1] = p[2 * k + 1];
    }
    (*env)->SetDoubleArrayRegion(env, rectF, 0, 8, out);
}

/* ---------- label layout for DrawLine ---------- */

/* Top-left of a label beside the middle of side a-b, on the side away from (cx, cy), kept inside
 * the w x h canvas. The label box is sized like DrawLine's text, which scales with the canvas width. */
static void side_label(double ax, double ay, double bx, double by, double cx, double cy, int w, int h, double *out) {
    double th = w / 16.0, tw = 2.5 * th, mx = (ax + bx) / 2, my = (ay + by) / 2;
    double nx = ay - by, ny = bx - ax, len = hypot(nx, ny);
    if (len == 0) { nx = mx - cx; ny = my - cy; len = hypot(nx, ny); }
    if (len == 0) { nx = 0; ny = -1; len = 1; }
    nx /= len; ny /= len;
    if (nx * (mx - cx) + ny * (my - cy) < 0) { nx = -nx; ny = -ny; }
    double d = fabs(nx) * tw / 2 + fabs(ny) * th / 2 + th / 4;
    double x = mx + nx * d - tw / 2, y = my + ny * d - th / 2;
    x = x > w - tw ? w - tw : x;
    y = y > h - th ? h - th : y;
    out[0] = x < 0 ? 0 : x;
    out[1] = y < 0 ? 0 : y;
}

static void centre_label(double cx, double cy, int w, int h, double *out) {
    double th = w / 16.0, tw = 2.5 * th, x = cx - tw / 2, y = cy - th / 2;
    x = x > w - tw ? w - tw : x;
    y = y > h - th ? h - th : y;
    out[0] = x < 0 ? 0 : x;
    out[1] = y < 0 ? 0 : y;
}

/* Corners A, B, C, D. */
JNIEXPORT void FN(DisplayRectangleSet)(JNIEnv *env, jobject self, jdoubleArray outRec) {
    (*env)->GetDoubleArrayRegion(env, outRec, 0, 8, display);
}

/* Labels for the inHorizon sides of the perimeter A-B-D-C-A, in that order, then the area label. */
JNIEXPORT void FN(DisplayRectangle)(JNIEnv *env, jobject self, jint w, jint h, jint inHorizon, jdoubleArray inCrossPoint) {
    static const int perimeter[5] = {0, 1, 3, 2, 0};
    double out[10], cx = 0, cy = 0;
    int sides = inHorizon > 4 ? 4 : inHorizon;
    for (int i = 0; i < 4; i++) { cx += display[2 * i] / 4; cy += display[2 * i + 1] / 4; }
    for (int i = 0; i < sides; i++) {
        const double *a = display + 2 * perimeter[i], *b = display + 2 * perimeter[i + 1];
        side_label(a[0], a[1], b[0], b[1], cx, cy, w, h, out + 2 * i);
    }
    centre_label(cx, cy, w, h, out + 2 * sides);
    (*env)->SetDoubleArrayRegion(env, inCrossPoint, 0, 2 * sides + 2, out);
}

/* Corners C, B, D, A. */
JNIEXPORT void FN(Display3DSet)(JNIEnv *env, jobject self, jdoubleArray outRec) {
    (*env)->GetDoubleArrayRegion(env, outRec, 0, 8, display);
}

/* Labels for the edges DC, BD and the vertical AD. */
JNIEXPORT void FN(Display3D)(JNIEnv *env, jobject self, jint w, jint h, jdoubleArray in3DCrossPoint) {
    const double *c = display, *b = display + 2, *d = display + 4, *a = display + 6;
    double out[6], cx = (a[0] + b[0] + c[0] + d[0]) / 4, cy = (a[1] + b[1] + c[1] + d[1]) / 4;
    side_label(d[0], d[1], c[0], c[1], cx, cy, w, h, out);
    side_label(b[0], b[1], d[0], d[1], cx, cy, w, h, out + 2);
    side_label(a[0], a[1], d[0], d[1], cx, cy, w, h, out + 4);
    (*env)->SetDoubleArrayRegion(env, in3DCrossPoint, 0, 6, out);
}
