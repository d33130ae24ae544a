/*
 * Imports a shared project archive into the app's SQLite tables when the activity is opened with a
 * file, and otherwise forwards to BLEConnect. Each onResume runs checkPermission, which asks for
 * one missing permission per pass. Once nothing is left to ask, it opens the location settings or
 * calls initView. initView sets up GlobalVariable and the folders, then schedules WaitLoading,
 * which seeds calibration defaults, checks the sensors and copies the incoming stream to temp.zip.
 * ImportProject then extracts that archive and inserts its project, list and item rows inside one
 * transaction. State shared between these steps lives on the GlobalVariable application object:
 * TempDir, FilesDir, NowPage and the static database handle and cursor.
 */
package com.ixvifen.ipinrulerpro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.json.JSONObject;

public class FileImport extends Activity {
    /**
     * Reused for every startActivity call in this activity; the More Info button swaps in a fresh
     * Intent.
     */
    private Intent intent = new Intent();
    /**
     * Overwritten by each SensorCheck call, so after checkHardwareDevice it holds only the list
     * for the last type checked.
     */
    List<Sensor> listsensor;
    SensorManager sensorManager;
    /**
     * Request code for the location settings screen that setLocationService starts.
     */
    private static final int REQUEST_CODE_LOCATION_SETTINGS = 2;
    private static final int REQUEST_CHECK_PERMISSION = 1;
    /**
     * Set only in initGlobalVariable, so the methods that read it must run after initView has
     * started.
     */
    private GlobalVariable globalVariable;
    // Each permission and the location settings are asked for once; a refusal lets the start go on.
    private final Set<String> asked = new HashSet<>();
    /**
     * Created on the UI thread, so the delayed WaitLoading also runs there; onPause clears it.
     */
    private final Handler handle = new Handler();

    /**
     * Only builds and scales the layout; the real start is driven by onResume, because permission
     * dialogs pause and resume the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.main);
        // FixScale.initial is called before the view tree under R.id.main is resized.
        FixScale.initial(this);
        FixScale.changeAllViewSize(findViewById(R.id.main));
    }

    /**
     * Reached only from checkPermission, after every permission has been granted or asked for
     * once.
     */
    void initView() {
        initGlobalVariable();

        // getExternalFilesDir can return null when external storage is unavailable; the exception
        // is caught, and the empty check below then falls back to internal storage.
        try {
            globalVariable.FilesDir = getExternalFilesDir(null).getPath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(globalVariable.FilesDir.equals(""))
        {
            try {
                globalVariable.FilesDir = getFilesDir().getPath();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // TempDir keeps the app-private folder before FilesDir is repointed to the public
        // DCIM/Camera folder, so archives are extracted privately; swapping these two lines would
        // extract into the camera folder.
        globalVariable.TempDir = globalVariable.FilesDir;
        globalVariable.FilesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString()+"/Camera/";
        File WriteFolder = new File(globalVariable.FilesDir);
        // mkdirs also creates any missing parent folders.
        if(!WriteFolder.exists()) {
            WriteFolder.mkdirs();
        }


        globalVariable.ShowLog("BRAND:" + Build.BRAND);

        // WaitLoading starts 3000 ms after the latest call, not at once; onPause cancels it.
        handle.removeCallbacksAndMessages(null);
        handle.postDelayed(new Runnable() {
            @Override
            public void run() {
                WaitLoading();
            }
        }, 3000);
    }

    /**
     * Runs on the handler after the delay set in initView; it ends by finishing the activity
     * unless the sensor dialog is shown.
     */
    void WaitLoading() {
        globalVariable.ShowLog("th1xc:["+globalVariable.GetData("th1xc")+"]");
        // Defaults are written only when all four stored th values are "0", so values already
        // stored are left alone.
        if(globalVariable.GetData("th1xc").equals("0") && globalVariable.GetData("th1yc").equals("0") && globalVariable.GetData("th2xc").equals("0") && globalVariable.GetData("th2yc").equals("0"))
        {
            globalVariable.ShowLog("set th l");
            globalVariable.UpdateData("th1xc", "32.67017944036947");
            globalVariable.UpdateData("th1yc", "25.51109798551713");
            globalVariable.UpdateData("th2xc", "-0.3859121366885314");
            globalVariable.UpdateData("th2yc", "1.4800589147744199");
            globalVariable.UpdateData("Lx", "2.9");
            globalVariable.UpdateData("Ly", "0.6");
            globalVariable.UpdateData("Luy", "0");
        }

        // When a sensor is missing, checkHardwareDevice shows a dialog and returns false, so
        // finish is skipped and the dialog's buttons decide what happens next.
        if(checkHardwareDevice()) {
            {
                boolean noFile = false;
                // The Uri the activity was opened with, for example an archive opened from another
                // app; it is null on a plain launch.
                Uri data = getIntent().getData();
                if(data != null) {
                    globalVariable.ShowLog("data:"+data);
                    // The old copy is removed first, so that if the source cannot be opened,
                    // ImportProject does not read an archive left from an earlier import.
                    File temp = new File(globalVariable.TempDir+"/temp.zip");
                    if(temp.exists())
                    {
                        temp.delete();
                    }
                    try {
                        InputStream InputStream;
                        switch (data.getScheme()) {
                            case ContentResolver.SCHEME_CONTENT:
                                InputStream = getContentResolver().openInputStream(data);
                                break;
                            case ContentResolver.SCHEME_FILE:
                                InputStream = new FileInputStream(new File(data.getPath()));
                                break;
                            default:
                                InputStream = null;
                                break;
                        }
                        FileOutputStream OutputStream = new FileOutputStream(temp);
                        int i = 0;
                        byte[] buffer = new byte[1024];
                        // read returns -1 at end of stream; for example, a 2500-byte archive is
                        // copied as 1024, 1024 and 452 bytes.
                        while ((i = InputStream.read(buffer)) > -1) {
                            OutputStream.write(buffer, 0, i);
                        }
                        InputStream.close();
                        OutputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Called even when the copy failed; ImportProject then reports the failure
                    // with a toast.
                    ImportProject(temp);


                    // An empty NowPage means initGlobalVariable has just set the app up here, so
                    // BLEConnect is started as the first screen; for allproject or homepage only
                    // the isUpdateProject flag is set, and any other page gets neither.
                    switch (globalVariable.NowPage) {
                        case "allproject":
                        case "homepage":
                            globalVariable.isUpdateProject = true;
                            break;
                        case "":
                            intent.setClass(globalVariable.context, BLEConnect.class);
                            startActivity(intent);
                            break;
                    }
                }
                else
                    noFile = true;

                // With no data there is nothing to import, so the app goes straight to BLEConnect.
                if(noFile) {
                    intent.setClass(globalVariable.context, BLEConnect.class);
                    startActivity(intent);
                }

            }
            // Finishing in both cases removes this screen from the back stack.
            finish();

        }
    }

    /**
     * Resolves a content Uri to a File. It first tries the DATA column path; when that is empty,
     * missing or zero-length, it copies the stream into TempDir/temp.zip using the DISPLAY_NAME
     * that was read.
     */
    private File getFileFromContentUri(Uri contentUri) {
        if (contentUri == null) return null;
        final String[] projection = new String[]{
                MediaStore.Images.Media.DATA,MediaStore.Images.Media.DISPLAY_NAME
        };
        File file = null;
        Cursor cursor = getContentResolver().query(contentUri, projection, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
            String filePath = cursor.getString(cursor.getColumnIndex(projection[0]));
            String displayName = cursor.getString(cursor.getColumnIndex(projection[1]));

            cursor.close();

            if (!TextUtils.isEmpty(filePath)) {
                file = new File(filePath);
            }

            if (!file.exists() || file.length() <= 0 || TextUtils.isEmpty(filePath)) {
                filePath = getPathFromInputStreamUri(this, contentUri,displayName);
            }

            if (!TextUtils.isEmpty(filePath)) {
                file = new File(filePath);
            }
        }

        return file;
    }

    /**
     * Returns the path of the copy, or null when the Uri has no authority or opening and copying
     * throws; the stream is closed in every case.
     */
    public String getPathFromInputStreamUri(Context context, Uri uri, String displayName) {
        InputStream inputStream = null;
        String filePath = null;

        if (uri.getAuthority() != null) {
            try {
                inputStream = context.getContentResolver().openInputStream(uri);
                File file = createTemporalFileFrom(inputStream,displayName);
                filePath = file.getPath();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return filePath;
    }

    /**
     * Copies the stream in 8 KB chunks over the same TempDir/temp.zip that WaitLoading writes, and
     * returns null when given a null stream.
     */
    private File createTemporalFileFrom(InputStream inputStream,String displayName) throws IOException {
        File targetFile = null;
        if (inputStream != null) {
            int read;
            byte[] buffers = new byte[8 * 1024];
            targetFile = new File(globalVariable.TempDir + "/temp.zip");
            if(targetFile.exists())
            {
                targetFile.delete();
            }
            OutputStream outputStream = new FileOutputStream(targetFile);
            while ((read = inputStream.read(buffers)) != -1) {
                outputStream.write(buffers, 0, read);
            }
            outputStream.flush();

            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return targetFile;
    }

    /**
     * Extracts the archive into TempDir, checks every entry path first, and reads the project,
     * list and item JSON files. It gives the project a new number and inserts all rows under it,
     * then removes the extracted files. Any exception rolls back the rows and shows a toast.
     */
    private void ImportProject(File file)
    {
        if(file.exists())
        {
            globalVariable.ShowLog("exists");
        }
        else
        {
            globalVariable.ShowLog("not exists");
        }
        // One transaction: a failure part way keeps none of the rows.
        GlobalVariable.sql.beginTransaction();
        try {
            globalVariable.ShowLog("file:"+file);
            ZipFile zipFile = new ZipFile(file);
            // The archive is opened with a fixed password, which zip4j needs set before extractAll
            // for encrypted entries.
            zipFile.setPassword("iPinRuler168");
            File extractDir = new File(globalVariable.TempDir);
            // Every entry is checked before anything is extracted, so one entry such as "../x"
            // that resolves outside TempDir aborts the import with no files written.
            for (Object header : zipFile.getFileHeaders()) {
                String entryName = ((FileHeader) header).getFileName();
                if (!isInsideFolder(extractDir, entryName)) {
                    throw new IOException("Zip entry outside target folder: " + entryName);
                }
            }
            zipFile.extractAll(globalVariable.TempDir);

            // ReadJSON returns an empty string when the file is missing, and parsing that throws,
            // sending the import to the catch block.
            JSONObject jsonObject = new JSONObject(ReadJSON("project"));
            globalVariable.rawQuery("select * from dataproject");
            // The new number is one above the largest existing project: with rows 1, 2 and 5 it
            // steps 1 to 2, to 3, then to 6; an empty table keeps "1". A non-numeric project value
            // throws and aborts the import.
            String NewProject = "1";
            while (GlobalVariable.cursor.moveToNext())
            {
                if(Integer.parseInt(globalVariable.GetDBData("project")) >= Integer.parseInt(NewProject))
                    NewProject = String.valueOf(Integer.parseInt(globalVariable.GetDBData("project")) + 1);
            }
            String time = globalVariable.GetTime("yyyy/MM/dd HH:mm:ss");
            // The project file holds a single object under key "1".
            JSONObject jsonObjectProject = jsonObject.getJSONObject("1");
            // Single quotes are doubled so values stay inside the SQL literals, for example it's
            // becomes it''s. createdate comes from the archive, while lastdate is set to the
            // import time.
            String sql = "insert into dataproject(project,number,name,contact,phone,address,memo,foldercolor,createdate,lastdate) values("
                    + "'" + NewProject + "'"
                    + ",'" + jsonObjectProject.getString("number").replace("'","''") + "'"
                    + ",'" + jsonObjectProject.getString("name").replace("'","''") + "'"
                    + ",'" + jsonObjectProject.getString("contact").replace("'","''") + "'"
                    + ",'" + jsonObjectProject.getString("phone").replace("'","''") + "'"
                    + ",'" + jsonObjectProject.getString("address").replace("'","''") + "'"
                    + ",'" + jsonObjectProject.getString("memo").replace("'","''") + "'"
                    + ",'" + jsonObjectProject.getString("foldercolor").replace("'","''") + "'"
                    + ",'" + jsonObjectProject.getString("createdate").replace("'","''") + "'"
                    + ",'" + time +"'"
                    + ")";
            globalVariable.execSQL(sql);


            // Each table is written as soon as its file is parsed. A failure on list or item stops
            // the import, and the rows already inserted are rolled back.
            jsonObject = new JSONObject(ReadJSON("list"));
            for(int i = 0; i < jsonObject.length(); i++)
            {
                // Keys must run "1" to n without gaps; with three entries keyed 1, 2 and 4,
                // getJSONObject("3") throws and everything is rolled back.
                JSONObject jsonObjectList = jsonObject.getJSONObject(String.valueOf(i+1));
                String sqllist = "insert into datalist(project,type,number,photo,time,memo,text,calculate,distance,source) values("
                        + "'" + NewProject + "'"
                        + ",'" + jsonObjectList.getString("type").replace("'","''") + "'"
                        + ",'" + jsonObjectList.getString("number").replace("'","''") + "'"
                        + ",'" + jsonObjectList.getString("photo").replace("'","''") + "'"
                        + ",'" + jsonObjectList.getString("time").replace("'","''") + "'"
                        + ",'" + jsonObjectList.getString("memo").replace("'","''") + "'"
                        + ",'" + jsonObjectList.getString("text").replace("'","''") + "'"
                        + ",'" + jsonObjectList.getString("calculate").replace("'","''") + "'"
                        + ",'" + jsonObjectList.getString("distance").replace("'","''") + "'"
                        + ",'" + jsonObjectList.getString("source").replace("'","''") + "'"
                        + ")";
                globalVariable.execSQL(sqllist);
            }


            jsonObject = new JSONObject(ReadJSON("item"));
            for(int i = 0; i < jsonObject.length(); i++)
            {
                JSONObject jsonObjectList = jsonObject.getJSONObject(String.valueOf(i+1));
                // Every item row is tied to NewProject, the same as the list rows above.
                String sqllist = "insert into dataitem(project,photo,type,point1x,point1y,point2x,point2y,point3x,point3y,point4x,point4y,ratio,angle,color,pow,unitname,text) values("
                        + "'" + NewProject + "'"
                        + ",'" + jsonObjectList.getString("photo").replace("'","''") + "'"
                        + ",'" + jsonObjectList.getString("type").replace("'","''") + "'"
                        + ",'" + jsonObjectList.getString("point1x").replace("'","''") + "'"
                        + ",'" + jsonObjectList.getString("point1y").replace("'","''") + "'"
                        + ",'" + jsonObjectList.getString("point2x").replace("'","''") + "'"
                        + ",'" + jsonObjectList.getString("point2y").replace("'","''") + "'"
                        + ",'" + jsonObjectList.getString("point3x").replace("'","''") + "'"
                        + ",'" + jsonObjectList.getString("point3y").replace("'","''") + "'"
                        + ",'" + jsonObjectList.getString("point4x").replace("'","''") + "'"
                        + ",'" + jsonObjectList.getString("point4y").replace("'","''") + "'"
                        + ",'" + jsonObjectList.getString("ratio").replace("'","''") + "'"
                        + ",'" + jsonObjectList.getString("angle").replace("'","''") + "'"
                        + ",'" + jsonObjectList.getString("color").replace("'","''") + "'"
                        + ",'" + jsonObjectList.getString("pow").replace("'","''") + "'"
                        + ",'" + jsonObjectList.getString("unitname").replace("'","''") + "'"
                        + ",'" + jsonObjectList.getString("text").replace("'","''") + "'"
                        + ")";
                globalVariable.execSQL(sqllist);
            }
            // Called only after all rows are inserted and still inside the transaction, so an
            // exception here also rolls the rows back.
            globalVariable.MoveProjectFolder(NewProject);
            // The extracted files and the archive are deleted only on success; after a failure
            // they stay in TempDir until the next import overwrites them.
            File delfile = new File(globalVariable.TempDir + "/" + "project");
            delfile.delete();
            delfile = new File(globalVariable.TempDir + "/" + "list");
            delfile.delete();
            delfile = new File(globalVariable.TempDir + "/" + "item");
            delfile.delete();
            delfile = new File(globalVariable.TempDir + "/" + "temp.zip");
            delfile.delete();
            // Marks the transaction so that the endTransaction in finally commits it instead of
            // rolling it back.
            GlobalVariable.sql.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.Import_Project_Failed), Toast.LENGTH_LONG).show();
        } finally {
            // Runs on success and on failure alike, so the transaction begun above is always
            // closed.
            GlobalVariable.sql.endTransaction();
        }
    }

    /**
     * Canonical paths resolve "..", ".", and symbolic links. With base /t, "a/../b" becomes /t/b
     * and passes, while "../b" becomes /b and fails. The appended separator keeps /t2 from
     * counting as inside /t.
     */
    private boolean isInsideFolder(File base, String name) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = new File(base, name).getCanonicalPath();
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }

    /**
     * Joins the lines of TempDir/filename with no separator between them, and returns an empty
     * string when the file cannot be read.
     */
    private String ReadJSON(String filename)
    {

        String result = "";
        FileReader fileReader;
        try {
            fileReader = new FileReader(globalVariable.TempDir+"/"+filename);
            BufferedReader bufferedReader = new BufferedReader(fileReader);

            // ready() is checked before each readLine, so reading stops once no buffered or
            // pending input remains.
            while (bufferedReader.ready())
                result = result + bufferedReader.readLine();

            fileReader.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        globalVariable.ShowLog(result);
        return result;
    }

    /**
     * GlobalVariable is the Application object. An empty NowPage means no screen has set it up
     * yet, so the view context and database are created here; otherwise the existing state is
     * reused.
     */
    private void initGlobalVariable() {
        globalVariable = (GlobalVariable) getApplicationContext();
        if (globalVariable.NowPage.equals("")) {
            globalVariable.InitialView(this, this);

            globalVariable.database = new Database(this);
            // The handle is stored statically on GlobalVariable, and ImportProject uses it for its
            // transaction.
            GlobalVariable.sql = globalVariable.database.getReadableDatabase();



        }
    }

    /**
     * Because a permission dialog or the settings screen pauses the activity, each return reruns
     * checkPermission, which moves on to the next check.
     */
    @Override
    protected void onResume() {
        super.onResume();
        checkPermission();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels a pending WaitLoading, so leaving within the delay stops the import; the next
        // onResume schedules it again through initView.
        handle.removeCallbacksAndMessages(null);
    }

    /**
     * Each check is guarded by ret, so at most one warning dialog is shown, for the first group of
     * sensors that is missing.
     */
    private boolean checkHardwareDevice() {
        boolean ret = true;

        // 需要 accelerometer、linear acceleration、gyroscope 與 magnetic field
        if (ret && (!SensorCheck(Sensor.TYPE_ACCELEROMETER) || !SensorCheck(Sensor.TYPE_LINEAR_ACCELERATION))) {
            ShowError("", getString(R.string.Sensor_Warning));
            ret = false;
        }

        if (ret && !SensorCheck(Sensor.TYPE_GYROSCOPE)) {
            ShowError("", getString(R.string.Sensor_Warning));
            ret = false;
        }

        if (ret && !SensorCheck(Sensor.TYPE_MAGNETIC_FIELD)) {
            ShowError("", getString(R.string.Sensor_Warning));
            ret = false;
        }

        return ret;
    }

    /**
     * NO ends the whole process, YES goes on to BLEConnect and finishes this screen, and More Info
     * opens the help page while this activity stays open.
     */
    public void ShowError(String title, String text) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(text);
        dialogBuilder.setNeutralButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                System.exit(0);
            }
        });
        dialogBuilder.setNegativeButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                intent.setClass(globalVariable.context, BLEConnect.class);
                startActivity(intent);
                finish();
            }
        });
        dialogBuilder.setPositiveButton(getString(R.string.More_Info), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(getString(R.string.Help_2D_URL));
                intent.setData(uri);
                startActivity(intent);
            }
        });

        dialogBuilder.show();
    }

    /**
     * Returns true when the device reports at least one sensor of the given type.
     */
    private boolean SensorCheck(int type) {
        sensorManager = (SensorManager) getSystemService(Activity.SENSOR_SERVICE);
        listsensor = sensorManager.getSensorList(type);
        if (listsensor.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Counts location as on when either the network or the GPS provider is enabled.
     */
    public static final boolean isLocationEnable(Context context)
    {
        LocationManager locationManager = ((LocationManager)context.getSystemService(Context.LOCATION_SERVICE));
        boolean networkLocation = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean gpsLocation = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return  networkLocation || gpsLocation;

    }

    /**
     * No result handling is needed; returning from settings triggers onResume, which checks
     * location again.
     */
    private void setLocationService()
    {
        Intent locationIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
        startActivityForResult( locationIntent, REQUEST_CODE_LOCATION_SETTINGS );
    }


    void checkPermission(){

        // requestIfMissing returns true when a permission is missing and not asked for yet, and
        // requests it on the spot. So this branch runs once all four are granted or asked for, and
        // the && chain stops at the first one to ask: one request per pass.
        if( !requestIfMissing(Manifest.permission.READ_EXTERNAL_STORAGE)
                && !requestIfMissing(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && !requestIfMissing(Manifest.permission.CAMERA)
                && !requestIfMissing(Manifest.permission.ACCESS_COARSE_LOCATION)){

            // asked.add returns false on the second pass, so after the settings screen has been
            // shown once, initView runs even if location is still off.
            if( isLocationEnable(FileImport.this)==true || !asked.add(Settings.ACTION_LOCATION_SOURCE_SETTINGS) ){
                // 定位開啟的情況

                initView();
            }else {
                // 定位未開啟的情況，開啟定位設定
                setLocationService();

            }

        }
    }
    /**
     * Returns true when the permission is NOT granted and not asked for yet, after firing the
     * request. The result is not handled here; the next onResume goes on to the next check.
     */
    boolean requestIfMissing(String permission){
        if(ContextCompat.checkSelfPermission(this,permission)!= PackageManager.PERMISSION_GRANTED && asked.add(permission)){
            ActivityCompat.requestPermissions(this,new String[]{permission},REQUEST_CHECK_PERMISSION);
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[],int[] grantResults){
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }
}
