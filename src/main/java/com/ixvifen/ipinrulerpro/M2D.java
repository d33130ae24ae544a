package com.ixvifen.ipinrulerpro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity that is both the touch listener and the click listener for its views, so the touch and
 * click handling lives in this class rather than in separate listener objects.
 */
public class M2D extends Activity implements View.OnTouchListener, View.OnClickListener {
	private GlobalVariable globalVariable;
	private M2D_DrawImage drawImage;
	private M2DList m2DList;
	private Intent intent = new Intent();
	
	//--------------view
	private RelativeLayout Mode2View;
	private ImageView Btn3D;
	private ImageView BtnM;
	private ImageView BtnR;
	private ImageView BtnCalClose;
	private ImageView BtnCameraSkip;
	private ImageView BtnReturn;
	private ImageView Finger;
	private ImageView BtnCamera;
	private ImageView BtnCal;
	private ImageView BtnCM;
	private ImageView BtnRB;
	private ImageView BtnMeasure;
	private ImageView BtnLaser;
	private ImageView BtnBigLaser;	
	private ImageView BtnBigLaserBack;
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
	private RelativeLayout longclick1_layout;
	private RelativeLayout longclick2_layout;
	private RelativeLayout longclick_3d_layout;
	private RelativeLayout biglaser_layout;
	private RelativeLayout cal_layout;
	private RelativeLayout bottom_layout;
	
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
	private ListView listview;
	private RelativeLayout size_layout;
	private RelativeLayout color_layout;
	private RelativeLayout turn_layout;
	private ImageView BtnSharePhoto;
	private ImageView BtnSavePhoto;
	private ImageView BtnColorOK;
	private ImageView BtnSizeOK;
	private ImageView BtnAngleOK;
	private ImageView BtnLog2D;
	private ImageView BtnLog3D;
	private RelativeLayout work_layout;
	private ImageView BtnLogDelete1;
	private ImageView BtnLogNote1;
	private ImageView BtnLogDelete2;
	private ImageView BtnLogNote2;	
	private ImageView BtnCFT;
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
	private SeekBar AngleBar;
	private SeekBar SizeBar;
	private TextView FileName;
	private RelativeLayout edit_top_layout;
	private ImageView BtnUnit;
	private EditText ProjectName;
	private EditText ProjectAddress;
	private EditText ProjectContact;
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
	private RelativeLayout angle_layout;
	private ImageView turn_image;
	private ImageView turn_ok;
	private RelativeLayout unit_layout;
	private RelativeLayout space_layout;
	private RelativeLayout word_layout;
	private RelativeLayout mask;
	//====================================	
	private PointF OldTranslate = new PointF(0,0); //螢幕平移前座標；
	private PointF Translate = new PointF(0,0);//螢幕平移後座標；
	private PointF P0 = new PointF(-9999,-9999);	
	private PointF P1 = new PointF(-9999,-9999);
	private PointF P2 = new PointF(-9999,-9999);  //用兩根手指放大縮小時,手指點１點２的座標
	/**
	 * A gesture is either a one-finger pan or a two-finger zoom. Clearing the one that does not
	 * apply keeps a single touch stream from panning and zooming at once.
	 */
	private boolean OneFinger = false;//移動
	private boolean TwoFinger = false;//縮小放大
	private float FingerDistance = 0; //兩隻手指間距離；
	private float OldRatio = 1;
	private float NowRatio = 1;
	private int NowAngle = 1;//　現在角度
	private float NowSize = 1;	
	private int NowColor = 1; //   現在選的顏色

	/**
	 * Each java.util.Timer starts its own background thread as soon as it is constructed. So every
	 * instance of this activity owns two such threads from field initialisation on. After cancel()
	 * a Timer accepts no further tasks.
	 */
	private Timer clTimer = new Timer(); //計時器：雷射關閉
	/**
	 * A TimerTask can be scheduled only once. Scheduling the same instance again, even after it
	 * was cancelled, throws IllegalStateException, so a fresh task is needed for each new run.
	 */
	private CloseLaserTimer closeLaserTimer = new CloseLaserTimer();	
	private Timer cTimer = new Timer(); //計時器：連續測量間隔 	
	private ContinueTimer continueTimer = new ContinueTimer();	
	private long DoubleClickBackTime = 0;//按下返回鍵時計時；
	private boolean FirstInit = false; //---------------------第一次執行，初始化用。 
	private double SetDline = 0; //　手動校正使用，讓此時的顯示距離與之相等；　＝０時為不執行校正 	
	private int Mode = 0;// 連線後，雷射設定模式
	private int Side = 0;
	private double distance1 = 0;//　距離紀錄
	private double distance2 = 0;//()
	private double distance3 = 0;//()	
	private double distance4 = 0;//()	
	private String time1 = "";//　時間記錄
	private String time2 = "";//()
	private String time3 = "";//()		
	private int Unit = 0; //選單：單位設定
	private boolean Space = false; //選單：空間設定開　ON　OFF	
	private boolean isCalMode = false; //　記錄現在是計算機模式,　關閉雷射時，要關閉計算機	
	private boolean isEditMode = false; //記錄現在是編輯模式。按返回鍵時，會關閉編輯模式。再次按下，離開２Ｄ畫面	
	private boolean isMove = false; //編輯照片，記錄現在是否移動中		
	private int MoveItem = 0; //記錄移動哪種類型

	private int MovePoint = -1; //記錄移動中拉到哪個點 	
	private float	offset = 50; //記錄編輯時可移動間距	
	private int ProjectColor = 0;
	private int ContinueLaserCount = 0;  //連續測量紀錄		
	private boolean isContinue = false; //判斷現在是否是連續測量
	private String LongClickID = ""; //紀錄哪個長按 
	private int HelpPage = 0;

//================================
    // assigned outside the field declarations
    final int UNIT_CFT;
    /**
     * Blank finals, like UNIT_CFT above, must each receive exactly one value on every constructor
     * path or in an instance initializer. The compiler rejects any read of them before that.
     */
    final int UNIT_FT;
    final int UNIT_M;
    final int UNIT_CM;
    final int MEASURE_LINE;
    final int MEASURE_CONTINUE;
    final int MEASURE_SQUARE;
    final int MEASURE_CUBE;
    final int MEASURE_TRIANGLE;
    final int MODE_DEFAULT;
    final int MODE_MEASURE;
    final int MODE_LASER;
    final int MODE_UNIT;
    final int MODE_CAMERA;
    final int MODE_SPACE;
    final int MODE_CAL;

	final int BLE_CONNECTING;
	final int BLE_CONNECTED;
	final int BLE_DISCONNECT;
	final int OPEN_CONTINUOUS_LASER;
	final int CLOSE_CONTINUOUS_LASER;
	final int WAIT_CAMERA;
	final int GET_CAMERA;
	final int WAIT_BLE;

	final int NO_BLE;
	final int OPEN_BLE;
	final int OPEN_PHOTO;
	final int OPEN_LASER;
	final int CLOSE_LASER;
	final int CONTINUE_LASER;
	
	/**
	 * Request codes must stay distinct from one another so that a returned result can be matched
	 * to the request that started it.
	 */
	final int REQUEST_CAMERA;
	final int REQUEST_PHOTO;
	final int REQUEST_COMPASS;
	SensorManager sensorManager;//感應器
	List<Sensor> listsensor;
	DecimalFormat df;
	private BLEControl.OnBLEListener BLEListener;
	private BLEControl.OnDataListener DataListener;
	/**
	 * Null until assigned elsewhere. Both timer tasks dereference it, so it must be set before
	 * either task is scheduled, or run() throws NullPointerException on the timer thread.
	 */
	private Handler handler;

	//========================================
    private class CloseLaserTimer extends TimerTask{
		@Override public void run(){					
   			Message message = new Message();	
			// The handler branches on what. 301 and 302 must keep matching the cases it tests, and
			// must not collide with any other what value sent to the same handler.
			message.what = 301;
            handler.sendMessage(message);     
   	 	}
	}   
    /**
     * Same pattern as CloseLaserTimer, but posts 302. With a repeating schedule, one message
     * arrives per period until the task or its Timer is cancelled.
     */
    private class ContinueTimer extends TimerTask{
		@Override public void run(){					
   			Message message = new Message();	
			message.what = 302;
            handler.sendMessage(message);     
   	 	}
	}          
}
