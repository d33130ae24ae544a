/*
 * Runs one measuring screen from menu to result: a camera2 preview on a TextureView, pitch and
 * roll from the accelerometer and magnetometer, and a Bluetooth device (globalVariable.BLE) that
 * lights a laser and returns a distance. A capture starts when CheckAngle or the calibration
 * auto-capture accepts the angle; the JPEG reaches saveimage on the camera thread, Timer tasks
 * poll for it and post codes to the main-thread handler, and GET_CAMERA leads to PreviewPhoto or
 * an auto-save. GetRedPoint then sizes the views, finds the laser spot and, in mode 2, the paper
 * corners with Graphic, and the user confirms Target and drags points A-D; SetViewLayout records
 * every move into drawLine, which returns lengths, areas and calibration values. SavePhoto writes
 * the measurement as a column of black and white pixels at x 0, and OpenPhoto decodes that column
 * to restore a measurement. Screens are layouts switched by visibility, and most clicks go through
 * onClick.
 */
package com.ixvifen.ipinrulerpro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.ixvifen.Graphic;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One screen holding the camera measuring view plus guide, menu, settings, paper and check-camera
 * layouts. All are looked up in initView and switched by visibility, and this activity is the
 * click, long-click and touch listener for most of them.
 *
 * 量測畫面，承載各個檢視元件
 *
 * Activity that steps through menu, guide, camera and preview screens, and places four points A-D
 * on a captured photo. It also listens for touch, click and long click.
 */
public class M3D extends Activity implements View.OnTouchListener, View.OnClickListener, View.OnLongClickListener {

    private ImageView BLELink;
    private ImageView BtnArea;
    private ImageView BtnBack;
    private ImageView BtnCM;
    private ImageView BtnCalib;
    private ImageView BtnFeet;
    private ImageView BtnFlash;
    private ImageView BtnInch;
    private ImageView BtnM;
	// 模式、單位選單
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
	// 校正數值
    private double Lx;
    private double Ly;
    private ImageView Measure;
    private ImageView MenuSub;
    private ImageView Mode2Image;
    private RelativeLayout Mode2View;
    private TextView Motion_Text;
    // Mode2 Measure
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
    // Check Camera
	// 畫面
    private RelativeLayout check_camera_layout;
    /**
     * Receives every filtered pitch and roll from sensorListener. It is also the touch and
     * long-press surface that meters exposure and opens and drags the exposure slider.
     */
    private DrawHorizon drawHorizon;
    /**
     * Holds the measurement model. Point positions in view and image pixels, the laser spot,
     * angles, distance and calibration values are pushed into it, and lengths, areas and
     * calibration results are read back through its getters.
     */
    private DrawLine drawLine;
    private ImageView exposure;
    // Exposure
    private RelativeLayout exposure_layout;
    private GlobalVariable globalVariable;
    /**
     * Created in initData. Its memory manager hands out the channel buffers below, and
     * GetRedPoint, GetFingerPoint, GetSquarePoint and PointSort feed it pixel data or coordinates
     * and then read the results from the arrays they passed in.
     */
    private Graphic graphic;
    private ImageView guide_back;
    private ImageView guide_banner;
    private ImageView guide_center_pic;
    private ImageView guide_center_pic_1;
    private ImageView guide_center_pic_2;
    private ImageView guide_center_pic_3;
    // Guide
	// 導覽部分
    private RelativeLayout guide_layout;
    private ImageView guide_next;
    private RelativeLayout left_block;
    private ImageView loading_layout;
    private ScrollView log_layout;
    private TextView log_view;
    private Sensor mSensor;
    // Main Layout
    private RelativeLayout main_layout;
    private ImageView main_select_1;
    private ImageView main_select_2;
    private ImageView main_select_3;
    private ImageView main_select_4;
    private RelativeLayout mask;
    private ImageView menu_back;
    // Menu
	// 菜單
    private RelativeLayout menu_layout;
    private ImageView menu_select_1;
    private ImageView menu_select_2;
    private ImageView menu_select_3;
    private ImageView menu_select_back;
    private ImageView menu_select_next;
	// 設定畫面
    private ImageView menu_setting;
    private RelativeLayout mode_layout;
    /**
     * Copy of the last previewed capture. SmallImage reopens it, and OpenPhoto puts it back into
     * saveimage when a loaded file is not a recognised annotated photo.
     */
    private Bitmap oldimage;
	// Image coordinates of the four measuring points
	//外接點的初始X and Y
    private int original_x1;
    private int original_x2;
    private int original_x3;
    private int original_x4;
    private int original_y1;
    private int original_y2;
    private int original_y3;
    private int original_y4;
    /**
     * Channel buffers allocated from graphic in initData. Each detection step writes one entry per
     * pixel of the bitmap it analyses, so every buffer must hold at least the pixel count of the
     * largest one, the GetRedPoint copy scaled to fit 800 x 600.
     */
    private short[] pB;
    private short[] pCb;
    private short[] pCr;
    private short[] pG;
    private short[] pR;
    private short[] pY;
    private ImageView paper_a4;
    private ImageView paper_back;
    private ImageView paper_custom;
    // Paper
    private RelativeLayout paper_layout;
    private ImageView paper_letter;
    private RelativeLayout right_block;
    /**
     * Loaded in initData and restarted by shootSound at every capture, so no capture may run
     * before initData has run.
     */
    private Ringtone ringtone;
	// 儲存圖片
    private Bitmap saveimage;
    private SensorManager sensorManager;
    private ImageView setting_back;
    private ImageView setting_faq;
    // Setting
    private RelativeLayout setting_layout;
    private ImageView setting_pdf;
    private ImageView setting_report;
    private ImageView setting_skip_guide;
    private ImageView setting_time_stamp;
    private TextView setting_version;
    private ImageView setting_web;
    /**
     * Angle values taken from drawLine in SavePhoto and after calibration, persisted by SaveData.
     * The photo's bit column stores each one times 1000 in a 20-bit field, so only three decimals
     * survive: 12.3456 is stored as 12345 and reads back as 12.345.
     */
    private double th1x;
    private double th1xc;
    private double th1y;
    private double th1yc;
    private double th2x;
    private double th2xc;
    private double th2y;
    private double th2yc;
    private RelativeLayout unit_layout;
    // Video
    private VideoView video;
	// 其他
    private Intent intent = new Intent();
    private int OldLeft = 0;
    private int OldTop = 0;
    /**
     * Time of the previous magnifier release. Mode2Touch treats a release within 300 ms of it as a
     * double tap.
     */
    private long DoubleClickTime = 0L;
    /**
     * The defaults keep a 4:3 shape: 4032 / 3024 = 1.333.
     *
     * Defaults are a 4032x3024 capture and also bound the magnifier coordinates.
     *
     * Full frame size, ratio 4:3. It sets ViewScale, matches the preview scale factors and is
     * passed to drawLine in initData.
	 *
	 * P1x and P1y are logged as WidthPixel / 2 and HeightPixel / 2 in integer division; with these
	 * defaults that gives 2016 and 1512.
	 *
	 * Defaults only; CheckPixel replaces them with the capture's real size.
	 */
    private int WidthPixel = 4032;
    private int HeightPixel = 3024;
    /**
     * View pixels per image pixel: image coordinates times ViewScale give view coordinates, so
     * with 0.25 image x 2000 sits at view x 500. initData seeds it from CameraView's height, and
     * CheckPixel replaces it once a capture's real size is known.
     */
    private double ViewScale = 1.0;
    /**
     * 1 for the 3D directions and 2 for the wall direction; SetCameraAngle picks 2 only for menu
     * items 1 and 2. CheckAngle, GuideHint, GetRedPoint and the saved photo all branch on it.
     */
    private int DirectionType = 2;
    private int OldDirectionType = 2;

    /**
     * 1 is the three-axis layout and 2 the quadrangle, as the start logs name them. SetCameraAngle
     * chooses 1 for menu items 3, 4, 5, 7 and 8. It decides the point order in setPointDrag, the
     * sorting in PointSort and which results are logged.
     */
    private int Mode = 2;

    /**
     * The Old fields snapshot the values of the last previewed capture; ReloadData copies them
     * back when SmallImage reopens that capture.
     */
    private int OldMode = 2;
    /**
     * Scale of the magnifier's copy of the image. CheckPixel sets it to three times the centre
     * block's width over the image width, capped at 1.
     */
    private double Mode2Ratio = 1.0;
    /**
     * Degrees from the orientation sensors. They are updated only while isCamera is true, and only
     * when the new value differs by at least 0.5.
     */
    private double pitch = 0.0;
    private double Oldpitch = 0.0;
    /**
     * Xd and Yd are the pitch and roll frozen at capture time and given to drawLine. OpenCase1 and
     * OpenCase2 restore Yd from a photo and set Xd to 0.
     */
    private double Xd = 0.0;
    private double roll = 0.0;
    private double Oldroll = 0.0;
    private double Yd = 0.0;
	/**
	 * 999 matches no case in CheckAngle.
	 *
	 * 999 matches none of the values SetCameraAngle assigns (0, 1, 2), so GuideHint's floor and
	 * ceiling checks both fail until a menu item is chosen.
	 */
    private int angle = 999;
    /**
     * False until the first Measure press turns the laser on. While it is true the next Measure
     * press runs CheckAngle instead. CLOSE_LASER resets it.
     */
    private boolean iPinType = false;
    /**
     * True while the live preview is in use. captureStillPicture clears it, which stops
     * sensorListener from updating angles or counting auto-capture samples.
     */
    private boolean isCamera = true;
    /**
     * Set by CheckAngle when it starts a capture and cleared by CameraStart, so repeated Measure
     * presses take at most one still per camera session.
     */
    private boolean inCamera = false;
	//OpenPhoto
    private boolean isPhoto = false;
    /**
     * True while the points are placed one by one; PreviewNext then finishes the measurement once
     * PointCount reaches 5.
     */
    private boolean isDrag = false;
    /**
     * Image-pixel position of the laser spot (Target's centre). It is written by SetViewLayout and
     * ChangeTarget and encoded into saved photos.
     */
    private int SaveLaserX = 0;
    private int SaveLaserY = 0;
    /**
     * Distance from the Bluetooth device plus globalVariable.SetDfix. captureStillPicture sets it
     * to 0, and DataListener accepts only the first nonzero reading after that.
     */
    private double SetDline = 0.0;
    private double OldDline = 0.0;
    private double SetDfix = 0.0;
    /**
     * Which view a drag moves: 1 to 4 for PointA to PointD, 999 for Target. PointSort updates it
     * when sorting moves the dragged point to another slot.
     */
    private int ChangePoint = 1;
    /**
     * Set by onLongClick so the rest of the same gesture is not taken as a drag by ExposureDraw or
     * PointTouch; they clear it on ACTION_UP.
     */
    private boolean longclick = false;
    private boolean isFlash = false;
    /**
     * True while the exposure slider is open; only then does ExposureDraw drag the knob.
     */
    private boolean isExposure = false;
    /**
     * Raw screen position of the latest touch on drawHorizon while the slider is closed;
     * onLongClick opens the slider there.
     */
    private int NewExposureX = 0;
    private int NewExposureY = 0;
    /**
     * Progress of point placement: 1 before any point is confirmed, 5 once all four have been
     * touched in order. setPointDrag advances it, and PreviewNext finishes only at 5 or more.
     */
    private int PointCount = 0;
    private CloseMode2Timer closeMode2Timer = new CloseMode2Timer();
    private Timer closetimer = new Timer();
    /**
     * Read position in the decoded pixel column. Each BinStr2Dec call starts here and advances it
     * by the field width; OpenCase1 and OpenCase2 reset it to 0.
     */
    private int PhotoDataCount = 0;
    /**
     * Set by initData, so onWindowFocusChanged runs initData only on the first focus change, when
     * the layout has real sizes.
     */
    private boolean FirstInit = false;
    /**
     * One of the GUIDE_ codes. It selects the page GuideMode shows or skips, what guide_back does
     * and which video PlayGuideVideo plays.
     */
    private int GuideVideoNum = 1;
    /**
     * One of the SAVE_ codes, set before SaveAlert so both dialog buttons know which action
     * follows.
     */
    private int SavePhotoNum = 0;
    /**
     * Selected scenario 1 to 9, from MenuPage * 3 plus the item position. It is 0 until one is
     * chosen, and then Measure and PreviewBack go back to the menu instead; CalibrationMode sets
     * 1.
     */
    private int MenuNum = 0;
    /**
     * Menu page 0 to 2. The next and back arrows wrap it, and it is persisted.
     */
    private int MenuPage = 0;
	// 校正
    private boolean fixdata = false;
    /**
     * True while the laser spot (Target) is being placed. PointTouch then drags only Target, and
     * sensorListener keeps the magnifier on it.
     */
    private boolean editmode = false;
    /**
     * Device code from getDevice, 0 for a model not in its table. OpenCase2 can replace it with
     * the code stored in a photo.
     */
    private int SetDevice = 0;
    private double Luy = 2.5;
    /**
     * The default ratio is 29.7 / 21.0 ≈ 1.414.
     */
	// 紙張
    private double setWidth = 29.7;
    private double setHeight = 21.0;
    /**
     * Angle tolerance in degrees used by CheckAngle, GuideHint and auto-capture. With 2.0 a wall
     * shot needs roll between 88 and 92 and pitch between -2 and 2.
     */
    private double difference = 2.0;
	// 計時器
    private Timer clTimer = new Timer();
    private CloseLaserTimer closeLaserTimer = new CloseLaserTimer();
    private long DoubleClickBackTime = 0L;
    /**
     * URI of the image picked in the OPEN_PHOTO result.
     */
    private Uri PhotoUri = null;
    private Timer wcTimer = new Timer();
    private WaitCameraTimer waitCameraTimer = new WaitCameraTimer();
    private Timer wbleTimer = new Timer();
    private WaitBLETimer waitBLETimer = new WaitBLETimer();

    private int unit = 1;

    /**
     * Exposure compensation range and step read in openCamera; setExposure maps the slider onto
     * this range.
     */
    private Range<Integer> CompenstationRange;
    private Rational CompenstationStep;
    /**
     * Builder of the repeating preview request, created in startPreview. autoExpsure, setExposure
     * and OpenFlash each change it and rebuild mCaptureRequest, so a change keeps the settings the
     * others made.
     */
    private CaptureRequest.Builder mCaptureRequestBuilder;

    /**
     * Set by NO_BLE when no distance arrived within 3 s. DataListener then ignores late readings,
     * and the shutter animation does not start waiting for the image.
     */
    private boolean BLEFail = false;

    private CameraDevice mCameraDevice;

    private CameraCaptureSession mCameraCaptureSession;
    private CaptureRequest mCaptureRequest;
    private Size mPreviewSize;
    private String mCameraId;

    private Size mCaptureSize;
    private ImageReader mImageReader;
    /**
     * Looper of the background thread made in setupCamera. Camera state callbacks, session
     * requests and the ImageReader listener run on it.
     */
    private Handler mCameraHandler;

    private CameraManager mCameraManager;

    /**
     * Only stored and read back through SaveData and ReadData in this class.
     */
    private String IDFV="";
    // Handler message codes and request codes
    final int CLOSE_MODE2_TIMER = 1, BLE_CONNECTED = 2, CALIB_BLE_CONNECTED = 3, BLE_DISCONNECT = 4, OPEN_LASER = 5, CLOSE_LASER = 6, WAIT_CAMERA = 7, GET_CAMERA = 8, WAIT_BLE = 9, NO_BLE = 10, OPEN_BLE=100, OPEN_PHOTO=200,
            GUIDE_HARDWARE = 1001, GUIDE_BLE = 1002, GUIDE_CALIBRATION = 1003, GUIDE_CAMERA = 1004, GUIDE_MEASURE = 1005,
            SAVEPHOTO_SAVE = 2001, SAVEPHOTO_AUTOSAVE = 2002, SAVEPHOTO_CALIB = 2003,SAVEPHOTO_REPORT = 2004,
            SAVE_BACK = 3001, SAVE_MENU = 3002, SAVE_CAMERA = 3003, SAVE_CALIBRATION = 3004;
    /**
     * FirstUse stays 0 until MenuMode runs once; GuideType 1 shows the measuring hints;
     * AutoSaveType 1 makes GET_CAMERA save and restart without a preview; TimeStampType and
     * SkipGuideType are 0/1 switches; AutoCaptureCount counts level sensor samples during
     * calibration.
     */
    private int three_dimension = R.drawable.btn_three_dimension, area = R.drawable.btn_area, FirstUse=0, FontColorType=0, GuideType=1, AutoSaveType = 0, TimeStampType=0, SkipGuideType = 0, AutoCaptureCount = 0;
    /**
     * DecimalFormat is not thread-safe, so use it from one thread only.
     *
     * Up to two decimals with no trailing zeros: 12.3456 gives "12.35", 12.0 gives "12".
     */
	// 畫面文字格式
    DecimalFormat df = new DecimalFormat("#.##");
    /**
     * Runs on the Timer's own thread, so it touches no views and only posts code 6 for the handler
     * to act on.
	 *
	 * TimerTask.run executes on the Timer's own thread, so it only posts message 6 to handler and
	 * touches no views.
     *
     * Timer tasks run on the Timer's thread, so each one only posts a message code and leaves the
     * work to handler.
     */
    private class CloseLaserTimer extends TimerTask {
        @Override
        public void run() {
            Message message = new Message();
            message.what = CLOSE_LASER;
            handler.sendMessage(message);
        }
    }

    // Posts whether the captured image is ready yet
    private class WaitCameraTimer extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer thread. WAIT_CAMERA makes handler schedule another check in 300
            // ms, so polling goes on until the ImageReader listener has set saveimage; GET_CAMERA
            // then moves on to the preview or auto-save.
            if (saveimage == null) {
                Message message = new Message();
                message.what = WAIT_CAMERA;
                handler.sendMessage(message);
            } else {
                Message message = new Message();
                message.what = GET_CAMERA;
                handler.sendMessage(message);
            }
        }
    }

    /**
     * Scheduled 3000 ms after WAIT_BLE. DataListener cancels it when a distance arrives first;
     * otherwise NO_BLE reports that the device did not answer.
     */
    private class WaitBLETimer extends TimerTask {
        @Override
        public void run() {
            Message message = new Message();
            message.what = NO_BLE;
            handler.sendMessage(message);
        }
    }

    /**
     * One listener serves both sensors. Each event replaces only its own sensor's last reading,
     * then pitch and roll are recomputed from the latest pair of readings.
     */
    private SensorEventListener sensorListener = new SensorEventListener() {
        float[] aValues = new float[3];
        float[] mValues = new float[3];

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (isCamera) {
                float[] values = new float[3];
                float[] R = new float[9];
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    // The values are copied because the framework may reuse the event's array for
                    // later events.
                    aValues = event.values.clone();
                } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                    mValues = event.values.clone();
                }
                SensorManager.getRotationMatrix(R, null, aValues, mValues);
                SensorManager.getOrientation(R, values);
                // getOrientation gives radians, with values[1] as pitch and values[2] as roll;
                // both are turned into degrees, and roll changes sign.
                double thgp = values[1] * 180 / Math.PI;
                double thgr = -(values[2] * 180 / Math.PI);
                // A 0.5 degree dead band: with pitch at 10.0, a reading of 10.3 is ignored and
                // 10.6 is taken. Small sensor jitter therefore does not flicker the horizon or the
                // hints.
                if (Math.abs(pitch - thgp) >= 0.5) {
                    pitch = thgp;
                }
                if (Math.abs(roll - thgr) >= 0.5) {
                    roll = thgr;
                }
                // Debug text with both angles and the model; it is visible only after a long press
                // on the FAQ button.
                Motion_Text.setText("thgp:" + df.format(pitch) + " thgr:" + df.format(roll) + " MODEL:" + Build.MODEL);
                drawHorizon.setAngle(pitch, roll);
                // Calibration auto-capture, only with the camera screen on top and the device
                // connected. Each sample with both angles inside difference adds one and any other
                // sample resets the count. At counts 20 and 30 the laser-on command O is sent
                // again, and the 41st level sample in a row triggers captureStillPicture and
                // restarts the count.
                if (fixdata) {
                    if (isCamera && main_layout.getVisibility()!=View.VISIBLE && paper_layout.getVisibility()!=View.VISIBLE && guide_layout.getVisibility()!=View.VISIBLE && globalVariable.BLE.isConnect()) {
                        if (Math.abs(roll)<difference && Math.abs(pitch)<difference) {
                            AutoCaptureCount ++;
                            if (AutoCaptureCount == 20 || AutoCaptureCount == 30) {
                                globalVariable.BLE.sendData("O");
                            }
                            if (AutoCaptureCount > 40) {
                                AutoCaptureCount = 0;
                                captureStillPicture();
                            }
                        } else {
                            AutoCaptureCount = 0;
                        }
                    }
                }
                GuideHint();
            } else {
                // Once a still is shown, sensor events only keep the magnifier on Target while the
                // spot is being placed.
                if (editmode) {
                    ChangeMode2(Target, SaveLaserX, SaveLaserY);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

    };

    // Listeners
    private View.OnTouchListener ExposureDraw = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Every release meters exposure at the touch point, whether or not the slider is open.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                int x = (int) event.getX(), y = (int) event.getY();
                globalVariable.ShowLog("center_block:" + x + "," + y);
                autoExpsure(x, y);
            }
            // With the slider closed, only the finger position is remembered, so a long press can
            // open the slider there. Returning false leaves long-press detection running.
            if (!isExposure) {
                NewExposureX = (int) event.getRawX();
                NewExposureY = (int) event.getRawY();
                return false;
            }
            // Scales finger travel so that a drag over the whole preview height moves the knob 30%
            // of its track. For a 300 px track and a 1000 px preview C is 0.09, so a 100 px drag
            // moves the knob 9 px.
            final double C = (((exposure_layout.getHeight() - exposure.getHeight()) * 0.3) / CameraView.getHeight());
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    SetCloseMode2Timer(false);
                    // Keeps the knob's top minus the scaled finger position, so later moves shift
                    // the knob relative to where it started.
                    OldTop = exposure.getTop() - (int) (event.getY() * C);
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    // The long press that opened the slider does not move the knob.
                    if (longclick) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            SetCloseMode2Timer(true);
                            longclick = false;
                        }
                        return false;
                    }
                    int newtop = OldTop + (int) (event.getY() * C);
                    // Clamps the knob to its track, from 0 to the layout height minus the knob
                    // height.
                    if (newtop < 0) {
                        newtop = 0;
                    }
                    if (newtop > (exposure_layout.getHeight() - exposure.getHeight())) {
                        newtop = (exposure_layout.getHeight() - exposure.getHeight());
                    }
                    SetViewLayout(exposure, exposure.getLeft(), newtop, false, false, true);
                    setExposure(newtop);
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        SetCloseMode2Timer(true);
                    }

                    break;
            }
            return false;
        }
    };

    /**
     * Shared by Target and the four points. In edit mode only Target can be dragged, outside it
     * only the points; the view follows the raw finger position, clamped to the image.
     */
    private View.OnTouchListener PointTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (editmode && !v.equals(Target)) {
                return false;
            }
            if (!editmode && v.equals(Target)) {
                return false;
            }
            int newleft = 0, newtop = 0;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Mode2View.setVisibility(View.VISIBLE);
                    // Stores the view's position minus the raw touch, so adding a later raw
                    // position gives the new position without a jump.
                    OldLeft = v.getLeft() - (int) event.getRawX();
                    OldTop = v.getTop() - (int) event.getRawY();
                    switch (v.getId()) {
                        case R.id.PointA:
                            ChangePoint = 1;
                            break;
                        case R.id.PointB:
                            ChangePoint = 2;
                            break;
                        case R.id.PointC:
                            ChangePoint = 3;
                            break;
                        case R.id.PointD:
                            ChangePoint = 4;
                            break;
                    }
                    // Outside edit mode the first touch on a point also advances the placement
                    // order and keeps the magnifier from closing by itself.
                    if (!editmode) {
                        setPointDrag();
                        SetCloseMode2Timer(false);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    // The long press that entered edit mode: the drag only refreshes the magnifier
                    // around the current laser spot.
                    if (longclick) {
                        ChangeMode2(Target, SaveLaserX, SaveLaserY);
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            longclick = false;
                        }
                        return false;
                    }
                    newleft = (int) (OldLeft + event.getRawX());
                    newtop = (int) (OldTop + event.getRawY());
                    // Keeps the view's centre inside CameraImage: for a 60 px view on a 1000 px
                    // wide image, left stays between -30 and 970.
                    if (newleft <= -v.getWidth() / 2) {
                        newleft = -v.getWidth() / 2;
                    }
                    if (newleft >= (CameraImage.getWidth() - (v.getWidth() / 2))) {
                        newleft = CameraImage.getWidth() - (v.getWidth() / 2);
                    }
                    if (newtop <= -v.getHeight() / 2) {
                        newtop = -v.getHeight() / 2;
                    }
                    if (newtop >= (CameraImage.getHeight() - (v.getHeight() / 2))) {
                        newtop = CameraImage.getHeight() - (v.getHeight() / 2);
                    }

                    // With Offset false the position is in view pixels, and SetViewLayout derives
                    // the image coordinates it records.
                    SetViewLayout(v, newleft, newtop, false, false, true);
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (!editmode) {
                            SetCloseMode2Timer(true);
                        }
                    }
                    break;
            }

            // On release a dragged point is re-sorted, while a dragged Target is refined by
            // GetFingerPoint at its centre in image pixels, for example (60 / 2 + 470) / 0.25 =
            // 2000.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (ChangePoint != 999) {
                    PointSort();
                } else {
                    GetFingerPoint((int) ((v.getWidth() / 2 + newleft) / ViewScale), (int) ((v.getHeight() / 2 + newtop) / ViewScale));
                }
                switch (ChangePoint) {
                    case 1:
                        ShowLog("PointA: " + (int) (newleft / ViewScale) + " , " + (int) (newtop / ViewScale));
                        break;
                    case 2:
                        ShowLog("PointB: " + (int) (newleft / ViewScale) + " , " + (int) (newtop / ViewScale));
                        break;
                    case 3:
                        ShowLog("PointD: " + (int) (newleft / ViewScale) + " , " + (int) (newtop / ViewScale));
                        break;
                    case 4:
                        ShowLog("PointC: " + (int) (newleft / ViewScale) + " , " + (int) (newtop / ViewScale));
                        break;
                    case 999:
                        ShowLog("Target: " + (int) (newleft / ViewScale) + " , " + (int) (newtop / ViewScale));
                        break;
                }
                // Logs the current line results after every release; ShowLineData prints nothing
                // in edit mode.
                ShowLineData();
            }
            return true;
        }
    };

    /**
     * Drag inside the magnifier. The finger moves the image under a fixed centre, so the active
     * point moves in image pixels opposite to the finger, at 0.2 image pixels per screen pixel, or
     * ViewScale if that is smaller.
     */
    private View.OnTouchListener Mode2Touch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            double mView = 0.2;
            if (mView > ViewScale){
                mView = ViewScale;
            }
            int newleft = 0, newtop = 0;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (!editmode) {
                        SetCloseMode2Timer(false);
                    }
                    // OldLeft and OldTop hold the image position currently at the magnifier centre
                    // plus the scaled raw touch. Subtracting the scaled raw position later gives
                    // the new image position; with gain 0.2, a 50 px drag to the right moves the
                    // point 10 image pixels left.
                    OldLeft = (int) (-Mode2Image.getLeft() / Mode2Ratio) + (int) (Mode2View.getWidth() / 2 / Mode2Ratio) + (int) (event.getRawX() * mView);
                    OldTop = (int) (-Mode2Image.getTop() / Mode2Ratio) + (int) (Mode2View.getHeight() / 2 / Mode2Ratio) + (int) (event.getRawY() * mView);

                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    newleft = OldLeft - (int) (event.getRawX() * mView);
                    newtop = OldTop - (int) (event.getRawY() * mView);
                    // Clamps the point to the image, 0 to WidthPixel and 0 to HeightPixel.
                    if (newleft <= 0) {
                        newleft = 0;
                    }
                    if (newleft >= WidthPixel) {
                        newleft = WidthPixel;
                    }
                    if (newtop <= 0) {
                        newtop = 0;
                    }
                    if (newtop >= HeightPixel) {
                        newtop = HeightPixel;
                    }
                    // Offset true and centred: the values are image coordinates of the point's
                    // centre.
                    switch (ChangePoint) {
                        case 1:
                            SetViewLayout(PointA, newleft, newtop, true, true, true);
                            break;
                        case 2:
                            SetViewLayout(PointB, newleft, newtop, true, true, true);
                            break;
                        case 3:
                            SetViewLayout(PointC, newleft, newtop, true, true, true);
                            break;
                        case 4:
                            SetViewLayout(PointD, newleft, newtop, true, true, true);
                            break;
                        case 999:
                            SetViewLayout(Target, newleft, newtop, true, true, true);
                            break;
                    }
                    break;
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (!editmode) {
                    SetCloseMode2Timer(true);
                }
                // A second release within 300 ms closes the magnifier. Any other release is timed
                // for that check, then the points are sorted and the results logged.
                if (DoubleClickTime > 0 && System.currentTimeMillis() - DoubleClickTime < 300) {
                    Mode2View.setVisibility(View.INVISIBLE);
                } else {
                    DoubleClickTime = System.currentTimeMillis();
                    if (ChangePoint != 999) {
                        PointSort();
                    }
                    switch (ChangePoint) {
                        case 1:
                            ShowLog("PointA: " + newleft + " , " + newtop);
                            break;
                        case 2:
                            ShowLog("PointB: " + newleft + " , " + newtop);
                            break;
                        case 3:
                            ShowLog("PointD: " + newleft + " , " + newtop);
                            break;
                        case 4:
                            ShowLog("PointC: " + newleft + " , " + newtop);
                            break;
                        case 999:
                            ShowLog("Target: " + newleft + " , " + newtop);
                            break;
                    }
                    ShowLineData();
                }
            }
            return false;
        }
    };

    /**
     * Status from the Bluetooth control object. A connect while the Bluetooth guide page is
     * showing posts CALIB_BLE_CONNECTED, which opens the main menu; any other connect or
     * disconnect only recolours BLELink through handler.
     */
    private BLEControl.OnBLEListener BLEListener = new BLEControl.OnBLEListener() {
        @Override
        public void OnStart() {
            BLELink.setBackgroundResource(R.drawable.bt_white);
        }

        @Override
        public void OnConnect() {
            if (guide_layout.getVisibility()==View.VISIBLE && GuideVideoNum==GUIDE_BLE) {
                Message message = new Message();
                message.what = CALIB_BLE_CONNECTED;
                handler.sendMessage(message);
            } else {
                Message message = new Message();
                message.what = BLE_CONNECTED;
                handler.sendMessage(message);
            }

        }

        @Override
        public void OnDisconnect() {
            Message message = new Message();
            message.what = BLE_DISCONNECT;
            handler.sendMessage(message);
        }
    };

    private BLEControl.OnDataListener DataListener = new BLEControl.OnDataListener() {
        @Override
        public void GetData(String data) {
            double dline = Double.parseDouble(data);
            // Takes only the first nonzero reading after captureStillPicture set SetDline to 0,
            // and none once the 3 s wait has failed. The reading plus globalVariable.SetDfix
            // becomes SetDline, the timeout is cancelled and the second shutter animation starts;
            // its end posts WAIT_CAMERA.
            if (SetDline == 0 && dline != 0) {
                if (!BLEFail) {
                    SetDline = dline + globalVariable.SetDfix;
                    try {
                        waitBLETimer.cancel();
                        waitBLETimer = new WaitBLETimer();
                        wbleTimer.purge();
                        wbleTimer.cancel();
                        wbleTimer = new Timer();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ShowScanAnime("shut11");
                }
            }
        }

        @Override
        public void Error() {
            // Both failure callbacks show the same no-reply message and change no state.
            globalVariable.ShowError("", getString(R.string.BLE_NoReturn));
        }

        @Override
        public void TimeOut() {
            globalVariable.ShowError("", getString(R.string.BLE_NoReturn));
        }
    };

    /**
     * Once the TextureView's surface exists, a back camera and its sizes are picked and the camera
     * is opened; the preview itself starts from mStateCallback.
     */
    TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            setupCamera(width, height);
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    /**
     * Opening leads straight into startPreview. On disconnect or error the device is closed and
     * cleared, and captureStillPicture and OpenFlash then return early.
     */
    private CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            mCameraDevice = camera;
            startPreview();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            camera.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            camera.close();
            mCameraDevice = null;
        }
    };

    /**
     * Must be set before any timer task runs, since every task's run method dereferences it.
     *
     * Created during activity construction, so messages are handled on the main thread's looper.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Message message;
            switch (msg.what) {
                // Posted 2 s after the last magnifier or slider interaction; hides both.
                case CLOSE_MODE2_TIMER:
                    Mode2View.setVisibility(View.INVISIBLE);
                    isExposure = false;
                    exposure_layout.setVisibility(View.INVISIBLE);
                    break;
                // BLE_CONNECTED and BLE_DISCONNECT only recolour the link icon.
                case BLE_CONNECTED:
                    BLELink.setBackgroundResource(R.drawable.bt_blue);
                    break;
                // The device connected while the Bluetooth guide page was showing, so the guide is
                // left for the main menu.
                case CALIB_BLE_CONNECTED:
                    main_select_1.performClick();
                    break;
                case BLE_DISCONNECT:
                    BLELink.setBackgroundResource(R.drawable.bt_red);
                    break;
                // Resets the laser flag so the Measure click takes its laser-on branch.
                case OPEN_LASER:
                    iPinType=false;
                    Measure.performClick();
                    break;
                // Sends the laser-off command C when connected, drops the pending 30 s auto-off
                // task and clears iPinType, so the next Measure press turns the laser on again.
                case CLOSE_LASER:
                    if (globalVariable.BLE.isConnect()) {
                        globalVariable.BLE.sendData("C");
                    }
                    try {
                        closeLaserTimer.cancel();
                        closeLaserTimer = new CloseLaserTimer();
                        clTimer.purge();
                        clTimer.cancel();
                        clTimer = new Timer();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    iPinType=false;
                    break;
                // Re-arms the 300 ms poll for the capture; WaitCameraTimer answers with
                // WAIT_CAMERA again or with GET_CAMERA.
                case WAIT_CAMERA:
                    try {
                        waitCameraTimer.cancel();
                        waitCameraTimer = new WaitCameraTimer();
                        wcTimer.purge();
                        wcTimer.cancel();
                        wcTimer = new Timer();
                        wcTimer.schedule(waitCameraTimer, 300);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                // With auto-save on and outside calibration, the capture is snapshotted for
                // SmallImage, saved with SAVEPHOTO_AUTOSAVE, the laser is turned off and the
                // camera restarts for the next shot. Otherwise the capture is shown by
                // PreviewPhoto.
                case GET_CAMERA:
                    if (AutoSaveType == 1 && !fixdata) {
                        OldDline = SetDline;
                        Oldroll = roll;
                        Oldpitch = pitch;
                        OldDirectionType = DirectionType;
                        OldMode = Mode;
                        oldimage = saveimage;
                        SmallImage.setImageBitmap(saveimage);
                        SavePhoto(SAVEPHOTO_AUTOSAVE);
                        message = new Message();
                        message.what = CLOSE_LASER;
                        handler.sendMessage(message);
                        CameraStart();
                    } else {
                        PreviewPhoto();
                    }
                    break;
                // Clears any earlier failure and gives the device 3000 ms to send a distance.
                case WAIT_BLE:
                    BLEFail=false;
                    try {
                        waitBLETimer.cancel();
                        waitBLETimer = new WaitBLETimer();
                        wbleTimer.purge();
                        wbleTimer.cancel();
                        wbleTimer = new Timer();
                        wbleTimer.schedule(waitBLETimer, 3000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // No distance arrived in time: the failure is marked, the error shown, the second
                // shutter half played (its end skips WAIT_CAMERA because BLEFail is set) and the
                // laser turned off. captureStillPicture has cleared isCamera, so the Measure click
                // takes the non-camera branch, which outside calibration offers to save or, with a
                // scenario chosen, returns to the camera through SetCameraAngle(true).
                case NO_BLE:
                    BLEFail=true;
                    try {
                        waitBLETimer.cancel();
                        waitBLETimer = new WaitBLETimer();
                        wbleTimer.purge();
                        wbleTimer.cancel();
                        wbleTimer = new Timer();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    globalVariable.ShowError("", getString(R.string.BLE_NoReturn));
                    ShowScanAnime("shut11");
                    message = new Message();
                    message.what = CLOSE_LASER;
                    handler.sendMessage(message);
                    Measure.performClick();
                    break;

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // FixScale rescales the whole layout before initView looks the views up; values that
        // depend on measured sizes are read later in initData.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m3d);
        // 縮放所有元件
        FixScale.initial(this);
        FixScale.changeAllViewSize(findViewById(R.id.m3d));
        // Start
        initView();
    }

    /**
     * Registers both sensors, looks up and wires every view, then connects Bluetooth. initData,
     * which needs measured view sizes, runs later from onWindowFocusChanged.
     */
    void initView(){
        initGlobalVariable();
        // 感應器綁定
        sensorManager = (SensorManager)this.getSystemService(SENSOR_SERVICE);
        aSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // SENSOR_DELAY_UI sets the sample rate that the calibration auto-capture counts against.
        sensorManager.registerListener(sensorListener, aSensor, SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(sensorListener, mSensor, SensorManager.SENSOR_DELAY_UI);

        loading_layout = (ImageView) findViewById(R.id.loading_layout);
        // The loading cover stays until the end of initData.
        loading_layout.setVisibility(View.VISIBLE);

        center_block = (RelativeLayout)findViewById(R.id.center_block);
        CameraView = (TextureView) findViewById(R.id.CameraView);
        CameraImage = (ImageView) findViewById(R.id.CameraImage);
        drawLine = (DrawLine) findViewById(R.id.drawline);
        drawHorizon = (DrawHorizon) findViewById(R.id.drawHorizon);
        Motion_Text = (TextView) findViewById(R.id.Motion_Text);
        BLELink = (ImageView) findViewById(R.id.BLELink);
        Hint = (ImageView) findViewById(R.id.Hint);
        HintAngle = (ImageView) findViewById(R.id.HintAngle);
        HintFinger = (ImageView) findViewById(R.id.HintFinger);
        HintOK = (ImageView) findViewById(R.id.HintOK);
        ShutImage = (ImageView) findViewById(R.id.ShutImage);

        GuideClose = (ImageView) findViewById(R.id.GuideClose);
        GuideOpen = (ImageView) findViewById(R.id.GuideOpen);
        PreviewBack = (ImageView) findViewById(R.id.PreviewBack);
        PreviewNext = (ImageView) findViewById(R.id.PreviewNext);
        BtnSave = (ImageView) findViewById(R.id.BtnSave);

        // Camera and still views start hidden; initData and the menu flow reveal what the chosen
        // screen needs.
        CameraView.setVisibility(View.GONE);
        CameraImage.setVisibility(View.GONE);
        drawLine.setVisibility(View.INVISIBLE);
        drawHorizon.setVisibility(View.GONE);
        Hint.setVisibility(View.GONE);
        BLELink.setBackgroundResource(R.drawable.circle_red);
        Hint.setVisibility(View.GONE);
        HintAngle.setVisibility(View.GONE);
        HintFinger.setVisibility(View.GONE);
        GuideClose.setOnClickListener(this);
        GuideOpen.setOnClickListener(this);
        PreviewBack.setOnClickListener(this);
        PreviewNext.setOnClickListener(this);
        BtnSave.setOnClickListener(this);

        // drawHorizon takes long presses, which open the exposure slider, and touches, which meter
        // exposure and drag the knob.
        drawHorizon.setOnLongClickListener(this);
        drawHorizon.setOnTouchListener(ExposureDraw);

        BtnMode = (ImageView) findViewById(R.id.BtnMode);
        BtnUnit = (ImageView) findViewById(R.id.BtnUnit);
        BtnCalib = (ImageView) findViewById(R.id.BtnCalib);
        BtnBack = (ImageView) findViewById(R.id.BtnBack);
        Home = (ImageView) findViewById(R.id.Home);
        MenuSub = (ImageView) findViewById(R.id.MenuSub);
        Measure = (ImageView) findViewById(R.id.Measure);
        HintMeasure = (ImageView) findViewById(R.id.HintMeasure);
        BtnFlash = (ImageView) findViewById(R.id.BtnFlash);
        SmallImage = (ImageView) findViewById(R.id.SmallImage);
        mode_layout = (RelativeLayout) findViewById(R.id.mode_layout);
        unit_layout = (RelativeLayout) findViewById(R.id.unit_layout);
        BtnThreeDimension = (ImageView) findViewById(R.id.BtnThreeDimension);
        BtnArea = (ImageView) findViewById(R.id.BtnArea);
        BtnCM = (ImageView) findViewById(R.id.BtnCM);
        BtnM = (ImageView) findViewById(R.id.BtnM);
        BtnInch = (ImageView) findViewById(R.id.BtnInch);
        BtnFeet = (ImageView) findViewById(R.id.BtnFeet);

        BtnMode.setOnClickListener(this);
        BtnUnit.setOnClickListener(this);
        BtnCalib.setOnClickListener(this);
        BtnBack.setOnClickListener(this);
        Home.setOnClickListener(this);
        MenuSub.setOnClickListener(this);
        Measure.setOnClickListener(this);
        BtnFlash.setOnClickListener(this);
        SmallImage.setOnClickListener(this);
        BtnThreeDimension.setOnClickListener(this);
        BtnArea.setOnClickListener(this);
        BtnCM.setOnClickListener(this);
        BtnM.setOnClickListener(this);
        BtnInch.setOnClickListener(this);
        BtnFeet.setOnClickListener(this);
        mask = (RelativeLayout) findViewById(R.id.mask);
        left_block = (RelativeLayout) findViewById(R.id.left_block);
        right_block = (RelativeLayout) findViewById(R.id.right_block);
        // The activity's own onTouch acts only on CameraImage in edit mode; on the other views it
        // returns false.
        mask.setOnTouchListener(this);
        left_block.setOnTouchListener(this);
        right_block.setOnTouchListener(this);
        drawLine.setOnTouchListener(this);
        CameraImage.setOnTouchListener(this);

        Target = (ImageView)findViewById(R.id.Target);
        PointA = (ImageView)findViewById(R.id.PointA);
        PointB = (ImageView)findViewById(R.id.PointB);
        PointC = (ImageView)findViewById(R.id.PointC);
        PointD = (ImageView)findViewById(R.id.PointD);
        // Long Click
        Target.setOnLongClickListener(this);
        // Touch
        Target.setOnTouchListener(PointTouch);
        PointA.setOnTouchListener(PointTouch);
        PointB.setOnTouchListener(PointTouch);
        PointC.setOnTouchListener(PointTouch);
        PointD.setOnTouchListener(PointTouch);

        // INVISIBLE
        Target.setVisibility(View.INVISIBLE);
        PointA.setVisibility(View.INVISIBLE);
        PointB.setVisibility(View.INVISIBLE);
        PointC.setVisibility(View.INVISIBLE);
        PointD.setVisibility(View.INVISIBLE);

        Mode2View = (RelativeLayout)findViewById(R.id.Mode2View);
        Mode2Image = (ImageView)findViewById(R.id.Mode2Image);
        Mode2View.setVisibility(View.INVISIBLE);
        // Mode2View is the magnifier; its touch listener moves the active point.
        Mode2View.setOnTouchListener(Mode2Touch);
        setting_layout = (RelativeLayout)findViewById(R.id.setting_layout);
        setting_time_stamp = (ImageView) findViewById(R.id.setting_time_stamp);
        setting_skip_guide = (ImageView) findViewById(R.id.setting_skip_guide);
        setting_version = (TextView) findViewById(R.id.setting_version);
        setting_web = (ImageView) findViewById(R.id.setting_web);
        setting_pdf = (ImageView) findViewById(R.id.setting_pdf);
        setting_faq = (ImageView) findViewById(R.id.setting_faq);
        setting_back = (ImageView) findViewById(R.id.setting_back);
        setting_report = (ImageView) findViewById(R.id.setting_report);
        log_layout = (ScrollView) findViewById(R.id.log_layout);
        log_view = (TextView) findViewById(R.id.log_view);
        setting_time_stamp.setOnClickListener(this);
        setting_skip_guide.setOnClickListener(this);
        setting_web.setOnClickListener(this);
        setting_pdf.setOnClickListener(this);
        setting_faq.setOnClickListener(this);
        setting_back.setOnClickListener(this);
        setting_report.setOnClickListener(this);
        // A long press on the FAQ button opens the log view instead of the FAQ page.
        setting_faq.setOnLongClickListener(this);

        guide_layout = (RelativeLayout)findViewById(R.id.guide_layout);
        guide_banner = (ImageView) findViewById(R.id.guide_banner);
        guide_back = (ImageView) findViewById(R.id.guide_back);
        guide_next = (ImageView) findViewById(R.id.guide_next);
        guide_center_pic = (ImageView) findViewById(R.id.guide_center_pic);
        guide_center_pic_1 = (ImageView) findViewById(R.id.guide_center_pic_1);
        guide_center_pic_2 = (ImageView) findViewById(R.id.guide_center_pic_2);
        guide_center_pic_3 = (ImageView) findViewById(R.id.guide_center_pic_3);
        guide_back.setOnClickListener(this);
        guide_next.setOnClickListener(this);
        guide_center_pic.setOnClickListener(this);
        guide_center_pic_1.setOnClickListener(this);
        guide_center_pic_2.setOnClickListener(this);
        guide_center_pic_3.setOnClickListener(this);

        // Check Camera
        check_camera_layout = (RelativeLayout)findViewById(R.id.check_camera_layout);
        camera_back = (ImageView) findViewById(R.id.camera_back);
        camera_left = (ImageView) findViewById(R.id.camera_left);
        camera_mid = (ImageView) findViewById(R.id.camera_mid);
        camera_back.setOnClickListener(this);
        camera_left.setOnClickListener(this);
        camera_mid.setOnClickListener(this);

        // Main
        main_layout = (RelativeLayout)findViewById(R.id.main_layout);
        main_select_1 = (ImageView) findViewById(R.id.main_select_1);
        main_select_2 = (ImageView) findViewById(R.id.main_select_2);
        main_select_3 = (ImageView) findViewById(R.id.main_select_3);
        main_select_4 = (ImageView) findViewById(R.id.main_select_4);
        main_select_1.setOnClickListener(this);
        main_select_2.setOnClickListener(this);
        main_select_3.setOnClickListener(this);
        main_select_4.setOnClickListener(this);

        // Menu
        menu_layout = (RelativeLayout)findViewById(R.id.menu_layout);
        menu_back = (ImageView) findViewById(R.id.menu_back);
        menu_setting = (ImageView) findViewById(R.id.menu_setting);
        menu_select_back = (ImageView) findViewById(R.id.menu_select_back);
        menu_select_next = (ImageView) findViewById(R.id.menu_select_next);
        menu_select_1 = (ImageView) findViewById(R.id.menu_select_1);
        menu_select_2 = (ImageView) findViewById(R.id.menu_select_2);
        menu_select_3 = (ImageView) findViewById(R.id.menu_select_3);
        menu_back.setOnClickListener(this);
        menu_setting.setOnClickListener(this);
        menu_select_back.setOnClickListener(this);
        menu_select_next.setOnClickListener(this);
        menu_select_1.setOnClickListener(this);
        menu_select_2.setOnClickListener(this);
        menu_select_3.setOnClickListener(this);

        // Paper
        paper_layout = (RelativeLayout)findViewById(R.id.paper_layout);
        paper_back = (ImageView) findViewById(R.id.paper_back);
        paper_a4 = (ImageView) findViewById(R.id.paper_a4);
        paper_letter = (ImageView) findViewById(R.id.paper_letter);
        paper_custom = (ImageView) findViewById(R.id.paper_custom);
        paper_back.setOnClickListener(this);
        paper_a4.setOnClickListener(this);
        paper_letter.setOnClickListener(this);
        paper_custom.setOnClickListener(this);

        exposure_layout = (RelativeLayout)findViewById(R.id.exposure_layout);
        exposure = (ImageView) findViewById(R.id.exposure);

        video = (VideoView) findViewById(R.id.video);

        // 藍芽連線
        if (globalVariable.BLE == null){
            // The Bluetooth control object lives in globalVariable and is created only once. A
            // later instance of this activity reuses it and only re-points its listeners here, so
            // callbacks reach the current screen.
            BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
            globalVariable.BLE = new BLEControl();
            globalVariable.BLE.initial(globalVariable);
            globalVariable.BLE.setOnBLEListener(BLEListener);
            globalVariable.BLE.setOnDataListener(DataListener);
            globalVariable.BLE.mBluetoothAdapter = bluetoothManager.getAdapter();
            globalVariable.BLE.scanLeDevice(true);
        }
        else{
            globalVariable.BLE.setOnBLEListener(BLEListener);
            globalVariable.BLE.setOnDataListener(DataListener);
        }

        // The first link colour is applied through handler, after initView returns; without a
        // connection a scan is started as well.
        if (globalVariable.BLE.isConnect()){
            Message msg = new Message();
            msg.what = BLE_CONNECTED;
            handler.sendMessage(msg);
        }
        else{
            globalVariable.BLE.scanLeDevice(true);
            Message msg = new Message();
            msg.what= BLE_DISCONNECT;
            handler.sendMessage(msg);
        }
    }

    /**
     * Runs once the window has focus, when CameraView has a real height. It prepares the preview
     * view, Graphic's memory and channel buffers, the device code and the stored settings, then
     * opens the first screen.
     */
    private void initData(){
        ShowLog("*** initData ***");
        // 讀取操作提示音
        ringtone = RingtoneManager.getRingtone(this, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));

        CameraView.setSurfaceTextureListener(textureListener);
        // The preview view is rotated -90 degrees, with X scaled by 0.75 and Y by about 1.333;
        // setupCamera likewise passes the view's width and height swapped.
        CameraView.setRotation(-90);
        CameraView.setScaleX((float)0.75);
        CameraView.setScaleY((float)1.33333334);

        // 記憶體管理
        int regionEntryNum = 10;
        long[] regionPartitionSizeInByteOfEachPublicRegion = {26666664, 26666664, 0, 0, 0, 0, 0, 0, 0, 0};
        long[] regionPartitionSizeInByteOfEachPrivateRegion = {40000000, 40000000, 40000000, 40000000, 40000000, 18720000, 40000000, 18720000, 0, 0};
        long[] regionPartitionSizeInByteOfEachUniqRegion = {480000, 480000, 480000, 480000, 480000, 480000, 0, 0, 0, 0};

        graphic = new Graphic();
        pR = null;
        pG = null;
        pB = null;
        pY = null;
        pCb = null;
        pCr = null;

        // Region tables are registered before MemMgrInit. The six MemMgrAllocate calls then return
        // the buffers that become pR, pG, pB, pY, pCb and pCr, at indexes 0 to 5.
        graphic.MemMgrPublicReg(0, 2, regionPartitionSizeInByteOfEachPublicRegion);
        graphic.MemMgrPublicReg(1, 8, regionPartitionSizeInByteOfEachPrivateRegion);
        graphic.MemMgrUniqResReg(6, regionPartitionSizeInByteOfEachUniqRegion);
        graphic.MemMgrInit();

        // 一次申請多少空間，申請幾次
        int[] memHandle = new int[1];
        long[] taskInfo = new long[1];

        memHandle[0] = 999;
        taskInfo[0] = 999;
        pR = graphic.MemMgrAllocate(regionEntryNum, 0, memHandle, taskInfo);
        pG = graphic.MemMgrAllocate(regionEntryNum, 1, memHandle, taskInfo);
        pB = graphic.MemMgrAllocate(regionEntryNum, 2, memHandle, taskInfo);
        pY = graphic.MemMgrAllocate(regionEntryNum, 3, memHandle, taskInfo );
        pCb = graphic.MemMgrAllocate(regionEntryNum, 4, memHandle, taskInfo);
        pCr = graphic.MemMgrAllocate(regionEntryNum, 5, memHandle, taskInfo );

        // 確認機型
        getDevice();
        // Set here so that later focus changes skip initData.
        FirstInit = true;
        // First scale from the view height and the default 3024 rows: a 756 px tall view gives
        // 0.25. CheckPixel recomputes it for each capture.
        ViewScale = (double)CameraView.getHeight()/HeightPixel;
        drawHorizon.setVisibility(View.VISIBLE);
        Hint.setVisibility(View.VISIBLE);
        drawLine.setGlobalVariable(globalVariable);
        // drawLine keeps the default 4032 x 3024 size until CheckPixel passes a capture's real
        // size.
        drawLine.setSize(WidthPixel,HeightPixel);
        drawLine.setShowString(false);
        setEnableBtn(false);
        ReadData();

        // App Version
        String appVersion = "";
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

        } catch (Exception ignored) {

        }
        setting_version.setText(appVersion);

        SkipGuideType = Integer.valueOf(globalVariable.GetData("SkipGuideType"));
        TimeStampType = Integer.valueOf(globalVariable.GetData("TimeStampType"));
        // SetConfig paints the two switch buttons from these values.
        SetConfig();

        // First use opens the hardware guide with the camera hidden. Otherwise the main menu
        // opens, and an OpenImageID left by another screen reopens that saved photo.
        if (FirstUse == 0){
            GuideType = 1;
            SaveData();
            fixdata = false;
            isCamera = false;
            CloseCameraLayout();
            GuideVideoNum = GUIDE_HARDWARE;
            GuideMode(false);
        }
        else{
            main_select_1.performClick();
            if (globalVariable.OpenImageID != ""){
                MenuSub.setBackgroundResource(0);
                CheckOpenPhoto();
            }
        }
        loading_layout.setVisibility(View.GONE);
    }

    private void initGlobalVariable() {
        // The application object is the shared store for settings, database access and the
        // Bluetooth controller.
        globalVariable = (GlobalVariable) getApplicationContext();
        globalVariable.InitialView(this,this);
        globalVariable.NowPage = "m3d";
    }

    /**
     * Maps Build.MODEL to a device code given to drawLine as both device and camera type. Models
     * not listed get 0, which GuideMode's hardware step answers with check_camera_layout so the
     * user picks camera_left or camera_mid. It runs again before each capture and in ReloadData,
     * replacing a code restored by OpenCase2.
     */
    private void getDevice(){
        String GalaxyNote8 = "SM-N950F";
        String GalaxyNote8_2 = "SM-N950FD";
        String GalaxyS8 = "SM-G950F";
        String GalaxyS8_2 = "SM-G950FD";
        String Android = "Pixel 3";
        String egg = "ELE-L29";
        String Galaxy_s10 = "SM-G973F";
        String Galaxy_s10_2 = "SM-G973FD";
        String Galaxy_s10plus = "SM-G975F";
        String Galaxy_s10plus_2 = "SM-G975FD";
        String aquos_R2 = "SH-Z10";
        String LG_V50 = "H9493";
        String Huawei_P20 = "CLT-L29";
        String LG_V30 = "LM-G710";
        String HuaWei_nova5T = "LH2108";
        String Galaxy_S9 = "SM-G960F";
        String Galaxy_S9_2 = "SM-G960FD";
        String HuaweiP30Pro = "VOG-L29";
        if (Build.MODEL.equals(GalaxyNote8) || Build.MODEL.equals(GalaxyNote8_2)) {
            SetDevice = 2;
        }
        else if (Build.MODEL.equals(GalaxyS8) || Build.MODEL.equals(GalaxyS8_2)){
            SetDevice = 4;
        }
        else if (Build.MODEL.equals(Android)){
            SetDevice = 5;
        }
        else if (Build.MODEL.equals(egg)) {
            SetDevice = 13;
        }
        else if (Build.MODEL.equals(Galaxy_s10) || Build.MODEL.equals(Galaxy_s10_2)) {
            SetDevice = 14;
        }
        else if (Build.MODEL.equals(Galaxy_s10plus) || Build.MODEL.equals(Galaxy_s10plus_2)) {
            SetDevice = 15;
        }
        else if (Build.MODEL.equals(aquos_R2)) {
            SetDevice = 16;
        }
        else if (Build.MODEL.equals(LG_V50)) {
            SetDevice = 17;
        }
        else if (Build.MODEL.equals(Huawei_P20)) {
            SetDevice = 18;
        }
        else if (Build.MODEL.equals(LG_V30)) {
            SetDevice = 19;
        }
        else if (Build.MODEL.equals(HuaWei_nova5T)) {
            SetDevice = 21;
        }
        else if (Build.MODEL.equals(Galaxy_S9) || Build.MODEL.equals(Galaxy_S9_2)) {
            SetDevice = 22;
        }
        else if (Build.MODEL.equals(HuaweiP30Pro)) {
            SetDevice = 23;
        }
        else {
            SetDevice = 0;
        }
        drawLine.setDevice(SetDevice);
        drawLine.setType_Cam(SetDevice);
    }

    private void GetDefaultFix(){
        final String HuaweiMate20 = "MHA-L29";
        final String GalaxyNote8 = "SM-N950F";
        final String GalaxyS8 = "SM-G950FD";
        // No model-specific values; every model gets the defaults below
        switch (Build.MODEL){
            case GalaxyNote8:
            case GalaxyS8:
            case HuaweiMate20:
                break;
        }
        // Only these four values are set here; MenuMode persists them with SaveData right after.
        th1xc = 32.67017944036947;
        th1yc = 25.51109798551713;
        th2xc = -0.3859121366885314;
        th2yc = 1.4800589147744199;
    }

    /**
     * 螢幕完成布置後，使繪圖元件與顯示比例同步，並設定 4 個水平線按鈕的位置。
     * @param hasFocus 視窗是否取得焦點
     *
     * (1) 若尚未初始化，進行初始化，並設定 FixScale 座標系數
     *     使繪圖區 DrawHorizon.java 與繪圖區 DrawLine.java 的座標系數相同。
     *    （由於螢幕位置已確認，可取得水平器按鈕實際寬高）
     * (2) 取得 4 個水平線按鈕起點。
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (!this.FirstInit) {
            this.initData();
            // 將繪圖區座標系數儲存起來。DrawHorizon 與 DrawLine 相同。
            this.drawHorizon.setScale(FixScale.GetScale());
            this.drawLine.setScale(FixScale.GetScale());
            // 布置完成後已可取得元件實際寬度，將寬度除以2
            //（代表圓心）給 DrawLine 統一處理水平線點的起始位置
            this.drawLine.setPointWidth(this.PointA.getWidth() / 2);
        }

        // 如果水平線按鈕起點已設定，就套用該起點；否則以按鈕目前位置為起點。
        if (this.drawLine.getsPointAx() > 0) {
            this.SetViewLayout(this.PointA, this.drawLine.getsPointAx(), this.drawLine.getsPointAy(), true, true, false);
            this.SetViewLayout(this.PointB, this.drawLine.getsPointBx(), this.drawLine.getsPointBy(), true, true, false);
            this.SetViewLayout(this.PointC, this.drawLine.getsPointCx(), this.drawLine.getsPointCy(), true, true, false);
            this.SetViewLayout(this.PointD, this.drawLine.getsPointDx(), this.drawLine.getsPointDy(), true, true, false);
        } else if (this.PointA.getWidth() > 0) {
            this.drawLine.setPointWidth(this.PointA.getWidth() / 2);
            this.SetViewLayout(this.PointA, this.PointA.getLeft(), this.PointA.getTop(), false, false, false);
            this.SetViewLayout(this.PointB, this.PointB.getLeft(), this.PointB.getTop(), false, false, false);
            this.SetViewLayout(this.PointC, this.PointC.getLeft(), this.PointC.getTop(), false, false, false);
            this.SetViewLayout(this.PointD, this.PointD.getLeft(), this.PointD.getTop(), false, false, false);
        }
    }

    /**
     * 進行 資料儲存，並將儲存的資料 儲入Global 類別
     */
    private void SaveData() {
        // Writes every setting as a string, then ReadData runs so the fields and drawLine hold
        // exactly what parses back from the store.
        this.globalVariable.UpdateData("IDFV", String.valueOf(this.IDFV));
        this.globalVariable.UpdateData("FirstUse", String.valueOf(this.FirstUse));
        this.globalVariable.UpdateData("FontColorType", String.valueOf(this.FontColorType));
        this.globalVariable.UpdateData("GuideType", String.valueOf(this.GuideType));
        this.globalVariable.UpdateData("AutoSaveType", String.valueOf(this.AutoSaveType));
        this.globalVariable.UpdateData("TimeStampType", String.valueOf(this.TimeStampType));
        this.globalVariable.UpdateData("SkipGuideType", String.valueOf(this.SkipGuideType));
        this.globalVariable.UpdateData("Luy", String.valueOf(this.Luy));
        this.globalVariable.UpdateData("Lx", String.valueOf(this.Lx));
        this.globalVariable.UpdateData("Ly", String.valueOf(this.Ly));
        this.globalVariable.UpdateData("th1xc", String.valueOf(this.th1xc));
        this.globalVariable.UpdateData("th1yc", String.valueOf(this.th1yc));
        this.globalVariable.UpdateData("th2xc", String.valueOf(this.th2xc));
        this.globalVariable.UpdateData("th2yc", String.valueOf(this.th2yc));
        this.globalVariable.UpdateData("th1x", String.valueOf(this.th1x));
        this.globalVariable.UpdateData("th1y", String.valueOf(this.th1y));
        this.globalVariable.UpdateData("th2x", String.valueOf(this.th2x));
        this.globalVariable.UpdateData("th2y", String.valueOf(this.th2y));
        this.globalVariable.UpdateData("MenuPage", String.valueOf(this.MenuPage));

        this.ReadData();
    }

    /**
     * 將值取出，並由 Global 類別取出資料
     */
    private void ReadData() {
        // Every key must hold a number: Integer.valueOf and Double.parseDouble throw on anything
        // else. The method ends by pushing the calibration values and the font type into drawLine.
        this.IDFV = String.valueOf(this.globalVariable.GetData("IDFV"));
        this.FirstUse = Integer.valueOf(this.globalVariable.GetData("FirstUse"));
        this.FontColorType = Integer.valueOf(this.globalVariable.GetData("FontColorType"));
        this.GuideType = Integer.valueOf(this.globalVariable.GetData("GuideType"));
        this.AutoSaveType = Integer.valueOf(this.globalVariable.GetData("AutoSaveType"));
        this.TimeStampType = Integer.valueOf(this.globalVariable.GetData("TimeStampType"));
        this.SkipGuideType = Integer.valueOf(this.globalVariable.GetData("SkipGuideType"));
        this.Luy = Double.parseDouble(this.globalVariable.ChangePoint(this.globalVariable.GetData("Luy")));
        this.Lx = Double.parseDouble(this.globalVariable.ChangePoint(this.globalVariable.GetData("Lx")));
        this.Ly = Double.parseDouble(this.globalVariable.ChangePoint(this.globalVariable.GetData("Ly")));
        this.th1xc = Double.parseDouble(this.globalVariable.ChangePoint(this.globalVariable.GetData("th1xc")));
        this.th1yc = Double.parseDouble(this.globalVariable.ChangePoint(this.globalVariable.GetData("th1yc")));
        this.th2xc = Double.parseDouble(this.globalVariable.ChangePoint(this.globalVariable.GetData("th2xc")));
        this.th2yc = Double.parseDouble(this.globalVariable.ChangePoint(this.globalVariable.GetData("th2yc")));
        this.th1x = Double.parseDouble(this.globalVariable.ChangePoint(this.globalVariable.GetData("th1x")));
        this.th1y = Double.parseDouble(this.globalVariable.ChangePoint(this.globalVariable.GetData("th1y")));
        this.th2x = Double.parseDouble(this.globalVariable.ChangePoint(this.globalVariable.GetData("th2x")));
        this.th2y = Double.parseDouble(this.globalVariable.ChangePoint(this.globalVariable.GetData("th2y")));
        this.MenuPage = Integer.valueOf(this.globalVariable.ChangePoint(this.globalVariable.GetData("MenuPage")));

        this.drawLine.setLuy(this.Luy);
        this.drawLine.setLx(this.Lx);
        this.drawLine.setLy(this.Ly);
        this.drawLine.setTh1xc(this.th1xc);
        this.drawLine.setTh1yc(this.th1yc);
        this.drawLine.setTh2xc(this.th2xc);
        this.drawLine.setTh2yc(this.th2yc);
        this.drawLine.setTh1x(this.th1x);
        this.drawLine.setTh1y(this.th1y);
        this.drawLine.setTh2x(this.th2x);
        this.drawLine.setTh2y(this.th2y);
        this.drawLine.setFontType(this.FontColorType);
    }

    /**
     * Restores the snapshot taken when the last capture was previewed, so SmallImage redraws that
     * measurement with its own angles, distance, direction and mode rather than the live ones.
     */
    private void ReloadData() {
        this.ReadData();

        this.getDevice();
        this.Xd = this.Oldpitch;
        this.Yd = this.Oldroll;
        this.SetDline = this.OldDline;
        this.DirectionType = this.OldDirectionType;
        this.Mode = this.OldMode;

        // 將 上下左右的角度 與 L距離 給繪圖元件畫線
        this.drawLine.setAngle(this.Xd, this.Yd);
        this.drawLine.setDLine(this.SetDline);
    }

    /**
     * 依 OpenImageID 讀取資料庫中的照片紀錄，並開啟該照片
     */
    private void CheckOpenPhoto() {
        // 跳脫單引號，避免 ID 內容改變查詢語句
        this.globalVariable.rawQuery("select * from datalist where id = '" + String.valueOf(this.globalVariable.OpenImageID).replace("'", "''") + "' and (type = '5' or type = '6') order by time desc,id desc limit 1");
        // Cleared first so the same photo is not reopened later.
        this.globalVariable.OpenImageID = "";
        // GlobalVariable.cursor is a shared static cursor, so this result must be read and closed
        // here before any other rawQuery.
        if (GlobalVariable.cursor.moveToNext()) {
            switch (this.globalVariable.GetDBData("type")) {
                case "5":
                case "6":
                    // Only a file that still exists in the project directory is opened. It is
                    // decoded at full size (inSampleSize 1), and OpenPhoto decides whether it
                    // carries a measurement.
                    File file = new File(this.globalVariable.TempDir + "/" + this.globalVariable.Project + "/" + this.globalVariable.GetDBData("photo") + ".jpg");
                    if (file.exists()) {
                        this.globalVariable.Photo = this.globalVariable.GetDBData("photo");

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 1;
                        this.saveimage = BitmapFactory.decodeFile(file.getPath(), options);

                        this.OpenPhoto();
                    }
                    break;
            }
        }
        GlobalVariable.cursor.close();
    }

    /**
     * 長按元件的處理
     *
     * @param v 長按的元件
     * @return 一律回傳 true，表示已處理長按事件
     */
    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.setting_faq:      // 顯示記錄元件
                this.Motion_Text.setVisibility(View.VISIBLE);
                this.log_layout.setVisibility(View.VISIBLE);
                this.ShowLogView();
                break;
            case R.id.drawHorizon:    // 繪圖元件
                // Opens the slider centred on the last remembered touch. longclick makes
                // ExposureDraw ignore the rest of this gesture, so the knob does not jump.
                if (!this.isExposure) {
                    this.longclick = true;
                    this.isExposure = true;
                    this.SetViewLayout(this.exposure_layout, this.NewExposureX, this.NewExposureY, true, false, false);
                    this.exposure_layout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.Target:   // 進入調整量測點模式
                // A long press on Target enters edit mode; longclick keeps PointTouch from taking
                // the rest of the press as a drag.
                if (!this.editmode) {
                    this.longclick = true;
                    this.EditMode(true);
                }
                break;
        }
        return true;
    }

	@Override
	public void onClick(View v) {
		// A fresh Message per click; each branch sends it at most once.
		Message message = new Message();
		switch (v.getId()) {
		case R.id.setting_pdf:
			intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(getString(R.string.Help_2D_PDF)));
			startActivity(intent);
			break;
		case R.id.setting_faq:
			intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(getString(R.string.Help_2D_FAQ)));
			startActivity(intent);
			break;
		case R.id.setting_web:
			intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(getString(R.string.Help_2D_URL)));
			startActivity(intent);
			break;
		case R.id.setting_report:
			ShowLog("*** Error report ***");
			ErrorReport();
			break;
		case R.id.setting_skip_guide:
			// Flips between 0 and 1 and stores the new value at once.
			SkipGuideType = (SkipGuideType + 1) % 2;
			globalVariable.UpdateData("SkipGuideType",
					String.valueOf(SkipGuideType));
			SetConfig();
			break;
		case R.id.setting_time_stamp:
			TimeStampType = (TimeStampType + 1) % 2;
			globalVariable.UpdateData("TimeStampType",
					String.valueOf(TimeStampType));
			SetConfig();
			break;
		case R.id.menu_setting:
			// The settings button closes the log first, then the settings page, and opens settings
			// only when neither is showing.
			if (log_layout.getVisibility() == View.VISIBLE) {
				log_layout.setVisibility(View.GONE);
			} else if (setting_layout.getVisibility() == View.VISIBLE) {
				setting_layout.setVisibility(View.GONE);
			} else {
				ShowView(null, null);
				setting_layout.setVisibility(View.VISIBLE);
			}
			break;
		// With the camera live, Measure needs Bluetooth on and a connection: the first press
		// lights the laser and arms a 30 s auto-off, the next press checks the angle and captures.
		// With a still shown and outside calibration, it returns to the camera, asking to save
		// first if a result is unsaved.
		case R.id.Measure:
			ShowView(null, null);
			// 導引畫面1、2時避免給點
			if (MenuNum == 0) {
				main_select_1.performClick();
				return;
			}
			if (isCamera) {
				// 檢查藍芽
				if (globalVariable.BLE.mBluetoothAdapter != null
						&& globalVariable.BLE.mBluetoothAdapter.isEnabled()) {
					if (setting_layout.getVisibility() == View.VISIBLE)
						break;
					if (globalVariable.BLE.isConnect()) {
						if (iPinType) {
							CheckAngle();// 檢查角度
						} else {
							iPinType = true;
							// 開啟鐳射（可能原本離開與設定畫面，或關閉相機預覽）
							if (CameraView.getVisibility() == View.GONE) {
								CameraView.setVisibility(View.VISIBLE);// 啟用CameraView
								// 打開相機
								restartCamera();
								// 開啟所有功能
								OpenCameraLayout();
							}
							// 打開鐳射點
							globalVariable.BLE.sendData("O");
							// 啟動計時器（30秒無動作關閉鐳射）
							try {
								closeLaserTimer.cancel();// 取消器
								closeLaserTimer = new CloseLaserTimer();
								clTimer.purge();
								clTimer.cancel();// 取消排程
								clTimer = new Timer();// 建立新的清單
								clTimer.schedule(closeLaserTimer, 30000);// 30秒後執行
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							// The button shows btn_measure while the laser is on; OpenCameraLayout
							// sets btn_laser and PreviewPhoto btn_camera.
							Measure.setBackgroundResource(R.drawable.btn_measure);
						}
					} else {
						globalVariable.ShowError(
								"", getString(R.string.BLE_NoLink));
						// Not connected: the error is shown and the laser state is reset.
						message.what = CLOSE_LASER;
						handler.sendMessage(message);
					}
				} else {
					ShowLog("未開啟藍芽");
					intent = new Intent();
					// The enable-Bluetooth request returns through onActivityResult with OPEN_BLE,
					// which restarts the scan.
					Intent intent = new Intent(
							BluetoothAdapter.ACTION_REQUEST_ENABLE);// 設定開啟藍芽
					globalVariable.activity.startActivityForResult(intent, OPEN_BLE);// 開啟藍芽設定
				}
			} else {
				if (!fixdata) {
					if (BtnSave.getVisibility() == View.VISIBLE) {
						SavePhotoNum = SAVE_CAMERA;
						SaveAlert();
					} else {
						SetCameraAngle(true);
					}
				}
			}
			break;
		case R.id.Home:
		case R.id.menu_back:
			// An unsaved result asks first. SaveAlert hides BtnSave and clicks Home again, and
			// that second click leaves for M2D.
			if (BtnSave.getVisibility() == View.VISIBLE) {
				SavePhotoNum = SAVE_BACK;
				SaveAlert();
			} else {
				// 跳回首頁
				intent = new Intent();
				intent.setClass(M3D.this, M2D.class);
				startActivity(intent);
				finish();
			}
			break;
		case R.id.camera_left:
			// 左視
			Luy = 0;
			// Fixed offsets for this camera position: Lx 3.0 and Ly 1.8 - 3.6 = -1.8. They are
			// saved, then the measuring menu opens.
			Lx = 3.0;
			Ly = 1.8 - 3.6;
			drawLine.setLuy(Luy);
			SaveData();
			main_select_1.performClick();
			break;
		case R.id.camera_mid:
			// 中視
			Luy = 0;
			// Same as camera_left but with Ly 0.6.
			Lx = 3.0;
			Ly = 0.6;
			drawLine.setLuy(Luy);
			SaveData();
			main_select_1.performClick();
			break;
		case R.id.main_select_1:
			// 進入量測
			fixdata = false;
			// Leaves calibration and resets angle to 999, which no CheckAngle case matches, then
			// clears the still views, turns the laser off and shows the stored menu page.
			angle = 999;
			main_layout.setVisibility(View.GONE);
			ReadData();// 開啟並讀取資料
			// 預設動作
			iPinType = false;
			isCamera = true;
			EditMode(false);
			setEnableBtn(false);

			PointA.setVisibility(View.INVISIBLE);
			PointB.setVisibility(View.INVISIBLE);
			PointC.setVisibility(View.INVISIBLE);
			PointD.setVisibility(View.INVISIBLE);
			Target.setVisibility(View.INVISIBLE);
			Mode2View.setVisibility(View.INVISIBLE);
			drawLine.setVisibility(View.INVISIBLE);// 設定畫布不顯示
			drawHorizon.setVisibility(View.VISIBLE);
			Hint.setVisibility(View.VISIBLE);
			CameraImage.setVisibility(View.GONE);// 關閉底圖
			CameraImage.setImageBitmap(null);// 釋放記憶體
			Mode2Image.setImageBitmap(null);// 釋放記憶體
			message.what = CLOSE_LASER;
			handler.sendMessage(message);
			MenuMode(MenuPage);
			break;
		case R.id.main_select_2:
			if (BtnSave.getVisibility() == View.VISIBLE) {
				// Starts calibration, asking first if a result is unsaved.
				SavePhotoNum = SAVE_CALIBRATION;
				SaveAlert();
			} else {
				CalibrationMode();
			}
			break;
		case R.id.main_select_4:
			// 設定
			menu_setting.performClick();
			break;
		case R.id.menu_select_1:
			// 流程
			MenuNum = MenuPage * 3 + 1;
			SetCameraAngle(false);
			break;
		case R.id.menu_select_2:
			// MenuNum is MenuPage * 3 plus the item: page 1, item 2 gives 5, which SetCameraAngle
			// turns into mode 1, direction 1, angle 2 and the top hint.
			MenuNum = MenuPage * 3 + 2;
			SetCameraAngle(false);
			break;
		case R.id.menu_select_3:
			MenuNum = MenuPage * 3 + 3;
			SetCameraAngle(false);
			break;
		case R.id.menu_select_next:
			// The page arrows wrap: next from 2 goes to 0, back from 0 goes to 2.
			if (MenuPage < 2)
				MenuPage++;
			else
				MenuPage = 0;
			MenuMode(MenuPage);
			break;
		case R.id.menu_select_back:
			if (MenuPage > 0)
				MenuPage--;
			else
				MenuPage = 2;
			MenuMode(MenuPage);
			break;
		case R.id.MenuSub:
			if (BtnSave.getVisibility() == View.VISIBLE) {
				SavePhotoNum = SAVE_MENU;
				SaveAlert();
			} else {
				main_select_1.performClick();
			}
			break;
		case R.id.paper_back:
			// 重選情境
			if (SkipGuideType == 1)
				main_select_1.performClick();
			else {
				// With guides shown, back returns to the calibration guide page; with guides
				// skipped, to the main menu.
				GuideVideoNum = GUIDE_CALIBRATION;
				GuideMode(false);
			}
			break;
		case R.id.paper_letter:
			// Letter 28.0 * 21.6
			ShowLog("Letter");
			// Letter and A4 only set the paper size, which CameraStart passes to drawLine, then go
			// to the camera guide.
			setWidth = 28.0;
			setHeight = 21.6;
			GuideVideoNum = GUIDE_CAMERA;
			GuideMode(false);
			break;
		case R.id.paper_a4:
			// A4 29.7 * 21.0
			ShowLog("A4");
			setWidth = 29.7;
			setHeight = 21.0;
			GuideVideoNum = GUIDE_CAMERA;
			GuideMode(false);
			break;
		case R.id.paper_custom:
			ShowLog("Custom");
			// Two chained dialogs: a width, then, only if the width parses to a positive number, a
			// height. A valid height goes on to the camera guide; empty, non-numeric or
			// non-positive input shows NotNumber_msg.
			AlertDialog.Builder builder = new AlertDialog.Builder(M3D.this);
			builder.setTitle(getString(R.string.Custom_width_title));
			// 建立EditText
			final EditText et = new EditText(M3D.this);
			et.setSingleLine(true);
			// 顯示對話盒
			builder.setView(et);
			builder.setNeutralButton(getString(R.string.Cancel), null);// 按下取消
			builder.setPositiveButton(getString(R.string.OK),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (!et.getText().toString().trim().equals("")) {
								try {
									setWidth = Double.parseDouble(globalVariable
											.ChangePoint(et.getText()
													.toString().trim()));
									if (setWidth <= 0) {
										globalVariable
												.ShowError(
														getString(R.string.Message),
														getString(R.string.NotNumber_msg));
									} else {
										ShowLog("setWidth:" + setWidth);
										AlertDialog.Builder builder2 = new AlertDialog.Builder(
												globalVariable.activity);
										builder2.setTitle(getString(R.string.Custom_height_title));
										// 建立EditText
										final EditText et2 = new EditText(
												globalVariable.activity);
										et2.setSingleLine(true);
										// 顯示對話盒
										builder2.setView(et2);
										builder2.setNeutralButton(
												getString(R.string.Cancel),
												null);// 按下取消
										builder2.setPositiveButton(
												getString(R.string.OK),
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface arg0,
															int arg1) {
														if (!et2.getText()
																.toString()
																.trim()
																.equals("")) {
															try {
																setHeight = Double.parseDouble(globalVariable
																		.ChangePoint(et2
																				.getText()
																				.toString()
																				.trim()));
																if (setHeight <= 0) {
																	globalVariable
																			.ShowError(
																					getString(R.string.Message),
																					getString(R.string.NotNumber_msg));
																} else {
																	ShowLog("setHeight:"
																			+ setHeight);
																	GuideVideoNum = GUIDE_CAMERA;
																	GuideMode(false);
																}
															} catch (Exception e) {
																e.printStackTrace();
																globalVariable
																		.ShowError(
																				getString(R.string.Message),
																				getString(R.string.NotNumber_msg));
															}
														} else {
															globalVariable
																	.ShowError(
																			getString(R.string.Message),
																			getString(R.string.NotNumber_msg));
														}
														// 隱藏軟鍵盤
														try {
															// Hides the soft keyboard after the height dialog;
															// getCurrentFocus can return null, and the catch
															// absorbs that case.
															InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
															imm.hideSoftInputFromWindow(
																	getCurrentFocus()
																			.getWindowToken(),
																	InputMethodManager.HIDE_NOT_ALWAYS);
														} catch (Exception ex) {
															ex.printStackTrace();
														}
													}
												});
										builder2.show();
									}
								} catch (Exception e) {
									e.printStackTrace();
									globalVariable
											.ShowError(
													getString(R.string.Message),
													getString(R.string.NotNumber_msg));
								}
							} else {
								globalVariable
										.ShowError(
												getString(R.string.Message),
												getString(R.string.NotNumber_msg));
							}
						}
					});
			builder.show();
			break;
		case R.id.SmallImage:
			ShowView(null, null);
			// 預覽小圖
			if (setting_layout.getVisibility() == View.VISIBLE)
				break;
			// 判斷校正
			if (!fixdata) {
				// 判斷有測量圖片
				if (SmallImage.getDrawable() != null) {
					// 初始化相關資料
					ReloadData();
					// Reopens the last measurement: the restored snapshot sets direction and mode,
					// the camera view and laser stop, the stored image comes back and GetRedPoint
					// runs detection and point placement again.
					setDirectionType(DirectionType);// 重選相機方向
					setMode(Mode);// 切換模式
					CameraView.setVisibility(View.GONE);// CameraView取消
					isCamera = false;
					isPhoto = false;
					message.what = CLOSE_LASER;
					handler.sendMessage(message);
					saveimage = oldimage;
					CameraImage.setImageBitmap(saveimage);
					GetRedPoint();
				}
			}
			break;
		case R.id.BtnBack:
			// In calibration, back goes to the paper choice, because GuideMode(true) on the
			// calibration page shows paper_layout.
			if (fixdata) {
				GuideVideoNum = GUIDE_CALIBRATION;
				GuideMode(true);
			} else {
				main_select_1.performClick();
			}
			break;
		case R.id.BtnCalib:
			main_select_2.performClick();
			break;
		case R.id.BtnMode:
			// 開闔選單
			if (!fixdata) {
				// The mode menu opens only in 3D direction and only for a photo opened from file,
				// matching setEnableBtn.
				if (DirectionType == 1) {
					if (mode_layout.getVisibility() == View.VISIBLE) {
						ShowView(null, null);
					} else {
						if (isPhoto)
							ShowView(mode_layout, BtnMode);
					}
				}
			}
			break;
		case R.id.BtnArea:
			ShowView(null, null);
			ShowLog("*** 3D/Quadrangle start ***");
			// 設定模式2
			setMode(2);
			GetRedPoint();
			break;
		case R.id.BtnThreeDimension:
			ShowView(null, null);
			ShowLog("*** 3D/3Axes start ***");
			// 設定模式1
			setMode(1);
			GetRedPoint();
			break;
		case R.id.BtnUnit:
			if (!fixdata) {
				if (unit_layout.getVisibility() == View.VISIBLE) {
					// The unit popup toggles; opening it closes the other popups through ShowView.
					ShowView(null, null);
				} else {
					ShowView(unit_layout, BtnUnit);
				}
			}
			break;
		case R.id.BtnInch:
			ShowView(null, null);
			BtnUnit.setBackgroundResource(R.drawable.btn_inch);
			drawLine.setUnit(3);// 1為CM 2為M 3為inch 4為feet
			ShowLog("*** Change Unit:Inch ***");
			break;
		case R.id.BtnM:
			ShowView(null, null);
			BtnUnit.setBackgroundResource(R.drawable.btn_m);
			drawLine.setUnit(2);// 1為CM 2為M 3為inch 4為feet
			ShowLog("*** Change Unit:M ***");
			break;
		case R.id.BtnCM:
			ShowView(null, null);
			BtnUnit.setBackgroundResource(R.drawable.btn_cm);
			drawLine.setUnit(1);// 1為CM 2為M 3為inch 4為feet
			ShowLog("*** Change Unit:CM ***");
			break;
		case R.id.BtnFeet:
			ShowView(null, null);
			BtnUnit.setBackgroundResource(R.drawable.btn_feet);
			drawLine.setUnit(4);// 1為CM 2為M 3為inch 4為feet
			ShowLog("*** Change Unit:Feet ***");
			break;
		case R.id.BtnSave:
			ShowView(null, null);
			ShowLog("*** SavePhoto Start ***");
			// 另存圖片
			SavePhoto(2002);// BMP
			SavePhoto(SAVEPHOTO_SAVE);// JPG
			ShowLineData();// 記錄文字
			ShowLog("*** SavePhoto End ***");
			BtnSave.setVisibility(View.GONE);
			break;
		case R.id.BtnFlash:
			// Only the preview request changes here; captureStillPicture sets its own flash mode
			// from isFlash.
			if (isFlash) {
				isFlash = false;
				BtnFlash.setBackgroundResource(R.drawable.camera_flash_off);
			} else {
				isFlash = true;
				BtnFlash.setBackgroundResource(R.drawable.camera_flash_on);
			}
			OpenFlash();
			break;
		case R.id.PreviewNext:
			ShowView(null, null);
			// PreviewNext has three roles: leaving laser-spot editing, finishing point placement
			// once every point is set, or accepting a fresh capture.
			if (editmode) {
				EditMode(false);
				if (!fixdata)
					ShowLogData();// 顯示記錄文字
			} else if (isDrag) {
				// 數據是否足夠
				if (PointCount >= 5) {
					// Finishing placement hides retake and next, offers saving outside calibration
					// and closes the magnifier.
					PreviewBack.setVisibility(View.GONE);
					PreviewNext.setVisibility(View.GONE);
					if (!fixdata)
						BtnSave.setVisibility(View.VISIBLE);
					Mode2View.setVisibility(View.INVISIBLE);// 關閉量測畫布
					isDrag = false;
					// 是否校正
					if (fixdata) {
						// Calibration uses the live angles at this moment.
						drawLine.setAngle(pitch, roll);
						// 顯示記錄單文字
						ShowLog("\n\n *** Calibrate input ***"
								+ "\nLuy:" + df.format(Luy)
								+ "\nType_Cam:"
								+ df.format(drawLine.getType_Cam()) + "\nLc1:"
								+ df.format(setWidth) + "\nLc2:"
								+ df.format(setHeight) + "\nD:"
								+ df.format(SetDline) + "\nP1x:"
								+ df.format(WidthPixel / 2) + "\nP1y:"
								+ df.format(HeightPixel / 2) + "\nP2x:"
								+ df.format(SaveLaserX) + "\nP2y:"
								+ df.format(SaveLaserY) + "\nPax:"
								+ df.format(drawLine.getsPointAx()) + ","
								+ df.format(drawLine.getsPointAy()) + "\nPbx:"
								+ df.format(drawLine.getsPointBx()) + ","
								+ df.format(drawLine.getsPointBy()) + "\nPcx:"
								+ df.format(drawLine.getsPointDx()) + ","
								+ df.format(drawLine.getsPointDy()) + "\nPdx:"
								+ df.format(drawLine.getsPointCx()) + ","
								+ df.format(drawLine.getsPointCy()));

						// A result of 0 from GetCalibrate stores the new calibration, saves the
						// calibration image and the data, and marks this run's fixlogs rows
						// confirmed. On any other result nothing is stored, yet the completion
						// message below still shows and calibration ends.
						if (drawLine.GetCalibrate() == 0) {
							// 儲存校正數
							Lx = drawLine.getLx();
							Ly = drawLine.getLy();
							th1xc = drawLine.getTh1xc();
							th1yc = drawLine.getTh1yc();
							th2xc = drawLine.getTh2xc();
							th2yc = drawLine.getTh2yc();
							th1x = drawLine.getTh1x();
							th1y = drawLine.getTh1y();
							th2x = drawLine.getTh2x();
							th2y = drawLine.getTh2y();
							// 顯示結果數據
							ShowLog("\n\n *** Calibrate output ***"
									+ "\nLx:" + df.format(drawLine.getLx())
									+ "\nLy:" + df.format(drawLine.getLy())
									+ "\nth1xc:"
									+ df.format(drawLine.getTh1xc())
									+ "\nth1yc:"
									+ df.format(drawLine.getTh1yc())
									+ "\nth2xc:"
									+ df.format(drawLine.getTh2xc())
									+ "\nth2yc:"
									+ df.format(drawLine.getTh2yc()));
							// 顯示誤差數據
							ShowLog("\n\n *** Calibrate info ***"
									+ "\nDType_Cam:"
									+ df.format(drawLine.getDType_Cam())
									+ "\nDLc1:"
									+ df.format(drawLine.getDLc1())
									+ "\nDLc2:"
									+ df.format(drawLine.getDLc2())
									+ "\nDD:" + df.format(drawLine.getDD())
									+ "\nDLx:" + df.format(drawLine.getDLx())
									+ "\nDLy:" + df.format(drawLine.getDLy()));
							// 儲存圖片
							SavePhoto(SAVEPHOTO_CALIB);
							// 儲存資料
							SaveData();
							// 儲存記錄單文字
							ShowLogData();
							ShowLog("*** Calibration complete ***");
							globalVariable
									.execSQL("update fixlogs set chk = '1'");
						}
						fixdata = false;
						angle = 999;
						globalVariable.ShowError("", getString(R.string.
								CaliComp_msg));
						message.what = CLOSE_LASER;
						handler.sendMessage(message);
						main_select_1.performClick();
					} else {
						// 顯示記錄單文字
						ShowLog("\n\n *** D3d/LenArea input ***" + "\nth1x:"
								+ df.format(drawLine.getTh1x()) + "\nth1y:"
								+ df.format(drawLine.getTh1y()) + "\nth2x:"
								+ df.format(drawLine.getTh2x()) + "\nth2y:"
								+ df.format(drawLine.getTh2y()) + "\nthgp:"
								+ df.format(Xd) + "\nthgr:" + df.format(Yd)
								+ "\nth2yc:" + df.format(drawLine.getTh2yc())
								+ "\nLx:" + df.format(Lx) + "\nLy:"
								+ df.format(Ly) + "\nD:"
								+ df.format(SetDline) + "\nP1x:"
								+ df.format(WidthPixel / 2) + "\nP1y:"
								+ df.format(HeightPixel / 2) + "\nPax:"
								+ df.format(drawLine.getsPointAx()) + ","
								+ df.format(drawLine.getsPointAy()) + "\nPbx:"
								+ df.format(drawLine.getsPointBx()) + ","
								+ df.format(drawLine.getsPointBy()) + "\nPcx:"
								+ df.format(drawLine.getsPointDx()) + ","
								+ df.format(drawLine.getsPointDy()) + "\nPdx:"
								+ df.format(drawLine.getsPointCx()) + ","
								+ df.format(drawLine.getsPointCy()));

						// Turns the result text on before the lines, lengths and area are logged.
						drawLine.setShowString(true);
						switch (Mode) {
						case 1:
							// 顯示模式1結果數據
							ShowLog("\n\n *** D3d output ***" + "\nLab:"
									+ df.format(drawLine.getLineDC())  + "\nLac:"
									+ df.format(drawLine.getLineBD()) + "\nLad:"
									+ df.format(drawLine.getLineAD()) + "\nVCube:"
									+ df.format(drawLine.getLineAREA()));
							// 顯示模式1誤差數據
							ShowLog("\n\n *** D3d info ***" + "\nDth1x:"
									+ df.format(drawLine.getDth1x())
									+ "\nDth1y:"
									+ df.format(drawLine.getDth1y())
									+ "\nDth2x:"
									+ df.format(drawLine.getDth2x())
									+ "\nDth2y:"
									+ df.format(drawLine.getDth2y())
									+ "\nDthgp:"
									+ df.format(drawLine.getDthgp())
									+ "\nDthgr:"
									+ df.format(drawLine.getDthgr())
									+ "\nDth2yc:"
									+ df.format(drawLine.getDth2yc())
									+ "\nDLx:" + df.format(drawLine.getDLx())
									+ "\nDLy:" + df.format(drawLine.getDLy())
									+ "\nDD:" + df.format(drawLine.getDD()));
							break;
						case 2:
							// 顯示模式2結果數據
							ShowLog("\n\n *** LenArea output ***" + "\nL1:"
									+ df.format(drawLine.getLineAB()) + "\nL2:"
									+ df.format(drawLine.getLineBD())  + "\nL3:"
									+ df.format(drawLine.getLineDC())  + "\nL4:"
									+ df.format(drawLine.getLineCA()) + "\nArea:"
									+ df.format(drawLine.getLineAREA()));
							// 顯示模式2誤差數據
							ShowLog("\n\n *** LenArea info ***" + "\nDth1x:"
									+ df.format(drawLine.getDth1x())
									+ "\nDth1y:"
									+ df.format(drawLine.getDth1y())
									+ "\nDth2x:"
									+ df.format(drawLine.getDth2x())
									+ "\nDth2y:"
									+ df.format(drawLine.getDth2y())
									+ "\nDthgp:"
									+ df.format(drawLine.getDthgp())
									+ "\nDthgr:"
									+ df.format(drawLine.getDthgr())
									+ "\nDth2yc:"
									+ df.format(drawLine.getDth2yc())
									+ "\nDLx:" + df.format(drawLine.getDLx())
									+ "\nDLy:" + df.format(drawLine.getDLy())
									+ "\nDD:" + df.format(drawLine.getDD()));
							break;
						}
					}
				}
			} else {
				// 未測量
				if (fixdata) {
					SmallImage.setImageDrawable(null);// 釋放記憶體
				} else {
					SmallImage.setImageBitmap(saveimage);
				}
				// Snapshot of the current capture's distance, angles, direction and mode for
				// ReloadData and SmallImage; Xd and Yd freeze the angles for drawLine.
				OldDline = SetDline;
				Xd = Oldpitch = pitch;
				Yd = Oldroll = roll;
				drawLine.setAngle(Xd, Yd);
				drawLine.setDLine(SetDline);
				// 紀錄使用的模式
				OldDirectionType = DirectionType;
				OldMode = Mode;
				// 畫面及儲存圖1
				oldimage = saveimage;

				ShowLog("*** Preview Photo OK ***");
				// Moves to the red-point guide; in calibration or with guides off it goes straight
				// to GetRedPoint.
				GuideVideoNum = GUIDE_MEASURE;
				GuideMode(false);
			}
			break;
		case R.id.PreviewBack:
			// 導引畫面時不開啟相機
			if (MenuNum == 0) {
				main_select_1.performClick();
				return;
			}
			// Retake: restarts the preview for the current scenario.
			CameraStart();
			break;
		case R.id.guide_back:
			// Back from each guide page: measuring returns to the capture preview, camera to the
			// paper or scenario menu, calibration to the main menu and Bluetooth to the hardware
			// page.
			switch (GuideVideoNum) {
			case GUIDE_MEASURE: // 回到預覽畫面
				PreviewPhoto();
				break;
			case GUIDE_CAMERA: // 跳回尺寸選單
				guide_layout.setVisibility(View.GONE);
				menu_layout.setVisibility(View.GONE);
				main_layout.setVisibility(View.GONE);
				paper_layout.setVisibility(View.GONE);
				if (fixdata)
					paper_layout.setVisibility(View.VISIBLE);
				else
					menu_layout.setVisibility(View.VISIBLE);
				break;
			case GUIDE_CALIBRATION: // 跳回流程選單
				main_select_1.performClick();// 返回首頁
				break;
			case GUIDE_BLE: // 跳回導引1001
				GuideVideoNum = GUIDE_HARDWARE;
				GuideMode(false);
				break;
			}
			break;
		case R.id.guide_next:
			// Next runs the skip action of the current page, which is GuideMode with skip true.
			GuideMode(true);
			break;
		case R.id.guide_center_pic:
			// Plays the page's video; the number matters only on the hardware page.
			PlayGuideVideo(0);
			break;
		case R.id.guide_center_pic_1:
			PlayGuideVideo(1);
			break;
		case R.id.guide_center_pic_2:
			PlayGuideVideo(2);
			break;
		case R.id.guide_center_pic_3:
			PlayGuideVideo(3);
			break;
		case R.id.GuideOpen:
			// GuideType 1 shows HintMeasure and the close button, 0 the open button; GuideHint
			// applies it on the next sensor event.
			GuideType = 1;
			SaveData();
			break;
		case R.id.GuideClose:
			GuideType = 0;
			SaveData();
			break;
		case R.id.camera_back:
			check_camera_layout.setVisibility(View.GONE);
			break;
		default:
		}
	}
	
	 /**
	  * Paints the two switches. The time stamp reads on at 1, while the guide switch reads on at
	  * SkipGuideType 0, that is, when guides are shown.
	  */
	 private void SetConfig() {
		 if(TimeStampType==1){
			 setting_time_stamp.setBackgroundResource(R.drawable.menu_button_on);
		 }else{
			 setting_time_stamp.setBackgroundResource(R.drawable.menu_button_off);
		 }
		 
		 if(SkipGuideType==0){
			 setting_skip_guide.setBackgroundResource(R.drawable.menu_button_on);
		 }else{
			 setting_skip_guide.setBackgroundResource(R.drawable.menu_button_off);
		 }
	}

	//檢查是否在容許範圍
	private void CheckAngle() {
		//是否旋轉成功
		boolean icCorrect=true;
		//校正檢測
		if(fixdata){
			// Checks live pitch and roll against the scene and shows at most one turn hint, for
			// the first failing test. Calibration needs both within ±difference; 3D needs pitch
			// within ±difference and |roll| from 10 to 70 for the floor (angle 0) or 110 to 170
			// for the ceiling (angle 2), other angles skipping the roll test; wall needs roll
			// within 90 ± difference. For a wall, roll 91.5 with pitch 2.5 fails only pitch and
			// shows right.
			if(roll<-difference){ShowHintAngle("up");icCorrect=false;}
			else if(roll>difference){ShowHintAngle("down");icCorrect=false;}
			else if(pitch<-difference){ShowHintAngle("left");icCorrect=false;}
			else if(pitch>difference){ShowHintAngle("right");icCorrect=false;}
		}else if(DirectionType==1){
			if(pitch<-difference){ShowHintAngle("left");icCorrect=false;}
			else if(pitch>difference){ShowHintAngle("right");icCorrect=false;}
			else{
				switch(angle){
				case 0:
					if(Math.abs(roll)<10){ShowHintAngle("up");icCorrect=false;}
					else if(Math.abs(roll)>70){ShowHintAngle("down");icCorrect=false;}
					break;
				case 2:
					if(Math.abs(roll)<110){ShowHintAngle("up");icCorrect=false;}
					else if(Math.abs(roll)>170){ShowHintAngle("down");icCorrect=false;}
					break;
				default:break;
				}
			}
		}else{
			if(roll<90-difference){ShowHintAngle("up");icCorrect=false;}
			else if(roll>90+difference){ShowHintAngle("down");icCorrect=false;}
			else if(pitch<-difference){ShowHintAngle("left");icCorrect=false;}
			else if(pitch>difference){ShowHintAngle("right");icCorrect=false;}
		}
		//角度不在範圍內
		if(!icCorrect) return;
		//角度在範圍內:拍照
		if(!inCamera){
			// inCamera lets a pass start only one capture per camera session.
			inCamera=true;
			captureStillPicture();
		}
	}
	
	/**
	 * BtnMode stays disabled except for an opened photo in 3D direction outside calibration, and b
	 * only decides BtnUnit outside calibration. BtnBack shows only on the live camera during
	 * calibration, and Home is hidden throughout calibration.
	 */
	private void setEnableBtn(boolean b){
		//設定模式,單位,首頁,返回鈕
		if(fixdata){     
			BtnMode.setEnabled(false); 
			BtnUnit.setEnabled(false);
			Home.setVisibility(View.GONE);
		}else{
			BtnMode.setEnabled(false);
			if(isPhoto==true && (DirectionType==1)){
				BtnMode.setEnabled(true);  
			}
			BtnUnit.setEnabled(b);
			Home.setVisibility(View.VISIBLE);
		}

		if(isCamera==true){
			if(fixdata){
				BtnBack.setVisibility(View.VISIBLE);
			}else{
				BtnBack.setVisibility(View.GONE);
			}
		}else{
			BtnBack.setVisibility(View.GONE);
		}
	}

	/**
	 * Maps the knob's top to exposure compensation, with the top of the track giving the range's
	 * upper end. With a range of -12 to 12 and a 200 px track, top 0 gives 12, top 100 gives 0 and
	 * top 200 gives -12. It needs openCamera's range and startPreview's session; before they exist
	 * the exception is caught and nothing changes.
	 */
	private void setExposure(int top){
		try{ 
			//曝光補償調整需要Request
			int track=exposure_layout.getHeight()-exposure.getHeight();
			int half=track/2;
			int steps=(int)(top*((CompenstationRange.getUpper()-CompenstationRange.getLower())/(half*2.0)));
			int compensation=CompenstationRange.getUpper()-steps;
			mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, compensation);
			// 重新构建请求
			mCaptureRequest = mCaptureRequestBuilder.build();
			// 开始预览
			mCameraCaptureSession.setRepeatingRequest(mCaptureRequest, null, mCameraHandler);
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts calibration: laser off, scenario 1 with direction 1 and mode 2, floor angle, and
	 * unconfirmed fixlogs rows deleted so this run's log starts clean. The floor hint must be set
	 * before fixdata becomes true, since ShowHintAnime ignores scene tags during calibration.
	 */
	private void CalibrationMode() {
		//初始化_只打開主要畫面
		ShowView(null,null);

		//通知Handler
		Message handlermsg= new Message();
		handlermsg.what=CLOSE_LASER;
		handler.sendMessage(handlermsg);

		//初始化_目錄及模式
		MenuNum=1;
		setDirectionType(1);
		setMode(2);

		//初始化_校準專用
		angle=0;
		ShowHintAnime("floor");
		
		//初始化_校正資料
		fixdata=true;
		globalVariable.execSQL("delete from fixlogs where chk = '0'");
		ShowLog("*** Calibration start ***");

		//開始校準動畫
		GuideVideoNum=GUIDE_CALIBRATION;
		GuideMode(false);	
	}

	/**
	 * Keeps drawLine and drawHorizon on the same direction as this activity.
	 */
	private void setDirectionType(int i) {
		DirectionType=i;
		drawLine.setDirectionType(i);
		drawHorizon.setDirectionType(i);
	}

	/**
	 * Mode 1 shows the three-dimension icon on BtnMode; any other value shows the area icon.
	 */
	private void setMode(int i) {
		//設定模式
		Mode=i;
		drawLine.setMode(i);
		
		//設定物件
		if(i==1) BtnMode.setBackgroundResource(three_dimension);
		else BtnMode.setBackgroundResource(area);
	}
	
	/**
	 * Finger tags play only in edit mode and chain finger into finger2, after which the hint
	 * hides. Other tags swap the scene hint image unless calibrating; an unknown tag changes
	 * nothing.
	 */
	private void ShowHintAnime(String animTag) {
		if(animTag.contains("finger")){
			if(!editmode) return;
			HintFinger.setVisibility(View.VISIBLE);  
			HintFinger.setAlpha(1.0f);
			Animation anim;
			switch (animTag) {
			case "finger":
				anim = AnimationUtils.loadAnimation(this, R.anim.anim1);
				HintFinger.setBackgroundResource(R.drawable.hint_finger1);
				break;
			case "finger2":
				anim = AnimationUtils.loadAnimation(this, R.anim.anim2);
				HintFinger.setBackgroundResource(R.drawable.hint_finger2);
				break;
			default:
				anim = AnimationUtils.loadAnimation(this, R.anim.anim);
				break;
			}
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation arg0) {
					if(animTag.equals("finger")){
						ShowHintAnime("finger2");
					}else{
						HintFinger.setVisibility(View.GONE);
						HintFinger.setAlpha(1.0f);
					}					
				}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationStart(Animation animation) {}
			});
			HintFinger.setAnimation(anim);
			anim.startNow();
		}else{
			if(fixdata) return;
			
			switch (animTag){
			case "floor":Hint.setBackgroundResource(R.drawable.hint_floor);break;
			case "wall":Hint.setBackgroundResource(R.drawable.hint_wall);break;			
			case "top":Hint.setBackgroundResource(R.drawable.hint_top);break;			
			default:break;
			}
		}
	}
	
	/**
	 * Restarts the arrow frame animation for the direction and fades the hint out with anim_turn,
	 * hiding it when that ends. An unknown tag replays the previous arrow, and the background must
	 * be an AnimationDrawable for the cast.
	 */
	private void ShowHintAngle(String angleTag) {
		switch (angleTag){
		case "up":HintAngle.setBackgroundResource(R.drawable.anim_turnup);break;
		case "down":HintAngle.setBackgroundResource(R.drawable.anim_turndown);break;
		case "left":HintAngle.setBackgroundResource(R.drawable.anim_turnleft);break;
		case "right":HintAngle.setBackgroundResource(R.drawable.anim_turnright);break;
		default:break;
		}		
		
		AnimationDrawable ad = (AnimationDrawable) HintAngle.getBackground();
		if (ad.isRunning()){ad.stop();}
		ad.start();
		HintAngle.setVisibility(View.VISIBLE);  
		HintAngle.setAlpha(1.0f);
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.anim_turn);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation arg0) {
				HintAngle.setVisibility(View.GONE);
				HintAngle.setAlpha(1.0f);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationStart(Animation animation) {}
		});
		HintAngle.setAnimation(anim);
		anim.startNow();		
	}
	
	/**
	 * Two-part shutter animation: shut1 chains to shut2 at the capture, and shut11 chains to
	 * shut12 once the distance is in. The end of shut12 starts polling for the image with
	 * WAIT_CAMERA unless the Bluetooth wait failed. An unknown tag hides the shutter image at
	 * once.
	 */
	private void ShowScanAnime(String animTag) {
		ShutImage.clearAnimation();
		ShutImage.setVisibility(View.VISIBLE);
		ShutImage.setAlpha(1.0f);
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.shut);	

		// shut1 and shut12 show the first shutter image, shut2 and shut11 the second.
		int index=-1;
		switch (animTag) {
		case "shut1":index=0;break;
		case "shut2":index=1;break;
		case "shut11":index=2;break;
		case "shut12":index=3;break;
		default:index=-1;break;
		}

		switch (index) {
		case 0:
			ShutImage.setBackgroundResource(R.drawable.camera_shutter_1);
			break;
		case 1:
			ShutImage.setBackgroundResource(R.drawable.camera_shutter_2);
			break;
		case 2:
			ShutImage.setBackgroundResource(R.drawable.camera_shutter_2);
			break;
		case 3:
			ShutImage.setBackgroundResource(R.drawable.camera_shutter_1);
			break;
		default:
			ShutImage.setVisibility(View.GONE);
			ShutImage.setAlpha(0.0f);
			break;
		}
		
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation arg0) {
				if(animTag.equals("shut1")){
					ShowScanAnime("shut2");
				}else if(animTag.equals("shut11")){
					ShowScanAnime("shut12");
				}else if(animTag.equals("shut12")){
					ShutImage.setVisibility(View.GONE);
					ShutImage.setAlpha(0.0f);
					
					if (!BLEFail) {
						Message handlermsg= new Message();
						handlermsg.what=WAIT_CAMERA;
						handler.sendMessage(handlermsg);
					}
				}
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationStart(Animation animation) {}
		});
		ShutImage.setAnimation(anim);
		anim.startNow();			
	}

	/**
	 * Every line goes into the logs table with a yyMMdd HH:mm prefix, and during calibration also
	 * into fixlogs as unconfirmed (chk 0); CalibrationMode deletes those rows and a successful
	 * calibration confirms them.
	 */
	private void ShowLog(String s){
		String time=globalVariable.GetTime("yyMMdd HH:mm");
		//跳脫單引號以免破壞SQL
		String escaped=s.replace("'","''");
		globalVariable.execSQL("insert into logs(data) values('"+time+":"+escaped+"');");
		if(fixdata) globalVariable.execSQL("insert into fixlogs(data,chk) values('"+time+":"+escaped+"','0');");
		// globalVariable.ShowLog receives the unescaped text.
		globalVariable.ShowLog(s);	
	}
	
	private void ShowLogData() {
		ShowLog("D:"+df.format(SetDline));                    //兩點之間線距離
		ShowLog("th1x:"+th1x+" th1y:"+th1y);                  //點選點旋轉角度
		ShowLog("th2x:"+th2x+" th2y:"+th2y);                  //手機與鉛直方向夾角角度
		ShowLog("P1x:"+WidthPixel/2+" P1y:"+HeightPixel/2);   //拍照點(螢幕中心)
		ShowLog("P2x:"+SaveLaserX+" P2y:"+SaveLaserY);        //雷射點
		ShowLog("Lx:"+drawLine.getLx()+" Ly:"+drawLine.getLy());    //兩點線向量
		ShowLog("thgp:"+df.format(Xd)+" thgr:"+df.format(Yd));      //水平線角度用
		ShowLog("PointA: "+original_x1+" , "+original_y1);          //A點    
		ShowLog("PointB: "+original_x2+" , "+original_y2);          //B點    
		ShowLog("PointC: "+original_x4+" , "+original_y4);          //C點    
		ShowLog("PointD: "+original_x3+" , "+original_y3);          //D點
		if(Mode==2) ShowLineData();
	}

	/**
	 * Logs three lines in mode 1 and four sides in mode 2 from drawLine's current results; nothing
	 * while the laser spot is being edited.
	 */
	private void ShowLineData() {
		if(editmode) return;
		if(Mode==1){
			ShowLog("Line AC: "+df.format(drawLine.getLineAD())+" BC: "+
					df.format(drawLine.getLineBD())+" DC: "+df.format(drawLine.getLineDC()));
		}else{
			ShowLog("Line AB: "+df.format(drawLine.getLineAB())+" BC: "+
					df.format(drawLine.getLineBD())+" DC: "+
					df.format(drawLine.getLineDC())+" AD: "+df.format(drawLine.getLineCA()));
		}
	}
	
	/**
	 * Adds device and app lines, keeps only the newest 2000 log rows, then fills log_view newest
	 * first: pages of 500 are read oldest first, and each page is reversed and put in front of the
	 * text so far. The loop bound is never below the remaining row count, so every kept row is
	 * read; pages past the end are empty.
	 */
	private void ShowLogView(){
		//取得設備資訊
		String versionName = "";
        String versionCode;
        try {
            //取得App資訊
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
            versionCode = String.valueOf(pInfo.versionCode);
        }catch (Exception e){
            versionCode = "";
        }
        //顯示log
        log_view.setText("");
        ShowLog("\u624b\u6a5f\u578b\u865f:"+Build.MODEL);
        ShowLog("\u624b\u6a5f\u8a9e\u7cfb:"+ Locale.getDefault().getLanguage()+" "+Locale.getDefault().getCountry());
        ShowLog("\u624b\u6a5f\u7248\u672c:"+Build.VERSION.RELEASE);
        ShowLog("App\u7248\u672c:"+versionName+"("+versionCode+")");

        //顯示頁面
        int max=2000;
        globalVariable.rawQuery("select * from logs order by id asc");
        int size=GlobalVariable.cursor.getCount();
        ShowLog("LogCount:"+size);
        // Deletes the oldest rows beyond 2000: with 2300 rows, the 300 lowest ids go.
        if(size>max){
        	size=size-max;
        	globalVariable.execSQL("delete from logs where id in (select id from logs order by id asc limit "+size+")");
        }
        int page=500;
        int limit=size+max;
        for(int i=0;i<=limit;i+=page){
        	globalVariable.rawQuery("select * from logs order by id asc limit "+i+","+page);
            String data="";
        	if(GlobalVariable.cursor.getCount()>0){
                while(GlobalVariable.cursor.moveToNext()){
                    data=globalVariable.GetDBData("data")+"\n"+data;
                }
        	}
            log_view.setText(data+log_view.getText().toString());
        }
	}

	/**
	 * Closes the mode, unit and settings popups and deselects their buttons, then opens one popup
	 * with its button selected; ShowView(null, null) just closes everything.
	 */
	private void ShowView(View Content,View btn) {
		BtnMode.setSelected(false);
		BtnUnit.setSelected(false);
		mode_layout.setVisibility(View.GONE);
		unit_layout.setVisibility(View.GONE);
		setting_layout.setVisibility(View.GONE);

		//顯示目前物件
		if(btn!=null) btn.setSelected(true);
		if(Content!=null) Content.setVisibility(View.VISIBLE);
	}

	/**
	 * Handles the activity's own touch targets, and only a release on CameraImage in edit mode
	 * acts. The tap places Target, is converted to image pixels (500 at ViewScale 0.25 gives 2000)
	 * and is refined by GetFingerPoint. Returning false lets the views' own handling continue.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(v.equals(CameraImage) && editmode){
			if(event.getAction()==MotionEvent.ACTION_UP){
				Mode2View.setVisibility(View.VISIBLE);
                int X1 = (int) event.getX();
                int Y1 = (int) event.getY();
                SetViewLayout(Target,X1, Y1, false, false,true);
                X1=(int)(X1/ViewScale);
                Y1=(int)(Y1/ViewScale);
            	GetFingerPoint(X1,Y1);
			}
		}
		return false;
	}

	/**
	 * Meters exposure on a square of side 100 * ViewScale around the touch, with left and top
	 * clamped at 0 and a weight just under the maximum. With ViewScale 0.25 the half side is 12,
	 * so a touch at (300, 200) meters from (288, 188) with size 24. The rebuilt request keeps the
	 * other settings on the shared builder.
	 */
	private void autoExpsure(int x1,int y1) {
		try{							
			//測光區域需要Request
			int w=(int)(50*ViewScale);
			int h=(int)(50*ViewScale);						
			int left = Math.max(x1 - w,0);
			int top = Math.max(y1 - h,0);
			MeteringRectangle rectangle = new MeteringRectangle(left, top,w*2,h*2,MeteringRectangle.METERING_WEIGHT_MAX - 1);
			mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS,new MeteringRectangle[]{rectangle});
			
			// 重新构建请求
			mCaptureRequest = mCaptureRequestBuilder.build();
			// 开始预览
			mCameraCaptureSession.setRepeatingRequest(mCaptureRequest, null, mCameraHandler);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Mode 1: when PointC lies right of PointB the two swap places, so PointB ends at or right of
	 * PointC. Mode 2: the four pairs are sorted, the points moved to their sorted slots, and
	 * ChangePoint follows the dragged point by matching its old coordinates; with two identical
	 * points the first match wins. Nothing happens in edit mode.
	 */
	private void PointSort(){
		if(editmode) return;
		switch(Mode){
		case 1: 
			int OX1=0,OX2=0,OY1=0,OY2=0;                             
			if(original_x3>original_x2){
				OX1=original_x3;OX2=original_x2;                         
				OY1=original_y3;OY2=original_y2;                              
				SetViewLayout(PointB,OX1,OY1,true,true,false);  
				SetViewLayout(PointC,OX2,OY2,true,true,false); 
			}break;
		case 2:  
			int OX=0,OY=0;
			switch(ChangePoint){
			case 1:OX=original_x1;OY=original_y1;break;
			case 2:OX=original_x2;OY=original_y2;break;
			case 3:OX=original_x3;OY=original_y3;break;
			case 4:OX=original_x4;OY=original_y4;break;
			}                                      
			// graphic.RecFSort works on this array, and the sorted coordinates are read back from
			// it.
			double[] ds = {original_x1,original_y1,original_x2,original_y2,original_x3,original_y3,original_x4,original_y4};
			graphic.RecFSort(ds);
			original_x1=(int)(ds[0]);original_y1=(int)(ds[1]);
			original_x2=(int)(ds[2]);original_y2=(int)(ds[3]);
			original_x3=(int)(ds[4]);original_y3=(int)(ds[5]);
			original_x4=(int)(ds[6]);original_y4=(int)(ds[7]);
			SetViewLayout(PointA,original_x1,original_y1,true,true,false);
			SetViewLayout(PointB,original_x2,original_y2,true,true,false);
			SetViewLayout(PointC,original_x3,original_y3,true,true,false);
			SetViewLayout(PointD,original_x4,original_y4,true,true,false);
			if(OX==original_x1 && OY==original_y1){ChangePoint=1;}
			else if(OX==original_x2 && OY==original_y2){ChangePoint=2;}
			else if(OX==original_x3 && OY==original_y3){ChangePoint=3;}
			else if(OX==original_x4 && OY==original_y4){ChangePoint=4;}
			break;
		default:break;
		}
	}

    /**
     * Resets to the live camera: flags cleared; points, Target and magnifier hidden; horizon and
     * hint shown; image views emptied; Measure shows the laser icon. The knob starts mid-track, or
     * three quarters down in calibration: with a 200 px track and a range of -12 to 12 that is top
     * 100 and 0, or top 150 and -6.
     */
    private void OpenCameraLayout() {
		
		ReadData();

		if (fixdata) {
			setDirectionType(1);
		}
		isCamera = true;
		isPhoto = false;    
		isDrag = false;
		EditMode(false);
		
		setEnableBtn(false);

		PointA.setVisibility(View.INVISIBLE);
		PointB.setVisibility(View.INVISIBLE);
		PointC.setVisibility(View.INVISIBLE);
		PointD.setVisibility(View.INVISIBLE);
		Target.setVisibility(View.INVISIBLE);
		Mode2View.setVisibility(View.INVISIBLE);
		drawLine.setVisibility(View.INVISIBLE);
		drawHorizon.setVisibility(View.VISIBLE);
		HintFinger.setVisibility(View.GONE);
		Hint.setVisibility(View.VISIBLE);
		PreviewBack.setVisibility(View.GONE);
		PreviewNext.setVisibility(View.GONE);
		BtnSave.setVisibility(View.GONE);
		CameraImage.setVisibility(View.GONE);
		CameraImage.setImageBitmap(null);
		Mode2Image.setImageBitmap(null);

		Measure.setBackgroundResource(R.drawable.btn_laser);
		int top = (exposure_layout.getHeight() - exposure.getHeight()) / 2;
		if (fixdata) {
			top = (int) ((exposure_layout.getHeight() - exposure.getHeight()) * 0.75);    
		}
		SetViewLayout(exposure, exposure.getLeft(), top, false, false, true);
		setExposure(top);
	}
    
    /**
     * Switches to the still-image layout: points and lines show unless the spot is being edited,
     * both image views get saveimage, the laser is turned off and the horizon and hints hide.
     */
    private void CloseCameraLayout() {

		setEnableBtn(true);
		isDrag = false;
		if (editmode != true) {
			PointA.setVisibility(View.VISIBLE);
			PointB.setVisibility(View.VISIBLE);
			PointC.setVisibility(View.VISIBLE);
			PointD.setVisibility(View.VISIBLE);
			drawLine.setVisibility(View.VISIBLE);
		}

		Message msg = new Message(); 
		msg.what=CLOSE_LASER;
		handler.sendMessage(msg);

		Target.setVisibility(View.VISIBLE);
		CameraImage.setVisibility(View.VISIBLE);
		CameraImage.setImageBitmap(saveimage);
		Mode2Image.setImageBitmap(saveimage);
		drawLine.setAngle(Xd,Yd);
		drawHorizon.setVisibility(View.GONE);
		Hint.setVisibility(View.GONE);
		PreviewBack.setVisibility(View.GONE);
		PreviewNext.setVisibility(View.GONE);
		BtnSave.setVisibility(View.GONE);
		GuideHint();
	}
    
    /**
     * On: only Target shows and drags (ChangePoint 999), the magnifier opens and stays,
     * PreviewNext confirms the spot and the finger animation plays. Off: points and lines return
     * and the magnifier closes; when isDrag is set, placement restarts from PointCount 1.
     */
    private void EditMode(boolean on) {
		
		editmode = on;
		if (on) {
			ChangePoint = 999;
			ShowLog("*** EditMode ***");
			Target.setVisibility(View.VISIBLE);
			PointA.setVisibility(View.INVISIBLE);
			PointB.setVisibility(View.INVISIBLE);
			PointC.setVisibility(View.INVISIBLE);
			PointD.setVisibility(View.INVISIBLE);
			drawLine.setVisibility(View.INVISIBLE);
			Mode2View.setVisibility(View.VISIBLE);
			SetCloseMode2Timer(false);
			ChangeMode2(Target, SaveLaserX, SaveLaserY);
			PreviewBack.setVisibility(View.GONE);

			PreviewNext.setVisibility(View.VISIBLE);
			BtnSave.setVisibility(View.GONE);
			HintFinger.setVisibility(View.VISIBLE);
			// Stopping first makes start replay the finger animation from its first frame.
			AnimationDrawable BtnAnime = (AnimationDrawable)HintFinger.getBackground();        
	        if(BtnAnime.isRunning()){
	        	BtnAnime.stop(); 
	        }
	        
	        BtnAnime.start();
		} else {
			ChangePoint = 1;
			PreviewNext.setVisibility(View.GONE);
			BtnSave.setVisibility(View.GONE);
			PointA.setVisibility(View.VISIBLE);
			PointB.setVisibility(View.VISIBLE);
			PointC.setVisibility(View.VISIBLE);
			PointD.setVisibility(View.VISIBLE);
			drawLine.setVisibility(View.VISIBLE);
			Mode2View.setVisibility(View.INVISIBLE);
			if (isDrag) {
				PointCount = 1;
				ChangePoint = 999;
				setPointDrag();
			}
			HintFinger.setVisibility(View.GONE);       
		}
	}
    
    /**
     * On first use it stores the default calibration and sets FirstUse to 1, so later calls skip
     * this. It then stores the page, shows the menu layout and sets the item images: page 0 holds
     * items 1-3, page 1 items 4-6, page 2 items 7-9.
     */
    private void MenuMode(int Page) {
    	
		if (FirstUse == 0) {
			FirstUse = 1;
			GetDefaultFix();
			SaveData();
			check_camera_layout.setVisibility(View.GONE);
		}
		MenuPage = Page;
		globalVariable.UpdateData("MenuPage", String.valueOf(MenuPage));
		ShowView(null, null);
		menu_layout.setVisibility(View.VISIBLE);
		main_layout.setVisibility(View.GONE);
    	guide_layout.setVisibility(View.GONE);
    	paper_layout.setVisibility(View.GONE);
    	
		CameraView.setVisibility(View.GONE);

		menu_select_back.setVisibility(View.VISIBLE);
		menu_select_next.setVisibility(View.VISIBLE);
		
		switch (MenuPage) {
		case 0:
			menu_select_1.setBackgroundResource(R.drawable.photogra_menu1);
			menu_select_2.setBackgroundResource(R.drawable.photogra_menu2);
			menu_select_3.setBackgroundResource(R.drawable.photogra_menu3);
			break;

		case 1:
			menu_select_1.setBackgroundResource(R.drawable.photogra_menu4);
			menu_select_2.setBackgroundResource(R.drawable.photogra_menu5);
			menu_select_3.setBackgroundResource(R.drawable.photogra_menu6);
			break;   
			
		case 2:
			menu_select_1.setBackgroundResource(R.drawable.photogra_menu7);
			menu_select_2.setBackgroundResource(R.drawable.photogra_menu8);
			menu_select_3.setBackgroundResource(R.drawable.photogra_menu9);
			break;   
		}
	}
    
    /**
     * Maps the scenario to capture settings. Items 1-2: wall direction 2, angle 1, wall hint.
     * Items 3-6: direction 1, ceiling angle 2, top hint. All others, including 0: direction 1,
     * floor angle 0, floor hint. Mode is 1 for items 3, 4, 5, 7 and 8 and 2 otherwise, so item 6
     * is a ceiling quadrangle and item 9 a floor quadrangle.
     */
    private void SetCameraAngle(boolean skip) {
		
		if (MenuNum == 3 || MenuNum == 4 || MenuNum == 5 || MenuNum == 7 || MenuNum == 8) {
			setMode(1);
		} else {
			setMode(2);
		}

		switch (MenuNum) {

		case 1:
		case 2:
			setDirectionType(2);
			angle = 1;
			ShowHintAnime("wall");
			break;

		case 3:
		case 4:
		case 5:
		case 6:
			setDirectionType(1);
			angle = 2;
			ShowHintAnime("top");
			break;

		default:
			setDirectionType(1);
			angle = 0;
			ShowHintAnime("floor");
			break;
		}
		GuideVideoNum = GUIDE_CAMERA;
		GuideMode(skip);
	}
    
    /**
     * Either shows the guide page for GuideVideoNum or, when skipping, performs that page's
     * action. Skipping is forced by SkipGuideType 1 and, in calibration, on the camera and
     * measuring pages. guide_next reuses the skip actions.
     */
    private void GuideMode(boolean skip) {
    	
    	ShowView(null, null);
    	CameraView.setVisibility(View.GONE);
    	paper_layout.setVisibility(View.GONE);
    	menu_layout.setVisibility(View.GONE);
		main_layout.setVisibility(View.GONE);
		
		if (SkipGuideType == 1) {
    		skip = true;
    	}
    	
		if (fixdata && (GuideVideoNum == GUIDE_CAMERA || GuideVideoNum == GUIDE_MEASURE)) {
			skip = true;
		}
		
		if (skip) {
			switch (GuideVideoNum) {
			
			// Hardware step: an unknown model (camera type 0) must choose a camera position on
			// check_camera_layout; a known one gets Lx 2.9 and Ly 0.6 and goes to the menu.
			case GUIDE_HARDWARE:   //連接設備
				getDevice();
				if (drawLine.getType_Cam() == 0) {
					check_camera_layout.setVisibility(View.VISIBLE);
				} else {
					Luy = 0;
					Lx = 2.9;
					Ly = 0.6 - Luy;
					drawLine.setLuy(Luy);
					SaveData();
					main_select_1.performClick();
				}
				break;

			case GUIDE_BLE:
				break;	
			
			// Calibration page skipped: straight to the paper choice.
			case GUIDE_CALIBRATION:
				guide_layout.setVisibility(View.GONE);
		    	menu_layout.setVisibility(View.GONE);
				main_layout.setVisibility(View.GONE);
				paper_layout.setVisibility(View.VISIBLE);
				break;
				
			case GUIDE_CAMERA:   //拍照
				CameraStart();
				break;

			case GUIDE_MEASURE:   //紅點工作
				GetRedPoint();
				break;
			}
			
		} else {
			guide_layout.setVisibility(View.VISIBLE);
			
	    	guide_back.setVisibility(View.GONE);
	    	guide_next.setVisibility(View.GONE);
	    	guide_center_pic.setVisibility(View.GONE);
	    	
	    	switch (GuideVideoNum) {
			
			case GUIDE_HARDWARE:   //連接設備
				guide_next.setVisibility(View.VISIBLE);
				guide_banner.setBackgroundResource(R.drawable.guide_1);
				guide_center_pic.setBackgroundResource(R.drawable.guide_1_pic_1);
				guide_center_pic.setVisibility(View.VISIBLE);
				break;

			case GUIDE_BLE:
				// Already connected, so there is nothing to show and the menu opens.
				if (globalVariable.BLE.isConnect()) {
					main_select_1.performClick();
				} else {
					guide_back.setVisibility(View.VISIBLE);
					
					guide_banner.setBackgroundResource(R.drawable.guide_2);
					guide_center_pic.setBackgroundResource(R.drawable.guide_2_pic_1);
					guide_center_pic.setVisibility(View.VISIBLE);
				}
				break;	
			
			case GUIDE_CALIBRATION:
				guide_back.setVisibility(View.VISIBLE);
				guide_next.setVisibility(View.VISIBLE);
				
				guide_banner.setBackgroundResource(R.drawable.guide_3);
				guide_center_pic.setBackgroundResource(R.drawable.guide_3_pic_1);
				guide_center_pic.setVisibility(View.VISIBLE);
				break;
				
			case GUIDE_CAMERA:   //拍照
				guide_back.setVisibility(View.VISIBLE);
				guide_next.setVisibility(View.VISIBLE);
				
				guide_banner.setBackgroundResource(R.drawable.guide_4);
				switch (MenuNum) {
				case 1:
					guide_center_pic.setBackgroundResource(R.drawable.guide_4_pic_1);
					break;

				case 2:    
			    	guide_center_pic.setBackgroundResource(R.drawable.guide_4_pic_2);
					break;
					
				case 3:    
			    	guide_center_pic.setBackgroundResource(R.drawable.guide_4_pic_3);
					break;
					
				case 4:    
			    	guide_center_pic.setBackgroundResource(R.drawable.guide_4_pic_4);
					break;
					
				case 5:    
			    	guide_center_pic.setBackgroundResource(R.drawable.guide_4_pic_5);
					break;
					
				case 6:    
			    	guide_center_pic.setBackgroundResource(R.drawable.guide_4_pic_6);
					break;
					
				case 7:    
					guide_center_pic.setBackgroundResource(R.drawable.guide_4_pic_7);
					break;
					
				case 8:    
					guide_center_pic.setBackgroundResource(R.drawable.guide_4_pic_8);
					break;

				case 9:
					guide_center_pic.setBackgroundResource(R.drawable.guide_4_pic_9);
					break;
				}
				guide_center_pic.setVisibility(View.VISIBLE);
				break;

			case GUIDE_MEASURE:   //紅點工作
				guide_back.setVisibility(View.VISIBLE);
				guide_next.setVisibility(View.VISIBLE);
				
				guide_banner.setBackgroundResource(R.drawable.guide_5);
				switch (MenuNum) {
				case 1:
					guide_center_pic.setBackgroundResource(R.drawable.guide_5_pic_1);
					break;

				case 2:    
			    	guide_center_pic.setBackgroundResource(R.drawable.guide_5_pic_2);
					break;
					
				case 3:    
			    	guide_center_pic.setBackgroundResource(R.drawable.guide_5_pic_3);
					break;
					
				case 4:    
			    	guide_center_pic.setBackgroundResource(R.drawable.guide_5_pic_4);
					break;
					
				case 5:    
			    	guide_center_pic.setBackgroundResource(R.drawable.guide_5_pic_5);
					break;
					
				case 6:    
			    	guide_center_pic.setBackgroundResource(R.drawable.guide_5_pic_6);
					break;
					
				case 7:    
					guide_center_pic.setBackgroundResource(R.drawable.guide_5_pic_7);
					break;
					
				case 8:    
					guide_center_pic.setBackgroundResource(R.drawable.guide_5_pic_8);
					break;

				case 9:
					guide_center_pic.setBackgroundResource(R.drawable.guide_5_pic_9);
					break;
				}
				guide_center_pic.setVisibility(View.VISIBLE);
				break;
			}
		}
	}
    
    /**
     * Shows whether the live angle is acceptable by fading HintMeasure and HintOK, with
     * CheckAngle's limits but strict: for the floor, roll must be above 10 and below 70. Before
     * the laser is on, HintMeasure shows and HintOK hides; in 3D with an angle other than 0 or 2
     * the alphas stay as they were. GuideType 0 hides HintMeasure, and off the camera everything
     * hides.
     */
    private void GuideHint() {
    	
    	if (isCamera) {
	    	if (iPinType) {
	    		if (fixdata) {
	    			if (Math.abs(roll) < difference && Math.abs(pitch) < difference) {
	    				HintMeasure.setAlpha((float) 1.0);
			    		HintOK.setAlpha((float) 1.0);
	    			} else {
	    				HintMeasure.setAlpha((float) 0.0);
			    		HintOK.setAlpha((float) 0.0);
	    			}

	    		} else if (DirectionType == 1) {
	    			if (angle == 0) {      //地板
	    				if (Math.abs(pitch) < difference && Math.abs(roll) > 10 && Math.abs(roll) < 70) {
		    				HintMeasure.setAlpha((float) 1.0);
		    				HintOK.setAlpha((float) 1.0);
		    			} else {
		    				HintMeasure.setAlpha((float) 0.0);
		    				HintOK.setAlpha((float) 0.0);
		    			}
	    			} else if (angle == 2) {      //天花板
	    				if (Math.abs(pitch) < difference && Math.abs(roll) > 110 && Math.abs(roll) < 170) {
		    				HintMeasure.setAlpha((float) 1.0);
		    				HintOK.setAlpha((float) 1.0);
		    			} else {
		    				HintMeasure.setAlpha((float) 0.0);
		    				HintOK.setAlpha((float) 0.0);
		    			}
	    			}
	    		} else {
	    			if (Math.abs(pitch) < difference && Math.abs(roll - 90) < difference) {
	    				HintMeasure.setAlpha((float) 1.0);
	    				HintOK.setAlpha((float) 1.0);
	    			} else {
	    				HintMeasure.setAlpha((float) 0.0);
	    				HintOK.setAlpha((float) 0.0);
	    			}
	    		}
	    		
	    	} else {
	    		HintMeasure.setAlpha((float) 1.0);
	    		HintOK.setAlpha((float) 0.0);
	    	}
	    	
	    	HintOK.setVisibility(View.VISIBLE);
	    	
	    	if (GuideType == 1) {
	    		GuideClose.setVisibility(View.VISIBLE);
	       		GuideOpen.setVisibility(View.GONE);
	       		HintMeasure.setVisibility(View.VISIBLE);
	       	} else {
	       		GuideClose.setVisibility(View.GONE);
	       		GuideOpen.setVisibility(View.VISIBLE);
	       		HintMeasure.setVisibility(View.GONE);
	       		HintMeasure.setAlpha((float) 0.0);
	       	}
    	} else {
    		HintMeasure.setVisibility(View.GONE);
    		HintMeasure.setAlpha((float) 0.0);
    		HintOK.setVisibility(View.GONE);
    		HintOK.setAlpha((float) 0.0);    
    		GuideClose.setVisibility(View.GONE);
    		GuideOpen.setVisibility(View.GONE);
    	}
	}
    
    /**
     * Shows the capture full screen with retake and next and hides lines, horizon and popups;
     * calibration always measures in mode 2.
     */
    private void PreviewPhoto() {
    	
		if (fixdata) {
			setMode(2);
		}
		ShowView(null, null);
		Mode2View.setVisibility(View.INVISIBLE);        
		isExposure = false;
		exposure_layout.setVisibility(View.INVISIBLE);

		guide_layout.setVisibility(View.GONE);
    	menu_layout.setVisibility(View.GONE);
		main_layout.setVisibility(View.GONE);
    	paper_layout.setVisibility(View.GONE);

		PreviewBack.setVisibility(View.VISIBLE);
		PreviewNext.setVisibility(View.VISIBLE);
		BtnSave.setVisibility(View.GONE);
		CameraImage.setVisibility(View.VISIBLE);
		CameraImage.setImageBitmap(saveimage);

		drawLine.setVisibility(View.GONE);
		drawHorizon.setVisibility(View.GONE);
		Hint.setVisibility(View.GONE);

		Measure.setBackgroundResource(R.drawable.btn_camera);
		setEnableBtn(false);
		GuideHint();
	}
    
    /**
     * Points must be confirmed in a fixed order, and PointCount advances only when the touched
     * point (ChangePoint) is the expected one. In mode 2 the order is A, B, D, C: from 1, touching
     * A gives 2 and selects B, B gives 3 and selects D, D gives 4 and selects C, C gives 5. Mode 1
     * uses D, A, B, C. Points already reached stay enabled, and at 5 PreviewNext appears.
     */
    private void setPointDrag() {
		ShowView(null, null);
		isDrag = true;
		BtnSave.setVisibility(View.GONE);
		drawLine.setShowString(false);

		PointA.setEnabled(false);
		PointB.setEnabled(false);
		PointC.setEnabled(false);
		PointD.setEnabled(false);
		PointA.setSelected(false);
		PointB.setSelected(false);
		PointC.setSelected(false);
		PointD.setSelected(false);

		if (Mode == 2) {
			if (PointCount == 1 && ChangePoint == 1) {
				PointCount++;
			}
			if (PointCount == 2 && ChangePoint == 2) {
				PointCount++;
			}
			if (PointCount == 3 && ChangePoint == 4) {
				PointCount++;
			}
			if (PointCount == 4 && ChangePoint == 3) {
				PointCount++;
			}
			switch (PointCount) {
			case 2:
				PointB.setSelected(true);
				break;
			case 3:
				PointD.setSelected(true);
				break;
			case 4:
				PointC.setSelected(true);
				break;
			}
			// each case falls through, so every point reached so far stays enabled
			switch (PointCount) {
			default:
				PointC.setEnabled(true);
			case 3:
				PointD.setEnabled(true);
			case 2:
				PointB.setEnabled(true);
			case 1:
				PointA.setEnabled(true);
				break;
			}
		} else {
			if (PointCount == 1 && ChangePoint == 4) {
				PointCount++;
			}
			if (PointCount == 2 && ChangePoint == 1) {
				PointCount++;
			}
			if (PointCount == 3 && ChangePoint == 2) {
				PointCount++;
			}
			if (PointCount == 4 && ChangePoint == 3) {
				PointCount++;
			}
			switch (PointCount) {
			case 2:
				PointA.setSelected(true);
				break;
			case 3:
				PointB.setSelected(true);
				break;
			case 4:
				PointC.setSelected(true);
				break;
			}
			// each case falls through, so every point reached so far stays enabled
			switch (PointCount) {
			default:
				PointC.setEnabled(true);
			case 3:
				PointB.setEnabled(true);
			case 2:
				PointA.setEnabled(true);
			case 1:
				PointD.setEnabled(true);
				break;
			}
		}
		if (PointCount >= 5) {
			PreviewNext.setVisibility(View.VISIBLE);
		} else {
			PreviewNext.setVisibility(View.GONE);
		}
		drawLine.setPointCount(PointCount);
	}
	
    /**
     * Same pattern as CloseLaserTimer, but posting code 1.
	 *
	 * Fires once, 2000 ms after SetCloseMode2Timer(true), posting what=1.
	 */
	private class CloseMode2Timer extends TimerTask {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = CLOSE_MODE2_TIMER;
			handler.sendMessage(msg);
		}
	}
	
  	/**
  	 * Picks a raw video by guide page: by scenario on the camera and measuring pages and by Begin
  	 * on the hardware page, with guide_1_mp4_1 for anything unmatched. The camera view is hidden
  	 * during playback and restored on exit or completion.
  	 */
  	private void PlayGuideVideo(int Begin) {
  		int videoid = R.raw.guide_1_mp4_1;
  		
  		if(CameraView.getVisibility() == View.VISIBLE)
  			CameraView.setVisibility(View.INVISIBLE);  			
  		
  		switch(GuideVideoNum) {
  			case GUIDE_HARDWARE:
  				switch(Begin) {
	  				case 1:
	  					videoid = R.raw.guide_1_mp4_1;
	  					break;
  					case 2:
  						videoid = R.raw.guide_1_mp4_2;
  						break;
  					case 3:
  						videoid = R.raw.guide_1_mp4_3;
  						break;
  				}
  				break;
  			case GUIDE_BLE:
  				videoid = R.raw.guide_2_mp4_1;
  				break;
  			case GUIDE_CALIBRATION:
  				videoid = R.raw.guide_3_mp4_1;
  				break;
  			case GUIDE_CAMERA:
  				switch(MenuNum) {
  				case 1:
  					videoid = R.raw.guide_4_mp4_1;
  					break;
  				case 2:
  					videoid = R.raw.guide_4_mp4_2;
  					break;
  				case 3:
  					videoid = R.raw.guide_4_mp4_3;
  					break;
  				case 4:
  					videoid = R.raw.guide_4_mp4_4;
  					break;
  				case 5:
  					videoid = R.raw.guide_4_mp4_5;
  					break;
  				case 6:
  					videoid = R.raw.guide_4_mp4_6;
  					break;
  				case 7:
  					videoid = R.raw.guide_4_mp4_7;
  					break;
  				case 8:
  					videoid = R.raw.guide_4_mp4_8;
  					break;
  				case 9:
  					videoid = R.raw.guide_4_mp4_9;
  					break;  					  					
  				}
  				break;
  			case GUIDE_MEASURE:
  				switch (MenuNum) {
				case 1:
					videoid = R.raw.guide_5_mp4_1;
					break;
				case 2:
					videoid = R.raw.guide_5_mp4_2;
					break;
				case 3:
					videoid = R.raw.guide_5_mp4_3;
					break;
				case 4:
					videoid = R.raw.guide_5_mp4_4;
					break;
				case 5:
					videoid = R.raw.guide_5_mp4_5;
					break;
				case 6:
					videoid = R.raw.guide_5_mp4_6;
					break;
				case 7:
					videoid = R.raw.guide_5_mp4_7;
					break;
				case 8:
					videoid = R.raw.guide_5_mp4_8;
					break;
				case 9:
					videoid = R.raw.guide_5_mp4_9;
					break;					  					
				}
				break;
  		}

	    video.setVisibility(View.VISIBLE);
	    CustomVideoController mediaController = new CustomVideoController(this);
	    mediaController.setOnExitListener(new CustomVideoController.OnExitListener(){
	    @Override
	    public void OnExit() {
	        video.stopPlayback();
	        video.setVisibility(View.GONE);
	        if(CameraView.getVisibility() == View.INVISIBLE)
	        	CameraView.setVisibility(View.VISIBLE);  
	      }
	    });
	    mediaController.setAnchorView(video);
	    video.setMediaController(mediaController);

	    // An android.resource URI built from the package name and the resource id.
	    String UrlName = "android.resource://" + getPackageName() + "/" + videoid;
 		Uri uri = Uri.parse(UrlName);

	    video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
	          @Override
	          public void onPrepared(MediaPlayer mp) {
	        	   video.start();               
		      }
	    });

	    video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	         @Override
	         public void onCompletion(MediaPlayer player) {
	            video.stopPlayback();
	            video.setVisibility(View.GONE);
	            if(CameraView.getVisibility() == View.INVISIBLE)
			        CameraView.setVisibility(View.VISIBLE);  
	        }
	    });
	      
	    // Setting the path starts preparation; onPrepared then starts playback.
	    video.setVideoPath(uri.toString());
  	}
  	
	/**
	 * Returns to the live camera for the current scenario: resumes the repeating preview, hands
	 * the paper size and calibration flag to the drawing views, turns the laser off, resets the
	 * layout and clears inCamera so one capture can run. MenuSub shows the scenario icon, none in
	 * calibration.
	 */
	private void CameraStart() {
		restartCamera();
		ShowView(null , null);
		drawLine.setSetWidth(setWidth);
		drawLine.setSetHeight(setHeight);
		drawHorizon.setfixdata(fixdata);
		Message msg = new Message();
		msg.what = CLOSE_LASER;
		handler.sendMessage(msg);
		
		guide_layout.setVisibility(View.GONE);
		menu_layout.setVisibility(View.GONE);
		main_layout.setVisibility(View.GONE);
		paper_layout.setVisibility(View.GONE);
		
		OpenCameraLayout();

		CameraView.setVisibility(View.GONE);
		CameraView.setVisibility(View.VISIBLE);
		inCamera = false;
		
		if(fixdata) {
			MenuSub.setVisibility(View.GONE);
		} else {
			MenuSub.setVisibility(View.VISIBLE);
			switch(MenuNum) {
				case 1:
					MenuSub.setBackgroundResource(R.drawable.btn_menu_mini_1);
					break;
				case 2:
					MenuSub.setBackgroundResource(R.drawable.btn_menu_mini_2);
					break;
				case 3:
					MenuSub.setBackgroundResource(R.drawable.btn_menu_mini_3);
					break;
				case 4:
					MenuSub.setBackgroundResource(R.drawable.btn_menu_mini_4);
					break;
				case 5:
					MenuSub.setBackgroundResource(R.drawable.btn_menu_mini_5);
					break;
				case 6:
					MenuSub.setBackgroundResource(R.drawable.btn_menu_mini_6);
					break;
				case 7:
					MenuSub.setBackgroundResource(R.drawable.btn_menu_mini_7);
					break;
				case 8:
					MenuSub.setBackgroundResource(R.drawable.btn_menu_mini_8);
					break;
				case 9:
					MenuSub.setBackgroundResource(R.drawable.btn_menu_mini_9);
					break;	
				default:
					MenuSub.setBackgroundResource(0);
					break;
			}
		}
	}

	/**
	 * Places a view and records its position in both systems. With Offset true, x and y are image
	 * pixels and the view position is x * ViewScale; otherwise they are view pixels and the image
	 * position is x / ViewScale. With isCenter the view's centre sits on the point, otherwise its
	 * top-left does and the recorded image position moves to its centre. Offset and isCenter with
	 * x 2000, ViewScale 0.25 and width 60 give a left margin of 470.
	 */
	private void SetViewLayout(View View, int x, int y, boolean isCenter, boolean Offset, boolean isChangeMode2) {
		ViewGroup.MarginLayoutParams margin;
		int x_offset = x, y_offset = y;
		// The parameter named View hides the android.view.View class in this method, so
		// View.getWidth() and View.getId() read the argument.
		margin = new ViewGroup.MarginLayoutParams(View.getLayoutParams());

		// x/y end up in image coordinates, x_offset/y_offset in view coordinates
		if(Offset) {
			x_offset = (int) ((double)x * ViewScale);
			y_offset = (int) ((double)y * ViewScale);
		} else {
			x = (int) ((double)x / ViewScale);
			y = (int) ((double)y / ViewScale);
		}

		if(isCenter) {
			margin.setMargins(x_offset - View.getWidth() / 2, y_offset - View.getHeight() / 2, -View.getWidth(), -View.getHeight());
			x_offset -= View.getWidth() / 2;
			y_offset -= View.getHeight() / 2;
		} else {
			margin.setMargins(x_offset, y_offset, -View.getWidth(), -View.getHeight());
			x += View.getWidth() / 2 / ViewScale;
			y += View.getHeight() / 2 / ViewScale;
		}
	        
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(margin);
		View.setLayoutParams(layoutParams);

		// Target stores SaveLaserX and SaveLaserY; each point stores its pair of original fields
		// and sends drawLine both its view top-left and its image centre.
		switch(View.getId()) {
			case R.id.Target:
				SaveLaserX = x;
				SaveLaserY = y;
				drawLine.setSaveLaser(SaveLaserX, SaveLaserY);
				break;
			case R.id.PointA:
				original_x1 = x;
				original_y1 = y;
				drawLine.setPointA(x_offset,y_offset);
				drawLine.setsPointA(x,y);
				break;
			case R.id.PointB: 
				original_x2 = x;
				original_y2 = y;
				drawLine.setPointB(x_offset,y_offset);
				drawLine.setsPointB(x,y);
				break;
			case R.id.PointC:
				original_x3 = x;
				original_y3 = y;
				drawLine.setPointC(x_offset,y_offset);
				drawLine.setsPointC(x,y);
				break;
			case R.id.PointD:
				original_x4 = x;
				original_y4 = y;
				drawLine.setPointD(x_offset,y_offset);
				drawLine.setsPointD(x,y);
				break;				
			default:
				break;
		}
		if(View.getId() != R.id.Mode2Image && View.getId() != R.id.Mode2View && isChangeMode2) 
			ChangeMode2(View, x, y);
	}
	/**
	 * Moves Target's centre to an image position and refreshes the magnifier around it.
	 */
	private void ChangeTarget(int x, int y) {
		SaveLaserX = x;
		SaveLaserY = y;
		drawLine.setSaveLaser(SaveLaserX,SaveLaserY);
		SetViewLayout(Target, SaveLaserX, SaveLaserY, true ,true , true);
	}
	/**
	 * Shifts the magnified image so that image point (x, y) sits at the magnifier centre: with
	 * Mode2Ratio 0.5, x 2000 and a 300 px magnifier, the image's left is -1000 + 150 = -850. The
	 * magnifier sits up and left of the given view by its own size plus 10 px, never nearer than
	 * 10 px to the top or left edge.
	 */
	private void ChangeMode2(View View, double x, double y) {
		SetViewLayout(Mode2Image, (int) (-x * Mode2Ratio + Mode2View.getWidth() / 2), (int) (-y * Mode2Ratio + Mode2View.getHeight() / 2), false, false, false);
		double X = View.getLeft() - Mode2View.getWidth() - 10;
		double Y = View.getTop() - Mode2View.getHeight() - 10;
		if(X <= 10){X = 10;}
		if(Y <= 10){Y = 10;}
		
		SetViewLayout(Mode2View, (int)X, (int)Y, false ,false ,false);
	}
	/**
	 * Always cancels any pending auto-close and replaces timer and task. true schedules a fresh
	 * close in 2000 ms; false leaves the magnifier open until another call.
	 */
	private void SetCloseMode2Timer(boolean open) {
		try {
			closeMode2Timer.cancel();
			closeMode2Timer = new CloseMode2Timer();
			closetimer.purge();
            closetimer.cancel(); // cancel
            closetimer = new Timer();
		} catch (Exception e) {}
		if (open) {
			closetimer.schedule(closeMode2Timer, 2000);
		}
	}
	/**
	 * Takes the capture's real size and fits center_block to it, keeping the aspect. A 4032 x 3024
	 * capture in a 1600 x 1000 block would be 1200 tall scaled by width, so it is scaled by height
	 * to 1333 x 1000 and ViewScale becomes about 0.33. Mode2Ratio uses center_block.getWidth(),
	 * which still reports the size from the last layout pass, and is capped at 1.
	 */
	private void CheckPixel() {
		WidthPixel = saveimage.getWidth();
		HeightPixel = saveimage.getHeight();
		// This value is only logged; both branches below replace ViewScale with the fit ratio.
		ViewScale = (double) CameraView.getHeight() / HeightPixel; // View height / image height
		drawLine.setSize(WidthPixel, HeightPixel);
		
		globalVariable.ShowLog("WidthPixel:"+WidthPixel);
		globalVariable.ShowLog("HeightPixel:"+HeightPixel);
		globalVariable.ShowLog("ViewScale:"+ViewScale);
		
		int design_width = center_block.getWidth();
		int design_height = center_block.getHeight();
		
		globalVariable.ShowLog("design_width:"+design_width);
		globalVariable.ShowLog("design_height:"+design_height);
		
		double ratio_w = (double) design_width / WidthPixel;
		double ratio_h = (double) design_height / HeightPixel;
		
		globalVariable.ShowLog("ratio_w:"+ratio_w);
		globalVariable.ShowLog("ratio_h:"+ratio_h);
		
		ViewGroup.LayoutParams lp = center_block.getLayoutParams();
		
		if (HeightPixel * ratio_w < design_height) {
			lp.width = (int) (WidthPixel * ratio_w);
			lp.height = (int) (HeightPixel * ratio_w); 
			ViewScale = ratio_w;
		} else {
			lp.width = (int) (WidthPixel * ratio_h);
			lp.height = (int) (HeightPixel * ratio_h); 
			ViewScale = ratio_h;
		}
		
		center_block.setLayoutParams(lp);
		
		Mode2Ratio = (double)center_block.getWidth() * 3 / WidthPixel;
		globalVariable.ShowLog("center_block:"+center_block.getWidth());
		globalVariable.ShowLog("WidthPixel:"+WidthPixel);
		globalVariable.ShowLog("Mode2Ratio:"+Mode2Ratio);
		
		if(Mode2Ratio > 1) {
			Mode2Ratio = 1;
		}
		
		lp = Mode2Image.getLayoutParams();
		lp.width = (int)(WidthPixel * Mode2Ratio);
		lp.height = (int)(HeightPixel * Mode2Ratio);
		
		globalVariable.ShowLog("w:"+lp.width + " h:"+lp.height);
		Mode2Image.setLayoutParams(lp);
	}
	/**
	 * Turns a capture into an editable measurement: sizes the views, runs drawLine.Adjust for
	 * fresh captures outside calibration, lays out default points, finds the laser spot in a
	 * downscaled copy and refines it at full size, detects paper corners in mode 2, then switches
	 * to the still layout. Calibration and wall shots start with laser-spot editing; other shots
	 * go straight to point placement.
	 */
	private void 	GetRedPoint() {
		if(saveimage == null) return;
		CameraView.setVisibility(View.GONE);
		
		guide_layout.setVisibility(View.GONE);
		menu_layout.setVisibility(View.GONE);
		main_layout.setVisibility(View.GONE);
		paper_layout.setVisibility(View.GONE);
		setting_layout.setVisibility(View.GONE);
		drawLine.setShowString(false);
		try {
			// The image has arrived, so any pending capture poll is dropped.
			waitCameraTimer.cancel();
			waitCameraTimer = new WaitCameraTimer();
			wcTimer.purge();
            wcTimer.cancel(); // cancel
            wcTimer = new Timer();
		} catch(Exception e){e.printStackTrace();}
		CheckPixel();
		// Opened photos skip Adjust and keep the angles restored from their pixel column.
		if (!fixdata && !isPhoto){
			ShowLog("\n\n *** Adjust input ***"+
				"\nDevice:"+df.format(drawLine.getDevice())+
				"\nth1xc:"+df.format(drawLine.getTh1xc())+
				"\nth1yc:"+df.format(drawLine.getTh1yc())+
				"\nth2xc:"+df.format(drawLine.getTh2xc())+
				"\nth2yc:"+df.format(drawLine.getTh2yc())+
				"\nD:"+df.format(SetDline)+
				"\nthgp:"+df.format(Xd)+
				"\nthgr:"+df.format(Yd));
			drawLine.Adjust();
			ShowLog("\n\n *** Adjust output ***"+
				"\nth1x:"+df.format(drawLine.getTh1x())+
				"\nth1y:"+df.format(drawLine.getTh1y())+
				"\nth2x:"+df.format(drawLine.getTh2x())+
				"\nth2y:"+df.format(drawLine.getTh2y()));
			ShowLog("\n\n *** Adjust info ***"+
				"\nDth1xc:"+df.format(drawLine.getDth1xc())+
				"\nDth1yc:"+df.format(drawLine.getDth1yc())+
				"\nDth2xc:"+df.format(drawLine.getDth2xc())+
				"\nDth2yc:"+df.format(drawLine.getDth2yc())+
				"\nDthgp:"+df.format(drawLine.getDthgp())+
				"\nDthgr:"+df.format(drawLine.getDthgr()));
		}
		ShowLog("D:"+df.format(SetDline));
		ShowLog("*** Menu Mode:"+MenuNum+" ***");
		if(!fixdata) {
			if(DirectionType == 2) { 
				ShowLog("*** Wall/Quadrangle start ***");
			} else {
				if(Mode == 2) ShowLog("*** 3D/Quadrangle start ***");
				else ShowLog("*** 3D/3Axes start ***");
			}
		}
		ShowLog("*** GetRedPoint ***");
		
		// Default points on a quarter grid in view pixels: 4032 x 3024 at ViewScale 0.25 gives
		// x_offset 252 and y_offset 189. Mode 2 puts them at the four inner quarter corners; mode
		// 1 puts A and D in the middle column, flipped top to bottom when Yd is over 90.
		int x_offset = (int) (WidthPixel / 4 * ViewScale);
		int y_offset = (int) (HeightPixel / 4 * ViewScale);
		
		if(Mode == 2) {
			SetViewLayout(PointA, x_offset, y_offset, true, false, false);
			SetViewLayout(PointB, x_offset * 3, y_offset, true, false, false);
			SetViewLayout(PointC, x_offset, y_offset * 3, true, false, false);
			SetViewLayout(PointD, x_offset * 3, y_offset * 3, true, false, false);
		} else {
			if(Yd > 90) {
				SetViewLayout(PointA, x_offset * 2, y_offset * 3, true, false, false);
				SetViewLayout(PointB, x_offset, y_offset, true, false, false);
				SetViewLayout(PointC, x_offset * 3, y_offset, true, false, false);
				SetViewLayout(PointD, x_offset * 2, y_offset * 2, true, false, false);
			} else {
				SetViewLayout(PointA, x_offset * 2, y_offset, true, false, false);
				SetViewLayout(PointB, x_offset, y_offset * 3, true, false, false);
				SetViewLayout(PointC, x_offset * 3, y_offset * 3, true, false, false);
				SetViewLayout(PointD, x_offset * 2, y_offset * 2, true, false, false);
			}
			
		}
		
		// Scale the image down to fit within 800x600 for red point detection
		float scaleWidth = 800f / saveimage.getWidth();
		float scaleHeight = 600f / saveimage.getHeight();
		// The smaller factor wins so both sides fit: 4032 x 3024 scales by about 0.198 to 800 x
		// 600.
		float scale = ((scaleWidth > scaleHeight)? scaleHeight : scaleWidth);
		
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		Bitmap newbimap = Bitmap.createBitmap(saveimage, 0, 0 , saveimage.getWidth() , saveimage.getHeight() , matrix, true);
		int nW = newbimap.getWidth();
		int nH = newbimap.getHeight();
		int[] tImgInt = new int[nW * nH];
		newbimap.getPixels(tImgInt, 0, nW, 0, 0, nW, nH);
		// The search starts from the image centre in full-size pixels.
		double[] target = {saveimage.getWidth() / 2, saveimage.getHeight() / 2};
		
		globalVariable.ShowLog("saveimage.getWidth():" + saveimage.getWidth());
		globalVariable.ShowLog("saveimage.getHeight():" + saveimage.getHeight());
				
		for (int y=0; y<nH; y++) {
			for (int x=0; x<nW; x++) {
				int i = y*nW + x;
				// Unpacks each ARGB pixel into red, green and blue values from 0 to 255 in the
				// shared buffers.
				pR[i] = (short) ((tImgInt[i]&0x00FF0000)>>16);
				pG[i] = (short) ((tImgInt[i]&0x0000FF00)>>8);
				pB[i] = (short) ((tImgInt[i]&0x000000FF)>>0);
			}
		}
		int err = 0;
		try {
			graphic.ImgSetSize(nW, nH, nW);
			graphic.ImgSetRec(0, 0, nW-10, nH-10);
			graphic.ImgSetRGB(pR, pG, pB);
			graphic.ImgSetYCbCr(pY, pCb, pCr);
			graphic.RedPointInit();
			err = graphic.RedPointLocate(2, target);
			// On success the spot found in the downscaled copy is divided by scale to give
			// full-size pixels; on any error code target is passed on unchanged. Either way
			// GetFingerPoint refines the spot in a full-resolution window.
			if (err == 0) {
				ShowLog("Err:" + err + " Point: " + (int) (target[0]/scale) + " , " + (int) (target[1]/scale));
				GetFingerPoint((int) (target[0]/scale) , (int) (target[1]/scale));
			} else {
				ShowLog("Err:" + err + " Point: " + (int) target[0] + " , " + (int) target[1]);
				GetFingerPoint((int) target[0] , (int) target[1]);
			}
		} catch (Exception e) {e.printStackTrace();}
		if(Mode == 2) {
			GetSquarePoint();
		}
		Mode2View.setVisibility(View.INVISIBLE);
		isExposure = false;
		exposure_layout.setVisibility(View.INVISIBLE);
		CloseCameraLayout();
		// Calibration and wall shots start by confirming the laser spot; others start placing
		// points from PointCount 1.
		if(fixdata || DirectionType == 2) {
			isDrag = true;
			EditMode(isDrag);
		} else {
			PointCount = 1;
			ChangePoint = 999;
			setPointDrag();
			ShowLogData();
		}
	}

	/**
	 * Refines a laser-spot guess in a full-resolution square around it. The side is
	 * Math.round(WidthPixel / 320) * 2 * 16, with the integer division first: 4032 / 320 = 12, so
	 * 384 px. The square is shifted to stay inside the image, so a tap at x 100 gives x2 0 and a
	 * start of 100. Target is placed whether or not the search succeeds.
	 */
	private void GetFingerPoint(int x1,int y1)
	{
		ShowLog("*** GetFingerPoint("+x1+","+y1+") ***");
		int PointWidth=Math.round(WidthPixel/320)*2*16;
		int x2=x1-PointWidth/2;//X起點
		int y2=y1-PointWidth/2;//Y起點
		
		if(x2<0) x2=0;
		if(x2+PointWidth>saveimage.getWidth()) x2=saveimage.getWidth()-PointWidth;
		if(y2<0) y2=0;
		if(y2+PointWidth>saveimage.getHeight()) y2=saveimage.getHeight()-PointWidth;
		
		Bitmap bitmap=Bitmap.createBitmap(saveimage, x2, y2, PointWidth, PointWidth);
		int width=bitmap.getWidth();
		int height=bitmap.getHeight();
		int[] pix=new int[width*height];
		bitmap.getPixels(pix, 0, width, 0, 0, width, height);
		
		double[] ivRedPoint=new double[2];
		// The tap, in window coordinates, is the starting guess for the red-point search: the
		// window centre unless the window was moved in from an edge.
		ivRedPoint[0]=x1-x2;
		ivRedPoint[1]=y1-y2;
		
		for(int h=0;h<height;h++) {//計算RGB
			for(int w=0;w<width;w++) {
				int p=h*width+w;
				pR[p]=(short)((pix[p]&0xff0000)>>16);
				pG[p]=(short)((pix[p]&0x00ff00)>>8);
				pB[p]=(short)((pix[p]&0x0000ff)>>0);
			}
		}
		try
		{
			graphic.ImgSetSize(width, height, width);
			graphic.ImgSetRec(0, 0, width-1, height-1);
			graphic.ImgSetRGB(pR, pG, pB);
			graphic.ImgSetYCbCr(pY, pCb, pCr);
			graphic.RedPointInit();
			int error=graphic.RedPointLocateSpecific(PointWidth, ivRedPoint);
			// The found point is moved from window coordinates back to image coordinates from the
			// window's origin. On any error code the tap position is kept unchanged.
			if(error==0){
				x1=x2+(int)ivRedPoint[0];
				y1=y2+(int)ivRedPoint[1];
			}
			ShowLog("Err:"+error+" Point: "+x1+" , "+y1);
			ChangeTarget(x1,y1);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Finds four paper corners in a copy scaled to fit 400 x 300. All eight inputs are seeded with
	 * 10, and A4CornerPoints' four x, y pairs are divided by scale to full size. Each is clamped
	 * so the point icon's half width in image pixels stays inside: a 60 px icon at ViewScale 0.25
	 * keeps x between 120 and WidthPixel - 120. The pairs go to PointA to PointD in order.
	 */
	private void GetSquarePoint()
	{
		ShowLog("*** GetSquarePoint ***");
		int saveWidth=400;//儲存的寬度
		int saveHeight=300;//儲存的高度
		float wScale=(float)saveWidth/saveimage.getWidth();
		float hScale=(float)saveHeight/saveimage.getHeight();
		float scale;
		if(wScale>hScale) scale=hScale;
		else scale=wScale;
		Matrix matrix=new Matrix();
		matrix.postScale(scale, scale);//長寬等比例縮放
		
		Bitmap bitmap=Bitmap.createBitmap(saveimage, 0, 0, saveimage.getWidth(), saveimage.getHeight(), matrix, true);
		int width=bitmap.getWidth();
		int height=bitmap.getHeight();
		int[] pix=new int[width*height];
		bitmap.getPixels(pix, 0, width, 0, 0, width, height);
		
		for(int h=0;h<height;h++) {//計算RGB & Y
			for(int w=0;w<width;w++) {
				int p=h*width+w;
				pR[p]=(short)((pix[p]&0xff0000)>>16);
				pG[p]=(short)((pix[p]&0x00ff00)>>8);
				pB[p]=(short)((pix[p]&0x0000ff)>>0);
				// pY receives the green channel, the same value as pG.
				pY[p]=(short)((pix[p]&0x00ff00)>>8);
			}
		}
		try
		{
			graphic.EdgeInit();
			
			graphic.ImgSetSize(width, height, width);
			graphic.ImgSetRGB(pR, pG, pB);
			graphic.ImgSetY(pY);
			
			graphic.A4Init();
			double[] dPoint=new double[8];
			int defaultX=10;
			
			for(int i=0;i<dPoint.length;i++) dPoint[i]=defaultX;
			graphic.A4CornerPoints(dPoint);
			
			original_x1=(int)(dPoint[0]/scale);
			original_y1=(int)(dPoint[1]/scale);
			original_x2=(int)(dPoint[2]/scale);
			original_y2=(int)(dPoint[3]/scale);
			original_x3=(int)(dPoint[4]/scale);
			original_y3=(int)(dPoint[5]/scale);
			original_x4=(int)(dPoint[6]/scale);
			original_y4=(int)(dPoint[7]/scale);
			
			int PointWidth=(int)(PointA.getWidth()/2/ViewScale);
			globalVariable.ShowLog("PointA.getWidth():"+PointA.getWidth());
			globalVariable.ShowLog("ViewScale:"+ViewScale);
			globalVariable.ShowLog("PointWidth:"+PointWidth);
			original_x1=original_x1<PointWidth?PointWidth:original_x1;
			original_x2=original_x2<PointWidth?PointWidth:original_x2;
			original_x3=original_x3<PointWidth?PointWidth:original_x3;
			original_x4=original_x4<PointWidth?PointWidth:original_x4;
			
			original_y1=original_y1<PointWidth?PointWidth:original_y1;
			original_y2=original_y2<PointWidth?PointWidth:original_y2;
			original_y3=original_y3<PointWidth?PointWidth:original_y3;
			original_y4=original_y4<PointWidth?PointWidth:original_y4;
			
			original_x1=original_x1>WidthPixel-PointWidth?WidthPixel-PointWidth:original_x1;
			original_x2=original_x2>WidthPixel-PointWidth?WidthPixel-PointWidth:original_x2;
			original_x3=original_x3>WidthPixel-PointWidth?WidthPixel-PointWidth:original_x3;
			original_x4=original_x4>WidthPixel-PointWidth?WidthPixel-PointWidth:original_x4;
			
			original_y1=original_y1>HeightPixel-PointWidth?HeightPixel-PointWidth:original_y1;
			original_y2=original_y2>HeightPixel-PointWidth?HeightPixel-PointWidth:original_y2;
			original_y3=original_y3>HeightPixel-PointWidth?HeightPixel-PointWidth:original_y3;
			original_y4=original_y4>HeightPixel-PointWidth?HeightPixel-PointWidth:original_y4;
			
			ShowLog("PointA: "+original_x1+" , "+original_y1);
			ShowLog("PointB: "+original_x2+" , "+original_y2);
			ShowLog("PointD: "+original_x3+" , "+original_y3);
			ShowLog("PointC: "+original_x4+" , "+original_y4);
			
			SetViewLayout(PointA, original_x1, original_y1, true, true, false);
	   		SetViewLayout(PointB, original_x2, original_y2, true, true, false);
	   		SetViewLayout(PointC, original_x3, original_y3, true, true, false);
	   		SetViewLayout(PointD, original_x4, original_y4, true, true, false);
	   		
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Asks whether to save before leaving a result; both answers then run the action named by
	 * SavePhotoNum. Yes first clicks BtnSave, No only hides it. With BtnSave hidden, the clicks
	 * that follow see no unsaved result and do not ask again.
	 */
	private void SaveAlert()//儲存照片提示
	{
		AlertDialog.Builder mbuilder=new AlertDialog.Builder(this);
		mbuilder.setTitle(getString(R.string.Save_Photo));
		mbuilder.setNegativeButton(getString(R.string.NO), new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				BtnSave.setVisibility(View.GONE);
				switch(SavePhotoNum){
				case SAVE_BACK://Home
					Home.performClick();
					break;
				case SAVE_MENU://MenuMode
					MenuMode(MenuPage);
					break;
				case SAVE_CAMERA://執行 SetCameraAngle 3D
					SetCameraAngle(true);
					break;
				case SAVE_CALIBRATION://CalibrationMode
					CalibrationMode();
					break;
				}
			}
		});
		mbuilder.setPositiveButton(getString(R.string.YES), new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				BtnSave.performClick();
				switch(SavePhotoNum){
				case SAVE_BACK://Home
					Home.performClick();
					break;
				case SAVE_MENU://MenuMode
					MenuMode(MenuPage);
					break;
				case SAVE_CAMERA://執行 SetCameraAngle 3D
					SetCameraAngle(true);
					break;
				case SAVE_CALIBRATION://CalibrationMode
					CalibrationMode();
					break;
				}
			}
		});
		mbuilder.show();
	}
	/**
	 * Copies the capture and writes the measurement into column x 0, one bit per row, white for 1
	 * and black for 0. Fields in order with widths: check 333 (10), version times 100 (16), device
	 * (10), distance times 100 (20), spot X and Y (16 each), th1x, th1y, th2x, th2y times 1000 (20
	 * each), Yd times 100 (16), direction (5), 189 rows in all. The angles are refreshed from
	 * drawLine and saved first.
	 */
	private void SavePhoto(int saveType)//拍照 儲存
	{
		if(saveimage==null) return;
		
		th1x=drawLine.getTh1x();
		th1y=drawLine.getTh1y();
		
		th2x=drawLine.getTh2x();
		th2y=drawLine.getTh2y();
		SaveData();
		String filename=globalVariable.GetTime("MMddHHmmss");
		Bitmap newbitmap=Bitmap.createBitmap(saveimage.getWidth(), saveimage.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint=new Paint();
		paint.setAntiAlias(false);
		paint.setStrokeWidth(1);
		paint.setColor(Color.BLACK);
		String SaveString="";
		String Version="";
		try
		{
			PackageInfo pinfo=getPackageManager().getPackageInfo(getPackageName(), 0);
			Version=pinfo.versionName;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		int CheckCode=333;
		ShowLog("CheckCode:"+CheckCode);
		SaveString=SaveString+Dec2BinStr(CheckCode,10);//辨別iPin標註照片

		ShowLog("Version:"+Version);
		// A version name parsing to 1.2 would be stored as 120.
		SaveString=SaveString+Dec2BinStr((int)(Double.parseDouble(globalVariable.ChangePoint(Version))*100),16);//存入版本號
		
		ShowLog("Device:"+drawLine.getDevice());
		SaveString=SaveString+Dec2BinStr(drawLine.getDevice(),10);//存入儀器
		
		ShowLog("D:"+SetDline);
		SaveString=SaveString+Dec2BinStr((int)(SetDline*100),20);//存入基準長度
		
		ShowLog("RedPointX:"+SaveLaserX);
		SaveString=SaveString+Dec2BinStr(SaveLaserX,16);//存入紅點X
		
		ShowLog("RedPointY:"+SaveLaserY);
		SaveString=SaveString+Dec2BinStr(SaveLaserY,16);//存入紅點Y
		
		ShowLog("th1x:"+th1x);
		SaveString=SaveString+Dec2BinStr((int)(th1x*1000),20);//存入th1x
		
		ShowLog("th1y:"+th1y);
		SaveString=SaveString+Dec2BinStr((int)(th1y*1000),20);//存入th1y
		
		ShowLog("th2x:"+th2x);
		SaveString=SaveString+Dec2BinStr((int)(th2x*1000),20);//存入th2x
		
		ShowLog("th2y:"+th2y);
		SaveString=SaveString+Dec2BinStr((int)(th2y*1000),20);//存入th2y
		
		ShowLog("Yd:"+Yd);
		SaveString=SaveString+Dec2BinStr((int)(Yd*100),16);//存入向量垂直(上下角度)
		
		if(DirectionType==2){
			ShowLog("Wall mode");
		}
		else{
			ShowLog("3D mode");
		}
		SaveString=SaveString+Dec2BinStr(DirectionType,5);//存入模式型態

		Canvas canvas=new Canvas(newbitmap);
		canvas.drawBitmap(saveimage, 0, 0, null);
		// The bits are drawn before any overlay and only into column 0, which OpenPhoto reads
		// back.
		for(int i=0;i<SaveString.length();i++)//將資料寫入新照片的第0條直線
		{
			if(SaveString.substring(i, i+1).equals("1")) paint.setColor(Color.WHITE);
			else paint.setColor(Color.BLACK);
			canvas.drawPoint(0, i, paint);
		}
		
		File file=null;
		// Project save: overlay drawn, full JPEG at quality 100 under a yyyyMMddHHmmssSSS name,
		// then a thumbnail decoded from that file with its longer side scaled to 400 px (4032
		// gives a scale of about 0.099), a media scan broadcast and a datalist row of type 6
		// marked source 1.
		if(saveType==SAVEPHOTO_SAVE)//產生專案照片
		{
			drawLine.setTimeStamp(TimeStampType);
			drawLine.Draw(canvas,true);
			paint.setAntiAlias(false);
			String FileName=globalVariable.GetTime("yyyyMMddHHmmssSSS");//產生照片檔名
			globalVariable.ShowError("", getString(R.string.SavePhoto_msg));
			try {
				String SaveName=globalVariable.TempDir+"/"+globalVariable.Project+"/"+FileName+".jpg";
				FileOutputStream fos = new FileOutputStream(SaveName);
				newbitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();

				File filetmp=new File(globalVariable.TempDir+"/"+globalVariable.Project+"/"+FileName+".jpg");
				if(filetmp.exists())//再去壓縮小圖
				{
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 1;
					Bitmap bitmapTmp = BitmapFactory.decodeFile(filetmp.getPath(), options);		
					Matrix matrixTmp=new Matrix();
					int SaveWidth=400;//儲存的寬度
					int width=bitmapTmp.getWidth()>bitmapTmp.getHeight()?bitmapTmp.getWidth():bitmapTmp.getHeight();
					float scale=(float)SaveWidth/width;
					matrixTmp.postScale(scale, scale);//長寬等比例縮放
					matrixTmp.postRotate(0);
					Bitmap resizeBitmapTmp = Bitmap.createBitmap(bitmapTmp, 0, 0, bitmapTmp.getWidth(), bitmapTmp.getHeight(), matrixTmp,true);
					
					String thumbName=globalVariable.TempDir+"/"+globalVariable.Project+"/"+FileName+"_m.jpg";
					FileOutputStream fos2 = new FileOutputStream(thumbName);
					resizeBitmapTmp.compress(Bitmap.CompressFormat.JPEG, 100, fos2);
					fos2.flush();
					fos2.close();

					Intent intent1=new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					file=new File(thumbName);
					Uri uri2=Uri.fromFile(file);
					intent1.setData(uri2);
					sendBroadcast(intent1);

					globalVariable.InsertDataList("6", 1, FileName, globalVariable.GetTime("yyyy/MM/dd HH:mm:ss"), "", "", 0.0);
					globalVariable.execSQL("update datalist set source = '1' where photo = '"+FileName+"'");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			// Other types: AUTOSAVE writes without overlay to FilesDir under an MMddHHmmss name;
			// CALIB and REPORT draw the overlay and overwrite TempDir image1.jpg and image.jpg,
			// which ErrorReport attaches. All of them are written as JPEG.
			String PathName=globalVariable.FilesDir+"iPin_"+filename+".png";
			switch(saveType){
			case SAVEPHOTO_AUTOSAVE://儲存M3D
				PathName=globalVariable.FilesDir+"iPin_"+filename+".png";
				break;
			case SAVEPHOTO_CALIB://設置側牆角度
				drawLine.setTimeStamp(TimeStampType);
				drawLine.Draw(canvas,true);
				paint.setAntiAlias(false);
				PathName=globalVariable.TempDir+"/"+"image1.jpg";
				break;
			case SAVEPHOTO_REPORT://校正模式
				drawLine.setTimeStamp(TimeStampType);
				drawLine.Draw(canvas,true);
				paint.setAntiAlias(false);
				PathName=globalVariable.TempDir+"/"+"image.jpg";
				break;
			}
			
			try {
				FileOutputStream fos = new FileOutputStream(PathName);
				newbitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();

				Intent intent1=new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				file=new File(PathName);
				Uri uri2=Uri.fromFile(file);
				intent1.setData(uri2);
				sendBroadcast(intent1);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads column x 0 as the sum of red, green and blue per row and tries the layout without a
	 * device field first, then the one with it. On success the restored values go to drawLine and
	 * Target, isPhoto is set, a direction other than 1 becomes 2, Mode follows direction and
	 * GetRedPoint rebuilds the measurement. On failure the previous image and snapshot return and
	 * an error shows.
	 */
	private void OpenPhoto()//開啟照片
	{
		if(saveimage==null) return;
		ShowLog("*** OpenPhoto Start ***");
		Bitmap bitmap=Bitmap.createBitmap(saveimage, 0, 0, 1, saveimage.getHeight());//取第0條直線判斷是否為標註照片
		int width=bitmap.getWidth();
		int height=bitmap.getHeight();
		int[] pix=new int[width*height];
		bitmap.getPixels(pix, 0, width, 0, 0, width, height);
		
		int[] Number=new int[height];
		for(int h=0;h<height;h++) {
			int w=0;
			int p=h*width+w;
			// The sum ranges from 0 to 765; BinStr2Dec counts a sum above 400 as a 1 bit.
			int pixcolor=(((pix[p]&0xff0000)>>16)+((pix[p]&0x00ff00)>>8)+((pix[p]&0x0000ff)>>0));
			Number[h]=pixcolor;
			
		}//讀出第0條直線的像素值
		
		boolean Check=false;
		
		if(OpenCase1(Number,saveimage.getWidth(),saveimage.getHeight())) Check=true;
		if(!Check&&OpenCase2(Number,saveimage.getWidth(),saveimage.getHeight())) Check=true;
		if(Check)//辨別為iPin照片
		{
			PhotoDataCount=0;
			ShowLog("CheckCode:"+(int)BinStr2Dec(Number,10));
			ShowLog("Version:"+BinStr2Dec(Number,16)/100);
			ShowLog("Device:"+SetDevice);
			ShowLog("D:"+SetDline);
			ShowLog("RedPointX:"+SaveLaserX);
			ShowLog("RedPointY:"+SaveLaserY);
			ShowLog("th1x:"+th1x);
			ShowLog("th1y:"+th1y);
			ShowLog("th2x:"+th2x);
			ShowLog("th2y:"+th2y);
			ShowLog("Xd:"+Xd);
			ShowLog("Yd:"+Yd);
			ShowLog("DirectionType:"+DirectionType);
			if(DirectionType==1){
				ShowLog("3D mode");
			}
			else {
				DirectionType=2;
				ShowLog("Wall mode");
			}
			
			drawLine.setTh1x(th1x);
			drawLine.setTh1y(th1y);
			
			drawLine.setTh2x(th2x);
			drawLine.setTh2y(th2y);

			drawLine.setAngle(Xd, Yd);
			drawLine.setDLine(SetDline);
			drawLine.setDevice(SetDevice);
			drawLine.setSaveLaser(SaveLaserX,SaveLaserY);
			ChangeTarget(SaveLaserX,SaveLaserY);
			
			fixdata=false;
			isCamera=false;

			isPhoto=true;
			
			setDirectionType(DirectionType);

			setMode(DirectionType);
			ShowLog("*** OpenPhoto End ***");
			GetRedPoint();
		
		}
		else
		{
			saveimage=oldimage;
			ReloadData();
			ShowLog("*** OpenPhoto Fail ***");
			globalVariable.ShowError("", getString(R.string.OpenError_msg));
		}
	}

	/**
	 * Layout without a device field: check 10, skipped 16, distance 20, spot X 16, spot Y 16, four
	 * angles of 20, Yd 16, direction 5, 179 rows. Values are applied only when the check is 333
	 * and every range holds: distance not negative, spot inside the image, angles within ±100,
	 * direction 0 to 2, Yd within ±180. A direction above 5 is read as 1, so 3 to 5 fail.
	 */
	private boolean OpenCase1(int[] Number,int oWidth,int oHeight){//無儀器欄位的格式
		ShowLog("OpenCase1(無SetDevice格式)");
		PhotoDataCount=0;
		int oCheckCode=(int)BinStr2Dec(Number,10);//辨別iPin標註照片
		
		BinStr2Dec(Number,16);//版本號
		
		double oSetDline=BinStr2Dec(Number,20)/100.0;//D
		
		int oRedPointX=(int)BinStr2Dec(Number,16);//紅點X
		int oRedPointY=(int)BinStr2Dec(Number,16);//紅點Y
		
		double oth1x=BinStr2Dec(Number,20)/1000.0;//th1x
		double oth1y=BinStr2Dec(Number,20)/1000.0;//th1y
		double oth2x=BinStr2Dec(Number,20)/1000.0;//th2x
		double oth2yRaw=BinStr2Dec(Number,20);//th2y
		
		double oYd=BinStr2Dec(Number,16)/100.0;//Y角
		double oth2y=oth2yRaw/1000.0;
		
		int oDirectionType=(int)BinStr2Dec(Number,5);
		if(oDirectionType>5) oDirectionType=1;
		
		if(oSetDline<0){
			ShowLog("Error oSetDline("+oSetDline+") < 0");
			return false;
		}
		
		if(oRedPointX>oWidth||oRedPointX<0){
			ShowLog("Error RedPointX("+oRedPointX+") > width("+oWidth+") || SaveLaserX < 0");
			return false;
		}
		
		if(oRedPointY>oHeight||oRedPointY<0){
			ShowLog("Error RedPointX("+oRedPointY+") > height("+oHeight+") || SaveLaserY < 0");
			return false;
		}
		
		if(Math.abs(oth1x)>100||Math.abs(oth1y)>100||Math.abs(oth2x)>100||Math.abs(oth2y)>100){
			ShowLog("Error th1x("+oth1x+") or th1y("+oth1y+") or th2x("+oth2x+") or th2y("+oth2y+") > 100");
			return false;
		}
		
		if(oDirectionType<0||oDirectionType>2){
			ShowLog("Error DirectionType("+oDirectionType+") < 0 || > 2");
			return false;
		}
		
		if(oYd>180||oYd<-180){
			ShowLog("Error Yd("+oYd+") > 180 || < -180");
			return false;
		}
		
		if(oCheckCode==333){//辨別iPin標註照片
			SetDline=oSetDline;
			SaveLaserX=oRedPointX;
			SaveLaserY=oRedPointY;
			th1x=oth1x;
			th1y=oth1y;
			
			th2x=oth2x;
			th2y=oth2y;
			
			// Pitch is not stored, so Xd restarts at 0.
			Xd=0;
			Yd=oYd;
			DirectionType=oDirectionType;
			Mode=DirectionType;
			return true;
		}
		ShowLog("Error Check("+oCheckCode+") != 333");
		return false;
	}

    /**
     * Reads fields from sArr in a fixed order, each read advancing PhotoDataCount: check 10 bits,
     * 16 skipped bits, device 10, distance 20 (/100), red point X 16, red point Y 16, four
     * angles of 20 (/1000), Yd 16 (/100), direction 5. That is 189 bits, so sArr needs at least
     * 189 entries. Activity state changes only when every range check passes and the check value
     * is 333. Otherwise only PhotoDataCount has moved and false is returned.
     */
    private boolean OpenCase2(int[] sArr, int width, int height) { //有SetDevice格式
        ShowLog("OpenCase2(有SetDevice格式)");
        int oCheck, oDevice, oRedPointX, oRedPointY, oDirectionType;
        double oSetDline, oth1x, oth1y, oth2x, oth2y, oYd;
        PhotoDataCount = 0;
        oCheck = (int) (BinStr2Dec(sArr, 10));
        BinStr2Dec(sArr, 16);
        oDevice = (int) (BinStr2Dec(sArr, 10));
        oSetDline = BinStr2Dec(sArr, 20) / 100.0;
        oRedPointX = (int) (BinStr2Dec(sArr, 16));
        oRedPointY = (int) (BinStr2Dec(sArr, 16));
        oth1x = BinStr2Dec(sArr, 20) / 1000.0;
        oth1y = BinStr2Dec(sArr, 20) / 1000.0;
        oth2x = BinStr2Dec(sArr, 20) / 1000.0;
        oth2y = BinStr2Dec(sArr, 20) / 1000.0;
        oYd = BinStr2Dec(sArr, 16) / 100.0;
        oDirectionType = (int) (BinStr2Dec(sArr, 5));
        if (oDirectionType > 5) {
            oDirectionType = 1;
        }

        if (oSetDline < 0) {
            ShowLog("Error oSetDline(" + oSetDline + ") < 0");
        } else {
            if (oRedPointX > width || oRedPointX < 0) {
                ShowLog("Error RedPointX(" + oRedPointX + ") > width(" + width + ") || SaveLaserX < 0");
            } else {
                if (oRedPointY > height || oRedPointY < 0) {
                    ShowLog("Error RedPointX(" + oRedPointY + ") > height(" + height + ") || SaveLaserY < 0");
                } else {
                    if (Math.abs(oth1x) > 100 || Math.abs(oth1y) > 100 || Math.abs(oth2x) > 100 || Math.abs(oth2y) > 100) {
                        ShowLog("Error th1x(" + oth1x + ") or th1y(" + oth1y + ") or th2x(" + oth2x + ") or th2y(" + oth2y + ") > 100");
                    } else {
                        if (oDirectionType < 0 || oDirectionType > 2) {
                            ShowLog("Error DirectionType(" + oDirectionType + ") < 0 || > 2");
                        } else {
                            if (oYd > 180 || oYd < -180) {
                                ShowLog("Error Yd(" + oYd + ") > 180 || < -180");
                            } else {
                                if (oCheck == 333) {

                                    // The photo's device code replaces the one from getDevice for
                                    // this measurement.
                                    SetDevice = oDevice;
                                    SetDline = oSetDline;
                                    SaveLaserX = oRedPointX;
                                    SaveLaserY = oRedPointY;
                                    th1x = oth1x;
                                    th1y = oth1y;
                                    th2x = oth2x;
                                    th2y = oth2y;
                                    Xd = 0;
                                    Yd = oYd;
                                    DirectionType = oDirectionType;
                                    Mode = DirectionType;
                                    return true;
                                } else {
                                    ShowLog("Error Check(" + oCheck + ") != 333");
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Sign-magnitude string: the magnitude in binary, left-padded to BitNum - 1 digits, behind a
     * sign digit of 0 for positive and 1 otherwise. 333 is 101001101, nine digits, so BitNum 10
     * gives 0101001101. Zero becomes a 1 followed by zeros and reads back as -0.0. A magnitude
     * needing more than BitNum - 1 digits yields a longer string, shifting every later field in
     * the column.
     */
    private String Dec2BinStr(int Dec, int BitNum) {
        int a = Math.abs(Dec);
        String str = "", padding = "";
        while (a > 0) {
            str = (String.valueOf(a % 2) + str);
            a = a / 2;
            if (a < 1) {
                break;
            }
        }

        if (str.length() <= BitNum) {
            for (int i = 0; i < (BitNum - 1) - str.length(); i++) {
                padding += "0";
            }
            str = padding + str;
        }

        str = (Dec > 0) ? ("0" + str) : ("1" + str);
        return str;
    }

    /**
     * Reads BitNum rows from PhotoDataCount, taking a colour sum above 400 as 1. The first digit
     * is the sign and the rest the magnitude, most significant first, so 0101001101 gives 333;
     * PhotoDataCount then moves past the field. A column shorter than the fields read throws
     * ArrayIndexOutOfBoundsException.
     */
    private double BinStr2Dec(int[] oArr, int BitNum) {
        int i;
        String BinStr = "";
        for (i = PhotoDataCount; i < PhotoDataCount + BitNum; i++) {
            if (oArr[i] > 400) {
                BinStr += "1";
            } else {
                BinStr += "0";
            }
        }

        double Dec = 0;

        // the first bit is the sign, the rest is the magnitude
        for (i = 0; i < BinStr.length() - 1; i++) {
            if (BinStr.substring(BinStr.length() - i - 1, BinStr.length() - i).equals("1")) {
                Dec += Math.pow(2, i);
            }
        }

        Dec = (BinStr.substring(0, 1).equals("1")) ? (-Dec) : (Dec);
        PhotoDataCount += BitNum;
        return Dec;
    }

    /**
     * Starts the camera thread and picks the first camera whose LENS_FACING is not 0, the
     * front-facing value. Preview size is the largest 4:3 size within the view with its width and
     * height swapped; capture size is the largest 4:3 JPEG size up to 4032 x 3024. The ImageReader
     * is created for that capture size before the camera id is stored.
     */
    private void setupCamera(int width, int height) {
        //创建处理摄像头的线程
        HandlerThread handlerThread = new HandlerThread("Camera2");
        handlerThread.start();
        mCameraHandler = new Handler(handlerThread.getLooper());
        //获取摄像头管理
        CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        //获取摄像头的参数
        try {
            for (String cameraId : cameraManager.getCameraIdList()) {
                CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
                //使用后置摄像头
                if (cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == 0) {
                    continue;
                }
                StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                //得到合适的预览尺寸
                mPreviewSize = getCaptureSize(map.getOutputSizes(SurfaceTexture.class), height, width);
                mCaptureSize = getCaptureSize(map.getOutputSizes(ImageFormat.JPEG), 4032, 3024);
                globalVariable.ShowLog("mPreviewSize:"+mPreviewSize.getWidth()+","+mPreviewSize.getHeight());
                globalVariable.ShowLog("mCaptureSize:"+mCaptureSize.getWidth()+","+mCaptureSize.getHeight());
                //保存图片，并设置返回结果处理
                setImageReader();
                mCameraId = cameraId;
                break;
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Single-slot JPEG reader. Each image is decoded on the camera thread and copied into
     * saveimage, which the capture poll is waiting for; closing the image in finally frees the
     * slot for the next capture.
     */
    private void setImageReader()
    {
        mImageReader = ImageReader.newInstance(mCaptureSize.getWidth(), mCaptureSize.getHeight(),
                ImageFormat.JPEG, 1);
        mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                Image image = reader.acquireLatestImage();
                try {
                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    byte[] bite = new byte[buffer.capacity()];
                    buffer.get(bite);
                    Bitmap mBitmap;
                    mBitmap = BitmapFactory.decodeByteArray(bite, 0, bite.length, null);
                    saveimage = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight());
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    image.close();
                }

            }
        }, mCameraHandler);
    }

    /**
     * Does nothing without a chosen camera or the CAMERA permission. Reads the compensation range
     * and step for setExposure before opening; mStateCallback then starts the preview on the
     * camera thread.
     */
    private void openCamera() {
        if (mCameraId == null) {
            return;
        }
        mCameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            if (ActivityCompat.checkSelfPermission(M3D.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            CameraCharacteristics mCameraCharacteristics = mCameraManager.getCameraCharacteristics(mCameraId);
            CompenstationRange = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
            CompenstationStep = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
            mCameraManager.openCamera(mCameraId, mStateCallback, mCameraHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resumes the repeating preview with the last built request after captureStillPicture stopped
     * it; before a session exists the failure is only printed.
     */
    private void restartCamera (){
        try {
            mCameraCaptureSession.setRepeatingRequest(mCaptureRequest, null, mCameraHandler);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sizes the texture to the preview size and builds a preview request that targets only the
     * screen. The session is configured with both the screen and the ImageReader surface, so a
     * still can later target the reader. Once configured, the session and request are stored and
     * the repeating preview starts.
     */
    private void startPreview() {
        globalVariable.ShowLog("CameraView:"+CameraView.getWidth()+","+CameraView.getHeight());
        SurfaceTexture surfaceTexture = CameraView.getSurfaceTexture();
        surfaceTexture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        Surface previewSurface = new Surface(surfaceTexture);
        try {
            mCaptureRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mCaptureRequestBuilder.addTarget(previewSurface);
            mCameraDevice.createCaptureSession(Arrays.asList(previewSurface, mImageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    try {
                        mCaptureRequest = mCaptureRequestBuilder.build();
                        mCameraCaptureSession = session;
                        mCameraCaptureSession.setRepeatingRequest(mCaptureRequest, null, mCameraHandler);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {

                }
            }, mCameraHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * 选择合适的分辨率
     */
    private Size getCaptureSize(Size[] sizes, int w, int h) {
        // Returns the largest size that is 4:3 by an integer test (width / 4 * 3 == height) and
        // fits within w by h. 4032 x 3024 passes, while 1920 x 1080 fails because 1440 is not
        // 1080. With no match, the requested w x h itself is returned.
        int wide = 0;
        int height = 0;
        for (int i = 0; i < sizes.length; i++) {
            if (sizes[i].getWidth()/4*3 == sizes[i].getHeight() && sizes[i].getWidth()<=w && sizes[i].getHeight()<=h && wide<sizes[i].getWidth()){
                wide = sizes[i].getWidth();
                height = sizes[i].getHeight();
            }
        }
        if (wide == 0 ) {
            wide = w;
            height = h;
        }
        return new Size(wide, height);
    }
    //shoot
    private void captureStillPicture() {
        // Capture sequence: leaving the live state stops angle updates and auto-capture; the first
        // shutter half plays; WAIT_BLE arms the 3 s distance wait; the sound plays; SetDline is
        // set to 0 before the distance request D so DataListener takes the next nonzero reply; the
        // still goes to the ImageReader with the flash as torch or off; then the repeating preview
        // stops, freezing the screen until restartCamera.
        try {
            if (null == mCameraDevice) {
                return;
            }
            isCamera = false;
            // The device code is refreshed from the model before each shot.
            getDevice();
            ShowScanAnime("shut1");
            Message message = new Message();
            message.what = WAIT_BLE;
            handler.sendMessage(message);
            shootSound();
            final CaptureRequest.Builder captureBuilder =
                    mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(mImageReader.getSurface());
            SetDline = 0;
            globalVariable.BLE.sendData("D");
            if (isFlash) {
                captureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            } else {
                captureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            }

            mCameraCaptureSession.capture(captureBuilder.build(), null, null);
            mCameraCaptureSession.stopRepeating();

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }
    /**
     * Applies the flash switch to the running preview as torch or off, keeping the other settings
     * on the shared builder.
     */
    private void OpenFlash() {
        try {
            if (null == mCameraDevice) {
                return;
            }
            if (isFlash) {
                mCaptureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            } else {
                mCaptureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            }
            mCaptureRequest = mCaptureRequestBuilder.build();
            mCameraCaptureSession.setRepeatingRequest(mCaptureRequest,null,mCameraHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stop then play restarts the click sound even if it is still playing.
     */
    public void shootSound()
    {
        ringtone.stop();
        ringtone.play();
    }

    /**
     * OPEN_BLE restarts the scan whatever the result. OPEN_PHOTO decodes the picked image, hands
     * it to OpenPhoto and hides the camera view.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == OPEN_BLE){
            globalVariable.BLE.scanLeDevice(true);
        }else if(requestCode == OPEN_PHOTO){
            if(data != null){
                PhotoUri = data.getData();
                ContentResolver contentResolver = getContentResolver();
                try {
                    saveimage = BitmapFactory.decodeStream(contentResolver.openInputStream(PhotoUri));
                    OpenPhoto();
                    CameraView.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back pressed twice within 1000 ms clicks Home, which may still prompt to save; a single
     * press only shows a toast. The time is updated on every press.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            if((System.currentTimeMillis() - DoubleClickBackTime) < 1000)
            {
                Home.performClick();
            }else{
                Toast.makeText(this, getString(R.string.Return_Project), Toast.LENGTH_LONG).show();
            }
            DoubleClickBackTime = System.currentTimeMillis();
            return true;
        }

        return false;
    }

    /**
     * Shares TempDir/pic.jpg with a text through the app's FileProvider authority; does nothing
     * when the file is missing.
     */
    private void ShareTo()
    {
        File AttachFIle = new File(globalVariable.TempDir + "/pic.jpg");
        if (AttachFIle.exists()) {
            Uri ShareUri;
            Intent intent = new Intent();
            intent.setAction(intent.ACTION_SEND);
            intent.putExtra(intent.EXTRA_TEXT,getString(R.string.ShareMail_msg));
            ShareUri = FileProvider.getUriForFile(M3D.this, "com.ixvifen.ipinrulerpro", AttachFIle);
            intent.putExtra(Intent.EXTRA_STREAM, ShareUri);
            intent.setType("image/*");
            startActivity(Intent.createChooser(intent, null));
        }
    }

    /**
     * Builds a support mail: writes the report image and both log files, attaches whichever of
     * image.jpg and image1.jpg exist, and zips the log files into an encrypted log.zip with zip4j.
     * It then offers only apps whose package name contains android.gm or mail, each prefilled, and
     * returns without showing anything when there is none.
     */
    private void ErrorReport ()
    {
        SavePhoto(SAVEPHOTO_REPORT);
        ArrayList<Uri> files = new ArrayList<>();
        SaveLogtxt();
        File AttachFIle = new File(globalVariable.TempDir + "/image.jpg");
        if (AttachFIle.exists()) {
            files.add(FileProvider.getUriForFile(M3D.this, "com.ixvifen.ipinrulerpro", AttachFIle));
        }
        AttachFIle = new File(globalVariable.TempDir + "/image1.jpg");
        if (AttachFIle.exists()) {
            files.add(FileProvider.getUriForFile(M3D.this, "com.ixvifen.ipinrulerpro", AttachFIle));
        }
        try
        {
            ArrayList<File> filesList=new ArrayList<File>();
            File zippedFile = new File(globalVariable.TempDir + "/log.txt");
        if (zippedFile.exists()) {
            filesList.add(zippedFile);
        }
        zippedFile = new File(globalVariable.TempDir + "/fixlog.txt");
        if (zippedFile.exists()) {
            filesList.add(zippedFile);
        }

            zippedFile = new File(globalVariable.TempDir + "/log.zip");
            if (zippedFile.exists()) {
                // The previous archive is removed so addFiles starts from an empty archive.
                zippedFile.delete();
            }
                net.lingala.zip4j.core.ZipFile zipFile = new net.lingala.zip4j.core.ZipFile(zippedFile);
                // Initiate Zip Parameters which define various properties such
                // as compression method, etc.
                net.lingala.zip4j.model.ZipParameters parameters = new net.lingala.zip4j.model.ZipParameters();

                // set compression method to deflate compression
                parameters.setCompressionMethod(net.lingala.zip4j.util.Zip4jConstants.COMP_DEFLATE);

                // DEFLATE_LEVEL_FASTEST     - Lowest compression level but higher speed of compression
                // DEFLATE_LEVEL_FAST        - Low compression level but higher speed of compression
                // DEFLATE_LEVEL_NORMAL      - Optimal balance between compression level/speed
                // DEFLATE_LEVEL_MAXIMUM     - High compression level with a compromise of speed
                // DEFLATE_LEVEL_ULTRA       - Highest compression level but low speed
                parameters.setCompressionLevel(net.lingala.zip4j.util.Zip4jConstants.DEFLATE_LEVEL_NORMAL);

                // Set the encryption flag to true
                parameters.setEncryptFiles(true);

                // Set the encryption method to standard Zip encryption
                parameters.setEncryptionMethod(net.lingala.zip4j.util.Zip4jConstants.ENC_METHOD_STANDARD);

                // Set password
                parameters.setPassword("YOUR_ZIP_PASSWORD"); //解壓密碼

            // Add files to the zip
            zipFile.addFiles(filesList, parameters);
            if (zippedFile.exists()) {
                files.add(FileProvider.getUriForFile(M3D.this, "com.ixvifen.ipinrulerpro", zippedFile));
            }
        }catch(Exception e){e.printStackTrace();}

        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setType("*/*");//multipart/mixed	mixed: The result should be in multiple parts but they are independent of one another.

        PackageManager pm = getPackageManager();
        final List<ResolveInfo> resolvedInfos = pm.queryIntentActivities(shareIntent, 0);
        List<LabeledIntent> intents = new ArrayList<LabeledIntent>();
        for (int i = 0; i < resolvedInfos.size(); i++) {
            ResolveInfo ri = resolvedInfos.get(i);
            String packName = ri.activityInfo.packageName;
            if (packName.contains("android.gm") || packName.contains("mail")) {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(packName, ri.activityInfo.name));
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.LogMail_title));
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                intent.setType("*/*");
                intents.add(new LabeledIntent(intent, packName, ri.loadLabel(pm), ri.icon));
            }
        }
        // no mail app installed
        if (intents.isEmpty()) {
            return;
        }
        // The first intent becomes the chooser's target and the rest are extra initial intents, so
        // every matching mail app is listed.
        Intent chooser = Intent.createChooser(intents.remove(0), null);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new LabeledIntent[intents.size()]));
        startActivity(chooser);
    }

    /**
     * Refreshes log_view and writes it to log.txt, then writes the confirmed fixlogs rows (chk 1)
     * to fixlog.txt newest first with the same reverse-and-prepend paging as ShowLogView. The loop
     * runs to the count of all fixlogs rows, which is never below the confirmed count.
     */
    private void SaveLogtxt ()
    {
        ShowLogView();
        try {
            File log_txt = new File(globalVariable.TempDir+"/log.txt");
            if ( log_txt.exists() ){
                log_txt.delete();
            }
            FileWriter fw = new FileWriter(log_txt);
            fw.write(log_view.getText().toString());
            fw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String LogStr = "";
        globalVariable.rawQuery("select * from fixlogs order by id asc");
        int cnt = GlobalVariable.cursor.getCount();
        for (int i = 0; i <= cnt; i+=500) {
            globalVariable.rawQuery("select * from fixlogs where chk = '1' order by id asc limit "+i+",500");
            if (GlobalVariable.cursor.getCount() > 0) {
                String Log ="";
                while (GlobalVariable.cursor.moveToNext()) {
                    Log = globalVariable.GetDBData("data") +"\n"+ Log;
                }
                LogStr = Log + LogStr;
            }
        }

        try {
            File Log_txt = new File(globalVariable.TempDir+"/fixlog.txt");
            if ( Log_txt.exists() ){
                Log_txt.delete();
            }
            FileWriter fw = new FileWriter(Log_txt);
            fw.write(LogStr);
            fw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops sensor updates, then closes the capture session before the device and the reader,
     * clearing each reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sensorManager!=null)
        {sensorManager.unregisterListener(sensorListener);}

        if (null != mCameraCaptureSession) {
            mCameraCaptureSession.close();
            mCameraCaptureSession = null;
        }
        if (null != mCameraDevice) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (null != mImageReader) {
            mImageReader.close();
            mImageReader = null;
        }
    }
}
