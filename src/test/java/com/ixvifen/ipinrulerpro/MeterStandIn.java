package com.ixvifen.ipinrulerpro;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

/**
 * The laser meter, for tests: a device named "iPin Meter" on Robolectric's Bluetooth shadows, with the iPin
 * service BLEControl looks for and, on a newer meter, the Device Information service. Usage:
 * <pre>
 * MeterStandIn meter = MeterStandIn.older(); // ASCII replies; MeterStandIn.newer("25"): hex frames, software revision "25" = offset 2.5 cm
 *                                            // (it switches Bluetooth on and clears BLEControl's static link state: make it first)
 * BLEConnectTest.startApp();                 // or any screen whose BLEControl is scanning (BLEConnect, or M2D with no BLE yet)
 * meter.connect();                           // the scan finds it: BLEControl connects, discovers, enables notifications
 * meter.lastWrite();                         // the last command the app wrote, as hex: "44" = "D" (older), "AA0000200001000021" (newer)
 * meter.replyDistance(1825);                 // answer with 1825 mm in the meter's format; the main looper is idled after
 * meter.replyText(",[[[:0.05]");             // any other ASCII reply of an older meter; meter.reply("EE...") any hex frame
 * MeterStandIn.await(5300);                  // real time for java.util.Timers (5 s reply wait, 1 s offset read), idling the looper
 * </pre>
 * To stay silent, just don't reply: BLEControl's own 5 s timer then reports TimeOut.
 */
public class MeterStandIn {
    private final boolean newer;
    private final BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
    private final List<String> writes = new ArrayList<>();
    private final BluetoothGattService ipin = new BluetoothGattService(
            UUID.fromString("0003CDD0-0000-1000-8000-00805F9B0131"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattService dis = new BluetoothGattService(
            UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic notify;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean notifying;

    public static MeterStandIn older() {
        return new MeterStandIn(null);
    }

    public static MeterStandIn newer(String softwareRevision) {
        return new MeterStandIn(softwareRevision);
    }

    private MeterStandIn(String softwareRevision) {
        newer = softwareRevision != null;
        // A fresh process: BLEControl keeps the link state in a static field, which would outlive a test.
        ReflectionHelpers.setStaticField(BLEControl.class, "mState", BLEControl.STATE_DISCONNECTED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(device).setName("iPin Meter");
        ipin.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0003CDD2-0000-1000-8000-00805F9B0131"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(UUID.fromString("0003CDD1-0000-1000-8000-00805F9B0131"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        ipin.addCharacteristic(notify);
        if (newer) {
            String[][] revisions = {{"2a26", "FW1.0"}, {"2a27", "HW1.0"}, {"2a28", softwareRevision}};
            for (String[] revision : revisions) {
                BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(
                        UUID.fromString("0000" + revision[0] + "-0000-1000-8000-00805f9b34fb"),
                        BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
                c.setValue(revision[1]);
                dis.addCharacteristic(c);
            }
        }
    }

    /** The running scan finds the meter; the link comes up and BLEControl discovers the services. */
    public void connect() {
        // The advertisement: one "complete local name" (0x09) entry of 1 + 10 bytes.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes("\u000B\u0009iPin Meter".getBytes()), -50, 0);
        for (ScanCallback scan : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        if (gatts.isEmpty()) {
            throw new AssertionError("no scan was running, so the app did not connect");
        }
        gatt = gatts.get(gatts.size() - 1);
        ShadowBluetoothGatt link = shadowOf(gatt);
        link.addDiscoverableService(ipin);
        if (newer) {
            link.addDiscoverableService(dis);
        }
        app = link.getGattCallback();
        link.setGattCallback(new Platform());
        link.notifyConnection(device.getAddress());
        idle();
    }

    /** The last command BLEControl wrote to the write characteristic, as hex, or null. */
    public String lastWrite() {
        return writes.isEmpty() ? null : writes.get(writes.size() - 1);
    }

    /** A reading in mm, as the meter sends it: metres in ASCII "…M," text, or the AA0000220003 frame in mm. */
    public void replyDistance(int mm) {
        if (newer) {
            reply(String.format(Locale.US, "AA0000220003%08X000000", mm));
        } else {
            replyText("D" + String.format(Locale.US, "%.3f", mm / 1000.0) + "M,123456");
        }
    }

    public void replyText(String ascii) {
        reply(hex(ascii.getBytes()));
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /** A notification from the meter, given as hex, delivered as Android does, then handled by the app. */
    public void reply(String hex) {
        if (!notifying) {
            throw new AssertionError("the app has not enabled the meter's notifications");
        }
        byte[] value = new byte[hex.length() / 2];
        for (int i = 0; i < value.length; i++) {
            value[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        notify.setValue(value);
        app.onCharacteristicChanged(gatt, notify);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets real time pass for java.util.Timer tasks, running what they post to the main looper. */
    public static void await(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            idle();
            LockSupport.parkNanos(20_000_000);
        } while (System.currentTimeMillis() < end);
        idle();
    }

    /** What Android adds to the shadow gatt: it reports reads through the old callback too, and link loss later, not inside disconnect(). */
    private class Platform extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            if (state == BluetoothGatt.STATE_CONNECTED) {
                app.onConnectionStateChange(g, status, state);
            } else {
                new Handler(Looper.getMainLooper()).post(() -> app.onConnectionStateChange(g, status, state));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            writes.add(hex(c.getValue()));
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, status);
        }
    }
}
