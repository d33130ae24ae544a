package com.ixvifen.ipinrulerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.net.Uri;
import android.os.Looper;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.VideoView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The 3-D photo screen, started as M2D starts it after Main's start-up. Robolectric's shadows are the
 * phone: the camera (one back camera), the tilt sensors and the shutter sound; MeterStandIn is the laser
 * meter. Where Robolectric cannot do what the phone does, the test does it and says so: the
 * TextureView gets no SurfaceTexture by itself, Robolectric's Image has no planes to carry the JPEG,
 * view animations advance only when a frame is drawn, and no frame is drawn.
 * Pictures are 800x600 (4:3): a grey scene with a red laser dot, or a white sheet on a dark floor.
 * The quadrangle jobs (wall, length/area, sheet) and the save scale the picture down, which Robolectric
 * can do only in its native graphics (graphicsMode=NATIVE in robolectric.properties).
 */
@RunWith(RobolectricTestRunner.class)
public class M3DTest {
    private static final int W = 800, H = 600, GREY = 0xff505050;
    private final GlobalVariable app = (GlobalVariable) RuntimeEnvironment.getApplication();
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private MeterStandIn meter;
    private ActivityController<M3D> screen;
    private M3D m3d;

    @Before
    public void startApp() {
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(camera).set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        // 0x21 is the HAL's BLOB format, which camera2 lists as ImageFormat.JPEG.
        shadowOf(camera).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder
                .newBuilder().addOutputSize(new Size(640, 480)).addOutputSize(0x21, new Size(W, H)).build());
        shadowOf(camera).set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-6, 6));
        shadowOf(camera).set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 3));
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", camera);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("file:///system/media/audio/ui/camera_click.ogg")),
                new ShadowMediaPlayer.MediaInfo(200, 0));
        meter = MeterStandIn.older();
        Main main = StartTest.startMain(StartTest.SENSORS);
        assertEquals(BLEConnect.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // As HomePage and M2D do before M2D opens M3D: a project and its folder.
        app.NewProject();
        app.MoveProjectFolder(app.Project);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Real time for the screen's java.util.Timers, and the same on the looper's clock. */
    private static void pass(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** Starts the screen as M2D does; a screen left before is gone by then. */
    private void open() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        screen = Robolectric.buildActivity(M3D.class, new Intent()).setup();
        screen.windowFocusChanged(true);
        m3d = screen.get();
        if (!app.BLE.isConnect()) {
            meter.connect();
        }
    }

    private View view(int id) {
        return m3d.findViewById(id);
    }

    private void tap(int id) {
        assertTrue(m3d.getResources().getResourceEntryName(id) + " shown", view(id).isShown());
        view(id).performClick();
        idle();
    }

    /** First start: the guide's first step, then the lens question (middle lens), then the menu. */
    private void firstUse() {
        tap(R.id.guide_next);
        tap(R.id.camera_mid);
        assertTrue(view(R.id.menu_layout).isShown());
    }

    /** A menu item (page 0-2, item 1-3), its guide step, then the camera screen. */
    private void choose(int page, int item) throws InterruptedException {
        for (int i = 0; i < page; i++) {
            tap(R.id.menu_select_next);
        }
        tap(new int[] {R.id.menu_select_1, R.id.menu_select_2, R.id.menu_select_3}[item - 1]);
        tap(R.id.guide_next);
        surface();
    }

    /**
     * The preview's SurfaceTexture becomes available. Robolectric's TextureView has no hardware layer
     * to make one, so the test gives it one and calls the listener as the view would.
     */
    private void surface() throws InterruptedException {
        TextureView preview = (TextureView) view(R.id.CameraView);
        assertTrue(preview.isShown());
        SurfaceTexture texture = new SurfaceTexture(0);
        preview.setSurfaceTexture(texture);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 480);
        pass(500); // the camera opens and starts the preview on the screen's camera thread
    }

    /** The phone turned by roll degrees about its long side: 0 flat, 90 upright (level). */
    private void hold(double roll) {
        double r = Math.toRadians(roll);
        Sensor gravity = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor compass = sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        float[] g = {(float) (9.81 * Math.sin(r)), 0, (float) (9.81 * Math.cos(r))};
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravity).setValues(g).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(compass)
                .setValues(new float[] {0, 20, -40}).build());
        idle();
    }

    /**
     * What the camera delivers for the capture: Robolectric's ImageReader hands the listener an Image
     * without planes, so the test puts the decoded JPEG of its picture where onImageAvailable puts it.
     */
    private void deliver(Bitmap picture) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        Bitmap decoded = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
        ReflectionHelpers.setField(m3d, "saveimage", Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight()));
    }

    /** Runs a view's animation to its end, as drawn frames would; Robolectric draws none. */
    private void frame(int id) {
        View v = view(id);
        Animation animation = v.getAnimation();
        if (animation != null) {
            animation.initialize(v.getWidth(), v.getHeight(), 0, 0);
            animation.getTransformation(animation.getStartTime() + animation.computeDurationHint() + 1, new Transformation());
        }
        idle();
    }

    /** The capture with the laser: the meter reads mm, the camera delivers the picture; then the preview. */
    private void shoot(Bitmap picture, int mm) throws InterruptedException {
        tap(R.id.Measure);
        capture(picture, mm);
    }

    private void capture(Bitmap picture, int mm) throws InterruptedException {
        assertEquals("44", meter.lastWrite()); // "D": one reading
        deliver(picture);
        meter.replyDistance(mm);
        frame(R.id.ShutImage); // the shutter's two animations, then the screen waits for the picture
        frame(R.id.ShutImage);
        pass(1000);
    }

    /** Touches a measuring point and drags it by (dx, dy) screen pixels. */
    private void drag(int id, int dx, int dy) {
        View point = view(id);
        assertTrue(point.isEnabled());
        point.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 300, 0));
        point.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 300 + dx, 300 + dy, 0));
        point.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300 + dx, 300 + dy, 0));
        idle();
    }

    /** The labels DrawLine draws on the screen, and their colour (the last one's). */
    private List<String> labels(int[] colour) {
        List<String> texts = new ArrayList<>();
        Canvas screen = new Canvas(Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                colour[0] = paint.getColor();
            }
        };
        view(R.id.drawline).draw(screen);
        return texts;
    }

    /** A side's label: one decimal above 10, else two. */
    private static String shown(double length) {
        return format(length > 10 ? "0.0" : "0.00", length);
    }

    private static String format(String pattern, double value) {
        return new DecimalFormat(pattern).format(value);
    }

    private boolean logged(String table, String text) {
        app.rawQuery("select * from " + table + " where data like '%" + text + "%'");
        return GlobalVariable.cursor.getCount() > 0;
    }

    private static int[] scene(int background) {
        int[] px = new int[W * H];
        Arrays.fill(px, background);
        return px;
    }

    private static void dot(int[] px, int cx, int cy) {
        for (int y = -4; y <= 4; y++) {
            for (int x = -4; x <= 4; x++) {
                if (x * x + y * y <= 16) {
                    px[(cy + y) * W + cx + x] = 0xffff2828;
                }
            }
        }
    }

    private static Bitmap picture(int[] px) {
        return Bitmap.createBitmap(px, W, H, Bitmap.Config.ARGB_8888);
    }

    /**
     * A4 (29.7 x 21 cm) lying flat 40 cm below a camera with the default calibration (15.6 pixels a cm
     * across, 15.7 down), white on a dark floor, and the laser dot on it.
     */
    private static Bitmap a4Sheet() {
        int[] px = scene(0xff202020);
        for (int y = 135; y <= 465; y++) {
            Arrays.fill(px, y * W + 168, y * W + 632, 0xfff0f0f0);
        }
        dot(px, 441, 326);
        return picture(px);
    }

    private static Bitmap laserOnGrey() {
        int[] px = scene(GREY);
        dot(px, 430, 330);
        return picture(px);
    }

    /** A menu item and its camera, then the laser on (the first press of Measure). */
    private void laser(int page, int item) throws InterruptedException {
        choose(page, item);
        tap(R.id.Measure);
        assertEquals("4F", meter.lastWrite()); // "O"
    }

    /** Held at roll: shot, accepted, the dot found, the corners placed in order; the result. */
    private DrawLine result(double roll, int... order) throws InterruptedException {
        hold(roll);
        shoot(laserOnGrey(), 1825);
        tap(R.id.PreviewNext);
        tap(R.id.guide_next);
        if (view(R.id.Mode2View).isShown()) {
            tap(R.id.PreviewNext); // the wall starts with the dot under the magnifier; it is right
        }
        DrawLine line = (DrawLine) view(R.id.drawline);
        int ax = line.getsPointAx(), dx = line.getsPointDx();
        for (int id : order) {
            assertFalse(view(R.id.PreviewNext).isShown());
            drag(id, 10, 0);
        }
        double scale = ReflectionHelpers.getField(m3d, "ViewScale"); // screen pixels per picture pixel
        assertEquals(10, (line.getsPointAx() - ax) * scale, 1.5);
        assertEquals(10, (line.getsPointDx() - dx) * scale, 1.5);
        tap(R.id.PreviewNext);
        assertTrue(view(R.id.BtnSave).isShown());
        return line;
    }

    /**
     * From the camera screen: calibration on a paper (sizes typed for a custom one), the phone held
     * flat until it shoots by itself, the dot and the corners taken as found.
     */
    private void calibrate(Bitmap picture, int paper, String... size) throws InterruptedException {
        tap(R.id.BtnCalib);
        tap(R.id.guide_next);
        tap(paper);
        for (String centimetres : size) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText(centimetres);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        for (int i = 0; i < 21; i++) {
            hold(0); // two readings each; "O" at the 20th and 30th level one, the capture after the 40th
        }
        capture(picture, 400);
        tap(R.id.PreviewNext); // the picture: the dot and the sheet's corners are looked for
        tap(R.id.PreviewNext); // the dot is right
        for (int id : new int[] {R.id.PointA, R.id.PointB, R.id.PointD, R.id.PointC}) {
            drag(id, 0, 0); // each corner is right
        }
        tap(R.id.PreviewNext);
        assertEquals(app.getString(R.string.CaliComp_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void boxOnTheFloor() throws InterruptedException {
        app.UpdateData("FontColorType", "1"); // green labels, as stored by the settings
        open();
        meter.replyText(",[[[:0.025]"); // the meter's own offset, 2.5 cm, added to its readings
        firstUse();
        laser(2, 1); // the box on the floor: 3 axes
        hold(5); // too flat for the floor: the tilt hint, no capture
        assertEquals(0f, view(R.id.HintOK).getAlpha(), 0);
        tap(R.id.Measure);
        assertTrue(view(R.id.HintAngle).isShown());
        assertEquals("4F", meter.lastWrite());
        DrawLine line = result(40, R.id.PointD, R.id.PointA, R.id.PointB, R.id.PointC);
        assertTrue(logged("logs", "P2x:430 P2y:330")); // the red dot
        tap(R.id.BtnUnit);
        tap(R.id.BtnInch);
        int[] colour = new int[1];
        List<String> texts = labels(colour);
        assertTrue(line.getLineDC() > 0 && line.getLineBD() > 0 && line.getLineAD() > 0);
        assertTrue(texts.toString(), texts.contains("H:" + shown(line.getLineAD() * 0.39371)));
        assertTrue(texts.contains(shown(line.getLineDC() * 0.39371)));
        assertTrue(texts.contains(app.getString(R.string.UnitDistance) + ":72.84inch")); // 182.5 + 2.5 cm
        assertEquals(Color.rgb(0, 145, 58), colour[0]);
    }

    @Test
    public void wallInMetresThenReopenedFromTheLogKeepsItsDotAndLengths() throws InterruptedException {
        open();
        firstUse();
        laser(0, 1); // a wall: the phone upright and level
        hold(60);
        assertEquals(0f, view(R.id.HintOK).getAlpha(), 0);
        hold(90);
        assertEquals(1f, view(R.id.HintOK).getAlpha(), 0);
        DrawLine line = result(90, R.id.PointA, R.id.PointB, R.id.PointD, R.id.PointC);
        assertTrue(logged("logs", "Err:0 Point: 430 , 330")); // the red dot
        tap(R.id.BtnUnit);
        tap(R.id.BtnM);
        // Saved before the screen is drawn here, so the labels are burnt in at the screen's own size:
        // the area label "2.9" lies beside the picture's centre, its period nearer to it than the dot.
        tap(R.id.BtnSave);
        List<String> texts = labels(new int[1]);
        // The wall gives a length (AB, DC), a width (BD, CA) and their product.
        assertTrue(line.getLineAB() > 0 && line.getLineBD() > 0);
        assertEquals(line.getLineAB(), line.getLineDC(), 0);
        assertEquals(line.getLineAB() * line.getLineBD(), line.getLineAREA(), 1e-9);
        assertTrue(texts.toString(), texts.contains(shown(line.getLineAB() * 0.01)));
        assertTrue(texts.contains(app.getString(R.string.UnitDistance) + ":1.82m " + app.getString(R.string.UnitArea) + ":"
                + format("0.00", line.getLineAREA() * 0.0001) + "m"));

        // Reopened, the photo keeps its dot, and the same corners give the same lengths.
        double ab = line.getLineAB(), bd = line.getLineBD();
        int[] corners = {line.getsPointAx(), line.getsPointAy(), line.getsPointBx(), line.getsPointBy(),
                line.getsPointDx(), line.getsPointDy(), line.getsPointCx(), line.getsPointCy()};
        // M2D's log: the photo's long press, then 3-D, which opens this screen on it and looks for the dot again.
        M2D m2d = Robolectric.buildActivity(M2D.class).setup().windowFocusChanged(true).get();
        idle();
        ListView list = m2d.findViewById(R.id.listview);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        m2d.findViewById(R.id.BtnLog3D).performClick();
        assertEquals(M3D.class.getName(), shadowOf(m2d).getNextStartedActivity().getComponent().getClassName());
        open();
        pass(100); // laid out
        assertEquals(430, (int) ReflectionHelpers.getField(m3d, "SaveLaserX"), 2);
        assertEquals(330, (int) ReflectionHelpers.getField(m3d, "SaveLaserY"), 2);
        tap(R.id.PreviewNext); // the dot is right
        // Each corner in turn, as the screen asks for them, is dragged to where it was at the shot,
        // to within a screen pixel.
        line = (DrawLine) view(R.id.drawline);
        double scale = ReflectionHelpers.getField(m3d, "ViewScale");
        int[] ids = {R.id.PointA, R.id.PointB, R.id.PointD, R.id.PointC};
        for (int i = 0; i < ids.length; i++) {
            int[] now = {line.getsPointAx(), line.getsPointAy(), line.getsPointBx(), line.getsPointBy(),
                    line.getsPointDx(), line.getsPointDy(), line.getsPointCx(), line.getsPointCy()};
            drag(ids[i], (int) Math.round((corners[2 * i] - now[2 * i]) * scale),
                    (int) Math.round((corners[2 * i + 1] - now[2 * i + 1]) * scale));
            pass(50); // laid out again
        }
        tap(R.id.PreviewNext);
        labels(new int[1]); // drawn, which measures
        assertEquals(ab, line.getLineAB(), ab / 100);
        assertEquals(bd, line.getLineBD(), bd / 100);
    }

    @Test
    public void aDotNearThePicturesEdgeIsMarkedWhereItIs() throws InterruptedException {
        open();
        firstUse();
        laser(0, 1);
        hold(90);
        int[] px = scene(GREY);
        dot(px, 780, 330); // the 64-pixel window around it is moved in from the right edge
        shoot(picture(px), 1825);
        tap(R.id.PreviewNext);
        tap(R.id.guide_next);
        assertEquals(780, (int) ReflectionHelpers.getField(m3d, "SaveLaserX"));
        assertEquals(330, (int) ReflectionHelpers.getField(m3d, "SaveLaserY"));
    }

    @Test
    public void lengthAndAreaOnTheFloor() throws InterruptedException {
        open();
        firstUse();
        laser(2, 3); // a quadrangle on the floor
        DrawLine line = result(40, R.id.PointA, R.id.PointB, R.id.PointD, R.id.PointC);
        assertTrue(logged("logs", "P2x:430 P2y:330"));
        List<String> texts = labels(new int[1]);
        for (double side : new double[] {line.getLineAB(), line.getLineBD(), line.getLineDC(), line.getLineCA()}) {
            assertTrue(texts.toString(), side > 0 && texts.contains(shown(side)));
        }
        assertNotEquals(line.getLineAB() * line.getLineBD(), line.getLineAREA(), 1e-3);
        assertTrue(texts.contains(format(line.getLineAREA() > 10 ? "0" : "0.0", line.getLineAREA())));
    }

    @Test
    public void noReadingWithinThreeSecondsGivesTheErrorAndClosesTheLaser() throws InterruptedException {
        open();
        firstUse();
        laser(0, 1);
        hold(90);
        tap(R.id.Measure);
        assertEquals("44", meter.lastWrite());
        pass(3600); // the meter's own wait is 5 s
        assertEquals(app.getString(R.string.BLE_NoReturn), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("43", meter.lastWrite()); // "C": laser off
        assertTrue(view(R.id.CameraView).isShown()); // back to the camera
        assertFalse(view(R.id.PreviewNext).isShown());
    }

    @Test
    public void calibrateOnA4() throws InterruptedException {
        open();
        firstUse();
        choose(0, 1);
        calibrate(a4Sheet(), R.id.paper_a4);
        String[] expected = {"th1xc", "32.67", "th1yc", "25.51", "th2xc", "-0.39", "th2yc", "1.48"};
        for (int i = 0; i < expected.length; i += 2) {
            assertEquals(expected[i], Double.parseDouble(expected[i + 1]), Double.parseDouble(app.GetData(expected[i])), 0.3);
        }
        assertEquals("2.9", app.GetData("Lx"));
        assertTrue(logged("fixlogs", "Calibration complete"));
        assertTrue(new File(app.TempDir, "image1.jpg").exists()); // the sheet with the drawing
        // A later start calibrates the same shot to the same values.
        String[] keys = {"Ly", "th1xc", "th1yc", "th2xc", "th2yc"};
        String[] first = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            first[i] = app.GetData(keys[i]);
        }
        open(); // the lens is not asked again: its offset is read from the settings
        choose(0, 1);
        calibrate(a4Sheet(), R.id.paper_a4);
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], first[i], app.GetData(keys[i]));
        }
    }

    @Test
    public void aCustomSheetThatCannotBeSolvedKeepsTheOldValues() throws InterruptedException {
        open();
        firstUse();
        choose(0, 1);
        String th1xc = app.GetData("th1xc");
        int[] px = scene(0xff000000); // no sheet in the picture, only the dot
        dot(px, 441, 326);
        calibrate(picture(px), R.id.paper_custom, "30", "20");
        assertTrue(logged("fixlogs", "Lc1:30") && logged("fixlogs", "Lc2:20"));
        assertEquals(th1xc, app.GetData("th1xc"));
        assertFalse(logged("fixlogs", "Calibration complete"));
        assertFalse(new File(app.TempDir, "image1.jpg").exists());
    }

    @Test
    public void saveBurnsTheDrawingIntoTheProjectPicture() throws InterruptedException {
        open();
        firstUse();
        laser(2, 1);
        DrawLine line = result(40, R.id.PointD, R.id.PointA, R.id.PointB, R.id.PointC);
        tap(R.id.BtnSave);
        assertFalse(view(R.id.BtnSave).isShown());
        assertEquals(app.getString(R.string.SavePhoto_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Cursor row = GlobalVariable.sql.rawQuery("select photo, source from datalist where project = ? and type = '6'",
                new String[] {app.Project});
        assertTrue(row.moveToNext());
        assertEquals("1", row.getString(1));
        File folder = new File(app.TempDir, app.Project);
        Bitmap saved = BitmapFactory.decodeFile(new File(folder, row.getString(0) + ".jpg").getPath());
        assertEquals(W, saved.getWidth());
        assertEquals(400, BitmapFactory.decodeFile(new File(folder, row.getString(0) + "_m.jpg").getPath()).getWidth());
        // The side D-C is drawn across the grey floor; the dot stays as it was.
        int onSide = saved.getPixel((line.getsPointDx() + line.getsPointCx()) / 2, (line.getsPointDy() + line.getsPointCy()) / 2);
        assertTrue(Integer.toHexString(onSide), Math.abs(Color.green(onSide) - 0x50) > 40);
        assertEquals(0xff, Color.red(saved.getPixel(430, 330)), 30);
        String[] dcim = new File(app.FilesDir).list();
        assertTrue(dcim.length == 1 && dcim[0].startsWith("iPin_")); // the copy without the drawing
    }

    @Test
    public void settingsAreKeptInItemsAndReadBack() throws InterruptedException {
        app.UpdateData("AutoSaveType", "1"); // auto-save on, as stored
        open();
        firstUse(); // the middle lens
        assertEquals("3.0", app.GetData("Lx"));
        assertEquals("0.6", app.GetData("Ly"));
        tap(R.id.menu_setting);
        tap(R.id.setting_time_stamp);
        tap(R.id.setting_skip_guide);
        tap(R.id.menu_setting);
        assertEquals("1", app.GetData("TimeStampType"));
        assertEquals("1", app.GetData("SkipGuideType"));

        tap(R.id.menu_back); // to M2D
        open(); // read back by the screen's next start: no guide step, the lens kept
        assertEquals(3.0, ((DrawLine) view(R.id.drawline)).getLx(), 0);
        tap(R.id.menu_select_1);
        surface();
        // Exposure: a long press on the picture shows the slider, a drag up brightens the preview.
        assertTrue(view(R.id.drawHorizon).performLongClick());
        assertTrue(view(R.id.exposure_layout).isShown());
        View horizon = view(R.id.drawHorizon);
        horizon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0)); // the long press ends
        horizon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
        horizon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, -5000, 0));
        // The camera shadow keeps no requests; the screen keeps the preview request it sent.
        CaptureRequest preview = ReflectionHelpers.getField(m3d, "mCaptureRequest");
        assertEquals(6, (int) preview.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        // Auto-save: the shot goes to DCIM at once, the laser off, the camera back.
        tap(R.id.Measure);
        hold(90);
        shoot(laserOnGrey(), 1825);
        assertEquals(1, new File(app.FilesDir).list().length);
        assertEquals("43", meter.lastWrite());
        assertFalse(view(R.id.PreviewNext).isShown());
        assertTrue(view(R.id.CameraView).isShown());
    }

    @Test
    public void guideVideosPlayUntilTheirExitIsTapped() {
        open(); // the first start shows the guide
        tap(R.id.guide_center_pic_2);
        VideoView video = (VideoView) view(R.id.video);
        assertTrue(video.isShown());
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.guide_1_mp4_2, shadowOf(video).getVideoPath());
        CustomVideoController controller = ReflectionHelpers.getField(video, "mMediaController");
        controller.getChildAt(controller.getChildCount() - 1).performClick(); // its exit image
        assertFalse(video.isShown());
        assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void homeGoesBackToM2D() {
        open();
        firstUse();
        tap(R.id.Home);
        assertEquals(M2D.class.getName(), shadowOf(m3d).getNextStartedActivity().getComponent().getClassName());
        assertTrue(m3d.isFinishing());
    }

    @Test
    public void mailTheLogs() throws Exception {
        open();
        firstUse();
        laser(2, 1);
        result(40, R.id.PointD, R.id.PointA, R.id.PointB, R.id.PointC);
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.google.android.gm";
        mail.activityInfo.name = "ComposeActivity";
        mail.nonLocalizedLabel = "Mail";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*"), mail);
        tap(R.id.MenuSub);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // not saved
        idle();
        tap(R.id.menu_setting);
        tap(R.id.setting_report);
        Intent chooser = shadowOf(m3d).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.google.android.gm", send.getComponent().getPackageName());
        List<String> attached = new ArrayList<>();
        for (Uri uri : send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            attached.add(uri.getLastPathSegment());
        }
        assertEquals(Arrays.asList("image.jpg", "log.zip"), attached); // image1.jpg comes with a calibration
        List<String> zipped = new ArrayList<>();
        for (Object entry : new ZipFile(new File(app.TempDir, "log.zip")).getFileHeaders()) {
            assertTrue(((FileHeader) entry).isEncrypted());
            zipped.add(((FileHeader) entry).getFileName());
        }
        assertEquals(Arrays.asList("log.txt", "fixlog.txt"), zipped);
        assertTrue(new String(Files.readAllBytes(new File(app.TempDir, "log.txt").toPath())).contains("D:182.5"));
    }
}
