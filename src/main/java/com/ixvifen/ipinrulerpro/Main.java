/*
 * Start-up screen that gets storage, camera and coarse location permissions and the system
 * location switch, then sets up storage folders, seeds default threshold values, checks the motion
 * sensors and hands off to BLEConnect. onResume drives the flow: checkPermission asks for at most
 * one missing item per pass and returns, and a later resume runs the check again until nothing is
 * left to ask, at which point initView runs. initView schedules WaitLoading on the handler after a
 * delay, and onPause cancels it, so leaving the screen during that wait stops the hand-off. The
 * GlobalVariable application object carries paths, stored data and the database.
 */
package com.ixvifen.ipinrulerpro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Main extends Activity {

    private GlobalVariable globalVariable; // 全域變數
    private Intent intent = new Intent();// Intent

    SensorManager sensorManager;// 感測器管理物件
    List<Sensor> listsensor;     // ㄧ般的感測器
    private static final int REQUEST_CHECK_PERMISSION = 1;
    private static final int REQUEST_CODE_LOCATION_SETTINGS = 2;
    // Each permission and the location settings are asked for once; a refusal lets the start go on.
    private final Set<String> asked = new HashSet<>();
    /**
     * Built with the no-argument constructor while the activity is constructed, so it is tied to
     * the main thread's looper and its posted work runs on the UI thread.
     */
    private final Handler handler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.main);
        //初始字形大小設定
        FixScale.initial(this);
        //微調字大小
        FixScale.changeAllViewSize(findViewById(R.id.main));
    }

    //初始畫面的顯示
    void initView() {
        // 初始全域變數
        initGlobalVariable();
        try {
            // getExternalFilesDir may return null when external storage is unavailable; the
            // getPath call then throws, the catch swallows it, and FilesDir keeps its earlier
            // value.
            globalVariable.FilesDir = getExternalFilesDir(null).getPath();// 目錄路徑
        } catch (Exception e) {
            e.printStackTrace();
        }

        //如果找不到外部空間，就使用內部資料儲存空間
        if (globalVariable.FilesDir.equals("")) {
            try {
                globalVariable.FilesDir = getFilesDir().getPath();// 目錄路徑
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Copying here keeps the app-private folder as TempDir before the next line overwrites
        // FilesDir, so these two steps must stay in this order.
        globalVariable.TempDir = globalVariable.FilesDir;

        // 手機往裏存的
        globalVariable.FilesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/Camera/";
        File file = new File(globalVariable.FilesDir);
        if (!file.exists())
            file.mkdirs();
        globalVariable.ShowLog("BRAND:"+Build.BRAND);
        // WaitLoading runs 3000 ms after the latest call, on the main thread; onPause cancels it.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WaitLoading();
            }
        }, 3000);  // 3 秒後執行 WaitLoading
    }

    //等待點位被設置的方法
    void WaitLoading() {

        globalVariable.ShowLog("th1xc:["+globalVariable.GetData("th1xc")+"]");

        // Defaults are written only when all four threshold keys read "0"; if any one already
        // holds another value, none of the keys below, including Lx, Ly and Luy, is touched.
        if (globalVariable.GetData("th1xc").equals("0") && globalVariable.GetData("th1yc").equals("0") && globalVariable.GetData("th2xc").equals("0") && globalVariable.GetData("th2yc").equals("0")) {

            // 閥值尚未設定時寫入預設值
            globalVariable.ShowLog("set th l");
            globalVariable.UpdateData("th1xc", "32.67017944036947");
            globalVariable.UpdateData("th1yc", "25.51109798551713");
            globalVariable.UpdateData("th2xc", "-0.3859121366885314");
            globalVariable.UpdateData("th2yc", "1.4800589147744199");
            globalVariable.UpdateData("Lx", "2.9");
            globalVariable.UpdateData("Ly", "0.6");
            globalVariable.UpdateData("Luy", "0");
        }

        // On a missing sensor, checkHardwareDevice has already opened the error dialog, whose
        // buttons decide whether the hand-off still happens.
        if (checkHardwareDevice()) {
            intent.setClass(globalVariable.context, BLEConnect.class);
            startActivity(intent); // 切換成藍芽連線畫面
            finish();
        }
    }

    //初始化全域變數
    private void initGlobalVariable() {
        globalVariable = (GlobalVariable) getApplicationContext(); // 取得全域變數初始值
        // An empty NowPage marks the shared object as not yet set up, so the view binding and
        // database open happen once and later screens reuse them.
        if (globalVariable.NowPage.equals("")) {
            globalVariable.InitialView(this, this);
            globalVariable.database = new Database(this);
            globalVariable.sql = globalVariable.database.getReadableDatabase();
        }
    }

    @Override
    protected void onResume() { //繼續此Activity時被呼叫
        super.onResume();
        checkPermission();
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacksAndMessages(null);
    }

    //檢查硬體裝置
    private boolean checkHardwareDevice() {
        // Checks run in groups and return at the first missing sensor, so at most one warning
        // dialog appears; all four sensor types must be present to return true.
        if (!(SensorCheck(Sensor.TYPE_ACCELEROMETER) && SensorCheck(Sensor.TYPE_LINEAR_ACCELERATION))) {// 感測器檢查
            ShowError("", getString(R.string.Sensor_Warning));
            return false;
        }

        if (!(SensorCheck(Sensor.TYPE_GYROSCOPE))) {// 感測器檢查
            ShowError("", getString(R.string.Sensor_Warning));
            return false;
        }

        if (!(SensorCheck(Sensor.TYPE_MAGNETIC_FIELD))) {// 感測器檢查
            ShowError("", getString(R.string.Sensor_Warning));
            return false;
        }

        return true;
    }

    //顯示錯誤訊息
    public void ShowError(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        //關閉
        builder.setNeutralButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                System.exit(0);
            }

        });
        //繼續
        builder.setNegativeButton(getString(R.string.YES), new DialogInterface.OnClickListener() { // 確定
            public void onClick(DialogInterface dialog, int which) {
                intent.setClass(globalVariable.context, BLEConnect.class);
                startActivity(intent); // 切換成藍芽連線畫面
                finish();
            }
        });

        //詳細資料
        builder.setPositiveButton(getString(R.string.More_Info), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The shared intent field is replaced here with a view intent for the help link in
                // the browser.
                intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri content_url = Uri.parse(getString(R.string.Help_2D_URL));
                intent.setData(content_url);
                startActivity(intent);
            }
        });
        builder.show();
    }

    // 檢查是否有指定類型的感測器
    private boolean SensorCheck(int Sensor_Type) {
        // The service is looked up on every call, and the list is kept in a field that each later
        // check overwrites.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        listsensor = sensorManager.getSensorList(Sensor_Type);
        if (listsensor.size() > 0) // 有感測器
            return true;
        return false;
    }

    //檢查是否選擇定位模式
    public static final boolean isLocationEnable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // Either the network or the GPS provider being on counts as location enabled.
        if (networkEnabled || gpsEnabled)
            return true;
        return false;
    }

    //開啟定位設定畫面
    private void setLocationService() {
        Intent locationIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // The request code is not read anywhere here; when the user comes back from settings,
        // onResume runs checkPermission again.
        startActivityForResult(locationIntent,REQUEST_CODE_LOCATION_SETTINGS);
    }

    //檢查許可權
    void checkPermission() {
        if (requestIfMissing(Manifest.permission.READ_EXTERNAL_STORAGE)){ return; }
        if (requestIfMissing(Manifest.permission.WRITE_EXTERNAL_STORAGE)){ return; }
        if (requestIfMissing(Manifest.permission.CAMERA)){ return; }
        if (requestIfMissing(Manifest.permission.ACCESS_COARSE_LOCATION)){ return; }
        // The second time through, asked.add returns false, so initView runs even if the user left
        // location off.
        if(isLocationEnable(this) || !asked.add(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)){
            initView();
        }else{
            setLocationService();
        }
    }

    // 權限尚未取得時提出請求並回傳 true
    boolean requestIfMissing(String _permission) {
        boolean result = false;
        // Because of the short-circuit, an already granted permission is never added to asked;
        // only missing ones are recorded, and each is requested at most once.
        if (ContextCompat.checkSelfPermission(this, _permission) != PackageManager.PERMISSION_GRANTED && asked.add(_permission)) {
            ActivityCompat.requestPermissions(this, new String[]{_permission}, REQUEST_CHECK_PERMISSION);
            result = true;
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // No result handling happens here; the next step comes from checkPermission on the
        // following onResume.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


}
