package com.ixvifen.calculate;

/**
 * Measuring maths of the 3-D screen. Model: a pinhole camera with the principal point at the
 * picture centre (cx, cy) and half fields of view th1x/th1y, so the focal lengths in pixels are
 * cx/tan(th1x) and cy/tan(th1y); its axes are x to the picture's right, y down the picture and z
 * along the lens axis, and it is rotated by the sensors' pitch and roll (roll as the screen feeds
 * it, negated: 0/0 lies flat looking down, roll 90 stands upright looking level), which makes
 * "up" (sin pitch, -cos pitch sin roll, -cos pitch cos roll) in camera axes. The laser starts in
 * the lens plane at (Lx, Ly, 0) cm and runs along (tan th2x, tan th2y, 1); the point DLine cm
 * along it is the laser dot, and the horizontal plane through that dot (floor or ceiling) is the
 * plane the corner rays are cut with. The wall routine instead takes the plane square to the lens
 * axis, with DLine as the distance from the lens to the laser dot seen in the picture.
 * Calibration is a flat shot (plane square to the axis) of a sheet of known size: its sides in
 * pixels give the focal lengths, the laser dot gives th2x/th2y with the laser offset taken as the
 * preset Lx 2.9 cm, Ly 0.6 cm less the camera offset Luy (one shot cannot tell offset from angle).
 * The pinhole does not change with distance or tilt, so adjusting keeps the calibrated values.
 * Lengths are in cm, areas in cm², angles in degrees.
 */
public class Calculate {
    private double th1x, th1y, th2x, th2y, Pitch, Roll, th2yc, Lx, Ly, D, cx, cy;
    private double[] Corner = new double[8]; //角点,按各函数传入的顺序
    private double LaserX, LaserY; //图中雷射点
    private double Luy, SetWidth, SetHeight;
    private int Type_Cam;

    public Calculate() {
    }

    // Only direction 0 (3D mode) and no per-device data exist, so these choose nothing.
    public void iPinD3dV2SetDir(int dir) {
    }

    public void iPinLenAreaV2SetDir(int dir) {
    }

    public void iPinCalibrateV2SetDir(int dir) {
    }

    public void iPinAdjustV2SetDev(int device) {
    }

    //////////////////////////////////////3D: 角点D,C,B,A///////////////////////////////////////
    public void iPinD3dV2Set3D(double th1x, double th1y, double th2x, double th2y, double pitch, double roll, double th2yc,
                               double lx, double ly, double d, double cx, double cy, double x1, double y1, double x2, double y2,
                               double x3, double y3, double x4, double y4) {
        iPinLenAreaV2Set(th1x, th1y, th2x, th2y, pitch, roll, th2yc, lx, ly, d, cx, cy, x1, y1, x2, y2, x3, y3, x4, y4);
    }

    /**
     * D, C and B are cut with the floor plane; A is the point of the vertical through D that passes
     * nearest to A's ray. The fourth value is DC*BD*AD.
     */
    public void iPinD3dV2(double[] lineDC, double[] lineBD, double[] lineAD, double[] area) {
        double[] up = Up();
        double[] d = OnPlane(0), c = OnPlane(1), b = OnPlane(2);
        double[] a = Ray(Corner[6], Corner[7]);
        // Nearest points of s*a and d + t*up
        double aa = Dot(a, a), au = Dot(a, up), uu = Dot(up, up), ad = Dot(a, d), ud = Dot(up, d);
        double t = (au * ad - aa * ud) / (aa * uu - au * au);
        lineDC[0] = Dist(d, c);
        lineBD[0] = Dist(b, d);
        lineAD[0] = Math.abs(t);
        area[0] = lineDC[0] * lineBD[0] * lineAD[0];
    }

    public void iPinD3dV2DebugInfo(double[] dth1x, double[] dth1y, double[] dth2x, double[] dth2y, double[] dthgp, double[] dthgr,
                                   double[] dth2yc, double[] dlx, double[] dly, double[] dd) {
        iPinLenAreaV2DebugInfo(dth1x, dth1y, dth2x, dth2y, dthgp, dthgr, dth2yc, dlx, dly, dd);
    }

    //////////////////////////////////////长宽面积: 角点A,B,D,C/////////////////////////////////////
    public void iPinLenAreaV2Set(double th1x, double th1y, double th2x, double th2y, double pitch, double roll, double th2yc,
                                 double lx, double ly, double d, double cx, double cy, double x1, double y1, double x2, double y2,
                                 double x3, double y3, double x4, double y4) {
        this.th1x = th1x;
        this.th1y = th1y;
        this.th2x = th2x;
        this.th2y = th2y;
        Pitch = pitch;
        Roll = roll;
        this.th2yc = th2yc;
        Lx = lx;
        Ly = ly;
        D = d;
        this.cx = cx;
        this.cy = cy;
        Corner = new double[]{x1, y1, x2, y2, x3, y3, x4, y4};
    }

    /** Sides of the quadrilateral A-B-D-C on the floor plane; area is half the diagonals' cross product. */
    public void iPinLenAreaV2(double[] lineAB, double[] lineBD, double[] lineDC, double[] lineCA, double[] area) {
        double[] a = OnPlane(0), b = OnPlane(1), d = OnPlane(2), c = OnPlane(3);
        lineAB[0] = Dist(a, b);
        lineBD[0] = Dist(b, d);
        lineDC[0] = Dist(d, c);
        lineCA[0] = Dist(c, a);
        double[] ad = Sub(d, a), bc = Sub(c, b);
        area[0] = Math.sqrt(Dot(Cross(ad, bc), Cross(ad, bc))) / 2;
    }

    public void iPinLenAreaV2DebugInfo(double[] dth1x, double[] dth1y, double[] dth2x, double[] dth2y, double[] dthgp, double[] dthgr,
                                       double[] dth2yc, double[] dlx, double[] dly, double[] dd) {
        dth1x[0] = th1x;
        dth1y[0] = th1y;
        dth2x[0] = th2x;
        dth2y[0] = th2y;
        dthgp[0] = Pitch;
        dthgr[0] = Roll;
        dth2yc[0] = th2yc;
        dlx[0] = Lx;
        dly[0] = Ly;
        dd[0] = D;
    }

    //////////////////////////////////////墙面: 角点A,B,C,D////////////////////////////////////////
    public void iPinWallSetWall(int widthPixel, int heightPixel, double x1, double y1, double x2, double y2, double x3, double y3,
                                double x4, double y4, double laserX, double laserY, double d, double th1x, double th1y) {
        cx = widthPixel / 2.0;
        cy = heightPixel / 2.0;
        Corner = new double[]{x1, y1, x2, y2, x3, y3, x4, y4};
        LaserX = laserX;
        LaserY = laserY;
        D = d;
        this.th1x = th1x;
        this.th1y = th1y;
    }

    /** Length = mean of AB and CD, width = mean of AC and BD, area = length * width. */
    public void iPinWall(double[] rec) {
        double z = D / Math.sqrt(Dot(Ray(LaserX, LaserY), Ray(LaserX, LaserY)));
        double[][] p = new double[4][];
        for (int i = 0; i < 4; i++) {
            p[i] = Ray(Corner[i * 2], Corner[i * 2 + 1]);
            p[i][0] *= z;
            p[i][1] *= z;
        }
        rec[0] = (Dist(p[0], p[1]) + Dist(p[2], p[3])) / 2;
        rec[1] = (Dist(p[0], p[2]) + Dist(p[1], p[3])) / 2;
        rec[2] = rec[0] * rec[1];
    }

    //////////////////////////////////////校正: 角点A,B,D,C///////////////////////////////////////////
    public void iPinCalibrateV2Set(double luy, int type_Cam, double setWidth, double setHeight, double d, double cx, double cy,
                                   double laserX, double laserY, double x1, double y1, double x2, double y2, double x3, double y3,
                                   double x4, double y4) {
        Luy = luy;
        Type_Cam = type_Cam;
        SetWidth = setWidth;
        SetHeight = setHeight;
        D = d;
        this.cx = cx;
        this.cy = cy;
        LaserX = laserX;
        LaserY = laserY;
        Corner = new double[]{x1, y1, x2, y2, x3, y3, x4, y4};
        Lx = 2.9;
        Ly = 0.6 - luy;
    }

    /**
     * AB is the SetWidth side and BD the SetHeight side. Returns 1, leaving the outputs alone, when
     * DLine is not positive or the corners A-B-D-C do not make a convex quadrilateral with no corner
     * flatter than about 6 degrees (sine 0.1).
     */
    public int iPinCalibrateV2(double[] lx, double[] ly, double[] th1xc, double[] th1yc, double[] th2xc, double[] th2yc) {
        double turn = 0;
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4, k = (i + 2) % 4;
            double e1x = Corner[j * 2] - Corner[i * 2], e1y = Corner[j * 2 + 1] - Corner[i * 2 + 1];
            double e2x = Corner[k * 2] - Corner[j * 2], e2y = Corner[k * 2 + 1] - Corner[j * 2 + 1];
            double sine = (e1x * e2y - e1y * e2x) / Math.hypot(e1x, e1y) / Math.hypot(e2x, e2y);
            if (!(Math.abs(sine) >= 0.1) || sine * turn < 0) return 1;
            turn = sine;
        }
        if (!(D > 0)) return 1;
        // Pixels per cm at the sheet's depth. With the sheet turned by f in the picture, the width
        // side is W*(kx cos f, ky sin f) and the height side H*(-kx sin f, ky cos f).
        double wx = (Corner[2] - Corner[0] + Corner[4] - Corner[6]) / 2, wy = (Corner[3] - Corner[1] + Corner[5] - Corner[7]) / 2;
        double hx = (Corner[4] - Corner[2] + Corner[6] - Corner[0]) / 2, hy = (Corner[5] - Corner[3] + Corner[7] - Corner[1]) / 2;
        double kx = Math.hypot(wx / SetWidth, hx / SetHeight), ky = Math.hypot(wy / SetWidth, hy / SetHeight);
        // The dot at depth z lies at Lx + z*tan(th2x) across; z itself is D along the beam.
        double t2x = 0, t2y = 0, z = D;
        for (int i = 0; i < 10; i++) {
            z = D / Math.sqrt(1 + t2x * t2x + t2y * t2y);
            t2x = (LaserX - cx) / (kx * z) - Lx / z;
            t2y = (LaserY - cy) / (ky * z) - Ly / z;
        }
        lx[0] = Lx;
        ly[0] = Ly;
        th1xc[0] = Math.toDegrees(Math.atan(cx / (kx * z)));
        th1yc[0] = Math.toDegrees(Math.atan(cy / (ky * z)));
        th2xc[0] = Math.toDegrees(Math.atan(t2x));
        th2yc[0] = Math.toDegrees(Math.atan(t2y));
        return 0;
    }

    public void iPinCalculateInfo(int[] type_Cam, double[] lc1, double[] lc2, double[] d, double[] lx, double[] ly) {
        type_Cam[0] = Type_Cam;
        lc1[0] = SetWidth;
        lc2[0] = SetHeight;
        d[0] = D;
        lx[0] = Lx;
        ly[0] = Ly;
    }

    //////////////////////////////////////调整/////////////////////////////////////////////////////////
    public int iPinAdjustV2(double th1xc, double th1yc, double th2xc, double th2yc, double d, double pitch, double roll,
                            double[] th1x, double[] th1y, double[] th2x, double[] th2y) {
        this.th1x = th1x[0] = th1xc;
        this.th1y = th1y[0] = th1yc;
        this.th2x = th2x[0] = th2xc;
        this.th2y = th2y[0] = th2yc;
        D = d;
        Pitch = pitch;
        Roll = roll;
        return 0;
    }

    /** Hands back the calibrated values, pitch and roll given to iPinAdjustV2, and what it made of them. */
    public void iPinAdjustV2AdjustInfo(double[] dth1xc, double[] dth1yc, double[] dth2xc, double[] dth2yc, double[] dthgp, double[] dthgr,
                                       double[] dth1x, double[] dth1y, double[] dth2x, double[] dth2y) {
        dth1xc[0] = dth1x[0] = th1x;
        dth1yc[0] = dth1y[0] = th1y;
        dth2xc[0] = dth2x[0] = th2x;
        dth2yc[0] = dth2y[0] = th2y;
        dthgp[0] = Pitch;
        dthgr[0] = Roll;
    }

    //////////////////////////////////////几何/////////////////////////////////////////////////////////
    /** Ray through a picture pixel, scaled to depth 1. */
    private double[] Ray(double x, double y) {
        return new double[]{(x - cx) * Math.tan(Math.toRadians(th1x)) / cx, (y - cy) * Math.tan(Math.toRadians(th1y)) / cy, 1};
    }

    private double[] Up() {
        double p = Math.toRadians(Pitch), r = Math.toRadians(Roll);
        return new double[]{Math.sin(p), -Math.cos(p) * Math.sin(r), -Math.cos(p) * Math.cos(r)};
    }

    /** Corner i cut with the horizontal plane through the laser dot. */
    private double[] OnPlane(int i) {
        double tx = Math.tan(Math.toRadians(th2x)), ty = Math.tan(Math.toRadians(th2y));
        double n = Math.sqrt(1 + tx * tx + ty * ty);
        double[] dot = {Lx + D * tx / n, Ly + D * ty / n, D / n};
        double[] up = Up(), ray = Ray(Corner[i * 2], Corner[i * 2 + 1]);
        double s = Dot(up, dot) / Dot(up, ray);
        return new double[]{ray[0] * s, ray[1] * s, ray[2] * s};
    }

    private static double Dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static double[] Sub(double[] a, double[] b) {
        return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static double[] Cross(double[] a, double[] b) {
        return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static double Dist(double[] a, double[] b) {
        double[] s = Sub(a, b);
        return Math.sqrt(Dot(s, s));
    }
}
