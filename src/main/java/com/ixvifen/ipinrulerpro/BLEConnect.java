/*
 * Walks the user through turning on Bluetooth and connecting a BLE device, shown as three
 * indicator images plus an OK button that appears once a device is connected. initView stores a
 * new BLEControl on the shared GlobalVariable, registers this activity as its listener and starts
 * scanning. Connection callbacks post messages to a Handler, which calls BLEStep to repaint the
 * indicators. onWindowFocusChanged works out the step again from the adapter state each time the
 * screen regains focus. Leaving through OK or Skip stores ble_connect as "1" and then opens either
 * HomePage or TeachGuide.
 */
package com.ixvifen.ipinrulerpro;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class BLEConnect extends Activity implements View.OnClickListener, BLEControl.OnBLEListener, BLEControl.OnDataListener
{
    /**
     * Application object, cast in initView; it holds the BLE controller, the query cursor and the
     * settings read and written by this screen.
     */
    private GlobalVariable globalVariable;
    private Intent intent = new Intent();

    // UI物件
    private ImageView BLE1, BLE2, BLE3;

    private ImageView BtnOK;
    private ImageView BtnSkip;

    // 介紹初始畫面
    private RelativeLayout StartView;
    private ImageView BtnNext;

    // 返回鍵時間
    private long DoubleClickBackTime = 0;

    /**
     * Message codes passed from the BLE callbacks to handler.
     */
    final int BLE_CONNECTING = 1;
    final int BLE_CONNECTED = 2;
    final int BLE_DISCONNECT = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Crash reporting is started first, before any view setup runs.
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.ble_connect);

        // 物件檔的初始化.
        FixScale.initial(this);
        // 更改全部物件的大小.
        FixScale.changeAllViewSize(findViewById(R.id.ble_connect));

        initView();
    }

    // 初始化View.
    void initView()
    {
        globalVariable = (GlobalVariable)getApplicationContext();
        globalVariable.InitialView(this, this);

        BLE1 = (ImageView)findViewById(R.id.BLE1);
        BLE2 = (ImageView)findViewById(R.id.BLE2);
        BLE3 = (ImageView)findViewById(R.id.BLE3);

        BtnOK = (ImageView)findViewById(R.id.BtnOK);
        BtnSkip = (ImageView)findViewById(R.id.BtnSkip);

        BtnOK.setOnClickListener(this);
        BtnSkip.setOnClickListener(this);

        StartView = (RelativeLayout)findViewById(R.id.StartView);
        BtnNext = (ImageView)findViewById(R.id.BtnNext);
        BtnNext.setOnClickListener(this);

        // The adapter comes from the system service and can be null on a device without Bluetooth,
        // which onWindowFocusChanged treats as step 1.
        BluetoothManager manager = (BluetoothManager)getSystemService(BLUETOOTH_SERVICE);

        // A new controller is stored on GlobalVariable, replacing any earlier one; its listeners
        // and adapter are set before scanLeDevice(true) starts the first scan.
        globalVariable.BLE = new BLEControl();
        globalVariable.BLE.initial(globalVariable);
        globalVariable.BLE.setOnBLEListener(this);
        globalVariable.BLE.setOnDataListener(this);
        globalVariable.BLE.mBluetoothAdapter = manager.getAdapter();
        globalVariable.BLE.scanLeDevice(true);

        // OK stays hidden until BLEStep(3) shows it after a connection.
        BtnOK.setVisibility(View.GONE);

        // GetDBData returns "0" when no row exists, so Skip stays hidden until onClick has once
        // stored ble_connect as "1".
        switch (GetDBData("ble_connect"))
        {
            case "1":
                BtnSkip.setVisibility(View.VISIBLE);
                break;
            default :
                BtnSkip.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * This re-runs on every focus change, such as returning from the system Bluetooth prompt.
     * Adapter off or missing gives step 1. Connected gives step 3 and stops scanning. Otherwise it is step 2
     * and scanning continues.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        if (globalVariable.BLE.mBluetoothAdapter == null || !globalVariable.BLE.mBluetoothAdapter.isEnabled())
        {
            BLEStep(1);
        }
        else if (globalVariable.BLE.isConnect())
        {
            BLEStep(3);
            globalVariable.BLE.scanLeDevice(false);
        }
        else
        {
            BLEStep(2);
            globalVariable.BLE.scanLeDevice(true);
        }
    }

    @Override
    public void GetData(String data)
    {

    }

    private String GetDBData(String name)
    {
        // Looks up the items row for this key; the result is read through the shared cursor on
        // GlobalVariable, and this method closes that cursor before returning.
        globalVariable.rawQuery("select * from items where name = '" + name + "' ");

        String data = "0";
        if (globalVariable.cursor.getCount() > 0)
        {
            if (globalVariable.cursor.moveToNext())
            {
                data = globalVariable.GetDBData("data");
            }
        }
        globalVariable.cursor.close();
        return data;
    }

    /**
     * Step 1 lights no indicator, step 2 lights the first, and step 3 lights all three and shows
     * OK. Everything is cleared first, so going back, e.g. from 3 to 2 on a disconnect, leaves no
     * stale marks.
     */
    private void BLEStep(int step)
    {
        BLE1.setBackgroundResource(0);
        BLE2.setBackgroundResource(0);
        BLE3.setBackgroundResource(0);

        BtnOK.setVisibility(View.GONE);

        switch (step)
        {
            case 1:

                break;
            case 2:
                BLE1.setBackgroundResource(R.drawable.bt_done);
                break;
            case 3:
                BtnOK.setVisibility(View.VISIBLE);
                BLE1.setBackgroundResource(R.drawable.bt_done);
                BLE2.setBackgroundResource(R.drawable.bt_done);
                BLE3.setBackgroundResource(R.drawable.bt_done);
                break;
        }
    }

    // 藍牙物件接收資料通知relaybox開始掃描
    @Override
    public void OnStart()
    {
        // 建立Message物件
        Message message = new Message();

        // 設定Message物件屬性
        message.what  = BLE_CONNECTING;

        // 發送Message通知更新UI
        handler.sendMessage(message);
    }

    // 藍牙物件接收資料通知relaybox已連線
    @Override
    public void OnConnect()
    {
        // 建立Message物件
        Message message = new Message();

        // 設定Message物件屬性
        message.what  = BLE_CONNECTED;

        // 發送Message通知更新UI
        handler.sendMessage(message);
    }

    // 藍牙物件接收資料通知relaybox已斷線
    @Override
    public void OnDisconnect()
    {
        // 建立Message物件
        Message message = new Message();

        // 設定Message物件屬性
        message.what  = BLE_DISCONNECT;

        // 發送Message通知更新UI
        handler.sendMessage(message);
    }

    @Override
    public void Error()
    {
        globalVariable.ShowError("", getString(R.string.BLE_NoReturn));
    }

    @Override
    public void TimeOut()
    {
        globalVariable.ShowError("", getString(R.string.BLE_NoReturn));
    }

    // 物件監聽
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.BtnSkip:
            case R.id.BtnOK:

                // OK and Skip share this path; both branches call finish(), so this screen does
                // not stay in the back stack.
                globalVariable.UpdateData("ble_connect", "1");

                // Any FirstGuide value other than "1" sends the user to TeachGuide and sets the
                // flag, so later runs go straight to HomePage.
                switch (globalVariable.GetData("FirstGuide"))
                {
                    case "1":
                        intent.setClass(this, HomePage.class);
                        startActivity(intent);
                        finish();
                        break;
                    default :
                        globalVariable.UpdateData("FirstGuide", "1");
                        globalVariable.Project = "0";
                        intent.setClass(this, TeachGuide.class);
                        startActivity(intent);
                        finish();
                        break;
                }

                break;
            case R.id.BtnNext:
                StartView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Created as a field while the activity is built, so it binds to the main thread's looper; BLE
     * callbacks post here, which means BLEStep only touches views on that thread. BLE_CONNECTING
     * changes nothing on screen.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case BLE_CONNECTING:
                    break;
                case BLE_CONNECTED:
                    BLEStep(3);
                    break;
                case BLE_DISCONNECT:
                    BLEStep(2);
                    break;
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // 按下的如果是BACK，同時沒有重複
        if((keyCode == KeyEvent.KEYCODE_BACK))
        {
            // Two Back presses less than 1000 ms apart disconnect BLE and end the process. For
            // example, presses at 0 and 800 ms exit, while presses at 0 and 1200 ms only show the
            // toast twice.
            if(System.currentTimeMillis() - DoubleClickBackTime < 1000)
            {
                globalVariable.BLE.DisConnect();

                finish();

                System.exit(0);
            }
            else
            {
                Toast.makeText(this, getString(R.string.CloseApp), Toast.LENGTH_LONG).show();
            }

            // 紀錄時間
            DoubleClickBackTime = System.currentTimeMillis();

            // Back is always consumed here, so a single press never finishes the activity; other
            // keys return false as unhandled.
            return true;
        }

        return false;
    }
}
