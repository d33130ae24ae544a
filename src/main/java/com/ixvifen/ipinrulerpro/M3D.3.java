package com.ixvifen.ipinrulerpro;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import com.ixvifen.Graphic;

/**
 * One screen holding the camera measuring view plus guide, menu, settings, paper and check-camera
 * layouts. All are looked up in initView and switched by visibility, and this activity is the
 * click, long-click and touch listener for most of them.
 */
public class M3D extends Activity implements View.OnTouchListener, View.OnClickListener, View.OnLongClickListener {
    private ImageView HintAngle;
    private boolean isCamera = true;
    private boolean FirstInit = false;
    private ImageView loading_layout;
    private TextureView CameraView;
    private ImageView CameraImage;
    private DrawLine drawLine;
    private DrawHorizon drawHorizon;
    private TextView Motion_Text;
    private ImageView BLELink;
    private ImageView Hint;
    private ImageView HintFinger;
    private ImageView HintOK;
    private ImageView ShutImage;
    private ImageView GuideClose;
    private ImageView GuideOpen;
    private ImageView Home;
    private ImageView MenuSub;
    private ImageView Measure;
    private ImageView HintMeasure;
    private ImageView BtnFlash;
    private ImageView SmallImage;
    private ImageView PreviewBack;
    private ImageView PreviewNext;
    private ImageView BtnMode;
    private ImageView BtnUnit;
    private ImageView BtnCalib;
    private ImageView BtnBack;
    private ImageView BtnThreeDimension;
    private ImageView BtnArea;
    private ImageView BtnCM;
    private ImageView BtnM;
    private ImageView BtnInch;
    private ImageView BtnFeet;
    private ImageView BtnSave;
    private RelativeLayout mode_layout;
    private RelativeLayout unit_layout;
    private RelativeLayout center_block;
    private ImageView Target;
    private RelativeLayout mask;
    private RelativeLayout left_block;
    private RelativeLayout right_block;
    private Ringtone ringtone;
    private Graphic graphic;
    private GlobalVariable globalVariable;

    private Sensor aSensor;                    //加速感应器
    private Sensor mSensor;                    //磁場感應器
    private SensorManager sensorManager;    //管理員
    private SensorEventListener sensorListener;

    /**
     * Plane buffers stay null until initData allocates them. initData also nulls them before the
     * memory manager is set up.
     */
    private short[] pR;
    private short[] pG;
    private short[] pB;
    private short[] pY;
    private short[] pCb;
    private short[] pCr;

    /**
     * Full frame size, ratio 4:3. It sets ViewScale, matches the preview scale factors and is
     * passed to drawLine in initData.
     */
    private int WidthPixel = 4032, HeightPixel = 3024;
    private double th1xc, th1yc, th2xc, th2yc;
    private double ViewScale = 1;

    private int FirstUse;                    //是否第一次使用
    private int GuideType;

    // Guide
    private RelativeLayout guide_layout;
    private ImageView guide_banner;
    private ImageView guide_back;
    private ImageView guide_next;
    private ImageView guide_center_pic;
    private ImageView guide_center_pic_1;
    private ImageView guide_center_pic_2;
    private ImageView guide_center_pic_3;

    // Check Camera
    private RelativeLayout check_camera_layout;
    private ImageView camera_back;
    private ImageView camera_left;
    private ImageView camera_mid;

    // Exposure
    private RelativeLayout exposure_layout;
    private ImageView exposure;

    // Video
    private VideoView video;

    // Main Layout
    private RelativeLayout main_layout;
    private ImageView main_select_1;
    private ImageView main_select_2;
    private ImageView main_select_3;
    private ImageView main_select_4;

    // Menu
    private RelativeLayout menu_layout;
    private ImageView menu_back;
    private ImageView menu_setting;
    private ImageView menu_select_back;
    private ImageView menu_select_next;
    private ImageView menu_select_1;
    private ImageView menu_select_2;
    private ImageView menu_select_3;

    // Setting
    private RelativeLayout setting_layout;
    private ImageView setting_time_stamp;
    private ImageView setting_skip_guide;
    private TextView setting_version;
    private ImageView setting_web;
    private ImageView setting_pdf;
    private ImageView setting_faq;
    private ImageView setting_back;
    private ImageView setting_report;
    private TextView log_view;
    private ScrollView log_layout;
    private int TimeStampType;
    private int SkipGuideType;

    // Paper
    private RelativeLayout paper_layout;
    private ImageView paper_back;
    private ImageView paper_a4;
    private ImageView paper_letter;
    private ImageView paper_custom;

    // Mode2 Measure
    private ImageView PointA,PointB,PointC,PointD;

    private RelativeLayout Mode2View;
    private ImageView Mode2Image;

    private int GuideVideoNum = 1;
    private int SetDevice = 0;
    private boolean fixdata = false;

    // Listeners
    private View.OnTouchListener ExposureDraw;
    private View.OnTouchListener PointTouch;
    private View.OnTouchListener Mode2Touch;
    private BLEControl.OnBLEListener BLEListener;
    private BLEControl.OnDataListener DataListener;
    TextureView.SurfaceTextureListener textureListener;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m3d);
        // 縮放所有元件
        FixScale.initial(this);
        // Runs after setContentView, since it resizes the inflated tree starting from the m3d
        // root.
        FixScale.changeAllViewSize(findViewById(R.id.m3d));
        // Start
        initView();
    }

    /**
     * globalVariable is set up before the sensors and the BLE block use it. Views are looked up
     * before any listener is attached to them.
     */
    void initView(){
        initGlobalVariable();
        // 感應器綁定
        sensorManager = (SensorManager)this.getSystemService(SENSOR_SERVICE);
        aSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // Both sensors feed one listener at UI rate, so each event must be told apart by its
        // sensor type.
        sensorManager.registerListener(sensorListener, aSensor, SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(sensorListener, mSensor, SensorManager.SENSOR_DELAY_UI);

        loading_layout = (ImageView) findViewById(R.id.loading_layout);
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

        // Camera, drawing and hint views stay hidden until initData shows drawHorizon and Hint
        // again.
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

        // drawHorizon takes long clicks through this activity and touches through ExposureDraw.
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
            // Only the first instance builds the controller. It is kept in the application object,
            // so it outlives this activity and later instances reuse it.
            BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
            globalVariable.BLE = new BLEControl();
            globalVariable.BLE.initial(globalVariable);
            globalVariable.BLE.setOnBLEListener(BLEListener);
            globalVariable.BLE.setOnDataListener(DataListener);
            // The adapter is set before scanLeDevice is first called.
            globalVariable.BLE.mBluetoothAdapter = bluetoothManager.getAdapter();
            globalVariable.BLE.scanLeDevice(true);
        }
        else{
            // A reused controller still holds the listeners of the instance that set them.
            // Rebinding here routes BLE events to this instance.
            globalVariable.BLE.setOnBLEListener(BLEListener);
            globalVariable.BLE.setOnDataListener(DataListener);
        }

        // The handler gets what 2 when a link already exists and 4 after a scan is started. It
        // tells the two cases apart by this number only.
        if (globalVariable.BLE.isConnect()){
            Message msg = new Message();
            msg.what = 2;
            handler.sendMessage(msg);
        }
        else{
            globalVariable.BLE.scanLeDevice(true);
            Message msg = new Message();
            msg.what= 4;
            handler.sendMessage(msg);
        }
    }

    private void initData(){
        ShowLog("*** initData ***");
        // 讀取操作提示音
        ringtone = RingtoneManager.getRingtone(this, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));

        CameraView.setSurfaceTextureListener(textureListener);
        // Quarter turn of the preview. 0.75 and 1.33333334 are 3/4 and 4/3 (their product is about
        // 1). That is the ratio WidthPixel/HeightPixel, 4032/3024, so the swapped width and height
        // are stretched back after the rotation.
        CameraView.setRotation(-90);
        CameraView.setScaleX((float)0.75);
        CameraView.setScaleY((float)1.33333334);

        // 記憶體管理
        int regionEntryNum = 10;
        // Each table has one slot per entry (regionEntryNum = 10). Only the leading slots are
        // nonzero, and the count passed when registering matches them: 2 public, 8 private, 6
        // unique. Keep that count equal to the nonzero slots when editing a table.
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

        // Regions are registered before MemMgrInit, and every MemMgrAllocate comes after it. Keep
        // this order.
        graphic.MemMgrPublicReg(0, 2, regionPartitionSizeInByteOfEachPublicRegion);
        graphic.MemMgrPublicReg(1, 8, regionPartitionSizeInByteOfEachPrivateRegion);
        graphic.MemMgrUniqResReg(6, regionPartitionSizeInByteOfEachUniqRegion);
        graphic.MemMgrInit();

        // 一次申請多少空間，申請幾次
        int[] intTmpN = new int[1];
        long[] longTmpN = new long[1];

        // One-element arrays let the callee hand values back, as Java has no out parameters. 999
        // is set only once and the same pair is reused for all six calls, so if a call writes into
        // them, the next call starts from that value.
        intTmpN[0] = 999;
        longTmpN[0] = 999;
        // Indices 0 to 5 give the six planes R, G, B, Y, Cb, Cr distinct ids, in the same order as
        // the fields.
        pR = graphic.MemMgrAllocate(regionEntryNum, 0, intTmpN, longTmpN);
        pG = graphic.MemMgrAllocate(regionEntryNum, 1, intTmpN, longTmpN);
        pB = graphic.MemMgrAllocate(regionEntryNum, 2, intTmpN, longTmpN);
        pY = graphic.MemMgrAllocate(regionEntryNum, 3, intTmpN, longTmpN );
        pCb = graphic.MemMgrAllocate(regionEntryNum, 4, intTmpN, longTmpN);
        pCr = graphic.MemMgrAllocate(regionEntryNum, 5, intTmpN, longTmpN );

        // 確認機型
        getDevice();
        // Set only here, after the memory manager and the device code are ready.
        FirstInit = true;
        // View pixels per frame pixel, taken from the height only. A view 1512 px high gives 1512
        // / 3024 = 0.5. The double cast keeps the fraction, where integer division would give 0.
        // getHeight is 0 before layout, which would make ViewScale 0.
        ViewScale = (double)CameraView.getHeight()/HeightPixel;
        drawHorizon.setVisibility(View.VISIBLE);
        Hint.setVisibility(View.VISIBLE);
        drawLine.setGlobalVariable(globalVariable);
        // drawLine receives the full frame size, not the view size.
        drawLine.setSize(WidthPixel,HeightPixel);
        drawLine.setShowString(false);
        setEnableBtn(false);
        ReadData();

        // App Version
        String appVersion = "";
        // If the package lookup fails, the version label is left blank.
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

        } catch (Exception ignored) {

        }
        setting_version.setText(appVersion);

        // Integer.valueOf throws NumberFormatException unless GetData returns a plain integer
        // string for both keys. These settings must already be stored as numbers when this runs.
        SkipGuideType = Integer.valueOf(globalVariable.GetData("SkipGuideType"));
        TimeStampType = Integer.valueOf(globalVariable.GetData("TimeStampType"));
        SetConfig();

        // FirstUse 0 closes the camera layout and opens the guide. Any other value starts from the
        // first main selection.
        if (FirstUse == 0){
            GuideType = 1;
            SaveData();
            fixdata = false;
            isCamera = false;
            CloseCameraLayout();
            GuideVideoNum = 1001;
            GuideMode(false);
        }
        else{
            // Goes through onClick exactly as a tap would, so main-screen setup stays in one
            // place.
            main_select_1.performClick();
            if (globalVariable.OpenImageID != ""){
                MenuSub.setBackgroundResource(0);
                CheckOpenPhoto();
            }
        }
        // The overlay shown at the start of initView covers the screen until here. An exception
        // earlier in initData leaves it visible.
        loading_layout.setVisibility(View.GONE);
    }

    /**
     * Must run first, because the BLE block and initData both read globalVariable. The cast holds
     * only while the application class is GlobalVariable.
     */
    private void initGlobalVariable() {
        globalVariable = (GlobalVariable) getApplicationContext();
        globalVariable.InitialView(this,this);
        globalVariable.NowPage = "m3d";
    }

    /**
     * Maps Build.MODEL to a device code by exact, case-sensitive match, so variants such as
     * SM-N950F and SM-N950FD each need their own entry. Unlisted models get 0. Codes are not
     * contiguous (1, 3, 6 to 12 and 20 are unused). The same code goes to both setDevice and
     * setType_Cam.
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

    /**
     * Sets th1xc, th1yc, th2xc, th2yc to the same four constants on every call, overwriting any
     * earlier values.
     */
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
        th1xc = 32.67017944036947;
        th1yc = 25.51109798551713;
        th2xc = -0.3859121366885314;
        th2yc = 1.4800589147744199;
    }
}
