package com.ixvifen.ipinrulerpro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import com.ixvifen.Graphic;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class M3D extends Activity implements View.OnTouchListener, View.OnClickListener, View.OnLongClickListener {

    /**
     * Runs on the Timer's own thread, so it touches no views and only posts code 6 for the handler
     * to act on.
     */
    private class CloseLaserTimer extends TimerTask {
        public void run(){
            Message message = new Message();
            message.what = 6;
            handler.sendMessage(message);
        }
    }

    /**
     * Same pattern as CloseLaserTimer, but posting code 1.
     */
    private class CloseMode2Timer extends TimerTask {
        public void run(){
            Message message = new Message();
            message.what = 1;
            handler.sendMessage(message);
        }
    }

    // Posts whether the captured image is ready yet
    private class WaitCameraTimer extends TimerTask {
        /**
         * Reads saveimage from the timer thread and posts exactly one message per run: code 7
         * while it is still null, code 8 once it is set.
         */
        public void run(){
            if (saveimage == null) {
                Message message = new Message();
                message.what = 7;
                handler.sendMessage(message);
            }else{
                Message message = new Message();
                message.what = 8;
                handler.sendMessage(message);
            }
        }
    }

    /**
     * Posts code 10 on every run, with no condition.
     */
    private class WaitBLETimer extends TimerTask {
        public void run(){
            Message message = new Message();
            message.what = 10;
            handler.sendMessage(message);
        }
    }

    private ImageView BLELink;
    private ImageView BtnArea;
    private ImageView BtnBack;
    private ImageView BtnCM;
    private ImageView BtnCalib;
    private ImageView BtnFeet;
    private ImageView BtnFlash;
    private ImageView BtnInch;
    private ImageView BtnM;
    private ImageView BtnMode;
    private ImageView BtnSave;
    private ImageView BtnThreeDimension;
    private ImageView BtnUnit;
    private ImageView CameraImage;
    private TextureView CameraView;
    private ImageView GuideClose;
    private ImageView GuideOpen;
    private ImageView Hint;
    private ImageView HintAngle;
    private ImageView HintFinger;
    private ImageView HintMeasure;
    private ImageView HintOK;
    private ImageView Home;
    private double Lx;
    private double Ly;
    private ImageView Measure;
    private ImageView MenuSub;
    private ImageView Mode2Image;
    private RelativeLayout Mode2View;
    private TextView Motion_Text;
    private ImageView PointA;
    private ImageView PointB;
    private ImageView PointC;
    private ImageView PointD;
    private ImageView PreviewBack;
    private ImageView PreviewNext;
    private ImageView ShutImage;
    private ImageView SmallImage;
    private ImageView Target;
    private Sensor aSensor;
    private ImageView camera_back;
    private ImageView camera_left;
    private ImageView camera_mid;
    private RelativeLayout center_block;
    private RelativeLayout check_camera_layout;
    private DrawHorizon drawHorizon;
    private DrawLine drawLine;
    private ImageView exposure;
    private RelativeLayout exposure_layout;
    private GlobalVariable globalVariable;
    private Graphic graphic;
    private ImageView guide_back;
    private ImageView guide_banner;
    private ImageView guide_center_pic;
    private ImageView guide_center_pic_1;
    private ImageView guide_center_pic_2;
    private ImageView guide_center_pic_3;
    private RelativeLayout guide_layout;
    private ImageView guide_next;
    private RelativeLayout left_block;
    private ImageView loading_layout;
    private ScrollView log_layout;
    private TextView log_view;
    private Sensor mSensor;
    private RelativeLayout main_layout;
    private ImageView main_select_1;
    private ImageView main_select_2;
    private ImageView main_select_3;
    private ImageView main_select_4;
    private RelativeLayout mask;
    private ImageView menu_back;
    private RelativeLayout menu_layout;
    private ImageView menu_select_1;
    private ImageView menu_select_2;
    private ImageView menu_select_3;
    private ImageView menu_select_back;
    private ImageView menu_select_next;
    private ImageView menu_setting;
    private RelativeLayout mode_layout;
    private Bitmap oldimage;
    private int original_x1;
    private int original_x2;
    private int original_x3;
    private int original_x4;
    private int original_y1;
    private int original_y2;
    private int original_y3;
    private int original_y4;
    private short[] pB;
    private short[] pCb;
    private short[] pCr;
    private short[] pG;
    private short[] pR;
    private short[] pY;
    private ImageView paper_a4;
    private ImageView paper_back;
    private ImageView paper_custom;
    private RelativeLayout paper_layout;
    private ImageView paper_letter;
    private RelativeLayout right_block;
    private Ringtone ringtone;
    private Bitmap saveimage;
    private SensorManager sensorManager;
    private ImageView setting_back;
    private ImageView setting_faq;
    private RelativeLayout setting_layout;
    private ImageView setting_pdf;
    private ImageView setting_report;
    private ImageView setting_skip_guide;
    private ImageView setting_time_stamp;
    private TextView setting_version;
    private ImageView setting_web;
    private double th1x;
    private double th1xc;
    private double th1y;
    private double th1yc;
    private double th2x;
    private double th2xc;
    private double th2y;
    private double th2yc;
    private RelativeLayout unit_layout;
    private VideoView video;
    private Intent intent = new Intent();
    private int OldLeft = 0;
    private int OldTop = 0;
    private long DoubleClickTime = 0L;
    /**
     * The defaults keep a 4:3 shape: 4032 / 3024 = 1.333.
     */
    private int WidthPixel = 4032;
    private int HeightPixel = 3024;
    private double ViewScale = 1.0;
    /**
     * Each Old field below starts equal to its current one (2 and 2, 0.0 and 0.0). A comparison
     * between them therefore finds no change until one of them is written.
     */
    private int DirectionType = 2;
    private int OldDirectionType = 2;

    private int Mode = 2;

    private int OldMode = 2;
    private double Mode2Ratio = 1.0;
    private double pitch = 0.0;
    private double Oldpitch = 0.0;
    private double Xd = 0.0;
    private double roll = 0.0;
    private double Oldroll = 0.0;
    private double Yd = 0.0;
    private int angle = 999;
    private boolean iPinType = false;
    private boolean isCamera = true;
    private boolean inCamera = false;
    private boolean isPhoto = false;
    private boolean isDrag = false;
    private int SaveLaserX = 0;
    private int SaveLaserY = 0;
    private double SetDline = 0.0;
    private double OldDline = 0.0;
    private double SetDfix = 0.0;
    private int ChangePoint = 1;
    private boolean longclick = false;
    private boolean isFlash = false;
    private boolean isExposure = false;
    private int NewExposureX = 0;
    private int NewExposureY = 0;
    private int PointCount = 0;
    /**
     * A TimerTask instance can be scheduled only once. Scheduling it again throws
     * IllegalStateException, so each run after the first needs a new instance. The same holds for
     * the other task fields below.
     */
    private CloseMode2Timer closeMode2Timer = new CloseMode2Timer();
    /**
     * Each Timer keeps a background thread alive until cancel() is called, and a cancelled Timer
     * rejects any further schedule call.
     */
    private Timer closetimer = new Timer();
    private int PhotoDataCount = 0;
    private boolean FirstInit = false;
    private int GuideVideoNum = 1;
    private int SavePhotoNum = 0;
    private int MenuNum = 0;
    private int MenuPage = 0;
    private boolean fixdata = false;
    private boolean editmode = false;
    private int SetDevice = 0;
    private double Luy = 2.5;
    /**
     * The default ratio is 29.7 / 21.0 ≈ 1.414.
     */
    private double setWidth = 29.7;
    private double setHeight = 21.0;
    private double difference = 2.0;
    private Timer clTimer = new Timer();
    private CloseLaserTimer closeLaserTimer = new CloseLaserTimer();
    private long DoubleClickBackTime = 0L;
    private Uri PhotoUri = null;
    private Timer wcTimer = new Timer();
    private WaitCameraTimer waitCameraTimer = new WaitCameraTimer();
    private Timer wbleTimer = new Timer();
    private WaitBLETimer waitBLETimer = new WaitBLETimer();

    private int three_dimension;
    private int unit = 1;
    private int area;
    private int FirstUse;
    private String IDFV;
    private int FontColorType;

    /**
     * These types match how camera2 reports exposure compensation: an index range plus the EV step
     * per index. For example, index 2 with a 1/3 step gives +2/3 EV.
     */
    private Range<Integer> CompenstationRange;
    private Rational CompenstationStep;
    /**
     * Edits to the builder take effect only when a new request is built from it and submitted to
     * the session.
     */
    private CaptureRequest.Builder mCaptureRequestBuilder;

    private boolean BLEFail = false;

    /**
     * Blank finals: each must be assigned exactly once in every constructor, or the class does not
     * compile.
     */
    final  int CLOSE_MODE2_TIMER;
    final int BLE_CONNECTED;
    final int CALIB_BLE_CONNECTED;
    final int BLE_DISCONNECT;

    final int OPEN_LASER;
    final int CLOSE_LASER;

    final int WAIT_CAMERA;
    final int GET_CAMERA;

    final int WAIT_BLE;
    final int NO_BLE;
    final int OPEN_BLE;

    final int OPEN_PHOTO;

    final int GUIDE_HARDWARE;
    final int GUIDE_BLE;
    final int GUIDE_CALIBRATION;
    final int GUIDE_CAMERA;
    final int GUIDE_MEASURE;
    final int SAVEPHOTO_SAVE;
    final int SAVEPHOTO_AUTOSAVE;
    final int SAVEPHOTO_CALIB;
    final int SAVEPHOTO_REPORT;
    final int SAVE_BACK;
    final int SAVE_MENU;
    final int SAVE_CAMERA;
    final int SAVE_CALIBRATION;

    private int GuideType;

    private int AutoSaveType;
    private int TimeStampType;
    private int SkipGuideType;
    private int AutoCaptureCount;
    /**
     * DecimalFormat is not thread-safe, so use it from one thread only.
     */
    DecimalFormat df;

    private SensorEventListener sensorListener;
    private View.OnTouchListener ExposureDraw;
    private View.OnTouchListener PointTouch;
    private View.OnTouchListener Mode2Touch;
    private BLEControl.OnBLEListener BLEListener;
    private BLEControl.OnDataListener DataListener;

    TextureView.SurfaceTextureListener textureListener;

    private CameraDevice mCameraDevice;

    private CameraDevice.StateCallback mStateCallback;

    private CameraCaptureSession mCameraCaptureSession;
    private CaptureRequest mCaptureRequest;
    private Size mPreviewSize;
    private String mCameraId;

    private Size mCaptureSize;
    private ImageReader mImageReader;
    private Handler mCameraHandler;

    private CameraManager mCameraManager;

    /**
     * Must be set before any timer task runs, since every task's run method dereferences it.
     */
    private Handler handler;
}
