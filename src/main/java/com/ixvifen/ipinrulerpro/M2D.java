/*
 * Runs the 2D measuring screen. Distance readings arrive from a Bluetooth LE device through
 * DataListener and are combined per measuring mode into a length, area, volume or derived side,
 * which is shown in the work rows and written to the project's data list through GlobalVariable.
 * The BLE listeners and two Timers run off the main thread, so they post Message codes to handler
 * and every view change happens on the main thread. initView binds views in onCreate, while
 * initData waits for the first window focus and then sets up the list, the SeekBars, the BLE link
 * and the starting mode. A photo opened from the list, the gallery or the camera switches to edit
 * mode, where onTouch pans, pinch-zooms and drags the shape items in globalVariable.Item, and
 * SaveItem rewrites them to the dataitem table after changes. A small calculator keeps its whole
 * expression as CalProcess text and re-parses it on every key.
 */
package com.ixvifen.ipinrulerpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Size;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import io.fabric.sdk.android.Fabric;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity that is both the touch listener and the click listener for its views, so the touch and
 * click handling lives in this class rather than in separate listener objects.
 *
 * This one activity handles touches and clicks for every view wired up in initView. A view added
 * there also needs a matching branch in this class's onClick or onTouch, or its taps do nothing.
 *
 * Every P0/P1/P2 point uses -9999 on both axes to mean "no finger tracked". The touch handler
 * resets the points to that value and tests against it.
 *
 * Measuring screen. onClick routes taps on toolbar, log, project, calculator, camera,
 * help and edit controls to their actions.
 *
 * Activity for the drawing screen. It keeps the zoom and pan of the draw area, the selected item
 * and point, and the on-screen calculator, whose expression is held only as the text of
 * CalProcess.
 */
@SuppressWarnings("ConstantConditions")
public class M2D extends Activity implements View.OnTouchListener, View.OnClickListener {
	//****** 變數 ******
	private GlobalVariable globalVariable;
    /**
     * This is the custom drawing view. The DrawImage element in the layout must be of this type,
     * or the cast in initView throws ClassCastException.
     */
	//繪圖
	private M2D_DrawImage drawImage;
	/**
	 * Adapter over the project's datalist rows. It stays null until initData creates it, so every
	 * notifyDataSetChanged, setUnit and ChangeDistance call in this class relies on initData
	 * having run first.
	 */
	private M2DList m2DList;
	/**
	 * Shared Intent reused by several actions. ShowError and the gallery, camera and compass
	 * branches replace it with a new Intent. The home, new-project, 3D and tutorial branches only
	 * call setClass on whichever instance the field holds at that moment.
	 */
	private Intent intent = new Intent();
	
	//--------------view
	private RelativeLayout Mode2View;
	private ImageView Btn3D;
	private ImageView BtnM;
    /*space*/
	private ImageView BtnR;
	private ImageView BtnCalClose;
	private ImageView BtnCameraSkip;
	private ImageView BtnReturn;
	//手指
	private ImageView Finger;
	private ImageView BtnCamera;
	private ImageView BtnCal;
	private ImageView BtnCM;
	private ImageView BtnRB;
	private ImageView BtnMeasure;
	private ImageView BtnLaser;
	private ImageView BtnBigLaser;	
	private ImageView BtnBigLaserBack;
    //Bitmap
	//****** View ******
	//圖片
	private ImageView Mode2Image;
	private ImageView BLELink;
	private ImageView BLELink2;
	private TextView CalProcess;
	private TextView CalAnswer;
	private ImageView BtnCalPlus;
	private ImageView BtnCalMinus;
	private ImageView BtnCalMulti;
	private ImageView BtnCalDivision;
	private ImageView BtnCalDel;
	private ImageView BtnCalEnter;
	private ImageView BtnCalEquals;
	private ImageView BtnCalPoint;
	private ImageView BtnCalAC;
	private ImageView BtnCal0;
	private ImageView BtnCal1;
	private ImageView BtnCal2;
	private ImageView BtnCal3;
	private ImageView BtnCal4;
	private ImageView BtnCal5;
	private ImageView BtnCal6;
	private ImageView BtnCal7;
	private ImageView BtnCal8;
	private ImageView BtnCal9;
	private RelativeLayout measure_layout;
	private ImageView BtnHome1;
	private ImageView BtnHome2;
	private ImageView BtnLine;
	private ImageView BtnDirection;
	private ImageView BtnSquare;
	private ImageView BtnCube;
	private ImageView BtnTriangle;
	private ImageView ColorSelect1;
	private ImageView ColorSelect2;
	private ImageView ColorSelect3;
	private ImageView ColorSelect4;
	private ImageView ColorSelect5;
	private ImageView ColorSelect6;
	private ImageView ColorSelect7;
	private ImageView ColorSelect8;
	private ImageView BtnOpenPhoto;	
	private ImageView BtnCamera3D;
	//長按後的Layout
	private RelativeLayout longclick1_layout;
	private RelativeLayout longclick2_layout;
	private RelativeLayout longclick_3d_layout;
	private RelativeLayout biglaser_layout;
    /*Cal*/
	private RelativeLayout cal_layout;
	private RelativeLayout bottom_layout;
	
    /*camera*/
	private RelativeLayout camera_layout;
	private ImageView BtnNewProject;
	private ImageView BtnFT;
	private ImageView BtnSpace;
	private ImageView BtnEditDelete;
	private ImageView BtnEditSize;
	private ImageView BtnEditColor;
	private ImageView BtnEditMenu;
	private ImageView BtnEditCal;
	private ImageView BtnEditClean;
	private ImageView BtnEditAngle;	
	private	TextView	work1_pow;
	private	TextView	work1_distance;
	private	TextView	work1_time;
	private	TextView	work1_unit;	
	private	ImageView work1_icon;
	private	ImageView work2_icon;
	private	ImageView work3_icon;
	private RelativeLayout work1_layout;
	private RelativeLayout work2_layout;
	private RelativeLayout work3_layout;
	private RelativeLayout work4_layout;
	private TextView	work2_pow;
	private TextView	work2_distance;
	private TextView	work2_time;
	private TextView	work2_unit;
	private ImageView BtnCamera2D;
	private TextView	work3_pow;
	private TextView	work3_distance;
	private TextView	work3_time;
	private TextView	work3_unit;
	private TextView	work4_pow;
	private TextView	work4_distance;
	private TextView	work4_time;
	private TextView	work4_unit;	
	private	ImageView work4_icon;	
	private RelativeLayout project_layout;
	private RelativeLayout edit_photo_menu_layout;
	//ListView
	private ListView listview;
	private RelativeLayout size_layout;
    /*Edit Color*/
	private RelativeLayout color_layout;
	private RelativeLayout turn_layout;
	private ImageView BtnSharePhoto;
	private ImageView BtnSavePhoto;
	private ImageView BtnColorOK;
    /*Edit Size*/
	private ImageView BtnSizeOK;
	private ImageView BtnAngleOK;
	private ImageView BtnLog2D;
	private ImageView BtnLog3D;
	private RelativeLayout work_layout;
	private ImageView BtnLogDelete1;
	private ImageView BtnLogNote1;
	private ImageView BtnLogDelete2;
	private ImageView BtnLogNote2;	
    /*unit*/
	private ImageView BtnCFT;
    /*word*/
	private EditText InsertWord;
	private ImageView BtnDrawLog;
	private ImageView BtnDrawLine;
	private ImageView BtnDrawSquare;
	private ImageView BtnDrawCompass;
	private ImageView BtnDrawReturn;
	private ImageView BtnDrawText;
	private ImageView BtnLogCal;
	private ImageView BtnLogSave;
	private ImageView BtnLogShare;
	private ImageView BtnContinue;
	private HorizontalScrollView bottom_edit_layout;
	//角度 大小
	private SeekBar AngleBar;
	private SeekBar SizeBar;
	//檔案名稱
	private TextView FileName;
    /*DrawEdit*/
	private RelativeLayout edit_top_layout;
	private ImageView BtnUnit;
	private EditText ProjectName;
	private EditText ProjectAddress;
	private EditText ProjectContact;
    /*project*/
	private EditText ProjectNumber;
	private EditText ProjectPhone;
	private EditText ProjectMemo;
	private RelativeLayout project_panel;
	private ImageView ProjectSave;
	private ImageView ProjectReturn;
	private TextView ProjectDate;
	private ImageView ProjectSelect1;
	private ImageView ProjectSelect2;
	private ImageView ProjectSelect3;
	private ImageView ProjectSelect4;
	private ImageView ProjectSelect5;
	private ImageView ProjectSelect6;
	private ImageView ProjectSelect7;
    /*help*/
	private RelativeLayout help_layout;
	private ImageView help_image;
	private ImageView help_ok1;
	private ImageView help_next1;
	private ImageView help_pre1;
	private ImageView help_ok2;
	private ImageView help_next2;
	private ImageView help_pre2;
	private ImageView help_ok3;
	private AnimationDrawable anim;
    /*Edit Angle*/
	private RelativeLayout angle_layout;
	private ImageView turn_image;
	private ImageView turn_ok;
	private RelativeLayout unit_layout;
	private RelativeLayout space_layout;
	private RelativeLayout word_layout;
	private RelativeLayout mask;
	//====================================	
	private PointF OldTranslate = new PointF(0,0); //螢幕平移前座標；
	//位移
	private PointF Translate = new PointF(0,0);//螢幕平移後座標；
	/**
	 * P0 tracks the first pointer for panning and item dragging. P1 and P2 hold the two pointers
	 * during a pinch. All three return to the -9999 marker when fingers lift.
	 */
	private PointF P0 = new PointF(-9999,-9999);	
	private PointF P1 = new PointF(-9999,-9999);
	private PointF P2 = new PointF(-9999,-9999);  //用兩根手指放大縮小時,手指點１點２的座標
	/**
	 * While false, the next single-finger MOVE re-bases OldTranslate on the finger's current
	 * position, so the picture moves by the finger's change instead of jumping to the finger. It
	 * is set after that first MOVE and cleared by a second finger or a lift.
	 */
	private boolean OneFinger = false;//移動
	/**
	 * Plays the same role for pinching. The first two-pointer MOVE while it is false records
	 * FingerDistance as the baseline, and the later moves of that pinch compare against it.
	 */
	private boolean TwoFinger = false;//縮小放大
	/**
	 * Finger spacing in pixels when the current pinch began. Each later MOVE measures the live
	 * spacing and turns the difference into a zoom change.
	 */
	private float FingerDistance = 0; //兩隻手指間距離；
	//放大倍率(原始 當前)
	private float OldRatio = 1;
	private float NowRatio = 1;
	//角度
	private int NowAngle = 1;//　現在角度
	//圖片大小
	private float NowSize = 1;	
	/**
	 * The 1–8 swatch index last chosen in SelectEditColor. The same value is written to the
	 * selected item's Color.
	 */
	private int NowColor = 1; //   現在選的顏色

	/**
	 * Timer for the one-shot laser close. A cancelled Timer cannot schedule new tasks, so
	 * OPEN_LASER and CLOSE_LASER replace it with a new instance after every cancel.
	 */
	private Timer clTimer = new Timer(); //計時器：雷射關閉
	/**
	 * A TimerTask can be scheduled only once, so a fresh CloseLaserTimer is created each time the
	 * previous one is cancelled.
	 */
	private CloseLaserTimer closeLaserTimer = new CloseLaserTimer();	
	/**
	 * Runs ContinueTimer every 700 ms in continuous mode. Like clTimer, it is replaced whenever it
	 * is cancelled.
	 */
	private Timer cTimer = new Timer(); //計時器：連續測量間隔 	
	private ContinueTimer continueTimer = new ContinueTimer();	
	private long DoubleClickBackTime = 0;//按下返回鍵時計時；
	//解決第一次重整
	private boolean FirstInit = false; //---------------------第一次執行，初始化用。 
	/**
	 * The latest reading after correction: the raw value plus globalVariable.SetDfix, with a
	 * further 2.6 taken off while Space is on. DataListener copies it into whichever distance slot
	 * Side points at.
	 */
	private double SetDline = 0; //　手動校正使用，讓此時的顯示距離與之相等；　＝０時為不執行校正 	
	/**
	 * The current MEASURE_* code. It is 0 until initData calls MeasureMode(MEASURE_LINE), so
	 * before then no case in DataListener's Mode switch matches.
	 */
	private int Mode = 0;// 連線後，雷射設定模式
	/**
	 * Number of readings of the current shape already taken, which also selects the slot the next
	 * reading fills. It runs 0 to 1 for square and triangle and 0 to 2 for cube. Each non-zero
	 * reading adds one, and a finished shape or MeasureMode sets it back to 0.
	 */
	private int Side = 0;
	/**
	 * distance1 to distance3 hold the corrected readings of one shape in the base unit that
	 * GetMultiply scales from, whose cm factor is 1. distance3 or distance4 then receives the
	 * computed area, side or volume. MeasureMode zeroes all four.
	 */
	private double distance1 = 0;//　距離紀錄
	private double distance2 = 0;//()
	private double distance3 = 0;//()	
	private double distance4 = 0;//()	
	/**
	 * Full timestamps of each reading, stored with the list rows. The square and triangle results
	 * reuse time2, and the cube volume reuses time3.
	 */
	private String time1 = "";//　時間記錄
	private String time2 = "";//()
	private String time3 = "";//()		
	//單位
	private int Unit = 0; //選單：單位設定
	/**
	 * Space mode, switched on by BtnRB and off by BtnR. While it is on, DataListener subtracts 2.6
	 * from each reading on top of SetDfix.
	 */
	private boolean Space = false; //選單：空間設定開　ON　OFF	
	//CAL模式狀態
	private boolean isCalMode = false; //　記錄現在是計算機模式,　關閉雷射時，要關閉計算機	
	//重製模式狀態
	private boolean isEditMode = false; //記錄現在是編輯模式。按返回鍵時，會關閉編輯模式。再次按下，離開２Ｄ畫面	
	/**
	 * True while a finger drags a point of the item ClickItem found, rather than panning the
	 * picture. A second finger or a final lift clears it.
	 */
	private boolean isMove = false; //編輯照片，記錄現在是否移動中		
	//選擇圖案
	private int MoveItem = 0; //記錄移動哪種類型

	/**
	 * Which of the item's four points, 1 to 4, a drag moves. It stays -1 until the first hit.
	 */
	private int MovePoint = -1; //記錄移動中拉到哪個點 	
	//定義位移
	private float	offset = 50; //記錄編輯時可移動間距	
	/**
	 * Folder colour 1–7 chosen in the project dialog. It is stored only when ProjectSave succeeds.
	 */
	private int ProjectColor = 0;
	/**
	 * Number of ContinueTimer ticks since continuous measuring began. The 61st tick, about 42.7
	 * seconds in at the 700 ms period, makes CONTINUE_LASER post CLOSE_LASER.
	 */
	private int ContinueLaserCount = 0;  //連續測量紀錄		
	/**
	 * Set by the first CONTINUE_LASER tick. While it is set, CLOSE_LASER sends "S" instead of "C",
	 * then clears it.
	 */
	private boolean isContinue = false; //判斷現在是否是連續測量
	//長按目前位置
	private String LongClickID = ""; //紀錄哪個長按 
	//教學頁面
	private int HelpPage = 0;

//================================

	SensorManager sensorManager;//感應器
	List<Sensor> listsensor;

	//========================================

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

	/**
	 * Request code used when asking the user to turn Bluetooth on. onActivityResult has no case
	 * for it, so its result reaches default.
	 */
	final int OPEN_BLE = 100;
	final int OPEN_PHOTO = 200;

	/**
	 * Handler codes for laser control. The two TimerTasks post CLOSE_LASER and CONTINUE_LASER, and
	 * DataListener posts OPEN_LASER to fire the next side of an unfinished shape.
	 */
	final int OPEN_LASER = 300;
	final int CLOSE_LASER = 301;
	final int CONTINUE_LASER = 302;

	/**
	 * Request codes must stay distinct from one another so that a returned result can be matched
	 * to the request that started it.
	 */
	// --
	// -- Request
	// --
	final int REQUEST_CAMERA = 9001;
	final int REQUEST_PHOTO = 9002;
	final int REQUEST_COMPASS = 9003;

	/**
	 * Shared formatter for work-row distances. SelectUnit swaps its pattern per unit: "#.#" for
	 * cm, "#.###" for m, and "#.##" for ft and cft. Each later format call therefore uses the
	 * current unit's decimals. calculate declares a local df that shadows this field.
	 */
	DecimalFormat df = new DecimalFormat("#.##");

	/**
	 * clTimer fires this once, 30000 ms after OPEN_LASER. run executes on the Timer's own thread,
	 * so it only posts CLOSE_LASER to handler and touches no view.
	 */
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

    /**
     * Same pattern as CloseLaserTimer, but posts 302. With a repeating schedule, one message
     * arrives per period until the task or its Timer is cancelled.
     *
     * Passes message 302 to the handler instead of acting on the timer thread.
     */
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

		// FixScale is initialised with this activity before changeAllViewSize resizes the inflated
		// tree under R.id.m2d. initData, MeasureMode and the photo loaders later read the same
		// factor through FixScale.GetScale().
		FixScale.initial(M2D.this);
		FixScale.changeAllViewSize(findViewById(R.id.m2d));

		// Binds views and listeners only. The list, the SeekBars, the BLE link and the starting
		// mode are set up by initData on first focus.
		initView();
	}

	//****** LisTenter *****
	//設定listener
	private BLEControl.OnBLEListener BLEListener = new BLEControl.OnBLEListener()
	{

		@Override
		public void OnStart()
		{
			// Each BLE callback only posts a code. handler then recolours both link icons: white
			// while connecting, blue when connected, red when disconnected.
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
			// Data must be text Double.parseDouble accepts. Any other text throws
			// NumberFormatException out of this callback before any field or view changes.
			double DLine = Double.parseDouble(Data);

			// A zero reading is dropped: Side does not advance, no row is written, and the laser
			// display is left as it was.
			if (DLine != 0)
			{
				if (Space)
				{
					// Worked example: a reading of 100 with SetDfix 1.5 gives 101.5, or 98.9 when
					// Space is on.
					SetDline = DLine + globalVariable.SetDfix - 2.6;
				}
				else
				{
					SetDline = DLine + globalVariable.SetDfix;
				}

				ShowLog("D:" + df.format(SetDline));

				// Time, with the full date, goes into the datalist rows. ShortTime is what the
				// work row shows.
				String Time = globalVariable.GetTime("yyyy/MM/dd HH:mm:ss");
				String ShortTime = globalVariable.GetTime("HH:mm");

				// Side picks the distance slot, and the row updated depends on which work rows
				// MeasureMode made visible. For Side 0, cube shows work1 and fills it. Square and
				// triangle hide work1 and show work2, so work2 is filled. Line and continuous
				// modes fall through to work4.
				switch (Side)
				{
				case 0:
					distance1 = SetDline;
					time1 = Time;

					if (work1_layout.getVisibility() == View.VISIBLE)
					{
						work1_time.setText(ShortTime);
						// Math.pow(factor, 1) converts a length to the chosen unit. 250 in metres
						// is 250 × 0.01 = 2.5, which the "#.###" pattern prints as "2.5".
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
				// Second reading: cube fills work2, while square and triangle fill work3.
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
				// Third reading. Only cube gets here, because square and triangle finish and reset
				// at two readings and line modes reset at one. work1 is visible for cube, so work3
				// is filled.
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

				// Side advances before the mode switch, so below it counts the readings taken: 2
				// ends a square or triangle, and 3 ends a cube.
				Side++;

				switch (Mode)
				{
				// One reading completes a line. Only MEASURE_LINE writes a datalist row;
				// continuous readings are shown in work4 but not stored.
				case MEASURE_LINE:
				case MEASURE_CONTINUE:
					if (Mode == MEASURE_LINE)
					{
						globalVariable.InsertDataList("0", 1, "", time1, "", "",
								distance1);
					}

					Side = 0;

					break;
				// Square: after two readings the area is distance1 × distance2. For example, 300 ×
				// 200 = 60000, shown in metres as 60000 × 0.01² = 6. The three rows share type "2"
				// and are numbered 1 to 3, with the area last.
				case MEASURE_SQUARE:
					if (Side == 2)
					{
						distance3 = distance1 * distance2;

						work4_time.setText(ShortTime);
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
						// Shape not finished yet: OPEN_LASER makes handler send "O" again and
						// restart the 30-second close timer, so the next side is triggered without
						// another tap.
						Message message = new Message();
						message.what = OPEN_LASER;
						handler.sendMessage(message);
					}

					break;
				case MEASURE_CUBE:
					if (Side == 3)
					{
						// Cube: the volume is the product of the three readings. For example, 200
						// × 100 × 50 = 1,000,000, shown in cubic metres as 1,000,000 × 0.01³ = 1.
						// Four type "3" rows are written, with the volume last as number 4.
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
						// Triangle: the third side is sqrt(|d1² − d2²|). Readings 500 and 300 give
						// sqrt(250000 − 90000) = 400, and the absolute value makes the order of
						// the two readings irrelevant. These rows use type "1".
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

				// The list is refreshed after every non-zero reading, including those that wrote
				// no row.
				m2DList.notifyDataSetChanged();

				// A finished shape turns the laser display off and clears the blinking icon,
				// except in continuous mode. An unfinished shape blinks the icon of the side to
				// measure next.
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
			// Error and TimeOut show the same no-reply message through GlobalVariable. Neither
			// resets Side, so a half-measured shape keeps its earlier readings.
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
	//****** Handler ******
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Codes without a case here change nothing.
			switch (msg.what)
			{
			// WAIT_BLE and NO_BLE are accepted but do nothing.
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
				// The laser can only start with an enabled adapter. Otherwise the system prompt to
				// turn Bluetooth on is launched from globalVariable.activity with the OPEN_BLE
				// request code.
				if (globalVariable.BLE.mBluetoothAdapter != null
						&& globalVariable.BLE.mBluetoothAdapter.isEnabled())
				{

					if (globalVariable.BLE.isConnect())
					{
						// Sends the one-letter "O" command and selects the laser button. Through
						// SetLaser, selecting the button also shows the large laser panel.
						globalVariable.BLE.sendData("O");

						SetLaser(true);

						// Laser is switched off automatically after 30 seconds
						try
						{
							// Each OPEN_LASER restarts the close countdown. A scheduled TimerTask
							// cannot be scheduled again, and a cancelled Timer rejects new tasks,
							// so both are cancelled and replaced before the new schedule. Any
							// exception is only printed.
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
					Intent enableBtIntent = new Intent(
							BluetoothAdapter.ACTION_REQUEST_ENABLE);
					globalVariable.activity.startActivityForResult(
							enableBtIntent, OPEN_BLE);
				}

				break;
			case CLOSE_LASER:
				// Posted by the timeout, the back buttons, MeasureMode, the home button and the
				// tick limit, so it must cope with nothing running. Every step below only sends a
				// stop command or resets state.
				Finger.setVisibility(View.INVISIBLE);

				if (globalVariable.BLE.isConnect())
				{
					// "S" is sent if continuous ticking had started and "C" otherwise. With the
					// link down no command goes out, but the local state below is still reset.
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

				// Both timers are cancelled and replaced, so any close stops the continuous ticks
				// as well as the 30-second countdown.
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
					// The first tick sets isContinue and sends "F". Later ticks repeat "F" only
					// when BLE.NewVer is false.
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

					// The count check comes after the increment, so the 61st tick posts
					// CLOSE_LASER.
					if (ContinueLaserCount > 60)
					{
						Message message = new Message();
						message.what = CLOSE_LASER;
						handler.sendMessage(message);
					}
				}
				else
				{
					// If the link is lost during continuous measuring, the next tick closes it.
					Message message = new Message();
					message.what = CLOSE_LASER;
					handler.sendMessage(message);
				}

				break;
			}
		}
	};

    void initView() {
        // Fetches the application-wide GlobalVariable and registers this activity with it before
        // any view is bound.
        initGlobalVariable();

        mask = (RelativeLayout) findViewById(R.id.mask);
        mask.setOnTouchListener(this);
        // This view's gestures go to onTouch, which returns false after handling them.
        drawImage = (M2D_DrawImage)this.findViewById(R.id.DrawImage);
        drawImage.setOnTouchListener(this);
        //對應Button
        BtnHome1 = (ImageView)findViewById(R.id.BtnHome1);
        FileName = (TextView)findViewById(R.id.FileName);
        BtnNewProject = (ImageView)findViewById(R.id.BtnNewProject);
        BtnHome2 = (ImageView)findViewById(R.id.BtnHome2);

        FileName.setOnClickListener(this);
        BtnNewProject.setOnClickListener(this);
        BtnHome1.setOnClickListener(this);
        BtnHome2.setOnClickListener(this);

        // The list's click and long-click listeners are added in initData, once m2DList exists.
        listview = (ListView)findViewById(R.id.listview);

        Mode2View = (RelativeLayout)findViewById(R.id.Mode2View);
        Mode2Image = (ImageView)findViewById(R.id.Mode2Image);
        work_layout = (RelativeLayout)findViewById(R.id.work_layout);
        work1_layout = (RelativeLayout)findViewById(R.id.work1_layout);
        work2_layout = (RelativeLayout)findViewById(R.id.work2_layout);
        work3_layout = (RelativeLayout)findViewById(R.id.work3_layout);
        work4_layout = (RelativeLayout)findViewById(R.id.work4_layout);
        work1_icon = (ImageView)findViewById(R.id.work1_icon);
        work2_icon = (ImageView)findViewById(R.id.work2_icon);
        work3_icon = (ImageView)findViewById(R.id.work3_icon);
        work4_icon = (ImageView)findViewById(R.id.work4_icon);
        work1_time = (TextView)findViewById(R.id.work1_time);
        work2_time = (TextView)findViewById(R.id.work2_time);
        work3_time = (TextView)findViewById(R.id.work3_time);
        work4_time = (TextView)findViewById(R.id.work4_time);
        work1_distance = (TextView)findViewById(R.id.work1_distance);
        work2_distance = (TextView)findViewById(R.id.work2_distance);
        work3_distance = (TextView)findViewById(R.id.work3_distance);
        work4_distance = (TextView)findViewById(R.id.work4_distance);
        work1_unit = (TextView)findViewById(R.id.work1_unit);
        work2_unit = (TextView)findViewById(R.id.work2_unit);
        work3_unit = (TextView)findViewById(R.id.work3_unit);
        work4_unit = (TextView)findViewById(R.id.work4_unit);
        work1_pow = (TextView)findViewById(R.id.work1_pow);
        work2_pow = (TextView)findViewById(R.id.work2_pow);
        work3_pow = (TextView)findViewById(R.id.work3_pow);
        work4_pow = (TextView)findViewById(R.id.work4_pow);

        // Long-press panels: longclick1 for photo rows, longclick2 for measurement and calculator
        // rows, and longclick_3d for rows whose source is "1". Tapping a panel's background closes
        // it through its own click branch.
        longclick1_layout = (RelativeLayout)findViewById(R.id.longclick1_layout);
        longclick2_layout = (RelativeLayout)findViewById(R.id.longclick2_layout);
        BtnLogSave = (ImageView)findViewById(R.id.BtnLogSave);
        BtnLogShare = (ImageView)findViewById(R.id.BtnLogShare);
        BtnLogCal = (ImageView)findViewById(R.id.BtnLogCal);
        BtnLogDelete1 = (ImageView)findViewById(R.id.BtnLogDelete1);
        BtnLogDelete2 = (ImageView)findViewById(R.id.BtnLogDelete2);
        BtnLogNote1 = (ImageView)findViewById(R.id.BtnLogNote1);
        BtnLogNote2 = (ImageView)findViewById(R.id.BtnLogNote2);

        // Several branches call performClick on these panels to close them after acting on
        // LongClickID.
        longclick1_layout.setOnClickListener(this);
        longclick2_layout.setOnClickListener(this);
        BtnLogSave.setOnClickListener(this);
        BtnLogShare.setOnClickListener(this);
        BtnLogCal.setOnClickListener(this);
        BtnLogDelete1.setOnClickListener(this);
        BtnLogDelete2.setOnClickListener(this);
        BtnLogNote1.setOnClickListener(this);
        BtnLogNote2.setOnClickListener(this);

        longclick_3d_layout = (RelativeLayout)findViewById(R.id.longclick_3d_layout);
        BtnLog2D = (ImageView)findViewById(R.id.BtnLog2D);
        BtnLog3D = (ImageView)findViewById(R.id.BtnLog3D);

        longclick_3d_layout.setOnClickListener(this);
        BtnLog2D.setOnClickListener(this);
        BtnLog3D.setOnClickListener(this);

        bottom_layout = (RelativeLayout)findViewById(R.id.bottom_layout);
        BLELink = (ImageView)findViewById(R.id.BLELink);
        Btn3D = (ImageView)findViewById(R.id.Btn3D);
        BtnMeasure = (ImageView)findViewById(R.id.BtnMeasure);
        BtnLaser = (ImageView)findViewById(R.id.BtnLaser);
        BtnUnit = (ImageView)findViewById(R.id.BtnUnit);
        BtnCamera = (ImageView)findViewById(R.id.BtnCamera);
        BtnSpace = (ImageView)findViewById(R.id.BtnSpace);
        BtnCal = (ImageView)findViewById(R.id.BtnCal);
        BtnOpenPhoto = (ImageView)findViewById(R.id.BtnOpenPhoto);
        BtnDirection = (ImageView)findViewById(R.id.BtnDirection);

        Btn3D.setOnClickListener(this);
        BtnMeasure.setOnClickListener(this);
        BtnLaser.setOnClickListener(this);
        BtnUnit.setOnClickListener(this);
        BtnCamera.setOnClickListener(this);
        BtnSpace.setOnClickListener(this);
        BtnCal.setOnClickListener(this);
        BtnOpenPhoto.setOnClickListener(this);
        BtnDirection.setOnClickListener(this);

        // Shown while the laser button is selected, see SetLaser. BtnBigLaser repeats BtnLaser,
        // and BtnBigLaserBack closes the laser.
        biglaser_layout = (RelativeLayout)findViewById(R.id.biglaser_layout);
        BtnBigLaser = (ImageView)findViewById(R.id.BtnBigLaser);
        BtnBigLaserBack = (ImageView)findViewById(R.id.BtnBigLaserBack);
        BLELink2 = (ImageView)findViewById(R.id.BLELink2);

        BtnBigLaser.setOnClickListener(this);
        BtnBigLaserBack.setOnClickListener(this);

        measure_layout = (RelativeLayout)findViewById(R.id.measure_layout);
        BtnLine = (ImageView)findViewById(R.id.BtnLine);
        BtnContinue= (ImageView)findViewById(R.id.BtnContinue);
        BtnSquare= (ImageView)findViewById(R.id.BtnSquare);
        BtnTriangle= (ImageView)findViewById(R.id.BtnTriangle);
        BtnCube= (ImageView)findViewById(R.id.BtnCube);
        
        BtnLine.setOnClickListener(this);
        BtnContinue.setOnClickListener(this);
        BtnSquare.setOnClickListener(this);
        BtnTriangle.setOnClickListener(this);
        BtnCube.setOnClickListener(this);

        space_layout = (RelativeLayout)findViewById(R.id.space_layout);
        BtnR = (ImageView)findViewById(R.id.BtnR);
        BtnRB = (ImageView)findViewById(R.id.BtnRB);

        BtnR.setOnClickListener(this);
        BtnRB.setOnClickListener(this);

        unit_layout = (RelativeLayout)findViewById(R.id.unit_layout);
        BtnCFT = (ImageView)findViewById(R.id.BtnCFT);
        BtnFT= (ImageView)findViewById(R.id.BtnFT);
        BtnM= (ImageView)findViewById(R.id.BtnM);
        BtnCM= (ImageView)findViewById(R.id.BtnCM);

        BtnCFT.setOnClickListener(this);
        BtnFT.setOnClickListener(this);
        BtnM.setOnClickListener(this);
        BtnCM.setOnClickListener(this);

        // Every calculator key feeds SetCal except Enter, which stores the result as a row, and
        // Close, which hides the panel and restores the list height.
        cal_layout = (RelativeLayout)findViewById(R.id.cal_layout);
        BtnCal0 = (ImageView)findViewById(R.id.BtnCal0);
        BtnCal1 = (ImageView)findViewById(R.id.BtnCal1);
        BtnCal2 = (ImageView)findViewById(R.id.BtnCal2);
        BtnCal3 = (ImageView)findViewById(R.id.BtnCal3);
        BtnCal4 = (ImageView)findViewById(R.id.BtnCal4);
        BtnCal5 = (ImageView)findViewById(R.id.BtnCal5);
        BtnCal6 = (ImageView)findViewById(R.id.BtnCal6);
        BtnCal7 = (ImageView)findViewById(R.id.BtnCal7);
        BtnCal8 = (ImageView)findViewById(R.id.BtnCal8);
        BtnCal9 = (ImageView)findViewById(R.id.BtnCal9);
        BtnCalPoint = (ImageView)findViewById(R.id.BtnCalPoint);
        BtnCalPlus = (ImageView)findViewById(R.id.BtnCalPlus);
        BtnCalMinus = (ImageView)findViewById(R.id.BtnCalMinus);
        BtnCalMulti = (ImageView)findViewById(R.id.BtnCalMulti);
        BtnCalDivision = (ImageView)findViewById(R.id.BtnCalDivision);
        BtnCalAC = (ImageView)findViewById(R.id.BtnCalAC);
        BtnCalDel = (ImageView)findViewById(R.id.BtnCalDel);
        BtnCalEquals = (ImageView)findViewById(R.id.BtnCalEquals);
        BtnCalEnter = (ImageView)findViewById(R.id.BtnCalEnter);
        BtnCalClose = (ImageView)findViewById(R.id.BtnCalClose);
        CalProcess = (TextView)findViewById(R.id.CalProcess);
        CalAnswer = (TextView)findViewById(R.id.CalAnswer);
        
        BtnCal0.setOnClickListener(this);
        BtnCal1.setOnClickListener(this);
        BtnCal2.setOnClickListener(this);
        BtnCal3.setOnClickListener(this);
        BtnCal4.setOnClickListener(this);
        BtnCal5.setOnClickListener(this);
        BtnCal6.setOnClickListener(this);
        BtnCal7.setOnClickListener(this);
        BtnCal8.setOnClickListener(this);
        BtnCal9.setOnClickListener(this);
        BtnCalPoint.setOnClickListener(this);
        BtnCalPlus.setOnClickListener(this);
        BtnCalMinus.setOnClickListener(this);
        BtnCalMulti.setOnClickListener(this);
        BtnCalDivision.setOnClickListener(this);
        BtnCalAC.setOnClickListener(this);
        BtnCalDel.setOnClickListener(this);
        BtnCalEquals.setOnClickListener(this);
        BtnCalEnter.setOnClickListener(this);
        BtnCalClose.setOnClickListener(this);

        // Top bar in edit mode: leave editing, open the item tools, and save or share the composed
        // photo.
        edit_top_layout = (RelativeLayout)findViewById(R.id.edit_top_layout);
        BtnReturn = (ImageView)findViewById(R.id.BtnReturn);
        BtnEditMenu = (ImageView)findViewById(R.id.BtnEditMenu);
        BtnSavePhoto = (ImageView)findViewById(R.id.BtnSavePhoto);
        BtnSharePhoto = (ImageView)findViewById(R.id.BtnSharePhoto);

        BtnReturn.setOnClickListener(this);
        BtnEditMenu.setOnClickListener(this);
        BtnSavePhoto.setOnClickListener(this);
        BtnSharePhoto.setOnClickListener(this);

        edit_photo_menu_layout = (RelativeLayout)findViewById(R.id.edit_photo_menu_layout);
        BtnDrawLine = (ImageView)findViewById(R.id.BtnDrawLine);
        BtnDrawSquare = (ImageView)findViewById(R.id.BtnDrawSquare);
        BtnDrawLog = (ImageView)findViewById(R.id.BtnDrawLog);
        BtnDrawText= (ImageView)findViewById(R.id.BtnDrawText);
        BtnDrawCompass = (ImageView)findViewById(R.id.BtnDrawCompass);
        BtnDrawReturn = (ImageView)findViewById(R.id.BtnDrawReturn);

        BtnDrawLine.setOnClickListener(this);
        BtnDrawSquare.setOnClickListener(this);
        BtnDrawLog.setOnClickListener(this);
        BtnDrawText.setOnClickListener(this);
        BtnDrawCompass.setOnClickListener(this);
        BtnDrawReturn.setOnClickListener(this);

        // Item tools. Angle, colour, size and delete stay disabled until a touch on drawImage
        // selects an item.
        bottom_edit_layout = (HorizontalScrollView)findViewById(R.id.bottom_edit_layout);
        BtnEditCal = (ImageView)findViewById(R.id.BtnEditCal);
        BtnEditAngle= (ImageView)findViewById(R.id.BtnEditAngle);
        BtnEditSize= (ImageView)findViewById(R.id.BtnEditSize);
        BtnEditColor= (ImageView)findViewById(R.id.BtnEditColor);
        BtnEditDelete= (ImageView)findViewById(R.id.BtnEditDelete);
        BtnEditClean= (ImageView)findViewById(R.id.BtnEditClean);

        BtnEditCal.setOnClickListener(this);
        BtnEditAngle.setOnClickListener(this);
        BtnEditSize.setOnClickListener(this);
        BtnEditColor.setOnClickListener(this);
        BtnEditDelete.setOnClickListener(this);
        BtnEditClean.setOnClickListener(this);

        // AngleBar and SizeBar get their listeners in initData. Both act on the item at MoveItem.
        angle_layout = (RelativeLayout)findViewById(R.id.angle_layout);
        BtnAngleOK = (ImageView)findViewById(R.id.BtnAngleOK);
        AngleBar = (SeekBar) findViewById(R.id.AngleBar);

        BtnAngleOK.setOnClickListener(this);

        size_layout = (RelativeLayout)findViewById(R.id.size_layout);
        BtnSizeOK = (ImageView)findViewById(R.id.BtnSizeOK);
        SizeBar = (SeekBar) findViewById(R.id.SizeBar);

        BtnSizeOK.setOnClickListener(this);

        color_layout = (RelativeLayout)findViewById(R.id.color_layout);
        
        ColorSelect1 = (ImageView)findViewById(R.id.ColorSelect1);
        ColorSelect2 = (ImageView)findViewById(R.id.ColorSelect2);
        ColorSelect3 = (ImageView)findViewById(R.id.ColorSelect3);
        ColorSelect4 = (ImageView)findViewById(R.id.ColorSelect4);
        ColorSelect5 = (ImageView)findViewById(R.id.ColorSelect5);
        ColorSelect6 = (ImageView)findViewById(R.id.ColorSelect6);
        ColorSelect7 = (ImageView)findViewById(R.id.ColorSelect7);
        ColorSelect8 = (ImageView)findViewById(R.id.ColorSelect8);
        BtnColorOK = (ImageView)findViewById(R.id.BtnColorOK);

        ColorSelect1.setOnClickListener(this);
        ColorSelect2.setOnClickListener(this);
        ColorSelect3.setOnClickListener(this);
        ColorSelect4.setOnClickListener(this);
        ColorSelect5.setOnClickListener(this);
        ColorSelect6.setOnClickListener(this);
        ColorSelect7.setOnClickListener(this);
        ColorSelect8.setOnClickListener(this);
        BtnColorOK.setOnClickListener(this);

        // word_layout itself is the click target. Tapping it adds the typed text as a type "4"
        // item, if in edit mode, and closes the panel.
        word_layout = (RelativeLayout)findViewById(R.id.word_layout);
        InsertWord = (EditText)findViewById(R.id.InsertWord);

        word_layout.setOnClickListener(this);

        // Project dialog. Tapping outside the panel hides the keyboard and closes it; tapping the
        // panel only hides the keyboard.
        project_layout = (RelativeLayout)findViewById(R.id.project_layout);
        project_panel = (RelativeLayout)findViewById(R.id.project_panel);

        ProjectNumber = (EditText)findViewById(R.id.ProjectNumber);
        ProjectName = (EditText)findViewById(R.id.ProjectName);
        ProjectContact = (EditText)findViewById(R.id.ProjectContact);
        ProjectPhone = (EditText)findViewById(R.id.ProjectPhone);
        ProjectAddress = (EditText)findViewById(R.id.ProjectAddress);
        ProjectMemo = (EditText)findViewById(R.id.ProjectMemo);
        ProjectDate = (TextView)findViewById(R.id.ProjectDate);

        ProjectSelect1 = (ImageView) findViewById(R.id.ProjectSelect1);
        ProjectSelect2 = (ImageView) findViewById(R.id.ProjectSelect2);
        ProjectSelect3 = (ImageView) findViewById(R.id.ProjectSelect3);
        ProjectSelect4 = (ImageView) findViewById(R.id.ProjectSelect4);
        ProjectSelect5 = (ImageView) findViewById(R.id.ProjectSelect5);
        ProjectSelect6 = (ImageView) findViewById(R.id.ProjectSelect6);
        ProjectSelect7 = (ImageView) findViewById(R.id.ProjectSelect7);

        ProjectSave = (ImageView) findViewById(R.id.ProjectSave);

        ProjectReturn = (ImageView) findViewById(R.id.ProjectReturn);

        project_layout.setOnClickListener(this);
        project_panel.setOnClickListener(this);
        ProjectDate.setOnClickListener(this);

        ProjectSelect1.setOnClickListener(this);
        ProjectSelect2.setOnClickListener(this);
        ProjectSelect3.setOnClickListener(this);
        ProjectSelect4.setOnClickListener(this);
        ProjectSelect5.setOnClickListener(this);
        ProjectSelect6.setOnClickListener(this);
        ProjectSelect7.setOnClickListener(this);

        ProjectSave.setOnClickListener(this);
        ProjectReturn.setOnClickListener(this);

        // Shown by BtnCamera unless CameraSkip is "1". It offers 2D capture or the 3D hint, and a
        // toggle to skip this choice next time.
        camera_layout = (RelativeLayout)findViewById(R.id.camera_layout);
        BtnCamera2D = (ImageView)findViewById(R.id.BtnCamera2D);
        BtnCamera3D = (ImageView)findViewById(R.id.BtnCamera3D);
        BtnCameraSkip = (ImageView)findViewById(R.id.BtnCameraSkip);
        // Animated hint shown for the 3D choice. SelectMode, CLOSE_LASER and a long press hide it
        // again.
        Finger = (ImageView)findViewById(R.id.Finger);

        camera_layout.setOnClickListener(this);
        BtnCamera2D.setOnClickListener(this);
        BtnCamera3D.setOnClickListener(this);
        BtnCameraSkip.setOnClickListener(this);

        turn_layout = (RelativeLayout)findViewById(R.id.turn_layout);
        turn_image = (ImageView)findViewById(R.id.turn_image);
        turn_ok = (ImageView)findViewById(R.id.turn_ok);

        turn_ok.setOnClickListener(this);

        // Tutorial overlay. The next, previous and ok buttons change HelpPage, or the help flags
        // stored through GlobalVariable.
        help_layout = (RelativeLayout)findViewById(R.id.help_layout);
        help_image = (ImageView)findViewById(R.id.help_image);
        help_pre1 = (ImageView)findViewById(R.id.help_pre1);
        help_pre2 = (ImageView)findViewById(R.id.help_pre2);
        help_next1 = (ImageView)findViewById(R.id.help_next1);
        help_next2 = (ImageView)findViewById(R.id.help_next2);
        help_ok1 = (ImageView)findViewById(R.id.help_ok1);
        help_ok2 = (ImageView)findViewById(R.id.help_ok2);
        help_ok3 = (ImageView)findViewById(R.id.help_ok3);
        
        help_pre1.setOnClickListener(this);
        help_pre2.setOnClickListener(this);
        help_next1.setOnClickListener(this);
        help_next2.setOnClickListener(this);
        help_ok1.setOnClickListener(this);
        help_ok2.setOnClickListener(this);
        help_ok3.setOnClickListener(this);
    }

	void initData(){
		//更新最後日期
		String LastDate = globalVariable.GetTime("yyyy/MM/dd HH:mm:ss");
		// Each quote in the project name is doubled before it goes inside the SQL literal, so ab'c
		// becomes ab''c and cannot end the string early.
		globalVariable.execSQL("update dataproject set lastdate = '" + LastDate + "' where project = '" + globalVariable.Project.replace("'", "''") + "'");

		globalVariable.MoveProjectFolder(globalVariable.Project);

		//讀取檔案名稱
		globalVariable.rawQuery("select * from dataproject where project = '" + globalVariable.Project.replace("'", "''") + "'");
		// The file name shows number and name joined with no separator, so "A1" and "Kitchen" give
		// "A1Kitchen". rawQuery leaves its result in the shared globalVariable.cursor, which is
		// closed once the row is read.
		if (globalVariable.cursor.moveToNext()) {
			FileName.setText(globalVariable.GetDBData("number") + globalVariable.GetDBData("name"));
		}
		globalVariable.cursor.close();

		drawImage.setGlobalVariable(globalVariable);
		drawImage.setScale(FixScale.GetScale());
		// Uses the same scale FixScale applies to the views, so at 1.5 the 50-pixel slop becomes
		// 75.
		offset = 50 *FixScale.GetScale();

		//產生所有資料
		globalVariable.Item = new ArrayList<GlobalVariable.DataItem>();
		// Item starts empty here. LoadItem fills it when a photo is opened.
		m2DList = new M2DList(globalVariable);
		listview.setAdapter(m2DList);

		// 設置一個短按的事件監聽器
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// The tapped row is found by its offset in this ordering, so the ordering must
				// match the one M2DList displays; otherwise a tap acts on a different row.
				globalVariable.rawQuery("select * from datalist where project = '" + globalVariable.Project.replace("'", "''") + "' order by time asc,id asc limit " + position + ",1");
				if (globalVariable.cursor.moveToNext()){
					// Types "0"–"4" are measurement and calculator rows, written by DataListener
					// and BtnCalEnter. "5" and "6" are portrait and landscape photo rows, written
					// by SavePicture.
					switch (globalVariable.GetDBData("type")) {
						case "0" :
						case "1" :
						case "2" :
						case "3" :
						case "4" :
							// In calculator mode, SendCal inserts the row's value, as converted by
							// the adapter, into the expression.
							if (isCalMode){
								SendCal(m2DList.ChangeDistance(globalVariable.GetDBData("type"), globalVariable.GetDBData("number"), globalVariable.GetDBData("distance")));
							}else if (isEditMode){
								GlobalVariable.DataItem Item = new GlobalVariable.DataItem();
								// The new label goes at the centre of the visible area, in canvas
								// units. With translate −200, width 1000 and zoom 2, x = (200 +
								// 500) / 2 = 350.
								int point2x = (int) ((-drawImage.getTranslateX() + (drawImage.getWidth() / 2)) / NowRatio);
								int point2y = (int) ((-drawImage.getTranslateY() + (drawImage.getHeight() / 2)) / NowRatio);
								int pow = 1;
								Item.Type = "1";
								Item.Point1 = new PointF(point2x,point2y);
								Item.Point2 = new PointF(0,0);
								Item.Point3 = new PointF(0,0);
								Item.Point4 = new PointF(0,0);
								Item.TSize = new Size(0,0);
								Item.Ratio = NowRatio;
								Item.Angle = 0;
								Item.Color = 1;
								Item.isEdit = false;
								// Totals carry their power. A square's area row (type "2", number
								// 3) is squared and a cube's volume row (type "3", number 4) is
								// cubed, matching the numbers DataListener writes.
								if (globalVariable.GetDBData("type").equals("2") && globalVariable.GetDBData("number").equals("3")){
									pow = 2;
								}else if (globalVariable.GetDBData("type").equals("3") && globalVariable.GetDBData("number").equals("4")){
									pow = 3;
								}

								// For UNIT_CFT the power text is "1", because GetUnitName already
								// returns a separate unit name for each power. SelectUnit likewise
								// leaves work4_pow blank for that unit.
								if (Unit == UNIT_CFT){
									Item.Pow = "1";
								}else{
									Item.Pow = String.valueOf(pow);
								}

								// Calculator rows become plain text labels showing their stored
								// distance, with no unit.
								if (globalVariable.GetDBData("type").equals("4")){
									Item.Text = globalVariable.GetDBData("distance");
									Item.UnitName = "";
								}else{
									// In feet, single-line rows also pass through ChangeFeet.
									if (globalVariable.GetDBData("type").equals("0") && (Unit == UNIT_FT)){
										Item.Text = m2DList.ChangeFeet(m2DList.ChangeDistance(globalVariable.GetDBData("type"), globalVariable.GetDBData("number"), globalVariable.GetDBData("distance")));
									}else{
										Item.Text = m2DList.ChangeDistance(globalVariable.GetDBData("type"), globalVariable.GetDBData("number"), globalVariable.GetDBData("distance"));
									}
									Item.UnitName = GetUnitName(Unit,pow);
								}

								globalVariable.Item.add(Item);
								SaveItem();
								drawImage.Update();

								// In edit mode a row can only be tapped while the list is open, so
								// this toggle closes the list once the label is placed.
								BtnDrawLog.performClick();
							}
							break;
						case "5" :
						case "6" :
							if (!isEditMode && !isCalMode){
								// Photos live at TempDir/<project>/<photo>.jpg. A row whose file
								// is missing does nothing, and nothing opens while editing or
								// calculating.
								File file = new File(globalVariable.TempDir + "/" + globalVariable.Project + "/"  + globalVariable.GetDBData("photo") + ".jpg");
								if (file.exists()) {
									globalVariable.Photo = globalVariable.GetDBData("photo");
									BitmapFactory.Options options = new BitmapFactory.Options();
									options.inSampleSize = 1;
									Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
									int degree = GetBitmapAngle(file.getPath());
									// The decoded JPEG is turned upright from its EXIF orientation
									// before drawImage receives it.
									if (degree > 0){
										bitmap = rotateBitmapByDegree(bitmap,degree);
									}
									//讀取已儲存圖片位置
									drawImage.setVisibility(View.VISIBLE);
									drawImage.setBitmap(null);
									drawImage.setGlobalVariable(globalVariable);
									OldRatio = NowRatio = 1;
									drawImage.setRatio(NowRatio);
									drawImage.setScale(FixScale.GetScale());
									// Images larger than the view are scaled to fit inside it. A
									// 4000×3000 photo in a 1000×800 view gives bW 0.25 and bH
									// 0.267. bW is smaller, so the photo becomes 1000×750. A photo
									// already inside the view keeps its size.
									float bW = (float) drawImage.getWidth() / bitmap.getWidth();
									float bH = (float) drawImage.getHeight() / bitmap.getHeight();
									int bWidth = bitmap.getWidth();
									int bHeight = bitmap.getHeight();

									if (bitmap.getWidth() > drawImage.getWidth() || bitmap.getHeight() > drawImage.getHeight()) {
										if (bW > bH) {
											bWidth = (int) (bitmap.getWidth() * bH);
											bHeight = drawImage.getHeight();
										} else {
											bWidth = drawImage.getWidth();
											bHeight = (int) (bitmap.getHeight() * bW);
										}
									}

									// Centres the fitted image, so the 1000×750 example sits at
									// (0, 25). The subtraction and halving run in int, so an odd
									// remainder loses its half pixel.
									float bX = (drawImage.getWidth() - bWidth) / 2;
									float bY = (drawImage.getHeight() - bHeight) / 2;
									Translate.set(bX, bY);
									drawImage.setSize(bWidth,bHeight);
									drawImage.setTranslate(Translate.x, Translate.y);
									drawImage.setBitmap(bitmap);
									// Mode2Image keeps the full bitmap at native size. ChangeMode2
									// slides it inside Mode2View to magnify the point being
									// dragged.
									Mode2Image.setImageBitmap(bitmap);
									ViewGroup.LayoutParams layoutParams = Mode2Image.getLayoutParams();
									layoutParams.width = bitmap.getWidth();
									layoutParams.height = bitmap.getHeight();
									Mode2Image.setLayoutParams(layoutParams);

									// EditMode runs before LoadItem. EditMode resets MoveItem and
									// the panels, then LoadItem reads the items stored for the
									// globalVariable.Photo set above.
									EditMode(true);
									LoadItem();
									drawImage.Update();
								}
							}
							break;
					}
				}
				globalVariable.cursor.close();
			}
		});

		// 設置ListView 的長按事件監聽器
		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
										   int position, long id) {
				Finger.setVisibility(View.INVISIBLE);
				// Uses the same offset lookup as a short tap, so the same ordering rule applies.
				globalVariable.rawQuery("select * from datalist where project = '" + globalVariable.Project.replace("'", "''") + "' order by time asc,id asc limit " + position + ",1");
				if (globalVariable.cursor.moveToNext()){
					LongClickID = globalVariable.GetDBData("id");
					// Rows from source "1" get the 2D/3D choice. Other rows get the panel that
					// matches their type.
					if (globalVariable.GetDBData("source").equals("1")){
						longclick_3d_layout.setVisibility(View.VISIBLE);
					}else {
						switch (globalVariable.GetDBData("type")) {
							case "0" :
							case "1" :
							case "2" :
							case "3" :
							case "4" :
								longclick2_layout.setVisibility(View.VISIBLE);
								break;
							case "5" :
							case "6" :
								longclick1_layout.setVisibility(View.VISIBLE);
								break;
						}
					}
				}
				globalVariable.cursor.close();

				// Returning true consumes the long press, so onItemClick does not also run for it.
				return true;
			}
		});

		// 旋轉Item
		AngleBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Writes straight to the item at MoveItem and saves on every progress change. That
				// includes the change setProgress triggers when BtnEditAngle opens the panel.
				NowAngle = progress - 180;
				globalVariable.Item.get(MoveItem).Angle = NowAngle;
				// SaveItem deletes and rewrites every item of the photo, so each slider step costs
				// one full rewrite.
				SaveItem();
				drawImage.Update();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});
		// 縮放Item
		SizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The slider runs backwards: Ratio = (max − progress + 10) / 10. With max 40,
				// progress 40 gives 1.0 and progress 0 gives 5.0. BtnEditSize sets progress = max
				// − (Ratio − 1) × 10, the inverse.
				NowSize = (float) (SizeBar.getMax() - progress + 10) / 10;
				globalVariable.Item.get(MoveItem).Ratio = NowSize;
				SaveItem();
				drawImage.Update();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		//開啟手指動畫
		AnimationDrawable anim = (AnimationDrawable) Finger.getBackground();
		if (anim.isRunning()){
			anim.stop();
		}
		anim.start();

		//初始模式與單位
		SelectMode(MODE_DEFAULT,true);
		SelectUnit(UNIT_CM);
		EditMode(false);

		//連接藍芽
		if (globalVariable.BLE == null){
			BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			globalVariable.BLE = new BLEControl();
			globalVariable.BLE.initial(globalVariable);
			globalVariable.BLE.setOnBLEListener(BLEListener);
 			globalVariable.BLE.setOnDataListener(DataListener);
			globalVariable.BLE.mBluetoothAdapter = bluetoothManager.getAdapter();
			globalVariable.BLE.scanLeDevice(true);
		}else{
			globalVariable.BLE.setOnBLEListener(BLEListener);
			globalVariable.BLE.setOnDataListener(DataListener);
		}

		//chk BLE狀態
		if (globalVariable.BLE.isConnect()){
			Message message = new Message();
			message.what = BLE_CONNECTED;
			handler.sendMessage(message);
		}else{
			globalVariable.BLE.scanLeDevice(true);
			Message message = new Message();
			message.what = BLE_DISCONNECT;
			handler.sendMessage(message);
		}
		//進來先啟動量測
		MeasureMode(MEASURE_LINE);

		//chk是否教學
		if (globalVariable.GetData("help2").equals("0"))HelpPage = 1;
	}

	private void initGlobalVariable(){
		//初始化
		globalVariable = (GlobalVariable)getApplicationContext();
		globalVariable.InitialView(this, this);
		globalVariable.NowPage = "m2d";
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// initData sizes the list from drawImage.getHeight() through MeasureMode, a value
		// available once the window has focus. FirstInit then blocks any rerun.
		if (!FirstInit) {
			// 初始化資料
			initData();
			FirstInit = true;
		}
	}

	//****** Function *****

	private void InsertPhoto(String Type,int Number,String Photo,String Text,String Calculate,double Distance) {
		// Through InsertDataList, so the day's header row is added as for every other row.
		globalVariable.InsertDataList(Type, Number, Photo, "", Text, Calculate, Distance);
		m2DList.notifyDataSetChanged();
	}

	//****** DataItem *****

	private void InsertDataItem(String Type,
							    String Point1x,String Point1y,String Point2x,String Point2y,String Point3x,String Point3y,String Point4x,String Point4y,
							    String Ratio,String Angle,String Color,String Pow,String UnitName,String Text) {
		// Every column is written as a quoted string. The numbers come from String.valueOf and are
		// parsed back by LoadItem. Only project, photo, unit name and text get their quotes
		// doubled.
		globalVariable.execSQL("insert into dataitem(project,photo,type,point1x,point1y,point2x,point2y,point3x,point3y,point4x,point4y,ratio,angle,color,pow,unitname,text) values('" +
				globalVariable.Project.replace("'", "''") + "','" +
				globalVariable.Photo.replace("'", "''") + "','" +
				Type + "','" +
				Point1x + "','" +
				Point1y + "','" +
				Point2x + "','" +
				Point2y + "','" +
				Point3x + "','" +
				Point3y + "','" +
				Point4x + "','" +
				Point4y + "','" +
				Ratio + "','" +
				Angle + "','" +
				Color + "','" +
				Pow + "','" +
				UnitName.replace("'", "''") + "','" +
				Text.replace("'", "''") + "')");
	}

    private Boolean ClickItem(float X, float Y) {
        boolean TouchOne = false;
        // Items can only be picked while the edit menu is open.
        if (edit_photo_menu_layout.getVisibility() == View.GONE) {
            return false;
        } else {
            // Items being edited take priority over the others
            for (int i = globalVariable.Item.size() - 1; i >= 0; i--) {
                // The touch is mapped to canvas units as (X − translate) / NowRatio. A point is
                // hit when the touch is within half the item's TSize plus offset / NowRatio on
                // both axes. With offset 75, zoom 1.5 and TSize 0, that is 50 canvas units each
                // way.
                float os = offset;
                if (globalVariable.Item.get(i).Type.equals("5")) {
                    os = offset * 3;
                }

                if (globalVariable.Item.get(i).isEdit) {
                    // The first pass tries only items flagged isEdit, starting from the top of the
                    // drawing order, so a selected item keeps the touch even where another
                    // overlaps it.
                    if (Math.abs(globalVariable.Item.get(i).Point1.x - (X - drawImage.getTranslateX()) / NowRatio) < (globalVariable.Item.get(i).TSize.getWidth() / 2 + os / NowRatio)
                            && Math.abs(globalVariable.Item.get(i).Point1.y - (Y - drawImage.getTranslateY()) / NowRatio) < (globalVariable.Item.get(i).TSize.getHeight() / 2 + os / NowRatio)) {
                        MoveItem = i;
                        MovePoint = 1;
                        TouchOne = true;
                        break;
                    } else if (Math.abs(globalVariable.Item.get(i).Point2.x - (X - drawImage.getTranslateX()) / NowRatio) < (globalVariable.Item.get(i).TSize.getWidth() / 2 + os / NowRatio)
                            && Math.abs(globalVariable.Item.get(i).Point2.y - (Y - drawImage.getTranslateY()) / NowRatio) < (globalVariable.Item.get(i).TSize.getHeight() / 2 + os / NowRatio)) {
                        MoveItem = i;
                        MovePoint = 2;
                        TouchOne = true;
                        break;
                    } else if (globalVariable.Item.get(i).Type.equals("3")
                            && Math.abs(globalVariable.Item.get(i).Point3.x - (X - drawImage.getTranslateX()) / NowRatio) < (globalVariable.Item.get(i).TSize.getWidth() / 2 + os / NowRatio)
                            && Math.abs(globalVariable.Item.get(i).Point3.y - (Y - drawImage.getTranslateY()) / NowRatio) < (globalVariable.Item.get(i).TSize.getHeight() / 2 + os / NowRatio)) {
                        MoveItem = i;
                        MovePoint = 3;
                        TouchOne = true;
                        break;
                    } else if (Math.abs(globalVariable.Item.get(i).Point4.x - (X - drawImage.getTranslateX()) / NowRatio) < (globalVariable.Item.get(i).TSize.getWidth() / 2 + os / NowRatio)
                            && Math.abs(globalVariable.Item.get(i).Point4.y - (Y - drawImage.getTranslateY()) / NowRatio) < (globalVariable.Item.get(i).TSize.getHeight() / 2 + os / NowRatio)) {
                        MoveItem = i;
                        MovePoint = 4;
                        TouchOne = true;
                        break;
                    }
                }
            }

            // The second pass, over all items from the last drawn down, runs only if no selected
            // item was hit.
            if (!TouchOne)
                for (int i = globalVariable.Item.size() - 1; i >= 0; i--) {
                    float os = offset;
                    if (globalVariable.Item.get(i).Type.equals("5")) {
                        os = offset * 3;
                    }

                    if (Math.abs(globalVariable.Item.get(i).Point1.x - (X - drawImage.getTranslateX()) / NowRatio) < (globalVariable.Item.get(i).TSize.getWidth() / 2 + os / NowRatio)
                            && Math.abs(globalVariable.Item.get(i).Point1.y - (Y - drawImage.getTranslateY()) / NowRatio) < (globalVariable.Item.get(i).TSize.getHeight() / 2 + os / NowRatio)) {
                        MoveItem = i;
                        MovePoint = 1;
                        TouchOne = true;
                        break;
                    } else if (Math.abs(globalVariable.Item.get(i).Point2.x - (X - drawImage.getTranslateX()) / NowRatio) < (globalVariable.Item.get(i).TSize.getWidth() / 2 + os / NowRatio)
                            && Math.abs(globalVariable.Item.get(i).Point2.y - (Y - drawImage.getTranslateY()) / NowRatio) < (globalVariable.Item.get(i).TSize.getHeight() / 2 + os / NowRatio)) {
                        MoveItem = i;
                        MovePoint = 2;
                        TouchOne = true;
                        break;
                    } else if (globalVariable.Item.get(i).Type.equals("3")
                            && Math.abs(globalVariable.Item.get(i).Point3.x - (X - drawImage.getTranslateX()) / NowRatio) < (globalVariable.Item.get(i).TSize.getWidth() / 2 + os / NowRatio)
                            && Math.abs(globalVariable.Item.get(i).Point3.y - (Y - drawImage.getTranslateY()) / NowRatio) < (globalVariable.Item.get(i).TSize.getHeight() / 2 + os / NowRatio)) {
                        MoveItem = i;
                        MovePoint = 3;
                        TouchOne = true;
                        break;
                    } else if (Math.abs(globalVariable.Item.get(i).Point4.x - (X - drawImage.getTranslateX()) / NowRatio) < (globalVariable.Item.get(i).TSize.getWidth() / 2 + os / NowRatio)
                            && Math.abs(globalVariable.Item.get(i).Point4.y - (Y - drawImage.getTranslateY()) / NowRatio) < (globalVariable.Item.get(i).TSize.getHeight() / 2 + os / NowRatio)) {
                        MoveItem = i;
                        MovePoint = 4;
                        TouchOne = true;
                        break;
                    }
                }

            if (TouchOne) {
                // Move the touched item to the end of the list so it is drawn on top
                GlobalVariable.DataItem item = globalVariable.Item.get(MoveItem);
                globalVariable.Item.remove(MoveItem);
                globalVariable.Item.add(item);
                // After the move, MoveItem must point to the item's new last index, since onTouch
                // and the edit tools use it next.
                MoveItem = globalVariable.Item.size() - 1;

                // Lines ("2") and rectangles ("3") show the magnifier while one of their points is
                // dragged.
                switch (item.Type) {
                    case "2":
                    case "3":
                        Mode2View.setVisibility(View.VISIBLE);
                        break;
                }

                ChangeMode2();
                return true;
            } else {
                return false;
            }
        }
    }

    private void TranslateItem(float X, float Y) {
        // Dragged points are clamped to the canvas size, so a point cannot leave the picture.
        if (X < 0f) X = 0f;
        if (X > drawImage.getCanvasWidth()) X = drawImage.getCanvasWidth();
        if (Y < 0f) Y = 0f;
        if (Y > drawImage.getCanvasHeight()) Y = drawImage.getCanvasHeight();

        switch (MovePoint) {
            case 1:
                globalVariable.Item.get(MoveItem).Point1.x = X;
                globalVariable.Item.get(MoveItem).Point1.y = Y;
                break;
            case 2:
                globalVariable.Item.get(MoveItem).Point2.x = X;
                globalVariable.Item.get(MoveItem).Point2.y = Y;
                break;
            case 3:
                globalVariable.Item.get(MoveItem).Point3.x = X;
                globalVariable.Item.get(MoveItem).Point3.y = Y;
                break;
            case 4:
                globalVariable.Item.get(MoveItem).Point4.x = X;
                globalVariable.Item.get(MoveItem).Point4.y = Y;
                break;
        }

        ChangeMode2();
    }

    private void CloseEditItem() {
        // Deselects every item and closes the size, angle and colour panels.
        for (int i = 0; i < globalVariable.Item.size(); i++) {
            globalVariable.Item.get(i).isEdit = false;
        }
        size_layout.setVisibility(View.GONE);
        angle_layout.setVisibility(View.GONE);
        color_layout.setVisibility(View.GONE);

        drawImage.Update();
    }

    private void SaveItem() {
        // Deletes every stored row for this project and photo, then inserts one row per item in
        // list order. The table always mirrors the in-memory list.
        globalVariable.execSQL("delete from dataitem where project = '" + String.valueOf(globalVariable.Project).replace("'", "''") + "' and photo = '" + String.valueOf(globalVariable.Photo).replace("'", "''") + "'");
        for (int i = 0; i < globalVariable.Item.size(); i++) {
            InsertDataItem(globalVariable.Item.get(i).Type,
                    String.valueOf(globalVariable.Item.get(i).Point1.x),
                    String.valueOf(globalVariable.Item.get(i).Point1.y),
                    String.valueOf(globalVariable.Item.get(i).Point2.x),
                    String.valueOf(globalVariable.Item.get(i).Point2.y),
                    String.valueOf(globalVariable.Item.get(i).Point3.x),
                    String.valueOf(globalVariable.Item.get(i).Point3.y),
                    String.valueOf(globalVariable.Item.get(i).Point4.x),
                    String.valueOf(globalVariable.Item.get(i).Point4.y),
                    String.valueOf(globalVariable.Item.get(i).Ratio),
                    String.valueOf(globalVariable.Item.get(i).Angle),
                    String.valueOf(globalVariable.Item.get(i).Color),
                    globalVariable.Item.get(i).Pow,
                    globalVariable.Item.get(i).UnitName,
                    globalVariable.Item.get(i).Text);
        }
    }

    private void ClearItem() {
        globalVariable.Item.clear();
        CloseEditItem();
    }

    private void DeleteItem() {
        for (int i = 0; i < globalVariable.Item.size(); i++) {
            if (globalVariable.Item.get(i).isEdit) {
                // Stepping i back after a removal keeps the next item from being skipped when two
                // selected items are adjacent.
                globalVariable.Item.remove(i);
                i--;
            }
        }
        CloseEditItem();
    }

    private void LoadItem() {
        // Clears the list and panels first, so reloading never duplicates items.
        ClearItem();
        globalVariable.rawQuery("select * from dataitem where project = '" + String.valueOf(globalVariable.Project).replace("'", "''") + "' and photo = '" + String.valueOf(globalVariable.Photo).replace("'", "''") + "'");
        while (globalVariable.cursor.moveToNext()) {
            GlobalVariable.DataItem item = new GlobalVariable.DataItem();
            item.Type = globalVariable.GetDBData("type");
            // Missing point columns read as "0". Ratio, angle and colour are parsed below with no
            // fallback text.
            item.Point1 = new PointF(Float.parseFloat(globalVariable.GetDBData("point1x", "0")), Float.parseFloat(globalVariable.GetDBData("point1y", "0")));
            item.Point2 = new PointF(Float.parseFloat(globalVariable.GetDBData("point2x", "0")), Float.parseFloat(globalVariable.GetDBData("point2y", "0")));
            item.Point3 = new PointF(Float.parseFloat(globalVariable.GetDBData("point3x", "0")), Float.parseFloat(globalVariable.GetDBData("point3y", "0")));
            item.Point4 = new PointF(Float.parseFloat(globalVariable.GetDBData("point4x", "0")), Float.parseFloat(globalVariable.GetDBData("point4y", "0")));

            // TSize starts at 0×0 for every loaded item.
            item.TSize = new Size(0, 0);

            item.Ratio = Float.parseFloat(globalVariable.GetDBData("ratio"));
            item.Angle = Integer.parseInt(globalVariable.GetDBData("angle"));
            item.Color = Integer.parseInt(globalVariable.GetDBData("color"));
            item.Pow = globalVariable.GetDBData("pow");
            item.UnitName = globalVariable.GetDBData("unitname");
            item.Text = globalVariable.GetDBData("text");
            item.isEdit = false;

            globalVariable.Item.add(item);
            drawImage.Update();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The list case does nothing. Only DrawImage touches are handled below.
        if (v.getId() == R.id.listview) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    break;
            }
        }

        // Index of the pointer that went down or up in this event, read by the pointer cases.
        int pointerIndex = event.getActionIndex();
        if (v.getId() == R.id.DrawImage) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // DOWN tries to pick an item. On a miss isMove stays false, so the drag that
                    // follows pans the picture.
                    P1.set(event.getX(), event.getY());
                    if (ClickItem(P1.x, P1.y)) {
                        isMove = true;
                        // Deselects all items, then flags only the hit item, so one item is edited
                        // at a time. The edit tools are enabled only once something is picked.
                        CloseEditItem();

                        globalVariable.Item.get(MoveItem).isEdit = true;
                        drawImage.Update();

                        BtnEditAngle.setEnabled(true);
                        BtnEditColor.setEnabled(true);
                        BtnEditSize.setEnabled(true);
                        BtnEditDelete.setEnabled(true);
                    }
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    // Pointer id 1 is the second finger. Its arrival ends any item drag and hides
                    // the magnifier, and P0 is reset so the next single-finger move re-bases.
                    if (event.getPointerId(pointerIndex) == 1) {
                        P2.set(event.getX(), event.getY());
                    }

                    P0.set(-9999f, -9999f);
                    isMove = false;
                    Mode2View.setVisibility(View.GONE);
                    OneFinger = false;
                    break;

                case MotionEvent.ACTION_MOVE:
                    // With one finger, the first move sets OldTranslate = Translate − finger, and
                    // each later move sets Translate = OldTranslate + finger. Translate (10, 20)
                    // with the finger going from (100, 100) to (130, 90) becomes (40, 10).
                    if (event.getPointerCount() == 1) {
                        int i = event.findPointerIndex(0);
                        try {
                            P0.set(event.getX(i), event.getY(i));
                            if (P0.x > -9999 && P0.y > -9999) {
                                if (!OneFinger) {
                                    // When dragging an item, OldTranslate holds point − finger /
                                    // NowRatio in canvas units. At zoom 2, a 40-pixel finger move
                                    // shifts the point 20 canvas units.
                                    if (isMove) {
                                        switch (MovePoint) {
                                            case 1:
                                                OldTranslate.set(globalVariable.Item.get(MoveItem).Point1.x - P0.x / NowRatio, globalVariable.Item.get(MoveItem).Point1.y - P0.y / NowRatio);
                                                break;
                                            case 2:
                                                OldTranslate.set(globalVariable.Item.get(MoveItem).Point2.x - P0.x / NowRatio, globalVariable.Item.get(MoveItem).Point2.y - P0.y / NowRatio);
                                                break;
                                            case 3:
                                                OldTranslate.set(globalVariable.Item.get(MoveItem).Point3.x - P0.x / NowRatio, globalVariable.Item.get(MoveItem).Point3.y - P0.y / NowRatio);
                                                break;
                                            case 4:
                                                OldTranslate.set(globalVariable.Item.get(MoveItem).Point4.x - P0.x / NowRatio, globalVariable.Item.get(MoveItem).Point4.y - P0.y / NowRatio);
                                                break;
                                        }
                                    } else {
                                        OldTranslate.set(Translate.x - P0.x, Translate.y - P0.y);
                                    }
                                }
                                OneFinger = true;
                            }

                            if (isMove) {
                                TranslateItem(OldTranslate.x + event.getX(i) / NowRatio, OldTranslate.y + event.getY(i) / NowRatio);
                            } else {
                                Translate.set(OldTranslate.x + event.getX(i), OldTranslate.y + event.getY(i));
                            }

                            // setTranslate clamps the pan, and it runs for item drags too.
                            setTranslate();
                        } catch (Exception ignored) {
                        }
                    }

                    // With two fingers, pointer id 0 pans and the spacing between the pointers
                    // zooms, both within the same move event.
                    if (event.getPointerCount() == 2) {
                        int firstIndex = event.findPointerIndex(0);
                        int secondIndex = event.findPointerIndex(1);

                        pointerIndex = event.findPointerIndex(0);
                        try {
                            P0.set(event.getX(pointerIndex), event.getY(pointerIndex));
                            if (P0.x > -9999 && P0.y > -9999) {
                                if (!OneFinger) {
                                    OldTranslate.set(Translate.x - P0.x, Translate.y - P0.y);
                                }
                                OneFinger = true;
                            }

                            Translate.set(OldTranslate.x + event.getX(pointerIndex), OldTranslate.y + event.getY(pointerIndex));

                            setTranslate();
                        } catch (Exception ignored) {
                        }

                        // Pinch zoom: the ratio follows the change of distance between the two fingers
                        try {
                            P1.set(event.getX(firstIndex), event.getY(firstIndex));
                            P2.set(event.getX(secondIndex), event.getY(secondIndex));
                            if (P1.x > -9999 && P1.y > -9999 && P2.x > -9999 && P2.y > -9999) {
                                if (!TwoFinger) {
                                    // The spacing measured on the first two-finger move becomes
                                    // the baseline for the whole pinch.
                                    FingerDistance = (float) Math.sqrt(Math.pow(P1.x - P2.x, 2) + Math.pow(P1.y - P2.y, 2));
                                }
                                TwoFinger = true;
                            }

                            float distance = (float) Math.sqrt(Math.pow(P1.x - P2.x, 2) + Math.pow(P1.y - P2.y, 2));
                            float difference = FingerDistance - distance;
                            // Spreading the fingers from 300 to 500 pixels apart in a 1000-wide
                            // view gives difference −200, so NowRatio = OldRatio + 0.2.
                            NowRatio = OldRatio - difference / drawImage.getWidth();
                            // Zoom stays at least 1 and at most bitmap width / canvas width, for
                            // example 4 for a 4000-pixel photo on a 1000-wide canvas.
                            if (NowRatio < 1f) {
                                NowRatio = 1f;
                            } else if (drawImage.getCanvasWidth() * NowRatio > drawImage.getBitmapWidth()) {
                                NowRatio = (float) drawImage.getBitmapWidth() / drawImage.getCanvasWidth();
                            }
                            drawImage.setRatio(NowRatio);

                            setTranslate();
                        } catch (Exception ignored) {
                        }
                    }
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    if (event.getPointerId(pointerIndex) == 1) {
                        P2.set(-9999f, -9999f);
                    }
                    P0.set(-9999f, -9999f);

                    OneFinger = false;
                    TwoFinger = false;

                    // Commits the zoom so the next pinch starts from it.
                    OldRatio = NowRatio;
                    break;

                case MotionEvent.ACTION_UP:
                    P1.set(-9999f, -9999f);
                    P2.set(-9999f, -9999f);
                    P0.set(-9999f, -9999f);
                    OneFinger = false;
                    TwoFinger = false;
                    isMove = false;
                    Mode2View.setVisibility(View.GONE);
                    OldRatio = NowRatio;

                    // Items are saved on every final lift, whether or not anything moved.
                    SaveItem();
                    break;
            }
        }
        return false;
    }

    private boolean checkHardwareDevice() {
        // All four sensor types must exist. The first missing one shows the same message and
        // returns false.
        if (!SensorCheck(Sensor.TYPE_ACCELEROMETER) || !SensorCheck(Sensor.TYPE_LINEAR_ACCELERATION)) {
            ShowError("", getString(R.string.Sensor_Unavailable));
            return false;
        }
        if (!SensorCheck(Sensor.TYPE_GYROSCOPE)) {
            ShowError("", getString(R.string.Sensor_Unavailable));
            return false;
        }
        if (!SensorCheck(Sensor.TYPE_MAGNETIC_FIELD)) {
            ShowError("", getString(R.string.Sensor_Unavailable));
            return false;
        }
        return true;
    }

    public void ShowError(String Title, String Text) {
        // Unlike globalVariable.ShowError, this dialog has a second button that opens the
        // R.string.Help_2D_URL resource with ACTION_VIEW.
        final AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(Title);
        b.setMessage(Text);
        b.setNegativeButton(getString(R.string.OK), null);
        b.setPositiveButton(getString(R.string.More_Info), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Replaces the shared intent field before use.
                intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.Help_2D_URL)));
                startActivity(intent);
            }
        });
        b.show();
    }

    private boolean SensorCheck(int sensor_type) {
        // Each call fetches the sensor service again and overwrites listsensor.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        listsensor = sensorManager.getSensorList(sensor_type);
        return listsensor.size() > 0;
    }

    @Override
    public void onClick(View v) {
        // Fetched up front for the keyboard branches below.
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        ViewGroup.LayoutParams layoutParams = listview.getLayoutParams();

        // View ids are spread over several switch statements that all run in turn rather than
        // being chained with else. An id matched in more than one switch would run each of its
        // branches.
        switch (v.getId()) {
            case R.id.BtnUnit:
                // Passing the button's selected state makes this a toggle. SelectMode with true
                // only closes menus, so a second tap on an open menu closes it.
                SelectMode(MODE_UNIT, BtnUnit.isSelected());
                break;
            case R.id.BtnMeasure:
                SelectMode(MODE_MEASURE, BtnMeasure.isSelected());
                break;
            case R.id.BtnOpenPhoto:
                SelectMode(MODE_DEFAULT, true);
                // 開啟圖庫
                intent = new Intent();
                // Accepts any image type from the picker. The result returns to onActivityResult
                // as REQUEST_PHOTO.
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, REQUEST_PHOTO);

                break;

            case R.id.BtnSpace:
                SelectMode(MODE_SPACE, BtnSpace.isSelected());
                break;
            case R.id.BtnCamera:
                SelectMode(MODE_CAMERA, true);
                // CameraSkip "1" opens the camera screen at once; otherwise the chooser panel is
                // shown.
                if (globalVariable.GetData("CameraSkip").equals("1")) {
                    intent = new Intent();
                    intent = intent.setClass(M2D.this, M2D_Camera.class);
                    startActivityForResult(intent, REQUEST_CAMERA);
                } else {
                    camera_layout.setVisibility(RelativeLayout.VISIBLE);
                }

                break;
            case R.id.Btn3D:

                SelectMode(MODE_CAMERA, true);
                if (checkHardwareDevice()) {
                    // help3 chooses the tutorial animation. "0" gives page 100, which records
                    // help3 when confirmed; any other value gives 101.
                    if (globalVariable.GetData("help3").equals("0")) {
                        HelpPage = 100;
                        SetHelpPage(HelpPage);
                    } else {
                        HelpPage = 101;
                        SetHelpPage(HelpPage);
                    }

                }
                break;
            case R.id.BtnLaser:
                if (globalVariable.BLE.mBluetoothAdapter != null && globalVariable.BLE.mBluetoothAdapter.isEnabled()) {
                    if (globalVariable.BLE.isConnect()) {
                        // While the laser is on, a tap sends "D" in single-reading modes, or
                        // closes continuous measuring.
                        if (BtnLaser.isSelected()) {
                            if (Mode != MEASURE_CONTINUE) {
                                globalVariable.BLE.sendData("D");
                            } else {
                                Message message1 = new Message();
                                message1.what = CLOSE_LASER;
                                handler.sendMessage(message1);
                            }
                        } else {
                            if (Mode != MEASURE_CONTINUE) {
                                // A new shape starts only when no side is pending. With Side above
                                // 0, the readings already taken are kept.
                                if (Side == 0) {
                                    MeasureMode(Mode);
                                    ShowTwinkle(Mode, 0);
                                }

                                Message message = new Message();
                                message.what = OPEN_LASER;
                                handler.sendMessage(message);
                            } else {
                                SelectMode(MODE_DEFAULT, true);

                                SetLaser(true);
                                try {
                                    // Continuous mode: ticks start 700 ms after the tap and repeat
                                    // every 700 ms, each one posting CONTINUE_LASER.
                                    continueTimer.cancel();
                                    continueTimer = new ContinueTimer();
                                    cTimer.purge();
                                    cTimer.cancel(); //Terminates the timer, discarding any currently scheduled tasks.
                                    cTimer = new Timer();
                                    cTimer.schedule(continueTimer, 700, 700);   //計時器
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    } else {
                        globalVariable.ShowError("", getString(R.string.BLE_NoLink));
                    }
                } else {
                    ShowLog("未開啟藍芽");
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE); // 詢問開啟藍芽
                    globalVariable.activity.startActivityForResult(enableBtIntent, OPEN_BLE);
                    // Returning here skips every later switch, none of which handles BtnLaser.
                    return;
                }
                break;
            case R.id.BtnCal:
                SelectMode(MODE_CAL, true);
                cal_layout.setVisibility(RelativeLayout.VISIBLE);
                isCalMode = true;
                layoutParams = listview.getLayoutParams();
                // The list shrinks by the distance the calculator rises above the bottom bar. A
                // drawImage height of 1200, bottom bar top 1500 and calculator top 900 give 1200 −
                // 600 = 600.
                layoutParams.height = drawImage.getHeight() - (bottom_layout.getTop() - cal_layout.getTop());
                listview.setLayoutParams(layoutParams);

                if (globalVariable.GetData("help5").equals("0"))
                    HelpPage = 300;
                break;
        }

        switch (v.getId()) {
            case R.id.BtnBigLaser:
                // The big laser button behaves exactly like BtnLaser.
                BtnLaser.performClick();

                break;
            case R.id.BtnBigLaserBack:
                Message message = new Message();
                message.what = CLOSE_LASER;
                handler.sendMessage(message);

                // The button state changes at once; the posted close runs later on the handler.
                SetLaser(false);
                break;
        }

        switch (v.getId()) {
            case R.id.BtnTriangle:
                MeasureMode(MEASURE_TRIANGLE);
                break;
            case R.id.BtnLine:
                MeasureMode(MEASURE_LINE);
                break;
            case R.id.BtnSquare:
                MeasureMode(MEASURE_SQUARE);
                break;
            case R.id.BtnCube:
                MeasureMode(MEASURE_CUBE);
                break;
            case R.id.BtnFT:
                SelectUnit(UNIT_FT);
                break;
            case R.id.BtnM:
                SelectUnit(UNIT_M);
                break;
            case R.id.BtnCM:
                SelectUnit(UNIT_CM);
                break;
            case R.id.BtnCFT:
                SelectUnit(UNIT_CFT);
                break;
            case R.id.BtnRB:
                SelectSpace(true);
                break;
            case R.id.BtnR:
                SelectSpace(false);
                break;
            case R.id.BtnContinue:
                MeasureMode(MEASURE_CONTINUE);
                break;
            default:

                switch (v.getId()) {
                    case R.id.BtnLog2D:
                        // Closes the 3D choice and opens the photo panel in its place, offering 2D
                        // actions on the same row.
                        longclick_3d_layout.performClick();
                        BtnLogSave.setEnabled(true);
                        BtnLogShare.setEnabled(true);
                        longclick1_layout.setVisibility(RelativeLayout.VISIBLE);
                        break;
                    case R.id.BtnLog3D:
                        // The chosen row's id reaches M3D through globalVariable.OpenImageID, and
                        // this screen then finishes.
                        globalVariable.OpenImageID = LongClickID;

                        intent.setClass(M2D.this, M3D.class);
                        startActivity(intent);
                        finish();
                        break;
                    case R.id.BtnLogCal:
                        // Closes the panel, opens the calculator, then inserts the row's converted
                        // value.
                        longclick1_layout.performClick();
                        BtnCal.performClick();

                        globalVariable.rawQuery("select * from datalist where id = '" + LongClickID + "'");
                        if (globalVariable.cursor.moveToNext())
                            SendCal(m2DList.ChangeDistance(globalVariable.GetDBData("type"), globalVariable.GetDBData("number"), globalVariable.GetDBData("distance")));
                        globalVariable.cursor.close();
                        break;
                    case R.id.BtnLogSave:
                        longclick1_layout.performClick();
                        globalVariable.rawQuery("select * from datalist where id = '" + LongClickID + "'");
                        if (globalVariable.cursor.moveToNext()) {
                            // Loads the row's photo into drawImage with the same rotate, fit and
                            // centre steps as a row tap, so SavePhoto has a bitmap to compose.
                            final File tempFile = new File(globalVariable.TempDir + "/" + globalVariable.Project + "/" + globalVariable.GetDBData("photo") + ".jpg");
                            if (tempFile.exists()) {
                                globalVariable.Photo = globalVariable.GetDBData("photo");
                                final String tempPath = tempFile.getPath();
                                BitmapFactory.Options opts = new BitmapFactory.Options();
                                opts.inSampleSize = 1;
                                Bitmap bmp = BitmapFactory.decodeFile(tempPath, opts);
                                int angle = GetBitmapAngle(tempFile.getPath());
                                if (angle > 0) {
                                    bmp = rotateBitmapByDegree(bmp, angle);
                                }

                                // 將原照片放入DrawImage
                                drawImage.setVisibility(View.VISIBLE);
                                drawImage.setBitmap(null);  //清空原圖
                                drawImage.setGlobalVariable(globalVariable);
                                NowRatio = 1;
                                OldRatio = 1;
                                drawImage.setRatio(NowRatio);
                                drawImage.setScale(FixScale.GetScale());
                                float Wfix = (float) drawImage.getWidth() / (float) bmp.getWidth();
                                float Hfix = (float) drawImage.getHeight() / (float) bmp.getHeight();

                                int NW, NH;
                                NW = bmp.getWidth();
                                NH = bmp.getHeight();
                                if ((bmp.getWidth() > drawImage.getWidth()) || (bmp.getHeight() > drawImage.getHeight())) {
                                    if (Wfix > Hfix) {
                                        NW = (int) ((float) bmp.getWidth() * Hfix);
                                        NH = drawImage.getHeight();
                                    } else {
                                        NW = drawImage.getWidth();
                                        NH = (int) ((float) bmp.getHeight() * Wfix);
                                    }
                                }
                                Translate.set((drawImage.getWidth() - NW) / 2, (drawImage.getHeight() - NH) / 2);

                                drawImage.setSize(NW, NH);
                                drawImage.setTranslate(Translate.x, Translate.y);
                                drawImage.setBitmap(bmp);

                                // Writes the composed picture under FilesDir, then shows a
                                // confirmation.
                                SavePhoto(true);
                                globalVariable.ShowError("", getString(R.string.SavePhoto_msg));
                            }
                        }

                        break;
                    case R.id.BtnLogShare:
                        longclick1_layout.performClick();
                        globalVariable.rawQuery("select * from datalist where id = '" + LongClickID + "'");
                        if (globalVariable.cursor.moveToNext()) {
                            final File tempFile = new File(globalVariable.TempDir + "/" + globalVariable.Project + "/" + globalVariable.GetDBData("photo") + ".jpg");
                            if (tempFile.exists()) {
                                globalVariable.Photo = globalVariable.GetDBData("photo");
                                final String tempPath = tempFile.getPath();
                                BitmapFactory.Options opts = new BitmapFactory.Options();
                                opts.inSampleSize = 1;
                                Bitmap bmp = BitmapFactory.decodeFile(tempPath, opts);
                                int angle = GetBitmapAngle(tempFile.getPath());
                                if (angle > 0) {
                                    bmp = rotateBitmapByDegree(bmp, angle);
                                }

                                // 將原照片放入DrawImage
                                drawImage.setVisibility(View.VISIBLE);
                                drawImage.setBitmap(null);  //清空原圖
                                drawImage.setGlobalVariable(globalVariable);
                                NowRatio = 1;
                                OldRatio = 1;
                                drawImage.setRatio(NowRatio);
                                drawImage.setScale(FixScale.GetScale());
                                float Wfix = (float) drawImage.getWidth() / (float) bmp.getWidth();
                                float Hfix = (float) drawImage.getHeight() / (float) bmp.getHeight();

                                int NW, NH;
                                NW = bmp.getWidth();
                                NH = bmp.getHeight();
                                if ((bmp.getWidth() > drawImage.getWidth()) || (bmp.getHeight() > drawImage.getHeight())) {
                                    if (Wfix > Hfix) {
                                        NW = (int) ((float) bmp.getWidth() * Hfix);
                                        NH = drawImage.getHeight();
                                    } else {
                                        NW = drawImage.getWidth();
                                        NH = (int) ((float) bmp.getHeight() * Wfix);
                                    }
                                }
                                Translate.set((drawImage.getWidth() - NW) / 2, (drawImage.getHeight() - NH) / 2);

                                drawImage.setSize(NW, NH);
                                drawImage.setTranslate(Translate.x, Translate.y);
                                drawImage.setBitmap(bmp);

                                // Writes TempDir/share.jpg first; SharePhoto then offers that file
                                // to other apps.
                                SavePhoto(false);

                                SharePhoto();

                            }
                        }
                        globalVariable.cursor.close();

                        break;
                    case R.id.BtnLogNote1:
                    case R.id.BtnLogNote2:

                        AlertDialog.Builder builder1 = new AlertDialog.Builder(M2D.this);
                        builder1.setTitle(getString(R.string.Edit_New_Text));

                        // The memo comes from a plain input box. OK writes it to the row with id
                        // LongClickID.
                        final EditText et = new EditText(M2D.this);  // 创建一个输入框
                        builder1.setView(et);

                        builder1.setNeutralButton(getString(R.string.Cancel), null);
                        builder1.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Quotes in the memo are doubled for the SQL literal.
                                globalVariable.execSQL("update datalist set memo = '" + et.getText().toString().replace("'", "''") + "' where id = '" + LongClickID + "'");

                                // getCurrentFocus can return null; the catch absorbs the resulting
                                // exception.
                                try {
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(M2D.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                m2DList.notifyDataSetChanged();
                                longclick1_layout.performClick();
                            }
                        });
                        builder1.show();

                        break;
                    case R.id.BtnLogDelete1:
                    case R.id.BtnLogDelete2:
                        // The dialog is built on globalVariable.context rather than on this
                        // activity.
                        AlertDialog.Builder builder = new AlertDialog.Builder(globalVariable.context);
                        builder.setTitle(getString(R.string.Delete_Data));

                        builder.setNeutralButton(getString(R.string.Cancel), null);
                        builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                globalVariable.rawQuery("select * from datalist where id = '" + LongClickID + "'");
                                if (globalVariable.cursor.moveToNext()) {
                                    // Date is the first ten characters of the stored time, the
                                    // yyyy/MM/dd part GetTime writes.
                                    String Date = globalVariable.GetDBData("time").substring(0, 10);
                                    globalVariable.execSQL("delete from datalist where id = '" + LongClickID + "'");

                                    globalVariable.cursor.close();

                                    // 判斷是否還有其他照片，如果沒有則刪除日期資料夾
                                    globalVariable.rawQuery("select * from datalist where project = '" + globalVariable.Project + "' and time like '" + Date + "%'");
                                    // The count is taken after this row is deleted, so 1 means a
                                    // single row remains for that day. The type "1000" row of that
                                    // day is then removed.
                                    if (globalVariable.cursor.getCount() == 1) {
                                        globalVariable.execSQL("delete from datalist where project = '" + globalVariable.Project + "' and type = '1000' and time like '" + Date + "%'");

                                    }
                                }
                                globalVariable.cursor.close();

                                m2DList.notifyDataSetChanged();
                                longclick1_layout.performClick();
                            }

                        });
                        builder.show();
                        break;
                    case R.id.longclick1_layout:
                    case R.id.longclick2_layout:

                        // Either log panel's background, or code calling performClick on it, hides
                        // both panels.
                        longclick1_layout.setVisibility(RelativeLayout.GONE);
                        longclick2_layout.setVisibility(RelativeLayout.GONE);
                        break;
                    case R.id.longclick_3d_layout:
                        longclick_3d_layout.setVisibility(RelativeLayout.GONE);
                        break;
                }
        }
        switch (v.getId()) {
            case R.id.BtnDirection:
                SelectMode(MODE_CAMERA, true);
                // The compass screen needs the same four sensors as 3D.
                if (checkHardwareDevice()) {
                    intent = new Intent();
                    intent = intent.setClass(M2D.this, M2D_Compass.class);
                    startActivityForResult(intent, REQUEST_COMPASS);
                }
                break;
        }
        switch (v.getId()) {
            case R.id.BtnHome1:
            case R.id.BtnHome2:
                // In continuous mode CLOSE_LASER is posted before leaving. In other modes the
                // laser is left as it is.
                if (Mode == MEASURE_CONTINUE) {
                    Message message = new Message();
                    message.what = CLOSE_LASER;
                    handler.sendMessage(message);
                }

                intent.setClass(this, HomePage.class);
                startActivity(intent);
                finish();
                break;
            case R.id.BtnNewProject:
                // Creates a new project through GlobalVariable, then restarts this screen, so
                // initData runs again for the new project.
                globalVariable.NewProject();
                intent.setClass(this, M2D.class);
                startActivity(intent);
                finish();
                break;
            case R.id.FileName: // 開啟資料夾
                globalVariable.rawQuery("select * from dataproject where project = '" + globalVariable.Project + "'");
                if (globalVariable.cursor.moveToNext()) {
                    FileName.setText(globalVariable.GetDBData("number") + globalVariable.GetDBData("name"));
                    ProjectNumber.setText(globalVariable.GetDBData("number", ""));
                    ProjectName.setText(globalVariable.GetDBData("name", ""));
                    ProjectContact.setText(globalVariable.GetDBData("contact", ""));
                    ProjectPhone.setText(globalVariable.GetDBData("phone", ""));
                    ProjectAddress.setText(globalVariable.GetDBData("address", ""));
                    ProjectMemo.setText(globalVariable.GetDBData("memo", ""));
                    ProjectDate.setText(globalVariable.GetDBData("createdate", ""));
                    ProjectSelect1.setBackgroundResource(0);
                    ProjectSelect2.setBackgroundResource(0);
                    ProjectSelect3.setBackgroundResource(0);
                    ProjectSelect4.setBackgroundResource(0);
                    ProjectSelect5.setBackgroundResource(0);
                    ProjectSelect6.setBackgroundResource(0);
                    ProjectSelect7.setBackgroundResource(0);
                    // foldercolor defaults to "1", and the matching swatch is outlined.
                    ProjectColor = Integer.valueOf(globalVariable.GetDBData("foldercolor", "1"));
                    switch (ProjectColor) {
                        case 1:
                            ProjectSelect1.setBackgroundResource(R.drawable.editpj_color_select);
                            break;
                        case 2:
                            ProjectSelect2.setBackgroundResource(R.drawable.editpj_color_select);
                            break;
                        case 3:
                            ProjectSelect3.setBackgroundResource(R.drawable.editpj_color_select);
                            break;
                        case 4:
                            ProjectSelect4.setBackgroundResource(R.drawable.editpj_color_select);
                            break;
                        case 5:
                            ProjectSelect5.setBackgroundResource(R.drawable.editpj_color_select);
                            break;
                        case 6:
                            ProjectSelect6.setBackgroundResource(R.drawable.editpj_color_select);
                            break;
                        case 7:
                            ProjectSelect7.setBackgroundResource(R.drawable.editpj_color_select);
                            break;
                    }

                }
                globalVariable.cursor.close();

                project_layout.setVisibility(RelativeLayout.VISIBLE);
                ProjectNumber.requestFocus();
                //開啟鍵盤
                imm.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
                break;
        }
        switch (v.getId()) {
            case R.id.BtnCalClose:
                cal_layout.setVisibility(RelativeLayout.INVISIBLE);

                CalProcess.setText("");
                CalAnswer.setText("");
                isCalMode = false;

                layoutParams = listview.getLayoutParams();

                // In edit mode the list toggles as BtnDrawLog does. Otherwise it takes the height
                // left above the work panel, or all of drawImage's height when no work panel is
                // shown.
                if (isEditMode) {
                    if (listview.getHeight() == 0)
                        layoutParams.height = drawImage.getHeight() / 5 * 2;
                    else
                        layoutParams.height = 0;

                } else {
                    if (work_layout.getVisibility() == RelativeLayout.VISIBLE)
                        layoutParams.height = drawImage.getHeight() - (bottom_layout.getTop() - work_layout.getTop());
                    else
                        layoutParams.height = drawImage.getHeight();
                }

                listview.setLayoutParams(layoutParams);

                if (globalVariable.GetData("help5").equals("0"))
                    HelpPage = 0;
                break;

            case R.id.BtnCalAC:
                CalProcess.setText("");
                CalAnswer.setText("");

                break;
            case R.id.BtnCal0:
                SetCal("0");
                break;
            case R.id.BtnCalPoint:
                SetCal(globalVariable.ChangeDecimalPoint("."));
                break;
            case R.id.BtnCalDel:
                SetCal("D");
                break;
            case R.id.BtnCalEnter:

                // Adds "=" if it is missing. When the text ends on an operator, SetCal replaces
                // that operator with "=". When the text is empty or ends on the decimal point,
                // nothing is appended.
                if (CalProcess.getText().toString().indexOf("=") < 0)
                    SetCal("=");

                // A row is stored only for non-empty text that does not end on the decimal point.
                // "12+3=" stores calculation "12+3" with distance 15 as a type "4" row.
                if (!CalProcess.getText().toString().equals("") && !CalProcess.getText().toString().substring(CalProcess.getText().length() - 1, CalProcess.getText().length()).equals(globalVariable.ChangeDecimalPoint("."))) {
                    globalVariable.InsertDataList("4", 1, "", globalVariable.GetTime("yyyy/MM/dd HH:mm:ss"), "", CalProcess.getText().toString().replace("=", ""), Double.parseDouble(globalVariable.ChangePoint(CalAnswer.getText().toString().replace("=", ""))));

                    m2DList.notifyDataSetChanged();
                }
                CalProcess.setText("");
                CalAnswer.setText("");

                break;
            case R.id.BtnCal1:
                SetCal("1");
                break;
            case R.id.BtnCal2:
                SetCal("2");
                break;
            case R.id.BtnCal3:
                SetCal("3");

                break;
            case R.id.BtnCal4:
                SetCal("4");
                break;
            case R.id.BtnCal5:
                SetCal("5");

                break;
            case R.id.BtnCal6:
                SetCal("6");
                break;
            case R.id.BtnCal7:
                SetCal("7");
                break;
            case R.id.BtnCal8:
                SetCal("8");

                break;
            case R.id.BtnCal9:
                SetCal("9");

                break;
            case R.id.BtnCalDivision:
                SetCal("÷");
                break;
            case R.id.BtnCalEquals:
                SetCal("=");
                break;
            case R.id.BtnCalMinus:
                SetCal("-");
                break;
            case R.id.BtnCalMulti:
                SetCal("x");
                break;
            case R.id.BtnCalPlus:
                SetCal("+");
                break;
        }

        switch (v.getId()) {
            case R.id.project_panel:
                // Tapping the panel hides the keyboard but keeps the dialog open.
                imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                break;
            case R.id.ProjectReturn:
                project_layout.setVisibility(RelativeLayout.GONE);
                break;
            case R.id.project_layout:
                imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                project_layout.setVisibility(RelativeLayout.GONE);

                break;
            case R.id.ProjectSelect1:
                SelectProjectColor(1);
                break;
            case R.id.ProjectSelect2:
                SelectProjectColor(2);
                break;
            case R.id.ProjectSelect3:
                SelectProjectColor(3);
                break;
            case R.id.ProjectSelect4:
                SelectProjectColor(4);
                break;
            case R.id.ProjectSelect5:
                SelectProjectColor(5);
                break;
            case R.id.ProjectSelect6:
                SelectProjectColor(6);
                break;
            case R.id.ProjectSelect7:
                SelectProjectColor(7);
                break;
            case R.id.ProjectSave:
                // Names must be unique among the other projects. A clash shows a message and saves
                // nothing.
                globalVariable.rawQuery("select * from dataproject where project != '" + globalVariable.Project + "' and name = '" + ProjectName.getText().toString().replace("'", "''") + "'");
                if (globalVariable.cursor.getCount() > 0) {
                    globalVariable.ShowError("", getString(R.string.Project_Name));
                    globalVariable.cursor.close();
                } else {
                    globalVariable.cursor.close();

                    Object object1[] = new Object[10];
                    FileName.setText(ProjectNumber.getText().toString() + ProjectName.getText().toString());
                    object1[0] = ProjectNumber.getText().toString();
                    object1[1] = ProjectName.getText().toString();
                    object1[2] = ProjectContact.getText().toString();
                    object1[3] = ProjectPhone.getText().toString();
                    object1[4] = ProjectAddress.getText().toString();
                    object1[5] = ProjectMemo.getText().toString();
                    object1[6] = ProjectDate.getText().toString();
                    object1[7] = String.valueOf(ProjectColor);
                    object1[8] = globalVariable.GetTime("yyyy/MM/dd HH:mm:ss");
                    object1[9] = globalVariable.Project;

                    // Bound parameters fill the ten placeholders in order. The last one selects
                    // this project's row.
                    globalVariable.execSQL("update dataproject set number = ?,name = ?,contact = ?,phone = ?,address = ?,memo = ?,createdate = ?,foldercolor = ?, lastdate = ? where project = ?", object1);

                    project_layout.setVisibility(RelativeLayout.GONE);
                }
                break;
            case R.id.ProjectDate:
                // ProjectDate must read yyyy/MM/dd. The year comes from characters 0–4, the month
                // from 5–7 minus 1 because DatePickerDialog counts months from 0, and the day from
                // 8–10.
                int year = Integer.valueOf(ProjectDate.getText().toString().substring(0, 4));
                int month = Integer.valueOf(ProjectDate.getText().toString().substring(5, 7)) - 1;
                int day = Integer.valueOf(ProjectDate.getText().toString().substring(8, 10));
                DatePickerDialog mDatePicker = new DatePickerDialog(M2D.this, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int yearSignUp, int monthOfYear, int dayOfMonth) {
                        // The month returns 0-based, so 1 is added, and single digits are padded:
                        // month index 2 becomes "03".
                        String YS = String.valueOf(yearSignUp);
                        String MS = String.valueOf(monthOfYear + 1);
                        String DS = String.valueOf(dayOfMonth);

                        // 調整日期符合格式
                        if (MS.length() == 1)
                            MS = "0" + MS;

                        if (DS.length() == 1)
                            DS = "0" + DS;

                        ProjectDate.setText(YS + "/" + MS + "/" + DS);

                    }
                }, year, month, day);
                mDatePicker.show();
                break;
        }

        switch (v.getId()) {
            case R.id.camera_layout:
                camera_layout.setVisibility(RelativeLayout.GONE);
                break;
            case R.id.BtnCamera2D:
                camera_layout.setVisibility(RelativeLayout.GONE);
                SelectMode(MODE_CAMERA, true);
                intent = new Intent();
                intent = intent.setClass(M2D.this, M2D_Camera.class);
                startActivityForResult(intent, REQUEST_CAMERA);
                break;
            case R.id.BtnCamera3D:
                SelectMode(MODE_CAMERA, true);
                camera_layout.setVisibility(RelativeLayout.GONE);
                Finger.setVisibility(ImageView.VISIBLE);
                break;
            case R.id.BtnCameraSkip:
                // Flips the stored flag between "1" and "0" and changes the icon to match.
                if (globalVariable.GetData("CameraSkip").equals("1")) {
                    BtnCameraSkip.setBackgroundResource(R.drawable.camera_check_un);
                    globalVariable.UpdateData("CameraSkip", "0");
                } else {
                    BtnCameraSkip.setBackgroundResource(R.drawable.camera_check_sel);
                    globalVariable.UpdateData("CameraSkip", "1");
                }
                break;
        }

        switch (v.getId()) {
            case R.id.BtnEditMenu:
                edit_photo_menu_layout.setVisibility(RelativeLayout.VISIBLE);
                bottom_edit_layout.setVisibility(HorizontalScrollView.VISIBLE);
                break;
            case R.id.BtnDrawReturn:
                layoutParams = listview.getLayoutParams();
                layoutParams.height = 0;
                listview.setLayoutParams(layoutParams);

                edit_photo_menu_layout.setVisibility(RelativeLayout.GONE);
                bottom_edit_layout.setVisibility(HorizontalScrollView.GONE);
                CloseEditItem();
                // 創建新的Bitmap並繪製畫面
                if (drawImage.getBitmap() != null) {
                    // Redraws the photo at full size with its items and writes it to
                    // <photo>_m.jpg, the name SavePicture gives the thumbnail, replacing that
                    // file.
                    Bitmap finalImage = Bitmap.createBitmap(drawImage.getBitmap().getWidth(), drawImage.getBitmap().getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(finalImage);
                    canvas.drawBitmap(drawImage.getBitmap(), 0.0f, 0.0f, null);

                    drawImage.Draw(canvas, true);

                    String name = globalVariable.TempDir + "/" + globalVariable.Project + "/" + globalVariable.Photo + "_m.jpg";
                    final File myCaptureFile = new File(name);
                    if (myCaptureFile.exists())
                        myCaptureFile.delete();
                    try {
                        final FileOutputStream out = new FileOutputStream(name);
                        finalImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();
                        out.close();

                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        final Uri contentUri = Uri.fromFile(new File(name));
                        intent.setData(contentUri);
                        sendBroadcast(intent);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                break;

            case R.id.BtnReturn:
                EditMode(false);
                break;

            case R.id.BtnSharePhoto:
                SavePhoto(false);

                SharePhoto();
                break;
            case R.id.BtnSavePhoto:
                SavePhoto(true);
                globalVariable.ShowError("", getString(R.string.SavePhoto_msg));
                break;
            case R.id.BtnDrawText:
                layoutParams = listview.getLayoutParams();
                layoutParams.height = 0;
                listview.setLayoutParams(layoutParams);

                word_layout.setVisibility(View.VISIBLE);
                InsertWord.setText("");
                InsertWord.requestFocus();
                //開啟鍵盤
                imm.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
                break;
            case R.id.BtnDrawCompass:
                if (isEditMode) {
                    GlobalVariable.DataItem DataItem = new GlobalVariable.DataItem();
                    int X, Y;
                    // The compass goes at the visible centre, in canvas units, as labels do.
                    X = (int) ((-drawImage.getTranslateX() + drawImage.getWidth() / 2) / NowRatio);
                    Y = (int) ((-drawImage.getTranslateY() + drawImage.getHeight() / 2) / NowRatio);
                    DataItem.Type = "5";
                    DataItem.Point1 = new PointF(X, Y);
                    DataItem.Point2 = new PointF(0, 0);
                    DataItem.Point3 = new PointF(0, 0);
                    DataItem.Point4 = new PointF(0, 0);
                    DataItem.TSize = new Size(0, 0);
                    DataItem.Ratio = NowRatio;
                    DataItem.Angle = 0;
                    DataItem.Color = 1;

                    DataItem.isEdit = false;
                    DataItem.UnitName = "";
                    DataItem.Pow = "";
                    DataItem.Text = "";
                    globalVariable.Item.add(DataItem);

                    SaveItem();
                    drawImage.Update();
                }
                break;
            case R.id.BtnDrawSquare:
                if (isEditMode) {
                    GlobalVariable.DataItem DataItem = new GlobalVariable.DataItem();
                    int X1, Y1, X2, Y2;
                    // The rectangle spans 2/5 of the view each way around the centre, with corners
                    // clockwise from top-left. Width 1000, translate 0 and zoom 1 give x from 300
                    // to 700.
                    X1 = (int) ((-drawImage.getTranslateX() + drawImage.getWidth() / 2 - drawImage.getWidth() / 5) / NowRatio);
                    X2 = (int) ((-drawImage.getTranslateX() + drawImage.getWidth() / 2 + drawImage.getWidth() / 5) / NowRatio);
                    Y1 = (int) ((-drawImage.getTranslateY() + drawImage.getHeight() / 2 - drawImage.getHeight() / 5) / NowRatio);
                    Y2 = (int) ((-drawImage.getTranslateY() + drawImage.getHeight() / 2 + drawImage.getHeight() / 5) / NowRatio);

                    DataItem.Type = "3";
                    DataItem.Point1 = new PointF(X1, Y1);
                    DataItem.Point2 = new PointF(X2, Y1);
                    DataItem.Point3 = new PointF(X2, Y2);
                    DataItem.Point4 = new PointF(X1, Y2);
                    DataItem.TSize = new Size(0, 0);
                    DataItem.Ratio = NowRatio;
                    DataItem.Angle = 0;
                    DataItem.Color = 1;

                    DataItem.isEdit = false;
                    DataItem.UnitName = "";
                    DataItem.Pow = "";
                    DataItem.Text = "";
                    globalVariable.Item.add(DataItem);

                    SaveItem();
                    drawImage.Update();
                }
                break;
            case R.id.BtnDrawLine:
                if (isEditMode) {
                    GlobalVariable.DataItem DataItem = new GlobalVariable.DataItem();
                    int X1, Y1, X2, Y2;
                    X1 = (int) ((-drawImage.getTranslateX() + drawImage.getWidth() / 2 - drawImage.getWidth() / 5) / NowRatio);
                    X2 = (int) ((-drawImage.getTranslateX() + drawImage.getWidth() / 2 + drawImage.getWidth() / 5) / NowRatio);
                    // Both ends share one y, so a new line starts horizontal.
                    Y1 = (int) ((-drawImage.getTranslateY() + drawImage.getHeight() / 2) / NowRatio);
                    Y2 = (int) ((-drawImage.getTranslateY() + drawImage.getHeight() / 2) / NowRatio);

                    DataItem.Type = "2";
                    DataItem.Point1 = new PointF(X1, Y1);
                    DataItem.Point2 = new PointF(X2, Y2);
                    DataItem.Point3 = new PointF(0, 0);
                    DataItem.Point4 = new PointF(0, 0);
                    DataItem.TSize = new Size(0, 0);
                    DataItem.Ratio = NowRatio;
                    DataItem.Angle = 0;
                    DataItem.Color = 1;

                    DataItem.isEdit = false;
                    DataItem.UnitName = "";
                    DataItem.Pow = "";
                    DataItem.Text = "";
                    globalVariable.Item.add(DataItem);

                    SaveItem();
                    drawImage.Update();
                }
                break;
            case R.id.BtnDrawLog:
                layoutParams = listview.getLayoutParams();
                // Toggles the list between closed and 2/5 of drawImage's height. A height of 1000
                // gives 1000 / 5 × 2 = 400 in int arithmetic.
                if (listview.getHeight() == 0)
                    layoutParams.height = drawImage.getHeight() / 5 * 2;
                else
                    layoutParams.height = 0;

                listview.setLayoutParams(layoutParams);
                break;
        }
        switch (v.getId()) {
            case R.id.BtnEditSize:
                if (globalVariable.Item.size() > MoveItem) {
                    // Opens the size panel only for a valid MoveItem. The progress is the inverse
                    // of the SizeBar formula, so Ratio 1.5 gives max − 5.
                    SizeBar.setProgress(SizeBar.getMax() - (int) ((globalVariable.Item.get(MoveItem).Ratio - 1) * 10));
                    size_layout.setVisibility(RelativeLayout.VISIBLE);
                }
                break;
            case R.id.BtnAngleOK:
                angle_layout.setVisibility(RelativeLayout.GONE);
                CloseEditItem();
                break;
            case R.id.BtnSizeOK:
                size_layout.setVisibility(RelativeLayout.GONE);
                CloseEditItem();
                break;
            case R.id.BtnColorOK:
                color_layout.setVisibility(RelativeLayout.GONE);
                CloseEditItem();
                break;
            case R.id.BtnEditClean:
                // Clearing and then saving an empty list deletes every stored item of this photo.
                ClearItem();
                SaveItem();
                break;
            case R.id.BtnEditColor:
                if (globalVariable.Item.size() > MoveItem) {
                    SelectEditColor(globalVariable.Item.get(MoveItem).Color);
                    color_layout.setVisibility(RelativeLayout.VISIBLE);
                }
                break;
            case R.id.BtnEditDelete:
                DeleteItem();
                SaveItem();
                break;

            case R.id.BtnEditAngle:
                // Only labels ("1"), text ("4") and compass ("5") get the angle slider.
                // setProgress also fires the listener, which saves.
                if (globalVariable.Item.size() > MoveItem)
                    switch (globalVariable.Item.get(MoveItem).Type) {
                        case "1":
                        case "4":
                        case "5":
                            AngleBar.setProgress((int) (globalVariable.Item.get(MoveItem).Angle + 180));
                            angle_layout.setVisibility(RelativeLayout.VISIBLE);
                            break;
                    }
                break;
            case R.id.ColorSelect1:
                SelectEditColor(1);
                break;
            case R.id.ColorSelect2:
                SelectEditColor(2);
                break;
            case R.id.ColorSelect3:
                SelectEditColor(3);
                break;
            case R.id.ColorSelect4:
                SelectEditColor(4);
                break;
            case R.id.ColorSelect5:
                SelectEditColor(5);
                break;
            case R.id.ColorSelect6:
                SelectEditColor(6);
                break;
            case R.id.ColorSelect7:
                SelectEditColor(7);
                break;
            case R.id.ColorSelect8:
                SelectEditColor(8);
                break;
            case R.id.BtnEditCal:
                BtnCal.performClick();
                break;
        }

        if (v.getId() == R.id.word_layout) {
            if (isEditMode) {
                GlobalVariable.DataItem DataItem = new GlobalVariable.DataItem();
                int X, Y;
                X = (int) ((-drawImage.getTranslateX() + drawImage.getWidth() / 2) / NowRatio);
                Y = (int) ((-drawImage.getTranslateY() + drawImage.getHeight() / 2) / NowRatio);
                DataItem.Type = "4";
                DataItem.Point1 = new PointF(X, Y);
                DataItem.Point2 = new PointF(0, 0);
                DataItem.Point3 = new PointF(0, 0);
                DataItem.Point4 = new PointF(0, 0);
                DataItem.TSize = new Size(0, 0);
                DataItem.Ratio = NowRatio;
                DataItem.Angle = 0;
                DataItem.Color = 1;

                DataItem.isEdit = false;
                DataItem.UnitName = "";
                DataItem.Pow = "";
                // The text is trimmed. An empty entry still adds an item.
                DataItem.Text = InsertWord.getText().toString().trim();
                globalVariable.Item.add(DataItem);

                SaveItem();
                drawImage.Update();
            }

            try {
                imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception e) {
                e.printStackTrace();
            }
            word_layout.setVisibility(View.GONE);
            InsertWord.setText("");

        }

        if (v.getId() == R.id.turn_ok) {
            // Confirming the turn animation records help3 and opens M3D.
            globalVariable.UpdateData("help3", "1");
            Finger.setVisibility(ImageView.INVISIBLE);
            intent.setClass(M2D.this, M3D.class);
            startActivity(intent);
            finish();
        }

        switch (v.getId()) {
            case R.id.help_next1:
            case R.id.help_next2:
                // Next and previous only change the page number; nothing here redraws a page.
                HelpPage++;
                break;

            case R.id.help_pre1:
            case R.id.help_pre2:
                HelpPage--;
                break;

            case R.id.help_ok1:
                // On pages 100 and 101, help_ok1 opens M3D, recording help3 only for page 100. On
                // any other page it records help2 and clears the page.
                switch (HelpPage) {
                    case 100:
                        globalVariable.UpdateData("help3", "1");
                        intent.setClass(M2D.this, M3D.class);
                        startActivity(intent);
                        finish();

                        break;
                    case 101:
                        intent.setClass(M2D.this, M3D.class);
                        startActivity(intent);
                        finish();

                        break;

                    default:
                        globalVariable.UpdateData("help2", "1");
                        HelpPage = 0;
                        break;
                }

                break;

            case R.id.help_ok2:
                globalVariable.UpdateData("help4", "1");
                HelpPage = 0;
                break;

            case R.id.help_ok3:
                globalVariable.UpdateData("help5", "1");
                HelpPage = 0;
                break;
        }
    }

    // Set help page
    private void SetHelpPage(int page)
    {
        // Initialize
        help_layout.setVisibility(View.VISIBLE);
        // Every navigation button starts hidden. Only pages 100 and 101 have a case, and both swap
        // help_layout for turn_layout.
        help_pre1.setVisibility(View.GONE);
        help_pre2.setVisibility(View.GONE);
        help_next1.setVisibility(View.GONE);
        help_next2.setVisibility(View.GONE);
        help_ok1.setVisibility(View.GONE);
        help_ok2.setVisibility(View.GONE);
        help_ok3.setVisibility(View.GONE);
        // turn_image's current background must already be an AnimationDrawable, or this cast
        // throws.
        AnimationDrawable anim=(AnimationDrawable)turn_image.getBackground();
        switch(page)
        {
            case 100:
                help_layout.setVisibility(View.GONE);
                turn_layout.setVisibility(View.VISIBLE);

                //Turn animation
                turn_image.setBackgroundResource(R.drawable.turn1);
                anim=(AnimationDrawable)turn_image.getBackground();
                if(anim.isRunning()==true)
                {
                    anim.stop();
                }
                anim.start();
                break;
            case 101:
                help_layout.setVisibility(View.GONE);
                turn_layout.setVisibility(View.VISIBLE);

                //Turn animation
                turn_image.setBackgroundResource(R.drawable.turn2);
                anim=(AnimationDrawable)turn_image.getBackground();
                if(anim.isRunning()==true)
                {
                    anim.stop();
                }
                anim.start();
                break;
        }
    }

    //Set laser state
    private void SetLaser(boolean ifLaser)
    {
        // The button's selected state doubles as the record of whether the laser is on; BtnLaser
        // and MeasureMode both read it.
        BtnLaser.setSelected(ifLaser);
        if(ifLaser==true)
        {
            biglaser_layout.setVisibility(View.VISIBLE);
        }
        else
        {
            biglaser_layout.setVisibility(View.GONE);
        }
    }

    // Select edit line color
    private void SelectEditColor(int number)
    {
        // Also recolours and deselects the item at MoveItem and saves, so Item must hold that
        // index. BtnEditColor calls this to show the current swatch, which saves as well.
        NowColor=number;
        ColorSelect1.setBackgroundResource(0);
        ColorSelect2.setBackgroundResource(0);
        ColorSelect3.setBackgroundResource(0);
        ColorSelect4.setBackgroundResource(0);
        ColorSelect5.setBackgroundResource(0);
        ColorSelect6.setBackgroundResource(0);
        ColorSelect7.setBackgroundResource(0);
        ColorSelect8.setBackgroundResource(0);
        switch(number)
        {
            case 1:
                ColorSelect1.setBackgroundResource(R.drawable.colorchange_selected);
                break;
            case 2:
                ColorSelect2.setBackgroundResource(R.drawable.colorchange_selected);
                break;
            case 3:
                ColorSelect3.setBackgroundResource(R.drawable.colorchange_selected);
                break;
            case 4:
                ColorSelect4.setBackgroundResource(R.drawable.colorchange_selected);
                break;
            case 5:
                ColorSelect5.setBackgroundResource(R.drawable.colorchange_selected);
                break;
            case 6:
                ColorSelect6.setBackgroundResource(R.drawable.colorchange_selected);
                break;
            case 7:
                ColorSelect7.setBackgroundResource(R.drawable.colorchange_selected);
                break;
            case 8:
                ColorSelect8.setBackgroundResource(R.drawable.colorchange_selected);
                break;
        }
        // Modify item color
        globalVariable.Item.get(MoveItem).Color=NowColor;
        globalVariable.Item.get(MoveItem).isEdit=false;

        SaveItem();
        drawImage.Update();
    }

    // Select project color
    private void SelectProjectColor(int number)
    {
        // Only updates the field and the outlines. ProjectSave writes the colour.
        ProjectColor=number;
        ProjectSelect1.setBackgroundResource(0);
        ProjectSelect2.setBackgroundResource(0);
        ProjectSelect3.setBackgroundResource(0);
        ProjectSelect4.setBackgroundResource(0);
        ProjectSelect5.setBackgroundResource(0);
        ProjectSelect6.setBackgroundResource(0);
        ProjectSelect7.setBackgroundResource(0);
        switch(number)
        {
            case 1:
                ProjectSelect1.setBackgroundResource(R.drawable.editpj_color_select);
                break;
            case 2:
                ProjectSelect2.setBackgroundResource(R.drawable.editpj_color_select);
                break;
            case 3:
                ProjectSelect3.setBackgroundResource(R.drawable.editpj_color_select);
                break;
            case 4:
                ProjectSelect4.setBackgroundResource(R.drawable.editpj_color_select);
                break;
            case 5:
                ProjectSelect5.setBackgroundResource(R.drawable.editpj_color_select);
                break;
            case 6:
                ProjectSelect6.setBackgroundResource(R.drawable.editpj_color_select);
                break;
            case 7:
                ProjectSelect7.setBackgroundResource(R.drawable.editpj_color_select);
                break;
        }
    }

    // Set Calculator
    private void SetCal(String ch)
    {
        // Restore recent result to place if "="
        if(CalProcess.getText().toString().indexOf("=")>=0)
        {
            // After "=", an operator carries on from the result: the process becomes the result
            // and the operator is appended below. A negative result is written 0-..., since every
            // "-" is read as an operator. "=" again does nothing, "D" deletes the "=", and any
            // other key starts a new expression.
            if(ch.matches("[+\\-x÷]"))
            {
                String result=calculate();
                CalProcess.setText(result.startsWith("-")?"0"+result:result);
            }
            else if(ch.matches("[=]"))
            {
                return;
            }
            else if(ch.matches("[D]"))
            {

            }
            else
            {
                CalProcess.setText("");
            }
        }
        // Read and parse data to list
        String data=CalProcess.getText().toString();
        // Tokenises CalProcess. Operators go to op and other characters join the last number, and
        // a new number starts whenever op and num are the same size. "12+3x4" gives num [12, 3, 4]
        // and op [+, x].
        List<String> num=new ArrayList<>();
        List<String> op =new ArrayList<>();
        int i=0;
        while(i<data.length())
        {
            String ichar=data.substring(i,i+1);
            i++;
            if(ichar.matches("[+\\-x÷]"))
            {
                op.add(ichar);
            }
            else
            {
                if(num.size()==0)
                {
                    num.add("");
                }
                if(op.size()==num.size())
                {
                    num.add("");
                }
                String temp_string=num.get(num.size()-1);
                num.remove(num.size()-1);
                num.add(temp_string+ichar);
            }
        }
        // Insert data to list
        if(ch.equals("D"))// Delete button
        {
            // "D" removes the last character, whatever it is. The lists are not updated, because
            // calculate re-parses the text.
            if(CalProcess.getText().toString().length()>0)
            {
                CalProcess.setText(CalProcess.getText().toString().substring(0,CalProcess.getText().length()-1));
            }
        }
        else
        {
            if(num.size()>0)
            {
                // An operator after an operator replaces it, so "12+" then "x" gives "12x". After
                // a number it is appended unless the number ends on the decimal point, so "12."
                // then "+" is ignored.
                if(ch.matches("[+\\-x÷=]"))
                {
                    if(op.size()>=num.size())
                    {
                        CalProcess.setText(CalProcess.getText().toString().substring(0,CalProcess.getText().length()-1)+ch);
                        op.remove(op.size()-1);
                        op.add(ch);
                    }
                    else
                    {
                        String temp_string=num.get(num.size()-1);
                        if(!temp_string.equals("")&&!temp_string.substring(temp_string.length()-1).equals(globalVariable.ChangeDecimalPoint(".")))
                        {
                            CalProcess.setText(CalProcess.getText()+ch);
                            op.add(ch);
                        }
                    }
                }
                else
                {
                    if(ch.equals("="))
                    {
                        if(num.size()>=2)
                        {
                            if(op.size()>=num.size())
                            {
                                CalProcess.setText(CalProcess.getText().toString().substring(0,CalProcess.getText().length()-1)+ch);
                                op.remove(op.size()-1);
                                op.add(ch);
                            }
                            else
                            {
                                String temp_string=num.get(num.size()-1);
                                if(!temp_string.substring(temp_string.length()-1).equals(globalVariable.ChangeDecimalPoint(".")))
                                {
                                    CalProcess.setText(CalProcess.getText()+ch);
                                    op.add(ch);
                                }
                            }
                        }
                    }
                    else if(ch.equals(globalVariable.ChangeDecimalPoint(".")))
                    {
                        // A decimal point right after an operator starts a new number. Otherwise
                        // it is added only if the current number has none, so "1.5" then "." is
                        // ignored.
                        if(op.size()==num.size())
                        {
                            CalProcess.setText(CalProcess.getText()+ch);
                            num.add(ch);
                        }
                        else
                        {
                            String temp_string=num.get(num.size()-1);
                            if(temp_string.indexOf(globalVariable.ChangeDecimalPoint("."))==-1)
                            {
                                CalProcess.setText(CalProcess.getText()+ch);
                                num.remove(num.size()-1);
                                num.add(temp_string+ch);
                            }
                        }
                    }
                    else
                    {
                        // A digit extends the current number, or starts a new one right after an
                        // operator.
                        if(op.size()==num.size())
                        {
                            num.add(ch);
                        }
                        else
                        {
                            String temp_string=num.get(num.size()-1);
                            num.remove(num.size()-1);
                            num.add(temp_string+ch);
                        }
                        CalProcess.setText(CalProcess.getText()+ch);
                    }
                }
            }
            else
            {
                // An empty expression accepts only digits or the point, so it never starts with an
                // operator; this is why a negative result is entered as 0-… above.
                if(!ch.matches("[+\\-x÷=]"))
                {
                    num.add(ch);
                    CalProcess.setText(CalProcess.getText()+ch);
                }
            }
        }
        // The answer is recomputed after every key.
        CalAnswer.setText(calculate());
    }

    // Send a value to the calculator
    private void SendCal(String ch)
    {
        // Ignore values containing "-"
        if(ch.indexOf("-")>=0)
        {
            // A value containing "-" would split into an operator and a number when parsed, so it
            // is not inserted.
            return;
        }
        // Reset calculator process
        if(CalProcess.getText().toString().indexOf("=")>=0)
        {
            // A finished expression is discarded before the value goes in.
            CalProcess.setText("");
        }
        // Read data from process and parse data form number and op
        String data=CalProcess.getText().toString();
        // Uses the same tokenising as SetCal, except that "=" also counts as an operator here.
        List<String> num=new ArrayList<>();
        List<String> op =new ArrayList<>();
        for(int i=0;i<data.length();)
        {
            String ichar=data.substring(i,++i);
            if(ichar.matches("[+\\-x÷=]"))
            {
                op.add(ichar);
            }
            else
            {
                if(num.size()==0)
                {
                    num.add("");
                }
                if(op.size()==num.size())
                {
                    num.add("");
                }
                String temp_string=num.get(num.size()-1);
                num.remove(num.size()-1);
                num.add(temp_string+ichar);
            }
        }
        // Remove last number when num>op
        if(num.size()>op.size())
        {
            // A trailing number is dropped so the sent value replaces it: "12+3" with "45" becomes
            // "12+45".
            num.remove(num.size()-1);
        }
        // Transform data to CalProcess when num=op and num>0
        String out_data="";
        // A lone number leaves both lists empty, so out_data is "" and the value stands alone:
        // "12" with "45" gives "45".
        if(op.size()==num.size()&&num.size()>0)
        {
            for(int i=0;i<num.size();i++)
            {
                out_data=out_data+num.get(i)+op.get(i);
            }
        }
        CalProcess.setText(out_data+ch);
        CalAnswer.setText(calculate());
    }

    // Start calculate data
    private String calculate()
    {
        // Read data from CalProcess
        String data=CalProcess.getText().toString();
        // With "=" counted as an operator, only text ending on an operator has lists of equal size
        // and is evaluated. "12+3" returns the current CalAnswer unchanged, while "12+3x"
        // evaluates 12 + 3 = 15 and ignores the final operator.
        List<String> num=new ArrayList<>();
        List<String> op =new ArrayList<>();
        for(int i=0;i<data.length();)
        {
            String ichar=data.substring(i,++i);
            if(ichar.matches("[+\\-x÷=]"))
            {
                op.add(ichar);
            }
            else
            {
                if(num.size()==0)
                {
                    num.add("");
                }
                if(op.size()==num.size())
                {
                    num.add("");
                }
                String temp_string=num.get(num.size()-1);
                num.remove(num.size()-1);
                num.add(temp_string+ichar);
            }
        }
        // Multiple and divide before add and sub
        if(op.size()==num.size()&&num.size()>1)
        {
            // The first pass folds x and ÷ into their left number. For "2+3x4=", num is [2, 3, 4]
            // and op is [+, x, =]. Index 0 is "+" and is skipped. Index 1 gives 3 × 4 = 12,
            // leaving num [2, 12] and op [+, =].
            for(int i=0;i<op.size()-1;i++)
            {
                double n1=Double.parseDouble(globalVariable.ChangePoint(num.get(i)));
                switch(op.get(i))
                {
                    case "+":
                    case "-":
                        continue;
                    case "x":
                        n1=n1*Double.parseDouble(globalVariable.ChangePoint(num.get(i+1)));
                        break;
                    case "÷":
                        n1=n1/Double.parseDouble(globalVariable.ChangePoint(num.get(i+1)));
                        break;
                }
                // After folding, the operator and the right number are removed and i steps back,
                // so the same index is tried again; chains like 2x3x4 fold fully.
                op.remove(i);
                num.set(i,String.valueOf(n1));
                num.remove(i+1);
                i--;
            }
        }
        // Calculate the remaining operations
        if(op.size()==num.size()&&num.size()>0)
        {
            // The second pass runs left to right over what remains, giving 2 + 12 = 14 in the
            // example. The last operator is never applied.
            double answer=Double.parseDouble(globalVariable.ChangePoint(num.get(0)));
            for(int i=0;i<op.size()-1;i++)
            {
                switch(op.get(i))
                {
                    case "+":
                        answer+=Double.parseDouble(globalVariable.ChangePoint(num.get(i+1)));
                        break;
                    case "-":
                        answer-=Double.parseDouble(globalVariable.ChangePoint(num.get(i+1)));
                        break;
                    case "x":
                        answer=answer*Double.parseDouble(globalVariable.ChangePoint(num.get(i+1)));
                        break;
                    case "÷":
                        answer=answer/Double.parseDouble(globalVariable.ChangePoint(num.get(i+1)));
                        break;
                }
            }
            // A division by zero gives an infinite answer, kept as the text Double parses back
            if(Double.isInfinite(answer)) return String.valueOf(answer);
            // Simple matter to filter computer error
            DecimalFormat df=new DecimalFormat("#.000000");
            // Rounds to six places, passing the text through ChangePoint before parsing; the
            // second pattern then drops trailing zeros. 0.1 + 0.2 = 0.30000000000000004 comes out
            // as 0.3.
            answer=Double.parseDouble(globalVariable.ChangePoint(df.format(answer)));
            df=new DecimalFormat("#.######");
            return df.format(answer);
        }
        // Text that cannot be evaluated keeps the previous answer.
        return CalAnswer.getText().toString();
    }

    // Set draw area translate
    private void setTranslate()
    {
        // x transform
        if(drawImage.getCanvasWidth()*NowRatio<drawImage.getWidth())
        {
            // A canvas narrower than the view at this zoom is centred: view 1000, canvas 800 and
            // zoom 1 give x = 100. A wider one is clamped so no gap opens: at zoom 2 the canvas is
            // 1600 wide, and x stays between −600 and 0.
            Translate.x=(drawImage.getWidth()-drawImage.getCanvasWidth()*NowRatio)/2;
        }
        else
        {
            if(Translate.x<drawImage.getWidth()-drawImage.getCanvasWidth()*NowRatio)
            {
                Translate.x=drawImage.getWidth()-drawImage.getCanvasWidth()*NowRatio;
            }
            else if(Translate.x>0)
            {
                Translate.x=0;
            }
        }
        // y transform
        if(drawImage.getCanvasHeight()*NowRatio<drawImage.getHeight())
        {
            Translate.y=(drawImage.getHeight()-drawImage.getCanvasHeight()*NowRatio)/2;
        }
        else
        {
            if(Translate.y<drawImage.getHeight()-drawImage.getCanvasHeight()*NowRatio)
            {
                Translate.y=drawImage.getHeight()-drawImage.getCanvasHeight()*NowRatio;
            }
            else if(Translate.y>0)
            {
                Translate.y=0;
            }
        }
        // Set draw canvas translate
        drawImage.setTranslate(Translate.x,Translate.y);
    }

    // Change mode to mode2
    private void ChangeMode2()
    {
        // Compute current screen center location
        int item_location_x=(int)((-drawImage.getTranslateX()+(drawImage.getWidth()/2))/NowRatio);
        // The screen centre in canvas units, used when MovePoint matches no case below.
        int item_location_y=(int)((-drawImage.getTranslateY()+(drawImage.getHeight()/2))/NowRatio);
        // Compute scale ratio to change mode1 location to mode2 image location
        float ratio=(float)drawImage.getBitmapWidth()/drawImage.getWidth();
        // Only item types "2" and "3" are handled
        switch (globalVariable.Item.get(MoveItem).Type)
        {
            case "2":
            case "3":
                break;
            default:
                // For other item types the magnifier is left where it was.
                return;
        }
        // Compute targeting location when selected point
        switch(MovePoint)
        {
            case 1:
                item_location_x = (int)globalVariable.Item.get(MoveItem).Point1.x;
                item_location_y = (int)globalVariable.Item.get(MoveItem).Point1.y;
                break;
            case 2:
                item_location_x = (int)globalVariable.Item.get(MoveItem).Point2.x;
                item_location_y = (int)globalVariable.Item.get(MoveItem).Point2.y;
                break;
            case 3:
                item_location_x = (int)globalVariable.Item.get(MoveItem).Point3.x;
                item_location_y = (int)globalVariable.Item.get(MoveItem).Point3.y;
                break;
            case 4:
                item_location_x = (int)globalVariable.Item.get(MoveItem).Point4.x;
                item_location_y = (int)globalVariable.Item.get(MoveItem).Point4.y;
                break;
        }
        // Compute mode2 image translate
        int Translate_x=(int)(-item_location_x*ratio+Mode2View.getWidth()/2);
        int Translate_y=(int)(-item_location_y*ratio+Mode2View.getHeight()/2);
        SetViewLayout(Mode2Image,Translate_x,Translate_y);
        // Place Mode2View above and left of the target location
        double Mode2Translate_x=item_location_x*NowRatio+(drawImage.getTranslateX())-Mode2View.getWidth()-50;
        double Mode2Translate_y=item_location_y*NowRatio+(drawImage.getTranslateY())-Mode2View.getHeight()-50;
        // Mode2View boundary check
        if(Mode2Translate_x<=50)
        {
            // The magnifier normally sits 50 pixels above and left of the point. It flips below or
            // right when that position would come within 50 pixels of the top or left edge.
            Mode2Translate_x=item_location_x*NowRatio+(drawImage.getTranslateX())+50;
        }
        if(Mode2Translate_y<=50)
        {
            Mode2Translate_y=item_location_y*NowRatio+(drawImage.getTranslateY())+50;
        }
        SetViewLayout(Mode2View,(int)Mode2Translate_x,(int)Mode2Translate_y);
    }

    // Set view layout
    private void SetViewLayout(View view,int margin_left,int margin_top)
    {
        // The left and top margins place the view, and the right and bottom margins are set to
        // minus its current size; new RelativeLayout params are built from these margins.
        ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(view.getLayoutParams());
        margin.setMargins(margin_left,margin_top,-view.getWidth(),-view.getHeight());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(margin);
        view.setLayoutParams(layoutParams);
    }

    /********************* measure mode ********************/

    private void MeasureMode(int mode)
    {
        // Changing mode stops a running laser first.
        if(BtnLaser.isSelected()) // laser pointer off ?
        {
            Message msg = new Message();
            msg.what = CLOSE_LASER;
            handler.sendMessage(msg);
        }

        int WorkSize = 0;
        // A new mode starts empty: Side, the four distances and the row times are all cleared.
        Mode = mode;
        Side = 0;
        work1_layout.setVisibility(View.INVISIBLE);
        work2_layout.setVisibility(View.INVISIBLE);
        work3_layout.setVisibility(View.INVISIBLE);
        work4_layout.setVisibility(View.INVISIBLE);

        work1_time.setText("");
        work2_time.setText("");
        work3_time.setText("");
        work4_time.setText("");
        distance4 = 0;
        distance3 = 0;
        distance2 = 0;
        distance1 = 0;

        int LogSize = 0;
        // LogSize picks the work panel. 0 hides it, for line. 1 is the single-row panel, for
        // continuous and unknown modes. 2 and 3 use the taller panel.
        switch (Mode)
        {
            case MEASURE_LINE:
                BtnMeasure.setBackgroundResource(R.drawable.d2_btn_line);
                LogSize = 0;
                break;
            case MEASURE_CONTINUE:
                BtnMeasure.setBackgroundResource(R.drawable.d2_btn_line2);
                LogSize = 1;
                work4_layout.setVisibility(View.VISIBLE);
                work4_icon.setBackgroundResource(R.drawable.log_line2);
                break;
            case MEASURE_SQUARE:
                BtnMeasure.setBackgroundResource(R.drawable.d2_btn_square);
                LogSize = 2;
                work2_layout.setVisibility(View.VISIBLE);
                work3_layout.setVisibility(View.VISIBLE);
                work4_layout.setVisibility(View.VISIBLE);
                break;
            case MEASURE_TRIANGLE:
                BtnMeasure.setBackgroundResource(R.drawable.d2_btn_triangle);
                LogSize = 2;
                work2_layout.setVisibility(View.VISIBLE);
                work3_layout.setVisibility(View.VISIBLE);
                work4_layout.setVisibility(View.VISIBLE);
                break;
            case MEASURE_CUBE:
                BtnMeasure.setBackgroundResource(R.drawable.d2_btn_cube);
                LogSize = 3;
                work1_layout.setVisibility(View.VISIBLE);
                work2_layout.setVisibility(View.VISIBLE);
                work3_layout.setVisibility(View.VISIBLE);
                work4_layout.setVisibility(View.VISIBLE);
                break;
            default:
                LogSize = 1;
                break;
        }

        ShowTwinkle(Mode, -1);

        ViewGroup.LayoutParams params = work_layout.getLayoutParams();
        float base_power;
        switch (LogSize)
        {
            case 0:
                work_layout.setVisibility(View.INVISIBLE);
                break;
            case 1:
                work_layout.setBackgroundResource(R.drawable.log_workingarea2);
                work_layout.setVisibility(View.VISIBLE);
                // Panel heights scale with FixScale, so 130 and 400 at scale 1.5 become 195 and
                // 600.
                base_power = (float)130.0;
                base_power = base_power * FixScale.GetScale();
                WorkSize = (int) base_power;
                break;
            case 2:
            case 3:
                work_layout.setBackgroundResource(R.drawable.log_workingarea1);
                work_layout.setVisibility(View.VISIBLE);
                base_power = (float)400.0;
                base_power = base_power * FixScale.GetScale();
                WorkSize = (int) base_power;
                break;
        }
        params.height = WorkSize;
        work_layout.setLayoutParams(params);

        // Re-applies the current unit to the labels and values of the rows just shown.
        SelectUnit(Unit);

        if(!isEditMode)
        {
            // Outside edit mode the list fills what the work panel leaves, for example 1200 − 600
            // = 600.
            ViewGroup.LayoutParams params2 = listview.getLayoutParams();
            params2.height = drawImage.getHeight() - WorkSize;
            listview.setLayoutParams(params2);
        }

        SelectMode(MODE_DEFAULT, true);
    }

    private void ShowTwinkle(int mode, int side)
    {
        // The previous blinking icon is stopped before the icons are reset.
        if(anim != null)
            if(anim.isRunning())
                anim.stop();

        // Square, triangle and cube reset their icons to the static set, then give the icon for
        // side a blinking background. With side -1 no icon gets a blinking background.
        switch(mode)
        {
            case MEASURE_LINE:
                break;
            case MEASURE_CONTINUE:
                break;
            case MEASURE_SQUARE:
                work2_icon.setBackgroundResource(R.drawable.log_area_1);
                work3_icon.setBackgroundResource(R.drawable.log_area_2);
                work4_icon.setBackgroundResource(R.drawable.log_area_3);
                switch (side)
                {
                    case 0:
                        work2_icon.setBackgroundResource(R.drawable.twinkle_log_area_1);
                        anim = (AnimationDrawable)work2_icon.getBackground();
                        break;
                    case 1:
                        work3_icon.setBackgroundResource(R.drawable.twinkle_log_area_2);
                        anim = (AnimationDrawable)work3_icon.getBackground();
                        break;
                    case 2:
                        work4_icon.setBackgroundResource(R.drawable.twinkle_log_area_3);
                        anim = (AnimationDrawable)work4_icon.getBackground();
                        break;
                }
                break;
            case MEASURE_TRIANGLE:
                work2_icon.setBackgroundResource(R.drawable.log_bi_1);
                work3_icon.setBackgroundResource(R.drawable.log_bi_2);
                work4_icon.setBackgroundResource(R.drawable.log_bi_3);
                switch (side)
                {
                    case 0:
                        work2_icon.setBackgroundResource(R.drawable.twinkle_log_bi_1);
                        anim = (AnimationDrawable)work2_icon.getBackground();
                        break;
                    case 1:
                        work3_icon.setBackgroundResource(R.drawable.twinkle_log_bi_2);
                        anim = (AnimationDrawable)work3_icon.getBackground();
                        break;
                    case 2:
                        work4_icon.setBackgroundResource(R.drawable.twinkle_log_bi_3);
                        anim = (AnimationDrawable)work4_icon.getBackground();
                        break;
                }
                break;
            case MEASURE_CUBE:
                work1_icon.setBackgroundResource(R.drawable.log_vol_1);
                work2_icon.setBackgroundResource(R.drawable.log_vol_2);
                work3_icon.setBackgroundResource(R.drawable.log_vol_3);
                work4_icon.setBackgroundResource(R.drawable.log_vol_4);
                switch (side)
                {
                    case 0:
                        work1_icon.setBackgroundResource(R.drawable.twinkle_log_vol_1);
                        anim = (AnimationDrawable)work1_icon.getBackground();
                        break;
                    case 1:
                        work2_icon.setBackgroundResource(R.drawable.twinkle_log_vol_2);
                        anim = (AnimationDrawable)work2_icon.getBackground();
                        break;
                    case 2:
                        work3_icon.setBackgroundResource(R.drawable.twinkle_log_vol_3);
                        anim = (AnimationDrawable)work3_icon.getBackground();
                        break;
                    case 3:
                        work4_icon.setBackgroundResource(R.drawable.twinkle_log_vol_4);
                        anim = (AnimationDrawable)work4_icon.getBackground();
                        break;
                }
                break;
        }

        if(anim != null)
            anim.start();
    }

    /********************* edit mode ********************/

    private void EditMode(boolean isedit)
    {
        // Both directions reset the selection and panels and restart in line mode.
        isEditMode = isedit;
        isMove = false;
        Mode2View.setVisibility(View.GONE);
        size_layout.setVisibility(View.GONE);
        angle_layout.setVisibility(View.GONE);
        color_layout.setVisibility(View.GONE);
        // MoveItem returns to 0, so the item tools check size() > MoveItem before use.
        MoveItem = 0;
        if(isedit)
        {
            edit_top_layout.setVisibility(View.VISIBLE);
            drawImage.setVisibility(View.VISIBLE);
            bottom_layout.setVisibility(View.INVISIBLE);
            // isEditMode is already true here, so MeasureMode leaves the list height alone, and
            // the lines below close the list.
            MeasureMode(MEASURE_LINE);

            // show image only
            ViewGroup.LayoutParams params = listview.getLayoutParams();
            params.height = 0;
            listview.setLayoutParams(params);

            // if first enter edit -> show tutorial
            if(globalVariable.GetData("help4").equals("0"))
                HelpPage = 200;
        }
        else
        {
            edit_top_layout.setVisibility(View.INVISIBLE);
            drawImage.setVisibility(View.INVISIBLE);
            bottom_layout.setVisibility(View.VISIBLE);
            // Leaving edit mode drops the bitmap from drawImage.
            drawImage.setBitmap(null);
            MeasureMode(MEASURE_LINE);

            // if first enter measure -> show tutorial
            if(globalVariable.GetData("help4").equals("0"))
                HelpPage = 0;
        }
        edit_photo_menu_layout.setVisibility(View.GONE);
        BtnEditAngle.setEnabled(false);
        BtnEditColor.setEnabled(false);
        BtnEditSize.setEnabled(false);
        BtnEditDelete.setEnabled(false);
        SelectMode(MODE_DEFAULT, true);
    }

    /********************* menu selecttion ********************/

    private void SelectMode(int Menu, boolean changemode)
    {
        // Every call closes the three menus and clears their buttons. With changemode true it
        // stops there; with false it opens the menu for Menu.
        Finger.setVisibility(View.INVISIBLE);
        BtnMeasure.setSelected(false);
        BtnUnit.setSelected(false);
        BtnSpace.setSelected(false);
        measure_layout.setVisibility(View.GONE);
        unit_layout.setVisibility(View.GONE);
        space_layout.setVisibility(View.GONE);
        if(!changemode) switch (Menu)
        {
            case MODE_MEASURE:
                measure_layout.setVisibility(View.VISIBLE);
                BtnMeasure.setSelected(true);
                break;
            case MODE_UNIT:
                // The cft button appears only when the default locale's country is JP or TW.
                String c = Locale.getDefault().getCountry();
                if(c.equals("JP") || c.equals("TW"))
                    BtnCFT.setVisibility(View.VISIBLE);
                else
                    BtnCFT.setVisibility(View.INVISIBLE);
                unit_layout.setVisibility(View.VISIBLE);
                BtnUnit.setSelected(true);
                break;
            case MODE_SPACE:
                space_layout.setVisibility(View.VISIBLE);
                BtnSpace.setSelected(true);
                break;
        }
    }
    private void SelectUnit(int unit)
    {
        // Sets the unit, its factor from the base unit, the display precision and the label, then
        // refreshes the work rows and the list.
        String multiplystring = "";
        double multiply = 1;

        Unit = unit;
        switch (Unit)
        {
            case UNIT_CM:
                multiply = 1;
                df.applyPattern("#.#");
                BtnUnit.setBackgroundResource(R.drawable.d2_btn_cm);
                multiplystring = "cm";
                break;
            case UNIT_M:
                multiply = 0.01;
                df.applyPattern("#.###");
                BtnUnit.setBackgroundResource(R.drawable.d2_btn_m);
                multiplystring = "m";
                break;
            case UNIT_FT:
                // 1 cm is 0.03281 ft. A 300 cm side shows as 9.84 ft, and a 60000 cm² area as
                // 60000 × 0.03281² ≈ 64.59.
                multiply = 0.03281;
                df.applyPattern("#.##");
                BtnUnit.setBackgroundResource(R.drawable.d2_btn_ft);
                multiplystring = "ft";
                break;
            case UNIT_CFT:
                multiply = 0.033;
                df.applyPattern("#.##");
                BtnUnit.setBackgroundResource(R.drawable.d2_btn_cft);
                multiplystring = "cft";
                break;
        }

        work1_unit.setText("");
        work2_unit.setText("");
        work3_unit.setText("");
        work4_unit.setText("");
        work1_pow.setText("");
        work2_pow.setText("");
        work3_pow.setText("");
        work4_pow.setText("");
        int pow = 1;
        // Rows are rebuilt from the stored distances, so a unit change also converts values
        // already measured. Sides use power 1 and the square or cube total uses 2 or 3; the
        // triangle uses power 1 throughout.
        switch (Mode)
        {
            case MEASURE_LINE:
                break;
            case MEASURE_CONTINUE:
                work4_unit.setText(GetUnitName(Unit, 1));
                work4_distance.setText(df.format(distance1*Math.pow(GetMultiply(Unit), 1)));
                break;
            case MEASURE_SQUARE:
                pow = 2;
                work2_unit.setText(GetUnitName(Unit, pow - 1));
                work3_unit.setText(GetUnitName(Unit, pow - 1));
                work4_unit.setText(GetUnitName(Unit, pow));
                if(Unit != UNIT_CFT)work4_pow.setText(Integer.toString(pow));
                work2_distance.setText(df.format(distance1*Math.pow(GetMultiply(Unit), pow - 1)));
                work3_distance.setText(df.format(distance2*Math.pow(GetMultiply(Unit), pow - 1)));
                work4_distance.setText(df.format(distance3*Math.pow(GetMultiply(Unit), pow)));
                break;
            case MEASURE_TRIANGLE:
                pow = 1;
                work2_unit.setText(GetUnitName(Unit, pow));
                work3_unit.setText(GetUnitName(Unit, pow));
                work4_unit.setText(GetUnitName(Unit, pow));
                work2_distance.setText(df.format(distance1*Math.pow(GetMultiply(Unit), pow)));
                work3_distance.setText(df.format(distance2*Math.pow(GetMultiply(Unit), pow)));
                work4_distance.setText(df.format(distance3*Math.pow(GetMultiply(Unit), pow)));
                break;
            case MEASURE_CUBE:
                pow = 3;
                work1_unit.setText(GetUnitName(Unit, pow - 2));
                work2_unit.setText(GetUnitName(Unit, pow - 2));
                work3_unit.setText(GetUnitName(Unit, pow - 2));
                work4_unit.setText(GetUnitName(Unit, pow));
                if(Unit != UNIT_CFT)work4_pow.setText(Integer.toString(pow));
                work1_distance.setText(df.format(distance1*Math.pow(GetMultiply(Unit), pow - 2)));
                work2_distance.setText(df.format(distance2*Math.pow(GetMultiply(Unit), pow - 2)));
                work3_distance.setText(df.format(distance3*Math.pow(GetMultiply(Unit), pow - 2)));
                work4_distance.setText(df.format(distance4*Math.pow(GetMultiply(Unit), pow)));
                break;
        }

        SelectMode(MODE_DEFAULT, true);
        // The adapter gets the same label and factor, so list rows switch unit together with the
        // work rows.
        m2DList.setUnit(multiplystring);
        m2DList.setMultiply(multiply);
        m2DList.notifyDataSetChanged();
    }

    private void SelectSpace(boolean space)
    {
        // Only the flag and the icon change here. The 2.6 adjustment applies to readings that
        // arrive afterwards.
        Space = space;
        if(Space)
            BtnSpace.setBackgroundResource(R.drawable.d2_btn_rb);
        else
            BtnSpace.setBackgroundResource(R.drawable.d2_btn_r);

        SelectMode(MODE_DEFAULT, true);
    }

    /****************** Save Share photo **********************/

    private void SavePhoto(boolean save)
    {
        // Without a bitmap there is nothing to compose.
        if(drawImage.getBitmap() == null) return;

        ShowLog("*** SavePhoto Start ***");
        // A timestamp down to the millisecond keeps saved file names apart.
        String imagedate = globalVariable.GetTime("yyyyMMddHHmmssSSS");
        Bitmap output = Bitmap.createBitmap(drawImage.getBitmap().getWidth(),
                drawImage.getBitmap().getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawBitmap(drawImage.getBitmap(), 0, 0, null);
        drawImage.Draw(canvas, true);

        // With save true the file is iPin_<timestamp>_2d.png under FilesDir. With false it is
        // TempDir/share.jpg, overwritten each time.
        String filepath = globalVariable.FilesDir + "iPin_" + imagedate + "_2d.png";
        if(!save)
            filepath = globalVariable.TempDir + "/share.jpg";
        FileOutputStream out;
        try {
            out = new FileOutputStream(filepath);
            output.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            // The media scanner is told about the written file.
            Intent scan_intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scan_intent.setData(Uri.fromFile(new File(filepath)));
            sendBroadcast(scan_intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ShowLog("*** SavePhoto End ***");
    }

    private void SharePhoto()
    {
        ShowLog("*** Share photo ***");
        // Shares only when share.jpg exists, so SavePhoto(false) must run first.
        String filepath = globalVariable.TempDir + "/share.jpg";
        File shareFile = new File(filepath);
        if (shareFile.exists())
        {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.ShareMail_msg));
            // The authority must match the FileProvider the app declares, and the file must lie
            // under one of its paths, or getUriForFile throws IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(this, "com.ixvifen.ipinrulerpro", shareFile);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("image/*");
            startActivity(Intent.createChooser(intent, null));
        }
    }

    private void ShowLog(String log)
    {
        globalVariable.GetTime( "yyMMdd HH:mm");
        globalVariable.ShowLog(log);
    }

    private int GetBitmapAngle(String path)
    {
        // Maps the EXIF orientation to clockwise degrees. Other values, including the mirrored
        // ones, and read errors give 0.
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    private String UritoPath(Uri uri)
    {
        String path = null;
        // Resolves a picker Uri to a file path. Media and download documents are looked up through
        // the content resolver, and external storage documents map onto the external storage
        // directory. Plain content Uris are queried and file Uris give their own path; any other
        // case returns null.
        if (DocumentsContract.isDocumentUri(this, uri))
        {
            String docID = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority()))
            {
                // Media document ids look like "image:42", and the part after the colon is the row
                // id.
                String id = docID.split(":")[1];

                String selection = MediaStore.Images.Media._ID + "=" + id;

                path = getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            }
            else if ("com.android.providers.downloads.documents".equals(uri.getAuthority()))
            {
                // Download document ids are numeric and are appended to the public downloads Uri.
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docID));
                path = getImagePath(contentUri, null);
            }
            else if ("com.android.externalstorage.documents".equals(uri.getAuthority()))
            {
                // The text after "primary:" is a path relative to external storage.
                String id = docID.split("primary:")[1];
                path = Environment.getExternalStorageDirectory() + "/" + id;
            }
        }
        else
        {
            if ("content".equalsIgnoreCase(uri.getScheme()))
                path = getImagePath(uri, null);
            else // File
                path = uri.getPath();
        }
        return path;
    }

    private String getImagePath(Uri uri, String selection) {

        String path = null;
        // The path comes from the DATA column of the first row. It is null when the query returns
        // no cursor or no rows.
        Cursor cursor = getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));

            cursor.close();
        }
        return path;
    }

    private Bitmap rotateBitmapByDegree(Bitmap bm, int degree) {
        Bitmap returnBm = null;

        Matrix m = new Matrix();
        m.postRotate(degree);
        try {
            // On OutOfMemoryError the unrotated bitmap is returned instead.
            returnBm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
        } catch ( OutOfMemoryError e ) {
        }
        if ( returnBm == null ) {
            returnBm = bm;
        }
        return returnBm;
    }

    //拍照的照片：存原圖與縮圖，並加入資料表
    private void SavePicture(Bitmap bitmap) {
        int type = 5;
        // Portrait photos get type 5; all others, squares included, get type 6.
        if (bitmap.getWidth() < bitmap.getHeight()) {
            type = 5;
        } else {
            type = 6;
        }

        Matrix matrix = new Matrix();
        float scale;
        // The thumbnail's longer side becomes 400, so 4000×3000 becomes 400×300.
        if (bitmap.getWidth() > bitmap.getHeight()) {
            scale = 400 / (float) bitmap.getWidth();
            matrix.postScale(scale, scale);
        } else {
            scale = 400 / (float) bitmap.getHeight();
            matrix.postScale(scale, scale);
        }

        Bitmap bmpThumbnail = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        String qmGuid = globalVariable.GetTime("yyyyMMddHHmmssSSS");

        try {
            // The full image and the thumbnail share the millisecond name, and the full one is
            // qmGuid.jpg.
            String filePath = globalVariable.TempDir + "/" + globalVariable.Project + "/" + qmGuid + ".jpg";

            FileOutputStream stream = new FileOutputStream(filePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.flush();
            stream.close();

            filePath = globalVariable.TempDir + "/" + globalVariable.Project + "/" + qmGuid + "_m.jpg";
            stream = new FileOutputStream(filePath);
            bmpThumbnail.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.flush();
            stream.close();

            // Only the thumbnail is announced to the media scanner, since filePath now names it.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            File file = new File(filePath);
            Uri contentUri = Uri.fromFile(file);
            intent.setData(contentUri);
            this.sendBroadcast(intent);

            // The row links the photo through qmGuid, with type 5 or 6, number 1 and distance 0.
            InsertPhoto(String.valueOf(type), 1, qmGuid, "", "", 0);

        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // REQUEST_PHOTO and REQUEST_CAMERA both end by opening the newest photo row in edit mode.
        switch (requestCode) {
            case REQUEST_PHOTO:
                if (data != null) {
                    Uri uri = data.getData();
                    Uri original = data.getData();
                    // Content Uris are copied to temp_photo.jpg so the decoder and the EXIF reader
                    // work on a real file. Any earlier copy is deleted first.
                    File temp = new File(globalVariable.TempDir + "/temp_photo.jpg");
                    if (temp.exists())
                        temp.delete();
                    try {
                        //content 來源先複製到暫存檔
                        if (data.getScheme().equals("content")) {
                            InputStream is = getContentResolver().openInputStream(original);
                            OutputStream os = new FileOutputStream(temp);
                            byte[] buff = new byte[1024];
                            int len;
                            // Copies in 1024-byte chunks until read returns -1.
                            while ((len = is.read(buff)) > -1) {
                                os.write(buff, 0, len);
                            }
                            is.close();
                            os.close();
                            uri = Uri.fromFile(temp);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ContentResolver cr = this.getContentResolver();
                    try {
                        // A failed decode or save is only printed; the fall-through below still
                        // runs.
                        Bitmap bit = BitmapFactory.decodeStream(cr.openInputStream(uri));
                        int angle = GetBitmapAngle(UritoPath(uri));
                        if (angle > 0) {
                            bit = rotateBitmapByDegree(bit, angle);
                        }
                        SavePicture(bit);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The saved picture is now the newest photo row: it opens as a camera shot does.
            case REQUEST_CAMERA:
                m2DList.notifyDataSetChanged();
                // Only a successful result opens a photo. The list is refreshed either way.
                if (resultCode == RESULT_OK) {
                    // The newest photo row by time, then id, is taken. On the gallery path that is
                    // the row SavePicture just inserted.
                    globalVariable.rawQuery("select * from datalist where project = '" + globalVariable.Project + "' and (type = '5' or type = '6') order by time desc,id desc limit 1");
                    if (globalVariable.cursor.moveToNext()) {
                        String type = globalVariable.GetDBData("type");

                        switch (type) {
                            case "5":
                            case "6":
                                File photo = new File(globalVariable.TempDir + "/" + globalVariable.Project + "/" + globalVariable.GetDBData("photo") + ".jpg");
                                if (photo.exists()) {
                                    globalVariable.Photo = globalVariable.GetDBData("photo");
                                    BitmapFactory.Options Option = new BitmapFactory.Options();
                                    Option.inSampleSize = 1;
                                    Bitmap bitmap = BitmapFactory.decodeFile(photo.getPath(), Option);
                                    int angle = GetBitmapAngle(photo.getPath());
                                    if (angle > 0) {
                                        bitmap = rotateBitmapByDegree(bitmap, angle);
                                    }
                                    //設定新圖
                                    drawImage.setVisibility(View.VISIBLE);
                                    drawImage.setBitmap(null);
                                    drawImage.setGlobalVariable(globalVariable);
                                    OldRatio = NowRatio = 1;
                                    drawImage.setRatio(NowRatio);
                                    drawImage.setScale(FixScale.GetScale());

                                    //計算置中位置
                                    float fx, fy;
                                    int iw, ih;
                                    // Uses the same fit-and-centre as a row tap.
                                    fx = (float) drawImage.getWidth() / (float) bitmap.getWidth();
                                    fy = (float) drawImage.getHeight() / (float) bitmap.getHeight();
                                    iw = bitmap.getWidth();
                                    ih = bitmap.getHeight();
                                    if (bitmap.getWidth() > drawImage.getWidth() || bitmap.getHeight() > drawImage.getHeight()) {
                                        if (fx > fy) {
                                            iw =(int) (bitmap.getWidth() * fy);
                                            ih = drawImage.getHeight();
                                        } else {
                                            iw = drawImage.getWidth();
                                            ih =(int) (bitmap.getHeight() * fx);
                                        }
                                    }
                                    Translate.set((drawImage.getWidth() - iw) / 2, (drawImage.getHeight() - ih) / 2);
                                    drawImage.setSize(iw, ih);
                                    drawImage.setTranslate(Translate.x, Translate.y);
                                    drawImage.setBitmap(bitmap);
                                    Mode2Image.setImageBitmap(bitmap);
                                    ViewGroup.LayoutParams para = Mode2Image.getLayoutParams();
                                    para.width = bitmap.getWidth();
                                    para.height = bitmap.getHeight();
                                    Mode2Image.setLayoutParams(para);
                                    // Same order as a row tap: EditMode first, then LoadItem.
                                    EditMode(true);
                                    LoadItem();
                                }
                                break;
                        }

                    }
                    globalVariable.cursor.close();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        // Back is consumed and closes the top-most layer first: the calculator, the project
        // dialog, the angle, size and colour panels, the item tools, then edit mode. Only when
        // none is open does it leave for HomePage.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (isCalMode) {
                    BtnCalClose.performClick();
                } else if (project_layout.getVisibility() == View.VISIBLE) {
                    ProjectReturn.performClick();
                } else if (angle_layout.getVisibility() == View.VISIBLE) {
                    BtnAngleOK.performClick();
                } else if (size_layout.getVisibility() == View.VISIBLE) {
                    BtnSizeOK.performClick();
                } else if (color_layout.getVisibility() == View.VISIBLE) {
                    BtnColorOK.performClick();
                } else if (bottom_edit_layout.getVisibility() == View.VISIBLE) {
                    BtnDrawReturn.performClick();
                } else if (isEditMode) {
                    BtnReturn.performClick();
                } else {
                    //拍照模式下先關閉雷射
                    if(Mode==MEASURE_CONTINUE){
                        // Continuous measuring is closed before leaving.
                        Message msg = new Message();
                        msg.what = CLOSE_LASER;
                        handler.sendMessage(msg);
                    }

                    intent = new Intent();
                    intent.setClass(M2D.this, HomePage.class);
                    startActivity(intent);
                    finish();
                }
                ret = true;
                break;
            default:
                ret = false;
                break;
        }
        return ret;
    }

    /**
     * Factor from the base unit to the chosen one: 250 gives 2.5 in metres. cm and unknown codes
     * give 1.
     */
    private double GetMultiply(int type) {
        double multiply = 1;
        switch (type) {
            case UNIT_CFT:
                multiply = 0.033;
                break;
            case UNIT_FT:
                multiply = 0.03281;
                break;
            case UNIT_M:
                multiply = 0.01;
                break;
            default:
                break;
        }
        return multiply;
    }

    /**
     * Picks a label for each unit and power. cm and m ignore the power, and ft is blank only for
     * power 0. cft has a separate name for each power from 1 to 3 and is blank otherwise.
     */
    private String GetUnitName(int type, int titlesize) {
        String Name = "";
        switch (type) {
            case UNIT_CM:
                Name = "cm";
                break;
            case UNIT_CFT:
                switch (titlesize) {
                    case 1:
                        Name = "尺";
                        break;
                    case 2:
                        Name = "坪";
                        break;
                    case 3:
                        Name = "台升";
                        break;
                }
                break;
            case UNIT_FT:
                switch (titlesize) {
                    case 0:
                        Name = "";
                        break;
                    default:
                        Name = "ft";
                        break;
                }
                break;
            case UNIT_M:
                Name = "m";
                break;
        }
        return Name;
    }

}
