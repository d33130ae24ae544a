/*
 * Shows a live preview from a camera that is not front-facing, takes a still photo, lets the user
 * review it, and saves it on confirmation. When the TextureView's surface becomes available,
 * setupCamera picks the camera, the sizes and the ImageReader, and openCamera then leads through
 * mStateCallback to startPreview, which opens one session holding both the screen surface and the
 * reader surface. A capture stops the preview and sends a single request to the reader. The
 * reader's callback builds the full and small bitmaps on the camera thread and posts PREVIEW_PHOTO
 * to the main-thread handler. PreviewNext posts SAVE_PHOTO to write the files, and PreviewBack
 * resumes the preview. Throughout, the sensor listener tracks device tilt in RotateAngle and
 * RotateType, which the isSaveing flag freezes.
 */
package com.ixvifen.ipinrulerpro;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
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
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class M2D_Camera extends Activity implements View.OnClickListener {

	private GlobalVariable globalVariable;
	private Context context;
	private SensorManager sensorManager;
	private Sensor aSensor;
	private Sensor mSensor;

	private CameraManager mCameraManager;
	private TextureView Camera2DView;

	private String mCameraId;
	private Size mCaptureSize;
	private Size mPreviewSize;
    private Handler mCameraHandler;
	private ImageReader mImageReader;
	private CameraDevice mCameraDevice;
    private CaptureRequest.Builder mCaptureRequestBuilder;
    private CaptureRequest mCaptureRequest;
    private CameraCaptureSession mCameraCaptureSession;
    private Bitmap saveimage;
    private Bitmap smallimage;
	private ImageView BtnReturn,BtnCamera, BtnFlash, BtnPhoto, PreviewBack, PreviewNext, Shut, PreviewPhoto;
	private Ringtone ringtone;
	/**
	 * Set when a capture starts or a save is requested, and cleared by the handler once the review
	 * is shown or the files are written; while it is set, taps and orientation updates are both
	 * ignored.
	 */
	private boolean isSaveing = false;	//Saveimage和滑動時會不能動
	private boolean isFlash = false;		//預設閃光燈關閉
	/**
	 * Holds ROTATE_PORTRAIT or ROTATE_LANDSCAPE, chosen by the sensor listener from RotateAngle.
	 */
	private int RotateType = 5;				//圖片旋轉類型
	/**
	 * Is one of -90, 0 or 90; it rotates the buttons on screen and, as 90 - RotateAngle, the
	 * captured bitmap.
	 */
	private int RotateAngle = 0;			//旋轉滑行值
	/**
	 * Copied from RotateType at capture time so that the saved list entry records the orientation
	 * the photo was taken in.
	 */
	private int NowRotateType = 5;		//紀錄拍照的旋轉值
	final int ROTATE_PORTRAIT = 5;		//圖檔直向
	final int ROTATE_LANDSCAPE = 6;	//圖檔橫向
	final int PREVIEW_PHOTO = 2001;	//拍照後預覽
	final int SAVE_PHOTO = 2002;			//照片儲存

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Crashlytics());
		setContentView(R.layout.m2d_camera);
		FixScale.initial(this);	//分辨率初始化
		FixScale.changeAllViewSize(findViewById(R.id.m2d_camera));	//更改scale
		// Camera setup is not started here; it waits until the TextureView reports its surface
		// through textureListener.
		initView();
	}

	void initView(){
		this.context = this;
		globalVariable = (GlobalVariable)this.getApplicationContext();
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		aSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);  // 加速度感測器
		mSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD); // 磁場感測器
		// Both sensors feed the same listener, which needs the latest reading from each to work
		// out orientation.
		sensorManager.registerListener(sensorListener, aSensor,SensorManager.SENSOR_DELAY_UI);
		sensorManager.registerListener(sensorListener, mSensor,SensorManager.SENSOR_DELAY_UI);

		BtnReturn = (ImageView)findViewById(R.id.BtnReturn);
		Shut = (ImageView)findViewById(R.id.Shut);
		BtnCamera = (ImageView)findViewById(R.id.BtnCamera);
		BtnFlash = (ImageView)findViewById(R.id.BtnFlash);
		BtnPhoto = (ImageView)findViewById(R.id.BtnPhoto);
		PreviewBack = (ImageView)findViewById(R.id.PreviewBack);
		PreviewNext = (ImageView)findViewById(R.id.PreviewNext);
		PreviewPhoto = (ImageView)findViewById(R.id.PreviewPhoto);

		BtnReturn.setOnClickListener(this);
		BtnCamera.setOnClickListener(this);
		BtnFlash.setOnClickListener(this);
		BtnPhoto.setOnClickListener(this);
		PreviewBack.setOnClickListener(this);
		PreviewNext.setOnClickListener(this);

		Camera2DView = (TextureView)findViewById(R.id.Camera2DView);
		Camera2DView.setSurfaceTextureListener(textureListener);

		ringtone = RingtoneManager.getRingtone(this, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
	}

	private void setupCamera(int width, int height){
		// A new HandlerThread is started on each call; camera state callbacks, session callbacks
		// and ImageReader callbacks all run on its looper through mCameraHandler.
		HandlerThread mHandlerThread = new HandlerThread("Camera2");
		mHandlerThread.start();
		this.mCameraHandler = new Handler(mHandlerThread.getLooper());
		CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
		try{
			for(String CameraId : cameraManager.getCameraIdList()){
				CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(CameraId);
				// Any camera whose lens is not front-facing is accepted, and the first one reached
				// in the id list wins because of the return below.
				if (characteristics.get(CameraCharacteristics.LENS_FACING) ==  CameraCharacteristics.LENS_FACING_FRONT){
                    continue;
                }
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // Height and width are passed swapped, so the view height bounds the preview
                // width; the capture size is bounded by 4032x3024.
                this.mPreviewSize = getCaptureSize(map.getOutputSizes(SurfaceTexture.class), height, width);
				this.mCaptureSize = getCaptureSize(map.getOutputSizes(ImageFormat.JPEG),4032,3024);
				globalVariable.ShowLog("mPreviewSize:" + mPreviewSize.getWidth() + "," + mPreviewSize.getHeight());
				globalVariable.ShowLog("mCaptureSize:" + mCaptureSize.getWidth() + "," + mCaptureSize.getHeight());
				this.setImageReader();
				// mCameraId is assigned only after a camera matches; if none does, it stays null
				// when openCamera runs.
				this.mCameraId = CameraId;
				return;
			}
		}catch (CameraAccessException e){
			e.printStackTrace();
		}
	}

	private void setImageReader(){
		// The reader holds at most one image, so each image must be closed before the next capture
		// can be delivered, which the finally block below ensures.
		this.mImageReader = ImageReader.newInstance(mCaptureSize.getWidth(), mCaptureSize.getHeight(), ImageFormat.JPEG, 1);
		this.mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
			@Override
			public void onImageAvailable(ImageReader reader) {
				Image image = reader.acquireLatestImage();
				try{
					ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    // For a JPEG image the single plane holds the compressed bytes, which
                    // BitmapFactory decodes.
                    byte[] bytes = new byte[buffer.capacity()];
					buffer.get(bytes);
					Bitmap tmpbitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, null);

					Matrix bigmatrix = new Matrix();
					// Portrait (RotateAngle 0) rotates by 90 degrees, RotateAngle 90 rotates by 0,
					// and -90 rotates by 180.
					bigmatrix.postRotate(90 - RotateAngle);
					saveimage = Bitmap.createBitmap(tmpbitmap, 0, 0, tmpbitmap.getWidth(), tmpbitmap.getHeight(), bigmatrix, true);

					Matrix matrix = new Matrix();
					float SmallSize = 400;
					float LongSize;
					if(saveimage.getWidth() > saveimage.getHeight()){
						LongSize = saveimage.getWidth();
					}else{
						LongSize = saveimage.getHeight();
					}
					// Scales so that the long side becomes 400 pixels: a 4032x3024 capture rotates
					// to 3024x4032, giving a scale of 400/4032 and a thumbnail of about 300x400.
					// The long side is unchanged by rotation, so applying the scale to tmpbitmap
					// gives the same result.
					float scale = SmallSize / LongSize;
					matrix.postScale(scale, scale);
					matrix.postRotate(90 - RotateAngle);
					smallimage = Bitmap.createBitmap(tmpbitmap, 0, 0, tmpbitmap.getWidth(), tmpbitmap.getHeight(), matrix, true);

				}catch (Exception e){
					e.printStackTrace();
				}finally {
					image.close();
				}
				// The message is posted even when decoding threw, so the UI still leaves the
				// shutter state; saveimage then keeps whatever it held before.
				Message message = new Message();
				message.what = PREVIEW_PHOTO;
				handler.sendMessage(message);
			}
		}, mCameraHandler);
	}

	private void openCamera(){
		this.mCameraManager= (CameraManager) getSystemService(Context.CAMERA_SERVICE);
		try{
			// Without the camera permission the method returns silently and no preview starts.
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				return;
			}
			this.mCameraManager.openCamera(this.mCameraId, this.mStateCallback, mCameraHandler);
		}catch (CameraAccessException e){
			e.printStackTrace();
		}
	}

	/**
	 * Needs mCameraDevice from onOpened and mPreviewSize and mImageReader from setupCamera.
	 */
	private void startPreview(){
		SurfaceTexture surfaceTexture = this.Camera2DView.getSurfaceTexture();
		surfaceTexture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
		Surface screensurface = new Surface(surfaceTexture);
		try{
			// The preview request targets only the screen surface, but the session below also
			// registers the reader surface, so captureStillPicture can target the reader without
			// creating a new session. The builder is kept so that OpenFlash can change its flash
			// mode later.
			this.mCaptureRequestBuilder = this.mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
			this.mCaptureRequestBuilder.addTarget(screensurface);
			this.mCameraDevice.createCaptureSession(Arrays.asList(screensurface, this.mImageReader.getSurface()),
				new CameraCaptureSession.StateCallback(){
					@Override
                    public void onConfigureFailed(CameraCaptureSession session) {

                    }
                    @Override
                    public void onConfigured(CameraCaptureSession session) {
						try{
							// mCaptureRequest is kept so that restartCamera can resume the same
							// repeating preview.
							M2D_Camera.this.mCaptureRequest = M2D_Camera.this.mCaptureRequestBuilder.build();
                            M2D_Camera.this.mCameraCaptureSession = session;
                            M2D_Camera.this.mCameraCaptureSession.setRepeatingRequest(
                                M2D_Camera.this.mCaptureRequest, null, mCameraHandler);
                        }
						catch(CameraAccessException e){
							e.printStackTrace();
						}
					}
                }, mCameraHandler);
		}catch (CameraAccessException e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns the widest size whose shape is 4:3 and that fits inside the bounds, or the bounds
	 * themselves if no size qualifies.
	 */
	private Size getCaptureSize(Size[] sizes, int ShowWidth, int ShowHeight){
		int ShowSize = 0;
		int Width = 0;
		int Height = 0;
		for(int i = 0; i < sizes.length; i++){
			// Because of integer division, 1440 gives 1440/4*3 = 1080 and matches 1440x1080, while
			// for 1920x1080 the result 1440 does not match and that size is skipped.
			int Ratio = sizes[i].getWidth() / 4 * 3;
			if(Ratio == sizes[i].getHeight()){
				if(sizes[i].getWidth() <= ShowWidth && sizes[i].getHeight() <= ShowHeight){
					if(ShowSize < sizes[i].getWidth()){
						ShowSize = sizes[i].getWidth();
						Width = sizes[i].getWidth();
						Height = sizes[i].getHeight();
					}
				}
			}
		}
		if(ShowSize == 0){
			Width = ShowWidth;
			Height = ShowHeight;
		}
		return new Size(Width, Height);
	}

	/**
	 * Restores the live view and resumes the stored repeating request, which carries the flash
	 * mode last set by OpenFlash.
	 */
	private void restartCamera(){
		Camera2DView.setVisibility(View.VISIBLE);
		PreviewBack.setVisibility(View.INVISIBLE);
		PreviewNext.setVisibility(View.INVISIBLE);
		PreviewPhoto.setImageBitmap(null);
		try {
			this.mCameraCaptureSession.setRepeatingRequest(mCaptureRequest, null, mCameraHandler);
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	private void captureStillPicture() {
		try {
			if (this.mCameraDevice == null) {
				return;
			}
			// Set before the capture so that the sensor listener cannot change RotateType before
			// it is copied into NowRotateType.
			this.isSaveing = true;	//旋轉控制
			Shut.setVisibility(View.VISIBLE);	//快門閉起
			this.shootSound();
			// 建立CaptureRequest
			final CaptureRequest.Builder Builder = this.mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
			Builder.addTarget(this.mImageReader.getSurface());
			if(isFlash){
				// With the torch mode, the flash stays lit during the still capture instead of
				// firing once.
				Builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);	//開啟閃光燈
			}else{
				Builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);		//關閉閃光燈
			}
			// Stopping and aborting the preview request leaves the still request as the only work
			// in the session; the preview stays stopped until restartCamera.
			this.mCameraCaptureSession.stopRepeating();		//預覽請求停止
			this.mCameraCaptureSession.abortCaptures();		//終止拍照
			// 送出拍照請求
			this.mCameraCaptureSession.capture(Builder.build(), null, mCameraHandler);
			this.NowRotateType = RotateType;
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Changes the flash mode on the shared preview builder and reissues the repeating request, so
	 * the preview shows the torch state right away; replacing mCaptureRequest keeps the setting
	 * when restartCamera runs.
	 */
	private void OpenFlash(){
		try {
			//相機開啟狀態控制
			if(this.mCameraDevice == null){
					return;
			}
			//檢查閃光燈狀態
			if(isFlash == true){
				mCaptureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
			}else{
				mCaptureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
			}
			//build camera request
            mCaptureRequest = mCaptureRequestBuilder.build();
            this.mCameraCaptureSession.setRepeatingRequest(mCaptureRequest, null, mCameraHandler);
		}
		catch (CameraAccessException e){
			e.printStackTrace();
		}
	}


	/**
	 * aValues and mValues keep the last reading from each sensor; each event refreshes one of them
	 * and recomputes the orientation from both.
	 */
	private SensorEventListener sensorListener = new SensorEventListener() {
		float aValues[] = new float[3];
		float mValues[] = new float[3];

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			//拍照時不改變旋轉值
			if(isSaveing == true){
				return;
			}
			int angle;
			float[] R = new float[9];
			float[] values = new float[3];
			double Roll = 0;

			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				aValues = event.values.clone();
			}
			else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				mValues = event.values.clone();
			}
			//用getRotationMatrix來獲得包含旋轉、重力和磁及矩陣的變量
			SensorManager.getRotationMatrix(R,null,aValues,mValues);
			//用getOrientation來獲得手機的方向資訊，並將值存入到values這個陣列裡面
			SensorManager.getOrientation(R, values);
			//values[0]與地磁北方的角度
			//values[1]與水平面的俯仰角
			//values[2]與水平面的翻滾角

			double Pitch = values[1] * 180.0F / Math.PI;
			// Pitch and roll are converted from radians to degrees, and roll's sign is inverted.
			Roll = -(values[2] * 180.0F / Math.PI);

			if(Pitch < -50){
				angle = -1;
			}else if(Pitch == -50){
				angle = 0;
			}else{
				angle = 1;
			}

			int PortraitAngle;
			// The device counts as turned sideways only when it is held near upright, within 30
			// degrees of pitch: pitch 10 with roll 45 gives 90, and pitch 40 gives 0 whatever the
			// roll.
			if(Math.abs(Pitch) < 30){
				if(Roll > 30){
					PortraitAngle = 90;
				}else if(Roll < -30){
					PortraitAngle = -90;
				}else{
					PortraitAngle = 0;
				}
			}else{
				PortraitAngle = 0;
			}

			// Acts only on a change, so the button animations are not restarted on every sensor
			// event.
			if(RotateAngle != PortraitAngle){
				RotateAngle = PortraitAngle;
				switch (RotateAngle){
					case -90:
					case 90:
						RotateType = ROTATE_LANDSCAPE;
						break;
					case 0:
						RotateType = ROTATE_PORTRAIT;
						break;
				}
				BtnReturn.animate().rotation(RotateAngle);
				BtnCamera.animate().rotation(RotateAngle);
				BtnFlash.animate().rotation(RotateAngle);
				BtnPhoto.animate().rotation(RotateAngle);
				PreviewBack.animate().rotation(RotateAngle);
				PreviewNext.animate().rotation(RotateAngle);
			}
		}
	};

	//TextureView可用時才設定並開啟相機
	TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {
		// setupCamera must run first because openCamera uses the mCameraId and sizes it sets.
		public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height){
			setupCamera(width, height);
			openCamera();
		}
		public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height){

		}
		public boolean onSurfaceTextureDestroyed(SurfaceTexture st){
			return false;
		}
		public void onSurfaceTextureUpdated(SurfaceTexture st){

		}
	};

	//Callbacks -- 監視相機狀態
	private CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback(){
		@Override
		public void onOpened(@NonNull CameraDevice camera){
			// Stores the opened device before startPreview, which reads it.
			mCameraDevice = camera;
			startPreview();
		}
		@Override
		public void onDisconnected(@NonNull CameraDevice camera){
			//相機裝置中斷連結時
			camera.close();
			// A null device makes captureStillPicture and OpenFlash return early.
			mCameraDevice = null;
		}
		@Override
		public void onError(@NonNull CameraDevice camera, int error){
			//相機裝置錯誤時
			camera.close();
			mCameraDevice = null;
		}
	};

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if(isSaveing == true){
			return;
		}
		switch (id){
			case R.id.BtnReturn:
				// Returns the launching intent unchanged, with a cancelled result.
				setResult(Activity.RESULT_CANCELED, getIntent());
				finish();
				break;
			case R.id.BtnCamera:
				captureStillPicture();
				break;
			case R.id.BtnFlash:
				if(isFlash == true){
					isFlash = false;
					BtnFlash.setBackgroundResource(R.drawable.camera_flash_off);
				}else{
					isFlash = true;
					BtnFlash.setBackgroundResource(R.drawable.camera_flash_on);
				}
				OpenFlash();
				break;
			case R.id.BtnPhoto:
				// Marks the result with the extra "photo" set to 1 before returning OK.
				getIntent().putExtra("photo", 1);
				setResult(Activity.RESULT_OK, getIntent());
				finish();
				break;
			case R.id.PreviewBack:
				restartCamera();
				break;
			case R.id.PreviewNext:
				// The save is queued on the main handler, so restartCamera runs first; the save
				// still writes saveimage, which only a new capture replaces, and captures are
				// blocked by isSaveing.
				isSaveing = true;
				Message message = new Message();
				message.what = SAVE_PHOTO ;
				handler.sendMessage(message);
				restartCamera();
				break;
		}
    }

	/**
	 * Built with no looper argument during field initialisation, so it handles messages on the
	 * main thread, where touching the views is allowed.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
				case PREVIEW_PHOTO:
					Shut.setVisibility(View.GONE);
					Camera2DView.setVisibility(View.INVISIBLE);
					PreviewBack.setVisibility(View.VISIBLE);
					PreviewNext.setVisibility(View.VISIBLE);
					isSaveing = false;
					// Clears isSaveing only after the review controls are shown, so taps are
					// accepted again from this point.
					PreviewPhoto.setImageBitmap(saveimage);
					break;
				case SAVE_PHOTO:
					BtnPhoto.setImageBitmap(saveimage);
					SavePicture();
					isSaveing =  false;
					break;
			}
		}
	};

	public void shootSound(){
		// Stopping first makes a quick second tap restart the click sound instead of being dropped
		// while it still plays.
		ringtone.stop();
		ringtone.play();
	}

	private void SavePicture() {
		// The timestamp to the millisecond is the base name shared by the full image, the
		// thumbnail and the list entry.
		String Filename = globalVariable.GetTime("yyyyMMddHHmmssSSS");
		//儲存大圖和小圖
		try {
			// The full image goes to TempDir/Project/<name>.jpg and the thumbnail to <name>_m.jpg;
			// a media scan is broadcast for the thumbnail.
			String Filepath = globalVariable.TempDir + "/" + globalVariable.Project + "/" + Filename + ".jpg";
			FileOutputStream fos = new FileOutputStream(Filepath);
			saveimage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();

			String smallFilepath = globalVariable.TempDir + "/" + globalVariable.Project + "/" + Filename + "_m.jpg";
			FileOutputStream fos2 = new FileOutputStream(smallFilepath);
			smallimage.compress(Bitmap.CompressFormat.JPEG, 100, fos2);
			fos2.flush();
			fos2.close();
			//Update Gallery
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			File file = new File(smallFilepath);
			Uri uri = Uri.fromFile(file);
			intent.setData(uri);
			sendBroadcast(intent);
			//加入照片下拉選單
			globalVariable.InsertDataList(String.valueOf(NowRotateType), 1, Filename, globalVariable.GetTime("yyyy/MM/dd HH:mm:ss"), "", "", 0.0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		//另存_2d.png檔(JPEG格式) 旋轉和原圖一致
		try {
			// This runs in its own try block so that a failure above does not prevent this copy;
			// the full image is JPEG-encoded even though the name ends in _2d.png.
			String FilenamePNG = globalVariable.FilesDir + "iPin_" + Filename + "_2d.png";
			FileOutputStream fos = new FileOutputStream(FilenamePNG);
			saveimage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			File file = new File(FilenamePNG);
			Uri uri = Uri.fromFile(file);
			intent.setData(uri);
			sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// Releases resources in order: sensor listener, capture session, camera device, then image
		// reader; each reference is set to null after closing.
		super.onDestroy();
		if (sensorManager != null) {
			sensorManager.unregisterListener(sensorListener);
		}
		if(mCameraCaptureSession != null){
			mCameraCaptureSession.close();
			mCameraCaptureSession = null;
		}
		if (mCameraDevice != null){
			mCameraDevice.close();
			mCameraDevice = null;
		}
		if (mImageReader != null){
			mImageReader.close();
			mImageReader = null;
		}
	}
}
