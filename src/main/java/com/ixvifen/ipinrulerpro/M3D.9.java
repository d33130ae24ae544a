package com.ixvifen.ipinrulerpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.ixvifen.Graphic;

import java.io.File;
import java.io.FileOutputStream;

public class M3D extends Activity implements View.OnTouchListener,View.OnClickListener,View.OnLongClickListener{
	private DrawLine drawLine;
	private GlobalVariable globalVariable;
	private Graphic graphic;
	private Bitmap oldimage;//重拍前的備份
	private Bitmap saveimage;//拍照儲存的照片

	private ImageView Home,BtnSave,PointA,PointB,PointC,PointD;

	//外接點的初始X and Y
	private int original_x1,original_y1,original_x2,original_y2,original_x3,original_y3,original_x4,original_y4;
	
	private double th1x;//左斜度
	private double th1y;//高斜度
	private double th2x;//右斜度
	private double th2y;//高斜度
	
	private short pR[],pG[],pB[],pY[],pCb[],pCr[];
	private Intent intent=new Intent();//平台的Intent
	
	private int WidthPixel=4032;
	private int HeightPixel=3024;
	
	private double ViewScale=1;//照片的縮放比例
	private int DirectionType=2;//模式型態 1=3D 2=牆面
	private int Mode=2;//設定的模式
	private double Xd=0;//左右角度
	private double Yd=0;//上下角度
	private boolean isCamera=true;//是否拍照後進入的標註
	
	//OpenPhoto
	private boolean isPhoto=false;
	private int SaveLaserX=0;//記錄開標註照片的紅點X
	private int SaveLaserY=0;//記錄開標註照片的紅點Y
	private double SetDline=0;
	private int PhotoDataCount=0;
	private int SavePhotoNum=0;
	
	private int MenuPage=0;
	
	private boolean fixdata=false;
	private int SetDevice=0;
	private int TimeStampType;

	private void GetFingerPoint(int x1,int y1)
	{
		ShowLog("*** GetFingerPoint("+x1+","+y1+") ***");
		// WidthPixel/320 is integer division, so 4032 gives 12, and PointWidth is 12×32 = 384. The
		// image must be at least this size both ways, or the clamped window start goes negative.
		int PointWidth=(int)Math.round(WidthPixel/320)*2*16;
		int x2=x1-PointWidth/2;//X起點
		int y2=y1-PointWidth/2;//Y起點
		
		// Keeps the square window inside the image. Near an edge the tap is then no longer at the
		// window centre.
		if(x2<0) x2=0;
		if(x2+PointWidth>saveimage.getWidth()) x2=saveimage.getWidth()-PointWidth;
		if(y2<0) y2=0;
		if(y2+PointWidth>saveimage.getHeight()) y2=saveimage.getHeight()-PointWidth;
		
		Bitmap bitmap=Bitmap.createBitmap(saveimage, x2, y2, PointWidth, PointWidth);
		int width=bitmap.getWidth();
		int height=bitmap.getHeight();
		// pR/pG/pB must hold width×height entries: 147456 for a 384 window.
		int[] pix=new int[width*height];
		bitmap.getPixels(pix, 0, width, 0, 0, width, height);
		
		double[] ivRedPoint=new double[2];
		// The window centre is used as the starting guess for the red-point search.
		ivRedPoint[0]=bitmap.getWidth()/2;
		ivRedPoint[1]=bitmap.getHeight()/2;
		
		for(int h=0;h<height;h++) {//計算RGB
			for(int w=0;w<width;w++) {
				int p=h*width+w;
				pR[p]=(short)((pix[p]&0xff0000)>>16);
				pG[p]=(short)((pix[p]&0x00ff00)>>8);
				pB[p]=(short)((pix[p]&0x0000ff)>>0);
			}
		}
		try
		{
			graphic.ImgSetSize(width, height, width);
			graphic.ImgSetRec(0, 0, width-1, height-1);
			graphic.ImgSetRGB(pR, pG, pB);
			graphic.ImgSetYCbCr(pY, pCb, pCr);
			graphic.RedPointInit();
			int error=graphic.RedPointLocateSpecific(PointWidth, ivRedPoint);
			// The found point is moved from window coordinates back to image coordinates around
			// the tap. On any error code the tap position is kept unchanged.
			if(error==0){
				x1=x1-PointWidth/2+(int)ivRedPoint[0];
				y1=y1-PointWidth/2+(int)ivRedPoint[1];
			}
			ShowLog("Err:"+error+" Point: "+x1+" , "+y1);
			ChangeTarget(x1,y1);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void GetSquarePoint()
	{
		ShowLog("*** GetSquarePoint ***");
		int saveWidth=400;//儲存的寬度
		int saveHeight=300;//儲存的高度
		// Fits the image into 400×300 while keeping its aspect ratio by using the smaller factor.
		// For 4032×3024 both factors are about 0.0992, which gives 400×300.
		float wScale=(float)saveWidth/saveimage.getWidth();
		float hScale=(float)saveHeight/saveimage.getHeight();
		float scale;
		if(wScale>hScale) scale=hScale;
		else scale=wScale;
		Matrix matrix=new Matrix();
		matrix.postScale(scale, scale);//長寬等比例縮放
		
		Bitmap bitmap=Bitmap.createBitmap(saveimage, 0, 0, saveimage.getWidth(), saveimage.getHeight(), matrix, true);
		int width=bitmap.getWidth();
		int height=bitmap.getHeight();
		int[] pix=new int[width*height];
		bitmap.getPixels(pix, 0, width, 0, 0, width, height);
		
		for(int h=0;h<height;h++) {//計算RGB & Y
			for(int w=0;w<width;w++) {
				int p=h*width+w;
				pR[p]=(short)((pix[p]&0xff0000)>>16);
				pG[p]=(short)((pix[p]&0x00ff00)>>8);
				pB[p]=(short)((pix[p]&0x0000ff)>>0);
				// The green channel is used as the Y plane. The arrays must hold up to 400×300 =
				// 120000 entries.
				pY[p]=(short)((pix[p]&0x00ff00)>>8);
			}
		}
		try
		{
			graphic.EdgeInit();
			
			graphic.ImgSetSize(width, height, width);
			graphic.ImgSetRGB(pR, pG, pB);
			graphic.ImgSetY(pY);
			
			graphic.A4Init();
			double[] dPoint=new double[8];
			int defaultX=10;
			
			// Every corner is preset to 10 before A4CornerPoints fills it.
			for(int i=0;i<dPoint.length;i++) dPoint[i]=defaultX;
			graphic.A4CornerPoints(dPoint);
			
			// Dividing by scale maps the corners back to full-resolution pixels.
			original_x1=(int)(dPoint[0]/scale);
			original_y1=(int)(dPoint[1]/scale);
			original_x2=(int)(dPoint[2]/scale);
			original_y2=(int)(dPoint[3]/scale);
			original_x3=(int)(dPoint[4]/scale);
			original_y3=(int)(dPoint[5]/scale);
			original_x4=(int)(dPoint[6]/scale);
			original_y4=(int)(dPoint[7]/scale);
			
			// This is half the marker view width in image pixels. Clamping to [PointWidth,
			// size−PointWidth] keeps each marker fully on the photo.
			int PointWidth=(int)(PointA.getWidth()/2/ViewScale);
			globalVariable.ShowLog("PointA.getWidth():"+PointA.getWidth());
			globalVariable.ShowLog("ViewScale:"+ViewScale);
			globalVariable.ShowLog("PointWidth:"+PointWidth);
			original_x1=original_x1<PointWidth?PointWidth:original_x1;
			original_x2=original_x2<PointWidth?PointWidth:original_x2;
			original_x3=original_x3<PointWidth?PointWidth:original_x3;
			original_x4=original_x4<PointWidth?PointWidth:original_x4;
			
			original_y1=original_y1<PointWidth?PointWidth:original_y1;
			original_y2=original_y2<PointWidth?PointWidth:original_y2;
			original_y3=original_y3<PointWidth?PointWidth:original_y3;
			original_y4=original_y4<PointWidth?PointWidth:original_y4;
			
			original_x1=original_x1>WidthPixel-PointWidth?WidthPixel-PointWidth:original_x1;
			original_x2=original_x2>WidthPixel-PointWidth?WidthPixel-PointWidth:original_x2;
			original_x3=original_x3>WidthPixel-PointWidth?WidthPixel-PointWidth:original_x3;
			original_x4=original_x4>WidthPixel-PointWidth?WidthPixel-PointWidth:original_x4;
			
			original_y1=original_y1>HeightPixel-PointWidth?HeightPixel-PointWidth:original_y1;
			original_y2=original_y2>HeightPixel-PointWidth?HeightPixel-PointWidth:original_y2;
			original_y3=original_y3>HeightPixel-PointWidth?HeightPixel-PointWidth:original_y3;
			original_y4=original_y4>HeightPixel-PointWidth?HeightPixel-PointWidth:original_y4;
			
			ShowLog("PointA: "+original_x1+" , "+original_y1);
			ShowLog("PointB: "+original_x2+" , "+original_y2);
			ShowLog("PointD: "+original_x3+" , "+original_y3);
			ShowLog("PointC: "+original_x4+" , "+original_y4);
			
			SetViewLayout(PointA, original_x1, original_y1, true, true, false);
	   		SetViewLayout(PointB, original_x2, original_y2, true, true, false);
	   		SetViewLayout(PointC, original_x3, original_y3, true, true, false);
	   		SetViewLayout(PointD, original_x4, original_y4, true, true, false);
	   		
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private void SaveAlert()//儲存照片提示
	{
		AlertDialog.Builder mbuilder=new AlertDialog.Builder(this);
		mbuilder.setTitle(getString(R.string.Save_Photo));
		mbuilder.setNegativeButton(getString(R.string.NO), new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				BtnSave.setVisibility(View.GONE);
				// SavePhotoNum picks the follow-up action, which runs whether or not the user
				// chose to save.
				switch(SavePhotoNum){
				case 3001://Home
					Home.performClick();
					break;
				case 3002://MenuMode
					MenuMode(MenuPage);
					break;
				case 3003://執行 SetCameraAngle 3D
					SetCameraAngle(true);
					break;
				case 3004://CalibrationMode
					CalibrationMode();
					break;
				}
			}
		});
		mbuilder.setPositiveButton(getString(R.string.YES), new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The save click runs first, so the photo is written before the follow-up action.
				BtnSave.performClick();
				switch(SavePhotoNum){
				case 3001://Home
					Home.performClick();
					break;
				case 3002://MenuMode
					MenuMode(MenuPage);
					break;
				case 3003://執行 SetCameraAngle 3D
					SetCameraAngle(true);
					break;
				case 3004://CalibrationMode
					CalibrationMode();
					break;
				}
			}
		});
		mbuilder.show();
	}
	private void SavePhoto(int isSave)//拍照 儲存
	{
		if(saveimage==null) return;
		
		th1x=drawLine.getTh1x();
		th1y=drawLine.getTh1y();
		
		th2x=drawLine.getTh2x();
		th2y=drawLine.getTh2y();
		SaveData();
		String filename=globalVariable.GetTime("MMddHHmmss");
		Bitmap newbitmap=Bitmap.createBitmap(saveimage.getWidth(), saveimage.getHeight(), Bitmap.Config.ARGB_8888);
		// Anti-aliasing off and width 1 make each drawPoint set exactly one pixel to pure black or
		// white, which keeps neighbouring bits from blending.
		Paint paint=new Paint();
		paint.setAntiAlias(false);
		paint.setStrokeWidth(1);
		paint.setColor(Color.BLACK);
		String SaveString="";
		String Version="";
		try
		{
			PackageInfo pinfo=getPackageManager().getPackageInfo(getPackageName(), 0);
			Version=pinfo.versionName;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		int CheckCode=333;
		ShowLog("CheckCode:"+CheckCode);
		// The field order and bit widths here must match the order of BinStr2Dec calls when the
		// photo is opened.
		SaveString=SaveString+Dec2BinStr(CheckCode,10);//辨別iPin標註照片

		ShowLog("Version:"+Version);
		// The parsed version is stored times 100, so 2.15 is stored as 215. Sixteen bits allow up
		// to 65535.
		SaveString=SaveString+Dec2BinStr((int)(Double.parseDouble(globalVariable.ChangePoint(Version))*100),16);//存入版本號
		
		ShowLog("Device:"+drawLine.getDevice());
		SaveString=SaveString+Dec2BinStr(drawLine.getDevice(),10);//存入儀器
		
		ShowLog("D:"+SetDline);
		// D is kept to two decimals: 12.34 becomes 1234. Twenty bits cap the stored value at
		// 1048575.
		SaveString=SaveString+Dec2BinStr((int)(SetDline*100),20);//存入基準長度
		
		ShowLog("RedPointX:"+SaveLaserX);
		SaveString=SaveString+Dec2BinStr(SaveLaserX,16);//存入紅點X
		
		ShowLog("RedPointY:"+SaveLaserY);
		SaveString=SaveString+Dec2BinStr(SaveLaserY,16);//存入紅點Y
		
		ShowLog("th1x:"+th1x);
		// Angles keep three decimals: 1.234 becomes 1234. On opening, values above 100 in
		// magnitude are rejected.
		SaveString=SaveString+Dec2BinStr((int)(th1x*1000),20);//存入th1x
		
		ShowLog("th1y:"+th1y);
		SaveString=SaveString+Dec2BinStr((int)(th1y*1000),20);//存入th1y
		
		ShowLog("th2x:"+th2x);
		SaveString=SaveString+Dec2BinStr((int)(th2x*1000),20);//存入th2x
		
		ShowLog("th2y:"+th2y);
		SaveString=SaveString+Dec2BinStr((int)(th2y*1000),20);//存入th2y
		
		ShowLog("Yd:"+Yd);
		SaveString=SaveString+Dec2BinStr((int)(Yd*100),16);//存入向量垂直(上下角度)
		
		if(DirectionType==2){
			ShowLog("Wall mode");
		}
		else{
			ShowLog("3D mode");
		}
		// Five bits. On opening, values above 5 become 1 and anything above 2 is then rejected.
		SaveString=SaveString+Dec2BinStr(DirectionType,5);//存入模式型態

		Canvas canvas=new Canvas(newbitmap);
		canvas.drawBitmap(saveimage, 0, 0, null);
		// Metadata is stored as one pixel per bit down column 0 from row 0, white for 1 and black
		// for 0. The layout totals 189 bits (10+16+10+20+16+16+4×20+16+5), so the photo must be at
		// least 189 pixels tall.
		for(int i=0;i<SaveString.length();i++)//將資料寫入新照片的第0條直線
		{
			if(SaveString.substring(i, i+1).equals("1")) paint.setColor(Color.WHITE);
			else paint.setColor(Color.BLACK);
			canvas.drawPoint(0, i, paint);
		}
		
		File file=null;
		// 2001 draws the overlay and writes a timestamped project JPEG, a 400-pixel thumbnail and
		// a data-list row.
		if(isSave==2001)//產生專案照片
		{
			drawLine.setTimeStamp(TimeStampType);
			drawLine.Draw(canvas,true);
			paint.setAntiAlias(false);
			String FileName=globalVariable.GetTime("yyyyMMddHHmmssSSS");//產生照片檔名
			globalVariable.ShowError("", getString(R.string.SavePhoto_msg));
			try {
				String SaveName=globalVariable.TempDir+"/"+globalVariable.Project+"/"+FileName+".jpg";
				FileOutputStream fos = new FileOutputStream(SaveName);
				newbitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();

				File filetmp=new File(globalVariable.TempDir+"/"+globalVariable.Project+"/"+FileName+".jpg");
				if(filetmp.exists())//再去壓縮小圖
				{
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 1;
					Bitmap bitmapTmp = BitmapFactory.decodeFile(filetmp.getPath(), options);		
					Matrix matrixTmp=new Matrix();
					int SaveWidth=400;//儲存的寬度
					// The longer side is scaled to 400: 4032×3024 becomes 400×300.
					int width=bitmapTmp.getWidth()>bitmapTmp.getHeight()?bitmapTmp.getWidth():bitmapTmp.getHeight();
					float scale=(float)SaveWidth/width;
					matrixTmp.postScale(scale, scale);//長寬等比例縮放
					matrixTmp.postRotate(0);
					Bitmap resizeBitmapTmp = Bitmap.createBitmap(bitmapTmp, 0, 0, bitmapTmp.getWidth(), bitmapTmp.getHeight(), matrixTmp,true);
					
					String saveimage=globalVariable.TempDir+"/"+globalVariable.Project+"/"+FileName+"_m.jpg";
					FileOutputStream fos2 = new FileOutputStream(saveimage);
					resizeBitmapTmp.compress(Bitmap.CompressFormat.JPEG, 100, fos2);
					fos2.flush();
					fos2.close();

					Intent intent1=new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					file=new File(saveimage);
					Uri uri2=Uri.fromFile(file);
					intent1.setData(uri2);
					sendBroadcast(intent1);

					globalVariable.InsertDataList("6", 1, FileName, globalVariable.GetTime("yyyy/MM/dd HH:mm:ss"), "", "", 0.0);
					globalVariable.execSQL("update datalist set source = '1' where photo = '"+FileName+"'");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			String PathName=globalVariable.FilesDir+"iPin_"+filename+".png";
			// 2002 saves without the overlay. 2003 and 2004 draw it and use fixed names, so each
			// save replaces the previous file.
			switch(isSave){
			case 2002://儲存M3D
				PathName=globalVariable.FilesDir+"iPin_"+filename+".png";
				break;
			case 2003://設置側牆角度
				drawLine.setTimeStamp(TimeStampType);
				drawLine.Draw(canvas,true);
				paint.setAntiAlias(false);
				PathName=globalVariable.TempDir+"/"+"image1.jpg";
				break;
			case 2004://校正模式
				drawLine.setTimeStamp(TimeStampType);
				drawLine.Draw(canvas,true);
				paint.setAntiAlias(false);
				PathName=globalVariable.TempDir+"/"+"image.jpg";
				break;
			}
			
			try {
				FileOutputStream fos = new FileOutputStream(PathName);
				newbitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();

				Intent intent1=new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				file=new File(PathName);
				Uri uri2=Uri.fromFile(file);
				intent1.setData(uri2);
				sendBroadcast(intent1);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void OpenPhoto()//開啟照片
	{
		if(saveimage==null) return;
		ShowLog("*** OpenPhoto Start ***");
		Bitmap bitmap=Bitmap.createBitmap(saveimage, 0, 0, 1, saveimage.getHeight());//取第0條直線判斷是否為標註照片
		int width=bitmap.getWidth();
		int height=bitmap.getHeight();
		int[] pix=new int[width*height];
		bitmap.getPixels(pix, 0, width, 0, 0, width, height);
		
		int[] Number=new int[height];
		for(int h=0;h<height;h++) {
			int w=0;
			int p=h*width+w;
			// Each row's value is R+G+B, from 0 for black to 765 for white. The bit decision is
			// made from this sum.
			int pixcolor=(((pix[p]&0xff0000)>>16)+((pix[p]&0x00ff00)>>8)+((pix[p]&0x0000ff)>>0));
			Number[h]=pixcolor;
			
		}//讀出第0條直線的像素值
		
		boolean Check=false;
		
		// The device-less layout is tried first. OpenCase2 is attempted only if it fails.
		if(OpenCase1(Number,saveimage.getWidth(),saveimage.getHeight())) Check=true;
		if(!Check&&OpenCase2(Number,saveimage.getWidth(),saveimage.getHeight())) Check=true;
		if(Check)//辨別為iPin照片
		{
			PhotoDataCount=0;
			ShowLog("CheckCode:"+(int)BinStr2Dec(Number,10));
			ShowLog("Version:"+BinStr2Dec(Number,16)/100);
			ShowLog("Device:"+SetDevice);
			ShowLog("D:"+SetDline);
			ShowLog("RedPointX:"+SaveLaserX);
			ShowLog("RedPointY:"+SaveLaserY);
			ShowLog("th1x:"+th1x);
			ShowLog("th1y:"+th1y);
			ShowLog("th2x:"+th2x);
			ShowLog("th2y:"+th2y);
			ShowLog("Xd:"+Xd);
			ShowLog("Yd:"+Yd);
			ShowLog("DirectionType:"+DirectionType);
			// Any type other than 1, including 0, is opened as wall mode.
			if(DirectionType==1){
				ShowLog("3D mode");
			}
			else {
				DirectionType=2;
				ShowLog("Wall mode");
			}
			
			drawLine.setTh1x(th1x);
			drawLine.setTh1y(th1y);
			
			drawLine.setTh2x(th2x);
			drawLine.setTh2y(th2y);

			drawLine.setAngle(Xd, Yd);
			drawLine.setDLine(SetDline);
			drawLine.setDevice(SetDevice);
			drawLine.setSaveLaser(SaveLaserX,SaveLaserY);
			ChangeTarget(SaveLaserX,SaveLaserY);
			
			fixdata=false;
			isCamera=false;

			isPhoto=true;
			
			setDirectionType(DirectionType);

			setMode(DirectionType);
			ShowLog("*** OpenPhoto End ***");
			GetRedPoint();
		
		}
		else
		{
			// If the column holds no valid data, the image from before the reload is restored.
			saveimage=oldimage;
			ReloadData();
			ShowLog("*** OpenPhoto Fail ***");
			globalVariable.ShowError("", getString(R.string.OpenError_msg));
		}
	}

	/**
	 * Reads the older layout with no 10-bit device field, so every later field is shifted 10 rows
	 * up compared with what SavePhoto now writes. Fields are committed only after every range
	 * check and the check code pass. A failed parse leaves the current measurement untouched.
	 */
	private boolean OpenCase1(int[] Number,int oWidth,int oHeight){//無儀器欄位的格式
		ShowLog("OpenCase1(無SetDevice格式)");
		// Reset so that reading starts at row 0. Each BinStr2Dec call consumes the next field in
		// order.
		PhotoDataCount=0;
		int oCheckCode=(int)BinStr2Dec(Number,10);//辨別iPin標註照片
		
		// The version is read only to advance past its 16 bits.
		BinStr2Dec(Number,16);//版本號
		
		double oSetDline=BinStr2Dec(Number,20)/100.0;//D
		
		int oRedPointX=(int)BinStr2Dec(Number,16);//紅點X
		int oRedPointY=(int)BinStr2Dec(Number,16);//紅點Y
		
		double oth1x=BinStr2Dec(Number,20)/1000.0;//th1x
		double oth1y=BinStr2Dec(Number,20)/1000.0;//th1y
		double oth2x=BinStr2Dec(Number,20)/1000.0;//th2x
		// th2y is stored before Yd, so it must be read here even though it is scaled later.
		double oth2yRaw=BinStr2Dec(Number,20);//th2y
		
		double oYd=BinStr2Dec(Number,16)/100.0;//Y角
		double oth2y=oth2yRaw/1000.0;
		
		int oDirectionType=(int)BinStr2Dec(Number,5);
		// An out-of-range value of 6–31 falls back to 1 (3D). Values 3–5 fail the check below.
		if(oDirectionType>5) oDirectionType=1;
		
		if(oSetDline<0){
			ShowLog("Error oSetDline("+oSetDline+") < 0");
			return false;
		}
		
		if(oRedPointX>oWidth||oRedPointX<0){
			ShowLog("Error RedPointX("+oRedPointX+") > width("+oWidth+") || SaveLaserX < 0");
			return false;
		}
		
		if(oRedPointY>oHeight||oRedPointY<0){
			ShowLog("Error RedPointX("+oRedPointY+") > height("+oHeight+") || SaveLaserY < 0");
			return false;
		}
		
		if(Math.abs(oth1x)>100||Math.abs(oth1y)>100||Math.abs(oth2x)>100||Math.abs(oth2y)>100){
			ShowLog("Error th1x("+oth1x+") or th1y("+oth1y+") or th2x("+oth2x+") or th2y("+oth2y+") > 100");
			return false;
		}
		
		if(oDirectionType<0||oDirectionType>2){
			ShowLog("Error DirectionType("+oDirectionType+") < 0 || > 2");
			return false;
		}
		
		if(oYd>180||oYd<-180){
			ShowLog("Error Yd("+oYd+") > 180 || < -180");
			return false;
		}
		
		if(oCheckCode==333){//辨別iPin標註照片
			SetDline=oSetDline;
			SaveLaserX=oRedPointX;
			SaveLaserY=oRedPointY;
			th1x=oth1x;
			th1y=oth1y;
			
			th2x=oth2x;
			th2y=oth2y;
			
			// Xd is not stored in the photo, so it always restarts at 0.
			Xd=0;
			Yd=oYd;
			DirectionType=oDirectionType;
			Mode=DirectionType;
			return true;
		}
		ShowLog("Error Check("+oCheckCode+") != 333");
		return false;
	}

}
