/*
 * Drives M2D's laser measuring under Robolectric, with a MeterStandIn in place of the meter. open
 * walks BLEConnect, HomePage and the new-project button so that M2D starts from the intents those
 * screens send. Each test then taps the laser button and checks three things: the command the
 * meter last received, the distance M2D shows after the reply, and the rows left in the datalist
 * table. open sets the shared fields meter and m2d, so it must run first in every test. open and
 * tap both end with MeterStandIn.idle, so posted work has run before any assertion.
 */
package com.ixvifen.ipinrulerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Measuring with the laser meter from M2D, reached as the app reaches it: BLEConnect, HomePage, new project. */
@RunWith(RobolectricTestRunner.class)
public class M2DMeasureTest {
    private final GlobalVariable app = (GlobalVariable) RuntimeEnvironment.getApplication();
    private MeterStandIn meter;
    private M2D m2d;

    private void open(MeterStandIn meter, boolean found) {
        this.meter = meter;
        // With found set, the meter connects before BtnOK is pressed, so M2D opens with a live
        // link.
        BLEConnect connect = BLEConnectTest.startApp().get();
        app.UpdateData("FirstGuide", "1"); // the tutorial was seen on an earlier run
        if (found) {
            meter.connect();
            connect.findViewById(R.id.BtnOK).performClick();
        } else {
            app.UpdateData("ble_connect", "1"); // connected on an earlier run; the meter is off today
            // This BLEConnect is built after ble_connect is stored, so it starts from that setting
            // before BtnSkip is pressed.
            connect = Robolectric.buildActivity(BLEConnect.class).setup().get();
            connect.findViewById(R.id.BtnSkip).performClick();
        }
        // HomePage is built from the intent BLEConnect started; window focus is given as a shown
        // window would get it.
        HomePage home = Robolectric.buildActivity(HomePage.class, shadowOf(connect).getNextStartedActivity())
                .setup().windowFocusChanged(true).get();
        home.findViewById(R.id.BtnNewProject).performClick();
        m2d = Robolectric.buildActivity(M2D.class, shadowOf(home).getNextStartedActivity()).setup()
                .windowFocusChanged(true).get();
        MeterStandIn.idle();
    }

    private void tap(int id) {
        m2d.findViewById(id).performClick();
        MeterStandIn.idle();
    }

    private String text(int id) {
        return ((TextView) m2d.findViewById(id)).getText().toString();
    }

    private boolean laserOn() {
        return m2d.findViewById(R.id.BtnLaser).isSelected();
    }

    /** One reading: the laser is switched on if it is off, a second tap asks for the reading, the meter answers. */
    private void measure(int mm) {
        // laserOn reads BtnLaser's selected state, so a laser that is already lit needs only the
        // asking tap.
        if (!laserOn()) {
            tap(R.id.BtnLaser);
        }
        tap(R.id.BtnLaser);
        meter.replyDistance(mm);
    }

    private List<String> stored(String type) {
        List<String> distances = new ArrayList<>();
        // Rows are kept to the current project and one type and come back in insertion order; the
        // tests below use type 0 for single readings, 1 for the triangle, 2 for the square and 3
        // for the cube.
        try (Cursor c = GlobalVariable.sql.rawQuery("select distance from datalist where project = ? and type = ? order by id",
                new String[] {app.Project, type})) {
            while (c.moveToNext()) {
                distances.add(c.getString(0));
            }
        }
        return distances;
    }

    private String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Asserts that the latest dialog is showing before its message is read.
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void measureOnceShowsAndStoresTheReadingPlusTheOffset() {
        open(MeterStandIn.newer("25"), true);
        MeterStandIn.await(1500); // the software revision is read a second after discovery
        tap(R.id.BtnLaser);
        // The first tap sends the newer meter's switch-on command; the test checks it against the
        // expected string.
        assertEquals("AA0001BE00010001C1", meter.lastWrite());
        tap(R.id.BtnLaser);
        assertEquals("AA0000200001000021", meter.lastWrite());
        // 1825 mm is 182.5 cm; the 185 shown and stored means 2.5 cm is added to this newer
        // meter's reading.
        meter.replyDistance(1825);
        assertEquals("185", text(R.id.work4_distance));
        assertEquals(Arrays.asList("185"), stored("0"));
        assertFalse(laserOn());
    }

    @Test
    public void noReplyWithinFiveSecondsGivesTheTimeOutError() {
        open(MeterStandIn.older(), true);
        tap(R.id.BtnLaser);
        tap(R.id.BtnLaser);
        assertEquals("44", meter.lastWrite());
        // Just past the five-second wait, leaving a 300 ms margin.
        MeterStandIn.await(5300);
        assertEquals(app.getString(R.string.BLE_NoReturn), dialogMessage());
    }

    @Test
    public void continuousMeasuringShowsEachReadingWithoutStoringItUntilStopped() {
        open(MeterStandIn.older(), true);
        // BtnMeasure opens the mode choice and BtnContinue picks continuous reading.
        tap(R.id.BtnMeasure);
        tap(R.id.BtnContinue);
        tap(R.id.BtnLaser);
        // The continuous command is checked only after 800 ms, so it is sent after a delay.
        MeterStandIn.await(800);
        assertEquals("46", meter.lastWrite());
        meter.replyDistance(1234);
        // 1234 mm shows as 123.4 cm, with no offset added for the older meter.
        assertEquals("123.4", text(R.id.work4_distance));
        tap(R.id.BtnLaser);
        assertEquals("43", meter.lastWrite()); // an older meter stops on "C"
        assertFalse(laserOn());
        assertTrue(stored("0").isEmpty());
    }

    @Test
    public void theLaserGoesOnAndOffAndClosesItselfAfterThirtySeconds() {
        open(MeterStandIn.older(), true);
        tap(R.id.BtnLaser);
        assertEquals("4F", meter.lastWrite());
        assertTrue(laserOn());
        tap(R.id.BtnBigLaserBack);
        assertEquals("43", meter.lastWrite());
        assertFalse(laserOn());

        tap(R.id.BtnLaser);
        // The auto-close task is read from the screen; its scheduled time must be 30 s from now,
        // within 1 s, and the test runs it at once instead of waiting.
        TimerTask autoClose = ReflectionHelpers.getField(m2d, "closeLaserTimer");
        assertEquals(30000, autoClose.scheduledExecutionTime() - System.currentTimeMillis(), 1000);
        autoClose.run();
        MeterStandIn.idle();
        assertEquals("43", meter.lastWrite());
        assertFalse(laserOn());
    }

    @Test
    public void squareCubeAndTriangleComputeFromTheirReadings() {
        open(MeterStandIn.older(), true);
        tap(R.id.BtnMeasure);
        tap(R.id.BtnSquare);
        measure(3000);
        measure(4000);
        // The square multiplies its sides: 300 cm × 400 cm = 120000 cm², stored after the two
        // readings.
        assertEquals("120000", text(R.id.work4_distance));
        assertEquals(Arrays.asList("300", "400", "120000"), stored("2"));

        tap(R.id.BtnMeasure);
        tap(R.id.BtnCube);
        measure(1000);
        measure(2000);
        measure(3000);
        // The cube: 100 × 200 × 300 = 6000000 cm³.
        assertEquals("6000000", text(R.id.work4_distance));
        assertEquals(Arrays.asList("100", "200", "300", "6000000"), stored("3"));

        tap(R.id.BtnMeasure);
        tap(R.id.BtnTriangle);
        measure(5000);
        measure(3000);
        // The triangle takes the first reading as the long side: √(500² − 300²) = 400.
        assertEquals("400", text(R.id.work4_distance));
        assertEquals(Arrays.asList("500", "300", "400"), stored("1"));
    }

    @Test
    public void theUnitSwitchRescalesTheRows() {
        open(MeterStandIn.older(), true);
        tap(R.id.BtnMeasure);
        tap(R.id.BtnSquare);
        measure(3000);
        measure(4000);
        tap(R.id.BtnUnit);
        tap(R.id.BtnM);
        // work2 holds the first side, 300 cm shown as 3 m; work4 holds the area, 120000 cm² ÷
        // 10000 = 12 m², with pow 2.
        assertEquals("3", text(R.id.work2_distance));
        assertEquals("12", text(R.id.work4_distance));
        assertEquals("m", text(R.id.work4_unit));
        assertEquals("2", text(R.id.work4_pow));
    }

    @Test
    public void withoutTheMeterTheLaserGivesTheNotConnectedError() {
        open(MeterStandIn.older(), false);
        tap(R.id.BtnLaser);
        // With no meter linked, the first laser tap already gives the not-connected dialog.
        assertEquals(app.getString(R.string.BLE_NoLink), dialogMessage());
    }
}
