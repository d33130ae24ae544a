package com.ixvifen.ipinrulerpro;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class M2D extends Activity implements View.OnTouchListener,View.OnClickListener {
	//****** 變數 ******
	private GlobalVariable globalVariable;
	private M2DList m2DList;

	//位移
	private PointF Translate = new PointF(0,0);
	//放大倍率(原始 當前)
	private float OldRatio = 1,NowRatio = 1;

	//角度
	private int NowAngle = 1;

	//圖片大小
	private float NowSize = 1;

	//解決第一次重整
	private boolean FirstInit = false;

	//單位
	private int Unit = 0;

	//CAL模式狀態
	private boolean isCalMode = false;
	//重製模式狀態
	private boolean isEditMode = false;
	//選擇圖案
	private int MoveItem = 0;

	//定義位移
	private float offset = 50;

	//長按目前位置
	private String LongClickID = "";

	//教學頁面
	private int HelpPage = 0;

	//****** View ******
	//圖片
	private ImageView Mode2Image;
	//檔案名稱
	private TextView FileName;
	//繪圖
	private M2D_DrawImage drawImage;
	//手指
	private ImageView Finger,BtnDrawLog;
	//ListView
	private ListView listview;
	//長按後的Layout
	private RelativeLayout longclick1_layout,longclick2_layout,longclick_3d_layout;
	//角度 大小
	private SeekBar AngleBar, SizeBar;

	//****** Handler ******
	private Handler handler;

	//****** LisTenter *****
	//設定listener
	private BLEControl.OnBLEListener BLEListener;
	private BLEControl.OnDataListener DataListener;

	void initData(){
		//更新最後日期
		String LastDate = globalVariable.GetTime("yyyy/MM/dd HH:mm:ss");
		// Single quotes are doubled so the project name stays inside the SQL string literal.
		globalVariable.execSQL("update dataproject set lastdate = '" + LastDate + "' where project = '" + globalVariable.Project.replace("'", "''") + "'");

		globalVariable.MoveProjectFolder(globalVariable.Project);

		//讀取檔案名稱
		globalVariable.rawQuery("select * from dataproject where project = '" + globalVariable.Project.replace("'", "''") + "'");
		if (globalVariable.cursor.moveToNext()) {
			FileName.setText(globalVariable.GetDBData("number") + globalVariable.GetDBData("name"));
		}
		// The cursor is shared through globalVariable, so it is closed after each query before the
		// next one opens it.
		globalVariable.cursor.close();

		drawImage.setGlobalVariable(globalVariable);
		drawImage.setScale(FixScale.GetScale());
		// The 50-unit offset is scaled the same way as the drawing.
		offset = 50 *FixScale.GetScale();

		//產生所有資料
		globalVariable.Item = new ArrayList<GlobalVariable.DataItem>();
		m2DList = new M2DList(globalVariable);
		listview.setAdapter(m2DList);

		// 設置一個短按的事件監聽器
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// The row is chosen by its offset in this ordering (time, then id), so a tap only
				// opens the right entry if the list shows rows in this same order.
				globalVariable.rawQuery("select * from datalist where project = '" + globalVariable.Project.replace("'", "''") + "' order by time asc,id asc limit " + position + ",1");
				if (globalVariable.cursor.moveToNext()){
					switch (globalVariable.GetDBData("type")) {
						case "0" :
						case "1" :
						case "2" :
						case "3" :
						case "4" :
							if (isCalMode){
								SendCal(m2DList.ChangeDistance(globalVariable.GetDBData("type"), globalVariable.GetDBData("number"), globalVariable.GetDBData("distance")));
							}else if (isEditMode){
								GlobalVariable.DataItem Item = new GlobalVariable.DataItem();
								// Converts the view's center into image coordinates by undoing the
								// translation and then the zoom. For example, width 1000,
								// translateX -200 and ratio 2 give (200 + 500) / 2 = 350.
								int point2x = (int) ((-drawImage.getTranslateX() + (drawImage.getWidth() / 2)) / NowRatio);
								int point2y = (int) ((-drawImage.getTranslateY() + (drawImage.getHeight() / 2)) / NowRatio);
								int pow = 1;
								Item.Type = "1";
								Item.Point1 = new PointF(point2x,point2y);
								Item.Point2 = new PointF(0,0);
								Item.Point3 = new PointF(0,0);
								Item.Point4 = new PointF(0,0);
								Item.TSize = new Size(0,0);
								Item.Ratio = NowRatio;
								Item.Angle = 0;
								Item.Color = 1;
								Item.isEdit = false;
								// Type 2 number 3 gets exponent 2, type 3 number 4 gets 3, and all
								// others get 1; unit 2001 always stores "1".
								if (globalVariable.GetDBData("type").equals("2") && globalVariable.GetDBData("number").equals("3")){
									pow = 2;
								}else if (globalVariable.GetDBData("type").equals("3") && globalVariable.GetDBData("number").equals("4")){
									pow = 3;
								}

								if (Unit == 2001){
									Item.Pow = "1";
								}else{
									Item.Pow = String.valueOf(pow);
								}

								if (globalVariable.GetDBData("type").equals("4")){
									Item.Text = globalVariable.GetDBData("distance");
									Item.UnitName = "";
								}else{
									// Only type 0 is converted with ChangeFeet, and only when the
									// unit is 2002.
									if (globalVariable.GetDBData("type").equals("0") && (Unit == 2002)){
										Item.Text = m2DList.ChangeFeet(m2DList.ChangeDistance(globalVariable.GetDBData("type"), globalVariable.GetDBData("number"), globalVariable.GetDBData("distance")));
									}else{
										Item.Text = m2DList.ChangeDistance(globalVariable.GetDBData("type"), globalVariable.GetDBData("number"), globalVariable.GetDBData("distance"));
									}
									Item.UnitName = GetUnitName(Unit,pow);
								}

								globalVariable.Item.add(Item);
								SaveItem();
								drawImage.Update();

								BtnDrawLog.performClick();
							}
							break;
						case "5" :
						case "6" :
							if (!isEditMode && !isCalMode){
								File file = new File(globalVariable.TempDir + "/" + globalVariable.Project + "/"  + globalVariable.GetDBData("photo") + ".jpg");
								if (file.exists()) {
									globalVariable.Photo = globalVariable.GetDBData("photo");
									BitmapFactory.Options options = new BitmapFactory.Options();
									options.inSampleSize = 1;
									Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
									int degree = GetBitmapAngle(file.getPath());
									if (degree > 0){
										bitmap = rotateBitmapByDegree(bitmap,degree);
									}
									//讀取已儲存圖片位置
									drawImage.setVisibility(View.VISIBLE);
									drawImage.setBitmap(null);
									drawImage.setGlobalVariable(globalVariable);
									// The zoom is reset before the fit is computed, so loaded
									// items are positioned against ratio 1.
									OldRatio = NowRatio = 1;
									drawImage.setRatio(NowRatio);
									drawImage.setScale(FixScale.GetScale());
									float bW = (float) drawImage.getWidth() / bitmap.getWidth();
									float bH = (float) drawImage.getHeight() / bitmap.getHeight();
									int bWidth = bitmap.getWidth();
									int bHeight = bitmap.getHeight();

									// Only shrinks, keeping the aspect ratio; a bitmap that
									// already fits keeps its size. For example, a 1000x800 view
									// and a 2000x1000 bitmap give bW 0.5 and bH 0.8, so the result
									// is 1000x500.
									if (bitmap.getWidth() > drawImage.getWidth() || bitmap.getHeight() > drawImage.getHeight()) {
										if (bW > bH) {
											bWidth = (int) (bitmap.getWidth() * bH);
											bHeight = drawImage.getHeight();
										} else {
											bWidth = drawImage.getWidth();
											bHeight = (int) (bitmap.getHeight() * bW);
										}
									}

									// The integer difference is halved before it becomes a float,
									// so an odd difference loses half a pixel. In the example
									// above, bX is 0 and bY is 150.
									float bX = (drawImage.getWidth() - bWidth) / 2;
									float bY = (drawImage.getHeight() - bHeight) / 2;
									Translate.set(bX, bY);
									drawImage.setSize(bWidth,bHeight);
									drawImage.setTranslate(Translate.x, Translate.y);
									drawImage.setBitmap(bitmap);
									Mode2Image.setImageBitmap(bitmap);
									ViewGroup.LayoutParams layoutParams = Mode2Image.getLayoutParams();
									// Sized to the raw bitmap, not to the fitted size given to
									// drawImage.
									layoutParams.width = bitmap.getWidth();
									layoutParams.height = bitmap.getHeight();
									Mode2Image.setLayoutParams(layoutParams);

									EditMode(true);
									LoadItem();
									drawImage.Update();
								}
							}
							break;
					}
				}
				globalVariable.cursor.close();
			}
		});

		// 設置ListView 的長按事件監聽器
		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
										   int position, long id) {
				Finger.setVisibility(View.INVISIBLE);
				// Same row lookup as the short click. The row id is kept in LongClickID for the
				// chosen action, and rows with source "1" always get the 3D layout, whatever their
				// type.
				globalVariable.rawQuery("select * from datalist where project = '" + globalVariable.Project.replace("'", "''") + "' order by time asc,id asc limit " + position + ",1");
				if (globalVariable.cursor.moveToNext()){
					LongClickID = globalVariable.GetDBData("id");
					if (globalVariable.GetDBData("source").equals("1")){
						longclick_3d_layout.setVisibility(View.VISIBLE);
					}else {
						switch (globalVariable.GetDBData("type")) {
							case "0" :
							case "1" :
							case "2" :
							case "3" :
							case "4" :
								longclick2_layout.setVisibility(View.VISIBLE);
								break;
							case "5" :
							case "6" :
								longclick1_layout.setVisibility(View.VISIBLE);
								break;
						}
					}
				}
				globalVariable.cursor.close();

				// Returning true consumes the long press, so the short-click handler does not also
				// run.
				return true;
			}
		});

		// 旋轉Item
		AngleBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress is offset by 180, so progress 0 is -180 degrees and 180 is 0.
				NowAngle = progress - 180;
				// globalVariable.Item is emptied in initData, so this needs MoveItem to index an
				// existing item.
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
		// 縮放Item
		SizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The mapping is inverted: the maximum gives 1.0. With a maximum of 20, progress
				// 10 gives (20 - 10 + 10) / 10 = 2.0.
				NowSize = (float) (SizeBar.getMax() - progress + 10) / 10;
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

		//開啟手指動畫
		AnimationDrawable anim = (AnimationDrawable) Finger.getBackground();
		// start() does nothing on a running AnimationDrawable, so it is stopped first to restart
		// from the first frame.
		if (anim.isRunning()){
			anim.stop();
		}
		anim.start();

		//初始模式與單位
		SelectMode(1000,true);
		SelectUnit(2004);
		EditMode(false);

		//連接藍芽
		if (globalVariable.BLE == null){
			BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			globalVariable.BLE = new BLEControl();
			globalVariable.BLE.initial(globalVariable);
			globalVariable.BLE.setOnBLEListener(BLEListener);
 			globalVariable.BLE.setOnDataListener(DataListener);
			globalVariable.BLE.mBluetoothAdapter = bluetoothManager.getAdapter();
			globalVariable.BLE.scanLeDevice(true);
		}else{
			globalVariable.BLE.setOnBLEListener(BLEListener);
			globalVariable.BLE.setOnDataListener(DataListener);
		}

		//chk BLE狀態
		if (globalVariable.BLE.isConnect()){
			Message message = new Message();
			message.what = 2;
			handler.sendMessage(message);
		}else{
			globalVariable.BLE.scanLeDevice(true);
			Message message = new Message();
			message.what = 4;
			handler.sendMessage(message);
		}
		//進來先啟動量測
		MeasureMode(5001);

		//chk是否教學
		if (globalVariable.GetData("help2").equals("0"))HelpPage = 1;
	}

	private void initGlobalVariable(){
		//初始化
		globalVariable = (GlobalVariable)getApplicationContext();
		globalVariable.InitialView(this, this);
		globalVariable.NowPage = "m2d";
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Window focus can change many times, so FirstInit makes initData run only once, on the
		// first focus change.
		if (!FirstInit) {
			// 初始化資料
			initData();
			FirstInit = true;
		}
	}

	//****** Function *****

	private void InsertPhoto(String Type,int Number,String Photo,String Text,String Calculate,double Distance) {
		// Keeps at most two decimals: 3.14159 becomes "3.14" and 2.0 becomes "2".
		DecimalFormat df = new DecimalFormat("#.##");
		String CTime = globalVariable.GetTime("yyyy/MM/dd HH:mm:ss");
		globalVariable.execSQL("insert into datalist(project,type,number,photo,time,text,calculate,distance) values('" + globalVariable.Project.replace("'", "''") + "','" +
				Type.replace("'", "''") + "','" +
				Number + "','" +
				Photo.replace("'", "''") + "','" +
				CTime + "','" +
				Text.replace("'", "''") + "','" +
				Calculate.replace("'", "''") + "','" +
				df.format(Distance) + "')");
		m2DList.notifyDataSetChanged();
	}

	//****** DataItem *****

	private void InsertDataItem(String Type,
							    String Point1x,String Point1y,String Point2x,String Point2y,String Point3x,String Point3y,String Point4x,String Point4y,
							    String Ratio,String Angle,String Color,String Pow,String UnitName,String Text) {
		// Items are stored under the current Project and the Photo set when a photo was opened.
		globalVariable.execSQL("insert into dataitem(project,photo,type,point1x,point1y,point2x,point2y,point3x,point3y,point4x,point4y,ratio,angle,color,pow,unitname,text) values('" +
				globalVariable.Project.replace("'", "''") + "','" +
				globalVariable.Photo.replace("'", "''") + "','" +
				Type + "','" +
				Point1x + "','" +
				Point1y + "','" +
				Point2x + "','" +
				Point2y + "','" +
				Point3x + "','" +
				Point3y + "','" +
				Point4x + "','" +
				Point4y + "','" +
				Ratio + "','" +
				Angle + "','" +
				Color + "','" +
				Pow + "','" +
				UnitName.replace("'", "''") + "','" +
				Text.replace("'", "''") + "')");
	}

}
