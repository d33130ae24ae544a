package com.ixvifen.ipinrulerpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.TextureView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class M3D extends Activity implements View.OnTouchListener,
		View.OnClickListener, View.OnLongClickListener {

	// 設定畫面
	private ImageView menu_setting, menu_back, setting_pdf, setting_web,
			setting_faq, setting_back, setting_report, setting_skip_guide,
			setting_time_stamp;
	private RelativeLayout setting_layout;
	private ScrollView log_layout;// 顯示數據

	// 其他
	private Intent intent = new Intent();
	private GlobalVariable globalVariable;// 全域變數
	private DrawLine drawLine;
	/**
	 * P1x and P1y are logged as WidthPixel / 2 and HeightPixel / 2 in integer division; with these
	 * defaults that gives 2016 and 1512.
	 */
	private int WidthPixel = 4032;
	private int HeightPixel = 3024;
	private int DirectionType = 2;
	private int OldDirectionType = 2;
	private int Mode = 2;// 模式：1三軸、2四邊形
	private int OldMode = 2;
	private double pitch = 0, Oldpitch = 0;
	private double Xd = 0;// iPin pitch
	private double roll = 0, Oldroll = 0;
	private double Yd = 0;// iPin roll
	private int angle = 999;
	private boolean iPinType = false;
	private boolean isCamera = true;
	private boolean isPhoto = false;// 是否手動點選設定圖
	private boolean isDrag = false;// 是否點選Target
	private int SaveLaserX = 0, SaveLaserY = 0;// 記錄鐳射點資料
	private double SetDline = 0d, OldDline = 0d;// 設定/記錄D值
	private int ChangePoint = 1;
	private boolean isFlash = false;// 閃光燈開關，預設關閉
	private int PointCount = 0;// 繪圖點數
	private int GuideVideoNum = 1, SavePhotoNum = 0;

	/**
	 * MenuNum stays 0 until a flow is chosen; MenuPage runs 0 to 2.
	 */
	private int MenuNum = 0, MenuPage = 0;

	// 校正
	private boolean fixdata = false, editmode = false;
	// 校正數值
	private double Lx, Ly, th1x, th1y, th2x, th2y, th1xc, th1yc, th2xc, th2yc,
			Luy = 2.5;

	// 紙張
	private double setWidth = 29.7, setHeight = 21.0;

	// 儲存圖片
	private Bitmap saveimage, oldimage;

	// 畫面
	private RelativeLayout check_camera_layout, main_layout, mode_layout,
			unit_layout;
	private ImageView Home, main_select_1, main_select_2, main_select_4,
			camera_back, camera_left, camera_mid;

	private DrawHorizon drawHorizon;
	private ImageView CameraImage, Mode2Image, SmallImage, Hint;
	private TextureView CameraView;// 相機畫面
	private ImageView Measure, PreviewBack, PreviewNext;// 測量、回上頁、下一步
	private ImageView PointA, PointB, PointC, PointD;// 鐳射點
	private ImageView Target;// 十字線
	private RelativeLayout Mode2View;// 模式2繪圖
	// 模式、單位選單
	private ImageView BtnMode, BtnUnit;// 模式、單位選單
	private ImageView BtnArea, BtnThreeDimension, BtnCM, BtnM, BtnInch, BtnFeet,
			BtnSave, BtnFlash, BtnBack, BtnCalib;

	// 導覽部分
	private RelativeLayout guide_layout;
	private ImageView guide_back, GuideOpen, GuideClose, guide_next,
			guide_center_pic, guide_center_pic_1, guide_center_pic_2,
			guide_center_pic_3;

	// 計時器
	private Timer clTimer = new Timer();
	private CloseLaserTimer closeLaserTimer = new CloseLaserTimer();
	/**
	 * TimerTask.run executes on the Timer's own thread, so it only posts message 6 to handler and
	 * touches no views.
	 */
	private class CloseLaserTimer extends TimerTask {
		@Override
		public void run() {
			Message message = new Message();
			message.what = 6;
			handler.sendMessage(message);
		}
	}

	// 菜單
	private RelativeLayout menu_layout, paper_layout;
	private ImageView MenuSub, menu_select_next, menu_select_back,
			menu_select_1, menu_select_2, menu_select_3, paper_letter, paper_a4,
			paper_custom, paper_back;

	private int GuideType, TimeStampType, SkipGuideType;

	// 畫面文字格式
	DecimalFormat df;
	private Handler handler;

	@Override
	public void onClick(View v) {
		// A Message may be sent only once, so each branch below sends this one at most once.
		Message message = new Message();
		switch (v.getId()) {
		case R.id.setting_pdf:
			intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(getString(R.string.Help_2D_PDF)));
			startActivity(intent);
			break;
		case R.id.setting_faq:
			intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(getString(R.string.Help_2D_FAQ)));
			startActivity(intent);
			break;
		case R.id.setting_web:
			intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(getString(R.string.Help_2D_URL)));
			startActivity(intent);
			break;
		case R.id.setting_report:
			ShowLog("*** Error report ***");
			ErrorReport();
			break;
		case R.id.setting_skip_guide:
			// Toggles between 0 and 1: (0 + 1) % 2 = 1 and (1 + 1) % 2 = 0. The value is stored
			// through UpdateData before SetConfig runs.
			SkipGuideType = (SkipGuideType + 1) % 2;
			globalVariable.UpdateData("SkipGuideType",
					String.valueOf(SkipGuideType));
			SetConfig();
			break;
		case R.id.setting_time_stamp:
			TimeStampType = (TimeStampType + 1) % 2;
			globalVariable.UpdateData("TimeStampType",
					String.valueOf(TimeStampType));
			SetConfig();
			break;
		case R.id.menu_setting:
			// A press closes the log if it is open, otherwise the settings panel if that is open.
			// Only when both are closed does it hide other pop-ups and open settings.
			if (log_layout.getVisibility() == View.VISIBLE) {
				log_layout.setVisibility(View.GONE);
			} else if (setting_layout.getVisibility() == View.VISIBLE) {
				setting_layout.setVisibility(View.GONE);
			} else {
				ShowView(null, null);
				setting_layout.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.Measure:
			ShowView(null, null);
			// 導引畫面1、2時避免給點
			if (MenuNum == 0) {
				main_select_1.performClick();
				return;
			}
			if (isCamera) {
				// 檢查藍芽
				if (globalVariable.BLE.mBluetoothAdapter != null
						&& globalVariable.BLE.mBluetoothAdapter.isEnabled()) {
					// While the settings panel is open, Measure does nothing.
					if (setting_layout.getVisibility() == View.VISIBLE)
						break;
					if (globalVariable.BLE.isConnect()) {
						// iPinType false means the laser is off for this session. The first press
						// turns it on and starts the timer, and later presses check the angle.
						// main_select_1 resets it to false.
						if (iPinType) {
							CheckAngle();// 檢查角度
						} else {
							iPinType = true;
							// 開啟鐳射（可能原本離開與設定畫面，或關閉相機預覽）
							if (CameraView.getVisibility() == View.GONE) {
								// The camera and its layout are reopened only when the preview was
								// hidden.
								CameraView.setVisibility(View.VISIBLE);// 啟用CameraView
								// 打開相機
								restartCamera();
								// 開啟所有功能
								OpenCameraLayout();
							}
							// 打開鐳射點
							globalVariable.BLE.sendData("O");
							// 啟動計時器（30秒無動作關閉鐳射）
							try {
								// A TimerTask cannot be scheduled again once it was scheduled or
								// cancelled, and a cancelled Timer takes no new tasks. So both are
								// replaced before each 30000 ms (30 s) schedule, and every press
								// that gets here restarts the countdown.
								closeLaserTimer.cancel();// 取消器
								closeLaserTimer = new CloseLaserTimer();
								clTimer.purge();
								clTimer.cancel();// 取消排程
								clTimer = new Timer();// 建立新的清單
								clTimer.schedule(closeLaserTimer, 30000);// 30秒後執行
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							Measure.setBackgroundResource(R.drawable.btn_measure);
						}
					} else {
						// Bluetooth is on but the device is not connected: show the error and post
						// message 6.
						globalVariable.ShowError(
								"", getString(R.string.BLE_NoLink));
						message.what = 6;
						handler.sendMessage(message);
					}
				} else {
					ShowLog("未開啟藍芽");
					intent = new Intent();
					Intent intent = new Intent(
							BluetoothAdapter.ACTION_REQUEST_ENABLE);// 設定開啟藍芽
					// The request is started from globalVariable.activity, so request code 100 is
					// delivered to that activity.
					globalVariable.activity.startActivityForResult(intent, 100);// 開啟藍芽設定
				}
			} else {
				if (!fixdata) {
					if (BtnSave.getVisibility() == View.VISIBLE) {
						// Each path that could drop an unsaved result sets its own SavePhotoNum
						// before SaveAlert: 3001 Home or menu_back, 3002 MenuSub, 3003 Measure,
						// 3004 main_select_2. A new caller needs an unused code.
						SavePhotoNum = 3003;
						SaveAlert();
					} else {
						SetCameraAngle(true);
					}
				}
			}
			break;
		case R.id.Home:
		case R.id.menu_back:
			if (BtnSave.getVisibility() == View.VISIBLE) {
				SavePhotoNum = 3001;
				SaveAlert();
			} else {
				// 跳回首頁
				intent = new Intent();
				// finish() removes this screen so Back does not return to it.
				intent.setClass(M3D.this, M2D.class);
				startActivity(intent);
				finish();
			}
			break;
		case R.id.camera_left:
			// 左視
			Luy = 0;
			Lx = 3.0;
			// Ly works out to 1.8 - 3.6 = -1.8. Luy is zeroed and passed to drawLine before
			// measurement restarts.
			Ly = 1.8 - 3.6;
			drawLine.setLuy(Luy);
			main_select_1.performClick();
			break;
		case R.id.camera_mid:
			// 中視
			Luy = 0;
			Lx = 3.0;
			Ly = 0.6;
			drawLine.setLuy(Luy);
			main_select_1.performClick();
			break;
		case R.id.main_select_1:
			// 進入量測
			fixdata = false;
			// 999 is the value angle gets whenever measurement or calibration restarts.
			angle = 999;
			main_layout.setVisibility(View.GONE);
			ReadData();// 開啟並讀取資料
			// 預設動作
			iPinType = false;
			isCamera = true;
			EditMode(false);
			setEnableBtn(false);

			PointA.setVisibility(View.INVISIBLE);
			PointB.setVisibility(View.INVISIBLE);
			PointC.setVisibility(View.INVISIBLE);
			PointD.setVisibility(View.INVISIBLE);
			Target.setVisibility(View.INVISIBLE);
			Mode2View.setVisibility(View.INVISIBLE);
			drawLine.setVisibility(View.INVISIBLE);// 設定畫布不顯示
			drawHorizon.setVisibility(View.VISIBLE);
			Hint.setVisibility(View.VISIBLE);
			CameraImage.setVisibility(View.GONE);// 關閉底圖
			// The bitmaps are dropped here so the previous capture can be collected.
			CameraImage.setImageBitmap(null);// 釋放記憶體
			Mode2Image.setImageBitmap(null);// 釋放記憶體
			message.what = 6;
			handler.sendMessage(message);
			MenuMode(MenuPage);
			break;
		case R.id.main_select_2:
			if (BtnSave.getVisibility() == View.VISIBLE) {
				SavePhotoNum = 3004;
				SaveAlert();
			} else {
				CalibrationMode();
			}
			break;
		case R.id.main_select_4:
			// 設定
			menu_setting.performClick();
			break;
		case R.id.menu_select_1:
			// 流程
			MenuNum = MenuPage * 3 + 1;
			SetCameraAngle(false);
			break;
		case R.id.menu_select_2:
			MenuNum = MenuPage * 3 + 2;
			SetCameraAngle(false);
			break;
		case R.id.menu_select_3:
			MenuNum = MenuPage * 3 + 3;
			SetCameraAngle(false);
			break;
		case R.id.menu_select_next:
			// MenuPage wraps within 0..2 in both directions. Changing the page count means
			// changing both bounds, here and in menu_select_back, along with the MenuNum formula.
			if (MenuPage < 2)
				MenuPage++;
			else
				MenuPage = 0;
			MenuMode(MenuPage);
			break;
		case R.id.menu_select_back:
			if (MenuPage > 0)
				MenuPage--;
			else
				MenuPage = 2;
			MenuMode(MenuPage);
			break;
		case R.id.MenuSub:
			if (BtnSave.getVisibility() == View.VISIBLE) {
				SavePhotoNum = 3002;
				SaveAlert();
			} else {
				main_select_1.performClick();
			}
			break;
		case R.id.paper_back:
			// 重選情境
			if (SkipGuideType == 1)
				main_select_1.performClick();
			else {
				GuideVideoNum = 1003;
				GuideMode(false);
			}
			break;
		case R.id.paper_letter:
			// Letter 28.0 * 21.6
			ShowLog("Letter");
			setWidth = 28.0;
			setHeight = 21.6;
			GuideVideoNum = 1004;
			GuideMode(false);
			break;
		case R.id.paper_a4:
			// A4 29.7 * 21.0
			ShowLog("A4");
			setWidth = 29.7;
			setHeight = 21.0;
			GuideVideoNum = 1004;
			GuideMode(false);
			break;
		case R.id.paper_custom:
			ShowLog("Custom");
			AlertDialog.Builder builder = new AlertDialog.Builder(M3D.this);
			builder.setTitle(getString(R.string.Custom_width_title));
			// 建立EditText
			final EditText et = new EditText(M3D.this);
			et.setSingleLine(true);
			// 顯示對話盒
			builder.setView(et);
			builder.setNeutralButton(getString(R.string.Cancel), null);// 按下取消
			builder.setPositiveButton(getString(R.string.OK),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (!et.getText().toString().trim().equals("")) {
								try {
									// The entry passes through globalVariable.ChangePoint before
									// parsing. Empty text, a parse failure or a value of 0 or less
									// all show NotNumber_msg. The height dialog opens only after a
									// positive width.
									setWidth = Double.parseDouble(globalVariable
											.ChangePoint(et.getText()
													.toString().trim()));
									if (setWidth <= 0) {
										globalVariable
												.ShowError(
														getString(R.string.Message),
														getString(R.string.NotNumber_msg));
									} else {
										ShowLog("setWidth:" + setWidth);
										AlertDialog.Builder builder2 = new AlertDialog.Builder(
												globalVariable.activity);
										builder2.setTitle(getString(R.string.Custom_height_title));
										// 建立EditText
										final EditText et2 = new EditText(
												globalVariable.activity);
										et2.setSingleLine(true);
										// 顯示對話盒
										builder2.setView(et2);
										builder2.setNeutralButton(
												getString(R.string.Cancel),
												null);// 按下取消
										builder2.setPositiveButton(
												getString(R.string.OK),
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface arg0,
															int arg1) {
														if (!et2.getText()
																.toString()
																.trim()
																.equals("")) {
															try {
																setHeight = Double.parseDouble(globalVariable
																		.ChangePoint(et2
																				.getText()
																				.toString()
																				.trim()));
																if (setHeight <= 0) {
																	globalVariable
																			.ShowError(
																					getString(R.string.Message),
																					getString(R.string.NotNumber_msg));
																} else {
																	ShowLog("setHeight:"
																			+ setHeight);
																	// Only a positive height moves on to guide step
																	// 1004; Cancel on either dialog leaves the flow
																	// where it was.
																	GuideVideoNum = 1004;
																	GuideMode(false);
																}
															} catch (Exception e) {
																e.printStackTrace();
																globalVariable
																		.ShowError(
																				getString(R.string.Message),
																				getString(R.string.NotNumber_msg));
															}
														} else {
															globalVariable
																	.ShowError(
																			getString(R.string.Message),
																			getString(R.string.NotNumber_msg));
														}
														// 隱藏軟鍵盤
														try {
															// getCurrentFocus can return null; the exception is
															// then caught and the keyboard is left as it is.
															InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
															imm.hideSoftInputFromWindow(
																	getCurrentFocus()
																			.getWindowToken(),
																	InputMethodManager.HIDE_NOT_ALWAYS);
														} catch (Exception ex) {
															ex.printStackTrace();
														}
													}
												});
										builder2.show();
									}
								} catch (Exception e) {
									e.printStackTrace();
									globalVariable
											.ShowError(
													getString(R.string.Message),
													getString(R.string.NotNumber_msg));
								}
							} else {
								globalVariable
										.ShowError(
												getString(R.string.Message),
												getString(R.string.NotNumber_msg));
							}
						}
					});
			builder.show();
			break;
		case R.id.SmallImage:
			ShowView(null, null);
			// 預覽小圖
			if (setting_layout.getVisibility() == View.VISIBLE)
				break;
			// 判斷校正
			if (!fixdata) {
				// 判斷有測量圖片
				if (SmallImage.getDrawable() != null) {
					// 初始化相關資料
					ReloadData();
					// A past capture is restored only outside calibration and when a thumbnail
					// exists; ReloadData runs before direction and mode are reapplied.
					setDirectionType(DirectionType);// 重選相機方向
					setMode(Mode);// 切換模式
					CameraView.setVisibility(View.GONE);// CameraView取消
					isCamera = false;
					isPhoto = false;
					message.what = 6;
					handler.sendMessage(message);
					saveimage = oldimage;
					CameraImage.setImageBitmap(saveimage);
					GetRedPoint();
				}
			}
			break;
		case R.id.BtnBack:
			if (fixdata) {
				GuideVideoNum = 1003;
				GuideMode(true);
			} else {
				main_select_1.performClick();
			}
			break;
		case R.id.BtnCalib:
			main_select_2.performClick();
			break;
		case R.id.BtnMode:
			// 開闔選單
			if (!fixdata) {
				// The mode menu opens only in direction type 1 and after a photo was picked by
				// hand (isPhoto).
				if (DirectionType == 1) {
					if (mode_layout.getVisibility() == View.VISIBLE) {
						ShowView(null, null);
					} else {
						if (isPhoto)
							ShowView(mode_layout, BtnMode);
					}
				}
			}
			break;
		case R.id.BtnArea:
			ShowView(null, null);
			ShowLog("*** 3D/Quadrangle start ***");
			// 設定模式2
			setMode(2);
			GetRedPoint();
			break;
		case R.id.BtnThreeDimension:
			ShowView(null, null);
			ShowLog("*** 3D/3Axes start ***");
			// 設定模式1
			setMode(1);
			GetRedPoint();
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
		case R.id.BtnInch:
			ShowView(null, null);
			BtnUnit.setBackgroundResource(R.drawable.btn_inch);
			drawLine.setUnit(3);// 1為CM 2為M 3為inch 4為feet
			ShowLog("*** Change Unit:Inch ***");
			break;
		case R.id.BtnM:
			ShowView(null, null);
			BtnUnit.setBackgroundResource(R.drawable.btn_m);
			drawLine.setUnit(2);// 1為CM 2為M 3為inch 4為feet
			ShowLog("*** Change Unit:M ***");
			break;
		case R.id.BtnCM:
			ShowView(null, null);
			BtnUnit.setBackgroundResource(R.drawable.btn_cm);
			drawLine.setUnit(1);// 1為CM 2為M 3為inch 4為feet
			ShowLog("*** Change Unit:CM ***");
			break;
		case R.id.BtnFeet:
			ShowView(null, null);
			BtnUnit.setBackgroundResource(R.drawable.btn_feet);
			drawLine.setUnit(4);// 1為CM 2為M 3為inch 4為feet
			ShowLog("*** Change Unit:Feet ***");
			break;
		case R.id.BtnSave:
			ShowView(null, null);
			ShowLog("*** SavePhoto Start ***");
			// 另存圖片
			SavePhoto(2002);// BMP
			SavePhoto(2001);// JPG
			ShowLineData();// 記錄文字
			ShowLog("*** SavePhoto End ***");
			// A visible BtnSave marks an unsaved result. Home, menu_back, MenuSub, Measure and
			// main_select_2 check it and ask SaveAlert first, so hide it only after the save calls
			// above.
			BtnSave.setVisibility(View.GONE);
			break;
		case R.id.BtnFlash:
			if (isFlash) {
				isFlash = false;
				BtnFlash.setBackgroundResource(R.drawable.camera_flash_off);
			} else {
				isFlash = true;
				BtnFlash.setBackgroundResource(R.drawable.camera_flash_on);
			}
			OpenFlash();
			break;
		case R.id.PreviewNext:
			ShowView(null, null);
			// PreviewNext has three states. It leaves edit mode, or computes results once points
			// are placed (isDrag). With nothing placed yet, it stores the captured photo and
			// angles and moves to guide step 1005.
			if (editmode) {
				EditMode(false);
				if (!fixdata)
					ShowLogData();// 顯示記錄文字
			} else if (isDrag) {
				// 數據是否足夠
				if (PointCount >= 5) {
					PreviewBack.setVisibility(View.GONE);
					PreviewNext.setVisibility(View.GONE);
					if (!fixdata)
						BtnSave.setVisibility(View.VISIBLE);
					Mode2View.setVisibility(View.INVISIBLE);// 關閉量測畫布
					isDrag = false;
					// 是否校正
					if (fixdata) {
						drawLine.setAngle(pitch, roll);
						// 顯示記錄單文字
						ShowLog("\n\n *** Calibrate input ***"
								+ "\nLuy:" + df.format(Luy)
								+ "\nType_Cam:"
								+ df.format(drawLine.getType_Cam()) + "\nLc1:"
								+ df.format(setWidth) + "\nLc2:"
								+ df.format(setHeight) + "\nD:"
								+ df.format(SetDline) + "\nP1x:"
								+ df.format(WidthPixel / 2) + "\nP1y:"
								+ df.format(HeightPixel / 2) + "\nP2x:"
								+ df.format(SaveLaserX) + "\nP2y:"
								+ df.format(SaveLaserY) + "\nPax:"
								+ df.format(drawLine.getsPointAx()) + ","
								+ df.format(drawLine.getsPointAy()) + "\nPbx:"
								+ df.format(drawLine.getsPointBx()) + ","
								+ df.format(drawLine.getsPointBy()) + "\nPcx:"
								+ df.format(drawLine.getsPointDx()) + ","
								+ df.format(drawLine.getsPointDy()) + "\nPdx:"
								+ df.format(drawLine.getsPointCx()) + ","
								+ df.format(drawLine.getsPointCy()));

						// Calibration values are copied and saved, and fixlogs marked, only when
						// GetCalibrate returns 0. Whatever it returns, fixdata is cleared, the
						// completion message shows and the flow restarts.
						if (drawLine.GetCalibrate() == 0) {
							// 儲存校正數
							Lx = drawLine.getLx();
							Ly = drawLine.getLy();
							th1xc = drawLine.getTh1xc();
							th1yc = drawLine.getTh1yc();
							th2xc = drawLine.getTh2xc();
							th2yc = drawLine.getTh2yc();
							th1x = drawLine.getTh1x();
							th1y = drawLine.getTh1y();
							th2x = drawLine.getTh2x();
							th2y = drawLine.getTh2y();
							// 顯示結果數據
							ShowLog("\n\n *** Calibrate output ***"
									+ "\nLx:" + df.format(drawLine.getLx())
									+ "\nLy:" + df.format(drawLine.getLy())
									+ "\nth1xc:"
									+ df.format(drawLine.getTh1xc())
									+ "\nth1yc:"
									+ df.format(drawLine.getTh1yc())
									+ "\nth2xc:"
									+ df.format(drawLine.getTh2xc())
									+ "\nth2yc:"
									+ df.format(drawLine.getTh2yc()));
							// 顯示誤差數據
							ShowLog("\n\n *** Calibrate info ***"
									+ "\nDType_Cam:"
									+ df.format(drawLine.getDType_Cam())
									+ "\nDLc1:"
									+ df.format(drawLine.getDLc1())
									+ "\nDLc2:"
									+ df.format(drawLine.getDLc2())
									+ "\nDD:" + df.format(drawLine.getDD())
									+ "\nDLx:" + df.format(drawLine.getDLx())
									+ "\nDLy:" + df.format(drawLine.getDLy()));
							// 儲存圖片
							SavePhoto(2003);
							// 儲存資料
							SaveData();
							// 儲存記錄單文字
							ShowLogData();
							ShowLog("*** Calibration complete ***");
							globalVariable
									.execSQL("update fixlogs set chk = '1'");
						}
						fixdata = false;
						angle = 999;
						globalVariable.ShowError("", getString(R.string.
								CaliComp_msg));
						message.what = 6;
						handler.sendMessage(message);
						main_select_1.performClick();
					} else {
						// 顯示記錄單文字
						ShowLog("\n\n *** D3d/LenArea input ***" + "\nth1x:"
								+ df.format(drawLine.getTh1x()) + "\nth1y:"
								+ df.format(drawLine.getTh1y()) + "\nth2x:"
								+ df.format(drawLine.getTh2x()) + "\nth2y:"
								+ df.format(drawLine.getTh2y()) + "\nthgp:"
								+ df.format(Xd) + "\nthgr:" + df.format(Yd)
								+ "\nth2yc:" + df.format(drawLine.getTh2yc())
								+ "\nLx:" + df.format(Lx) + "\nLy:"
								+ df.format(Ly) + "\nD:"
								+ df.format(SetDline) + "\nP1x:"
								+ df.format(WidthPixel / 2) + "\nP1y:"
								+ df.format(HeightPixel / 2) + "\nPax:"
								+ df.format(drawLine.getsPointAx()) + ","
								+ df.format(drawLine.getsPointAy()) + "\nPbx:"
								+ df.format(drawLine.getsPointBx()) + ","
								+ df.format(drawLine.getsPointBy()) + "\nPcx:"
								+ df.format(drawLine.getsPointDx()) + ","
								+ df.format(drawLine.getsPointDy()) + "\nPdx:"
								+ df.format(drawLine.getsPointCx()) + ","
								+ df.format(drawLine.getsPointCy()));

						drawLine.setShowString(true);
						// Corners are logged and joined in the order A, B, D, C. Pcx reports point
						// D and Pdx point C, and L1 to L4 run AB, BD, DC, CA around the
						// quadrangle.
						switch (Mode) {
						case 1:
							// 顯示模式1結果數據
							ShowLog("\n\n *** D3d output ***" + "\nLab:"
									+ df.format(drawLine.getLineDC())  + "\nLac:"
									+ df.format(drawLine.getLineBD()) + "\nLad:"
									+ df.format(drawLine.getLineAD()) + "\nVCube:"
									+ df.format(drawLine.getLineAREA()));
							// 顯示模式1誤差數據
							ShowLog("\n\n *** D3d info ***" + "\nDth1x:"
									+ df.format(drawLine.getDth1x())
									+ "\nDth1y:"
									+ df.format(drawLine.getDth1y())
									+ "\nDth2x:"
									+ df.format(drawLine.getDth2x())
									+ "\nDth2y:"
									+ df.format(drawLine.getDth2y())
									+ "\nDthgp:"
									+ df.format(drawLine.getDthgp())
									+ "\nDthgr:"
									+ df.format(drawLine.getDthgr())
									+ "\nDth2yc:"
									+ df.format(drawLine.getDth2yc())
									+ "\nDLx:" + df.format(drawLine.getDLx())
									+ "\nDLy:" + df.format(drawLine.getDLy())
									+ "\nDD:" + df.format(drawLine.getDD()));
							break;
						case 2:
							// 顯示模式2結果數據
							ShowLog("\n\n *** LenArea output ***" + "\nL1:"
									+ df.format(drawLine.getLineAB()) + "\nL2:"
									+ df.format(drawLine.getLineBD())  + "\nL3:"
									+ df.format(drawLine.getLineDC())  + "\nL4:"
									+ df.format(drawLine.getLineCA()) + "\nArea:"
									+ df.format(drawLine.getLineAREA()));
							// 顯示模式2誤差數據
							ShowLog("\n\n *** LenArea info ***" + "\nDth1x:"
									+ df.format(drawLine.getDth1x())
									+ "\nDth1y:"
									+ df.format(drawLine.getDth1y())
									+ "\nDth2x:"
									+ df.format(drawLine.getDth2x())
									+ "\nDth2y:"
									+ df.format(drawLine.getDth2y())
									+ "\nDthgp:"
									+ df.format(drawLine.getDthgp())
									+ "\nDthgr:"
									+ df.format(drawLine.getDthgr())
									+ "\nDth2yc:"
									+ df.format(drawLine.getDth2yc())
									+ "\nDLx:" + df.format(drawLine.getDLx())
									+ "\nDLy:" + df.format(drawLine.getDLy())
									+ "\nDD:" + df.format(drawLine.getDD()));
							break;
						}
					}
				}
			} else {
				// 未測量
				if (fixdata) {
					// In calibration the thumbnail is cleared, so the SmallImage handler, which
					// needs a drawable, has nothing to restore.
					SmallImage.setImageDrawable(null);// 釋放記憶體
				} else {
					SmallImage.setImageBitmap(saveimage);
				}
				OldDline = SetDline;
				// Xd and Yd keep pitch and roll as of this capture; they go to drawLine and are
				// logged as thgp and thgr.
				Xd = Oldpitch = pitch;
				Yd = Oldroll = roll;
				drawLine.setAngle(Xd, Yd);
				drawLine.setDLine(SetDline);
				// 紀錄使用的模式
				OldDirectionType = DirectionType;
				OldMode = Mode;
				// 畫面及儲存圖1
				oldimage = saveimage;

				ShowLog("*** Preview Photo OK ***");
				GuideVideoNum = 1005;
				GuideMode(false);
			}
			break;
		case R.id.PreviewBack:
			// 導引畫面時不開啟相機
			if (MenuNum == 0) {
				main_select_1.performClick();
				return;
			}
			CameraStart();
			break;
		case R.id.guide_back:
			// Guide steps go back one at a time. 1002 goes to 1001 and 1003 restarts the flow.
			// 1004 goes to the paper menu when calibrating, else the flow menu, and 1005 goes to
			// the preview. Any other value does nothing.
			switch (GuideVideoNum) {
			case 1005: // 回到預覽畫面
				PreviewPhoto();
				break;
			case 1004: // 跳回尺寸選單
				// All four layouts are hidden first so that exactly one is shown afterwards.
				guide_layout.setVisibility(View.GONE);
				menu_layout.setVisibility(View.GONE);
				main_layout.setVisibility(View.GONE);
				paper_layout.setVisibility(View.GONE);
				if (fixdata)
					paper_layout.setVisibility(View.VISIBLE);
				else
					menu_layout.setVisibility(View.VISIBLE);
				break;
			case 1003: // 跳回流程選單
				main_select_1.performClick();// 返回首頁
				break;
			case 1002: // 跳回導引1001
				GuideVideoNum = 1001;
				GuideMode(false);
				break;
			}
			break;
		case R.id.guide_next:
			GuideMode(true);
			break;
		case R.id.guide_center_pic:
			PlayGuideVideo(0);
			break;
		case R.id.guide_center_pic_1:
			PlayGuideVideo(1);
			break;
		case R.id.guide_center_pic_2:
			PlayGuideVideo(2);
			break;
		case R.id.guide_center_pic_3:
			PlayGuideVideo(3);
			break;
		// The choice is stored at once through SaveData.
		case R.id.GuideOpen:
			GuideType = 1;
			SaveData();
			break;
		case R.id.GuideClose:
			GuideType = 0;
			SaveData();
			break;
		case R.id.camera_back:
			check_camera_layout.setVisibility(View.GONE);
			break;
		default:
		}
	}
}
