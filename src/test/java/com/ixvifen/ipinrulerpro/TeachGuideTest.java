package com.ixvifen.ipinrulerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.ImageReader;
import android.os.Looper;
import android.util.Size;
import android.view.KeyEvent;
import android.view.TextureView;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

/** The tutorial: reached from BLEConnect on the first run and from HomePage's guide dialog. */
@RunWith(RobolectricTestRunner.class)
public class TeachGuideTest {
    private final GlobalVariable app = (GlobalVariable) RuntimeEnvironment.getApplication();
    private Main main;

    /** Main's start-up through its own code path; it goes on to BLEConnect. */
    @Before
    public void startApp() throws Exception {
        main = StartTest.startMain(StartTest.SENSORS);
    }

    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A user's tap: only on a view the screen shows. */
    private static void tap(Activity activity, int id, int times) {
        for (int i = 0; i < times; i++) {
            assertTrue(activity.getResources().getResourceEntryName(id) + " shown", activity.findViewById(id).isShown());
            activity.findViewById(id).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Real time for the camera's own thread, up to 5 s. */
    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            MeterStandIn.await(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private String newest(String column, String type) {
        app.rawQuery("select * from datalist where project = '0' and type = '" + type + "' order by id desc");
        app.cursor.moveToNext();
        return app.GetDBData(column);
    }

    /** Steps to the laser, which the next tap switches on, then one reading from the meter. */
    private void measure(TeachGuide guide, MeterStandIn meter, int steps, int mm) {
        tap(guide, R.id.BtnNext, steps);
        tap(guide, R.id.BtnNext, 1);
        assertEquals("4F", meter.lastWrite());  // "O": laser on
        tap(guide, R.id.BtnNext, 1);
        assertEquals("44", meter.lastWrite());  // "D": measure
        meter.replyDistance(mm);
    }

    @Test
    public void firstRunWalksThroughTheWholeTutorial() {
        MeterStandIn meter = MeterStandIn.older();
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21 /* HAL_PIXEL_FORMAT_BLOB, i.e. JPEG */, new Size(640, 480))
                .addOutputSize(ImageFormat.PRIVATE, new Size(320, 240)).build());
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // the shutter sound file

        BLEConnect connect = Robolectric.buildActivity(BLEConnect.class, next(main)).setup().get();
        meter.connect();
        tap(connect, R.id.BtnOK, 1);
        assertEquals("0", app.Project);
        TeachGuide guide = Robolectric.buildActivity(TeachGuide.class, next(connect)).setup().get();
        tap(guide, R.id.BtnNext, 2);                    // the intro
        assertEquals("100", app.GetData("TeachGuide"));

        tap(guide, R.id.TouchView, 1);
        meter.replyDistance(500);                       // a reading before the guide asks for one
        assertEquals(101, app.GuideState);
        measure(guide, meter, 2, 1825);
        assertEquals("182.5", newest("distance", "0"));
        tap(guide, R.id.TouchView, 2);                  // the log, then section 200
        measure(guide, meter, 3, 3000);
        assertEquals("297.4", newest("distance", "0")); // less 2.6 in this section

        tap(guide, R.id.TouchView, 2);                  // section 300: the calculator
        tap(guide, R.id.BtnNext, 6);                    // newest, "-", second newest, "=", store
        assertEquals("297.4-182.5", newest("calculate", "4"));
        assertEquals("114.9", newest("distance", "4"));
        tap(guide, R.id.BtnNext, 1);
        tap(guide, R.id.TouchView, 1);
        tap(guide, R.id.BtnNext, 1);
        assertEquals("400", app.GetData("TeachGuide"));

        tap(guide, R.id.TouchView, 1);
        tap(guide, R.id.BtnNext, 2);                    // the camera
        // Robolectric draws no frames: the test gives the preview its texture, as the first frame would.
        TextureView preview = guide.findViewById(R.id.Camera2DView);
        SurfaceTexture texture = new SurfaceTexture(0);
        preview.setSurfaceTexture(texture);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, preview.getWidth(), preview.getHeight());
        waitFor(() -> ReflectionHelpers.getField(guide, "mCameraCaptureSession") != null);  // the camera thread's preview
        // Robolectric's capture session has no abort machinery; with an abort in flight abortCaptures returns at once.
        ReflectionHelpers.setField(ReflectionHelpers.getField(guide, "mCameraCaptureSession"), "mAborting", true);
        tap(guide, R.id.BtnNext, 1);                    // the shutter
        // Robolectric's camera delivers no JPEG frame: the test hands the capture path its picture where the
        // reader's listener keeps it, then calls that listener with a plain frame, whose decoding it skips; the
        // listener then shows the picture and the guide goes on.
        Bitmap shot = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        ReflectionHelpers.setField(guide, "saveimage", shot);
        ReflectionHelpers.setField(guide, "smallimage", Bitmap.createScaledBitmap(shot, 300, 400, true));
        M2DCameraTest.deliverFrame(ReflectionHelpers.getField(guide, "mImageReader"));
        waitFor(() -> app.GuideState == 404);
        tap(guide, R.id.BtnNext, 1);                    // keep it
        String photo = newest("photo", "5");
        assertEquals("", newest("text", "5"));
        assertTrue(newest("time", "5").startsWith(app.GetTime("yyyy/MM/dd")));

        tap(guide, R.id.BtnNext, 1);                    // open it in the editor
        assertEquals(640, ((M2D_DrawImage) guide.findViewById(R.id.DrawImage)).getBitmap().getHeight());
        tap(guide, R.id.BtnNext, 9);                    // a line, a label, the edit buttons shown
        app.rawQuery("select * from dataitem where project = '0' and photo = '" + photo + "' order by id");
        assertTrue(app.cursor.moveToNext());
        assertEquals("2", app.GetDBData("type"));
        assertTrue(app.cursor.moveToNext());
        assertEquals("1", app.GetDBData("type"));
        assertEquals("114.9", app.GetDBData("text"));
        String thumbnail = app.TempDir + "/0/" + photo + "_m.jpg";
        assertEquals(400, BitmapFactory.decodeFile(thumbnail).getHeight());
        tap(guide, R.id.BtnNext, 1);                    // burn them into the picture
        assertEquals(640, BitmapFactory.decodeFile(thumbnail).getHeight());

        tap(guide, R.id.TouchView, 1);
        tap(guide, R.id.BtnNext, 1);                    // the end
        assertEquals(HomePage.class.getName(), next(guide).getComponent().getClassName());
        assertEquals("0", app.GetData("TeachGuide"));
    }

    private TeachGuide fromHomePage(String stored, int button) {
        app.UpdateData("TeachGuide", stored);
        HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
        tap(home, R.id.BtnSetting, 1);
        tap(home, R.id.BtnGuide, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = next(home);
        assertEquals("0", app.Project);
        return Robolectric.buildActivity(TeachGuide.class, intent).setup().get();
    }

    @Test
    public void withoutACameraTheShutterStillLeadsOn() {
        TeachGuide guide = fromHomePage("400", AlertDialog.BUTTON_POSITIVE);
        tap(guide, R.id.TouchView, 1);
        tap(guide, R.id.BtnNext, 3);                    // to the camera, none open, then the shutter
        assertEquals(404, app.GuideState);
    }

    @Test
    public void continueResumesAStoredSectionAndBackKeepsTheReachedState() {
        TeachGuide guide = fromHomePage("300", AlertDialog.BUTTON_POSITIVE);
        assertEquals(300, app.GuideState);
        tap(guide, R.id.TouchView, 1);
        guide.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(HomePage.class.getName(), next(guide).getComponent().getClassName());
        assertEquals("301", app.GetData("TeachGuide"));
    }

    @Test
    public void skipAsksFirstThenGoesToHomePage() {
        TeachGuide guide = fromHomePage("205", AlertDialog.BUTTON_NEGATIVE);  // Top: from the start
        tap(guide, R.id.BtnSkip, 1);
        tap(guide, R.id.BtnSkipCancel, 1);
        tap(guide, R.id.BtnNext, 1);
        assertEquals("1", app.GetData("TeachGuide"));
        tap(guide, R.id.BtnSkip, 1);
        tap(guide, R.id.BtnSkipOK, 1);
        assertEquals(HomePage.class.getName(), next(guide).getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }
}
