/*
 * Starts BLEConnect under Robolectric the way the app does and drives it with a MeterStandIn
 * meter, then checks what follows through the screen's views, the activities it starts, the latest
 * dialog and the GlobalVariable fields SetDfix and BLE. Each test builds its meter before
 * startApp, then calls connect and sends replies. Readings only reach the readings list through a
 * listener set on app.BLE, so listen is called after connecting and before any reply that should
 * be recorded.
 */
package com.ixvifen.ipinrulerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattService;
import android.view.View;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

/** Connecting the laser meter on BLEConnect, and BLEControl reading the meter's two reply formats. */
@RunWith(RobolectricTestRunner.class)
public class BLEConnectTest {
    /**
     * The application is the same GlobalVariable the screen writes to, so the offset and the
     * string resources can be read from it.
     */
    private final GlobalVariable app = (GlobalVariable) RuntimeEnvironment.getApplication();

    /** The app's start on a phone with every permission and sensor: Main goes on to BLEConnect. */
    static ActivityController<BLEConnect> startApp() {
        // BLEConnect is built from the intent Main itself started, so it gets whatever Main put in
        // that intent, and it is given window focus at once.
        Main main = StartTest.startMain(StartTest.SENSORS);
        return Robolectric.buildActivity(BLEConnect.class, shadowOf(main).getNextStartedActivity()).setup()
                .windowFocusChanged(true);
    }

    private static int mark(BLEConnect screen, int id) {
        // Gives the drawable resource a view's background was created from, so marks compare
        // against R.drawable ids; views without a mark are checked with assertNull instead.
        return shadowOf(screen.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private static String next(BLEConnect screen) {
        // Class name of the activity the screen started most recently.
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void withBluetoothOffItAsksForItAndScansOnceItIsOnThenTheMarksFollowTheLink() {
        MeterStandIn meter = MeterStandIn.older();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ActivityController<BLEConnect> screen = startApp();
        BLEConnect connect = screen.get();
        // With Bluetooth off, the screen's first act is the system enable request, and the first
        // step has no mark yet.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(connect).getNextStartedActivityForResult().intent.getAction());
        assertNull(connect.findViewById(R.id.BLE1).getBackground());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Regaining focus is what makes the screen look at Bluetooth again; only then does BLE1
        // get bt_done, while BLE3 waits for the link.
        screen.windowFocusChanged(true);
        assertEquals(R.drawable.bt_done, mark(connect, R.id.BLE1));
        assertNull(connect.findViewById(R.id.BLE3).getBackground());

        meter.connect();
        assertEquals(R.drawable.bt_done, mark(connect, R.id.BLE3));
        assertEquals(View.VISIBLE, connect.findViewById(R.id.BtnOK).getVisibility());
    }

    @Test
    public void onAPhoneWithoutBluetoothItAsksForItAndShowsTheFirstStep() {
        // Even with no Bluetooth support, the screen still asks for it rather than failing.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BLEConnect connect = startApp().get();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(connect).getNextStartedActivityForResult().intent.getAction());
        assertNull(connect.findViewById(R.id.BLE1).getBackground());
    }

    @Test
    public void okLeadsToTheTutorialOnTheFirstRunAndSkipShowsOnlyAfterAFirstConnection() {
        MeterStandIn meter = MeterStandIn.older();
        BLEConnect first = startApp().get();
        assertEquals(View.GONE, first.findViewById(R.id.BtnSkip).getVisibility());
        meter.connect();
        first.findViewById(R.id.BtnOK).performClick();
        assertEquals(TeachGuide.class.getName(), next(first));

        // This second screen is built without Main. Skip now shows because the first run made a
        // connection, and it goes straight to HomePage instead of the tutorial.
        BLEConnect later = Robolectric.buildActivity(BLEConnect.class).setup().get();
        assertEquals(View.VISIBLE, later.findViewById(R.id.BtnSkip).getVisibility());
        later.findViewById(R.id.BtnSkip).performClick();
        assertEquals(HomePage.class.getName(), next(later));
    }

    @Test
    public void bleErrorsShowTheirDialogOnBLEConnect() {
        BLEConnect connect = startApp().get();
        // Calling TimeOut on the screen is enough to raise the dialog carrying the BLE_NoReturn
        // text.
        connect.TimeOut();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.BLE_NoReturn), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void aNewerMetersSoftwareRevisionSetsTheOffset() {
        MeterStandIn meter = MeterStandIn.newer("25");
        startApp();
        meter.connect();
        MeterStandIn.await(1500);
        // The software revision "25" gives an offset of 2.5, read only after
        // MeterStandIn.await(1500).
        assertEquals(2.5, app.SetDfix, 1e-9);
    }

    @Test
    public void aNewerMeterWithoutAHardwareRevisionStillSetsTheOffset() {
        MeterStandIn meter = MeterStandIn.newer("25");
        BluetoothGattService info = ReflectionHelpers.getField(meter, "dis");
        // Drops the characteristic whose UUID begins 00002a27 (the Bluetooth hardware revision)
        // from the meter's information service, so the offset must still come from the software
        // revision alone.
        info.getCharacteristics().removeIf(c -> c.getUuid().toString().startsWith("00002a27"));
        startApp();
        meter.connect();
        MeterStandIn.await(1500);
        assertEquals(2.5, app.SetDfix, 1e-9);
    }

    /**
     * Each GetData adds the reported value parsed as a double, TimeOut adds -1 and Error adds -2,
     * so the list shows which callback fired and in what order.
     */
    private final List<Double> readings = new ArrayList<>();

    private void listen() {
        app.BLE.setOnDataListener(new BLEControl.OnDataListener() {
            @Override
            public void GetData(String cm) {
                readings.add(Double.parseDouble(cm));
            }

            @Override
            public void TimeOut() {
                readings.add(-1.0);
            }

            @Override
            public void Error() {
                readings.add(-2.0);
            }
        });
    }

    @Test
    public void anOlderMetersTextGivesMetresAsCmAndItsOffsetReplySetsTheOffset() {
        MeterStandIn meter = MeterStandIn.older();
        startApp();
        meter.connect();
        listen();
        meter.replyText("D1.825M,123456");
        meter.replyText("D12.345M,123456");
        meter.replyText("D-18.685M,123456");
        meter.replyText("V,[[[:0.05]");
        // Metre text becomes cm: D1.825M gives 182.5 and D12.345M gives 1234.5. D-18.685M gives
        // 1868.5, so the sign is not kept. The V reply adds no reading but sets the offset to 5.0
        // from 0.05.
        assertEquals(3, readings.size());
        assertEquals(182.5, readings.get(0), 1e-9);
        assertEquals(1234.5, readings.get(1), 1e-9);
        assertEquals(1868.5, readings.get(2), 1e-9);
        assertEquals(5.0, app.SetDfix, 1e-9);
    }

    @Test
    public void aNewerMetersFrameGivesMmAsCmWhileErrorAndLaserRepliesGiveNoReading() {
        MeterStandIn meter = MeterStandIn.newer("25");
        startApp();
        meter.connect();
        listen();
        meter.reply("AA0000220003000007215E0000");
        meter.reply("EE00002200030C00");
        meter.reply("AA0001BE00010001C1");
        // Only the first AA frame yields a reading (182.5 cm); the EE frame and the second AA
        // frame add nothing, not even a TimeOut or Error entry.
        assertEquals(Arrays.asList(182.5), readings);
    }
}
