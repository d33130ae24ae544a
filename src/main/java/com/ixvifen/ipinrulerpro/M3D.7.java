package com.ixvifen.ipinrulerpro;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Activity that steps through menu, guide, camera and preview screens, and places four points A-D
 * on a captured photo. It also listens for touch, click and long click.
 */
public class M3D extends Activity implements View.OnTouchListener, View.OnClickListener, View.OnLongClickListener{

	private TextureView CameraView;
	private RelativeLayout exposure_layout, check_camera_layout;
	private ImageView exposure, CameraImage, Measure, Target, Hint, HintMeasure, HintOK, HintFinger;
	private ImageView PreviewNext, PreviewBack, BtnSave;
	private DrawHorizon drawHorizon;
	private int DirectionType = 2;
	private int Mode = 2;
	private double pitch = 0;
	private double Xd = 0;
	private double roll = 0;
	private double Yd = 0;

	/**
	 * 999 matches none of the values SetCameraAngle assigns (0, 1, 2), so GuideHint's floor and
	 * ceiling checks both fail until a menu item is chosen.
	 */
	private int angle = 999;
	private boolean iPinType = false;
	private boolean isCamera = true;
    private boolean isPhoto = false;    
	private boolean isDrag = false;

	private GlobalVariable globalVariable;
	private int SaveLaserX = 0;
	private int SaveLaserY = 0;
	/**
	 * Numbers the point changed last (1=A, 2=B, 3=C, 4=D). 999 matches no step in setPointDrag, so
	 * the drag sequence cannot advance.
	 */
	private int ChangePoint = 1;
	private ImageView PointA, PointB, PointC, PointD, Mode2Image;
	private boolean isExposure = false;
	private RelativeLayout Mode2View, main_layout, guide_layout, menu_layout, paper_layout;
	private int PointCount = 0;
	private DrawLine drawLine;
	private int GuideVideoNum = 1;
	private ImageView guide_next, guide_back, guide_center_pic, guide_banner;
	/**
	 * Only MenuPage has an explicit initializer; the other ints start at Java's default of 0.
	 */
	private int GuideType, FirstUse, SkipGuideType, MenuNum, MenuPage = 0;
	private ImageView main_select_1;  
	
	private ImageView menu_select_1,menu_select_2,menu_select_3;  
	private ImageView menu_select_next,menu_select_back;
	private boolean fixdata = false;
	private boolean editmode = false;
	private double Luy = 2.5;
	private double difference = 2.0;
	
	private Handler handler;
	
	private Bitmap saveimage;
    private ImageView GuideClose,GuideOpen;
    private double Lx, Ly;
    
    private void OpenCameraLayout() {
		
		ReadData();

		if (fixdata) {
			setDirectionType(1);
		}
		isCamera = true;
		isPhoto = false;    
		isDrag = false;
		EditMode(false);
		
		setEnableBtn(false);

		PointA.setVisibility(View.INVISIBLE);
		PointB.setVisibility(View.INVISIBLE);
		PointC.setVisibility(View.INVISIBLE);
		PointD.setVisibility(View.INVISIBLE);
		Target.setVisibility(View.INVISIBLE);
		Mode2View.setVisibility(View.INVISIBLE);
		drawLine.setVisibility(View.INVISIBLE);
		drawHorizon.setVisibility(View.VISIBLE);
		HintFinger.setVisibility(View.GONE);
		Hint.setVisibility(View.VISIBLE);
		PreviewBack.setVisibility(View.GONE);
		PreviewNext.setVisibility(View.GONE);
		BtnSave.setVisibility(View.GONE);
		CameraImage.setVisibility(View.GONE);
		CameraImage.setImageBitmap(null);
		Mode2Image.setImageBitmap(null);

		Measure.setBackgroundResource(R.drawable.btn_laser);
		// The exposure thumb starts centred, or three quarters down when fixdata is set. With a
		// 400 px track and a 40 px thumb, top is 180 or 270.
		int top = (exposure_layout.getHeight() - exposure.getHeight()) / 2;
		if (fixdata) {
			top = (int) ((exposure_layout.getHeight() - exposure.getHeight()) * 0.75);    
		}
		SetViewLayout(exposure, exposure.getLeft(), top, false, false, true);
		setExposure(top);
	}
    
    private void CloseCameraLayout() {

		setEnableBtn(true);
		isDrag = false;
		if (editmode != true) {
			PointA.setVisibility(View.VISIBLE);
			PointB.setVisibility(View.VISIBLE);
			PointC.setVisibility(View.VISIBLE);
			PointD.setVisibility(View.VISIBLE);
			drawLine.setVisibility(View.VISIBLE);
		}

		// The message is queued on the handler rather than handled inside this method.
		Message msg = new Message(); 
		msg.what=6;
		handler.sendMessage(msg);

		Target.setVisibility(View.VISIBLE);
		CameraImage.setVisibility(View.VISIBLE);
		CameraImage.setImageBitmap(saveimage);
		Mode2Image.setImageBitmap(saveimage);
		drawLine.setAngle(Xd,Yd);
		drawHorizon.setVisibility(View.GONE);
		Hint.setVisibility(View.GONE);
		PreviewBack.setVisibility(View.GONE);
		PreviewNext.setVisibility(View.GONE);
		BtnSave.setVisibility(View.GONE);
		GuideHint();
	}
    
    private void EditMode(boolean on) {
		
		editmode = on;
		if (on) {
			ChangePoint = 999;
			ShowLog("*** EditMode ***");
			Target.setVisibility(View.VISIBLE);
			PointA.setVisibility(View.INVISIBLE);
			PointB.setVisibility(View.INVISIBLE);
			PointC.setVisibility(View.INVISIBLE);
			PointD.setVisibility(View.INVISIBLE);
			drawLine.setVisibility(View.INVISIBLE);
			Mode2View.setVisibility(View.VISIBLE);
			SetCloseMode2Timer(false);
			// ChangePoint is 999 here, so the mode-2 view opens on the target at the saved laser
			// position and no drag step can match.
			ChangeMode2(Target, SaveLaserX, SaveLaserY);
			PreviewBack.setVisibility(View.GONE);

			PreviewNext.setVisibility(View.VISIBLE);
			BtnSave.setVisibility(View.GONE);
			HintFinger.setVisibility(View.VISIBLE);
			// The background must be an AnimationDrawable, or this cast throws. start() has no
			// effect on a running animation, so it is stopped first to restart from the first
			// frame.
			AnimationDrawable BtnAnime = (AnimationDrawable)HintFinger.getBackground();        
	        if(BtnAnime.isRunning()){
	        	BtnAnime.stop(); 
	        }
	        
	        BtnAnime.start();
		} else {
			ChangePoint = 1;
			PreviewNext.setVisibility(View.GONE);
			BtnSave.setVisibility(View.GONE);
			PointA.setVisibility(View.VISIBLE);
			PointB.setVisibility(View.VISIBLE);
			PointC.setVisibility(View.VISIBLE);
			PointD.setVisibility(View.VISIBLE);
			drawLine.setVisibility(View.VISIBLE);
			Mode2View.setVisibility(View.INVISIBLE);
			// Leaving edit mode during a drag restarts the sequence at the first point.
			// ChangePoint 999 keeps setPointDrag from advancing past it.
			if (isDrag) {
				PointCount = 1;
				ChangePoint = 999;
				setPointDrag();
			}
			HintFinger.setVisibility(View.GONE);       
		}
	}
    
    private void MenuMode(int Page) {
    	
		// Runs only once: the first menu visit stores the default fix data and hides the camera
		// check.
		if (FirstUse == 0) {
			FirstUse = 1;
			GetDefaultFix();
			SaveData();
			check_camera_layout.setVisibility(View.GONE);
		}
		MenuPage = Page;
		globalVariable.UpdateData("MenuPage", String.valueOf(MenuPage));
		ShowView(null, null);
		menu_layout.setVisibility(View.VISIBLE);
		main_layout.setVisibility(View.GONE);
    	guide_layout.setVisibility(View.GONE);
    	paper_layout.setVisibility(View.GONE);
    	
		CameraView.setVisibility(View.GONE);

		menu_select_back.setVisibility(View.VISIBLE);
		menu_select_next.setVisibility(View.VISIBLE);
		
		// Pages outside 0-2 leave the previous menu images in place.
		switch (MenuPage) {
		case 0:
			menu_select_1.setBackgroundResource(R.drawable.photogra_menu1);
			menu_select_2.setBackgroundResource(R.drawable.photogra_menu2);
			menu_select_3.setBackgroundResource(R.drawable.photogra_menu3);
			break;

		case 1:
			menu_select_1.setBackgroundResource(R.drawable.photogra_menu4);
			menu_select_2.setBackgroundResource(R.drawable.photogra_menu5);
			menu_select_3.setBackgroundResource(R.drawable.photogra_menu6);
			break;   
			
		case 2:
			menu_select_1.setBackgroundResource(R.drawable.photogra_menu7);
			menu_select_2.setBackgroundResource(R.drawable.photogra_menu8);
			menu_select_3.setBackgroundResource(R.drawable.photogra_menu9);
			break;   
		}
	}
    
    private void SetCameraAngle(boolean guide) {
		
		// Menu 6 is a ceiling shot but uses mode 2, and menu 9 is a floor shot with mode 2.
		if (MenuNum == 3 || MenuNum == 4 || MenuNum == 5 || MenuNum == 7 || MenuNum == 8) {
			setMode(1);
		} else {
			setMode(2);
		}

		switch (MenuNum) {

		case 1:
		case 2:
			setDirectionType(2);
			angle = 1;
			ShowHintAnime("wall");
			break;

		case 3:
		case 4:
		case 5:
		case 6:
			setDirectionType(1);
			angle = 2;
			ShowHintAnime("top");
			break;

		default:
			setDirectionType(1);
			angle = 0;
			ShowHintAnime("floor");
			break;
		}
		GuideVideoNum = 1004;
		GuideMode(guide);
	}
    
    private void GuideMode(boolean skip) {
    	
    	ShowView(null, null);
    	CameraView.setVisibility(View.GONE);
    	paper_layout.setVisibility(View.GONE);
    	menu_layout.setVisibility(View.GONE);
		main_layout.setVisibility(View.GONE);
		
		// The guide screens are skipped when the user has turned them off, or when fixdata is set
		// and the step is the photo or red-point step.
		if (SkipGuideType == 1) {
    		skip = true;
    	}
    	
		if (fixdata && (GuideVideoNum == 1004 || GuideVideoNum == 1005)) {
			skip = true;
		}
		
		if (skip) {
			switch (GuideVideoNum) {
			
			case 1001:   //連接設備
				getDevice();
				// Type 0 asks the user to check the camera. Any other type takes fixed offsets and
				// moves straight on. Ly is computed after Luy is reset, so it is 0.6.
				if (drawLine.getType_Cam() == 0) {
					check_camera_layout.setVisibility(View.VISIBLE);
				} else {
					Luy = 0;
					Lx = (double) 2.9;
					Ly = (double) 0.6 - Luy;
					drawLine.setLuy(Luy);
					main_select_1.performClick();
				}
				break;

			case 1002:
				break;	
			
			case 1003:
				guide_layout.setVisibility(View.GONE);
		    	menu_layout.setVisibility(View.GONE);
				main_layout.setVisibility(View.GONE);
				paper_layout.setVisibility(View.VISIBLE);
				break;
				
			case 1004:   //拍照
				CameraStart();
				break;

			case 1005:   //紅點工作
				GetRedPoint();
				break;
			}
			
		} else {
			guide_layout.setVisibility(View.VISIBLE);
			
	    	guide_back.setVisibility(View.GONE);
	    	guide_next.setVisibility(View.GONE);
	    	guide_center_pic.setVisibility(View.GONE);
	    	
	    	switch (GuideVideoNum) {
			
			case 1001:   //連接設備
				guide_next.setVisibility(View.VISIBLE);
				guide_banner.setBackgroundResource(R.drawable.guide_1);
				guide_center_pic.setBackgroundResource(R.drawable.guide_1_pic_1);
				guide_center_pic.setVisibility(View.VISIBLE);
				break;

			case 1002:
				// With the device already connected, the connect screen is passed over by clicking
				// the first main option.
				if (globalVariable.BLE.isConnect()) {
					main_select_1.performClick();
				} else {
					guide_back.setVisibility(View.VISIBLE);
					
					guide_banner.setBackgroundResource(R.drawable.guide_2);
					guide_center_pic.setBackgroundResource(R.drawable.guide_2_pic_1);
					guide_center_pic.setVisibility(View.VISIBLE);
				}
				break;	
			
			case 1003:
				guide_back.setVisibility(View.VISIBLE);
				guide_next.setVisibility(View.VISIBLE);
				
				guide_banner.setBackgroundResource(R.drawable.guide_3);
				guide_center_pic.setBackgroundResource(R.drawable.guide_3_pic_1);
				guide_center_pic.setVisibility(View.VISIBLE);
				break;
				
			case 1004:   //拍照
				guide_back.setVisibility(View.VISIBLE);
				guide_next.setVisibility(View.VISIBLE);
				
				guide_banner.setBackgroundResource(R.drawable.guide_4);
				// MenuNum outside 1-9 leaves the previous picture in place. The same holds for
				// step 1005 below.
				switch (MenuNum) {
				case 1:
					guide_center_pic.setBackgroundResource(R.drawable.guide_4_pic_1);
					break;

				case 2:    
			    	guide_center_pic.setBackgroundResource(R.drawable.guide_4_pic_2);
					break;
					
				case 3:    
			    	guide_center_pic.setBackgroundResource(R.drawable.guide_4_pic_3);
					break;
					
				case 4:    
			    	guide_center_pic.setBackgroundResource(R.drawable.guide_4_pic_4);
					break;
					
				case 5:    
			    	guide_center_pic.setBackgroundResource(R.drawable.guide_4_pic_5);
					break;
					
				case 6:    
			    	guide_center_pic.setBackgroundResource(R.drawable.guide_4_pic_6);
					break;
					
				case 7:    
					guide_center_pic.setBackgroundResource(R.drawable.guide_4_pic_7);
					break;
					
				case 8:    
					guide_center_pic.setBackgroundResource(R.drawable.guide_4_pic_8);
					break;

				case 9:
					guide_center_pic.setBackgroundResource(R.drawable.guide_4_pic_9);
					break;
				}
				guide_center_pic.setVisibility(View.VISIBLE);
				break;

			case 1005:   //紅點工作
				guide_back.setVisibility(View.VISIBLE);
				guide_next.setVisibility(View.VISIBLE);
				
				guide_banner.setBackgroundResource(R.drawable.guide_5);
				switch (MenuNum) {
				case 1:
					guide_center_pic.setBackgroundResource(R.drawable.guide_5_pic_1);
					break;

				case 2:    
			    	guide_center_pic.setBackgroundResource(R.drawable.guide_5_pic_2);
					break;
					
				case 3:    
			    	guide_center_pic.setBackgroundResource(R.drawable.guide_5_pic_3);
					break;
					
				case 4:    
			    	guide_center_pic.setBackgroundResource(R.drawable.guide_5_pic_4);
					break;
					
				case 5:    
			    	guide_center_pic.setBackgroundResource(R.drawable.guide_5_pic_5);
					break;
					
				case 6:    
			    	guide_center_pic.setBackgroundResource(R.drawable.guide_5_pic_6);
					break;
					
				case 7:    
					guide_center_pic.setBackgroundResource(R.drawable.guide_5_pic_7);
					break;
					
				case 8:    
					guide_center_pic.setBackgroundResource(R.drawable.guide_5_pic_8);
					break;

				case 9:
					guide_center_pic.setBackgroundResource(R.drawable.guide_5_pic_9);
					break;
				}
				guide_center_pic.setVisibility(View.VISIBLE);
				break;
			}
		}
	}
    
    private void GuideHint() {
    	
    	if (isCamera) {
	    	if (iPinType) {
	    		if (fixdata) {
	    			// Alpha, not visibility, shows whether the phone is level enough, so both
	    			// hints keep their layout slot. With difference 2.0, pitch 1.5 and roll -1
	    			// pass, and roll 2.0 fails.
	    			if (Math.abs(roll) < difference && Math.abs(pitch) < difference) {
	    				HintMeasure.setAlpha((float) 1.0);
			    		HintOK.setAlpha((float) 1.0);
	    			} else {
	    				HintMeasure.setAlpha((float) 0.0);
			    		HintOK.setAlpha((float) 0.0);
	    			}

	    		} else if (DirectionType == 1) {
	    			if (angle == 0) {      //地板
	    				// Floor shots need roll strictly between 10 and 70 in magnitude. Ceiling
	    				// shots below need 110 to 170.
	    				if (Math.abs(pitch) < difference && Math.abs(roll) > 10 && Math.abs(roll) < 70) {
		    				HintMeasure.setAlpha((float) 1.0);
		    				HintOK.setAlpha((float) 1.0);
		    			} else {
		    				HintMeasure.setAlpha((float) 0.0);
		    				HintOK.setAlpha((float) 0.0);
		    			}
	    			} else if (angle == 2) {      //天花板
	    				if (Math.abs(pitch) < difference && Math.abs(roll) > 110 && Math.abs(roll) < 170) {
		    				HintMeasure.setAlpha((float) 1.0);
		    				HintOK.setAlpha((float) 1.0);
		    			} else {
		    				HintMeasure.setAlpha((float) 0.0);
		    				HintOK.setAlpha((float) 0.0);
		    			}
	    			}
	    		} else {
	    			// Wall shots need roll within difference of 90, for example 88.5 to 91.5 with
	    			// difference 2.0.
	    			if (Math.abs(pitch) < difference && Math.abs(roll - 90) < difference) {
	    				HintMeasure.setAlpha((float) 1.0);
	    				HintOK.setAlpha((float) 1.0);
	    			} else {
	    				HintMeasure.setAlpha((float) 0.0);
	    				HintOK.setAlpha((float) 0.0);
	    			}
	    		}
	    		
	    	} else {
	    		// Without iPinType there is no level check: the measure hint always shows and OK
	    		// never does.
	    		HintMeasure.setAlpha((float) 1.0);
	    		HintOK.setAlpha((float) 0.0);
	    	}
	    	
	    	HintOK.setVisibility(View.VISIBLE);
	    	
	    	if (GuideType == 1) {
	    		GuideClose.setVisibility(View.VISIBLE);
	       		GuideOpen.setVisibility(View.GONE);
	       		HintMeasure.setVisibility(View.VISIBLE);
	       	} else {
	       		GuideClose.setVisibility(View.GONE);
	       		GuideOpen.setVisibility(View.VISIBLE);
	       		HintMeasure.setVisibility(View.GONE);
	       		// Alpha is cleared together with visibility so that, once shown again, the hint
	       		// stays transparent until a level check sets it.
	       		HintMeasure.setAlpha((float) 0.0);
	       	}
    	} else {
    		HintMeasure.setVisibility(View.GONE);
    		HintMeasure.setAlpha((float) 0.0);
    		HintOK.setVisibility(View.GONE);
    		HintOK.setAlpha((float) 0.0);    
    		GuideClose.setVisibility(View.GONE);
    		GuideOpen.setVisibility(View.GONE);
    	}
	}
    
    private void PreviewPhoto() {
    	
		// fixdata always previews in mode 2, whatever SetCameraAngle chose.
		if (fixdata) {
			setMode(2);
		}
		ShowView(null, null);
		Mode2View.setVisibility(View.INVISIBLE);        
		isExposure = false;
		exposure_layout.setVisibility(View.INVISIBLE);

		guide_layout.setVisibility(View.GONE);
    	menu_layout.setVisibility(View.GONE);
		main_layout.setVisibility(View.GONE);
    	paper_layout.setVisibility(View.GONE);

		PreviewBack.setVisibility(View.VISIBLE);
		PreviewNext.setVisibility(View.VISIBLE);
		BtnSave.setVisibility(View.GONE);
		CameraImage.setVisibility(View.VISIBLE);
		CameraImage.setImageBitmap(saveimage);

		drawLine.setVisibility(View.GONE);
		drawHorizon.setVisibility(View.GONE);
		Hint.setVisibility(View.GONE);

		Measure.setBackgroundResource(R.drawable.btn_camera);
		setEnableBtn(false);
		GuideHint();
	}
    
    private void setPointDrag() {
		ShowView(null, null);
		isDrag = true;
		BtnSave.setVisibility(View.GONE);
		drawLine.setShowString(false);

		PointA.setEnabled(false);
		PointB.setEnabled(false);
		PointC.setEnabled(false);
		PointD.setEnabled(false);
		PointA.setSelected(false);
		PointB.setSelected(false);
		PointC.setSelected(false);
		PointD.setSelected(false);

		// Mode 2 places points in the order A, B, D, C; the other mode uses D, A, B, C. PointCount
		// goes up only when the point just changed is the one due next. Each step needs a
		// different ChangePoint, so a call advances at most one step. The next point to place is
		// shown as selected.
		if (Mode == 2) {
			if (PointCount == 1 && ChangePoint == 1) {
				PointCount++;
			}
			if (PointCount == 2 && ChangePoint == 2) {
				PointCount++;
			}
			if (PointCount == 3 && ChangePoint == 4) {
				PointCount++;
			}
			if (PointCount == 4 && ChangePoint == 3) {
				PointCount++;
			}
			switch (PointCount) {
			case 2:
				PointB.setSelected(true);
				break;
			case 3:
				PointD.setSelected(true);
				break;
			case 4:
				PointC.setSelected(true);
				break;
			}
			// each case falls through, so every point reached so far stays enabled
			switch (PointCount) {
			default:
				PointC.setEnabled(true);
			case 3:
				PointD.setEnabled(true);
			case 2:
				PointB.setEnabled(true);
			case 1:
				PointA.setEnabled(true);
				break;
			}
		} else {
			if (PointCount == 1 && ChangePoint == 4) {
				PointCount++;
			}
			if (PointCount == 2 && ChangePoint == 1) {
				PointCount++;
			}
			if (PointCount == 3 && ChangePoint == 2) {
				PointCount++;
			}
			if (PointCount == 4 && ChangePoint == 3) {
				PointCount++;
			}
			switch (PointCount) {
			case 2:
				PointA.setSelected(true);
				break;
			case 3:
				PointB.setSelected(true);
				break;
			case 4:
				PointC.setSelected(true);
				break;
			}
			// each case falls through, so every point reached so far stays enabled
			switch (PointCount) {
			default:
				PointC.setEnabled(true);
			case 3:
				PointB.setEnabled(true);
			case 2:
				PointA.setEnabled(true);
			case 1:
				PointD.setEnabled(true);
				break;
			}
		}
		// PointCount reaches 5 only after all four points are placed in order. Only then is the
		// next button offered.
		if (PointCount >= 5) {
			PreviewNext.setVisibility(View.VISIBLE);
		} else {
			PreviewNext.setVisibility(View.GONE);
		}
		drawLine.setPointCount(PointCount);
	}
}
