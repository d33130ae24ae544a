/*
 * Tests of the app's launch: each one configures Robolectric's shadows for permissions, location
 * providers and sensors, builds Main, advances the main looper's clock and then checks which
 * activities Main started and which dialog it showed. startMain is the shared setup for a phone
 * where everything is allowed and location is on. It also clears FileProvider's static cache, so
 * each test's files directory is used. The refusal test does its own setup instead, so that it can
 * leave the camera permission and location off.
 */
package com.ixvifen.ipinrulerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

/** The app's start: Robolectric launches Main, the launcher, as Android would. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * These are the four sensor types the tests install; the missing-sensor test passes this list
     * without the gyroscope.
     */
    static final int[] SENSORS = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GYROSCOPE,
            Sensor.TYPE_MAGNETIC_FIELD};
    private final Context app = RuntimeEnvironment.getApplication();

    /** A phone that grants the app's permissions, with location on and the given sensors: Main runs for 3 s. */
    static Main startMain(int... sensorTypes) {
        // FileProvider keeps its roots in a static cache, and every test has its own files dir
        try {
            // sCache is a private static map, read by reflection; if it were left filled, a later
            // test would resolve file roots against an earlier test's directory.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A reflection failure becomes a test failure rather than a silently stale cache.
            throw new AssertionError(e);
        }
        Context app = RuntimeEnvironment.getApplication();
        // The camera permission is granted here; the refusal test grants the same list without it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Turning on only the network provider is enough for Main to go on, as the first test
        // shows.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        for (int type : sensorTypes) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
        // setup() drives create, start and resume; idleFor then moves the looper clock 3 s ahead,
        // so Main's delayed tasks due within that time run.
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return main.get();
    }

    @Test
    public void withEverySensorMainGoesOnToBLEConnectAfterThreeSeconds() {
        Main main = startMain(SENSORS);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(BLEConnect.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertEquals("32.67017944036947", ((GlobalVariable) app).GetData("th1xc"));

        // BLEConnect is built from the very intent Main started, so it receives whatever extras
        // Main put in it.
        BLEConnect connect = Robolectric.buildActivity(BLEConnect.class, next).setup().get();
        assertTrue(connect.findViewById(R.id.StartView).isShown());
    }

    /** A refused permission and location left off are asked for once; the start then goes on, once. */
    @Test
    public void aRefusedPermissionAndLocationLeftOffAreAskedForOnceThenTheStartGoesOnOnce() {
        // CAMERA is left out of this list, so Main has to request it, which the next assertions
        // check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(provider, false);
        }
        for (int type : SENSORS) {
            shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(type));
        }
        ActivityController<Main> start = Robolectric.buildActivity(Main.class).setup();
        Main main = start.get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(main).getNextStartedActivityForResult(); // the permission's own dialog
        // The pause and resume stand in for the permission dialog closing with the camera refused.
        start.pause().resume(); // the camera refused
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        start.pause().resume(); // back from the settings with location still off
        // A third resume inside the 3 s must not schedule a second start; the count below expects
        // exactly one BLEConnect launch.
        start.pause().resume(); // and left and back again within the 3 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        int connects = 0;
        // This loop drains every started intent; the settings intent carries only an action, so
        // its component can be null.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(BLEConnect.class.getName())) connects++;
        }
        assertEquals(1, connects);
    }

    @Test
    public void withASensorMissingTheWarningsYesGoesOnToBLEConnect() {
        // Without the gyroscope, Main shows a warning instead of moving on.
        Main main = startMain(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_MAGNETIC_FIELD);
        assertNull(shadowOf(main).getNextStartedActivity());
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.Sensor_Warning), shadowOf(warning).getMessage().toString());
        // Clicking the negative button continues the start; idle() then runs the work it posts to
        // the main looper.
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BLEConnect.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
