package com.ixvifen.ipinrulerpro;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraDevice;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class M3D extends Activity implements View.OnTouchListener, View.OnClickListener, View.OnLongClickListener {
    private GlobalVariable globalVariable;
    private ImageView Mode2Image, SmallImage, CameraImage, Measure, PointA, PointB, PointC, PointD, Target, BLELink, exposure;
    private RelativeLayout Mode2View, paper_layout, exposure_layout;
    private int OldLeft = 0, OldTop = 0;
    private long DoubleClickTime = 0;
    private TextureView CameraView;
    /**
     * Defaults are a 4032x3024 capture and also bound the magnifier coordinates.
     */
    private int WidthPixel = 4032, HeightPixel = 3024, DirectionType = 2, OldDirectionType = 2, Mode = 2, OldMode = 2;
    private double pitch = 0, Oldpitch = 0, roll = 0, Oldroll = 0, SetDline = 0, OldDline = 0, SetDfix = 0, difference = 2;
    private String IDFV="";
    private TextView Motion_Text;
    private DrawHorizon drawHorizon;
    private boolean iPinType=false, isCamera = true, isExposure=false,fixdata = false, editmode = false;
    private RelativeLayout main_layout, guide_layout;
    private CameraDevice mCameraDevice;
    private Bitmap oldimage, saveimage;
    private Timer clTimer = new Timer(), wcTimer = new Timer(), wbleTimer = new Timer();
    private CloseLaserTimer closeLaserTimer = new CloseLaserTimer();
    private WaitCameraTimer waitCameraTimer = new WaitCameraTimer();
    private WaitBLETimer waitBLETimer = new WaitBLETimer();
    // Handler message codes and request codes
    final int CLOSE_MODE2_TIMER = 1, BLE_CONNECTED = 2, CALIB_BLE_CONNECTED = 3, BLE_DISCONNECT = 4, OPEN_LASER = 5, CLOSE_LASER = 6, WAIT_CAMERA = 7, GET_CAMERA = 8, WAIT_BLE = 9, NO_BLE = 10, OPEN_BLE=100, OPEN_PHOTO=200,
            GUIDE_HARDWARE = 1001, GUIDE_BLE = 1002, GUIDE_CALIBRATION = 1003, GUIDE_CAMERA = 1004, GUIDE_MEASURE = 1005,
            SAVEPHOTO_SAVE = 2001, SAVEPHOTO_AUTOSAVE = 2002, SAVEPHOTO_CALIB = 2003,SAVEPHOTO_REPORT = 2004,
            SAVE_BACK = 3001, SAVE_MENU = 3002, SAVE_CAMERA = 3003, SAVE_CALIBRATION = 3004;
    private boolean longclick = false, BLEFail=false;
    private int SaveLaserX = 0, SaveLaserY = 0, ChangePoint = 1, NewExposureX = 0, NewExposureY = 0, GuideVideoNum = 1;
    private double Mode2Ratio = 1, ViewScale = 1;
    private int three_dimension = R.drawable.btn_three_dimension, area = R.drawable.btn_area, FirstUse=0, FontColorType=0, GuideType=1, AutoSaveType = 0, TimeStampType=0, SkipGuideType = 0, AutoCaptureCount = 0;
    private ImageView main_select_1;
    /**
     * Up to two decimals with no trailing zeros: 12.3456 gives "12.35", 12.0 gives "12".
     */
    DecimalFormat df = new DecimalFormat("#.##");
    private class CloseLaserTimer extends TimerTask {
        @Override
        public void run() {
            Message message = new Message();
            message.what = CLOSE_LASER;
            handler.sendMessage(message);
        }
    }

    private class WaitCameraTimer extends TimerTask {
        @Override
        public void run() {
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

    private class WaitBLETimer extends TimerTask {
        @Override
        public void run() {
            Message message = new Message();
            message.what = NO_BLE;
            handler.sendMessage(message);
        }
    }

    private SensorEventListener sensorListener = new SensorEventListener() {
        float[] aValues = new float[3];
        float[] mValues = new float[3];

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (isCamera) {
                float[] values = new float[3];
                float[] R = new float[9];
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    aValues = event.values.clone();
                } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                    mValues = event.values.clone();
                }
                // Each event carries only one sensor, so the latest accelerometer and magnetometer
                // values are both kept and combined on every event.
                SensorManager.getRotationMatrix(R, null, aValues, mValues);
                SensorManager.getOrientation(R, values);
                // getOrientation returns radians, with pitch in values[1] and roll in values[2].
                // Roll is negated for the sign this screen uses.
                double thgp = values[1] * 180 / Math.PI;
                double thgr = -(values[2] * 180 / Math.PI);
                // A 0.5 degree dead band keeps the display steady. Pitch 10.0 followed by 10.3
                // stays 10.0; followed by 10.6 it becomes 10.6.
                if (Math.abs(pitch - thgp) >= 0.5) {
                    pitch = thgp;
                }
                if (Math.abs(roll - thgr) >= 0.5) {
                    roll = thgr;
                }
                Motion_Text.setText("thgp:" + df.format(pitch) + " thgr:" + df.format(roll) + " MODEL:" + Build.MODEL);
                drawHorizon.setAngle(pitch, roll);
                if (fixdata) {
                    // Auto-capture runs only on the bare camera screen with no menu, paper or
                    // guide overlay showing and the BLE link up.
                    if (isCamera && main_layout.getVisibility()!=View.VISIBLE && paper_layout.getVisibility()!=View.VISIBLE && guide_layout.getVisibility()!=View.VISIBLE && globalVariable.BLE.isConnect()) {
                        // Counts consecutive sensor events, not elapsed time, with both angles
                        // within difference (2 degrees by default). Any tilt outside that resets
                        // the count. "O" is sent at counts 20 and 30, and the capture happens on
                        // the 41st level event.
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
                // Outside camera mode in edit mode, every sensor event redraws the magnifier at
                // the saved target position.
                if (editmode) {
                    ChangeMode2(Target, SaveLaserX, SaveLaserY);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

    };

    private View.OnTouchListener ExposureDraw = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Auto exposure uses view-local coordinates on every lift, whether or not the slider
            // is active.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                int x = (int) event.getX(), y = (int) event.getY();
                globalVariable.ShowLog("center_block:" + x + "," + y);
                autoExpsure(x, y);
            }
            // With the slider hidden, only the raw touch point is recorded and the event is passed
            // on.
            if (!isExposure) {
                NewExposureX = (int) event.getRawX();
                NewExposureY = (int) event.getRawY();
                return false;
            }
            // Scales finger travel so that a drag over the full camera view height moves the
            // slider 30% of its track. With a 1000 px track and a 2000 px view, C is 0.15 and a
            // 100 px drag moves the slider 15 px.
            final double C = (((exposure_layout.getHeight() - exposure.getHeight()) * 0.3) / CameraView.getHeight());
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Stops the auto-hide timer while the finger is down; lifting restarts it.
                    SetCloseMode2Timer(false);
                    OldTop = exposure.getTop() - (int) (event.getY() * C);
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    // After a long click the rest of the gesture is ignored, and the flag is
                    // cleared only on lift.
                    if (longclick) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            SetCloseMode2Timer(true);
                            longclick = false;
                        }
                        return false;
                    }
                    int newtop = OldTop + (int) (event.getY() * C);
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

    private View.OnTouchListener PointTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // In edit mode only Target can be dragged; otherwise only the four measure points can.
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
                    if (!editmode) {
                        setPointDrag();
                        SetCloseMode2Timer(false);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    if (longclick) {
                        ChangeMode2(Target, SaveLaserX, SaveLaserY);
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            longclick = false;
                        }
                        return false;
                    }
                    newleft = (int) (OldLeft + event.getRawX());
                    newtop = (int) (OldTop + event.getRawY());
                    // Clamps let the handle's center reach, but not pass, each edge of
                    // CameraImage. A 40 px handle's left ranges from -20 to the image width minus
                    // 20.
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

                    SetViewLayout(v, newleft, newtop, false, false, true);
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (!editmode) {
                            SetCloseMode2Timer(true);
                        }
                    }
                    break;
            }

            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (ChangePoint != 999) {
                    PointSort();
                } else {
                    // Handle center in screen pixels, divided by ViewScale to give image pixels.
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
                ShowLineData();
            }
            // Consuming the event is what makes MOVE and UP reach this listener after DOWN.
            return true;
        }
    };


    private View.OnTouchListener Mode2Touch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Magnifier drag gain is at most 0.2, or ViewScale if smaller, so 5 px of finger
            // travel moves the point one image pixel.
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
                    // Converts the magnified image's offset back to the image pixel under the
                    // magnifier's center, then adds the scaled touch so the move subtracts it. The
                    // point moves opposite the finger, as if the image were dragged.
                    OldLeft = (int) (-Mode2Image.getLeft() / Mode2Ratio) + (int) (Mode2View.getWidth() / 2 / Mode2Ratio) + (int) (event.getRawX() * mView);
                    OldTop = (int) (-Mode2Image.getTop() / Mode2Ratio) + (int) (Mode2View.getHeight() / 2 / Mode2Ratio) + (int) (event.getRawY() * mView);

                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    newleft = OldLeft - (int) (event.getRawX() * mView);
                    newtop = OldTop - (int) (event.getRawY() * mView);
                    if (newleft <= 0) {
                        newleft = 0;
                    }
                    // Magnifier positions are image pixels, clamped to 0..WidthPixel and
                    // 0..HeightPixel.
                    if (newleft >= WidthPixel) {
                        newleft = WidthPixel;
                    }
                    if (newtop <= 0) {
                        newtop = 0;
                    }
                    if (newtop >= HeightPixel) {
                        newtop = HeightPixel;
                    }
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
                // A second lift within 300 ms counts as a double tap. It hides the magnifier and
                // skips sorting and logging; it does not reset DoubleClickTime.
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


    private BLEControl.OnBLEListener BLEListener = new BLEControl.OnBLEListener() {
        @Override
        public void OnStart() {
            BLELink.setBackgroundResource(R.drawable.bt_white);
        }

        @Override
        public void OnConnect() {
            // During the BLE step of the guide, connecting advances the guide by clicking the
            // first menu entry instead of only recoloring the link icon.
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
            // Incoming data must be a plain decimal number.
            double dline = Double.parseDouble(data);
            // Only the first nonzero reading is latched while SetDline is 0, and zero readings are
            // ignored. With dline 1.25 and SetDfix 0.05, SetDline becomes 1.30, and later readings
            // change nothing until SetDline is reset to 0.
            if (SetDline == 0 && dline != 0) {
                // After NO_BLE has set BLEFail, a late reading is dropped so it cannot complete a
                // measurement already reported as failed.
                if (!BLEFail) {
                    SetDline = dline + SetDfix;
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
            globalVariable.ShowError("", getString(R.string.BLE_NoReturn));
        }

        @Override
        public void TimeOut() {
            globalVariable.ShowError("", getString(R.string.BLE_NoReturn));
        }
    };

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
            // Returning false leaves releasing the SurfaceTexture to this code rather than to the
            // TextureView.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };


    private CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            mCameraDevice = camera;
            startPreview();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // Cleared so later code sees no open device after a disconnect or error.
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
     * Created during activity construction, so messages are handled on the main thread's looper.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Message message;
            switch (msg.what) {
                case CLOSE_MODE2_TIMER:
                    Mode2View.setVisibility(View.INVISIBLE);
                    isExposure = false;
                    exposure_layout.setVisibility(View.INVISIBLE);
                    break;
                case BLE_CONNECTED:
                    BLELink.setBackgroundResource(R.drawable.bt_blue);
                    break;
                case CALIB_BLE_CONNECTED:
                    main_select_1.performClick();
                    break;
                case BLE_DISCONNECT:
                    BLELink.setBackgroundResource(R.drawable.bt_red);
                    break;
                case OPEN_LASER:
                    iPinType=false;
                    Measure.performClick();
                    break;
                case CLOSE_LASER:
                    // The close command is sent only over a live link; the timers are reset either
                    // way.
                    if (globalVariable.BLE.isConnect()) {
                        globalVariable.BLE.sendData("C");
                    }
                    // A TimerTask can be scheduled only once and a cancelled Timer rejects new
                    // schedules, so both are replaced together; the next CloseLaserTimer can then
                    // be armed without an IllegalStateException.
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
                case WAIT_CAMERA:
                    // This makes the camera wait a polling loop. Every 300 ms WaitCameraTimer
                    // checks saveimage, posts WAIT_CAMERA again while it is null, and posts
                    // GET_CAMERA once it is set.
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
                case GET_CAMERA:
                    // Auto-save snapshots the current reading, angles, direction, mode and image
                    // into the Old* fields before SavePhoto, so the saved record matches this
                    // capture. It then closes the laser and restarts the camera.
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
                case WAIT_BLE:
                    BLEFail=false;
                    // Arms a 3000 ms timeout for the first distance reading. GetData cancels it
                    // when a reading arrives; if it fires first, NO_BLE runs.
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
                case NO_BLE:
                    // Set before the error is shown so any reading still in flight is rejected by
                    // GetData.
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

}
