/*
 * Finds a laser distance meter over Bluetooth LE, keeps one GATT link to it and turns its replies
 * into readings for an OnDataListener. A scan callback connects to the first advertiser whose name
 * contains "iPin". The GATT callback then discovers services, keeps the write characteristic and
 * turns on notifications. If the standard Device Information service is present, it switches to
 * the newer binary protocol (NewVer). sendData writes commands, and notifications and reads are
 * stored in ResultCode and posted as numbered messages to one Handler, which parses them and calls
 * the listeners. Timer/TimerTask pairs drive a five-second reply timeout, a two-second rescan
 * after a disconnect, and a delayed chain of revision reads that ends by setting
 * globalVariable.SetDfix. initial and both listener setters must be called before scanning, since
 * scanning, connecting and logging use them without null checks.
 */
package com.ixvifen.ipinrulerpro;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * One instance holds at most one GATT link in mBtGatt; mbluetoothDevice doubles as the guard that
 * lets only the first matching scan result start a connection.
 */
public class BLEControl {
    /**
     * Same values as BluetoothProfile's connection states; the code itself compares mState against
     * the BluetoothProfile constants.
     */
    public final static int STATE_DISCONNECTED = 0;
    public final static int STATE_CONNECTING = 1;
    public final static int STATE_CONNECTED = 2;
    public final static int STATE_DISCONNECTING = 3;
    private OnBLEListener BLEListener;
    private OnDataListener DataListener;
    private GlobalVariable globalVariable;
    public BluetoothAdapter mBluetoothAdapter;
    public BluetoothDevice mbluetoothDevice;
    /**
     * Set by Connect and cleared by DisConnect after close; the handler checks it before each
     * revision read because the link can drop while the chain is pending.
     */
    private BluetoothGatt mBtGatt = null;
    // 狀態值
    private static int mState;

    /**
     * Single slot for the latest hex string from the meter: GATT callbacks write it on their
     * thread and the handler reads it when the message is processed, so it holds the most recent
     * value, not a queue.
     */
    private String ResultCode = "";
    private String ReturnData = "";
    /**
     * Set by ResetTimer; readCharacteristicValue forwards reads from characteristics other than
     * the revision ones only while it is false.
     */
    private boolean timeout = false;
    /**
     * Reply timer for one-shot measurements: sendData schedules waitreturn 5000 ms after a "D"
     * command, and ResetTimer cancels it when a reply is handled.
     */
    private Timer timer = new Timer();
    private WaitReturn waitreturn = new WaitReturn();
    /**
     * Reconnect timer: ResetBLETimer schedules reconnect 2000 ms after a disconnect or failed
     * discovery, which posts message 0 to rescan.
     */
    private Timer bletimer = new Timer();
    private ReConnect reconnect = new ReConnect();

    /**
     * Found in onServicesDiscovered; sendData writes every command through this characteristic.
     */
    private BluetoothGattCharacteristic IPIN_WRITE_REQ = null; // 寫入的方法
    private BluetoothGattCharacteristic IPIN_NOTIFY_REQ = null; // 讀取
    /**
     * Vendor service holding the write and notify characteristics, matched by UUID equality in
     * onServicesDiscovered.
     */
    private UUID IPIN_UUID = UUID
            .fromString("0003CDD0-0000-1000-8000-00805F9B0131");
    private UUID IPIN_WRITE_UUID = UUID
            .fromString("0003CDD2-0000-1000-8000-00805F9B0131");
    /**
     * Characteristic whose notifications carry measurement replies; onCharacteristicChanged
     * ignores changes on any other UUID.
     */
    private UUID IPIN_NOTIFY_UUID = UUID
            .fromString("0003CDD1-0000-1000-8000-00805F9B0131");

    //停止連續測量 X
    byte[] STOP_CONTINUOUS_MEASURE = {(byte) 0x58};
    //開始連續測量 F
    byte[] CONTINUOUS_MEASURE = {(byte) 0xAA, (byte) 0x00, (byte) 0x00, (byte) 0x20, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x04, (byte) 0x25};
    //開始一次測量 D
    byte[] ONE_SHOT_MEASURE = {(byte) 0xAA, (byte) 0x00, (byte) 0x00, (byte) 0x20, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x21};
    //讀取機器軟體版本號
    byte[] READ_SW_VERSION = {(byte) 0xAA, (byte) 0x80, (byte) 0x00, (byte) 0x0C, (byte) 0x8C};
    //開啟雷射
    byte[] OPEN_LASER = {(byte) 0xAA, (byte) 0x00, (byte) 0x01, (byte) 0xBE, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x01, (byte) 0xC1};
    //關閉雷射
    byte[] CLOSE_LASER = {(byte) 0xAA, (byte) 0x00, (byte) 0x01, (byte) 0xBE, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0xC0};

    /**
     * Device Information characteristics cached during discovery; readCharacteristicValue tells
     * their read results apart by comparing object references with these fields.
     */
    private BluetoothGattCharacteristic BLE_HW_REVISION = null;
    private BluetoothGattCharacteristic BLE_FW_REVISION = null;
    private BluetoothGattCharacteristic BLE_SW_REVISION = null;
    /**
     * Standard Bluetooth Device Information service; finding it during discovery is what sets
     * NewVer.
     */
    UUID BLE_DIS = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    UUID DIS_MODEL_NAME = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    UUID DIS_SW_REVISION = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    UUID DIS_FW_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    UUID DIS_HW_REVISION = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    /**
     * Only printed in log lines; sendData resets it to zero before each write.
     */
    private int count = 0;//讀取計算次數;
    private boolean FirstConnect = false;
    /**
     * Public so callers can tell whether a scan is believed to be running.
     */
    public boolean isScanDevice = false;
    /**
     * Chooses the protocol: false sends text-encoded keys and parses replies in handler case 2,
     * true sends fixed frames and parses hex in case 3.
     */
    public boolean NewVer = false;
    /**
     * Delayed starter for the revision read chain; GetDisDataTimer replaces both before each
     * schedule.
     */
    private TimerBleDis timerBleDis = new TimerBleDis();
    private Timer BleDisTimer = new Timer();

    //分OS 版本讀取
    // 搜尋 BLE 終端裝置
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            StringBuffer hex = new StringBuffer();
            byte[] data = result.getScanRecord().getBytes();
            for (int i = 0; i < data.length; i++) {
                hex.append(Integer.toHexString(data[i] & 0xff));
            }
            //掃到iPin 名稱的裝置
            if (result.getDevice().getName() != null) {
                // indexOf >= 0 matches "iPin" anywhere in the advertised name, so "My iPin 2" also
                // matches.
                if (result.getDevice().getName().indexOf("iPin") >= 0) {
                    // Null only before any Connect or after scanLeDevice(true) clears it, so
                    // further advertisements are ignored once Connect has run.
                    if (mbluetoothDevice == null) {
                        SaveLog("硬體名稱:" + result.getDevice().getName());
                        SaveLog("嘗試連接");
                        BLEListener.OnStart();
                        // Scanning stops before connectGatt; Connect then sets mbluetoothDevice,
                        // which closes the guard above.
                        scanLeDevice(false);
                        Connect(result.getDevice());
                    }
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };

    // 搜尋 BLE 終端裝置
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        // Pre-API-21 counterpart of mScanCallback with the same name match, guard and connect
        // steps.
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi,
                             byte[] scanRecord) {
            StringBuffer hex = new StringBuffer();
            for (int i = 0; i < scanRecord.length; i++) {
                hex.append(Integer.toHexString(scanRecord[i] & 0xff));
            }
            //掃到iPin 名稱的裝置
            if (device.getName() != null) {
                if (device.getName().indexOf("iPin") >= 0) {
                    if (mbluetoothDevice == null) {
                        SaveLog("硬體名稱:" + device.getName());
                        SaveLog("嘗試連接");
                        BLEListener.OnStart();
                        scanLeDevice(false);
                        Connect(device);
                    }
                }
            }
        }
    };

    // 這是聯結之後 .. 在做的事情
    private BluetoothGattCallback mBtGattCallback = new BluetoothGattCallback() {
        /**
         * 連線狀態異動的結果
         * status 0 :成功
         * status 1 :失敗
         * newState : 2 已連線 ,newState : 0 斷線
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, final int status,
                                            final int newState) {
            // 此 status 為其他原因,與連接嘗試之競爭條件
            ShowLog("onConnectionStateChange:" + status + " new status: " + newState);

            // 當 new status 顯示為 連線上 STATE_CONNECTED[常數值為2 ]
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                synchronized (mBtGattCallback) {
                    mState = BluetoothProfile.STATE_CONNECTED;
                }
                // OnConnect fires here on link-up and again in onServicesDiscovered once the write
                // characteristic is found; the discoverServices call below leads to
                // onServicesDiscovered.
                SaveLog("connected OK ");
                // 連接成功
                BLEListener.OnConnect();
                // 並且去嗅探 連線上,可用的服務
                mBtGatt.discoverServices();
            }
            // 斷線
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                synchronized (mBtGattCallback) {
                    mState = BluetoothProfile.STATE_DISCONNECTED;
                }
                // DisConnect closes the GATT client and tells the listener; ResetBLETimer then
                // rescans after 2 s, so a dropped link reconnects to the first matching meter
                // found again.
                DisConnect();
                ResetBLETimer();
            }
        };

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            ShowLog("onServicesDiscovered");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Cleared first so a meter without the Device Information service falls back to
                // the text protocol even after a newer meter was connected before.
                NewVer = false;
                // gatt.getServices() 為此裝置所有的服務 ( 可用的服務 )
                List<BluetoothGattService> services = mBtGatt.getServices();
                for (int i = 0; i < services.size(); i++) {
                    //切換做讀寫藍芽編號
                    ShowLog("service[" + i + "]:" + services.get(i).getUuid());
                    if (services.get(i).getUuid().equals(IPIN_UUID)) {
                        List<BluetoothGattCharacteristic> characteristics = services
                                .get(i).getCharacteristics();
                        for (int j = 0; j < characteristics.size(); j++) {
                            ShowLog("characteristic[" + j + "]("
                                    + characteristics.get(j).getProperties() + "):"
                                    + characteristics.get(j).getUuid() + "");
                            if (characteristics.get(j).getUuid()
                                    .equals(IPIN_WRITE_UUID))
                                IPIN_WRITE_REQ = mBtGatt.getService(IPIN_UUID)
                                        .getCharacteristic(IPIN_WRITE_UUID);
                            // PROPERTY_READ:2 =>full read
                            // PROPERTY_NOTIFY:16 => listen
                            if (characteristics.get(j).getUuid()
                                    .equals(IPIN_NOTIFY_UUID)) {
                                //啟動監聽
                                enableNotifications(characteristics.get(j));
                            }
                        }
                    }
                    // Finding this service alone marks the meter as newer; none of its
                    // characteristics need to be present for that.
                    if (services.get(i).getUuid().equals(BLE_DIS)) {
                        NewVer = true;
                        List<BluetoothGattCharacteristic> characteristics = services
                                .get(i).getCharacteristics();
                        for (int j = 0; j < characteristics.size(); j++) {
                            ShowLog("characteristic[" + j + "]("
                                    + characteristics.get(j).getProperties() + "):"
                                    + characteristics.get(j).getUuid() + "");
                            if (characteristics.get(j).getUuid()
                                    .equals(DIS_FW_REVISION))
                                BLE_FW_REVISION = mBtGatt
                                        .getService(BLE_DIS)
                                        .getCharacteristic(DIS_FW_REVISION);
                            if (characteristics.get(j).getUuid()
                                    .equals(DIS_HW_REVISION))
                                BLE_HW_REVISION = mBtGatt
                                        .getService(BLE_DIS)
                                        .getCharacteristic(DIS_HW_REVISION);
                            if (characteristics.get(j).getUuid()
                                    .equals(DIS_SW_REVISION))
                                BLE_SW_REVISION = mBtGatt
                                        .getService(BLE_DIS)
                                        .getCharacteristic(DIS_SW_REVISION);
                        }
                    }
                }
                // Discovery counts as a usable connection only when a write characteristic is set;
                // otherwise no second OnConnect is sent and the link stays open.
                if (IPIN_WRITE_REQ != null) {
                    SaveLog("連線成功");
                    //連接成功
                    BLEListener.OnConnect();
                    // Starts the revision read chain 1000 ms later through TimerBleDis and
                    // ReadDeviceOffset, and only when a software revision characteristic was
                    // found.
                    if (BLE_SW_REVISION != null) {
                        GetDisDataTimer(true, 1000);
                    }
                }
            } else {
                // A failed discovery is handled like a disconnect: close the link and rescan after
                // 2 s.
                SaveLog("連線失敗");
                DisConnect();
                ResetBLETimer();
            }
        }

        /**
         * 啟動對 iPin裝置,即時的監聽.
         *
         * @param characteristic
         * @return
         */
        protected final boolean enableNotifications(
                final BluetoothGattCharacteristic characteristic) {
            // Returns false with no side effects when there is no link, no characteristic or no
            // notify property; after enabling locally it also returns false when the
            // characteristic lacks a Client Characteristic Configuration descriptor.
            final BluetoothGatt gatt = mBtGatt;
            if (gatt == null || characteristic == null)
                return false;

            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0)
                return false;

            Log.d("BLE", "gatt.setCharacteristicNotification("
                    + characteristic.getUuid() + ", true)");
            // This only makes Android deliver notifications to this callback; the descriptor write
            // below is what asks the peripheral to send them.
            gatt.setCharacteristicNotification(characteristic, true);
            final BluetoothGattDescriptor clientConfig = characteristic
                    .getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
            if (clientConfig == null)
                return false;

            clientConfig
                    .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            Log.v("BLE", "Enabling notifications for "
                    + characteristic.getUuid());
            Log.d("BLE", "gatt.writeDescriptor("
                    + CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID
                    + ", value=0x01-00)");
            // The result says whether Android accepted the write request, not whether the
            // peripheral applied it.
            return gatt.writeDescriptor(clientConfig);
        }

        // Standard Client Characteristic Configuration descriptor, written to switch notifications
        // or indications on.
        private final UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID
                .fromString("00002902-0000-1000-8000-00805f9b34fb");

        // Same steps as enableNotifications for characteristics with the indicate property,
        // writing the indication value instead.
        protected final boolean enableIndications(
                final BluetoothGattCharacteristic characteristic) {
            final BluetoothGatt gatt = mBtGatt;
            if (gatt == null || characteristic == null)
                return false;

            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0)
                return false;

            Log.d("BLE", "gatt.setCharacteristicNotification("
                    + characteristic.getUuid() + ", true)");
            gatt.setCharacteristicNotification(characteristic, true);
            final BluetoothGattDescriptor clientConfig = characteristic
                    .getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
            if (clientConfig == null)
                return false;

            clientConfig
                    .setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            Log.v("BLE", "Enabling indications for "
                    + characteristic.getUuid());
            Log.d("BLE", "gatt.writeDescriptor("
                    + CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID
                    + ", value=0x02-00)");
            return gatt.writeDescriptor(clientConfig);
        }

        /**
         * @param gatt
         * @param characteristic
         * @param status 回應狀態碼,接收設備資料結果.
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         final BluetoothGattCharacteristic characteristic, int status) {
            ShowLog("onCharacteristicRead:" + status);
            // 狀態碼來自於 BluetoothGatt.java
            // 狀態常數,值為0代表成功
            if (status == BluetoothGatt.GATT_SUCCESS) {
                ShowLog("char:" + characteristic.getValue());
                // Only successful, non-empty reads reach readCharacteristicValue, so a failed
                // revision read ends the chain at that step.
                if (characteristic.getValue().length > 0) {
                    // 接收藍芽資料
                    readCharacteristicValue(characteristic);
                }
            }

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            // status 0成功,3不允許寫入,257失敗
            ShowLog("onCharacteristicWrite");
            // Only failure and write-not-permitted reach DataListener.Error; any other status is
            // ignored.
            switch (status) {
                case BluetoothGatt.GATT_SUCCESS:
                    ShowLog("GATT_SUCCESS");
                    break;
                case BluetoothGatt.GATT_FAILURE:
                    ShowLog("GATT_FAILURE");
                    DataListener.Error();
                    break;
                case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                    ShowLog("GATT_WRITE_NOT_PERMITTED");
                    DataListener.Error();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            ShowLog("onCharacteristicChanged");
            //回傳資料
            if (characteristic.getUuid().equals(IPIN_NOTIFY_UUID)) {
                String str = globalVariable.byte2Hex(characteristic.getValue());
                ShowLog("IPIN_NOTIFY_UUID:" + str);
                ResultCode = str;
                Message message = new Message();
                if (NewVer) {
                    message.what = 3;
                } else {
                    message.what = 2;
                }
                handler.sendMessage(message);
            }
        }
    };

    /**
     * Codes: 0 rescan, 1 reply timeout, 2 old-protocol reply, 3 new-protocol reply, 4/5/6
     * firmware, hardware and software revision. Built with the looper of the thread that
     * constructs BLEControl, so these steps run there rather than on GATT or Timer threads.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: // 重新連線
                    scanLeDevice(true);
                    break;
                // Posted by WaitReturn 5 s after a "D" command when no reply was handled in
                // between.
                case 1: // 等待逾時
                    ResetTimer();
                    DataListener.TimeOut();
                    break;
                case 2:// 取得結果
                    // 取得資料
                    String dd = ResultCode;
                    dd = globalVariable.decode(dd);
                    ShowLog("[" + count + "]接收資料[" + ResultCode + "][" + dd + "]");
                    // Any reply cancels the pending timeout, even one that yields no distance.
                    ResetTimer();
                    String distance = "";
                    double d = 0;
                    // 1次測量
                    // E18.953M,
                    if (dd.length() == 14) {
                        if (dd.substring(6, 8).equals("M,")) {
                            distance = dd.substring(1, 6);
                            distance = distance.trim();
                            distance = globalVariable.ChangePoint(distance);
                            d = Double.parseDouble(distance) * 100; // M換算CM
                        }
                    }
                    // 2次測量
                    // E18.9852M,
                    if (dd.length() == 15) {
                        if (dd.substring(7, 9).equals("M,")) {
                            distance = dd.substring(1, 7);
                            distance = distance.trim();
                            distance = globalVariable.ChangePoint(distance);
                            d = Double.parseDouble(distance) * 100; // M換算CM
                        }
                    }
                    // 3次測量
                    // E-18.6851M,
                    if (dd.length() == 16) {
                        if (dd.substring(8, 10).equals("M,")) {
                            distance = dd.substring(2, 8);
                            distance = distance.trim();
                            distance = globalVariable.ChangePoint(distance);
                            d = Double.parseDouble(distance) * 100; // M換算CM
                        }
                    }
                    // Counts the A's and B's from the first "A", then reads the next two digits.
                    // "AAABB32" gives 3 A's, 2 B's and digits 3 and 2, logging "Firmware:V32". A
                    // leading 0 digit leaves digitA at 0, so the following digit becomes digitA.
                    // The scan stops at the first other character.
                    if (dd.contains("AAA") && dd.contains("B")) {
                        int cstart = dd.indexOf("A");
                        String ver = dd.substring(cstart);
                        int A = 0, B = 0, digitA = 0;
                        String vA = "";
                        int digitB = 0;
                        try {
                            for (int i = 0; i < ver.length(); i++) {
                                vA = ver.substring(i, (i + 1));
                                if (vA.equals("A")) {
                                    A += 1;
                                    continue;
                                }
                                if (vA.equals("B")) {
                                    B += 1;
                                    continue;
                                }
                                String result = "";
                                if (vA.matches("^[0-9]{1}$")) { // 判断是否为数值
                                    result = vA;
                                    if (digitA == 0) {
                                        digitA = Integer.parseInt(result);
                                        continue;
                                    } else {
                                        digitB = Integer.parseInt(result);
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                            // Logged only when both counts match their digits and are non-zero;
                            // the result is used for nothing else.
                            if (A == digitA) {
                                if (B == digitB) {
                                    if (A > 0 && B > 0) {
                                        SaveLog("Firmware:V" + A + B);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Takes the text after ",[[[:" up to the next "]" as a correction and stores
                    // it in centimetres, so ",[[[:0.5]" sets SetDfix to 50.0. If ",[[[:" is
                    // absent, indexOf gives -1 and parsing starts at index 4. A parse failure
                    // leaves SetDfix unchanged.
                    if (dd.contains("[:")) {
                        try {
                            int cstart = dd.indexOf(",[[[:") + 5;
                            dd = dd.substring(cstart);
                            if (dd.contains("]")) {
                                int fstart = dd.indexOf("]");
                                String fix = "";
                                fix = dd.substring(0, fstart);// 取得修正值
                                double df = Double.parseDouble(globalVariable.ChangePoint(fix));
                                df = df * 100; // 10進位換算cm
                                globalVariable.SetDfix = df;// 設定修正值
                                SaveLog("D(fix):" + globalVariable.SetDfix);// 設定修正值
                            }
                        } catch (Exception e) {
                        }
                    }
                    // Only positive distances reach the listener; zero or unparsed replies are
                    // dropped.
                    if (d > 0) {
                        DataListener.GetData(String.valueOf(d));
                    }
                    break;
                case 3:// 取得結果 新版本
                    // 取得資料
                    String de = "";
                    de = ResultCode;
                    ShowLog("[" + count + "]" + "接收資料" + "[" + de + "]");
                    ResetTimer();
                    String vv = "";
                    double dx = 0;
                    // 1次測量
                    // AA000D4D0024003D3C00
                    // AA0001AB0001002900F9
                    if (de.length() >= 14) {
                        // A reply with this prefix yields no reading, because dx stays 0.
                        if (de.substring(0, 14).equals("AA0001BE000100")) {
                            vv = "";
                        }
                    }
                    // 2次測量
                    // AA0000220003000000266F0000
                    // AA0000220003000007215E0000
                    if (de.length() >= 24) {
                        // Requires at least 24 characters. The 8 hex digits at indexes 12–19 hold
                        // the value in tenths, so "000009C4" is 2500 and gives dx = 250.0.
                        if (de.substring(0, 12).equals("AA0000220003")) {
                            vv = de.substring(12, 20);
                            long t = Long.parseLong(vv, 16);
                            vv = String.valueOf(t);
                            // 先空著文字以後判斷是否要用
                            long t2 = Long.parseLong(de.substring(20, 24), 16);
                            String.valueOf(t2);
                            vv = vv.trim();
                            vv = globalVariable.ChangePoint(vv);
                            dx = Double.parseDouble(vv) / 10;
                        }
                    }
                    //錯誤碼
                    if (de.length() >= 16) {
                        // Error frame starting with "EE": hex digits 14–15 are logged as a decimal
                        // code, so "1A" logs 26, and the listener gets nothing.
                        if (de.substring(0, 2).equals("EE")) {
                            vv = de.substring(14, 16);
                            long t = Long.parseLong(vv, 16);
                            vv = String.valueOf(t);
                            ShowLog("Error Code:" + vv);
                        }
                    }

                    if (dx > 0) {
                        DataListener.GetData(String.valueOf(dx));
                    }
                    break;
                case 4:// 取得結果
                    // 取得資料
                    String fw = ResultCode;
                    fw = globalVariable.decode(fw);
                    ShowLog("[" + count + "]接收資料["
                            + ResultCode + "][" + fw + "]");
                    // The firmware text is only logged; ResetTimer below still cancels any pending
                    // reply timeout.
                    SaveLog("Firmware:" + fw);
                    ResetTimer();
                    //讀取HW VER; a meter without one goes on to the SW VER, and a dropped link reads nothing
                    if (mBtGatt != null)
                        mBtGatt.readCharacteristic(BLE_HW_REVISION != null ? BLE_HW_REVISION : BLE_SW_REVISION);
                    break;
                case 5:// 取得結果
                    // 取得資料
                    String hw = ResultCode;
                    hw = globalVariable.decode(hw);
                    ShowLog("[" + count + "]接收資料["
                            + ResultCode + "][" + hw + "]");
                    SaveLog("Hardware:" + hw);
                    ResetTimer();
                    //讀取SW VER
                    if (mBtGatt != null)
                        mBtGatt.readCharacteristic(BLE_SW_REVISION);
                    break;
                // Last step of the revision chain: the decoded software revision text is read as a
                // number and scaled by 0.1 into SetDfix, so "20" gives 2.0.
                case 6:// 取得結果
                    // 取得資料
                    String vs = ResultCode;
                    vs = globalVariable.decode(vs);
                    ShowLog("[" + count + "]接收資料["
                            + ResultCode + "][" + vs + "]");
                    double df2 = Double.parseDouble(globalVariable.ChangePoint(vs));
                    df2 = df2 * 0.1; // 10進位換算cm
                    globalVariable.SetDfix = df2;// 設定修正值
                    SaveLog("D(fix):" + globalVariable.SetDfix);
                    ResetTimer();
                    break;
            }

        }
    };

    /**
     * Must run before the other methods, because the context, activity, logging and encode/decode
     * helpers all come from globalVariable.
     */
    public void initial(GlobalVariable globalVariable) {
        this.globalVariable = globalVariable;
    }

    // BLE開始連線
    public void Connect(BluetoothDevice device) {
        // Setting mbluetoothDevice here closes the scan-callback guard. With autoConnect false,
        // connectGatt makes a direct attempt whose outcome arrives in onConnectionStateChange.
        mbluetoothDevice = device;
        mBtGatt = mbluetoothDevice.connectGatt(globalVariable.context, false,
                mBtGattCallback);
        if (FirstConnect) {
            DisConnect();
            ResetBLETimer();
            FirstConnect = false;
        }
    }

    // BLE 中斷連線
    public void DisConnect() {
        // Logged even with no link. With no mBtGatt it returns before touching state or listeners.
        // After close the GATT client cannot be reused, so it is cleared. An exception in this
        // block skips OnDisconnect.
        SaveLog("中斷連線");
        if (mBtGatt == null)
            return;
        try {
            synchronized (mBtGattCallback) {
                mState = BluetoothProfile.STATE_DISCONNECTED;
            }
            mBtGatt.disconnect();
            mBtGatt.close();
            mBtGatt = null;
            //連接中斷
            BLEListener.OnDisconnect();
        } catch (Exception e) {
        }
    }

    //回傳狀態
    public Boolean isConnect() {
        // mState is static, so this reflects the last state set by any instance; only
        // BluetoothProfile.STATE_CONNECTED counts as connected.
        Boolean connecting;
        if (mState == BluetoothProfile.STATE_CONNECTED) {
            connecting = true;
        } else {
            connecting = false;
        }
        return connecting;
    }

// 搜尋裝置

    /**
     * 開始與結束 BLE 暪藍芽搜尋裝置
     *
     * @param enable :開關變數
     */
    public void scanLeDevice(final boolean enable) {// 避免重複搜尋
        // A call with the current flag does nothing. isScanDevice is left as it was when Bluetooth
        // is off and only the enable request was made.
        if (isScanDevice == enable) {
            return;
        }
        // LeScanCallback 透過此 mLeScanCallback 回傳搜尋結果 : 裝置名稱, 位址和廣
        // 告訊息內容
        if (mBluetoothAdapter == null) {
            // The adapter is looked up once and kept in the public field for later calls.
            BluetoothManager btManager = (BluetoothManager) globalVariable.context
                    .getSystemService(Activity.BLUETOOTH_SERVICE);
            mBluetoothAdapter = btManager.getAdapter();
        }

        // Without an adapter, or before API 21, there is no scanner to ask for.
        BluetoothLeScanner mBluetoothScanner = (mBluetoothAdapter == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? null : mBluetoothAdapter.getBluetoothLeScanner();// list or null
        //檢查是否開啟藍芽
        if (mBluetoothAdapter == null
                || !mBluetoothAdapter.isEnabled()) {
            //未開啟藍芽
            SaveLog("未開啟藍芽");
            Intent enableBtIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The activity receives request code 100 with the result. No scan starts here, so
            // scanning needs another request once Bluetooth is on.
            globalVariable.activity.startActivityForResult(
                    enableBtIntent, 100);
        } else {
            if (enable) {
                // Clearing the device reopens the guard in the scan callbacks, so the next
                // matching result connects.
                mbluetoothDevice = null;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                } else {
                    mBluetoothScanner.startScan(mScanCallback);
                }
                SaveLog("開始掃描");
            } else {
                // Exceptions from stopping the scan are only printed, and isScanDevice is still
                // set to false below.
                try {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    } else {
                        mBluetoothScanner.stopScan(mScanCallback);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            isScanDevice = enable;
        }
    }

    //讀取並回傳資料
    private void readCharacteristicValue(
            BluetoothGattCharacteristic characteristic) {
        // Routes by which cached characteristic produced the read: firmware to 4, hardware to 5,
        // software to 6. Any other read goes to the measurement parsers only while timeout is
        // false. Spaces are stripped from the hex text first.
        byte[] data = characteristic.getValue();
        String str = globalVariable.byte2Hex(data);
        str = str.replace(" ", "");
        ShowLog("回傳資料(" + data.length + "):[" + str + "]");
        //讀取韌體
        if (characteristic == BLE_FW_REVISION) {
            ResultCode = str;
            Message message = new Message();
            message.what = 4;
            handler.sendMessage(message);
        } else if (characteristic == BLE_HW_REVISION) {
            ResultCode = str;
            Message message = new Message();
            message.what = 5;
            handler.sendMessage(message);
        } else if (characteristic == BLE_SW_REVISION) {
            ResultCode = str;
            Message message = new Message();
            message.what = 6;
            handler.sendMessage(message);
        } else {
            if (!timeout) {
                ResultCode = str;
                Message message = new Message();
                if (NewVer) {
                    message.what = 3;
                } else {
                    message.what = 2;
                }
                handler.sendMessage(message);
            }
        }
    }

    // key指令送出
    public void sendData(String key) {
        // Default bytes come from encode(key) then hex2Byte. With NewVer, F, O, S, D, C and R are
        // replaced by fixed frames and other keys keep the encoded bytes. With the old protocol
        // only "S" is remapped, to the encoding of "C".
        if (isConnect()) {
            try {
                byte[] btData = null;
                btData = globalVariable.hex2Byte(globalVariable.encode(key));
                if (NewVer) {
                    switch (key) {
                        case "F":
                            btData = CONTINUOUS_MEASURE;
                            break;
                        case "O":
                            btData = OPEN_LASER;
                            break;
                        case "S":
                            btData = STOP_CONTINUOUS_MEASURE;
                            break;
                        case "D":
                            btData = ONE_SHOT_MEASURE;
                            break;
                        case "C":
                            btData = CLOSE_LASER;
                            break;
                        case "R":
                            btData = READ_SW_VERSION;
                            break;
                    }
                } else {
                    switch (key) {
                        case "S":
                            btData = globalVariable.hex2Byte(globalVariable.encode("C"));
                            break;
                    }
                }
                // A null or empty payload sends nothing and leaves the timers untouched.
                if (null != btData && btData.length > 0) {
                    IPIN_WRITE_REQ.setValue(btData);
                    mBtGatt.writeCharacteristic(IPIN_WRITE_REQ);
                    ShowLog("發送資料[" + key + "]");
                    count = 0;
                    timeout = false;
                    // Cancels any earlier wait before a new one may be armed.
                    ResetTimer();
                    // Only the one-shot "D" command clears ResultCode and arms the 5000 ms reply
                    // timeout; other commands never time out.
                    if (key.equals("D")) {
                        ResultCode = "";
                        timer.schedule(waitreturn, 5000);
                    }
                }
            } catch (Exception e) {
            }
        } else {
            // When not connected, an error is shown through globalVariable and nothing is written.
            globalVariable.ShowError("", "藍芽尚未連線");
        }
    }

    /**
     * Starts the revision chain with the firmware read; called from TimerBleDis it runs on the
     * Timer thread. The result returns through onCharacteristicRead, and handler cases 4, 5 and 6
     * each request the next read.
     */
    public void ReadDeviceOffset() {
        if (isConnect()) {
            mBtGatt.readCharacteristic(BLE_FW_REVISION);
        }
    }

    // 取得版本相關資訊
    private void GetDisDataTimer(boolean enabled, int delay) {
        // A scheduled or cancelled TimerTask cannot be scheduled again and a cancelled Timer
        // rejects new tasks, so both are replaced first; with enabled false this only cancels a
        // pending run.
        try {
            BleDisTimer.cancel();
            timerBleDis = new TimerBleDis();
            BleDisTimer.purge();
            BleDisTimer.cancel();
            BleDisTimer = new Timer();
        } catch (Exception e) {
        }
        if (enabled) {
            BleDisTimer.schedule(timerBleDis, delay);
        }
    }

    public void setOnBLEListener(OnBLEListener listener) {
        this.BLEListener = listener;
    }

    public void setOnDataListener(OnDataListener listener) {
        this.DataListener = listener;
    }

    /**
     * The same replace-before-reuse step for the reply timer, which also sets timeout. It runs on
     * every handled reply, on the timeout itself and before each send.
     */
    private void ResetTimer() {
        try {
            waitreturn.cancel();
            waitreturn = new WaitReturn();
            timer.purge();
            timer.cancel();
            timer = new Timer();
            timeout = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call replaces any pending rescan with one 2000 ms from now and always schedules it, so
     * repeated disconnect events lead to a single rescan.
     */
    private void ResetBLETimer() {
        try {
            ShowLog("ResetBLETimer");
            reconnect.cancel();
            reconnect = new ReConnect();
            bletimer.purge();
            bletimer.cancel();
            bletimer = new Timer();
        } catch (Exception e) {
            e.printStackTrace();
        }
        bletimer.schedule(reconnect, 2000);
    }

    /**
     * Runs on the Timer thread and only posts code 1, so the timeout handling and the listener
     * call happen on the handler's thread.
     */
    private class WaitReturn extends TimerTask {
        @Override
        public void run() {
            Message message = new Message();
            message.what = 1;
            handler.sendMessage(message);
        }
    }

    /**
     * Posts code 0 so scanLeDevice(true) runs on the handler's thread rather than the Timer
     * thread.
     */
    private class ReConnect extends TimerTask {
        @Override
        public void run() {
            Message message = new Message();
            message.what = 0;
            handler.sendMessage(message);
        }
    }

    /**
     * Unlike the other tasks, it calls ReadDeviceOffset directly on the Timer thread.
     */
    private class TimerBleDis extends TimerTask {
        @Override
        public void run() {
            ReadDeviceOffset();
        }

    }

    /**
     * Display only; SaveLog also stores the line.
     */
    private void ShowLog(String log) {
        globalVariable.ShowLog(log);
    }

    /**
     * Stores a row of the form "yyMMdd HH:mm:BLE>message" in the logs table, then shows it like
     * ShowLog; a message such as it's is stored as it''s.
     */
    private void SaveLog(String Log) {
        String t = globalVariable.GetTime("yyMMdd HH:mm");
        // 單引號跳脫,避免裝置名稱等內容破壞 SQL 語句
        globalVariable.execSQL("insert into logs(data) values('" + t + ":BLE>"
                + Log.replace("'", "''") + "');");
        globalVariable.ShowLog(Log);
    }

    /**
     * OnStart when a matching device is found and connecting begins; OnConnect on link-up and
     * again after a usable discovery; OnDisconnect after the GATT client is closed.
     */
    public interface OnBLEListener {
        public void OnStart();

        public void OnConnect();

        public void OnDisconnect();
    }

    /**
     * GetData gets a positive reading as text from String.valueOf(double), such as "250.0".
     * TimeOut comes 5 s after a "D" with no handled reply. Error comes on a failed or forbidden
     * write.
     */
    public interface OnDataListener {
        public void GetData(String rv);

        public void TimeOut();

        public void Error();
    }
}
