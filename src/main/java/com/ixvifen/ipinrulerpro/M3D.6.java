package com.ixvifen.ipinrulerpro;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Range;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvifen.Graphic;
import java.text.DecimalFormat;
import java.util.Locale;

public class M3D extends Activity implements View.OnTouchListener, View.OnClickListener, View.OnLongClickListener {
	
	private int WidthPixel=4032;													//手機寬 像素
	private int HeightPixel=3024;													//手機高 像素
	private double ViewScale=1.0;													//兩者寬度比例
	private DrawLine drawLine;														//畫紫線物件
	private DrawHorizon drawHorizon;												//畫水平線物件
	private int DirectionType=2;													//陀螺儀座標類型
	private int Mode=2;																//量測模式
	
	private double pitch=0;            												//手機旋轉角度 左右
	private double Xd=0;                											//手機與鉛直方向夾角 角度
	private double roll=0;            												//手機旋轉角度 上下
	private double Yd=0;            												//手機與鉛直方向夾角 圖片用
	/**
	 * 999 matches no case in CheckAngle.
	 */
	private int angle=999;             												//目前方向角度
	
	private ImageView Home;															//目前_Home icon
	private ImageView CameraImage,ShutImage;					    				//目前_捕捉縮圖,閃光
	private ImageView Target,Hint,HintAngle,HintFinger;								//目前_鏡頭目標  使用說明 角度箭頭 指尖圖列
	private ImageView PointA,PointB,PointC,PointD;									//目前_A B C D

	private ImageView BtnMode,BtnUnit,BtnBack;										//目前_模式,單位,返回
	private RelativeLayout mode_layout,unit_layout,setting_layout;			    	//目前_資訊清單 模式 單位 設定
	private RelativeLayout exposure_layout;											//目前_曝光調整layout
	private ImageView setting_time_stamp,setting_skip_guide;						//目前_設定時間戳記, 略過指引
	private ImageView exposure;								    					//目前_曝光調整
	private RelativeLayout Mode2View;												//目前_操作模式 VIEW

	private boolean isCamera=true;					           						//目前_在相機畫面
	private boolean isPhoto=false;											        //目前_拍攝點
	
	private int three_dimension,area;												//圖 3D 面積
	
	private CameraCaptureSession mCameraCaptureSession;								//camera_session							
	private CaptureRequest mCaptureRequest;											//camera_request
	private CaptureRequest.Builder mCaptureRequestBuilder;							//camera_request構建者
	private Range<Integer> CompenstationRange;										//曝光範圍
	private Handler mCameraHandler;													//camera_handler

	private boolean inCamera=false;													//目前_拍攝程序	
	private int SaveLaserX=0;           											//目前_雷射點X
	private int SaveLaserY=0;           											//目前_雷射點Y
	private double SetDline=0;          								     		//目前_點與點距離
	
	private int TimeStampType;             											//設定時間戳記
	private int SkipGuideType;             											//設定略過指引
	
	private int original_x1,original_y1;                			      				//目前_螢幕A點座標
	private int original_x2,original_y2;                			      				//目前_螢幕B點座標
	private int original_x3,original_y3;                			      				//目前_螢幕C點座標
	private int original_x4,original_y4;                			      				//目前_螢幕D點座標

    private int ChangePoint=1;                  									//目前_點選點
    
    private double th1x,th1y;															//目前_點選點旋轉角度 左右
    private double th2x,th2y;															//目前_點選點與鉛直方向夾角 角度
    DecimalFormat df;																//目前_convert double to string							
    private int GuideVideoNum=1;                       								//目前_動畫indexing
    private Handler handler;                          								//目前_Handler
    
    private int MenuNum=0;															//目前_目錄標記 1 校正 					
    private boolean fixdata=false;														//目前_校正資料 true							
    private boolean editmode=false;													//目前_允許微調資料 true
	private TextView log_view;														//目前_log_view
    private double difference=2.0;													//目前_容許範圍
    
	private boolean BLEFail=false;													//目前_藍芽失敗
	private GlobalVariable globalVariable;								  			//目前_全域變數
	private Graphic graphic;              											//目前_影像處裡
	
	 private void SetConfig() {
		 if(TimeStampType==1){
			 setting_time_stamp.setBackgroundResource(R.drawable.menu_button_on);
		 }else{
			 setting_time_stamp.setBackgroundResource(R.drawable.menu_button_off);
		 }
		 
		 // The meaning is inverted from TimeStampType: here 0 shows the switch as on.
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
			// Only the first failing axis is hinted, so the user corrects one direction at a time.
			// Roll is checked before pitch here.
			if(roll<-difference){ShowHintAngle("up");icCorrect=false;}
			else if(roll>difference){ShowHintAngle("down");icCorrect=false;}
			else if(pitch<-difference){ShowHintAngle("left");icCorrect=false;}
			else if(pitch>difference){ShowHintAngle("right");icCorrect=false;}
		}else if(DirectionType==1){
			if(pitch<-difference){ShowHintAngle("left");icCorrect=false;}
			else if(pitch>difference){ShowHintAngle("right");icCorrect=false;}
			else{
				// With angle 0, |roll| must lie within 10..70; with 2, within 110..170. Any other
				// value, such as the initial 999, accepts any roll once pitch is in tolerance.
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
			// With difference 2.0, roll must lie within 88..92 and pitch within -2..2.
			if(roll<90-difference){ShowHintAngle("up");icCorrect=false;}
			else if(roll>90+difference){ShowHintAngle("down");icCorrect=false;}
			else if(pitch<-difference){ShowHintAngle("left");icCorrect=false;}
			else if(pitch>difference){ShowHintAngle("right");icCorrect=false;}
		}
		//角度不在範圍內
		if(!icCorrect) return;
		//角度在範圍內:拍照
		if(!inCamera){
			// The flag is set before capturing so that later sensor updates arriving while the
			// picture is taken cannot start a second capture.
			inCamera=true;
			captureStillPicture();
		}
	}
	
	private void setEnableBtn(boolean b){
		//設定模式,單位,首頁,返回鈕
		if(fixdata){     
			BtnMode.setEnabled(false); 
			BtnUnit.setEnabled(false);
			Home.setVisibility(View.GONE);
		}else{
			BtnMode.setEnabled(false);
			// Outside calibration, the mode button is enabled only after a photo in DirectionType
			// 1. b affects only the unit button.
			if(isPhoto==true && (DirectionType==1)){
				BtnMode.setEnabled(true);  
			}
			BtnUnit.setEnabled(b);
			Home.setVisibility(View.VISIBLE);
		}

		// Back is shown only on the camera screen during calibration.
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

	private void setExposure(int I){
		try{ 
			//曝光補償調整需要Request
			int Y=exposure_layout.getHeight()-exposure.getHeight();
			int half=Y/2;
			int unit=(int)(I*((CompenstationRange.getUpper()-CompenstationRange.getLower())/(half*2.0)));
			int compensation=CompenstationRange.getUpper()-unit;
			mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, compensation);
			// 重新构建请求
			mCaptureRequest = mCaptureRequestBuilder.build();
			// 开始预览
			mCameraCaptureSession.setRepeatingRequest(mCaptureRequest, null, mCameraHandler);
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	private void CalibrationMode() {
		//初始化_只打開主要畫面
		ShowView(null,null);

		//通知Handler
		Message handlermsg= new Message();
		handlermsg.what=6;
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
		// Rows with chk '0' are cleared before the start line is logged, so that line is the first
		// fixlogs row of this run.
		globalVariable.execSQL("delete from fixlogs where chk = '0'");
		ShowLog("*** Calibration start ***");

		//開始校準動畫
		GuideVideoNum=1003;
		GuideMode(false);	
	}

	private void setDirectionType(int i) {
		DirectionType=i;
		drawLine.setDirectionType(i);
		drawHorizon.setDirectionType(i);
	}

	private void setMode(int i) {
		//設定模式
		Mode=i;
		drawLine.setMode(i);
		
		//設定物件
		if(i==1) BtnMode.setBackgroundResource(three_dimension);
		else BtnMode.setBackgroundResource(area);
	}
	
	private void ShowHintAnime(String animTag) {
		if(animTag.contains("finger")){
			// Finger hints appear only in edit mode. "finger" chains into "finger2", which then
			// hides the view.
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
	
	
	private void ShowHintAngle(String angleTag) {
		switch (angleTag){
		case "up":HintAngle.setBackgroundResource(R.drawable.anim_turnup);break;
		case "down":HintAngle.setBackgroundResource(R.drawable.anim_turndown);break;
		case "left":HintAngle.setBackgroundResource(R.drawable.anim_turnleft);break;
		case "right":HintAngle.setBackgroundResource(R.drawable.anim_turnright);break;
		default:break;
		}		
		
		// The cast requires every background set above to be an AnimationDrawable. An unknown tag
		// keeps the previous one. It is stopped first so it replays from its first frame.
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
	
	private void ShowScanAnime(String animTag) {
		// The previous animation is cleared before reuse. The chains are shut1 to shut2 and shut11
		// to shut12. Only the end of shut12 hides the image and posts message 7, and only when
		// BLEFail is false.
		ShutImage.clearAnimation();
		ShutImage.setVisibility(View.VISIBLE);
		ShutImage.setAlpha(1.0f);
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.shut);	

		int index=-1;
		switch (animTag) {
		case "shut1":index=0;break;
		case "shut2":index=1;break;
		case "shut11":index=2;break;
		case "shut12":index=3;break;
		// An unknown tag hides the image, but its animation still runs and its end does nothing.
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
						handlermsg.what=7;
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

	private void ShowLog(String s){
		String time=globalVariable.GetTime("yyMMdd HH:mm");
		//跳脫單引號以免破壞SQL
		String escaped=s.replace("'","''");
		globalVariable.execSQL("insert into logs(data) values('"+time+":"+escaped+"');");
		// The copy in fixlogs is written only while calibrating, with chk '0' marking it as
		// belonging to the current run.
		if(fixdata) globalVariable.execSQL("insert into fixlogs(data,chk) values('"+time+":"+escaped+"','0');");
		globalVariable.ShowLog(s);	
	}
	
	private void ShowLogData() {
		ShowLog("D:"+df.format(SetDline));                    //兩點之間線距離
		ShowLog("th1x:"+th1x+" th1y:"+th1y);                  //點選點旋轉角度
		ShowLog("th2x:"+th2x+" th2y:"+th2y);                  //手機與鉛直方向夾角角度
		// The capture point is logged as the centre of the WidthPixel by HeightPixel frame, for
		// example 2016,1512 with the defaults.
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
	
	private void ShowLogView(){
		//取得設備資訊
		String versionName = "";
        String versionCode;
        try {
            //取得App資訊
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // If the lookup fails, versionName stays empty and versionCode becomes empty.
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
        // rawQuery leaves its result in the static GlobalVariable.cursor, which is read right
        // after. The LogCount line is itself inserted after counting, so trimming leaves the
        // newest 2000 rows plus that line.
        globalVariable.rawQuery("select * from logs order by id asc");
        int size=GlobalVariable.cursor.getCount();
        ShowLog("LogCount:"+size);
        if(size>max){
        	size=size-max;
        	globalVariable.execSQL("delete from logs where id in (select id from logs order by id asc limit "+size+")");
        }
        int page=500;
        // limit reaches at least the original row count; pages past the end come back empty and
        // add nothing.
        int limit=size+max;
        for(int i=0;i<=limit;i+=page){
        	globalVariable.rawQuery("select * from logs order by id asc limit "+i+","+page);
            String data="";
        	if(GlobalVariable.cursor.getCount()>0){
                while(GlobalVariable.cursor.moveToNext()){
                    // Each page is built newest-first and then placed above the text already
                    // shown, so the whole view reads newest-first.
                    data=globalVariable.GetDBData("data")+"\n"+data;
                }
        	}
            log_view.setText(data+log_view.getText().toString());
        }
	}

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

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(v.equals(CameraImage) && editmode){
			if(event.getAction()==MotionEvent.ACTION_UP){
				Mode2View.setVisibility(View.VISIBLE);
                int X1 = (int) event.getX();
                int Y1 = (int) event.getY();
                // The marker is placed in view coordinates before the point is scaled by ViewScale
                // into picture pixels.
                SetViewLayout(Target,X1, Y1, false, false,true);
                X1=(int)(X1/ViewScale);
                Y1=(int)(Y1/ViewScale);
            	GetFingerPoint(X1,Y1);
			}
		}
		// Returning false leaves the event to other handlers.
		return false;
	}


	private void autoExpsure(int x1,int y1) {
		try{							
			//測光區域需要Request
			int w=(int)(50*ViewScale);
			int h=(int)(50*ViewScale);						
			// The 100x100 box (scaled by ViewScale) is centred on the touch but clamped at 0, so
			// near the top or left edge it shifts instead of shrinking. Example: ViewScale 1.0 and
			// x1=30 give left=0, covering 0..100. METERING_WEIGHT_MAX-1 is 999.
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

	private void PointSort(){
		if(editmode) return;
		switch(Mode){
		case 1: 
			int OX1=0,OX2=0,OY1=0,OY2=0;                             
			// Only the B and C markers are swapped on screen; the original_ fields keep their
			// order.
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
			// RecFSort reorders the four points. OX/OY hold the selected point from before the
			// sort, so the match below lets ChangePoint follow the same point into its new slot.
			// If points coincide, the first matching slot wins. If none matches, ChangePoint is
			// unchanged.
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
}
