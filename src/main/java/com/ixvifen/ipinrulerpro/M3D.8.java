package com.ixvifen.ipinrulerpro;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.ixvifen.Graphic;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class M3D extends Activity implements View.OnTouchListener, View.OnClickListener, View.OnLongClickListener
{
	private RelativeLayout main_layout;
	private RelativeLayout menu_layout;
	private RelativeLayout guide_layout;
	private RelativeLayout paper_layout;
	private RelativeLayout center_block;
	private RelativeLayout setting_layout;
	private RelativeLayout exposure_layout;
	
	private ImageView	MenuSub;
	private RelativeLayout Mode2View;
	private ImageView 	Mode2Image;

	private DrawLine	drawLine;
	private ImageView 	PointA, PointB, PointC, PointD;
	private ImageView 	Target;
	private TextureView CameraView;
	/**
	 * Defaults only; CheckPixel replaces them with the capture's real size.
	 */
	private int 		WidthPixel = 4032;   // camera capture pixel
	private int 		HeightPixel = 3024;  // camera capture pixel
	
	/**
	 * View pixels per image pixel.
	 */
	private double 		ViewScale = 1.0;
	private DrawHorizon drawHorizon;
	
	private Handler handler;

	private Graphic graphic;

	private VideoView video;
	
	private GlobalVariable globalVariable;
	private boolean 	inCamera = false;
	private boolean 	isPhoto = false;
	private boolean 	isDrag = false;

	private Bitmap saveimage;
	
	private int  		DirectionType = 2;

	private int  		Mode = 2;
	
	private double 		Mode2Ratio = 1.0;
	
	private double		Xd = 0.0;
	private double		Yd = 0.0;

	private int 		SaveLaserX = 0;
	private int 		SaveLaserY = 0;
	private double		SetDline = 0.0;
	
	private int 		ChangePoint = 1;
	private boolean		isExposure = false;
	private int 		PointCount = 0;

	// Image coordinates of the four measuring points
	private int original_x1, original_x2, original_x3, original_x4;
	private int original_y1, original_y2, original_y3, original_y4;
	
	private CloseMode2Timer closeMode2Timer = new CloseMode2Timer();
	private Timer 			closetimer = new Timer();	
	private int GuideVideoNum = 1;
	private int MenuNum = 0;
	private short[] pR, pG, pB, pY, pCb, pCr;
	private boolean fixdata = false;
			
	DecimalFormat df;
	
	private double setWidth = 29.7;
	private double setHeight = 21.0;
	private Timer wcTimer = new Timer();
	private WaitCameraTimer waitCameraTimer = new WaitCameraTimer();

	/**
	 * Polls through handler: what=7 while no capture exists yet, 8 once saveimage is set. Runs on
	 * the Timer's thread, so views are not touched here.
	 */
	private class WaitCameraTimer extends TimerTask {
	  	@Override
		public void run() {
			if(saveimage == null) {
				Message msg = new Message();
      			msg.what = 7; //Wait camera
      			handler.sendMessage(msg);
      		} else {
      			Message msg = new Message();
      			msg.what = 8;
      			handler.sendMessage(msg);
		    }
		}
	}

	/**
	 * Fires once, 2000 ms after SetCloseMode2Timer(true), posting what=1.
	 */
	private class CloseMode2Timer extends TimerTask {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);
		}
	}
	
  	/**
  	 * GuideVideoNum values outside 1001-1005, and Begin or MenuNum values with no case, fall back
  	 * to guide_1_mp4_1.
  	 */
  	private void PlayGuideVideo(int Begin) {
  		int videoid = R.raw.guide_1_mp4_1;
  		
  		// The camera preview is hidden during playback. It is restored on exit or completion only
  		// if still INVISIBLE, so a GONE preview stays gone.
  		if(CameraView.getVisibility() == View.VISIBLE)
  			CameraView.setVisibility(View.INVISIBLE);  			
  		
  		switch(GuideVideoNum) {
  			case 1001:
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
  			case 1002:
  				videoid = R.raw.guide_2_mp4_1;
  				break;
  			case 1003:
  				videoid = R.raw.guide_3_mp4_1;
  				break;
  			case 1004:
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
  			case 1005:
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

	    String UrlName = "android.resource://" + getPackageName() + "/" + videoid;
 		Uri uri = Uri.parse(UrlName);

	    // Playback starts only once prepared. The path is set last so every listener is in place
	    // first.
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
	      
	    video.setVideoPath(uri.toString());
  	}
  	
	private void CameraStart() {
		restartCamera();
		ShowView(null , null);
		drawLine.setSetWidth(setWidth);
		drawLine.setSetHeight(setHeight);
		drawHorizon.setfixdata(fixdata);
		Message msg = new Message();
		msg.what = 6;
		handler.sendMessage(msg);
		
		guide_layout.setVisibility(View.GONE);
		menu_layout.setVisibility(View.GONE);
		main_layout.setVisibility(View.GONE);
		paper_layout.setVisibility(View.GONE);
		
		OpenCameraLayout();

		// Ends VISIBLE whatever its prior state.
		CameraView.setVisibility(View.GONE);
		CameraView.setVisibility(View.VISIBLE);
		inCamera = false;
		
		// With fixed data no menu shortcut is shown; an unknown MenuNum clears the background.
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

	private void SetViewLayout(View View, int x, int y, boolean isCenter, boolean Offset, boolean isChangeMode2) {
		ViewGroup.MarginLayoutParams margin;
		int x_offset = x, y_offset = y;
		margin = new ViewGroup.MarginLayoutParams(View.getLayoutParams());

		// x/y end up in image coordinates, x_offset/y_offset in view coordinates
		if(Offset) {
			x_offset = (int) ((double)x * ViewScale);
			y_offset = (int) ((double)y * ViewScale);
		} else {
			x = (int) ((double)x / ViewScale);
			y = (int) ((double)y / ViewScale);
		}

		// Centered: the view's middle lands on the point and x/y stay the middle. Otherwise x/y
		// give the top-left, and the stored image point is moved to the view's middle.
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

		// In this method View is the parameter, not the class.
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
		// ChangeMode2 places Mode2Image and Mode2View itself, so they are excluded to stop it
		// re-entering.
		if(View.getId() != R.id.Mode2Image && View.getId() != R.id.Mode2View && isChangeMode2) 
			ChangeMode2(View, x, y);
	}
	private void ChangeTarget(int x, int y) {
		SaveLaserX = x;
		SaveLaserY = y;
		drawLine.setSaveLaser(SaveLaserX,SaveLaserY);
		SetViewLayout(Target, SaveLaserX, SaveLaserY, true ,true , true);
	}
	private void ChangeMode2(View View, double x, double y) {
		// Shift the full image so image point (x,y), scaled by Mode2Ratio, sits at Mode2View's
		// center. E.g. ratio 0.5, x 1000, width 200: left = -500 + 100 = -400.
		SetViewLayout(Mode2Image, (int) (-x * Mode2Ratio + Mode2View.getWidth() / 2), (int) (-y * Mode2Ratio + Mode2View.getHeight() / 2), false, false, false);
		// The magnifier sits above and left of the dragged view with a 10px gap, clamped to at
		// least 10 from the edge.
		double X = View.getLeft() - Mode2View.getWidth() - 10;
		double Y = View.getTop() - Mode2View.getHeight() - 10;
		if(X <= 10){X = 10;}
		if(Y <= 10){Y = 10;}
		
		SetViewLayout(Mode2View, (int)X, (int)Y, false ,false ,false);
	}
	private void SetCloseMode2Timer(boolean open) {
		try {
			closeMode2Timer.cancel();
			// A cancelled TimerTask or Timer can't be scheduled again, so both are replaced before
			// any new schedule. Exceptions here are swallowed, so open=false only drops a pending
			// close.
			closeMode2Timer = new CloseMode2Timer();
			closetimer.purge();
            closetimer.cancel(); // cancel
            closetimer = new Timer();
		} catch (Exception e) {}
		if (open) {
			closetimer.schedule(closeMode2Timer, 2000);
		}
	}
	private void CheckPixel() {
		WidthPixel = saveimage.getWidth();
		HeightPixel = saveimage.getHeight();
		// Overwritten below by the fit ratio; needs the views measured, or ViewScale comes out 0.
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
		
		// Fit the whole image inside center_block while keeping its aspect. E.g. 2000x1000 with
		// 4032x3024: ratio_w 0.496 gives height 1500 > 1000, so ratio_h 0.331 is used, giving
		// 1333x1000.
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
		
		// center_block.getWidth() still reports the last laid-out width here, not lp.width just
		// set. Mode2Ratio is three times that width over the image width, e.g. 1000*3/4032 =
		// 0.744.
		Mode2Ratio = (double)center_block.getWidth() * 3 / WidthPixel;
		globalVariable.ShowLog("center_block:"+center_block.getWidth());
		globalVariable.ShowLog("WidthPixel:"+WidthPixel);
		globalVariable.ShowLog("Mode2Ratio:"+Mode2Ratio);
		
		// Capped at 1 so the magnified image never exceeds the capture's own resolution.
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
	 * Needs a capture; all the scaling below reads saveimage.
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
		// Stops the wait-camera polling; fresh instances are needed for any later schedule.
		try {
			waitCameraTimer.cancel();
			waitCameraTimer = new WaitCameraTimer();
			wcTimer.purge();
            wcTimer.cancel(); // cancel
            wcTimer = new Timer();
		} catch(Exception e){e.printStackTrace();}
		CheckPixel();
		// Adjust runs only for live, non-fixed captures.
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
		
		// WidthPixel/4 is integer division before scaling. These are view pixels, so SetViewLayout
		// is called with Offset false to convert them back.
		int x_offset = (int) (WidthPixel / 4 * ViewScale);
		int y_offset = (int) (HeightPixel / 4 * ViewScale);
		
		// Quadrangle mode starts the points at the 1/4 and 3/4 grid corners. Otherwise A, B, C
		// form a triangle around D at the center, with A at the bottom when Yd exceeds 90.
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
		float scale = ((scaleWidth > scaleHeight)? scaleHeight : scaleWidth);
		
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		Bitmap newbimap = Bitmap.createBitmap(saveimage, 0, 0 , saveimage.getWidth() , saveimage.getHeight() , matrix, true);
		int nW = newbimap.getWidth();
		int nH = newbimap.getHeight();
		int[] tImgInt = new int[nW * nH];
		newbimap.getPixels(tImgInt, 0, nW, 0, 0, nW, nH);
		// Starts at the full-image center, in full-resolution pixels.
		double[] target = {saveimage.getWidth() / 2, saveimage.getHeight() / 2};
		
		globalVariable.ShowLog("saveimage.getWidth():" + saveimage.getWidth());
		globalVariable.ShowLog("saveimage.getHeight():" + saveimage.getHeight());
				
		// pR, pG and pB must hold at least nW*nH values; alpha is dropped.
		for (int y=0; y<nH; y++) {
			for (int x=0; x<nW; x++) {
				int i = y*nW + x;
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
			// Only on success is the result read as scaled-image pixels and divided by scale;
			// otherwise it is used as-is, like the initial center.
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
		// Fixed data and wall mode go straight to dragging; otherwise points are picked one at a
		// time starting from the first.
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

}
