package com.ixvifen.ipinrulerpro;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class M2D extends Activity implements View.OnTouchListener, View.OnClickListener
{
	private M2DList m2DList;

	private TextView work1_time;
	private TextView work2_time;
	private TextView work3_time;
	private TextView work4_time;

	private TextView work1_distance;
	private TextView work2_distance;
	private TextView work3_distance;
	private TextView work4_distance;

	private ImageView Finger;
	private ImageView BLELink;
	private ImageView BLELink2;

	private RelativeLayout work1_layout;
	private RelativeLayout work2_layout;

	private Intent intent = new Intent();

	private CloseLaserTimer closeLaserTimer = new CloseLaserTimer();
	private Timer clTimer = new Timer();

	private ContinueTimer continueTimer = new ContinueTimer();
	private Timer cTimer = new Timer();

	private GlobalVariable globalVariable;

	private double SetDline = 0;

	private int Mode = 0;
	private int Side = 0;

	private double distance1 = 0;
	private double distance2 = 0;
	private double distance3 = 0;
	private double distance4 = 0;

	private String time1 = "";
	private String time2 = "";
	private String time3 = "";

	private int Unit = 0;

	private boolean Space = false;

	private int ContinueLaserCount = 0;
	private boolean isContinue = false;

	// --
	// -- 單位
	// --
	final int UNIT_CFT = 2001;
	final int UNIT_FT = 2002;
	final int UNIT_M = 2003;
	final int UNIT_CM = 2004;

	// --
	// -- 量測模式
	// --
	final int MEASURE_LINE = 5001;
	final int MEASURE_CONTINUE = 5002;
	final int MEASURE_SQUARE = 5003;
	final int MEASURE_CUBE = 5004;
	final int MEASURE_TRIANGLE = 5005;

	// --
	// -- 螢幕
	// --
	final int MODE_DEFAULT = 1000;
	final int MODE_MEASURE = 1001;
	final int MODE_LASER = 1002;
	final int MODE_UNIT = 1003;
	final int MODE_CAMERA = 1004;
	final int MODE_SPACE = 1005;
	final int MODE_CAL = 1006;

	// --
	// -- 藍芽
	// --
	final int BLE_CONNECTING = 1;
	final int BLE_CONNECTED = 2;
	final int BLE_DISCONNECT = 4;

	final int OPEN_CONTINUOUS_LASER = 5;
	final int CLOSE_CONTINUOUS_LASER = 6;

	final int WAIT_CAMERA = 7;
	final int GET_CAMERA = 8;
	final int WAIT_BLE = 9;
	final int NO_BLE = 10;

	final int OPEN_BLE = 100;
	final int OPEN_PHOTO = 200;

	final int OPEN_LASER = 300;
	final int CLOSE_LASER = 301;
	final int CONTINUE_LASER = 302;

	// --
	// -- Request
	// --
	final int REQUEST_CAMERA = 9001;
	final int REQUEST_PHOTO = 9002;
	final int REQUEST_COMPASS = 9003;

	DecimalFormat df = new DecimalFormat("#.##");

	private class CloseLaserTimer extends TimerTask
	{

		@Override
		public void run()
		{
			Message message = new Message();
			message.what = CLOSE_LASER;
			handler.sendMessage(message);
		}
	}

	private class ContinueTimer extends TimerTask
	{

		@Override
		public void run()
		{
			Message message = new Message();
			message.what = CONTINUE_LASER;
			handler.sendMessage(message);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Fabric.with(this, new Crashlytics());
		setContentView(R.layout.m2d);

		FixScale.initial(M2D.this);
		FixScale.changeAllViewSize(findViewById(R.id.m2d));

		initView();
	}

	private BLEControl.OnBLEListener BLEListener = new BLEControl.OnBLEListener()
	{

		@Override
		public void OnStart()
		{
			Message message = new Message();
			message.what = BLE_CONNECTING;
			handler.sendMessage(message);
		}

		@Override
		public void OnConnect()
		{
			Message message = new Message();
			message.what = BLE_CONNECTED;
			handler.sendMessage(message);
		}

		@Override
		public void OnDisconnect()
		{
			Message message = new Message();
			message.what = BLE_DISCONNECT;
			handler.sendMessage(message);
		}
	};

	private BLEControl.OnDataListener DataListener = new BLEControl.OnDataListener()
	{

		@Override
		public void GetData(String Data)
		{
			// Non-numeric text makes parseDouble throw. A reading of 0 is dropped without changing
			// Side or the display.
			double DLine = Double.parseDouble(Data);

			if (DLine != 0)
			{
				if (Space)
				{
					// With Space set, 2.6 is taken off on top of the SetDfix offset. For example,
					// a reading of 5.0 with SetDfix 0.1 gives 5.1, or 2.5 with Space.
					SetDline = DLine + globalVariable.SetDfix - 2.6;
				}
				else
				{
					SetDline = DLine + globalVariable.SetDfix;
				}

				ShowLog("D:" + df.format(SetDline));

				String Time = globalVariable.GetTime("yyyy/MM/dd HH:mm:ss");
				String ShortTime = globalVariable.GetTime("HH:mm");

				// Side is the index of the reading within the current measurement. Which row shows
				// it depends on which layout is visible.
				switch (Side)
				{
				case 0:
					distance1 = SetDline;
					time1 = Time;

					if (work1_layout.getVisibility() == View.VISIBLE)
					{
						work1_time.setText(ShortTime);
						work1_distance.setText(df.format(distance1
								* Math.pow(GetMultiply(Unit), 1)));
					}
					else if (work2_layout.getVisibility() == View.VISIBLE)
					{
						work2_time.setText(ShortTime);
						work2_distance.setText(df.format(distance1
								* Math.pow(GetMultiply(Unit), 1)));
					}
					else
					{
						work4_time.setText(ShortTime);
						work4_distance.setText(df.format(distance1
								* Math.pow(GetMultiply(Unit), 1)));
					}

					break;
				case 1:
					distance2 = SetDline;
					time2 = Time;

					if (work1_layout.getVisibility() == View.VISIBLE)
					{
						work2_time.setText(ShortTime);
						work2_distance.setText(df.format(distance2
								* Math.pow(GetMultiply(Unit), 1)));
					}
					else
					{
						work3_time.setText(ShortTime);
						work3_distance.setText(df.format(distance2
								* Math.pow(GetMultiply(Unit), 1)));
					}

					break;
				case 2:
					distance3 = SetDline;
					time3 = Time;

					if (work1_layout.getVisibility() == View.VISIBLE)
					{
						work3_time.setText(ShortTime);
						work3_distance.setText(df.format(distance3
								* Math.pow(GetMultiply(Unit), 1)));
					}
					else
					{
						work4_time.setText(ShortTime);
						work4_distance.setText(df.format(distance3
								* Math.pow(GetMultiply(Unit), 1)));
					}

					break;
				}

				// Side now counts stored readings. The Mode switch below decides whether the
				// sequence is complete and resets it to 0.
				Side++;

				switch (Mode)
				{
				case MEASURE_LINE:
				case MEASURE_CONTINUE:
					// Continuous readings are shown but never stored; only single-line readings go
					// to the data list.
					if (Mode == MEASURE_LINE)
					{
						globalVariable.InsertDataList("0", 1, "", time1, "", "",
								distance1);
					}

					Side = 0;

					break;
				case MEASURE_SQUARE:
					// Area needs two readings. Until then, the laser is reopened for the next
					// side.
					if (Side == 2)
					{
						distance3 = distance1 * distance2;

						work4_time.setText(ShortTime);
						// Area is scaled by the unit multiplier squared, and volume below by it
						// cubed. Plain lengths use power 1.
						work4_distance.setText(df.format(distance3
								* Math.pow(GetMultiply(Unit), 2)));

						globalVariable.InsertDataList("2", 1, "", time1, "", "",
								distance1);

						globalVariable.InsertDataList("2", 2, "", time2, "", "",
								distance2);

						globalVariable.InsertDataList("2", 3, "", time2, "", "",
								distance3);

						Side = 0;
					}
					else
					{
						Message message = new Message();
						message.what = OPEN_LASER;
						handler.sendMessage(message);
					}

					break;
				case MEASURE_CUBE:
					if (Side == 3)
					{
						distance4 = distance1 * distance2 * distance3;

						work4_time.setText(ShortTime);
						work4_distance.setText(df.format(distance4
								* Math.pow(GetMultiply(Unit), 3)));

						globalVariable.InsertDataList("3", 1, "", time1, "", "",
								distance1);

						globalVariable.InsertDataList("3", 2, "", time2, "", "",
								distance2);

						globalVariable.InsertDataList("3", 3, "", time3, "", "",
								distance3);

						globalVariable.InsertDataList("3", 4, "", time3, "", "",
								distance4);

						Side = 0;
					}
					else
					{
						Message message = new Message();
						message.what = OPEN_LASER;
						handler.sendMessage(message);
					}

					break;
				case MEASURE_TRIANGLE:
					if (Side == 2)
					{
						// The third side is sqrt(|d1² − d2²|). For example, 5 and 3 give 4. The
						// abs keeps the root real when the second reading is the longer one.
						distance3 = Math.sqrt(Math.abs(Math.pow(distance1, 2)
								- Math.pow(distance2, 2)));

						work4_time.setText(ShortTime);
						work4_distance.setText(df.format(distance3
								* Math.pow(GetMultiply(Unit), 1)));

						globalVariable.InsertDataList("1", 1, "", time1, "", "",
								distance1);

						globalVariable.InsertDataList("1", 2, "", time2, "", "",
								distance2);

						globalVariable.InsertDataList("1", 3, "", time2, "", "",
								distance3);

						Side = 0;
					}
					else
					{
						Message message = new Message();
						message.what = OPEN_LASER;
						handler.sendMessage(message);
					}

					break;
				}

				m2DList.notifyDataSetChanged();

				// Side 0 means the sequence has finished. The laser goes off except in continuous
				// mode, which keeps measuring. Otherwise the next side is highlighted.
				if (Side == 0)
				{
					if (Mode != MEASURE_CONTINUE)
					{
						SetLaser(false);
						ShowTwinkle(Mode, -1);
					}
				}
				else
				{
					ShowTwinkle(Mode, Side);
				}

			}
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
	};

	/**
	 * The BLE listeners and the TimerTasks run off the main thread. They post here so that every
	 * view change happens on the UI thread.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case WAIT_BLE:
				break;
			case NO_BLE:
				break;
			case BLE_CONNECTING:
				BLELink.setBackgroundResource(R.drawable.bt_white);
				BLELink2.setBackgroundResource(R.drawable.bt_white);
				break;
			case BLE_CONNECTED:
				BLELink.setBackgroundResource(R.drawable.bt_blue);
				BLELink2.setBackgroundResource(R.drawable.bt_blue);
				break;
			case BLE_DISCONNECT:
				BLELink.setBackgroundResource(R.drawable.bt_red);
				BLELink2.setBackgroundResource(R.drawable.bt_red);
				break;
			case OPEN_LASER:
				if (globalVariable.BLE.mBluetoothAdapter != null
						&& globalVariable.BLE.mBluetoothAdapter.isEnabled())
				{

					if (globalVariable.BLE.isConnect())
					{
						globalVariable.BLE.sendData("O");

						SetLaser(true);

						// Laser is switched off automatically after 30 seconds
						try
						{
							// A cancelled TimerTask cannot be scheduled again, and a cancelled
							// Timer rejects new tasks. So both are replaced before the 30-second
							// close is rearmed, which also drops any earlier pending close.
							closeLaserTimer.cancel();
							closeLaserTimer = new CloseLaserTimer();

							clTimer.purge();
							clTimer.cancel();
							clTimer = new Timer();

							clTimer.schedule(closeLaserTimer, 30000);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						globalVariable.ShowError("", getString(R.string.BLE_NoLink));
					}
				}
				else
				{
					ShowLog("未開啟藍芽");
					// With Bluetooth off, the user is asked to enable it. The result comes back to
					// globalVariable.activity with request code OPEN_BLE.
					Intent enableBtIntent = new Intent(
							BluetoothAdapter.ACTION_REQUEST_ENABLE);
					globalVariable.activity.startActivityForResult(
							enableBtIntent, OPEN_BLE);
				}

				break;
			case CLOSE_LASER:
				Finger.setVisibility(View.INVISIBLE);

				if (globalVariable.BLE.isConnect())
				{
					// A device in continuous mode is stopped with "S". A single shot is closed
					// with "C".
					if (isContinue)
					{
						globalVariable.BLE.sendData("S");
					}
					else
					{
						globalVariable.BLE.sendData("C");
					}
				}

				isContinue = false;

				SetLaser(false);

				try
				{
					closeLaserTimer.cancel();
					closeLaserTimer = new CloseLaserTimer();

					clTimer.purge();
					clTimer.cancel();
					clTimer = new Timer();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				// Both timers are rebuilt here so that a later OPEN_LASER or continuous run starts
				// with unused instances and a zero count.
				ContinueLaserCount = 0;

				try
				{
					continueTimer.cancel();
					continueTimer = new ContinueTimer();

					cTimer.purge();
					cTimer.cancel();
					cTimer = new Timer();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				break;
			case CONTINUE_LASER:
				if (globalVariable.BLE.isConnect())
				{
					// Only the first tick switches on continuous mode with "F". Devices without
					// NewVer get "F" on every tick.
					if (ContinueLaserCount == 0)
					{
						isContinue = true;
						globalVariable.BLE.sendData("F");
					}
					else if (!globalVariable.BLE.NewVer)
					{
						// Older devices need the continuous command repeated
						globalVariable.BLE.sendData("F");
					}

					ContinueLaserCount++;

					// The laser is closed on the 61st tick. It is also closed on any tick where
					// the link is down.
					if (ContinueLaserCount > 60)
					{
						Message message = new Message();
						message.what = CLOSE_LASER;
						handler.sendMessage(message);
					}
				}
				else
				{
					Message message = new Message();
					message.what = CLOSE_LASER;
					handler.sendMessage(message);
				}

				break;
			}
		}
	};

}
