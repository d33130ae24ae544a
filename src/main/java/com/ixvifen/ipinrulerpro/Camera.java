/*
 * Runs a camera2 preview for a measuring screen, captures a single JPEG still, and keeps log and
 * settings rows in SQLite, alongside the panels, hints and first-use steps of the screen.
 * surfaceCreated opens camera "0", sizes center_block to the preview aspect and creates a one-slot
 * JPEG ImageReader. stateCallback.onOpened then starts a repeating preview on both surfaces. A
 * Measure click goes through CheckAngle to captureStillPicture, and onImageAvailable writes
 * pic.jpg and decodes it into saveimage and oldimage. The static sql and cursor are shared by
 * ShowLog, rawQuery, GetDBData and UpdateData, so GetDBData reads whatever rawQuery ran last.
 * InitialView must set FilesDir and context before captures are stored or errors are shown.
 */
package com.ixvifen.ipinrulerpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.ixvifen.Graphic;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;

/**
 * Serves as the SurfaceHolder callback for the preview surface and as the click listener for its
 * buttons, with onClick choosing the action by view id.
 */
public class Camera  extends Activity implements SurfaceHolder.Callback, View.OnClickListener {

    /**** Share *******/
    public static SQLiteDatabase sql;
    /**
     * Holds the result of the most recent rawQuery. GetDBData reads its current row, so a later
     * rawQuery replaces the rows an earlier caller was walking.
     */
    public static Cursor cursor;
    public RelativeLayout loading_layout;
    public TextView loading_text;
    public Database database;
    /**
     * Read position into the array passed to BinStr2Dec. Each call starts at this index and moves
     * it forward by the number of values it consumed.
     */
    private int PhotoDataCount = 0;
    /**
     * Directory for pic.jpg and saved photos. It stays empty until InitialView fills it, and the
     * empty value is what makes InitialView look one up.
     */
    private String FilesDir = "";
    public Activity activity;
    public Context context;
    Intent intent = new Intent();
    public Handler mhandler;
    public String NowPage = "";


    /**** Global *******/
    private int WidthPixel = 4032;                          // 原圖寬 4032
    private int HeightPixel = 3024;                         // 原圖長 3024
    /**
     * Factor from preview pixels to on-screen pixels of center_block, picked in surfaceCreated
     * from the width or height ratio.
     */
    private double ViewScale = 1;                           // 原圖縮放比例
    private int DirectionType = 2;                          // 拍照擺放
    /**
     * Orientation used while aiming. CheckAngle reads it, and onImageAvailable copies it into
     * DirectionType when a captured JPEG arrives.
     */
    private int TempDirectionType = 2;                      // 圖片拍照擺放 原
    private double pitch = 0, roll = 0;                     // sHoriz 數值
    private int angle = 999;                                // 拍照角度與90的差距 預設 999
    private int unit = 1;                                   // 單位設定 1:cm 2:m 3:inch 4:feet
    private boolean iPinType = false;                       // 開啟雷射類型 iPin = true
    private boolean isCamera = true;                        // 開啟照相機
    private int SaveLaserX = 0;                             // 儲存雷射位置 X
    private int SaveLaserY = 0;                             // 儲存雷射位置 Y
    private double SetDline = 0;                            // iPin 起始距離
    private double SetDfix = 0;                             // iPin 第一次距離
    private int ChangePoint = 1;                            // 調整點位目前選擇 1~4
    private boolean longclick = false;                      // Changepoint 長案調整
    private boolean isExposure = false;                     // 開啟調整曝光值
    private int NewExposureX = 0;                           // 曝光調整 X
    private int NewExposureY = 0;                           // 曝光調整 Y
    private Timer closetimer = new Timer();                 // 關閉mode2 layout
    private boolean FirstInit = false;                      // 第一次開啟
    private int FirstUseStep = 0;                           // 第一次開啟流程 說明
    private boolean fixdata = false;                        // 固定資料 (單位 ,尺規)
    private boolean editmode = false;                       // 編輯尺規
    private double setLx = 2.5;                             // 校準時的長邊
    private double setLy = 0;                               // 校準時的短邊
    private double setWidth = 29.7;                         // 校準的寬
    private double setHeight = 21;                          // 校準的長
    /**
     * Tolerance, in the same units as pitch and roll, that CheckAngle allows on each side of a
     * target angle.
     */
    private double difference = 2;                          // 校準誤差
    private Timer clTimer = new Timer();


    /**** Set *******/
    private int FontColorType;                              // 字體顏色 0:半透明 1:全白 2:黑邊
    private int AutoSaveType;                               // 自動儲存類型 0:關閉 1:開啟
    private int TimeStampType;                              // 時間戳記
    private int three_dimension = R.drawable.btn_three_dimension;
    private int area = R.drawable.btn_area;
    private int FirstUse = 0;                               // 第一次使用
    private String IDFV = "";                             // 手機獨一編號

    /**** Control *********/
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCameraCaptureSession;             // 用来请求相机预览或拍照的对话
    private CaptureRequest.Builder previewRequestBuilder;           // 參數變更
    private CaptureRequest previewRequest;                          // 建置後的CaptureRequest
    /**
     * childHandler runs on the Camera2 HandlerThread and gets session callbacks and the repeating
     * preview. mainHandler posts to the UI looper and gets device and image callbacks.
     */
    private Handler childHandler, mainHandler;                      // 子執行緒


    /**** open Album / Save Photo ******/
    private final static int REQUEST_CODE_OPEN_IMAGE = 100;
    /**
     * onActivityResult matches these codes: 100 starts a BLE scan, and 200 loads the picked image.
     */
    private final static int REQUEST_CODE_SAVE_IMAGE = 200;  //开启图片库
    private File mFile;
    /**
     * saveimage is the bitmap being shown or saved. oldimage keeps the last captured or picked one
     * so that the SmallImage click can bring it back.
     */
    private Bitmap saveimage, oldimage;

    /**** Unit *******/
    DecimalFormat df = new DecimalFormat("#.##");

    /**** Graphic ******/
    private Graphic graphic;

    /**** UI ********/
    private RelativeLayout mask;
    private RelativeLayout center_block;
    private RelativeLayout mode_layout;
    private RelativeLayout unit_layout;
    private RelativeLayout file_layout;
    private RelativeLayout setting_layout;
    private ScrollView log_layout;
    private RelativeLayout exposure_layout;
    private TextView log_view;


    private ImageView PointA, PointB, PointC, PointD, Target;
    private ImageView BtnFeet, BtnInch, BtnM, BtnCM, BtniPin, BtnArea, BtnThreeDimension, BtnOpen, BtnSave, BtnShare;

    private ImageView Measure;
    private ImageView BtnMode;
    private ImageView BtnUnit;
    private ImageView BtnFile;
    private ImageView BtnSetting;
    private ImageView SmallImage;
    private ImageView BLELink;
    private ImageView HintMask;
    private ImageView BtnMask;
    private ImageView Hint;
    private ImageView HintFinger;
    private ImageView HintAngle;
    private ImageView Mode2Image;
    private ImageView CameraImage;


    private ImageView calib_a4, calib_letter, calib_custom;
    private ImageView exposure;
    private VideoView video;
    private ImageView movie_image, movie_image1, movie_image2, movie_image3, firstuse_start, firstuse_next, firstuse_back;


    private ImageView setting_help, setting_report, setting_font_color, setting_auto_save, setting_time_stamp, setting_calib, setting_guide;
    private ImageView OverEditBtn;
    private RelativeLayout left_block, right_block;

    private RelativeLayout firstuse_layout;
    private RelativeLayout calib_select_layout;

    private RelativeLayout Mode2View;
    private ImageView Mode2Square, Mode2LineX, Mode2LineY;

    private short[] pR;
    private short[] pG;
    private short[] pB;
    private short[] pY;
    private short[] pCb;
    private short[] pCr;


    /**** Mode2 ****/

    private float th1x = 0, th1y = 0, th2x;
    private float th2y;

    /**** 3D Draw *******/
    private Sensor mSensor, aSensor;
    private SensorManager sensorManager;

    /**** BLE CONTROL ****/
    private BLEControl BLE = new BLEControl();

    private Ringtone ringtone;


    /**  視圖物件類  **/

    private CameraManager mCameraManager; //摄像头管理器
    private SurfaceView CameraView;//显示摄像头的容器
    private SurfaceHolder mSurfaceHolder;
    private ImageReader mImageReader;
    private DrawLine drawLine;
    private DrawHorizon drawHorizon;
    private TextView Motion_Text;
    private int OldLeft = 0, OldTop = 0;
    private long DoubleClickTime = 0;

    private Range<Integer> CompenstationRange;
    private Rational CompenstationStep;

    public void shootSound() {
        // Stopping first makes the tone restart from its beginning when one capture follows soon
        // after another.
        ringtone.stop();
        ringtone.play();
    }

    //------------------------------------------拍照片-------------------------------------------------

    private void captureStillPicture() {
        // Returns without a sound or a capture until stateCallback.onOpened has stored the device.
        try {
            if (null == mCameraDevice)
                return;
            shootSound();
            CaptureRequest.Builder captureBuilder = null;


            captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);

            // Only the ImageReader is targeted, so the JPEG arrives through onImageAvailable and
            // not on screen. The reader surface is one of the outputs given to
            // createCaptureSession, which a capture target must be.
            captureBuilder.addTarget(mImageReader.getSurface());
            // Auto focus should be continuous for camera preview.
            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            //拍照
            CameraCaptureSession.CaptureCallback CaptureCallback
                    = new CameraCaptureSession.CaptureCallback() {

                @Override
                public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {

                }

            };

            //停止预览
            mCameraCaptureSession.stopRepeating();
            // The callback body is empty, so the result reaches the app only through the
            // ImageReader listener. The null handler uses the calling thread's looper.
            mCameraCaptureSession.capture(captureBuilder.build(), CaptureCallback, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Device callbacks arrive on mainHandler, as passed to openCamera in surfaceCreated.
     */
    private CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(CameraDevice camera) {
            // The device is stored first so that captureStillPicture and the session callback
            // below can reach it.
            mCameraDevice = camera;
            try {
                // 创建预览需要的CaptureRequest.Builder
                previewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                // 将SurfaceView的surface作为CaptureRequest.Builder的目标
                previewRequestBuilder.addTarget(mSurfaceHolder.getSurface());
                // 创建相机捕获会话
                mCameraDevice.createCaptureSession(Arrays.asList(mSurfaceHolder.getSurface(), mImageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(CameraCaptureSession session) {
                        // onDisconnected or surfaceDestroyed may have closed and nulled the device
                        // while the session was being configured, and then the session is left
                        // unused.
                        if (null == mCameraDevice) return;

                        // 当摄像头已经准备好时，开始显示预览
                        mCameraCaptureSession = session;
                        try {
                            // 自动对焦
                            previewRequestBuilder.set(
                                    CaptureRequest.CONTROL_AF_MODE,
                                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                            // The built request is kept in previewRequest, and
                            // previewRequestBuilder stays available for later parameter changes.
                            previewRequest = previewRequestBuilder.build();
                            // 显示预览
                            mCameraCaptureSession.setRepeatingRequest(previewRequest, null, childHandler);
                        } catch (CameraAccessException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                    }
                }, childHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            // Nulling the field makes the null checks in captureStillPicture and onConfigured
            // return early after a disconnect.
            if (mCameraDevice != null) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
        }

        @Override
        public void onError(CameraDevice cameraDevice, int i) {

        }
    };

    @Override
    public void surfaceCreated(final SurfaceHolder mHolder) {
        try {

            // Each time the surface is created, a new HandlerThread named Camera2 is started to
            // carry session work.
            HandlerThread handlerThread =
                    new HandlerThread("Camera2");
            handlerThread.start();
            childHandler = new Handler(handlerThread.getLooper());
            mainHandler = new Handler(getMainLooper());
            String mCameraId = String.valueOf(0);

            // 获取摄像头管理
            mCameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);

            //opencamera
            mCameraManager.openCamera(mCameraId, stateCallback, mainHandler);

            // 获取CameraCharacteristics
            CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(mCameraId);
            CompenstationRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
            CompenstationStep = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
            // getOutputSizes(SurfaceHolder.class) lists the sizes the preview surface supports.
            // Its first entry alone drives the layout, the ImageReader size and WidthPixel and
            // HeightPixel.
            Size[] mPreviewSizes = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                    .getOutputSizes(SurfaceHolder.class);
            WidthPixel = mPreviewSizes[0].getWidth();
            HeightPixel = mPreviewSizes[0].getHeight();
            ShowLog("WidthPixel:" + WidthPixel);
            ShowLog("HeightPixel:" + HeightPixel);
            int design_width = center_block.getWidth();
            int design_height = center_block.getHeight();
            ShowLog("design_width:" + design_width);
            ShowLog("design_height:" + design_height);
            // Example: a 1080x1920 block with a 1920x1080 size gives ratio_w 0.5625 and ratio_h
            // about 1.78.
            double ratio_w = (double) design_width / (double) WidthPixel;
            double ratio_h = (double) design_height / (double) HeightPixel;
            ShowLog("ratio_w:" + ratio_w);
            ShowLog("ratio_h:" + ratio_h);

            ViewGroup.LayoutParams Param = center_block.getLayoutParams();
            // Fits the whole frame inside center_block at its own aspect, scaling by ratio_w when
            // the scaled height still fits. In the example, 1080*0.5625 = 607.5 is below 1920, so
            // the block becomes 1080x607 (the int cast truncates) and ViewScale is 0.5625.
            if (HeightPixel * ratio_w < (double) design_height) {
                Param.width = (int) (WidthPixel * ratio_w);
                Param.height = (int) (HeightPixel * ratio_w);
                ViewScale = ratio_w;
            } else {
                Param.width = (int) (WidthPixel * ratio_h);
                Param.height = (int) (HeightPixel * ratio_h);
                ViewScale = ratio_h;
            }
            center_block.setLayoutParams(Param);

            // Mode2Image takes the raw pixel size, not the scaled block size.
            ViewGroup.LayoutParams Param2 = Mode2Image.getLayoutParams();
            Param2.width = WidthPixel;
            Param2.height = HeightPixel;

            Mode2Image.setLayoutParams(Param2);

            // 创建ImageReader
            mImageReader = ImageReader.newInstance(mPreviewSizes[0].getWidth(), mPreviewSizes[0].getHeight(),
                    ImageFormat.JPEG, 1);
            mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {

                @Override
                public void onImageAvailable(ImageReader reader) {
                    //存储
                    Image image = reader.acquireNextImage();

                    int width = image.getWidth();

                    int height = image.getHeight();

                    Image.Plane[] planes = image.getPlanes();

                    // For JPEG the single plane's buffer holds the whole compressed file, so its
                    // remaining bytes are written out unchanged.
                    ByteBuffer buffer = planes[0].getBuffer();

                    int pixelStride = planes[0].getPixelStride();

                    int rowStride = planes[0].getRowStride();
                    byte[] data = new byte[buffer.remaining()];

                    buffer.get(data);

                    //写到本地存储

                    FileOutputStream output = null;

                    try {

                        // Each capture overwrites the same pic.jpg, which needs FilesDir to have
                        // been set by InitialView.
                        mFile = new File(FilesDir, "pic.jpg");
                        output = new FileOutputStream(mFile);

                        output.write(data);

                    } catch (IOException e) {

                        e.printStackTrace();

                    } finally {

                        // Closing in finally frees the reader's only slot even when the file write
                        // throws.
                        image.close();
                        if (null != output) {

                            try {

                                output.close();

                            } catch (IOException e) {

                                e.printStackTrace();

                            }
                        }
                    }

                    if (mFile.exists()) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // inSampleSize 1 decodes at full resolution. The aiming orientation
                        // becomes the image's orientation, and isCamera false stops Measure from
                        // starting another capture.
                        options.inSampleSize = 1;
                        saveimage = BitmapFactory.decodeFile(mFile.getPath(), options);
                        DirectionType = TempDirectionType;
                        setDirectionType(DirectionType);
                        oldimage = saveimage;
                        isCamera = false;
                    }
                }
            }, mainHandler);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // After this, onConfigured and captureStillPicture see null and do nothing.
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null data intent, as when a picker is cancelled, skips both branches, but the super
        // call below still runs.
        if (data != null) {
            switch (requestCode) {
                case REQUEST_CODE_OPEN_IMAGE:
                    if (requestCode == 100) {
                        BLE.scanLeDevice(true);
                    }
                    break;
                case REQUEST_CODE_SAVE_IMAGE:
                    Uri imageUri = data.getData();

                    ContentResolver resolver = getContentResolver();

                    try {
                        //获得图片的uri
                        // 讀出bitmap
                        saveimage = BitmapFactory.decodeStream((resolver.openInputStream(imageUri)));
                        oldimage = saveimage;
                        OpenPhoto();
                        // The live preview is hidden so that the picked photo is shown in its
                        // place.
                        CameraView.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Copies every pixel into one row-major ARGB int array, then stores in datas the sum of R, G
     * and B of each row's first pixel, from 0 to 765. Example: pixel 0xFF102030 gives 16+32+48 =
     * 96.
     */
    private void OpenPhoto() {
        if (saveimage == null) {
            return;
        }
        ShowLog("*** OpenPhoto ***");
        int photo_w = saveimage.getWidth();
        int photo_h = saveimage.getHeight();
        // One int per pixel: 4032x3024 needs 12,192,768 ints, about 48.8 MB.
        int[] pix = new int[photo_w * photo_h];
        saveimage.getPixels(pix, 0, photo_w, 0, 0, photo_w, photo_h);
        int[] datas = new int[photo_h];
        // 每一列第一個像素的 R+G+B
        for (int y = 0; y < photo_h; y++) {
            int pixel = pix[y * photo_w];
            datas[y] = ((pixel & 0xff0000) >> 16) + ((pixel & 0xff00) >> 8) + ((pixel & 0x000000ff) >> 0);
        }
    }

    /**
     * Names files by month, day, hour, minute and second, so two saves within one second get the
     * same name and the second overwrites the first. With IsPhoto false, a second file with an _e
     * suffix is written too.
     */
    private void SavePhoto(boolean IsPhoto) {
        if (saveimage == null) {
            return;
        }
        ShowLog("*** SavePhoto ***");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMddHHmmss");
        Calendar myCalendar = Calendar.getInstance();
        String _datetime = simpleDateFormat.format(myCalendar.getTime());
        Bitmap bitmap = Bitmap.createBitmap(saveimage.getWidth(), saveimage.getHeight(), Bitmap.Config.ARGB_8888);

        try {
            String storage = FilesDir + "iPin_" + _datetime + ".png";
            FileOutputStream fos = new FileOutputStream(storage);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            // The media scanner broadcast makes the new file show up in gallery apps without
            // waiting for a rescan.
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scanIntent.setData(Uri.fromFile(new File(storage)));
            sendBroadcast(scanIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!IsPhoto) {
            try {
                String storage = FilesDir + "iPin_" + _datetime + "_e" + ".png";
                FileOutputStream fos = new FileOutputStream(storage);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                scanIntent.setData(Uri.fromFile(new File(storage)));
                sendBroadcast(scanIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps DirectionType and both drawing views on the same orientation and sets drawLine's mode
     * to the same number. Type 1 shows the 3-axes drawable on BtnMode, and any other type shows
     * the area drawable.
     */
    private void setDirectionType(int type) {
        DirectionType = type;
        drawLine.setDirectionType(type);
        drawHorizon.setDirectionType(type);
        drawLine.setMode(type);
        if (type == 1) {
            BtnMode.setBackgroundResource(three_dimension);
        } else {
            BtnMode.setBackgroundResource(area);
        }
    }

    private void ShowLog(String data) {
        // Each line gets a timestamp to the minute and is written to logs as a bound argument, so
        // quotes in data need no escaping.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMdd HH:mm");
        Calendar myCalendar = Calendar.getInstance();
        String _datetime = simpleDateFormat.format(myCalendar.getTime());
        String text = _datetime + ":" + data;
        sql.execSQL("insert into logs(data) values(?);", new Object[]{text});
        if (fixdata) {
            // With fixdata on, the line is also copied to fixlogs with chk '0'. Only execSQL is
            // used, so the shared cursor is left alone.
            sql.execSQL("insert into fixlogs(data,chk) values(?,'0');", new Object[]{text});
        }
        Log.d("Camera", text);
    }

    private void ShowLogData() {
        ShowLog("D:" + df.format(SetDline));
        ShowLog("th1x:" + th1x + " th1y:" + th1y);
        ShowLog("th2x:" + th2x + " th2y:" + th2y);
        // P1 is the frame centre by integer division; for example, 4032x3024 gives 2016,1512.
        ShowLog("P1x:" + WidthPixel / 2 + " P1y:" + HeightPixel / 2);
        ShowLog("P2x:" + SaveLaserX + " P2y:" + SaveLaserY);

        ShowLog("Lx:" + drawLine.getLx() + " Ly:" + drawLine.getLy());
        ShowLog("pitch:" + df.format(drawHorizon.getPitch()) + " roll:" + df.format(drawHorizon.getRoll()));
        ShowLog("PointA: " + original_x1 + " , " + original_y1);
        ShowLog("PointB: " + original_x2 + " , " + original_y2);
        ShowLog("PointD: " + original_x3 + " , " + original_y3);
        ShowLog("PointC: " + original_x4 + " , " + original_y4);
        // ShowLineData is called only for DirectionType 2, so from here its DirectionType 1 branch
        // is never taken.
        if (DirectionType == 2) ShowLineData();

    }

    private void ShowLineData() {
        if (editmode) {
            return;
        }
        // This local formatter has the field's pattern and hides it inside this method.
        DecimalFormat df = new DecimalFormat("#.##");


        if (DirectionType == 1) {
            ShowLog("Line AC: " + df.format(drawLine.getLineAD()) + " BC: " + df.format(drawLine.getLineBD()) + " DC: " + df.format(drawLine.getLineDC()));
        } else {
            ShowLog("Line AB: " + df.format(drawLine.getLineAB()) + " BC: " + df.format(drawLine.getLineBD()) + " DC: " + df.format(drawLine.getLineDC()) + " AD: " + df.format(drawLine.getLineCA()));
        }

    }


    /**
     * Writes device and app details to the log, trims logs to the newest 2000 rows, then fills
     * log_view page by page so that the newest row ends up at the top.
     */
    private void ShowLogView() {
        String AppName = "";
        String appVersionCode = "";
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            AppName = packageInfo.versionName;
            appVersionCode = String.valueOf(packageInfo.versionCode);
        } catch (Exception e) {
        }
        log_view.setText("");
        ShowLog("手機型號:" + Build.MODEL);
        ShowLog("手機語系:" + Locale.getDefault().getLanguage());
        ShowLog("手機版本:" + Build.VERSION.RELEASE);
        ShowLog("App版本:" + AppName + "(" + appVersionCode + ")");


        // This query is used only for its row count.
        rawQuery("select * from logs order by id asc");
        int LogsCount = cursor.getCount();
        ShowLog("LogCount:" + LogsCount);
        // Example: 2300 rows make LogsCount 300, so the 300 oldest rows by id are deleted.
        if (LogsCount > 2000) {
            LogsCount -= 2000;
            execSQL("delete from logs order by id asc limit " + LogsCount);
        }
        // With the trimmed count, j runs 0, 500 up to 2000 (five pages for 2300 rows). With 1200
        // rows the bound is 3200, and the pages past the end come back empty and add nothing.
        for (int j = 0; j <= LogsCount + 2000; j += 500) {


            String text = "";

            rawQuery("select * from logs order by id asc limit " + (j) + "," + (500));
            ShowLog("count:" + cursor.getCount());
            if (cursor.getCount() > 0) {
                text = "";
                while (cursor.moveToNext()) {
                    // Prepending reverses each page, putting its newest row first, and each page
                    // is placed above the ones loaded before it.
                    text = GetDBData("data") + "\n" + text;
                }
            }
            log_view.setText(text + log_view.getText().toString());

        }


    }

    public void rawQuery(String Text) {

        // Replaces the shared cursor that GetDBData reads.
        cursor = sql.rawQuery(Text, null);
    }

    public void execSQL(String value) {
        sql.execSQL(value);
    }

    /**
     * Reads one column from the shared cursor's current row, so the caller must already have moved
     * onto a row. An SQL NULL gives an empty string.
     */
    public String GetDBData(String colname) {
        String str_rt = "";

        if (!cursor.isNull(cursor.getColumnIndex(colname))) {
            str_rt = cursor.getString(cursor.getColumnIndex(colname));
        }
        return str_rt;
    }

    public String GetDBData(String colname, String def) {
        // Same as the one-argument form, but an SQL NULL returns def.
        String str_rt = def;

        if (!cursor.isNull(cursor.getColumnIndex(colname))) {
            str_rt = cursor.getString(cursor.getColumnIndex(colname));
        }
        return str_rt;
    }


    /**
     * Stores the activity and context that ShowError and the navigation bar setup use, and picks
     * the storage directory once.
     */
    public void InitialView(Context context, Activity activity) {
        this.activity = activity;
        this.context = context;

        // Sets NEW_TASK on the shared intent field.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Runs only while FilesDir is empty. The internal files directory is taken only when no
        // external one is found.
        if (FilesDir.equals("")) {
            try {
                FilesDir = this.getExternalFilesDir(null).getPath();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (FilesDir.equals("")) try {
                FilesDir = this.getFilesDir().getPath();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //設定虛擬鍵顏色黑色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//21
            // setNavigationBarColor exists only from API 21, hence the version check.
            activity.getWindow().setNavigationBarColor(Color.BLACK);
        }


    }

    /**
     * bringToFront puts the overlay above its siblings. Both methods do nothing while
     * loading_layout is null.
     */
    public void Loading_Show() {
        if (loading_layout != null) {
            loading_layout.bringToFront();
            loading_layout.setVisibility(View.VISIBLE);
        }
    }

    public void Loading_Stop() {
        if (loading_layout != null) {
            loading_layout.setVisibility(View.GONE);
        }


    }

    /**
     * Builds the dialog on the context stored by InitialView and also hides the loading overlay.
     */
    public void ShowError(String Title, String Error) {
        new AlertDialog.Builder(context)
                .setTitle(Title)
                .setMessage(Error)
                .setPositiveButton(getString(R.string.OK), null)
                .show();

        Loading_Stop();
    }


    /**
     * Turns each pair of hex characters into one byte; for example, "0AFF" gives 0x0A and
     * (byte)0xFF, which is -1. With an odd length, the last character is dropped.
     */
    public byte[] hex2Byte(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int start = i * 2;
            bytes[i] = (byte) Integer.parseInt(hex.substring(start, start + 2), 16);
        }
        return bytes;
    }


    public String byte2Hex(byte[] bytes) {
        String reBuf = "";
        for (int i = 0; i < bytes.length; i++) {
            // Adding 0x100 forces three hex digits, so substring(1) keeps a leading zero. Example:
            // byte 10 gives "10a", then "0A", and -1 gives "1ff", then "FF".
            reBuf += Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1).toUpperCase();
        }
        return reBuf;
    }


    /**
     * Digit table indexed by nibble value in encode and by lookup in decode.
     */
    public String hexString = "0123456789ABCDEF";

    //encode
    public String encode(String str) {
        //根據defaultCharset 將字串轉byte[]
        byte[] bytes = str.getBytes();
        StringBuilder sb = new StringBuilder(bytes.length * 2);

        //將每個Byte拆成高4個bit與低4個bit
        //再將0~15的數值對應數字與A~F
        for (int i = 0; i < bytes.length; i++) {
            sb.append(hexString.charAt((bytes[i] & 0xf0) >> 4));
            sb.append(hexString.charAt((bytes[i] & 0x0f) >> 0));
        }
        return sb.toString();
    }

    //decode
    public String decode(String bytes) {
        // Reverses encode two characters at a time, for example "4142" to "AB", and uppercases the
        // decoded text. The input needs an even length, since charAt(i+1) is read on every step.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(bytes.length() / 2);
        //每2個字轉成1 byte
        for (int i = 0; i < bytes.length(); i += 2)
            baos.write((hexString.indexOf(bytes.charAt(i)) << 4 | hexString.indexOf(bytes.charAt(i + 1))));
        return new String(baos.toByteArray()).toUpperCase();
    }


    /***
     * 取得十進位轉換成二進位
     * dec 十進位
     * num 位數(含正負數與起始位)
     ***/
    private String Dec2BinStr(int dec, int num) {
        String BinStr = "";
        for (int i = Math.abs(dec); i > 0; ) {
            BinStr = String.valueOf(i % 2) + BinStr;
            i = i / 2;
            if (i < 1) {
                break;
            }
        }
        if (BinStr.length() <= num) {
            String ExpStr = "";
            // Example: (2, 6) gives "10", then three zeros make "00010", and the sign makes six
            // characters.
            for (int i = 0; i < num - 1 - BinStr.length(); i++) {
                ExpStr += "0";
            }
            BinStr = ExpStr + BinStr;
        }
        if (dec > 0) {
            BinStr = "0" + BinStr;
        } else {
            BinStr = "1" + BinStr;
        }
        return BinStr;
    }

    /***
     * 取得二進位轉換成十進位
     * ADValue 提取陣列
     * num 提取位數
     ***/
    private double BinStr2Dec(int ADValue[], int num) {
        double Dec = 0;
        String BinStr = "";
        for (int i = PhotoDataCount; i < PhotoDataCount + num; i++) {
            if (ADValue[i] > 400) {
                BinStr += "1";
            } else {
                BinStr += "0";
            }
        }
        int len = BinStr.length();
        // Stops before the leftmost character, so the sign bit never adds to the magnitude.
        for (int i = 0; i < BinStr.length() - 1; i++) {
            if (BinStr.substring(len - i - 1, len - i).equals("1")) {
                Dec += Math.pow(2, i);
            }
        }
        if (BinStr.substring(0, 1).equals("1")) {
            Dec = -Dec;
        }
        PhotoDataCount += num;
        return Dec;
    }


    //當頁面按鈕按下時
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.SmallImage:
                // Thumbnail clicks are ignored while the settings panel is open.
                if (setting_layout.getVisibility() == View.VISIBLE) {
                    return;
                }
                // Brings the last captured or picked image back into view without the camera,
                // unless fixdata locks the screen. Setting iPinType true before performClick sets
                // the state that BtniPin's handler sees.
                if (!fixdata && oldimage != null) {
                    setDirectionType(DirectionType);
                    CameraView.setVisibility(View.GONE);
                    isCamera = false;
                    iPinType = true;

                    BtniPin.performClick();
                    saveimage = oldimage;
                    CameraImage.setImageBitmap(saveimage);
                    drawLine.setDLine(SetDline);
                }

                break;
            case R.id.Measure:
                // Measuring works only while the live camera is up, which onImageAvailable ends by
                // clearing isCamera.
                if (isCamera) {
                    if (!iPinType) {
                        new AlertDialog.Builder(this)
                                .setTitle(getString(R.string.OpenLaser))
                                .setNeutralButton(getString(R.string.Cancel), null)
                                .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        // The laser request goes through handler, whose OPEN_LASER
                                        // case sets iPinType false and then clicks BtniPin.
                                        Message message = new Message();
                                        message.what = OPEN_LASER;
                                        handler.sendMessage(message);
                                    }
                                })
                                .show();
                    } else {
                        // With the laser on, capture happens only if the tilt passes CheckAngle;
                        // otherwise a hint arrow is shown.
                        CheckAngle();


                    }
                }
                break;
            case R.id.setting_time_stamp:
                // Saves settings and th values as name/data rows in items through UpdateData.
                UpdateData("IDFV", String.valueOf(IDFV));
                UpdateData("FirstUse", String.valueOf(FirstUse));
                UpdateData("FontColorType", String.valueOf(FontColorType));
                UpdateData("AutoSaveType", String.valueOf(AutoSaveType));
                UpdateData("TimeStampType", String.valueOf(TimeStampType));

                UpdateData("th1x", String.valueOf(th1x));
                UpdateData("th1y", String.valueOf(th1y));
                UpdateData("th2x", String.valueOf(th2x));
                UpdateData("th2y", String.valueOf(th2y));
                break;
            case R.id.BtnMode:
                // The mode panel opens only in 3-axes orientation and not while fixdata is set. A
                // second click closes it.
                if (!fixdata && DirectionType == 1) {
                    if (mode_layout.getVisibility() == View.VISIBLE) {
                        ShowView(null, null);
                    } else {
                        ShowView(mode_layout, BtnMode);
                    }
                }
                break;
            case R.id.BtnUnit:
                if (!fixdata) {
                    if (unit_layout.getVisibility() == View.VISIBLE) {
                        ShowView(null, null);
                    } else {
                        ShowView(unit_layout, BtnUnit);
                    }
                }
                break;
            case R.id.BtnSetting:
                // An open log view is closed first, before the settings panel is toggled.
                if (log_layout.getVisibility() == View.VISIBLE) {
                    log_layout.setVisibility(View.GONE);
                } else {
                    if (setting_layout.getVisibility() == View.VISIBLE) {
                        ShowView(null, null);
                    } else {
                        ShowView(setting_layout, BtnSetting);
                    }
                }
                break;
            case R.id.BtnArea:
                ShowView(null, null);
                BtnMode.setBackgroundResource(area);
                drawLine.setMode(2);
                ShowLog("*** 3D/Quadrangle start ***");
                break;

            case R.id.BtnThreeDimension:
                ShowView(null, null);
                BtnMode.setBackgroundResource(three_dimension);
                drawLine.setMode(1);
                ShowLog("*** 3D/3Axes start ***");
                break;

            case R.id.BtnM:
                ShowView(null, null);
                BtnUnit.setBackgroundResource(R.drawable.btn_m);
                // Unit codes follow the field comment: 1 cm, 2 m, 3 inch, 4 feet.
                drawLine.setUnit(2);
                ShowLog("*** Change Unit:M ***");
                break;
            case R.id.BtnCM:
                ShowView(null, null);
                BtnUnit.setBackgroundResource(R.drawable.btn_cm);
                drawLine.setUnit(1);
                ShowLog("*** Change Unit:CM ***");
                break;

            case R.id.BtnFeet:
                ShowView(null, null);
                BtnUnit.setBackgroundResource(R.drawable.btn_feet);
                drawLine.setUnit(4);
                ShowLog("*** Change Unit:Feet ***");
                break;

            case R.id.BtnInch:
                ShowView(null, null);
                BtnUnit.setBackgroundResource(R.drawable.btn_inch);
                drawLine.setUnit(3);
                ShowLog("*** Change Unit:Inch ***");
                break;

        }

    }

    /**
     * Corner coordinates that ShowLogData writes out as PointA to PointD.
     */
    private int original_x1 = 0;
    private int original_y1 = 0;
    private int original_x2 = 0;
    private int original_y2 = 0;
    private int original_x3 = 0;
    private int original_y3 = 0;
    private int original_x4 = 0;
    private int original_y4 = 0;

    /**
     * Shows the first failing direction hint, or captures when every check passes. The order of
     * checks decides which hint appears. With difference 2: fixdata needs roll and pitch within ±2
     * of 0; orientation 1 needs pitch within ±2 and |roll| from 10 to 170; other orientations need
     * roll from 88 to 92 and pitch within ±2. Example: roll 95 in the last case shows "down".
     */
    private void CheckAngle() {
        if (fixdata) {
            if (roll < -difference) {
                ShowHintAngle("up");
            } else if (roll > difference) {
                ShowHintAngle("down");
            } else if (pitch < -difference) {
                ShowHintAngle("left");
            } else if (pitch > difference) {
                ShowHintAngle("right");
            } else {
                captureStillPicture();
            }
        } else {
            if (TempDirectionType == 1) {
                if (pitch < -difference) {
                    ShowHintAngle("left");
                } else if (pitch > difference) {
                    ShowHintAngle("right");
                } else if (Math.abs(roll) < 10) {
                    ShowHintAngle("up");
                } else if (Math.abs(roll) > 170) {
                    ShowHintAngle("down");
                } else {
                    captureStillPicture();
                }
            } else {
                if (roll < 90 - difference) {
                    ShowHintAngle("up");
                } else if (roll > 90 + difference) {
                    ShowHintAngle("down");
                } else if (pitch < -difference) {
                    ShowHintAngle("left");
                } else if (pitch > difference) {
                    ShowHintAngle("right");
                } else {
                    captureStillPicture();
                }
            }
        }
    }

    /**
     * A visible BtnMask covers the buttons while they are disabled.
     */
    private void setEnableBtn(boolean t) {
        if (t) {
            BtnMask.setVisibility(View.GONE);
        } else {
            BtnMask.setVisibility(View.VISIBLE);
        }
        BtnMode.setEnabled(t);
        BtnUnit.setEnabled(t);
    }

    /**
     * Message codes handled by handler below.
     */
    final int CLOSE_MODE2_TIMER = 1;
    final int CALIB_BLE_CONNECTED = 2;
    final int OPEN_LASER = 3;

    final int CLOSE_LASER = 4;
    /**
     * The no-argument constructor binds handler to the looper of the thread building the activity,
     * which is the main thread for a normal launch, so these view changes run there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CLOSE_MODE2_TIMER:
                    Mode2View.setVisibility(View.INVISIBLE);
                    isExposure = false;
                    exposure_layout.setVisibility(View.INVISIBLE);

                    break;
                case CALIB_BLE_CONNECTED:
                    // A BLE connection moves the first-use guide one step on.
                    FirstUseStep++;
                    setFirstUse(FirstUseStep);
                    break;
                case CLOSE_LASER:
                    iPinType = true;
                    BtniPin.performClick();
                    break;
                case OPEN_LASER:
                    iPinType = false;
                    BtniPin.performClick();

                    break;
            }
        }
    };

    /**
     * An unknown type keeps the previous background but still shows and animates the view. When
     * the animation ends, the hint is hidden and its alpha reset for the next use.
     */
    private void ShowHintAngle(String type) {
        switch (type) {
            case "up":
                HintAngle.setBackgroundResource(R.drawable.vertical_up);
                break;
            case "down":
                HintAngle.setBackgroundResource(R.drawable.vertical_down);
                break;
            case "left":
                HintAngle.setBackgroundResource(R.drawable.horizon_left);
                break;
            case "right":
                HintAngle.setBackgroundResource(R.drawable.horizon_right);
                break;

        }
        HintAngle.setVisibility(View.VISIBLE);
        HintAngle.setAlpha(1f);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                HintAngle.setVisibility(View.GONE);
                HintAngle.setAlpha(1f);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        HintAngle.setAnimation(animation);
        animation.startNow();
    }

    /**
     * movie is a raw resource id, turned into an android.resource URI for this package. Playback
     * starts once prepared, and either completion or the controller's exit stops it and hides the
     * view.
     */
    private void PlayCalibMovie(int movie) {
        video.setVisibility(View.VISIBLE);
        CustomVideoController controller = new CustomVideoController(this);

        controller.setOnExitListener(new CustomVideoController.OnExitListener() {
            @Override
            public void OnExit() {

                video.stopPlayback();
                video.setVisibility(View.GONE);
            }
        });
        controller.setAnchorView(video);
        video.setMediaController(controller);
        String uri = Uri.parse("android.resource://" + getPackageName() + "/" + movie).toString();
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                video.start();
            }
        });
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                video.stopPlayback();
                video.setVisibility(View.GONE);
            }
        });
        video.setVideoPath(uri);

    }

    /**
     * Hides every first-use control, then shows the ones for this step. Step 0 sets setLx to 4.5
     * and disables the buttons, while a step outside 0 to 3 leaves only the empty layout showing.
     */
    private void setFirstUse(int step) {
        firstuse_layout.setVisibility(View.VISIBLE);

        firstuse_start.setVisibility(View.GONE);
        firstuse_back.setVisibility(View.GONE);
        firstuse_next.setVisibility(View.GONE);
        movie_image.setVisibility(View.GONE);
        movie_image1.setVisibility(View.GONE);
        movie_image2.setVisibility(View.GONE);
        movie_image3.setVisibility(View.GONE);
        switch (step) {
            case 0:
                setLx = 4.5;
                setLy = 0;
                firstuse_start.setVisibility(View.VISIBLE);
                setEnableBtn(false);
                break;
            case 1:
                firstuse_back.setVisibility(View.VISIBLE);
                firstuse_next.setVisibility(View.VISIBLE);
                movie_image1.setVisibility(View.VISIBLE);
                movie_image2.setVisibility(View.VISIBLE);
                movie_image3.setVisibility(View.VISIBLE);
                break;
            case 2:
                // Once BLE is connected, step 2 is skipped by moving straight to step 3.
                if (BLE.isConnect()) {
                    FirstUseStep++;
                    setFirstUse(FirstUseStep);
                } else {
                    firstuse_back.setVisibility(View.VISIBLE);
                    firstuse_next.setVisibility(View.VISIBLE);
                    movie_image.setVisibility(View.VISIBLE);
                }
                break;
            case 3:
                firstuse_next.setVisibility(View.VISIBLE);
                movie_image.setVisibility(View.VISIBLE);
                break;
        }


    }

    /**
     * Passes the chosen calibration size to drawLine, closes the selector, moves the guide one
     * step on and hides the camera view.
     */
    private void CalibStsrt() {

        drawLine.setSetWidth(setWidth);
        drawLine.setSetHeight(setHeight);
        calib_select_layout.setVisibility(View.GONE);
        FirstUseStep++;
        setFirstUse(FirstUseStep);
        CameraView.setVisibility(View.GONE);


    }

    /**
     * Doubles single quotes before placing the values in SQL literals; for example, O'Brien
     * becomes O''Brien. It updates the row when one with that name exists and inserts one
     * otherwise.
     */
    private void UpdateData(String colname, String data) {

        colname = colname.replace("'", "''");
        data = data.replace("'", "''");
        rawQuery("select * from items where name = '" + colname + "' ");
        if (cursor.getCount() > 0) {
            execSQL("update items set data = '" + data + "' where name = '" + colname + "' ");
        } else {
            execSQL("insert into items(name, data) values('" + colname + "','" + data + "') ");
        }
    }

    /**
     * Closes all four panels and clears all four button highlights, then opens the given panel and
     * highlights its button. Passing nulls just closes everything.
     */
    private void ShowView(View view, View button) {
        BtnMode.setSelected(false);
        BtnUnit.setSelected(false);
        BtnFile.setSelected(false);
        BtnSetting.setSelected(false);

        mode_layout.setVisibility(View.GONE);
        unit_layout.setVisibility(View.GONE);
        file_layout.setVisibility(View.GONE);
        setting_layout.setVisibility(View.GONE);

        if (button != null) {
            button.setSelected(true);
        }
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    private long DoubleClickBackTime = 0;

    /**
     * A second back press within 1000 ms disconnects BLE and finishes. An earlier press shows a
     * toast and records its time. Back is always consumed, and other keys return false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bResult = false;
        //如果是返回鍵
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            //判断当前点击系统时间和上次点击返回键的时间间隔
            if ((System.currentTimeMillis() - DoubleClickBackTime) < 1000) {
                //当时间小于双击间隔时间则关闭程序
                BLE.DisConnect();

                finish();
            } else {
                Toast.makeText(this, getString(R.string.CloseApp), Toast.LENGTH_LONG).show();
            }
            //为返回键第一次按下记录系统时间
            DoubleClickBackTime = System.currentTimeMillis();
            //返回true，结束消息的传递
            bResult = true;


        }

        return bResult;
    }


    //動畫
    private void ShowHintAnime(String type) {
        if (type.contains("camera")) {

        } else if (type.contains("finger")) {
            if (!editmode) {
                return;
            }
            HintFinger.setVisibility(View.VISIBLE);
            HintFinger.setAlpha(1f);
            Animation animation = null;

            switch (type) {
                case "finger":

                    animation = AnimationUtils.loadAnimation(this, R.anim.anim1);
                    HintFinger.setBackgroundResource(R.drawable.hint_finger1);
                    break;
                case "finger2":
                    animation = AnimationUtils.loadAnimation(this, R.anim.anim2);
                    HintFinger.setBackgroundResource(R.drawable.hint_finger2);
                    break;
                // Finger types other than the two named ones keep the previous background and use
                // the generic animation.
                default:
                    animation = AnimationUtils.loadAnimation(this, R.anim.anim);
                    break;
            }

            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (type.equals("finger")) {
                        ShowHintAnime("finger2");
                    } else {
                        HintFinger.setVisibility(View.GONE);
                        HintFinger.setAlpha(1f);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            HintFinger.setAnimation(animation);
            animation.startNow();
        } else {
            if (fixdata) {
                return;
            }
            switch (type) {
                case "floor":
                    Hint.setBackgroundResource(R.drawable.hint_floor);

                    break;
                case "wall":
                    Hint.setBackgroundResource(R.drawable.hint_wall);
                    break;
                case "top":
                    Hint.setBackgroundResource(R.drawable.hint_top);
                    break;
            }
            Hint.setVisibility(View.VISIBLE);
            Hint.setAlpha(1f);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Hint.setVisibility(View.GONE);
                    Hint.setAlpha(1f);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            Hint.setAnimation(animation);
            animation.startNow();
        }

    }
}
