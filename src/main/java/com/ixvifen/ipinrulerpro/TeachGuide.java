/*
 * Drives a numbered tutorial whose current step is globalVariable.GuideState. Guide() turns that
 * number into a full-screen background image, a placed Next button, finger animations and an
 * optional history list. Taps on Next or TouchView run that step's action and then move the
 * counter. Steps 100 to 299 talk to the shared BLE link and store its readings as datalist rows,
 * and steps 300 to 309 run a small text calculator over those readings. Steps 400 to 417 take a
 * Camera2 photo and let the user place and edit items on it; the items live in globalVariable.Item
 * and are rewritten to the dataitem table after each change. Camera callbacks hand their results
 * to the main thread through a Handler, and Back, Skip and the last step leave for HomePage.
 */
package com.ixvifen.ipinrulerpro;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ExifInterface;
import android.media.Image;
import android.media.ImageReader;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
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
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Serves as the touch listener for the photo editor and the click listener for every button, so
 * onTouch and onClick branch on the view id. State is kept in instance fields shared by those
 * callbacks, the camera callbacks and the handler, while tutorial progress and item data go
 * through globalVariable.
 */
public class TeachGuide extends Activity implements View.OnTouchListener, View.OnClickListener {

    /**
     * The application object, cast from getApplicationContext(). It carries the step counter, the
     * item list, the BLE link, the database helpers and cursor, and the current project and photo
     * names that every query here uses.
     */
    private GlobalVariable globalVariable;

    /**
     * Reused for each jump to HomePage; onKeyDown swaps in a fresh Intent before using it.
     */
    private Intent intent = new Intent();

    private TextureView Camera2DView;
    private ImageView PreviewPhoto, BtnFlash, Mode2Image;
    private ListView listview;
    private ImageView BtnPhoto, BLELink;
    private ImageView BtnEditAngle, BtnEditSize, BtnEditColor, BtnAngleOK, BtnSizeOK, BtnColorOK;
    private ImageView ColorSelect1, ColorSelect2, ColorSelect3, ColorSelect4, ColorSelect5, ColorSelect6, ColorSelect7, ColorSelect8;
    private RelativeLayout Mode2View, SkipView;
    private RelativeLayout angle_layout, size_layout, color_layout;
    private SeekBar AngleBar, SizeBar;
    private M2DList m2DList;
    private M2D_DrawImage drawImage;
    private ImageView BackGround, TouchView, BtnNext, BtnSkip;
    private ImageView PreviewBack, BtnSkipCancel, BtnSkipOK;
    private ImageView Finger1, Finger2, Finger3, Hana1, Hana2;
    private ImageView Arrow1, Arrow2;
    private TextView CalProcess, CalAnswer;

    /**
     * saveimage is the captured frame turned 90 degrees, and smallimage a copy scaled so its
     * longer side is 400 px. Both are written by the ImageReader listener on the camera thread and
     * read afterwards on the main thread by the handler and SavePicture.
     */
    private Bitmap saveimage, smallimage;

    private Ringtone ringtone;
    private CameraDevice mCameraDevice;
    private CaptureRequest mCaptureRequest;
    private CaptureRequest.Builder mCaptureRequestBuilder;
    private CameraCaptureSession mCameraCaptureSession;
    private ImageReader mImageReader;
    /**
     * Id of the first camera that is not front-facing, set by setupCamera. openCamera needs it,
     * and step 403 reopens the camera only when it is already set.
     */
    private String mCameraId;
    /**
     * Handler of the HandlerThread started in setupCamera; camera state callbacks, session
     * callbacks, the image listener and capture requests all run on it.
     */
    private Handler mCameraHandler;
    private CameraManager mCameraManager;
    /**
     * mPreviewSize sets the buffer size of the preview SurfaceTexture and mCaptureSize the size of
     * the JPEG ImageReader; both are chosen by getCaptureSize.
     */
    private Size mPreviewSize, mCaptureSize;

    /**
     * Translate is the pan offset in screen pixels handed to drawImage.setTranslate. OldTranslate
     * holds the anchor minus the first finger position of a drag, so each later move only has to
     * add the current finger position.
     */
    private PointF OldTranslate = new PointF(0, 0);
    private PointF Translate = new PointF(0, 0);

    /**
     * -9999 marks a pointer as not recorded. P0 follows pointer id 0 for panning, and P1 and P2
     * hold the two fingers of a pinch.
     */
    private PointF P0 = new PointF(-9999, -9999);
    private PointF P1 = new PointF(-9999, -9999);
    private PointF P2 = new PointF(-9999, -9999);

    /**
     * Both stay false until the first move event of a drag or pinch. That event stores the anchor
     * (OldTranslate or FingerDistance) and sets the flag, so later events are measured against it.
     */
    private boolean OneFinger = false;
    private boolean TwoFinger = false;
    private float FingerDistance = 0;
    /**
     * NowRatio is the editor's current zoom and OldRatio the zoom when the current pinch began.
     * Pinch changes are applied to OldRatio, and lifting a finger copies NowRatio back into it.
     */
    private float OldRatio = 1, NowRatio = 1;

    /**
     * Last values chosen in the angle, size and colour editors; each is also written straight into
     * the selected item.
     */
    private int NowAngle = 1;
    private float NowSize = 1;
    private int NowColor = 1;

    /**
     * Last Bluetooth reading after the correction applied in DataListener.GetData.
     */
    private double SetDline = 0;

    /**
     * isSaveing is set while a capture or save is pending and cleared by the handler. isFlash is
     * the torch toggle read by OpenFlash and captureStillPicture.
     */
    private boolean isSaveing = false;
    private boolean isFlash = false;
    private boolean isMove = false;
    /**
     * MoveItem is the index in globalVariable.Item of the selected item, and MovePoint says which
     * of its points (1 to 4) a drag moves; -1 means none has been picked yet. offset is the
     * hit-test tolerance in screen pixels, scaled in initData.
     */
    private int MoveItem = 0, MovePoint = -1;
    private float offset = 50;

    /**
     * Design-to-screen factor. The tutorial's button and finger coordinates are given in a
     * 320-unit space along the screen's shorter side and are multiplied by this before use.
     */
    private double Ratio = 1;

    /**
     * Message codes for handler. The three BLE codes choose the link icon; OPEN_BLE is the request
     * code passed with the Bluetooth enable prompt.
     */
    final int BLE_CONNECTING = 0x01;
    final int BLE_CONNECTED = 0x02;
    final int BLE_DISCONNECT = 0x04;
    final int OPEN_BLE = 100;

    /**
     * PREVIEW_PHOTO shows the captured picture and advances the tutorial, and SAVE_PHOTO writes it
     * to storage; both are handled on the main thread.
     */
    final int PREVIEW_PHOTO = 2001;
    final int SAVE_PHOTO = 2002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.teach_guide);
        // Get Scale
        FixScale.initial(this);
        FixScale.changeAllViewSize(findViewById(R.id.teach_guide));

        // initView needs FixScale already initialised, because initData reads FixScale.GetScale()
        // for the editor scale and the touch tolerance.
        initView();
    }

    /**
     * Binds every widget and registers listeners, then calls initData, which relies on the views
     * being bound. Only the DrawImage view gets the touch listener; the buttons and swatches get
     * the click listener.
     */
    void initView() {
        initGlobalVariable();

        // The photo editor view, which receives the shared object and its scale in initData and
        // BtnDrawImage.
        drawImage = (M2D_DrawImage) findViewById(R.id.DrawImage);
        drawImage.setOnTouchListener(this);
        listview = (ListView) findViewById(R.id.listview);
        Mode2View = (RelativeLayout) findViewById(R.id.Mode2View);
        Mode2Image = (ImageView) findViewById(R.id.Mode2Image);
        BtnEditAngle = (ImageView) findViewById(R.id.BtnEditAngle);
        BtnEditSize = (ImageView) findViewById(R.id.BtnEditSize);
        BtnEditColor = (ImageView) findViewById(R.id.BtnEditColor);
        BtnEditAngle.setOnClickListener(this);
        BtnEditSize.setOnClickListener(this);
        BtnEditColor.setOnClickListener(this);
        angle_layout = (RelativeLayout) findViewById(R.id.angle_layout);
        BtnAngleOK = (ImageView) findViewById(R.id.BtnAngleOK);
        AngleBar = (SeekBar) findViewById(R.id.AngleBar);
        BtnAngleOK.setOnClickListener(this);
        size_layout = (RelativeLayout) findViewById(R.id.size_layout);
        BtnSizeOK = (ImageView) findViewById(R.id.BtnSizeOK);
        SizeBar = (SeekBar) findViewById(R.id.SizeBar);
        BtnSizeOK.setOnClickListener(this);
        color_layout = (RelativeLayout) findViewById(R.id.color_layout);
        ColorSelect1 = (ImageView) findViewById(R.id.ColorSelect1);
        ColorSelect2 = (ImageView) findViewById(R.id.ColorSelect2);
        ColorSelect3 = (ImageView) findViewById(R.id.ColorSelect3);
        ColorSelect4 = (ImageView) findViewById(R.id.ColorSelect4);
        ColorSelect5 = (ImageView) findViewById(R.id.ColorSelect5);
        ColorSelect6 = (ImageView) findViewById(R.id.ColorSelect6);
        ColorSelect7 = (ImageView) findViewById(R.id.ColorSelect7);
        ColorSelect8 = (ImageView) findViewById(R.id.ColorSelect8);
        BtnColorOK = (ImageView) findViewById(R.id.BtnColorOK);
        ColorSelect1.setOnClickListener(this);
        ColorSelect2.setOnClickListener(this);
        ColorSelect3.setOnClickListener(this);
        ColorSelect4.setOnClickListener(this);
        ColorSelect5.setOnClickListener(this);
        ColorSelect6.setOnClickListener(this);
        ColorSelect7.setOnClickListener(this);
        ColorSelect8.setOnClickListener(this);
        BtnColorOK.setOnClickListener(this);

        BtnPhoto = (ImageView) findViewById(R.id.BtnPhoto);
        BtnFlash = (ImageView) findViewById(R.id.BtnFlash);
        PreviewPhoto = (ImageView) findViewById(R.id.PreviewPhoto);
        BtnFlash.setOnClickListener(this);

        Camera2DView = (TextureView) findViewById(R.id.Camera2DView);
        // The camera is set up and opened only once this texture becomes available, through
        // textureListener.
        Camera2DView.setSurfaceTextureListener(textureListener);

        // Shutter sound that shootSound plays before each still capture.
        ringtone = RingtoneManager.getRingtone(this, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));

        BackGround = (ImageView) findViewById(R.id.BackGround);
        TouchView = (ImageView) findViewById(R.id.TouchView);
        BLELink = (ImageView) findViewById(R.id.BLELink);
        PreviewBack = (ImageView) findViewById(R.id.PreviewBack);
        BtnNext = (ImageView) findViewById(R.id.BtnNext);
        BtnSkip = (ImageView) findViewById(R.id.BtnSkip);
        Finger1 = (ImageView) findViewById(R.id.Finger1);
        Finger2 = (ImageView) findViewById(R.id.Finger2);
        Finger3 = (ImageView) findViewById(R.id.Finger3);
        Hana1 = (ImageView) findViewById(R.id.Hana1);
        Hana2 = (ImageView) findViewById(R.id.Hana2);
        Arrow1 = (ImageView) findViewById(R.id.Arrow1);
        Arrow2 = (ImageView) findViewById(R.id.Arrow2);
        PreviewBack.setOnClickListener(this);
        TouchView.setOnClickListener(this);
        BtnNext.setOnClickListener(this);
        BtnSkip.setOnClickListener(this);
        CalProcess = (TextView) findViewById(R.id.CalProcess);
        CalAnswer = (TextView) findViewById(R.id.CalAnswer);
        SkipView = (RelativeLayout) findViewById(R.id.SkipView);
        BtnSkipCancel = (ImageView) findViewById(R.id.BtnSkipCancel);
        BtnSkipOK = (ImageView) findViewById(R.id.BtnSkipOK);
        BtnSkipCancel.setOnClickListener(this);
        BtnSkipOK.setOnClickListener(this);

        initData();
    }

    /**
     * Registers this activity with the shared object and records the current page name. This must
     * run before anything else in initView, since initData reads globalVariable throughout.
     */
    private void initGlobalVariable() {
        globalVariable = ((GlobalVariable) getApplicationContext());
        globalVariable.InitialView(this, this);
        globalVariable.NowPage = "teachguide";
    }

    /**
     * Prepares the editor, the history list, the BLE link and the design scale. It then decides
     * whether the tutorial resumes at a section start or restarts from 0, and finally shows the
     * current step.
     */
    private void initData() {
        drawImage.setGlobalVariable(globalVariable);
        drawImage.setScale(FixScale.GetScale());
        // The touch tolerance grows with the layout scale: a scale of 2 gives a 100 px margin
        // around item points.
        offset = 50 * FixScale.GetScale();

        // Starts from an empty item list; BtnDrawImage later fills it from the database for the
        // chosen photo.
        globalVariable.Item = new ArrayList<>();

        // The history list adapter receives globalVariable; code that inserts datalist rows calls
        // notifyDataSetChanged on it afterwards.
        m2DList = new M2DList(globalVariable);
        listview.setAdapter(m2DList);

        AngleBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress p becomes the angle p − 180, so progress 180 is 0 degrees and progress
                // 90 is −90. When BtnEditAngle's setProgress changes the value, this listener also
                // runs and rewrites the same angle, then saves.
                NowAngle = progress - 180;
                globalVariable.Item.get(MoveItem).Angle = NowAngle;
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

        SizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A larger progress gives a smaller size. With a maximum of 20, progress 0 gives
                // (20 − 0 + 10) / 10 = 3.0 and progress 20 gives 1.0. BtnEditSize sets the bar
                // with the inverse of this formula.
                NowSize = ((float) (SizeBar.getMax() - progress + 10)) / 10.0f;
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

        // The link is created once and stored on the application object. When it already exists,
        // only its listeners are pointed at this instance, so its status and readings reach this
        // activity.
        if (globalVariable.BLE == null) {
            BluetoothManager mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

            globalVariable.BLE = new BLEControl();
            globalVariable.BLE.initial(globalVariable);
            globalVariable.BLE.setOnBLEListener(BLEListener);
            globalVariable.BLE.setOnDataListener(DataListener);
            // BluetoothManager.getAdapter() can return null on a device without Bluetooth; the
            // Next handling for steps 103 to 205 checks for that.
            globalVariable.BLE.mBluetoothAdapter = mBluetoothManager.getAdapter();
            globalVariable.BLE.scanLeDevice(true);
        } else {
            globalVariable.BLE.setOnBLEListener(BLEListener);
            globalVariable.BLE.setOnDataListener(DataListener);
        }

        // Posts the current link state so the icon is right before any listener event arrives.
        // When not connected, a scan is started again.
        if (globalVariable.BLE.isConnect()) {
            Message message = new Message();
            message.what = BLE_CONNECTED;
            handler.sendMessage(message);
        } else {
            globalVariable.BLE.scanLeDevice(true);
            Message message = new Message();
            message.what = BLE_DISCONNECT;
            handler.sendMessage(message);
        }

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Scale against a 320 base using the shorter screen side.
        if (dm.widthPixels > dm.heightPixels) {
            // For a 1080 × 1920 portrait screen this gives 1080 / 320 = 3.375.
            Ratio = dm.heightPixels / 320.0f;
        } else {
            Ratio = dm.widthPixels / 320.0f;
        }

        globalVariable.ShowLog("dm:" + dm.widthPixels + " / " + dm.heightPixels);
        globalVariable.ShowLog("Ratio:" + Ratio);
        globalVariable.ShowLog("GuideState:" + globalVariable.GuideState);

        // Only the starts of sections 100, 200, 300 and 400 are resumed. Any other stored step
        // restarts the tutorial at 0 and deletes this project's dataproject, datalist and dataitem
        // rows, so readings and items from an interrupted run are dropped.
        if (!(globalVariable.GuideState == 100 || globalVariable.GuideState == 200 || globalVariable.GuideState == 300 || globalVariable.GuideState == 400)) {
            globalVariable.GuideState = 0;
            globalVariable.execSQL("delete from dataproject where project = " + sqlString(globalVariable.Project));
            globalVariable.execSQL("delete from datalist where project = " + sqlString(globalVariable.Project));
            globalVariable.execSQL("delete from dataitem where project = " + sqlString(globalVariable.Project));

            // Makes the project folder that SavePicture writes photos into, when it does not exist
            // yet.
            File fileProject = new File(globalVariable.TempDir + "/" + globalVariable.Project);
            if (!fileProject.exists()) {
                fileProject.delete();
                fileProject.mkdir();
            }
        }

        Guide();
    }

    /**
     * Shows the screen for the current step. It first stores the step through UpdateData and hides
     * every optional widget, then each case turns on only what its step needs. Positions passed to
     * SetNext, SetSkip and SetFinger1/2 are 320-based design units. A step with no case moves the
     * counter to the next hundred and calls Guide again.
     */
    private void Guide() {
        globalVariable.ShowLog("Guide:" + globalVariable.GuideState);
        globalVariable.UpdateData("TeachGuide", String.valueOf(globalVariable.GuideState));
        TouchView.setVisibility(View.GONE);
        BtnNext.setVisibility(View.GONE);
        BtnSkip.setVisibility(View.GONE);
        Finger1.setVisibility(View.INVISIBLE);
        Finger2.setVisibility(View.INVISIBLE);
        Finger3.setVisibility(View.GONE);
        Hana1.setVisibility(View.GONE);
        Hana2.setVisibility(View.GONE);
        BtnEditAngle.setVisibility(View.GONE);
        BtnEditSize.setVisibility(View.GONE);
        BtnEditColor.setVisibility(View.GONE);
        angle_layout.setVisibility(View.GONE);
        size_layout.setVisibility(View.GONE);
        color_layout.setVisibility(View.GONE);
        Arrow1.setVisibility(View.GONE);
        Arrow2.setVisibility(View.GONE);
        BLELink.setVisibility(View.GONE);

        switch (globalVariable.GuideState) {
            case 0:
                // 開場動畫
                BackGround.setBackgroundResource(R.drawable.opening_3);
                // With Ratio 3.375, SetNext(93, 483, 138, 44) makes a 465 × 148 px button at left
                // 313 and top 1630, each value truncated to int.
                SetNext(93, 483, 138, 44);
                SetSkip(118, 531, 85, 23);
                break;
            case 1:
                BackGround.setBackgroundResource(R.drawable.opening_4);
                SetNext(20, 57, 283, 200);
                SetSkip(118, 531, 85, 23);
                SetFinger2(120, 100);
                break;
            case 100:
                // 操作教學 第一頁
                BackGround.setBackgroundResource(R.drawable.m1);
                TouchView.setVisibility(View.VISIBLE);
                // Each section begins with a tap anywhere on TouchView and offers a skip area in
                // the top-left corner.
                SetSkip(00, 0, 74, 68);
                SetLogView(524);
                break;
            case 101:
                BackGround.setBackgroundResource(R.drawable.m1_0);
                SetNext(197, 504, 115, 56);
                break;
            case 102:
                BackGround.setBackgroundResource(R.drawable.m1_1);
                SetNext(197, 504, 115, 56);
                break;
            case 103:
                BackGround.setBackgroundResource(R.drawable.m1_2);
                SetNext(115, 477, 89, 91);
                SetFinger1(130, 490);
                // At step 103, Next first needs Bluetooth on and connected, and only then sends a
                // command and advances.
                BLELink.setVisibility(View.VISIBLE);
                break;
            case 104:
                BackGround.setBackgroundResource(R.drawable.m1_3);
                // Next at step 104 does not advance. It asks the device for a reading, and
                // DataListener moves on to 105 when a non-zero value arrives.
                SetNext(0, 488, 320, 80);
                SetFinger1(130, 490);
                BLELink.setVisibility(View.VISIBLE);
                break;
            case 105:
                BackGround.setBackgroundResource(R.drawable.m1_4);
                TouchView.setVisibility(View.VISIBLE);
                BLELink.setVisibility(View.VISIBLE);
                // Shows the history list with 98 design units left free at the bottom.
                SetLogView(98);
                Hana1.setVisibility(View.VISIBLE);
                // The flower animation plays once; a tap on TouchView then goes straight to
                // section 200.
                SetHana1();
                break;

            case 200:
                // 操作教學 第二頁
                BackGround.setBackgroundResource(R.drawable.m2);
                TouchView.setVisibility(View.VISIBLE);
                SetSkip(00, 0, 74, 68);
                SetLogView(524);
                break;
            case 201:
                BackGround.setBackgroundResource(R.drawable.m2_0);
                // Steps 201 to 203 simply advance on Next.
                SetNext(205, 469, 49, 50);
                SetFinger1(200, 465);
                break;
            case 202:
                BackGround.setBackgroundResource(R.drawable.m2_1);
                SetNext(207, 420, 49, 50);
                SetFinger1(200, 415);
                break;
            case 203:
                BackGround.setBackgroundResource(R.drawable.m2_2);
                SetNext(211, 507, 94, 53);
                break;
            case 204:
                BackGround.setBackgroundResource(R.drawable.m2_3);
                // Steps 204 and 205 repeat the connect and read pair of 103 and 104, but readings
                // taken between 200 and 299 have 2.6 subtracted in GetData.
                SetNext(115, 477, 89, 91);
                SetFinger1(130, 490);
                BLELink.setVisibility(View.VISIBLE);
                break;
            case 205:
                BackGround.setBackgroundResource(R.drawable.m2_4);
                SetNext(0, 488, 320, 80);
                SetFinger1(130, 490);
                BLELink.setVisibility(View.VISIBLE);
                break;
            case 206:
                BackGround.setBackgroundResource(R.drawable.m2_5);
                TouchView.setVisibility(View.VISIBLE);
                BLELink.setVisibility(View.VISIBLE);
                SetLogView(98);
                Hana1.setVisibility(View.VISIBLE);
                SetHana1();
                break;

            case 300:
                // 操作教學 第三頁 計算機功能
                BackGround.setBackgroundResource(R.drawable.m3);
                TouchView.setVisibility(View.VISIBLE);
                SetSkip(00, 0, 74, 68);
                // The two calculator lines stay hidden until step 302 and are hidden again at 308.
                CalProcess.setVisibility(View.GONE);
                CalAnswer.setVisibility(View.GONE);
                SetLogView(524);
                break;
            case 301:
                BackGround.setBackgroundResource(R.drawable.m3_1);
                SetNext(253, 518, 54, 48);
                SetFinger1(250, 510);
                break;
            case 302:
                BackGround.setBackgroundResource(R.drawable.m3_2);
                // Next at 302 inserts the newest stored reading as the first operand before step
                // 303 is shown.
                SetNext(0, 217, 320, 36);
                SetFinger1(210, 200);
                SetLogView(315);
                CalProcess.setVisibility(View.VISIBLE);
                CalAnswer.setVisibility(View.VISIBLE);
                Arrow1.setVisibility(View.VISIBLE);
                break;
            case 303:
                BackGround.setBackgroundResource(R.drawable.m3_3);
                // Next at 303 adds a minus, 304 inserts the second newest reading, 305 adds an
                // equals sign, and 306 stores the finished expression.
                SetNext(246, 347, 59, 59);
                SetFinger1(245, 340);
                break;
            case 304:
                BackGround.setBackgroundResource(R.drawable.m3_4);
                SetNext(0, 181, 320, 36);
                SetFinger1(245, 170);
                Arrow2.setVisibility(View.VISIBLE);
                break;
            case 305:
                BackGround.setBackgroundResource(R.drawable.m3_5);
                SetNext(188, 447, 59, 113);
                SetFinger1(185, 480);
                break;
            case 306:
                BackGround.setBackgroundResource(R.drawable.m3_6);
                SetNext(240, 267, 66, 84);
                SetFinger1(240, 290);
                break;
            case 307:
                BackGround.setBackgroundResource(R.drawable.m3_7);
                SetNext(00, 244, 43, 47);
                SetFinger1(-15, 235);
                break;
            case 308:
                BackGround.setBackgroundResource(R.drawable.m3_8);
                TouchView.setVisibility(View.VISIBLE);
                CalProcess.setVisibility(View.GONE);
                CalAnswer.setVisibility(View.GONE);
                SetLogView(98);
                Hana1.setVisibility(View.VISIBLE);
                SetHana1();
                break;
            case 309:
                BackGround.setBackgroundResource(R.drawable.m3_9);
                // Next at 309 jumps straight to 400 rather than 310.
                SetNext(119, 143, 93, 46);
                SetLogView(524);
                break;

            case 400:
                // 操作教學 第四頁 攝影功能
                BackGround.setBackgroundResource(R.drawable.m4);
                TouchView.setVisibility(View.VISIBLE);
                SetSkip(00, 0, 74, 68);
                SetLogView(524);
                break;
            case 401:
                // Next at 401 simply advances; step 402 leads into the camera step.
                BackGround.setBackgroundResource(R.drawable.m4_1);
                SetNext(66, 518, 47, 50);
                SetFinger1(60, 510);
                BLELink.setVisibility(View.VISIBLE);
                break;
            case 402:
                BackGround.setBackgroundResource(R.drawable.m4_2);
                SetNext(25, 75, 259, 158);
                SetFinger2(120, 100);
                break;
            case 403:
                BackGround.setBackgroundResource(R.drawable.m4_3);
                SetNext(119, 478, 87, 82);
                SetFinger1(130, 490);
                // The camera view and flash button stay visible from here until step 406 hides
                // them.
                Camera2DView.setVisibility(View.VISIBLE);
                PreviewPhoto.setVisibility(View.VISIBLE);
                PreviewBack.setVisibility(View.GONE);
                BtnFlash.setVisibility(View.VISIBLE);

                BtnPhoto.setVisibility(View.GONE);
                PreviewPhoto.setImageBitmap(null);
                // The camera is opened when the texture becomes available. Once setupCamera has
                // chosen a camera (a retake), it is opened again here.
                if (mCameraId != null) {
                    openCamera();
                }
                break;
            case 404:
                BackGround.setBackgroundResource(R.drawable.m4_4);
                SetNext(267, 421, 43, 39);
                SetFinger1(250, 410);
                // PreviewBack is shown only on this step and sends the counter back to 403 for a
                // retake; Next saves the captured photo.
                PreviewBack.setVisibility(View.VISIBLE);
                break;
            case 405:
                BackGround.setBackgroundResource(R.drawable.m4_5);
                SetNext(226, 469, 86, 99);
                SetFinger1(240, 485);
                PreviewBack.setVisibility(View.GONE);
                PreviewPhoto.setVisibility(View.VISIBLE);
                // BtnPhoto shows the captured image, which the handler set when the capture
                // arrived.
                BtnPhoto.setVisibility(View.VISIBLE);
                break;
            case 406:
                BackGround.setBackgroundResource(R.drawable.m4_6);
                SetNext(213, 00, 41, 46);
                SetFinger1(195, -10);

                Camera2DView.setVisibility(View.GONE);
                PreviewPhoto.setVisibility(View.GONE);
                PreviewBack.setVisibility(View.GONE);
                BtnFlash.setVisibility(View.GONE);
                BtnPhoto.setVisibility(View.GONE);
                PreviewPhoto.setImageBitmap(null);
                // Loads the newest saved photo and its stored items into the editor.
                BtnDrawImage();
                break;
            case 407:
                BackGround.setBackgroundResource(R.drawable.m4_7);
                // Next at 407 adds a line item; Next at 411 adds a label taken from the newest
                // type '4' datalist row.
                SetNext(56, 00, 41, 46);
                SetFinger1(40, -10);
                break;
            case 408:
                BackGround.setBackgroundResource(R.drawable.m4_8);
                SetNext(235, 425, 85, 45);
                break;
            case 409:
                BackGround.setBackgroundResource(R.drawable.m4_9);
                SetNext(235, 425, 85, 45);

                Finger3.setVisibility(View.VISIBLE);
                SetFingerAnim3();
                // At steps 409 and 413 the three edit buttons act on the item at MoveItem.
                BtnEditAngle.setVisibility(View.VISIBLE);
                BtnEditSize.setVisibility(View.VISIBLE);
                BtnEditColor.setVisibility(View.VISIBLE);
                break;
            case 410:
                BackGround.setBackgroundResource(R.drawable.m4_10);
                SetNext(140, 0, 41, 46);
                SetFinger1(125, -10);
                break;
            case 411:
                BackGround.setBackgroundResource(R.drawable.m4_11);
                SetNext(00, 44, 320, 59);
                SetFinger1(200, 40);
                // On this step the list height leaves 354 design units free at the bottom.
                SetLogView(354);
                break;
            case 412:
                BackGround.setBackgroundResource(R.drawable.m4_12);
                SetNext(235, 425, 85, 45);
                SetLogView(524);
                break;
            case 413:
                BackGround.setBackgroundResource(R.drawable.m4_13);
                SetNext(235, 425, 85, 45);

                Finger3.setVisibility(View.VISIBLE);
                SetFingerAnim3();
                BtnEditAngle.setVisibility(View.VISIBLE);
                BtnEditSize.setVisibility(View.VISIBLE);
                BtnEditColor.setVisibility(View.VISIBLE);
                break;
            case 414:
                BackGround.setBackgroundResource(R.drawable.m4_14);
                // Next at 415 draws the items into the photo and saves it before step 416.
                SetNext(274, 00, 46, 46);
                SetFinger1(260, -10);
                break;
            case 415:
                BackGround.setBackgroundResource(R.drawable.m4_15);
                SetNext(00, 00, 46, 46);
                SetFinger1(-15, -10);
                break;
            case 416:
                BackGround.setBackgroundResource(R.drawable.m4_16);
                TouchView.setVisibility(View.VISIBLE);
                BLELink.setVisibility(View.VISIBLE);
                SetLogView(98);
                Hana2.setVisibility(View.VISIBLE);
                SetHana2();
                break;
            case 417:
                BackGround.setBackgroundResource(R.drawable.end);
                // Next on the last step resets the stored progress to 0 and opens HomePage.
                SetNext(64, 464, 182, 76);
                SetLogView(524);
                break;

            default:
                // Next on step 1 makes the counter 2, which has no case, so it becomes 100 and
                // Guide runs again. A value between 400 and 499 goes to 500, which has no case
                // either and falls through to 0.
                if(globalVariable.GuideState >= 0 && globalVariable.GuideState < 100){
                    globalVariable.GuideState = 100;
                }
                else if(globalVariable.GuideState >= 100 && globalVariable.GuideState < 200){
                    globalVariable.GuideState = 200;
                }
                else if(globalVariable.GuideState >= 200 && globalVariable.GuideState < 300){
                    globalVariable.GuideState = 300;
                }
                else if(globalVariable.GuideState >= 300 && globalVariable.GuideState < 400){
                    globalVariable.GuideState = 400;
                }
                else if(globalVariable.GuideState >= 400 && globalVariable.GuideState < 500){
                    globalVariable.GuideState = 500;
                }
                else {
                    globalVariable.GuideState = 0;
                }
                Guide();
                break;
        }

    }

    /**
     * Moves a view inside its RelativeLayout parent. The current params are copied, which keeps
     * the width and height, and the left and top margins are set in pixels. The right and bottom
     * margins become the negated current size, which is 0 before layout. Because a new
     * RelativeLayout.LayoutParams is built from plain margin params, the old alignment rules are
     * not carried over.
     */
    private void SetViewLayout(View v, int left, int top){
        ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(v.getLayoutParams());
        mlp.setMargins(left, top, -(v.getWidth()), -(v.getHeight()));

        v.setLayoutParams(new RelativeLayout.LayoutParams(mlp));
    }

    /**
     * Shows Next and sizes it from design units times Ratio. The new size is set before
     * SetViewLayout copies the params, so the copy keeps it.
     */
    private void SetNext(int x, int y, int w, int h){
        BtnNext.setVisibility(View.VISIBLE);

        ViewGroup.LayoutParams params = BtnNext.getLayoutParams();
        params.width = (int) (w * Ratio);
        params.height = (int) (h * Ratio);
        BtnNext.setLayoutParams(params);

        SetViewLayout(BtnNext, (int) (x * Ratio), (int) (y * Ratio));
    }

    /**
     * Same as SetNext but for the skip button, whose tap opens the SkipView confirmation.
     */
    private void SetSkip(int x, int y, int w, int h){
        BtnSkip.setVisibility(View.VISIBLE);

        ViewGroup.LayoutParams params = BtnSkip.getLayoutParams();
        params.width = (int) (w * Ratio);
        params.height = (int) (h * Ratio);
        BtnSkip.setLayoutParams(params);

        SetViewLayout(BtnSkip, (int) (x * Ratio), (int) (y * Ratio));
    }

    /**
     * Places the tapping-finger animation at a design-unit position and restarts it; Guide hides
     * it again at the start of each step.
     */
    private void SetFinger1(int x, int y){
        Finger1.setVisibility(View.VISIBLE);
        SetViewLayout(Finger1, (int) (x * Ratio), (int) (y * Ratio));
        SetFingerAnim1();
    }

    private void SetFinger2(int x, int y){
        Finger2.setVisibility(View.VISIBLE);
        SetViewLayout(Finger2, (int) (x * Ratio), (int) (y * Ratio));
        SetFingerAnim2();
    }

    /**
     * A value of 524 acts as a flag that hides the list. Any other value sets the list height to
     * the background height minus the list's top minus h design units. Example: a 1920 px
     * background, a list top of 300 px and h = 98 at Ratio 3.375 give 1920 − 300 − 330 = 1290 px.
     * getHeight and getTop are only meaningful after layout.
     */
    private void SetLogView(int h){
        if(h == 524){
            listview.setVisibility(View.INVISIBLE);
        }
        else {
            listview.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = listview.getLayoutParams();
            params.height = BackGround.getHeight() - listview.getTop() - ((int)(h * Ratio));
            listview.setLayoutParams(params);
        }
    }

    /**
     * The finger backgrounds must be AnimationDrawables. start() does nothing on a running
     * animation, so stopping it first makes it play again from the first frame.
     */
    private void SetFingerAnim1(){
        AnimationDrawable AD = (AnimationDrawable)Finger1.getBackground();
        if (AD.isRunning()) {
            AD.stop();
        }
        AD.start();
    }

    private void SetFingerAnim2(){
        AnimationDrawable AD = (AnimationDrawable)Finger2.getBackground();
        if (AD.isRunning()) {
            AD.stop();
        }
        AD.start();
    }

    private void SetFingerAnim3(){
        AnimationDrawable AD = (AnimationDrawable)Finger3.getBackground();
        if (AD.isRunning()) {
            AD.stop();
        }
        AD.start();
    }

    /**
     * Set to one-shot so it plays through once and stays on its last frame. The stop beforehand
     * lets it replay when the step is shown again.
     */
    private void SetHana1(){
        AnimationDrawable AD = (AnimationDrawable)Hana1.getBackground();
        AD.setOneShot(true);
        if (AD.isRunning()) {
            AD.stop();
        }
        AD.start();
    }

    private void SetHana2(){
        AnimationDrawable AD = (AnimationDrawable)Hana2.getBackground();
        AD.setOneShot(true);
        if (AD.isRunning()) {
            AD.stop();
        }
        AD.start();
    }

    /**
     * Handles drags and pinches on the photo editor. One finger either drags a picked item point,
     * in image coordinates, or pans the photo. Two fingers pan with pointer id 0 and zoom by how
     * their distance changes. Returning false lets the view's own onTouchEvent run as well.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (v.getId() == R.id.listview) {
            switch (event.getAction()) {

            }
        }

        // Index of the pointer this event concerns; the pointer-down and pointer-up cases read its
        // id from it.
        int pointerIndex = event.getActionIndex();

        if (v.getId() == R.id.DrawImage) {
            int Action = event.getActionMasked();
            switch (Action) {
                case MotionEvent.ACTION_DOWN:
                    // A press on an item point selects it: all edit flags are cleared, the picked
                    // item is flagged, and the three edit buttons are enabled.
                    P1.set(event.getX(), event.getY());
                    if (ClickItem(P1.x, P1.y)) {
                        isMove = true;
                        CloseEditItem();
                        globalVariable.Item.get(MoveItem).isEdit = true;
                        drawImage.Update();
                        BtnEditAngle.setEnabled(true);
                        BtnEditColor.setEnabled(true);
                        BtnEditSize.setEnabled(true);
                    }
                    break;
                // Lifting the last finger resets all pointers and flags and hides the magnifier.
                // It keeps the current zoom as the new base and saves every item.
                case MotionEvent.ACTION_UP:
                    P0.set(-9999, -9999);
                    P1.set(-9999, -9999);
                    P2.set(-9999, -9999);
                    OneFinger = false;
                    TwoFinger = false;
                    isMove = false;
                    Mode2View.setVisibility(View.GONE);
                    OldRatio = NowRatio;
                    SaveItem();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Pointer id 0 is looked up by id, so the drag keeps following the first
                    // finger.
                    if (event.getPointerCount() == 1) {
                        pointerIndex = event.findPointerIndex(0);
                        try {
                            P0.set(event.getX(pointerIndex), event.getY(pointerIndex));
                            if (P0.x > -9999 && P0.y > -9999) {
                                // The first move after a press stores the anchor. Example: a
                                // picked point at (200, 100), the finger at (450, 300) and
                                // NowRatio 1.5 give OldTranslate (200 − 300, 100 − 200) = (−100,
                                // −100). A later finger position of (480, 300) then moves the
                                // point to (−100 + 320, −100 + 200) = (220, 100), so the point
                                // does not jump under the finger.
                                if (!OneFinger) {
                                    if (isMove) {
                                        switch (MovePoint) {
                                            case 1: // Point1
                                                OldTranslate.set(globalVariable.Item.get(MoveItem).Point1.x - (P0.x / NowRatio), globalVariable.Item.get(MoveItem).Point1.y - (P0.y / NowRatio));
                                                break;
                                            case 2: // Point2
                                                OldTranslate.set(globalVariable.Item.get(MoveItem).Point2.x - (P0.x / NowRatio), globalVariable.Item.get(MoveItem).Point2.y - (P0.y / NowRatio));
                                                break;
                                            case 3: // Point3
                                                OldTranslate.set(globalVariable.Item.get(MoveItem).Point3.x - (P0.x / NowRatio), globalVariable.Item.get(MoveItem).Point3.y - (P0.y / NowRatio));
                                                break;
                                            case 4: // Point4
                                                OldTranslate.set(globalVariable.Item.get(MoveItem).Point4.x - (P0.x / NowRatio), globalVariable.Item.get(MoveItem).Point4.y - (P0.y / NowRatio));
                                                break;
                                        }
                                    } else {
                                        // For a pan, the anchor is in screen pixels: the pan
                                        // offset minus the finger position.
                                        OldTranslate.set(Translate.x - P0.x, Translate.y - P0.y);
                                    }
                                }
                                OneFinger = true;
                            }
                            if (isMove) {
                                TranslateItem(OldTranslate.x + (event.getX(pointerIndex) / NowRatio), OldTranslate.y + (event.getY(pointerIndex) / NowRatio));
                            } else {
                                Translate.set((OldTranslate.x + event.getX(pointerIndex)), (OldTranslate.y + event.getY(pointerIndex)));
                            }
                            // The pan is clamped and applied even while an item point is being
                            // dragged.
                            setTranslate();
                        } catch (Exception e) {

                        }

                    }
                    // With two fingers, pointer id 0 pans as above and the distance between the
                    // pair sets the zoom.
                    if (event.getPointerCount() == 2) {
                        int index1 = event.findPointerIndex(0);
                        int index2 = event.findPointerIndex(1);
                        int index = event.findPointerIndex(0);

                        try {
                            P0.set(event.getX(index), event.getY(index));
                            if (P0.x > -9999 && P0.y > -9999) {
                                if (!OneFinger) {
                                    OldTranslate.set(Translate.x - P0.x, Translate.y - P0.y);
                                }
                                OneFinger = true;
                            }
                            Translate.set((OldTranslate.x + event.getX(index)), (OldTranslate.y + event.getY(index)));
                            setTranslate();
                        } catch (Exception e) {

                        }

                        try {
                            P1.set(event.getX(index1), event.getY(index1));
                            P2.set(event.getX(index2), event.getY(index2));
                            if (P1.x > -9999 && P1.y > -9999 && P2.x > -9999 && P2.y > -9999) {
                                if (!TwoFinger) {
                                    // Starting distance of the pinch, stored on its first move
                                    // event.
                                    FingerDistance = (float) Math.sqrt(Math.pow((P1.x - P2.x), 2) + Math.pow((P1.y - P2.y), 2));
                                }
                                TwoFinger = true;
                            }
                            float distance = (float) Math.sqrt(Math.pow((P1.x - P2.x), 2) + Math.pow((P1.y - P2.y), 2));
                            float diff = FingerDistance - distance;
                            // The zoom changes by the distance change divided by the view width.
                            // Example: OldRatio 1, a start distance of 300 px, a current distance
                            // of 500 px and a width of 1080 px give 1 + 200 / 1080 ≈ 1.185.
                            NowRatio = OldRatio - diff / drawImage.getWidth();

                            // The zoom stays at least 1, and at most the value where canvas width
                            // times zoom equals the bitmap width. A canvas 1080 wide over a
                            // 3024-wide bitmap caps it at 2.8.
                            if (NowRatio < 1) {
                                NowRatio = 1;
                            } else if (drawImage.getCanvasWidth() * NowRatio > drawImage.getBitmapWidth()) {
                                NowRatio = (float) drawImage.getBitmapWidth() / drawImage.getCanvasWidth();
                            }
                            drawImage.setRatio(NowRatio);
                            setTranslate();
                        } catch (Exception e) {

                        }
                    }
                    break;
                // A second finger cancels any item drag and hides the magnifier. P0 and OneFinger
                // are reset so the next move re-anchors the pan.
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (event.getPointerId(pointerIndex) == 1) {
                        P2.set(event.getX(), event.getY());
                    }
                    P0.set(-9999, -9999);
                    isMove = false;
                    Mode2View.setVisibility(View.GONE);
                    OneFinger = false;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting one of two fingers makes the current zoom the new base and resets
                    // both anchors, so the remaining finger's next move starts a new pan.
                    if (event.getPointerId(pointerIndex) == 1) {
                        P2.set(-9999, -9999);
                    }
                    P0.set(-9999, -9999);
                    OneFinger = false;
                    TwoFinger = false;
                    OldRatio = NowRatio;
                    break;
            }
        }
        return false;
    }

    /**
     * Central click handler. For BtnNext, the inner switch runs the current step's action: cases
     * that return keep the step, while cases that break, and steps with no case, go on to the
     * shared increment and Guide call.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.BtnNext:
                switch (globalVariable.GuideState){
                    case 103:
                    case 204:
                        // With no adapter, or with Bluetooth off, the system enable prompt is
                        // started from the activity stored in globalVariable and the step stays.
                        // When connected, a one-letter command is sent and the step advances;
                        // otherwise an error is shown and the step stays.
                        if(globalVariable.BLE.mBluetoothAdapter == null || !globalVariable.BLE.mBluetoothAdapter.isEnabled()){
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            ((GlobalVariable) getApplicationContext()).activity.startActivityForResult(enableBtIntent, OPEN_BLE);
                            return;
                        }
                        else {
                            if(globalVariable.BLE.isConnect()){
                                globalVariable.BLE.sendData("O");
                            }
                            else {
                                globalVariable.ShowError("", getString(R.string.BLE_NoLink));
                                return;
                            }
                        }
                        break;
                    case 104:
                    case 205:
                        // The guide advances once the measured distance arrives.
                        if(globalVariable.BLE.mBluetoothAdapter != null && globalVariable.BLE.mBluetoothAdapter.isEnabled()){
                            if(globalVariable.BLE.isConnect()){
                                globalVariable.BLE.sendData("D");
                            }
                            else {
                                globalVariable.ShowError("", getString(R.string.BLE_NoLink));
                            }
                        }
                        else {
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            ((GlobalVariable) getApplicationContext()).activity.startActivityForResult(enableBtIntent, OPEN_BLE);
                        }
                        // Returns in every branch. The advance happens only when GetData receives
                        // a reading.
                        return;
                    case 309:
                        globalVariable.GuideState = 400;
                        Guide();
                        return;
                    case 302:
                        // Offset 0 in newest-first order, which is the latest stored reading. With
                        // no reading for the project, 0 is inserted instead.
                        globalVariable.rawQuery("select * from datalist where project = " + sqlString(globalVariable.Project) + " and type = '0' order by time desc,id desc limit 0,1");
                        if(globalVariable.cursor.moveToNext()){
                            SendCal(globalVariable.GetDBData("distance"));
                        }
                        else {
                            SendCal("0");
                        }
                        globalVariable.cursor.close();
                        break;
                    case 303:
                        SetCal("-");
                        break;
                    case 304:
                        // limit 1,1 skips one row, so this takes the second newest reading. The
                        // expression thus becomes the latest reading minus the one before it.
                        globalVariable.rawQuery("select * from datalist where project = " + sqlString(globalVariable.Project) + " and type = '0' order by time desc,id desc limit 1,1");
                        if(globalVariable.cursor.moveToNext()){
                            SendCal(globalVariable.GetDBData("distance"));
                        }
                        else {
                            SendCal("0");
                        }
                        globalVariable.cursor.close();
                        break;
                    case 305:
                        SetCal("=");
                        break;
                    case 407:
                        BtnDrawLine();
                        break;
                    case 411:
                        BtnDrawLog();
                        break;
                    case 417:
                        globalVariable.UpdateData("TeachGuide", "0");
                        intent.setClass(this, HomePage.class);
                        startActivity(intent);
                        finish();
                        return;
                    case 306:
                        // Closes the expression with = if needed. Unless it is empty or ends in
                        // the decimal point, it is then passed to InsertDataList as a type '4'
                        // row, with the expression text without = and the parsed answer. Both
                        // calculator lines are cleared afterwards.
                        if(CalProcess.getText().toString().indexOf("=") < 0){
                            SetCal("=");
                        }
                        if(!CalProcess.getText().toString().equals("") && !CalProcess.getText().toString().substring(CalProcess.getText().length() - 1, CalProcess.getText().length()).equals(globalVariable.ChangeDecimalPoint("."))){
                            globalVariable.InsertDataList("4", 1, "", globalVariable.GetTime("yyyy/MM/dd HH:mm:ss"), "", CalProcess.getText().toString().replace("=",""), Double.parseDouble(globalVariable.ChangePoint(CalAnswer.getText().toString().replace("=",""))));
                            m2DList.notifyDataSetChanged();
                        }
                        CalProcess.setText("");
                        CalAnswer.setText("");
                        m2DList.notifyDataSetChanged();
                        break;

                    case 415:
                        BtnDrawReturn();
                        m2DList.notifyDataSetChanged();
                        break;

                    case 404:
                        // The save runs later on the main thread through the handler, after Guide
                        // has already shown step 405.
                        isSaveing = true;
                        Message message = new Message();
                        message.what = SAVE_PHOTO;
                        handler.sendMessage(message);
                        break;
                    case 403:
                        // Next is hidden while the capture runs. The handler advances to 404 when
                        // PREVIEW_PHOTO arrives.
                        BtnNext.setVisibility(View.GONE);
                        captureStillPicture();
                        return;
                }
                // Shared advance for every BtnNext case that breaks and for steps that have no
                // case here.
                globalVariable.GuideState++;
                Guide();
                return;
            // The full-screen tap area. The last step of sections 100 and 200 jumps to the next
            // section's start, the listed steps advance by one, and taps on any other step do
            // nothing.
            case R.id.TouchView:
                switch (globalVariable.GuideState){
                    case 105:
                        globalVariable.GuideState = 200;
                        Guide();
                        return;
                    case 206:
                        globalVariable.GuideState = 300;
                        Guide();
                        return;
                    case 100:
                    case 200:
                    case 300:
                    case 308:
                    case 400:
                    case 416:
                        globalVariable.GuideState++;
                        Guide();
                        return;
                }
                return;
            case R.id.BtnFlash:
                // Toggles the torch flag and its icon; OpenFlash applies the new flag to the
                // running preview when the camera is open.
                if(isFlash){
                    isFlash = false;
                    BtnFlash.setBackgroundResource(R.drawable.camera_flash_off);
                }
                else {
                    isFlash = true;
                    BtnFlash.setBackgroundResource(R.drawable.camera_flash_on);
                }
                OpenFlash();
                return;
            // Visible only at step 404, so this returns to 403, which reopens the camera for a
            // retake.
            case R.id.PreviewBack:
                globalVariable.GuideState--;
                Guide();
                return;
            case R.id.BtnPhoto:
                return;

            case R.id.BtnEditAngle:
                // The edit buttons act only when MoveItem points at an existing item. Angle
                // editing is offered only for item types 1, 4 and 5; for other types the button
                // returns, with the finger hint already hidden.
                if(globalVariable.Item.size() > MoveItem) {
                    Finger3.setVisibility(View.GONE);
                    switch (globalVariable.Item.get(MoveItem).Type) {
                        case "1":
                        case "4":
                        case "5":
                            break;
                        default:
                            return;
                    }
                    SetFinger1(240, 510);
                    // An angle a is shown as progress a + 180, the inverse of the AngleBar
                    // listener.
                    AngleBar.setProgress(globalVariable.Item.get(MoveItem).Angle + 180);
                    angle_layout.setVisibility(View.VISIBLE);
                }
                return;
            // Any OK button closes all three editors and the finger hint; the same work is
            // repeated after the switch.
            case R.id.BtnAngleOK:
            case R.id.BtnSizeOK:
            case R.id.BtnColorOK:
                Finger1.setVisibility(View.INVISIBLE);
                angle_layout.setVisibility(View.GONE);
                size_layout.setVisibility(View.GONE);
                color_layout.setVisibility(View.GONE);
                break;

            case R.id.BtnEditSize:
                if(globalVariable.Item.size() > MoveItem) {
                    Finger3.setVisibility(View.GONE);
                    SetFinger1(240, 510);
                    // Inverse of the SizeBar formula. A size of 1.5 with a maximum of 20 gives 20
                    // − 5 = 15, which maps back to (20 − 15 + 10) / 10 = 1.5.
                    SizeBar.setProgress(SizeBar.getMax() - ((int) ((globalVariable.Item.get(MoveItem).Ratio - 1) * 10)));
                    size_layout.setVisibility(View.VISIBLE);
                }
                return;
            case R.id.BtnEditColor:
                if(globalVariable.Item.size() > MoveItem) {
                    Finger3.setVisibility(View.GONE);
                    SetFinger1(240, 510);
                    // Highlights the item's current colour. SelectEditColor also writes that
                    // colour back, clears the item's edit flag and saves.
                    SelectEditColor(globalVariable.Item.get(MoveItem).Color);
                    color_layout.setVisibility(View.VISIBLE);
                }
                return;
            case R.id.ColorSelect1:
                SelectEditColor(1);
                return;
            case R.id.ColorSelect2:
                SelectEditColor(2);
                return;
            case R.id.ColorSelect3:
                SelectEditColor(3);
                return;
            case R.id.ColorSelect4:
                SelectEditColor(4);
                return;
            case R.id.ColorSelect5:
                SelectEditColor(5);
                return;
            case R.id.ColorSelect6:
                SelectEditColor(6);
                return;
            case R.id.ColorSelect7:
                SelectEditColor(7);
                return;
            case R.id.ColorSelect8:
                SelectEditColor(8);
                return;

            // Skip only opens a confirmation panel. BtnSkipOK then leaves for HomePage without
            // changing the stored progress here.
            case R.id.BtnSkip:
                SkipView.setVisibility(View.VISIBLE);
                return;
            case R.id.BtnSkipCancel:
                SkipView.setVisibility(View.GONE);
                return;
            case R.id.BtnSkipOK:
                intent.setClass(this, HomePage.class);
                startActivity(intent);
                finish();
                return;
            default:
                return;
        }
        // Reached only from the OK buttons, which are the only cases that break out of the switch.
        Finger1.setVisibility(View.INVISIBLE);
        angle_layout.setVisibility(View.GONE);
        size_layout.setVisibility(View.GONE);
        color_layout.setVisibility(View.GONE);
    }

    /**
     * Records a colour from 1 to 8, highlights the matching swatch and clears the others. A value
     * outside 1 to 8 leaves every swatch cleared but is still stored. MoveItem must point at an
     * existing item.
     */
    private void SelectEditColor(int Color){
        NowColor = Color;
        ColorSelect1.setBackgroundResource(0);
        ColorSelect2.setBackgroundResource(0);
        ColorSelect3.setBackgroundResource(0);
        ColorSelect4.setBackgroundResource(0);
        ColorSelect5.setBackgroundResource(0);
        ColorSelect6.setBackgroundResource(0);
        ColorSelect7.setBackgroundResource(0);
        ColorSelect8.setBackgroundResource(0);
        switch (Color) {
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
        globalVariable.Item.get(MoveItem).Color = NowColor;
        globalVariable.Item.get(MoveItem).isEdit = false;
        SaveItem();
        drawImage.Update();
    }

    /**
     * Loads the photo from the newest type 5 or 6 datalist row of the project, if its jpg file
     * exists. The bitmap is turned to match its EXIF orientation, fitted inside the view without
     * upscaling and centred. The zoom is reset to 1 and the photo's stored items are loaded. With
     * no such row or no file, the editor is left unchanged.
     */
    private void BtnDrawImage(){
        globalVariable.rawQuery("select * from datalist where project = " + sqlString(globalVariable.Project) + " and (type = '5' or type = '6') order by time desc limit 1");
        if(globalVariable.cursor.moveToNext()){
            File file = new File(globalVariable.TempDir + "/" + globalVariable.Project + "/" + globalVariable.GetDBData("photo") + ".jpg");
            if(file.exists()){
                // globalVariable.Photo names the photo whose items SaveItem and LoadItem read and
                // write. It is also the base name of the annotated file that BtnDrawReturn writes.
                globalVariable.Photo = globalVariable.GetDBData("photo");

                Bitmap img = null;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;

                img = BitmapFactory.decodeFile(file.getPath(), options);

                int nAngle = GetBitmapAngle(file.getPath());
                if (nAngle > 0) {
                    img = rotateBitmapByDegree(img, nAngle);
                }

                drawImage.setVisibility(View.VISIBLE);

                drawImage.setBitmap(null);
                drawImage.setGlobalVariable(globalVariable);

                NowRatio = 1.0f;
                OldRatio = 1.0f;
                drawImage.setRatio(NowRatio);
                drawImage.setScale(FixScale.GetScale());

                // Fit example: a 3024 × 4032 photo in a 1080 × 1500 view gives Xrate 0.357 and
                // Yrate 0.372. The width is the tighter side, so the result is 1080 × 1440,
                // centred at Translate (0, 30). A photo smaller than the view keeps its own size.
                float Xrate = (float) drawImage.getWidth() / (float) img.getWidth();
                float Yrate = (float) drawImage.getHeight() / (float) img.getHeight();
                int newWidth = img.getWidth();
                int newHeight = img.getHeight();
                if (img.getWidth() > drawImage.getWidth() || img.getHeight() > drawImage.getHeight()) {
                    if (Xrate > Yrate) {
                        newWidth = (int) ((float) img.getWidth() * Yrate);
                        newHeight = drawImage.getHeight();
                    } else {
                        newWidth = drawImage.getWidth();
                        newHeight = (int) ((float) img.getHeight() * Xrate);
                    }
                }

                Translate.set((drawImage.getWidth() - newWidth) / 2, (drawImage.getHeight() - newHeight) / 2);

                drawImage.setSize(newWidth, newHeight);
                drawImage.setTranslate(Translate.x, Translate.y);
                drawImage.setBitmap(img);

                // Mode2Image holds the photo at full bitmap size so ChangeMode2 can slide it under
                // the magnifier window.
                Mode2Image.setImageBitmap(img);
                ViewGroup.LayoutParams params = Mode2Image.getLayoutParams();
                params.width = img.getWidth();
                params.height = img.getHeight();
                Mode2Image.setLayoutParams(params);

                // LoadItem replaces globalVariable.Item with the items stored for this photo.
                LoadItem();

                drawImage.Update();
            }
        }
        globalVariable.cursor.close();
    }

    /**
     * Adds a type 1 item at the image point under the centre of the view; its text is the distance
     * column of the newest type '4' row. Nothing is added when no such row exists.
     */
    private void BtnDrawLog(){
        globalVariable.rawQuery("select * from datalist where project = " + sqlString(globalVariable.Project) + " and type = '4' order by time desc,id desc limit 1");
        if(globalVariable.cursor.moveToNext()){
            GlobalVariable.DataItem item = new GlobalVariable.DataItem();
            // Centre in image coordinates: with a translate of −200, a width of 1080 and NowRatio
            // 2, nX = (200 + 540) / 2 = 370.
            int nX = (int) (((-drawImage.getTranslateX() + (drawImage.getWidth() / 2)) / NowRatio));
            int nY = (int) (((-drawImage.getTranslateY() + (drawImage.getHeight() / 2)) / NowRatio));

            item.Type = "1";
            item.Point1 = new PointF(nX, nY);
            item.Point2 = new PointF(0, 0);
            item.Point3 = new PointF(0, 0);
            item.Point4 = new PointF(0, 0);
            item.TSize = new Size(0, 0);
            item.Ratio = NowRatio;
            item.Angle = 0;
            item.Color = 1;
            item.isEdit = false;
            item.Pow = "1";
            item.Text = globalVariable.GetDBData("distance");
            item.UnitName = "";

            globalVariable.Item.add(item);

            SaveItem();
            drawImage.Update();
            // 1 is the new label's index when exactly one item comes before it.
            MoveItem = 1;
        }
        globalVariable.cursor.close();
    }

    /**
     * Adds a horizontal type 2 line through the centre of the view, two fifths of the view width
     * long. Example: a width of 1080, translate 0 and zoom 1 give x from 540 − 216 = 324 to 756.
     */
    private void BtnDrawLine(){
        GlobalVariable.DataItem item = new GlobalVariable.DataItem();
        int nSX = (int) (((-drawImage.getTranslateX() + (drawImage.getWidth() / 2) - (drawImage.getWidth() / 5)) / NowRatio));
        int nEX = (int) (((-drawImage.getTranslateX() + (drawImage.getWidth() / 2) + (drawImage.getWidth() / 5)) / NowRatio));
        int nY = (int) (((-drawImage.getTranslateY() + (drawImage.getHeight() / 2)) / NowRatio));

        item.Type = "2";
        item.Point1 = new PointF(nSX, nY);
        item.Point2 = new PointF(nEX, nY);
        item.Point3 = new PointF(0, 0);
        item.Point4 = new PointF(0, 0);
        item.TSize = new Size(0, 0);
        item.Ratio = NowRatio;
        item.Angle = 0;
        item.Color = 1;
        item.isEdit = false;
        item.UnitName = "";
        item.Pow = "";
        item.Text = "";

        globalVariable.Item.add(item);

        SaveItem();
        drawImage.Update();
        Finger1.setVisibility(View.GONE);
        Finger2.setVisibility(View.GONE);
        Finger3.setVisibility(View.GONE);
        // 0 is the new line's index when the list was empty before.
        MoveItem = 0;
    }

    /**
     * Draws the items over a full-resolution copy of the photo through drawImage.Draw and writes
     * the result as the photo's _m.jpg. SavePicture used that same name for the thumbnail, so the
     * thumbnail is replaced. A media-scan broadcast follows. Nothing happens without a bitmap, and
     * write errors are only printed.
     */
    private void BtnDrawReturn(){
        if(drawImage.getBitmap() != null){
            Bitmap output = Bitmap.createBitmap(drawImage.getBitmap().getWidth(), drawImage.getBitmap().getHeight(), Bitmap.Config.ARGB_8888);
            Canvas fullcanvas = new Canvas(output);
            fullcanvas.drawBitmap(drawImage.getBitmap(), 0, 0, null);
            drawImage.Draw(fullcanvas, true);

            String Filename = globalVariable.TempDir + "/" + globalVariable.Project + "/" + globalVariable.Photo + "_m.jpg";
            File file = new File(Filename);
            if (file.exists()) {
                file.delete();
            }
            try {
                FileOutputStream out = new FileOutputStream(Filename);
                output.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();

                Intent intent =  new  Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                File fileItem = new File(Filename);
                Uri uri =  Uri.fromFile(fileItem);
                intent.setData(uri);
                this.sendBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies one key to the expression in CalProcess and updates CalAnswer. The text is split
     * into operands (SubText) and operators (Operator): '12+3x' gives [12, 3] and [+, x]. An
     * operator replaces a trailing operator or is added after a complete operand. A decimal point
     * is accepted once per operand, 'D' deletes the last character, and any other string is
     * appended as digits.
     */
    private void SetCal(String str) {
        // After a finished expression, an operator continues from its result, = is ignored, D
        // edits the text as it is, and any other key starts a new expression.
        if(CalProcess.getText().toString().indexOf("=") >= 0){
            if(str.matches("[+\\-x÷]")){
                CalProcess.setText(calculate());
            }
            else if(str.matches("[=]")){
                return;
            }
            else if(str.matches("[D]")) {

            }
            else {
                CalProcess.setText("");
            }
        }

        String Process = CalProcess.getText().toString();

        ArrayList<String> SubText = new ArrayList<>();
        ArrayList<String> Operator = new ArrayList<>();

        int point = 0;
        // Splits the text one character at a time. Unlike in SendCal and calculate, = is not an
        // operator here.
        while(point < Process.length()) {
            String item = Process.substring(point, point + 1);
            if(item.matches("[+\\-x÷]")){
                Operator.add(item);
            }
            else {
                if(SubText.size() == 0){
                    SubText.add("");
                }
                if(Operator.size() == SubText.size()){
                    SubText.add("");
                }
                String LastItem = SubText.get(SubText.size() - 1);
                SubText.remove(SubText.size() - 1);
                SubText.add(LastItem + item);
            }
            point++;
        }

        if(str.equals("D")){
            if(CalProcess.getText().toString().length() > 0){
                CalProcess.setText(CalProcess.getText().toString().substring(0, CalProcess.getText().length() - 1));
            }
        }
        else if(SubText.size() > 0) {
            if (str.matches("[+\\-x÷=]")) { // 輸入運算符號
                // Equal counts mean the text ends in an operator, so '12+' followed by x becomes
                // '12x'.
                if (Operator.size() >= SubText.size()) { // 多餘的運算符號移除
                    CalProcess.setText(CalProcess.getText().toString().substring(0, CalProcess.getText().length() - 1) + str);
                    Operator.remove(Operator.size() - 1);
                    Operator.add(str);
                } else { // 加入運算符號
                    String LastItem = SubText.get(SubText.size() - 1);
                    // An operator after an empty operand, or after one ending in the decimal
                    // point, is ignored, so '12.' followed by + stays '12.'.
                    if (!LastItem.equals("") && !LastItem.substring(LastItem.length() - 1).equals(globalVariable.ChangeDecimalPoint("."))) { // 判斷最後一個項目是否為小數點
                        CalProcess.setText(CalProcess.getText() + str);
                        Operator.add(str);
                    }
                }
            } else if (str.equals("=")) { // 輸入=號
                if (SubText.size() >= 2) {
                    if (Operator.size() >= SubText.size()) { // 多餘的運算符號移除
                        CalProcess.setText(CalProcess.getText().toString().substring(0, CalProcess.getText().length() - 1) + str);
                        Operator.remove(Operator.size() - 1);
                        Operator.add(str);
                    } else { // 加入=號
                        String LastItem = SubText.get(SubText.size() - 1);
                        if (!LastItem.substring(LastItem.length() - 1).equals(globalVariable.ChangeDecimalPoint("."))) { // 判斷最後一個項目是否為小數點
                            CalProcess.setText(CalProcess.getText() + str);
                            Operator.add(str);
                        }
                    }
                }
            } else if (str.equals(globalVariable.ChangeDecimalPoint("."))) {
                // A decimal point straight after an operator starts a new operand, giving '12+.'.
                if (Operator.size() == SubText.size()) {
                    CalProcess.setText(CalProcess.getText() + str);
                    SubText.add(str);
                } else {
                    String LastItem = SubText.get(SubText.size() - 1);
                    if (LastItem.indexOf(globalVariable.ChangeDecimalPoint(".")) == -1) {
                        CalProcess.setText(CalProcess.getText() + str);
                        SubText.remove(SubText.size() - 1);
                        SubText.add(LastItem + str);
                    }
                }
            } else {
                if (Operator.size() == SubText.size()) {
                    SubText.add(str);
                } else {
                    String LastItem = SubText.get(SubText.size() - 1);
                    SubText.remove(SubText.size() - 1);
                    SubText.add(LastItem + str);
                }
                CalProcess.setText(CalProcess.getText() + str);
            }
        }
        else {
            // An empty expression cannot begin with an operator or =.
            if (!str.matches("[+\\-x÷=]")) {
                SubText.add(str);
                CalProcess.setText(CalProcess.getText() + str);
            }
        }
        // calculate returns the old answer unless the expression ends in an operator. The answer
        // therefore changes only when an operator or = closes an operand.
        CalAnswer.setText(calculate());
    }

    /**
     * Puts a measured value in place of the operand being typed; values containing '-' are
     * ignored. A finished expression is cleared first. Examples: '12+3' becomes '12+' plus the
     * value, '12' is replaced by the value, and '12+' gets the value appended.
     */
    private void SendCal(String str) {
        if(str.indexOf("-") >= 0){
            return;
        }

        if(CalProcess.getText().toString().indexOf("=") >= 0){
            CalProcess.setText("");
        }

        String Process = CalProcess.getText().toString();

        ArrayList<String> SubText = new ArrayList<>();
        ArrayList<String> Operator = new ArrayList<>();

        int point = 0;
        while(point < Process.length()) {
            String item = Process.substring(point, point + 1);
            if(item.matches("[+\\-x÷=]")){
                Operator.add(item);
            }
            else {
                if(SubText.size() == 0){
                    SubText.add("");
                }
                if(Operator.size() == SubText.size()){
                    SubText.add("");
                }
                String LastItem = SubText.get(SubText.size() - 1);
                SubText.remove(SubText.size() - 1);
                SubText.add(LastItem + item);
            }
            point++;
        }

        // Drops the operand that has no operator after it, which is the one being typed.
        if(SubText.size() > Operator.size()){
            SubText.remove(SubText.size()-1);
        }

        String TempText = "";
        // When the operator and operand counts differ or are zero, TempText stays empty and the
        // value replaces the whole expression.
        if(Operator.size() == SubText.size() && SubText.size() > 0){
            for(int i = 0; i < SubText.size(); i++){
                TempText += SubText.get(i) + Operator.get(i);
            }
        }

        CalProcess.setText(TempText + str);

        CalAnswer.setText(calculate());
    }

    /**
     * Evaluates the expression only when it ends in an operator, and ignores that last operator;
     * otherwise it returns the current CalAnswer text unchanged. x and ÷ are applied first, then +
     * and − from left to right. The result is rounded to six decimals with trailing zeros dropped.
     */
    private String calculate(){
        String Process = CalProcess.getText().toString();

        ArrayList<String> SubText = new ArrayList<>();
        ArrayList<String> Operator = new ArrayList<>();

        int point = 0;
        while(point < Process.length()) {
            String item = Process.substring(point, point + 1);
            if(item.matches("[+\\-x÷=]")){
                Operator.add(item);
            }
            else {
                if(SubText.size() == 0){
                    SubText.add("");
                }
                if(Operator.size() == SubText.size()){
                    SubText.add("");
                }
                String LastItem = SubText.get(SubText.size() - 1);
                SubText.remove(SubText.size() - 1);
                SubText.add(LastItem + item);
            }
            point++;
        }

        // First pass: multiplication and division are merged before addition and subtraction.
        if(Operator.size() == SubText.size() && SubText.size() > 1){
            point = 0;
            while (point < Operator.size()-1){
                double TotalValue = Double.parseDouble(globalVariable.ChangePoint(SubText.get(point)));
                switch (Operator.get(point)){
                    case "+":
                    case "-":
                        point++;
                        continue;
                }
                switch (Operator.get(point)){
                    case "x":
                        TotalValue = TotalValue * Double.parseDouble(globalVariable.ChangePoint(SubText.get(point + 1)));
                        break;
                    case "÷":
                        TotalValue = TotalValue / Double.parseDouble(globalVariable.ChangePoint(SubText.get(point + 1)));
                }
                // The merged value replaces the left operand, and the index stays put so a
                // following x or ÷ chains onto it. Example '2+3x4=': [2, 3, 4] with [+, x, =]
                // becomes [2, 12] with [+, =].
                Operator.remove(point);
                SubText.set(point, String.valueOf(TotalValue));
                SubText.remove(point+1);
                point--;
                point++;
            }
        }

        // Second pass on the example: 2 + 12 = 14.
        if(Operator.size() == SubText.size() && SubText.size() > 0) {
            double TotalValue = Double.parseDouble(globalVariable.ChangePoint(SubText.get(0)));
            point = 0;
            while (point < Operator.size()-1){
                switch (Operator.get(point)){
                    case "+":
                        TotalValue = TotalValue + Double.parseDouble(globalVariable.ChangePoint(SubText.get(point + 1)));
                        break;
                    case "-":
                        TotalValue = TotalValue - Double.parseDouble(globalVariable.ChangePoint(SubText.get(point + 1)));
                        break;
                    case "x":
                        TotalValue = TotalValue * Double.parseDouble(globalVariable.ChangePoint(SubText.get(point + 1)));
                        break;
                    case "÷":
                        TotalValue = TotalValue / Double.parseDouble(globalVariable.ChangePoint(SubText.get(point + 1)));
                        break;
                }
                point++;
            }
            // '#.000000' rounds to six decimals and '#.######' then drops trailing zeros, so 14.0
            // is shown as '14' and 2.5 as '2.5'.
            String rv = globalVariable.ChangePoint(new DecimalFormat("#.000000").format(TotalValue));
            return new DecimalFormat("#.######").format(Double.parseDouble(rv));
        }
        else {
            return CalAnswer.getText().toString();
        }
    }

    /**
     * Keeps the pan inside the scaled canvas. When the scaled width is smaller than the view, the
     * canvas is centred; otherwise the offset is held between view width − scaled width and 0.
     * Example: a 1080 view, a 1080 canvas and zoom 2 allow −1080 to 0, so an offset of 50 becomes
     * 0. The same rule applies vertically.
     */
    private void setTranslate() {
        if (drawImage.getCanvasWidth() * NowRatio < drawImage.getWidth()) {
            Translate.x = (drawImage.getWidth() - drawImage.getCanvasWidth() * NowRatio) / 2;
        } else {
            if (Translate.x < drawImage.getWidth() - drawImage.getCanvasWidth() * NowRatio) {
                Translate.x = drawImage.getWidth() - drawImage.getCanvasWidth() * NowRatio;
            } else if (Translate.x > 0) {
                Translate.x = 0;
            }
        }

        if (drawImage.getCanvasHeight() * NowRatio < drawImage.getHeight()) {
            Translate.y = (drawImage.getHeight() - drawImage.getCanvasHeight() * NowRatio) / 2;
        } else {
            if (Translate.y < drawImage.getHeight() - drawImage.getCanvasHeight() * NowRatio) {
                Translate.y = drawImage.getHeight() - drawImage.getCanvasHeight() * NowRatio;
            } else if (Translate.y > 0) {
                Translate.y = 0;
            }
        }
        drawImage.setTranslate(Translate.x, Translate.y);
    }

    /**
     * Places the magnifier for items of type 2 or 3; other types return without moving it.
     * Mode2Image is shifted so the dragged point sits at the centre of Mode2View, and Mode2View is
     * placed up and left of that point on screen.
     */
    private void ChangeMode2(){
        // X,Y――指出目前螢幕中，畫面的中心點在圖片上像素的位置。
        int nX = (int) (((-drawImage.getTranslateX() + (drawImage.getWidth() / 2)) / NowRatio));
        int nY = (int) (((-drawImage.getTranslateY() + (drawImage.getHeight() / 2)) / NowRatio));
        // This local Ratio, bitmap width over view width, hides the field of the same name.
        float Ratio = (float)drawImage.getBitmapWidth() / (float)drawImage.getWidth();

        switch (globalVariable.Item.get(MoveItem).Type){
            case "2":
            case "3":
                    switch (MovePoint){
                        case 1: // Point1
                            nX = (int) globalVariable.Item.get(MoveItem).Point1.x;
                            nY = (int) globalVariable.Item.get(MoveItem).Point1.y;
                            break;
                        case 2: // Point2
                            nX = (int) globalVariable.Item.get(MoveItem).Point2.x;
                            nY = (int) globalVariable.Item.get(MoveItem).Point2.y;
                            break;
                        case 3: // Point3
                            nX = (int) globalVariable.Item.get(MoveItem).Point3.x;
                            nY = (int) globalVariable.Item.get(MoveItem).Point3.y;
                            break;
                        case 4: // Point4
                            nX = (int) globalVariable.Item.get(MoveItem).Point4.x;
                            nY = (int) globalVariable.Item.get(MoveItem).Point4.y;
                    }
                break;
            default:
                return;
        }
        SetViewLayout(Mode2Image, (int) ((-nX * Ratio) + (Mode2View.getWidth() / 2)), (int) ((-nY * Ratio) + (Mode2View.getHeight() / 2)));

        double nTX, nTY;
        // The window goes its own size plus 50 px up and left of the point. If that puts it within
        // 50 px of the left or top edge, it goes 50 px right of or below the point instead.
        // Example: a point at screen x 100 with a 300 px wide window gives −250, so x becomes 150.
        nTX = (nX * NowRatio + drawImage.getTranslateX()) - Mode2View.getWidth() - 50;
        nTY = (nY * NowRatio + drawImage.getTranslateY()) - Mode2View.getHeight() - 50;

        if(nTX <= 50){
            nTX = nX * NowRatio + drawImage.getTranslateX() + 50;
        }
        if(nTY <= 50){
            nTY = nY * NowRatio + drawImage.getTranslateY() + 50;
        }

        SetViewLayout(Mode2View, (int) (nTX), (int) (nTY));
    }

    /**
     * Inserts one item row for the current project and photo. Every value, numbers included, is
     * passed as an escaped SQL string literal.
     */
    private void InsertDataItem(String Type, String Point1X, String Point1Y, String Point2X, String Point2Y,
                                String Point3X, String Point3Y, String Point4X, String Point4Y, String Ratio,
                                String Angle, String Color, String Pow, String UnitName, String Text) {
        globalVariable.execSQL("insert into dataitem(project,photo,type,point1x,point1y,point2x,point2y,point3x,point3y,point4x,point4y,ratio,angle,color,pow,unitname,text) values("
                + sqlString(globalVariable.Project) + ","
                + sqlString(globalVariable.Photo) + ","
                + sqlString(Type) + ","
                + sqlString(Point1X) + ","
                + sqlString(Point1Y) + ","
                + sqlString(Point2X) + ","
                + sqlString(Point2Y) + ","
                + sqlString(Point3X) + ","
                + sqlString(Point3Y) + ","
                + sqlString(Point4X) + ","
                + sqlString(Point4Y) + ","
                + sqlString(Ratio) + ","
                + sqlString(Angle) + ","
                + sqlString(Color) + ","
                + sqlString(Pow) + ","
                + sqlString(UnitName) + ","
                + sqlString(Text) + ")");
    }

    /**
     * DatabaseUtils.sqlEscapeString wraps the text in single quotes and doubles any quotes inside,
     * so it's becomes 'it''s'. String.valueOf turns null into the text null before escaping.
     */
    private static String sqlString(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Hit-tests a screen point against item points, starting with the last item in the list. A
     * first pass looks only at items in edit state, so the selected item's points win over
     * overlapping ones; if none is hit, every item is tried. The screen point becomes image
     * coordinates as (x − translate) / NowRatio. A point counts as hit when it lies within half
     * its TSize plus offset / NowRatio on both axes, with three times the offset for type 5.
     * Point3 counts only for type 3.
     */
    private Boolean ClickItem(float x, float y) {
        int i = globalVariable.Item.size() - 1;
        boolean isClick = false;
        while (i >= 0) {
            float TempOffSet = offset;
            if(globalVariable.Item.get(i).Type.equals("5")){
                TempOffSet = offset * 3;
            }
            if (globalVariable.Item.get(i).isEdit) {


                // Example: translate −200, zoom 2 and x 540 give image x 370. With offset 100 and
                // a zero TSize, a point strictly between 320 and 420 is hit.
                if(Math.abs(globalVariable.Item.get(i).Point1.x - ((x- drawImage.getTranslateX()) / NowRatio)) < (globalVariable.Item.get(i).TSize.getWidth() / 2) + (TempOffSet / NowRatio)
                        && Math.abs(globalVariable.Item.get(i).Point1.y - ((y- drawImage.getTranslateY()) / NowRatio)) < (globalVariable.Item.get(i).TSize.getHeight() / 2) + (TempOffSet / NowRatio)) {
                    MoveItem = i;
                    MovePoint = 1;
                    isClick = true;
                    break;
                } else if(Math.abs(globalVariable.Item.get(i).Point2.x - ((x- drawImage.getTranslateX()) / NowRatio)) < (globalVariable.Item.get(i).TSize.getWidth() / 2) + (TempOffSet / NowRatio)
                        && Math.abs(globalVariable.Item.get(i).Point2.y - ((y- drawImage.getTranslateY()) / NowRatio)) < (globalVariable.Item.get(i).TSize.getHeight() / 2) + (TempOffSet / NowRatio)) {
                    MoveItem = i;
                    MovePoint = 2;
                    isClick = true;
                    break;
                } else if(globalVariable.Item.get(i).Type.equals("3") && Math.abs(globalVariable.Item.get(i).Point3.x - ((x- drawImage.getTranslateX()) / NowRatio)) < (globalVariable.Item.get(i).TSize.getWidth() / 2) + (TempOffSet / NowRatio)
                        && Math.abs(globalVariable.Item.get(i).Point3.y - ((y- drawImage.getTranslateY()) / NowRatio)) < (globalVariable.Item.get(i).TSize.getHeight() / 2) + (TempOffSet / NowRatio)) {
                    MoveItem = i;
                    MovePoint = 3;
                    isClick = true;
                    break;
                } else if(Math.abs(globalVariable.Item.get(i).Point4.x - ((x- drawImage.getTranslateX()) / NowRatio)) < (globalVariable.Item.get(i).TSize.getWidth() / 2) + (TempOffSet / NowRatio)
                        && Math.abs(globalVariable.Item.get(i).Point4.y - ((y- drawImage.getTranslateY()) / NowRatio)) < (globalVariable.Item.get(i).TSize.getHeight() / 2) + (TempOffSet / NowRatio)) {
                    MoveItem = i;
                    MovePoint = 4;
                    isClick = true;
                    break;
                }
            }
            i--;
        }

        if (!isClick) {
            i = globalVariable.Item.size() - 1;

            while (i >= 0) {

                float TempOffSet = offset;
                if(globalVariable.Item.get(i).Type.equals("5")){
                    TempOffSet = offset * 3;
                }
                if(Math.abs(globalVariable.Item.get(i).Point1.x - ((x- drawImage.getTranslateX()) / NowRatio)) < (globalVariable.Item.get(i).TSize.getWidth() / 2) + (TempOffSet / NowRatio)
                        && Math.abs(globalVariable.Item.get(i).Point1.y - ((y- drawImage.getTranslateY()) / NowRatio)) < (globalVariable.Item.get(i).TSize.getHeight() / 2) + (TempOffSet / NowRatio)) {
                    MoveItem = i;
                    MovePoint = 1;
                    isClick = true;
                    break;
                } else if(Math.abs(globalVariable.Item.get(i).Point2.x - ((x - drawImage.getTranslateX()) / NowRatio)) < (globalVariable.Item.get(i).TSize.getWidth() / 2) + (TempOffSet / NowRatio)
                        && Math.abs(globalVariable.Item.get(i).Point2.y - ((y - drawImage.getTranslateY()) / NowRatio)) < (globalVariable.Item.get(i).TSize.getHeight() / 2) + (TempOffSet / NowRatio)) {
                    MoveItem = i;
                    MovePoint = 2;
                    isClick = true;
                    break;
                } else if(globalVariable.Item.get(i).Type.equals("3") && Math.abs(globalVariable.Item.get(i).Point3.x - ((x - drawImage.getTranslateX()) / NowRatio)) < (globalVariable.Item.get(i).TSize.getWidth() / 2) + (TempOffSet / NowRatio)
                        && Math.abs(globalVariable.Item.get(i).Point3.y - ((y - drawImage.getTranslateY()) / NowRatio)) < (globalVariable.Item.get(i).TSize.getHeight() / 2) + (TempOffSet / NowRatio)) {
                    MoveItem = i;
                    MovePoint = 3;
                    isClick = true;
                    break;
                } else if(Math.abs(globalVariable.Item.get(i).Point4.x - ((x - drawImage.getTranslateX()) / NowRatio)) < (globalVariable.Item.get(i).TSize.getWidth() / 2) + (TempOffSet / NowRatio)
                        && Math.abs(globalVariable.Item.get(i).Point4.y - ((y - drawImage.getTranslateY()) / NowRatio)) < (globalVariable.Item.get(i).TSize.getHeight() / 2) + (TempOffSet / NowRatio)) {
                    MoveItem = i;
                    MovePoint = 4;
                    isClick = true;
                    break;
                }
                i--;
            }
        }

        // The hit item is moved to the end of the list, so MoveItem becomes the last index and the
        // next search checks this item first. The finger hints are hidden, and the magnifier is
        // shown for items of type 2 or 3.
        if (isClick) {
            Finger1.setVisibility(View.GONE);
            Finger2.setVisibility(View.GONE);
            Finger3.setVisibility(View.GONE);
            GlobalVariable.DataItem Item = globalVariable.Item.get(MoveItem);
            globalVariable.Item.remove(MoveItem);
            globalVariable.Item.add(Item);
            MoveItem = globalVariable.Item.size() - 1;

            switch (globalVariable.Item.get(MoveItem).Type){
                case "2":
                case "3":
                    Mode2View.setVisibility(View.VISIBLE);
                    break;
            }

            ChangeMode2();
            return true;
        }
        return false;
    }

    /**
     * Clamps the new image position to 0 to canvas width and 0 to canvas height, stores it in the
     * point picked by ClickItem, and moves the magnifier with it.
     */
    private void TranslateItem(float x, float y) {
        if (x < 0) { x = 0; }
        if (x > drawImage.getCanvasWidth()) { x = drawImage.getCanvasWidth(); }

        if (y < 0) { y = 0; }
        if (y > drawImage.getCanvasHeight()) { y = drawImage.getCanvasHeight(); }

        switch (MovePoint) {
            case 1: // Point1
                globalVariable.Item.get(MoveItem).Point1.x = x;
                globalVariable.Item.get(MoveItem).Point1.y = y;
                break;
            case 2: // Point2
                globalVariable.Item.get(MoveItem).Point2.x = x;
                globalVariable.Item.get(MoveItem).Point2.y = y;
                break;
            case 3: // Point3
                globalVariable.Item.get(MoveItem).Point3.x = x;
                globalVariable.Item.get(MoveItem).Point3.y = y;
                break;
            case 4: // Point4
                globalVariable.Item.get(MoveItem).Point4.x = x;
                globalVariable.Item.get(MoveItem).Point4.y = y;
                break;
        }

        ChangeMode2();
    }

    /**
     * Clears every item's edit flag, closes the three editors and redraws.
     */
    private void CloseEditItem() {
        for(int i = 0; i < globalVariable.Item.size(); i++) {
            globalVariable.Item.get(i).isEdit = false;
        }
        size_layout.setVisibility(View.GONE);
        angle_layout.setVisibility(View.GONE);
        color_layout.setVisibility(View.GONE);

        drawImage.Update();
    }

    /**
     * Rewrites the stored items of the current photo: all its rows are deleted, then one row is
     * inserted per list entry in list order, so after each call the table matches
     * globalVariable.Item. Runs on every slider change, colour pick and touch release.
     */
    private void SaveItem() {
        globalVariable.execSQL("delete from dataitem where project = " + sqlString(globalVariable.Project) + " and photo = " + sqlString(globalVariable.Photo));
        for(int i = 0; i < globalVariable.Item.size(); i++) {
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

    /**
     * Replaces the list with the rows stored for the current project and photo. Point columns read
     * as 0 when empty, while ratio, angle and color are parsed as SaveItem wrote them. TSize
     * starts at 0 × 0 and edit flags are off.
     */
    private void LoadItem() {
        ClearItem();

        globalVariable.rawQuery("select * from dataitem where project = " + sqlString(globalVariable.Project) + " and photo = " + sqlString(globalVariable.Photo));
        while(globalVariable.cursor.moveToNext()){
            GlobalVariable.DataItem item = new GlobalVariable.DataItem();
            item.Type = globalVariable.GetDBData("type");
            item.Point1 = new PointF(Float.parseFloat(globalVariable.GetDBData("point1x", "0")), Float.parseFloat(globalVariable.GetDBData("point1y", "0")));
            item.Point2 = new PointF(Float.parseFloat(globalVariable.GetDBData("point2x", "0")), Float.parseFloat(globalVariable.GetDBData("point2y", "0")));
            item.Point3 = new PointF(Float.parseFloat(globalVariable.GetDBData("point3x", "0")), Float.parseFloat(globalVariable.GetDBData("point3y", "0")));
            item.Point4 = new PointF(Float.parseFloat(globalVariable.GetDBData("point4x", "0")), Float.parseFloat(globalVariable.GetDBData("point4y", "0")));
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

    /**
     * Starts a camera HandlerThread and picks the first camera that is not front-facing. The
     * preview is sized from the view, and the JPEG capture is sized up to 4032 × 3024, both 4:3.
     * The ImageReader is created before mCameraId is set, and the loop stops at that camera.
     */
    private void setupCamera(int width, int height) {

        HandlerThread handlerThread = new HandlerThread("Camera2");
        handlerThread.start();
        mCameraHandler = new Handler(handlerThread.getLooper());

        CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(id);

                if (cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
                    continue;
                }
                StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // Width and height are passed swapped, so the texture's height is the limit for
                // the preview width.
                mPreviewSize = getCaptureSize(map.getOutputSizes(SurfaceTexture.class), height, width); // 獲取預覽界面大小
                mCaptureSize = getCaptureSize(map.getOutputSizes(ImageFormat.JPEG), 4032, 3024); // 獲取最大圖片大小

                globalVariable.ShowLog("mPreviewSize:" + mPreviewSize.getWidth() + "," + mPreviewSize.getHeight());
                globalVariable.ShowLog("mCaptureSize:" + mCaptureSize.getWidth() + "," + mCaptureSize.getHeight());

                setImageReader();

                mCameraId = id;
                return;
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

    }

    private void setImageReader() {
        // JPEG reader holding at most one image, which the still capture targets.
        mImageReader = ImageReader.newInstance(mCaptureSize.getWidth(), mCaptureSize.getHeight(), ImageFormat.JPEG, 1);
        mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                ShowLog("setImageReader");
                // Runs on the camera thread; view updates are left to the main handler through
                // PREVIEW_PHOTO.
                Image image = reader.acquireLatestImage();
                try {
                    ByteBuffer byteBuffer = image.getPlanes()[0].getBuffer();
                    byte[] byteArray = new byte[byteBuffer.capacity()];
                    byteBuffer.get(byteArray);

                    Bitmap bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, null);
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    saveimage = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
                            matrix, true);

                    // 產生縮圖
                    Matrix smallmatrix = new Matrix();
                    // The thumbnail scale makes the longer side 400 px. A 4032 × 3024 frame gives
                    // 400 / 4032 ≈ 0.099, about 400 × 300 before the 90-degree turn.
                    float scale = 400.0f / ((saveimage.getWidth() > saveimage.getHeight()) ? saveimage.getWidth() : saveimage.getHeight());
                    smallmatrix.postScale(scale, scale);
                    smallmatrix.postRotate(90);
                    smallimage = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), smallmatrix, true);

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The image is closed in every case so the one-image reader can take the next
                    // capture.
                    image.close();
                }
                // Posted even when decoding failed, so the tutorial still advances; saveimage then
                // keeps its earlier value.
                Message message = new Message();
                message.what = PREVIEW_PHOTO;
                handler.sendMessage(message);
            }
        }, mCameraHandler);
    }

    /**
     * Needs mCameraId from setupCamera. Without camera permission it returns without opening
     * anything.
     */
    private void openCamera() {
        mCameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            // Without camera permission the camera is not opened.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                    PackageManager.PERMISSION_GRANTED) {
                return;
            }
            mCameraManager.openCamera(mCameraId, mStateCallback, mCameraHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Camera setup waits for this texture, since startPreview draws into Camera2DView's
     * SurfaceTexture.
     */
    private TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {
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
     * onOpened starts the preview. On disconnect or error, the device is closed and cleared, so
     * captureStillPicture and OpenFlash treat the camera as closed.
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
     * Sizes the texture buffer to mPreviewSize and opens a session with both the preview surface
     * and the ImageReader surface, so a later still request can target the reader in the same
     * session. The repeating request targets only the preview, and its builder is kept for
     * OpenFlash.
     */
    private void startPreview() {
        SurfaceTexture mSurfaceTexture = Camera2DView.getSurfaceTexture();
        mSurfaceTexture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        Surface previewSurface = new Surface(mSurfaceTexture);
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
     * Returns the widest size that passes the 4:3 test width / 4 × 3 == height and fits within
     * width × height; if none passes, it returns the limits themselves. Integer division lets
     * widths not divisible by 4 pass, so 1442 × 1080 counts. Example: [4032 × 3024, 1920 × 1080]
     * within 4032 × 3024 gives 4032 × 3024, since 1920 / 4 × 3 = 1440.
     */
    private Size getCaptureSize(Size[] sizes, int width, int height) {
        int last = 0, lastWidth = 0, lastHeight = 0;

        for (int i = 0; i < sizes.length; i++) {
            if (sizes[i].getWidth() / 4 * 3 == sizes[i].getHeight() && sizes[i].getWidth() <= width && sizes[i].getHeight() <= height && last < sizes[i].getWidth()) {
                last = sizes[i].getWidth();
                lastWidth = sizes[i].getWidth();
                lastHeight = sizes[i].getHeight();
            }
        }

        if (lastWidth != 0) {
            width = lastWidth;
            height = lastHeight;
        }

        return new Size(width, height);
    }

    /**
     * Shows the preview view again and reissues the repeating preview request on the existing
     * session; errors are only printed.
     */
    private void restartCamera() {
        Camera2DView.setVisibility(View.VISIBLE);
        try {
            mCameraCaptureSession.setRepeatingRequest(mCaptureRequest, null, mCameraHandler);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Freezes the preview by stopping the repeating request and aborting queued captures, then
     * sends one still request to the ImageReader, with the torch on or off according to isFlash.
     * The picture then arrives in the setImageReader listener.
     */
    private void captureStillPicture() {
        try {
            // Without an open camera no picture comes, and the guide goes on as if one had failed
            // to decode.
            if (mCameraDevice == null) {
                handler.sendEmptyMessage(PREVIEW_PHOTO);
                return;
            }

            isSaveing = true;
            shootSound();

            CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(mImageReader.getSurface());
            if(isFlash){
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            }
            else {
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            }

            mCameraCaptureSession.stopRepeating();
            mCameraCaptureSession.abortCaptures();
            mCameraCaptureSession.capture(builder.build(), null, mCameraHandler);

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stopping first lets a repeated press replay the sound from the start.
     */
    public void shootSound() {
        ringtone.stop();
        ringtone.play();
    }

    /**
     * Rebuilds the preview request with the torch setting and reissues it; nothing happens while
     * the camera is closed.
     */
    private void OpenFlash() {
        try {
            if (mCameraDevice == null) {
                return;
            }
            if(isFlash){
                mCaptureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            }
            else {
                mCaptureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            }
            mCaptureRequest = mCaptureRequestBuilder.build();
            mCameraCaptureSession.setRepeatingRequest(mCaptureRequest, null, mCameraHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the full image and the thumbnail into the project folder under a millisecond time
     * stamp. It then broadcasts a media scan of the thumbnail and records a type 5 datalist row
     * with that name. A second JPEG-encoded copy of the full image goes into FilesDir. Failures in
     * either block are only printed.
     */
    private void SavePicture() {
        String Filename = globalVariable.GetTime("yyyyMMddHHmmssSSS");
        try {
            String FileLocal = globalVariable.TempDir + "/" + globalVariable.Project + "/" + Filename + ".jpg";
            FileOutputStream out = new FileOutputStream(FileLocal);
            saveimage.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            String FileSmallLocal = globalVariable.TempDir + "/" + globalVariable.Project + "/" + Filename + "_m.jpg";
            FileOutputStream sout = new FileOutputStream(FileSmallLocal);
            smallimage.compress(Bitmap.CompressFormat.JPEG, 100, sout);
            sout.flush();
            sout.close();
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            File file = new File(FileSmallLocal);
            Uri uri = Uri.fromFile(file);
            intent.setData(uri);
            this.sendBroadcast(intent);

            // The name stored here is the base that BtnDrawImage joins with .jpg to open the photo
            // at step 406.
            globalVariable.InsertDataList("5", 1, Filename, globalVariable.GetTime("yyyy/MM/dd HH:mm:ss"), "", "", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String FileLocal = globalVariable.FilesDir + "iPin_" + Filename + "_2d.png";
            FileOutputStream out = new FileOutputStream(FileLocal);
            saveimage.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            File file = new File(FileLocal);
            Uri uri = Uri.fromFile(file);
            intent.setData(uri);
            this.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the EXIF orientation to 90, 180 or 270 degrees; any other value, or a read error, gives
     * 0.
     */
    private int GetBitmapAngle(String imgPath) {
        int Angle = 0;
        try {
            ExifInterface ei = null;

            ei = new ExifInterface(imgPath);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);


            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    Angle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    Angle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    Angle = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Angle;
    }

    /**
     * Returns the bitmap turned by the given number of degrees, or the original bitmap when there
     * is not enough memory for the copy.
     */
    private Bitmap rotateBitmapByDegree(Bitmap bm, int degree) {
        Bitmap returnBm = null;

        // 根据旋转角度，生成旋转矩阵
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        try {
            // 将原始图片按照旋转矩阵进行旋转，并得到新的图片
            returnBm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
        }
        if (returnBm == null) {
            returnBm = bm;
        }
        return returnBm;
    }

    /**
     * Passes link status to handler, which switches the BLELink icon between its connecting,
     * connected and disconnected images.
     */
    private BLEControl.OnBLEListener BLEListener = new BLEControl.OnBLEListener() {
        @Override
        public void OnStart() {
            Message message = new Message();
            message.what = BLE_CONNECTING;
            handler.sendMessage(message);
        }

        @Override
        public void OnConnect() {
            Message message = new Message();
            message.what = BLE_CONNECTED;
            handler.sendMessage(message);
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
        public void GetData(String Data) {
            // A reading that is not a number throws here; a reading of zero is ignored.
            double distance = Double.parseDouble(Data);

            if (distance != 0) {
                if (globalVariable.GuideState >= 200 && globalVariable.GuideState < 300) {
                    // Example: a reading of 100 with SetDfix 0.5 stores 97.9 during steps 200 to
                    // 299 and 100.5 at any other step.
                    SetDline = distance + globalVariable.SetDfix - 2.6;
                } else {
                    SetDline = distance + globalVariable.SetDfix;
                }

                ShowLog("D:" + df.format(SetDline));

                String Today = globalVariable.GetTime("yyyy/MM/dd HH:mm:ss");
                String NowTime = globalVariable.GetTime("HH:mm");
                // Stored as a type '0' datalist row, the type that steps 302 and 304 read back.
                globalVariable.InsertDataList("0", 1, "", globalVariable.GetTime("yyyy/MM/dd HH:mm:ss"), "", "", SetDline);

                m2DList.notifyDataSetChanged();
                // Advancing here completes steps 104 and 205, which return from onClick without
                // advancing. A reading at any other step does not move the guide.
                if (globalVariable.GuideState == 104 || globalVariable.GuideState == 205) {
                    globalVariable.GuideState++;
                    Guide();
                }
            }
        }

        // Errors and time-outs both show the same message.
        @Override
        public void Error() {
            globalVariable.ShowError("", getString(R.string.BLE_NoReturn));
        }

        @Override
        public void TimeOut() {
            globalVariable.ShowError("", getString(R.string.BLE_NoReturn));
        }
    };

    /**
     * Two-decimal format, used only for the logged reading.
     */
    DecimalFormat df = new DecimalFormat("#.##");
    /**
     * Created on the main thread together with the activity, so BLE status, captured photos and
     * save requests posted from other code update the views here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BLE_CONNECTING:
                    BLELink.setBackgroundResource(R.drawable.bt_white);
                    break;
                case BLE_CONNECTED:
                    BLELink.setBackgroundResource(R.drawable.bt_blue);
                    break;
                case BLE_DISCONNECT:
                    BLELink.setBackgroundResource(R.drawable.bt_red);
                    break;
                // Hides the live preview, shows the captured image and advances from 403 to 404.
                case PREVIEW_PHOTO:
                    Camera2DView.setVisibility(View.INVISIBLE);
                    isSaveing = false;
                    PreviewPhoto.setImageBitmap(saveimage);
                    BtnPhoto.setImageBitmap(saveimage);
                    globalVariable.GuideState++;
                    Guide();
                    break;
                // Writes the photo on the main thread; the message is posted by Next at step 404.
                case SAVE_PHOTO:
                    BtnPhoto.setImageBitmap(saveimage);
                    SavePicture();
                    isSaveing = false;
                    break;
            }
        }

    };

    /**
     * Releases the capture session, then the camera device, then the image reader.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mCameraCaptureSession != null) {
            mCameraCaptureSession.close();
            mCameraCaptureSession = null;
        }

        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }

        if(mImageReader != null){
            mImageReader.close();
            mImageReader = null;
        }
    }

    /**
     * Back leaves the tutorial for HomePage; other keys are not handled here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                intent = new Intent();
                intent.setClass(this, HomePage.class);
                startActivity(intent);
                finish();
                return true;
        }
        return false;
    }

    /**
     * Forwards the text to globalVariable.ShowLog.
     */
    private void ShowLog(String Data) {
        String Today = globalVariable.GetTime("yyMMdd HH:mm");
        globalVariable.ShowLog(Data);
    }

}
