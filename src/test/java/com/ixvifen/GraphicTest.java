package com.ixvifen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Random;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Under Robolectric like the screens, so that libGraphic loads into the one sandbox class loader.
@RunWith(RobolectricTestRunner.class)
public class GraphicTest {

    private final Graphic graphic = new Graphic();
    private short[] pR, pG, pB, pY, pCb, pCr;

    /** The buffer set-up of M3D.initData. */
    private void initData() {
        long[] publicSizes = {26666664, 26666664, 0, 0, 0, 0, 0, 0, 0, 0};
        long[] privateSizes = {40000000, 40000000, 40000000, 40000000, 40000000, 18720000, 40000000, 18720000, 0, 0};
        long[] uniqSizes = {480000, 480000, 480000, 480000, 480000, 480000, 0, 0, 0, 0};
        graphic.MemMgrPublicReg(0, 2, publicSizes);
        graphic.MemMgrPublicReg(1, 8, privateSizes);
        graphic.MemMgrUniqResReg(6, uniqSizes);
        graphic.MemMgrInit();
        int[] intTmpN = {999};
        long[] longTmpN = {999};
        pR = graphic.MemMgrAllocate(10, 0, intTmpN, longTmpN);
        pG = graphic.MemMgrAllocate(10, 1, intTmpN, longTmpN);
        pB = graphic.MemMgrAllocate(10, 2, intTmpN, longTmpN);
        pY = graphic.MemMgrAllocate(10, 3, intTmpN, longTmpN);
        pCb = graphic.MemMgrAllocate(10, 4, intTmpN, longTmpN);
        pCr = graphic.MemMgrAllocate(10, 5, intTmpN, longTmpN);
    }

    /** A grey, slightly noisy picture with a bright white patch, which is neither red nor a dot. */
    private void background(int w, int h) {
        Random random = new Random(1);
        for (int i = 0; i < w * h; i++) {
            short v = (short) (90 + random.nextInt(30));
            pR[i] = v;
            pG[i] = v;
            pB[i] = v;
        }
        for (int y = 50; y < 80; y++) {
            for (int x = 50; x < 80; x++) {
                pR[y * w + x] = pG[y * w + x] = pB[y * w + x] = 250;
            }
        }
    }

    /** A red laser dot of radius 3 whose centre is (cx + 0.5, cy + 0.5). */
    private void dot(int w, int cx, int cy) {
        for (int y = cy - 3; y <= cy + 4; y++) {
            for (int x = cx - 3; x <= cx + 4; x++) {
                if (Math.hypot(x - cx - 0.5, y - cy - 0.5) <= 3.6) {
                    pR[y * w + x] = 255;
                    pG[y * w + x] = 40;
                    pB[y * w + x] = 50;
                }
            }
        }
    }

    private int locate(int w, int h, int roiRight, int roiBottom, double[] point, boolean specific) {
        graphic.ImgSetSize(w, h, w);
        graphic.ImgSetRec(0, 0, roiRight, roiBottom);
        graphic.ImgSetRGB(pR, pG, pB);
        graphic.ImgSetYCbCr(pY, pCb, pCr);
        graphic.RedPointInit();
        return specific ? graphic.RedPointLocateSpecific(w, point) : graphic.RedPointLocate(2, point);
    }

    @Test
    public void redDotIsFoundInTheScaledPhotoAndInTheTapWindow() {
        initData();
        assertEquals(480000, pR.length);

        // M3D.8: the photo scaled to 800x600, seeded with the full-resolution centre.
        background(800, 600);
        dot(800, 523, 217);
        double[] target = {2016, 1512};
        assertEquals(0, locate(800, 600, 790, 590, target, false));
        assertArrayEquals(new double[] {523.5, 217.5}, target, 0.01);

        // M3D.9: a 384x384 window with two dots; the one nearer the window centre is taken.
        background(384, 384);
        dot(384, 40, 300);
        dot(384, 200, 170);
        double[] ivRedPoint = {192, 192};
        assertEquals(0, locate(384, 384, 383, 383, ivRedPoint, true));
        assertArrayEquals(new double[] {200.5, 170.5}, ivRedPoint, 0.01);

        // No dot: an error, and the seed is left for the caller to use.
        background(800, 600);
        double[] none = {2016, 1512};
        assertNotEquals(0, locate(800, 600, 790, 590, none, false));
        assertArrayEquals(new double[] {2016, 1512}, none, 0);
    }

    @Test
    public void sheetCornersComeBackInOrder() {
        initData();
        int w = 400, h = 300;
        // A white quadrilateral TL(80,60) TR(330,40) BL(60,250) BR(340,270) on a dark background.
        double[][] quad = {{80, 60}, {330, 40}, {60, 250}, {340, 270}};
        java.awt.Polygon polygon = new java.awt.Polygon(
                new int[] {80, 330, 340, 60}, new int[] {60, 40, 270, 250}, 4);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = y * w + x;
                short v = (short) (polygon.contains(x + 0.5, y + 0.5) ? 235 : 40 + (x + y) % 25);
                pR[p] = v;
                pG[p] = v;
                pB[p] = (short) (v - 10);
                pY[p] = pG[p];
            }
        }
        graphic.EdgeInit();
        graphic.ImgSetSize(w, h, w);
        graphic.ImgSetRGB(pR, pG, pB);
        graphic.ImgSetY(pY);
        graphic.A4Init();
        double[] dPoint = {10, 10, 10, 10, 10, 10, 10, 10};
        graphic.A4CornerPoints(dPoint);
        for (int i = 0; i < 4; i++) {
            assertEquals(quad[i][0], dPoint[2 * i], 2);
            assertEquals(quad[i][1], dPoint[2 * i + 1], 2);
        }
    }

    @Test
    public void recFSortOrdersShuffledCornersWithoutChangingThem() {
        // Full-resolution corners D, A, C, B of a tilted quadrilateral.
        double[] ds = {3001, 2203, 1000, 800, 950, 2301, 2900, 610};
        graphic.RecFSort(ds);
        assertArrayEquals(new double[] {1000, 800, 2900, 610, 950, 2301, 3001, 2203}, ds, 0);
    }
}
