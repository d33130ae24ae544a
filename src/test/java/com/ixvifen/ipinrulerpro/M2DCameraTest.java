package com.ixvifen.ipinrulerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Handler;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** M2D's camera screen and compass screen, opened from M2D with their layouts on Robolectric's camera and sensors. */
@RunWith(RobolectricTestRunner.class)
public class M2DCameraTest {
    private GlobalVariable app;
    private M2D m2d;

    @Before
    public void start() throws Exception {
        app = (GlobalVariable) RuntimeEnvironment.getApplication();
        m2d = M2DTest.startM2D(app);
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        M2DTest.idle();
    }

    /** A back camera with a 4:3 preview size and a 4:3 JPEG size (0x21, the HAL's BLOB format). */
    private void addBackCamera() {
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, new Size(640, 480)).addOutputSize(ImageFormat.PRIVATE, new Size(320, 240)).build());
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", back);
        // the shutter sound the phone carries
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("file:///system/media/audio/ui/camera_click.ogg")),
                new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /** Calls the reader's own listener with a plain frame, as the camera's thread would on a capture. */
    static void deliverFrame(ImageReader reader) {
        ImageReader frames = ImageReader.newInstance(4, 4, PixelFormat.RGBA_8888, 1);
        frames.getSurface().unlockCanvasAndPost(frames.getSurface().lockCanvas(null));
        ((ImageReader.OnImageAvailableListener) ReflectionHelpers.getField(reader, "mListener")).onImageAvailable(frames);
    }

    @Test
    public void cameraShotIsKeptListedAndOpenedInTheEditor() throws Exception {
        addBackCamera();
        tap(m2d, R.id.BtnCamera);
        assertEquals(View.VISIBLE, m2d.findViewById(R.id.camera_layout).getVisibility());
        tap(m2d, R.id.BtnCamera2D);
        ShadowActivity.IntentForResult request = shadowOf(m2d).getNextStartedActivityForResult();
        assertEquals(9001, request.requestCode);
        M2D_Camera camera = Robolectric.buildActivity(M2D_Camera.class, request.intent).setup().get();

        // Robolectric draws no TextureView: the test gives it a surface and reports it ready, as the view does
        TextureView view = camera.findViewById(R.id.Camera2DView);
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
        Handler cameraThread = ReflectionHelpers.getField(camera, "mCameraHandler");
        shadowOf(cameraThread.getLooper()).idle();
        CameraCaptureSession session = ReflectionHelpers.getField(camera, "mCameraCaptureSession");
        assertNotNull(session);

        tap(camera, R.id.BtnFlash);
        CaptureRequest preview = ReflectionHelpers.getField(camera, "mCaptureRequest");
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) preview.get(CaptureRequest.FLASH_MODE));

        // Robolectric's capture session leaves abortCaptures unbuilt; one already aborting skips it
        ReflectionHelpers.setField(session, "mAborting", true);
        tap(camera, R.id.BtnCamera);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.Shut).getVisibility());
        // Robolectric's camera delivers no JPEG frame: the test puts in the shot that the listener would
        // decode, and hands the code's own listener a frame of a reader of its own, whose decoding it skips
        Bitmap shot = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        ReflectionHelpers.setField(camera, "saveimage", shot);
        ReflectionHelpers.setField(camera, "smallimage", Bitmap.createScaledBitmap(shot, 300, 400, true));
        deliverFrame(ReflectionHelpers.getField(camera, "mImageReader"));
        shadowOf(cameraThread.getLooper()).idle();
        M2DTest.idle();
        assertEquals(View.VISIBLE, camera.findViewById(R.id.PreviewNext).getVisibility());
        assertSame(shot, ((BitmapDrawable) ((ImageView) camera.findViewById(R.id.PreviewPhoto)).getDrawable()).getBitmap());

        tap(camera, R.id.PreviewNext);
        String name;
        try (Cursor row = GlobalVariable.sql.rawQuery("select photo from datalist where type = '5'", null)) {
            row.moveToNext();
            name = row.getString(0);
        }
        assertTrue(new File(app.TempDir + "/" + app.Project, name + ".jpg").exists());
        assertTrue(new File(app.TempDir + "/" + app.Project, name + "_m.jpg").exists());
        assertTrue(new File(app.FilesDir + "iPin_" + name + "_2d.png").exists());
        tap(camera, R.id.BtnPhoto);
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        assertEquals(1, shadowOf(camera).getResultIntent().getIntExtra("photo", 0));

        shadowOf(m2d).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        M2DTest.idle();
        assertEquals(name, app.Photo);
        assertEquals(480, ((M2D_DrawImage) m2d.findViewById(R.id.DrawImage)).getBitmap().getWidth());
    }

    /** Readings of the phone lying flat with the field's north part at (x, y): magnetic field, then gravity. */
    private static void turn(SensorManager sensors, int times, float x, float y) {
        for (int i = 0; i < times; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(new float[] {x, y, -40}).build());
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {0, 0, 9.81f}).build());
        }
    }

    @Test
    public void compassShowsTheHeadingAndReturns() {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        tap(m2d, R.id.BtnDirection);
        ShadowActivity.IntentForResult request = shadowOf(m2d).getNextStartedActivityForResult();
        assertEquals(9003, request.requestCode);
        M2D_Compass compass = Robolectric.buildActivity(M2D_Compass.class, request.intent).setup().get();

        // lying flat with its top to the east: gravity on z, the field's north part along -x, dipping down
        turn(sensors, 6, -20, 0);
        assertEquals("90", ((TextView) compass.findViewById(R.id.TextCompass)).getText().toString());
        assertEquals("E", ((TextView) compass.findViewById(R.id.TextCompass2)).getText().toString());
        // to the west, then one reading at 10 degrees: the heading crosses north and stays within 0-360
        turn(sensors, 12, 20, 0);
        assertEquals("W", ((TextView) compass.findViewById(R.id.TextCompass2)).getText().toString());
        turn(sensors, 1, -3.473f, 19.696f);
        assertEquals("345", ((TextView) compass.findViewById(R.id.TextCompass)).getText().toString());

        // The dial's numbers lie on a ring of 0.9 of its half width, whatever the screen's scale.
        List<Float> centres = new ArrayList<>();
        Canvas dial = new Canvas(Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint p) {
                if (text.matches("\\d+")) centres.add(x + p.measureText(text) / 2);
            }
        };
        ((M2D_DrawCompass) compass.findViewById(R.id.DrawCompass)).Draw(dial);
        float half = 1080 * FixScale.GetScale() / 2;
        assertEquals(1.8 * half, Collections.max(centres) - Collections.min(centres), 0.15 * half);

        tap(compass, R.id.BtnReturn);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(compass).getResultCode());
        assertTrue(compass.isFinishing());
    }
}
