package com.ixvifen.ipinrulerpro;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;

public class M3D extends  Activity implements View.OnTouchListener,View.OnClickListener,View.OnLongClickListener
{
    private GlobalVariable globalVariable;
    private int DirectionType = 2,
            Mode = 2,
            PhotoDataCount = 0,
            SetDevice = 0,
            SaveLaserX = 0, //儲存鐳射在操作截圖上的位置
            SaveLaserY = 0; //儲存鐳射在操作截圖上的位置

    private ImageView Home;

    private double SetDline = 0, //儲存鐳射距離被照物的距離

            th1x, //儲存水平時轉軸X軸的角度
            th1y, //儲存水平時轉軸Y軸的角度
            th2x, //儲存垂直時轉軸X軸的角度
            th2y, //儲存垂直時轉軸Y軸的角度
            Xd = 0, //儲存水平時傾斜補償的角度
            Yd = 0; //儲存垂直時傾斜補償的角度

    private boolean isCamera = true, //判斷切換回來時是否需要重開相機
            isFlash = false;

    private Uri PhotoUri = null;

    private TextView log_view;
    private Intent intent = new Intent();

    private long DoubleClickBackTime = 0;

    private TextureView CameraView;
    private ImageReader mImageReader;
    private Bitmap saveimage;
    private Handler handler;
    private SensorEventListener sensorListener;

    /**
     * Reads fields from sArr in a fixed order, each read advancing PhotoDataCount: check 10 bits,
     * 16 skipped bits, class id 10, distance 20 (/100), red point X 16, red point Y 16, four
     * angles of 20 (/1000), Yd 16 (/100), direction 5. That is 189 bits, so sArr needs at least
     * 189 entries. Activity state changes only when every range check passes and the check value
     * is 333. Otherwise only PhotoDataCount has moved and false is returned.
     */
    private boolean OpenCase2(int[] sArr, int width, int height) { //有SetDevice格式
        ShowLog("OpenCase2(有SetDevice格式)");
        int oCheck, oClassID, oRedPointX, oRedPointY, oTxRxSetSwitch;
        double oSetDline, oth1x, oth1y, oth2x, oth2y, oYd;
        PhotoDataCount = 0;
        oCheck = (int) (BinStr2Dec(sArr, 10));
        // These 16 bits are read only to move PhotoDataCount past them. Their value is discarded.
        BinStr2Dec(sArr, 16);
        oClassID = (int) (BinStr2Dec(sArr, 10));
        oSetDline = BinStr2Dec(sArr, 20) / 100.0;
        oRedPointX = (int) (BinStr2Dec(sArr, 16));
        oRedPointY = (int) (BinStr2Dec(sArr, 16));
        // A 20-bit field scaled by 1000 reaches ±524.287, so the ±100 check below is narrower than
        // the field.
        oth1x = BinStr2Dec(sArr, 20) / 1000.0;
        oth1y = BinStr2Dec(sArr, 20) / 1000.0;
        oth2x = BinStr2Dec(sArr, 20) / 1000.0;
        oth2y = BinStr2Dec(sArr, 20) / 1000.0;
        oYd = BinStr2Dec(sArr, 16) / 100.0;
        oTxRxSetSwitch = (int) (BinStr2Dec(sArr, 5));
        // Values 6 to 15 become 1 before validation. Values 3 to 5 and negatives are rejected
        // below.
        if (oTxRxSetSwitch > 5) {
            oTxRxSetSwitch = 1;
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
                        if (oTxRxSetSwitch < 0 || oTxRxSetSwitch > 2) {
                            ShowLog("Error DirectionType(" + oTxRxSetSwitch + ") < 0 || > 2");
                        } else {
                            if (oYd > 180 || oYd < -180) {
                                ShowLog("Error Yd(" + oYd + ") > 180 || < -180");
                            } else {
                                // The check value is tested after all range checks, so a strip
                                // that fails both logs only the range error.
                                if (oCheck == 333) {

                                    SetDevice = oClassID;
                                    SetDline = oSetDline;
                                    SaveLaserX = oRedPointX;
                                    SaveLaserY = oRedPointY;
                                    th1x = oth1x;
                                    th1y = oth1y;
                                    th2x = oth2x;
                                    th2y = oth2y;
                                    // Xd is always reset here, because the strip carries no
                                    // horizontal tilt.
                                    Xd = 0;
                                    Yd = oYd;
                                    DirectionType = oTxRxSetSwitch;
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
     * Inverse layout of BinStr2Dec: a sign bit (0 for positive) followed by the magnitude padded
     * to BitNum-1 bits. Example: Dec 5, BitNum 6 gives "000101", and Dec -5 gives "100101". Zero
     * gets sign bit 1. A magnitude needing more than BitNum-1 bits is not cut, so the string is
     * then longer than BitNum.
     */
    private String Dec2BinStr(int Dec, int BitNum) {
        int a = Math.abs(Dec);
        String str = "", pcnt = "";
        while (a > 0) {
            str = (String.valueOf(a % 2) + str);
            a = a / 2;
            if (a < 1) {
                break;
            }
        }

        if (str.length() <= BitNum) {
            for (int i = 0; i < (BitNum - 1) - str.length(); i++) {
                pcnt += "0";
            }
            str = pcnt + str;
        }

        str = (Dec > 0) ? ("0" + str) : ("1" + str);
        return str;
    }

    /**
     * Reads BitNum entries of oArr from PhotoDataCount on, treating each value above 400 as a 1
     * bit, and decodes them as sign and magnitude, most significant bit first. Example with BitNum
     * 5: bits 1 0 0 1 1 give magnitude 3 and sign 1, so -3. A field of n bits holds at most
     * ±(2^(n-1) - 1), so 20 bits give ±524287. PhotoDataCount advances by BitNum, so calls must
     * follow the field order. BitNum must be at least 1.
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

    private CameraManager mCameraManager;//摄像头管理器
    private Handler mCameraHandler;//用于处理摄像头操作的Handler
    private String mCameraId;//摄像头Id
    private Size mPreviewSize;//预览大小
    private Size mCaptureSize;//保存图片的大小
    private CameraCaptureSession mCameraCaptureSession;
    private CameraDevice mCameraDevice;
    private CaptureRequest.Builder mCaptureRequestBuilder;
    private CaptureRequest mCaptureRequest;
    private Range<Integer> CompenstationRange;
    private Rational CompenstationStep;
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
                // Still size is the widest 4:3 JPEG size no larger than 4032x3024.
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

    private void setImageReader()
    {
        // maxImages is 1, so each image must be closed before the next still can be delivered.
        // acquireLatestImage plus close in finally keep that.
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
                    // The result lands in saveimage on the camera thread. WaitCameraTimer treats a
                    // non-null saveimage as the capture being done.
                    saveimage = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight());
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    image.close();
                }

            }
        }, mCameraHandler);
    }

    private CameraDevice.StateCallback mStateCallback;
    private void openCamera() {
        if (mCameraId == null) {
            return;
        }
        mCameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            // Without camera permission this returns before anything is read, and the camera stays
            // closed.
            if (ActivityCompat.checkSelfPermission(M3D.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            CameraCharacteristics mCameraCharacteristics = mCameraManager.getCameraCharacteristics(mCameraId);
            CompenstationRange = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
            CompenstationStep = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
            // mStateCallback must be assigned before this call. Its callbacks run on
            // mCameraHandler.
            mCameraManager.openCamera(mCameraId, mStateCallback, mCameraHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void restartCamera (){
        try {
            // Resumes the preview with the last built request, which captureStillPicture stops.
            // Any failure, including having no session yet, is only logged.
            mCameraCaptureSession.setRepeatingRequest(mCaptureRequest, null, mCameraHandler);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startPreview() {
        globalVariable.ShowLog("CameraView:"+CameraView.getWidth()+","+CameraView.getHeight());
        SurfaceTexture surfaceTexture = CameraView.getSurfaceTexture();
        // The buffer size has to be set before the Surface is made from the texture. This needs
        // the TextureView's SurfaceTexture to be available and mCameraDevice to be open.
        surfaceTexture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        Surface previewSurface = new Surface(surfaceTexture);
        try {
            mCaptureRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mCaptureRequestBuilder.addTarget(previewSurface);
            // The ImageReader surface is configured here too, because a still request can only
            // target surfaces that belong to the session. The preview request itself targets only
            // the preview surface.
            mCameraDevice.createCaptureSession(Arrays.asList(previewSurface, mImageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    try {
                        // mCaptureRequest is kept so OpenFlash and restartCamera reuse this
                        // preview request.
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
        try {
            if (null == mCameraDevice) {
                return;
            }
            isCamera = false;
            getDevice();
            ShowScanAnime("shut1");
            Message message = new Message();
            message.what = 9;
            handler.sendMessage(message);
            shootSound();
            final CaptureRequest.Builder captureBuilder =
                    mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(mImageReader.getSurface());
            // Cleared before "D" is sent so the previous shot's distance does not carry over.
            SetDline = 0;
            globalVariable.BLE.sendData("D");
            if (isFlash) {
                // Torch mode keeps the light on for the still rather than firing a single flash.
                captureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            } else {
                captureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            }

            mCameraCaptureSession.capture(captureBuilder.build(), null, null);
            // Stopping the repeating request after queuing the still freezes the preview until
            // restartCamera.
            mCameraCaptureSession.stopRepeating();

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }
    private void OpenFlash() {
        try {
            if (null == mCameraDevice) {
                return;
            }
            if (isFlash) {
                // The flash setting goes into the shared preview builder, so restartCamera also
                // carries it.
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
     * Timer tasks run on the Timer's thread, so each one only posts a message code and leaves the
     * work to handler.
     */
    private class CloseLaserTimer extends TimerTask {
        @Override
        public void run() {
            Message message = new Message();
            message.what = 6;
            handler.sendMessage(message);
        }
    }
    private class CloseMode2Timer extends TimerTask {
        @Override
        public void run() {
            Message message = new Message();
            message.what = 1;
            handler.sendMessage(message);
        }
    }
    private class WaitCameraTimer extends TimerTask {
        @Override
        public void run() {
            // 7 means no image has arrived yet, and 8 means saveimage is set.
            if (saveimage==null)
            {
                Message message = new Message();
                message.what = 7;
                handler.sendMessage(message);
            }else
            {
                Message message = new Message();
                message.what = 8;
                handler.sendMessage(message);
            }
        }
    }
    private class WaitBLETimer extends TimerTask {
        @Override
        public void run() {
            Message message = new Message();
            message.what = 10;
            handler.sendMessage(message);
        }
    }

    public void shootSound()
    {
        // Stopping first makes a repeated shot restart the sound from the beginning.
        ringtone.stop();
        ringtone.play();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The scan restarts for request 100 whatever the result code is.
        if(requestCode == 100){
            globalVariable.BLE.scanLeDevice(true);
        }else if(requestCode == 200){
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            // A second Back within 1000 ms acts as Home, while the first only shows a toast. The
            // timestamp updates on every press, so a third quick press also counts. Returning true
            // keeps Back from closing the activity.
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

    private void ShareTo()
    {
        File AttachFIle = new File(globalVariable.TempDir + "/pic.jpg");
        if (AttachFIle.exists()) {
            Uri ShareUri;
            Intent intent = new Intent();
            intent.setAction(intent.ACTION_SEND);
            intent.putExtra(intent.EXTRA_TEXT,getString(R.string.ShareMail_msg));
            // The authority must match the FileProvider declared for the app, or getUriForFile
            // throws.
            ShareUri = FileProvider.getUriForFile(M3D.this, "com.ixvifen.ipinrulerpro", AttachFIle);
            intent.putExtra(Intent.EXTRA_STREAM, ShareUri);
            intent.setType("image/*");
            startActivity(Intent.createChooser(intent, null));
        }
    }

    private void ErrorReport ()
    {
        SavePhoto(2004);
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

            // An old log.zip is removed first because zip4j adds entries to an existing archive.
            zippedFile = new File(globalVariable.TempDir + "/log.zip");
            if (zippedFile.exists()) {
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
            // If zipping throws, the zip is left out but the images are still attached.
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
            // Only packages whose name contains "android.gm" or "mail" are offered. The first
            // becomes the chooser's main intent and the rest are listed as initial intents.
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
        Intent chooser = Intent.createChooser(intents.remove(0), null);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new LabeledIntent[intents.size()]));
        startActivity(chooser);
    }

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

        // Rows with chk '1' are read in pages of 500 by ascending id. Each row is prepended within
        // its page and each page before the text already built, so fixlog.txt lists the newest id
        // first. Example: ids 1, 2, 3 are written as 3, 2, 1.
        String LogStr = "";
        globalVariable.rawQuery("select * from fixlogs order by id asc");
        int cnt = GlobalVariable.cursor.getCount();
        // The page count comes from all rows, not only chk '1', so trailing pages may be empty and
        // are skipped. Each rawQuery replaces the static cursor, so cnt has to be taken before the
        // loop.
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

    private SensorManager sensorManager;
    private Ringtone ringtone;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sensorManager!=null)
        {sensorManager.unregisterListener(sensorListener);}

        // Session, then device, then the reader that the device writes into.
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
