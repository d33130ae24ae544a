package com.ixvifen.ipinrulerpro;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

/**
 * 量測畫面，承載各個檢視元件
 */
public class M3D extends Activity implements View.OnTouchListener, View.OnClickListener, View.OnLongClickListener {

    private DrawHorizon drawHorizon;
    private DrawLine drawLine;

    private RelativeLayout exposure_layout;

    private int MenuPage = 0;

    private double Lx, Ly;

    private String IDFV;

    private double th1xc, th1yc, th2xc, th2yc, th1x, th1y, th2x, th2y;
    private TextView Motion_Text;
    private ScrollView log_layout;
    private ImageView PointA, PointB, PointC, PointD;

    private Bitmap saveimage;

    private GlobalVariable globalVariable;

    private int FirstUse;
    private int DirectionType = 2;
    private int OldDirectionType = 2;

    private int FontColorType;
    private int GuideType;
    private int AutoSaveType;
    private int TimeStampType;
    private int SkipGuideType;

    private int Mode = 2;
    private int OldMode = 2;

    private double Oldpitch = 0.0;
    private double Xd = 0.0;
    private double Oldroll = 0.0;
    private double Yd = 0.0;
    private double SetDline = 0.0;
    private double OldDline = 0.0;

    private boolean longclick = false, isExposure = false;
    private int NewExposureX = 0, NewExposureY = 0;


    private boolean FirstInit = false; // 是否曾將程式進行初始設定

    private boolean editmode = false; // 調整量測點的模式

    /**
     * 2.5 is used only until ReadData loads the stored value.
     */
    private double Luy = 2.5;

    /**
     * 螢幕完成布置後，使繪圖元件與顯示比例同步，並設定 4 個水平線按鈕的位置。
     * @param hasFocus 視窗是否取得焦點
     *
     * (1) 若尚未初始化，進行初始化，並設定 FixScale 座標系數
     *     使繪圖區 DrawHorizon.java 與繪圖區 DrawLine.java 的座標系數相同。
     *    （由於螢幕位置已確認，可取得水平器按鈕實際寬高）
     * (2) 取得 4 個水平線按鈕起點。
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (!this.FirstInit) {
            // The scale is set on both drawing views at once so their coordinate systems match.
            this.initData();
            // 將繪圖區座標系數儲存起來。DrawHorizon 與 DrawLine 相同。
            this.drawHorizon.setScale(FixScale.GetScale());
            this.drawLine.setScale(FixScale.GetScale());
            // 布置完成後已可取得元件實際寬度，將寬度除以2
            //（代表圓心）給 DrawLine 統一處理水平線點的起始位置
            this.drawLine.setPointWidth(this.PointA.getWidth() / 2);
        }

        // 如果水平線按鈕起點已設定，就套用該起點；否則以按鈕目前位置為起點。
        if (this.drawLine.getsPointAx() > 0) {
            this.SetViewLayout(this.PointA, this.drawLine.getsPointAx(), this.drawLine.getsPointAy(), true, true, false);
            this.SetViewLayout(this.PointB, this.drawLine.getsPointBx(), this.drawLine.getsPointBy(), true, true, false);
            this.SetViewLayout(this.PointC, this.drawLine.getsPointCx(), this.drawLine.getsPointCy(), true, true, false);
            this.SetViewLayout(this.PointD, this.drawLine.getsPointDx(), this.drawLine.getsPointDy(), true, true, false);
        } else if (this.PointA.getWidth() > 0) {
            // The half width is set again here because the first-init branch may have run before
            // layout gave a real width.
            this.drawLine.setPointWidth(this.PointA.getWidth() / 2);
            this.SetViewLayout(this.PointA, this.PointA.getLeft(), this.PointA.getTop(), false, false, false);
            this.SetViewLayout(this.PointB, this.PointB.getLeft(), this.PointB.getTop(), false, false, false);
            this.SetViewLayout(this.PointC, this.PointC.getLeft(), this.PointC.getTop(), false, false, false);
            this.SetViewLayout(this.PointD, this.PointD.getLeft(), this.PointD.getTop(), false, false, false);
        }
    }

    /**
     * 進行 資料儲存，並將儲存的資料 儲入Global 類別
     */
    private void SaveData() {
        this.globalVariable.UpdateData("IDFV", String.valueOf(this.IDFV));
        this.globalVariable.UpdateData("FirstUse", String.valueOf(this.FirstUse));
        this.globalVariable.UpdateData("FontColorType", String.valueOf(this.FontColorType));
        this.globalVariable.UpdateData("GuideType", String.valueOf(this.GuideType));
        this.globalVariable.UpdateData("AutoSaveType", String.valueOf(this.AutoSaveType));
        this.globalVariable.UpdateData("TimeStampType", String.valueOf(this.TimeStampType));
        this.globalVariable.UpdateData("SkipGuideType", String.valueOf(this.SkipGuideType));
        this.globalVariable.UpdateData("Luy", String.valueOf(this.Luy));
        this.globalVariable.UpdateData("Lx", String.valueOf(this.Lx));
        this.globalVariable.UpdateData("Ly", String.valueOf(this.Ly));
        this.globalVariable.UpdateData("th1xc", String.valueOf(this.th1xc));
        this.globalVariable.UpdateData("th1yc", String.valueOf(this.th1yc));
        this.globalVariable.UpdateData("th2xc", String.valueOf(this.th2xc));
        this.globalVariable.UpdateData("th2yc", String.valueOf(this.th2yc));
        this.globalVariable.UpdateData("th1x", String.valueOf(this.th1x));
        this.globalVariable.UpdateData("th1y", String.valueOf(this.th1y));
        this.globalVariable.UpdateData("th2x", String.valueOf(this.th2x));
        this.globalVariable.UpdateData("th2y", String.valueOf(this.th2y));
        this.globalVariable.UpdateData("MenuPage", String.valueOf(this.MenuPage));

        // Reading back right after writing keeps every field equal to its stored string form and
        // pushes the new values into drawLine.
        this.ReadData();
    }

    /**
     * 將值取出，並由 Global 類別取出資料
     */
    private void ReadData() {
        this.IDFV = String.valueOf(this.globalVariable.GetData("IDFV"));
        this.FirstUse = Integer.valueOf(this.globalVariable.GetData("FirstUse"));
        this.FontColorType = Integer.valueOf(this.globalVariable.GetData("FontColorType"));
        this.GuideType = Integer.valueOf(this.globalVariable.GetData("GuideType"));
        this.AutoSaveType = Integer.valueOf(this.globalVariable.GetData("AutoSaveType"));
        this.TimeStampType = Integer.valueOf(this.globalVariable.GetData("TimeStampType"));
        this.SkipGuideType = Integer.valueOf(this.globalVariable.GetData("SkipGuideType"));
        // Each stored double passes through ChangePoint before parsing; a value that still isn't
        // numeric makes parseDouble throw and aborts the whole read.
        this.Luy = Double.parseDouble(this.globalVariable.ChangePoint(this.globalVariable.GetData("Luy")));
        this.Lx = Double.parseDouble(this.globalVariable.ChangePoint(this.globalVariable.GetData("Lx")));
        this.Ly = Double.parseDouble(this.globalVariable.ChangePoint(this.globalVariable.GetData("Ly")));
        this.th1xc = Double.parseDouble(this.globalVariable.ChangePoint(this.globalVariable.GetData("th1xc")));
        this.th1yc = Double.parseDouble(this.globalVariable.ChangePoint(this.globalVariable.GetData("th1yc")));
        this.th2xc = Double.parseDouble(this.globalVariable.ChangePoint(this.globalVariable.GetData("th2xc")));
        this.th2yc = Double.parseDouble(this.globalVariable.ChangePoint(this.globalVariable.GetData("th2yc")));
        this.th1x = Double.parseDouble(this.globalVariable.ChangePoint(this.globalVariable.GetData("th1x")));
        this.th1y = Double.parseDouble(this.globalVariable.ChangePoint(this.globalVariable.GetData("th1y")));
        this.th2x = Double.parseDouble(this.globalVariable.ChangePoint(this.globalVariable.GetData("th2x")));
        this.th2y = Double.parseDouble(this.globalVariable.ChangePoint(this.globalVariable.GetData("th2y")));
        // MenuPage is the only integer routed through ChangePoint, and Integer.valueOf rejects any
        // string with a decimal part.
        this.MenuPage = Integer.valueOf(this.globalVariable.ChangePoint(this.globalVariable.GetData("MenuPage")));

        this.drawLine.setLx(this.Lx);
        this.drawLine.setLy(this.Ly);
        this.drawLine.setTh1xc(this.th1xc);
        this.drawLine.setTh1yc(this.th1yc);
        this.drawLine.setTh2xc(this.th2xc);
        this.drawLine.setTh2yc(this.th2yc);
        this.drawLine.setTh1x(this.th1x);
        this.drawLine.setTh1y(this.th1y);
        this.drawLine.setTh2x(this.th2x);
        this.drawLine.setTh2y(this.th2y);
        this.drawLine.setFontType(this.FontColorType);
    }

    private void ReloadData() {
        this.ReadData();

        this.getDevice();
        // getDevice runs first, then the saved pitch, roll, distance, direction and mode replace
        // the current values, so the lines are redrawn as they were.
        this.Xd = this.Oldpitch;
        this.Yd = this.Oldroll;
        this.SetDline = this.OldDline;
        this.DirectionType = this.OldDirectionType;
        this.Mode = this.OldMode;

        // 將 上下左右的角度 與 L距離 給繪圖元件畫線
        this.drawLine.setAngle(this.Xd, this.Yd);
        this.drawLine.setDLine(this.SetDline);
    }

    /**
     * 依 OpenImageID 讀取資料庫中的照片紀錄，並開啟該照片
     */
    private void CheckOpenPhoto() {
        // 跳脫單引號，避免 ID 內容改變查詢語句
        this.globalVariable.rawQuery("select * from datalist where id = '" + String.valueOf(this.globalVariable.OpenImageID).replace("'", "''") + "' and (type = '5' or type = '6') order by time desc,id desc limit 1");
        // The ID is cleared before the result is checked, so a given request opens at most once,
        // even when no row matches.
        this.globalVariable.OpenImageID = "";
        // Only the newest matching record is used; ties on time fall to the larger id.
        if (GlobalVariable.cursor.moveToNext()) {
            // This repeats the query's type filter, so any other type does nothing.
            switch (this.globalVariable.GetDBData("type")) {
                case "5":
                case "6":
                    // The file is looked up as TempDir/Project/<photo>.jpg; if it is absent, Photo
                    // and saveimage keep their earlier values.
                    File file = new File(this.globalVariable.TempDir + "/" + this.globalVariable.Project + "/" + this.globalVariable.GetDBData("photo") + ".jpg");
                    if (file.exists()) {
                        this.globalVariable.Photo = this.globalVariable.GetDBData("photo");

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // A sample size of 1 decodes the photo at full resolution.
                        options.inSampleSize = 1;
                        this.saveimage = BitmapFactory.decodeFile(file.getPath(), options);

                        this.OpenPhoto();
                    }
                    break;
            }
        }
        // The shared cursor is closed whether or not a row was found.
        GlobalVariable.cursor.close();
    }

    /**
     * 長按元件的處理
     *
     * @param v 長按的元件
     * @return 一律回傳 true，表示已處理長按事件
     */
    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long press, so no click follows on the same view.
        switch (v.getId()) {
            case R.id.setting_faq:      // 顯示記錄元件
                this.Motion_Text.setVisibility(View.VISIBLE);
                this.log_layout.setVisibility(View.VISIBLE);
                this.ShowLogView();
                break;
            case R.id.drawHorizon:    // 繪圖元件
                // The guard keeps a second long press from reopening the exposure panel while it
                // is showing.
                if (!this.isExposure) {
                    this.longclick = true;
                    this.isExposure = true;
                    // The exposure panel reappears at its last stored position.
                    this.SetViewLayout(this.exposure_layout, this.NewExposureX, this.NewExposureY, true, false, false);
                    this.exposure_layout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.Target:   // 進入調整量測點模式
                // A long press while already editing leaves edit mode untouched.
                if (!this.editmode) {
                    this.longclick = true;
                    this.EditMode(true);
                }
                break;
        }
        return true;
    }
}
