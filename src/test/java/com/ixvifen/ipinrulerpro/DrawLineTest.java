package com.ixvifen.ipinrulerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.SensorManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Synthetic scenes seen by a 4032x3024 pinhole camera with half fields of view 31/24.2 degrees and a
 * laser 2.9/0.6 cm off the lens, tilted -0.4/1.5 degrees. The phone is held in landscape with its
 * +x side up when upright; the picture's right is the phone's -y, its down the phone's -x, the lens
 * looks along -z. World: x east, y north, z up, camera at the origin.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawLineTest {
    private static final int W = 4032, H = 3024;
    private static final double T1X = 31, T1Y = 24.2, T2X = -0.4, T2Y = 1.5, LX = 2.9, LY = 0.6;
    private DrawLine line;
    private double[] xd, yd, zd; // phone axes in world

    @Before
    public void setUp() {
        GlobalVariable app = (GlobalVariable) RuntimeEnvironment.getApplication();
        app.activity = Robolectric.buildActivity(Activity.class).create().get();
        line = new DrawLine(app, null);
        line.setGlobalVariable(app);
        line.setSize(W, H);
        line.setLx(LX);
        line.setLy(LY);
        line.setTh1x(T1X);
        line.setTh1y(T1Y);
        line.setTh2x(T2X);
        line.setTh2y(T2Y);
    }

    /** Tilts the phone up by g about north, then turns it by q about east; feeds pitch/roll as M3D does. */
    private void pose(double g, double q) {
        double cg = Math.cos(Math.toRadians(g)), sg = Math.sin(Math.toRadians(g));
        double cq = Math.cos(Math.toRadians(q)), sq = Math.sin(Math.toRadians(q));
        xd = new double[] {cg, -sq * sg, cq * sg};
        yd = new double[] {0, cq, sq};
        zd = new double[] {-sg, -sq * cg, cq * cg};
        float[] r = new float[9], values = new float[3];
        for (int i = 0; i < 3; i++) {
            r[i * 3] = (float) xd[i];
            r[i * 3 + 1] = (float) yd[i];
            r[i * 3 + 2] = (float) zd[i];
        }
        SensorManager.getOrientation(r, values);
        line.setAngle(Math.toDegrees(values[1]), -Math.toDegrees(values[2]));
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static double[] at(double[] p, double[] dir, double k) {
        return new double[] {p[0] + k * dir[0], p[1] + k * dir[1], p[2] + k * dir[2]};
    }

    private double[] pixel(double[] p) {
        double z = -dot(zd, p);
        return new double[] {W / 2 - dot(yd, p) / z * (W / 2) / Math.tan(Math.toRadians(T1X)),
                H / 2 - dot(xd, p) / z * (H / 2) / Math.tan(Math.toRadians(T1Y))};
    }

    /** Sets DLine and the laser dot for the laser hitting the plane z = height. */
    private void laser(double height) {
        double tx = Math.tan(Math.toRadians(T2X)), ty = Math.tan(Math.toRadians(T2Y));
        double[] origin = at(at(new double[3], yd, -LX), xd, -LY);
        double[] dir = at(at(at(new double[3], yd, -tx), xd, -ty), zd, -1);
        double k = (height - origin[2]) / dir[2];
        double[] dot = pixel(at(origin, dir, k));
        line.setDLine(k * Math.sqrt(dot(dir, dir)));
        line.setSaveLaser(dot[0], dot[1]);
    }

    /** Sets A (top left), B (top right), C (bottom left), D (bottom right) as picture and screen points. */
    private void corners(double[]... p) {
        double[] a = pixel(p[0]), b = pixel(p[1]), c = pixel(p[2]), d = pixel(p[3]);
        line.setsPointA(a[0], a[1]);
        line.setsPointB(b[0], b[1]);
        line.setsPointC(c[0], c[1]);
        line.setsPointD(d[0], d[1]);
        line.setPointA((float) a[0], (float) a[1]);
        line.setPointB((float) b[0], (float) b[1]);
        line.setPointC((float) c[0], (float) c[1]);
        line.setPointD((float) d[0], (float) d[1]);
    }

    /** Draws on a canvas of the picture's size and checks that every label starts inside it (libGraphic places them). */
    private void draw() {
        line.Draw(new Canvas(Bitmap.createBitmap(W / 4, H / 4, Bitmap.Config.ALPHA_8)) {
            @Override
            public int getWidth() {
                return W;
            }

            @Override
            public int getHeight() {
                return H;
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                assertTrue(text + " at " + x + "," + y, x >= 0 && x < W && y >= 0 && y < H);
            }
        }, false);
    }

    @Test
    public void floorRectangleBoxAndWallComeBackWithTheirSides() {
        // Floor 120 cm below, phone tilted 50 degrees from flat, a little turned; the rectangle
        // 80 x 50 and the box corner sit where the lens axis meets the floor.
        pose(50, 1.5);
        laser(-120);
        double[] centre = at(new double[3], zd, -120 / zd[2]);
        double[] right = {0, -1, 0}, far = {1, 0, 0}, up = {0, 0, 1};
        corners(at(at(centre, right, -40), far, 25), at(at(centre, right, 40), far, 25),
                at(at(centre, right, -40), far, -25), at(at(centre, right, 40), far, -25));
        line.setMode(2);
        draw();
        assertEquals(80, line.getLineAB(), 0.01);
        assertEquals(50, line.getLineBD(), 0.01);
        assertEquals(80, line.getLineDC(), 0.01);
        assertEquals(50, line.getLineCA(), 0.01);
        assertEquals(4000, line.getLineAREA(), 1);

        // Box corner D with C 60 cm to the left, B 40 cm farther away and A 35 cm above D.
        corners(at(centre, up, 35), at(centre, far, 40), at(centre, right, -60), centre);
        line.setMode(1);
        draw();
        assertEquals(60, line.getLineDC(), 0.01);
        assertEquals(40, line.getLineBD(), 0.01);
        assertEquals(35, line.getLineAD(), 0.01);

        // Upright and level, facing a wall 300 cm east: a 200 x 120 rectangle.
        pose(90, 0);
        double[] wall = {300, 0, 0};
        line.setDirectionType(2);
        line.setMode(2);
        double[] e = {0, -1, 0};
        corners(at(at(wall, e, -90), up, 50), at(at(wall, e, 110), up, 50),
                at(at(wall, e, -90), up, -70), at(at(wall, e, 110), up, -70));
        // The wall routine takes DLine as the lens-to-dot distance.
        line.setDLine(Math.sqrt(dot(wall, wall)));
        double[] dot = pixel(wall);
        line.setSaveLaser(dot[0], dot[1]);
        draw();
        assertEquals(200, line.getLineAB(), 0.01);
        assertEquals(120, line.getLineBD(), 0.01);
        assertEquals(24000, line.getLineAREA(), 1);
    }

    @Test
    public void calibrationOnA4RecoversTheFieldOfViewAndRefusesAFlatCorner() {
        // Lying flat 45 cm over an A4 sheet, long side across the picture.
        pose(0, 0);
        laser(-45);
        line.setLuy(0);
        line.setSetWidth(21);
        line.setSetHeight(29.7);
        double[] centre = {0, 0, -45}, right = {0, -1, 0}, down = {-1, 0, 0};
        double[] a = at(at(centre, right, -14.85), down, -10.5), b = at(at(centre, right, 14.85), down, -10.5);
        double[] c = at(at(centre, right, -14.85), down, 10.5), d = at(at(centre, right, 14.85), down, 10.5);
        corners(a, b, c, d);
        assertEquals(0, line.GetCalibrate());
        assertEquals(T1X, line.getTh1xc(), 0.001);
        assertEquals(T1Y, line.getTh1yc(), 0.001);
        assertEquals(T2X, line.getTh2xc(), 0.001);
        assertEquals(T2Y, line.getTh2yc(), 0.001);
        assertEquals(LX, line.getLx(), 1e-9);
        assertEquals(LY, line.getLy(), 1e-9);
        assertEquals(T1X, line.getTh1x(), 0.001);

        // B on the line from A to D: nothing is stored.
        line.setTh1xc(32.67);
        line.setLx(3.0);
        corners(a, at(a, new double[] {d[0] - a[0], d[1] - a[1], 0}, 0.5), c, d);
        assertNotEquals(0, line.GetCalibrate());
        assertEquals(32.67, line.getTh1xc(), 0);
        assertEquals(T2Y, line.getTh2yc(), 0.001);
        assertEquals(3.0, line.getLx(), 0);
    }
}
