/*
 * Draws measurement overlays on top of a photo or preview, and computes the edge lengths and area
 * those overlays label. Callers push state through setters: four screen points, four source-image
 * points, laser and camera parameters, phone angles, mode, unit and styling. Most of these setters
 * call invalidate, so onDraw runs Draw again. Draw first asks Calculate for lengths and area
 * according to DirectionType and Mode, and stores them in the Line fields. It then rebuilds its
 * paints, gets label anchors from Graphic, draws the edges with opacity tied to PointCount, and
 * writes the formatted labels. GetCalibrate derives the Lx, Ly and th*c values from a reference
 * sheet and then chains into Adjust, which derives th1x through th2y; the measurement calls in
 * Draw consume both sets, and setGlobalVariable must come before any draw.
 */
package com.ixvifen.ipinrulerpro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ixvifen.Graphic;
import com.ixvifen.calculate.Calculate;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * All results live in instance fields that Draw overwrites on each pass, so the getLine getters
 * report whatever the most recent draw computed.
 */
public class DrawLine extends View { //View继承类
    private GlobalVariable globalVariable;
    private Calculate calculate;
    private Graphic graphic;	//测量图形类创建

    /**
     * Multiplier applied to every text size, stroke width and margin in Draw, together with the
     * test-mode ratio.
     */
    private float Scale=1f;	//比例
    /**
     * Refreshed from the canvas in onDraw, so a later test-mode Draw can scale its sizes relative
     * to the on-screen width.
     */
    private float CanvasWidth=600;  //画布宽度
    /**
     * Value 1 sends the points through the Calculate 3D routines chosen by Mode, and 2 through the
     * wall routine; any other value leaves the Line fields untouched.
     */
    private int DirectionType=1; //1为3D测量，2为2D测量，两种模式
    /**
     * Chooses both the 3D calculation and, separately, the drawing layout: 1 draws three edges
     * meeting at D, and 2 draws the closed outline A-B-D-C with an area label.
     */
    private int Mode=1;	//1为2D看B边，2为面积测量
    /**
     * Picks the factor that Draw multiplies centimetre results by; values outside 1 to 4 keep
     * factor 1 and an empty unit suffix.
     */
    private int Unit=1;	//1为cm， 2为 m 3 为英寸 4 为英尺
    /**
     * Exactly 1 selects green text; every other value selects red.
     */
    private int FontType=0;	//0为红色，1为绿色
    private int FontColor=Color.rgb(230, 0, 18); //撤销颜色
    private int RedColor=Color.rgb(230, 0, 18); //红色
    private int GreenColor=Color.rgb(0, 145, 58); //绿色
    private int BlueColor=Color.rgb(0, 160, 233); //蓝色
    /**
     * Read only in test mode, where 1 stamps the current date and time in the bottom-right corner.
     */
    private int TimeStamp=0; //0为不显示，1为显示
    /**
     * Added to both x and y by setPointA through setPointD at the moment they are called, so
     * changing it later does not move points already set.
     */
    private float PointWidth=0; //+偏移量
    /**
     * Screen coordinates used for drawing; test mode overwrites them with the source coordinates.
     */
    private float[] PointA={0,0}; //截屏A实际坐标
    private float[] PointB={0,0}; //截屏B实际坐标
    private float[] PointC={0,0}; //截屏C实际坐标
    private float[] PointD={0,0}; //截屏D实际坐标
    /**
     * Source-image coordinates handed to Calculate for measurement and calibration; test mode also
     * draws them directly.
     */
    private double[] sPointA={0,0}; //传过来的A
    private double[] sPointB={0,0}; //传过来的B
    private double[] sPointC={0,0}; //传过来的C
    private double[] sPointD={0,0}; //传过来的D
    /**
     * Results written by Draw in centimetres before unit conversion; Mode 1 of the 3D path never
     * updates AB or CA.
     */
    private double LineAB=0; //画线A至B长度
    private double LineBD=0; //画线B至D长度
    private double LineDC=0; //画线D至C长度
    private double LineCA=0; //画线C至A长度
    private double LineAD=0; //画线A至D长度，做3D模式下垂直距离用
    private double LineAREA=0; //面积
    /**
     * Label anchor points returned by Graphic for the current canvas size.
     */
    private float[] StringAB={0,0}; //字符串AB显示位置
    private float[] StringBD={0,0}; //字符串BD显示位置
    private float[] StringDC={0,0}; //字符串DC显示位置
    private float[] StringCA={0,0}; //字符串CA显示位置
    private float[] StringAD={0,0}; //字符串AD垂直边显示位置
    private float[] StringAREA={0,0}; //面积显示位置
    private int Device=0;  //传感器类型
    /**
     * Photo resolution; its halves are passed to Calculate as the image centre.
     */
    private int WidthPixel=0; //取像分辨率宽
    private int HeightPixel=0; //分辨率高
    /**
     * Laser spot position in pixels, consumed by the wall measurement and by calibration.
     */
    private double SaveLaserX=0; //雷射点阵距离像素x
    private double SaveLaserY=0; //雷射点阵距离像素y
    /**
     * Laser distance in centimetres; it is printed in the footer after unit conversion.
     */
    private double DLine=0; //雷射距离
    /**
     * The th*c values come out of GetCalibrate and are the inputs Adjust reads.
     */
    private double th1xc=0; //雷射a1点阵像素x
    private double th1yc=0; //雷射a1点阵像素y
    private double th2xc=0; //雷射a2点阵像素x
    private double th2yc=0; //雷射a2点阵像素y
    /**
     * The th1x to th2y values come out of a successful Adjust and feed every measurement call in
     * Draw.
     */
    private double th1x=0; //雷射a1相机像素x
    private double th1y=0; //雷射a1相机像素y
    private double th2x=0; //雷射a2相机像素x
    private double th2y=0; //雷射a2相机像素y
    private double Luy=2.6; //相机偏移量
    private int Type_Cam=0; //desk5镜头型号
    private double Lx=0; //校正Lx
    private double Ly=0; //校正Ly
    private double Pitch=0; //手机角度pitch
    private double Roll=0; //手机角度roll
    /**
     * Reference sheet size for calibration; GetCalibrate may swap the two values to match the
     * marked rectangle's orientation, and the swap persists.
     */
    private double SetWidth=29.7; //标准校正宽度
    private double SetHeight=21; //标准校正高度
    /**
     * Wall result slots: length, width, area.
     */
    private double[] pRec={0, 0, 0}; //回传4边与面积
    /**
     * Single-element arrays act as out-parameters that Calculate's info calls fill; the matching
     * getters read element 0.
     */
    private double[] Dth1x=new double[1]; //相机像素角度x
    private double[] Dth1y=new double[1]; //相机像素角度y
    private double[] Dth2x=new double[1]; //相机像素角度x
    private double[] Dth2y=new double[1]; //相机像素角度y
    private double[] Dth1xc=new double[1]; //镜头a1点阵像素x
    private double[] Dth1yc=new double[1]; //镜头a1点阵像素y
    private double[] Dth2xc=new double[1]; //镜头a2点阵像素x
    private double[] Dth2yc=new double[1]; //镜头a2点阵像素y
    private double[] Dthgp=new double[1]; //手机角度pitch
    private double[] Dthgr=new double[1]; //手机角度roll
    private double[] DLx=new double[1]; //校正Lx
    private double[] DLy=new double[1]; //校正Ly
    private double[] DD=new double[1]; //雷射距离
    private double[] DLc1=new double[1]; //校正Lc1
    private double[] DLc2=new double[1]; //校正Lc2
    private int[] DType_Cam=new int[1]; //desk5镜头型号

    /**
     * All paints are rebuilt on every Draw, so any alpha or colour change made during one pass
     * never leaks into the next.
     */
    private Paint paint=null; ///绑定画笔
    private Paint subpaint=null; ///绑定副本画笔
    private Paint linepaint=null; ///绑定线本画笔
    private Paint boldlinepaint=null; ///绑定粗线本画笔
    private Paint fontpaint=null; ///绑定字体画笔
    private boolean ShowString=true; //是否显示string
    /**
     * Controls how many edges are drawn at full opacity; edges not yet reached are faded.
     */
    private int PointCount=1; //点数
//////////////////////////////////////类声明/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    DecimalFormat df =   new DecimalFormat( "#.##");

    //////////////////////////////////////初始化相关/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public DrawLine(Context context) {
        super(context);
    }
    public DrawLine(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

    }

    //////////////////////////////////////绘制界面/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onDraw(Canvas canvas) {
        // Recording the width before drawing keeps CanvasWidth current for any test-mode render
        // that follows.
        super.onDraw(canvas);
        CanvasWidth=canvas.getWidth();
        // Renders at ratio 1, using the screen points as they were set.
        Draw(canvas,false);
    }
    //////////////////////////////////////绘制对象/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public Canvas Draw(Canvas canvas,boolean test){
        float ratio=1;

        if(test){		  	//picture测试模式
            globalVariable.ShowLog("Canvas W:" + canvas.getWidth() + " H:" + canvas.getHeight());
            globalVariable.ShowLog("Photo W:" + WidthPixel + " H:" + HeightPixel);
            // Example: a 1920-pixel-wide photo with a 960-pixel screen canvas gives ratio 2, so
            // label text becomes 50*Scale*2 = 100 pixels.
            ratio=(float)WidthPixel/CanvasWidth;
            globalVariable.ShowLog("ratio:"+ratio);

            // Source coordinates replace the screen points here, which also drops any PointWidth
            // offset.
            PointA[0]=(float)sPointA[0];
            PointA[1]=(float)sPointA[1];
            PointB[0]=(float)sPointB[0];
            PointB[1]=(float)sPointB[1];
            PointC[0]=(float)sPointC[0];
            PointC[1]=(float)sPointC[1];
            PointD[0]=(float)sPointD[0];
            PointD[1]=(float)sPointD[1];

                // The stamp is drawn before the overlay; its subpaint is replaced further down, so
                // it does not affect later text.
                if(TimeStamp==1){ //显示测量时间
                    subpaint=new Paint();
                    subpaint.setAntiAlias(true);//防止边缘的锯齿
                    subpaint.setTextSize(40f*Scale*ratio);//设置字体大小
                    subpaint.setStrokeWidth(3f*Scale*ratio);//设置线粗
                    subpaint. setColor(Color.rgb(0xFF, 0x80, 0x00));//承载时间对象

                    SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");

                    String datestrSum = format.format(Calendar.getInstance().getTime());//获取年月日
                    float textwidth=this.getTextWidth(subpaint, datestrSum);
                    // The stamp is right-aligned by subtracting its measured width plus a
                    // 30*Scale*ratio margin from the canvas width, and placed the same margin
                    // above the bottom.
                    canvas.drawText(datestrSum, canvas.getWidth()-textwidth-30f*Scale*ratio, canvas.getHeight()-30f*Scale*ratio, subpaint);    //显示文字
                }
        }
        // A fresh Calculate is created per draw, so no measurement state carries over between
        // frames.
        calculate=new Calculate();

        // Calculate results are in centimetres; for example 150 cm with Unit 3 becomes 150*0.39371
        // = 59.06 inch, and with Unit 2 it becomes 1.5 m.
        double unit=1;
        String unitstr="";
        switch(Unit){
            case 1:
                unit=1;
                globalVariable.activity.getString(R.string.UnitCM);
                unitstr="cm";
                break;
            case 2:
                unit=0.01;
                globalVariable.activity.getString(R.string.UnitM);
                unitstr="m";
                break;
            case 3:
                unit=0.39371;
                globalVariable.activity.getString(R.string.UnitInch);
                unitstr="inch";
                break;
            case 4:
                unit=0.03281;
                globalVariable.activity.getString(R.string.UnitFeet);
                unitstr="feet";
                break;
        }
        // Localized captions for the footer line.
        String Unit_Distance = globalVariable.activity.getString(R.string.UnitDistance);
        String Unit_Area = globalVariable.activity.getString(R.string.UnitArea);
        switch (DirectionType) {
            case 1: //3D
                switch (Mode) {
                    case 1:  //Picture 3D      D3D
                        // These locals shadow the double fields of the same names; results are
                        // copied back through this once the call has filled them.
                        double[] LineDC = new double[1];
                        double[] LineBD = new double[1];
                        double[] LineAD = new double[1];
                        double[] LineAREA = new double[1];
                            // The direction is set before the points, and the points are passed in
                            // D, C, B, A order.
                            calculate.iPinD3dV2SetDir(0);   //3D模式
                            calculate.iPinD3dV2Set3D(th1x, th1y, th2x, th2y, Pitch, Roll, th2yc, Lx, Ly, DLine, WidthPixel / 2, HeightPixel / 2, sPointD[0], sPointD[1], sPointC[0], sPointC[1],
                                    sPointB[0], sPointB[1], sPointA[0], sPointA[1]);
                        calculate.iPinD3dV2(LineDC, LineBD, LineAD, LineAREA);//3D Picture
                        // Fills the debug out-arrays that the getDth and getD getters expose.
                        calculate.iPinD3dV2DebugInfo(Dth1x, Dth1y, Dth2x, Dth2y, Dthgp, Dthgr, Dth2yc, DLx, DLy, DD);
                        this.LineDC = LineDC[0];
                        this.LineBD = LineBD[0];
                        this.LineAD =LineAD[0];
                        this.LineAREA = LineAREA[0];
                        break;
                    case 2:  //Picture LW   3D模式               LenAreaV2
                        double[] LineAB = new double[1];
                        // Both case labels share one switch block, so LineBD, LineDC and LineAREA
                        // here are the double[] locals declared under case 1, freshly assigned;
                        // the fields are reached only through this.
                        LineBD = new double[1];
                        LineDC = new double[1];
                        double[] LineCA = new double[1];
                        LineAREA = new double[1];
                        //3D模式
                            calculate.iPinLenAreaV2SetDir(0);

                            // This routine takes the points in A, B, D, C order, unlike the D, C,
                            // B, A order of the 3D routine.
                            calculate.iPinLenAreaV2Set(th1x, th1y, th2x, th2y, Pitch, Roll, th2yc, Lx, Ly, DLine, WidthPixel / 2, HeightPixel / 2, sPointA[0], sPointA[1],
                                    sPointB[0], sPointB[1], sPointD[0], sPointD[1], sPointC[0], sPointC[1]);//3D Picture

                        calculate.iPinLenAreaV2(LineAB, LineBD, LineDC, LineCA, LineAREA);
                        calculate.iPinLenAreaV2DebugInfo(Dth1x, Dth1y, Dth2x, Dth2y, Dthgp, Dthgr, Dth2yc, DLx, DLy, DD);
                        this.LineAB = LineAB[0];
                        this.LineBD = LineBD[0];
                        this.LineDC = LineDC[0];
                        this.LineCA = LineCA[0];
                        this.LineAREA = LineAREA[0];
                        break;
                    default:
                        break;
                }
                break;
            case 2: //平面模式
                // The wall routine uses the full resolution, the laser spot and only th1x and th1y
                // of the adjusted angles.
                calculate.iPinWallSetWall(WidthPixel, HeightPixel, sPointA[0], sPointA[1], sPointB[0], sPointB[1], sPointC[0], sPointC[1], sPointD[0], sPointD[1], SaveLaserX, SaveLaserY, DLine, th1x, th1y);//WallLW
                calculate.iPinWall(pRec);
                // The wall result is a rectangle, so opposite edges share a value: length goes to
                // AB and DC, width to BD and CA. LineAD is not updated on this path.
                this.LineAB = pRec[0]; //取長
                this.LineDC = pRec[0];
                this.LineBD = pRec[1]; //取寬
                this.LineCA = pRec[1];
                this.LineAREA = pRec[2]; //取面積
                break;
            default:
                break;
        }

        // All widths and text sizes scale with Scale*ratio; at 1 and 1 the text is 50 pixels,
        // normal strokes are 3 pixels and the bold stroke is 10 pixels.
        paint=new Paint();
        paint.setAntiAlias(true);//防止边缘的锯齿
        paint.setTextSize(50f*Scale*ratio);//设置字体大小
        paint.setStrokeWidth(3f*Scale*ratio);//设置线粗
        paint.setColor(RedColor);//设置颜色

        // The white thin line drawn over each coloured bold line gives every edge a coloured
        // border around a white core.
        linepaint=new Paint();
        linepaint.setAntiAlias(true);//防止边缘的锯齿
        linepaint.setTextSize(50f*Scale*ratio);//设置字体大小
        linepaint.setStrokeWidth(3f*Scale*ratio);//设置线粗
        linepaint.setColor(0xFFFFFFFF);//设置颜色
        linepaint.setAlpha(255);

        boldlinepaint=new Paint();
        boldlinepaint.setAntiAlias(true);//防止边缘的锯齿
        boldlinepaint.setTextSize(50f*Scale*ratio);//设置字体大小
        boldlinepaint.setStrokeWidth(10f*Scale*ratio);//设置线粗
        boldlinepaint.setColor(RedColor);//设置颜色
        boldlinepaint.setAlpha(255);

        fontpaint=new Paint();
        fontpaint.setAntiAlias(true);//防止边缘的锯齿
        fontpaint.setTextSize(50f*Scale*ratio);//设置字体大小
        fontpaint.setStrokeWidth(3f*Scale*ratio);//设置线粗

        // Smaller paint used for the squared-unit superscript in the footer.
        subpaint=new Paint();
        subpaint.setAntiAlias(true);//防止边缘的锯齿
        subpaint.setTextSize(40f*Scale*ratio);//设置字体大小
        subpaint.setStrokeWidth(3f*Scale*ratio);//设置线粗
        subpaint.setColor(RedColor);//承载面积的画笔
        if(FontType!=1){
            fontpaint.setColor(RedColor);
            subpaint.setColor(RedColor);
        }else{
            fontpaint.setColor(GreenColor);
            subpaint.setColor(GreenColor);
        }

        df.applyPattern("0.00");

        // The layout is chosen by Mode alone, so DirectionType 2 still draws whichever layout Mode
        // names.
        switch (Mode) {
            case 1:  //Picture 3D

                graphic = new Graphic();
                // Graphic receives the corners in C, B, D, A order and returns three anchors, for
                // DC, BD and AD.
                double[] D3P=new double[8];
                D3P[0]=PointC[0];
                D3P[1]=PointC[1];
                D3P[2]=PointB[0];
                D3P[3]=PointB[1];
                D3P[4]=PointD[0];
                D3P[5]=PointD[1];
                D3P[6]=PointA[0];
                D3P[7]=PointA[1];
                graphic.Display3DSet(D3P);

                double[] L3D=new double[6];
                graphic.Display3D(canvas.getWidth(),canvas.getHeight(),L3D); //取得AB至CD線座標

                StringDC[0]=(float)L3D[0];
                StringDC[1]=(float)L3D[1];
                StringBD[0]=(float)L3D[2];
                StringBD[1]=(float)L3D[3];
                StringAD[0]=(float)L3D[4];
                StringAD[1]=(float)L3D[5];

                // setColor also resets alpha to the opaque value built into the colour, so it must
                // run before the fading checks below.
                boldlinepaint.setColor(BlueColor);
                // The fades apply cumulatively. PointCount 2 or less fades all three edges to
                // alpha 51 (about 20%). PointCount 3 draws AD fully, PointCount 4 draws AD and BD
                // fully, and 5 or more draws all three fully.
                if(PointCount<=2){
                    linepaint.setAlpha(51);
                    boldlinepaint.setAlpha(51);
                }
                canvas.drawLine(PointA[0], PointA[1], PointD[0], PointD[1], boldlinepaint); // 画一条直线
                canvas.drawLine(PointA[0], PointA[1], PointD[0], PointD[1], linepaint); // 画一条直线
                // Restores red for the remaining edges; this also makes the bold paint opaque
                // again until the next check fades it.
                boldlinepaint.setColor(RedColor);
                if(PointCount<=3){
                    linepaint.setAlpha(51);
                    boldlinepaint.setAlpha(51);
                }
                canvas.drawLine(PointB[0], PointB[1], PointD[0], PointD[1], boldlinepaint); // 画一条直线
                canvas.drawLine(PointB[0], PointB[1], PointD[0], PointD[1], linepaint); // 画一条直线
                if(PointCount<=4){
                    linepaint.setAlpha(51);
                    boldlinepaint.setAlpha(51);
                }
                canvas.drawLine(PointC[0], PointC[1], PointD[0], PointD[1], boldlinepaint); // 画一条直线
                canvas.drawLine(PointC[0], PointC[1], PointD[0], PointD[1], linepaint); // 画一条直线

                    if(ShowString){
                    // Label height from the 50-size paint; each label is shifted down by 0.85 of
                    // it, below its anchor.
                    float h = paint.descent() - paint.ascent();                      //计算文字高度
                    // Values above 10 show one decimal and smaller ones two; for example 123.456
                    // shows as 123.5, and 4.567 shows as 4.57.
                    if (LineAD*unit > 10) {                                                      // 画垂直边
                        df.applyPattern("0.0");
                    } else {
                        df.applyPattern("0.00");
                    }

                    // The vertical edge label uses the same blue as its line; the red or green
                    // text colour is restored afterwards for the other labels.
                    fontpaint.setColor(BlueColor);
                    String StringSum = globalVariable.ChangeDecimalPoint(df.format(LineAD*unit));
                    StringSum="H:"+StringSum;
                    canvas.drawText(StringSum, StringAD[0], StringAD[1]+h*0.85f, fontpaint);	//显示文字

                    if (LineBD*unit > 10) {                                                      // 画BD边
                        df.applyPattern("0.0");
                    } else {
                        df.applyPattern("0.00");
                    }

                    if(FontType!=1){
                        fontpaint.setColor(RedColor);
                        subpaint.setColor(RedColor);
                    }else{
                        fontpaint.setColor(GreenColor);
                        subpaint.setColor(GreenColor);
                    }

                    String StringBD = globalVariable.ChangeDecimalPoint(df.format(LineBD*unit));
                    canvas.drawText(StringBD, this.StringBD[0], this.StringBD[1]+h*0.85f, fontpaint);	//显示文字

                    if (LineDC*unit > 10) {                                                      // 画DC边
                        df.applyPattern("0.0");
                    } else {
                        df.applyPattern("0.00");
                    }

                    String StringDC = globalVariable.ChangeDecimalPoint(df.format(LineDC*unit));
                    canvas.drawText(StringDC, this.StringDC[0], this.StringDC[1]+h*0.85f, fontpaint);	//显示文字

                    df.applyPattern("0.00");
                    // The footer sits 20*Scale*ratio from the bottom-left corner; its unit suffix
                    // is the fixed English abbreviation, not the localized string.
                    StringSum =Unit_Distance+":"+ df.format(DLine * unit) + unitstr;
                    canvas.drawText(globalVariable.ChangeDecimalPoint(StringSum), 20f*Scale*ratio, canvas.getHeight()-20f*Scale*ratio, fontpaint);	//显示文字
                }
                break;
            case 2:  //2D 长宽
                graphic = new Graphic();
                // This layout passes the corners in A, B, C, D order; DisplayRectangle fills ten
                // values, namely anchors for AB, BD, DC and CA, plus the area anchor.
                double[] D2P=new double[8];
                D2P[0]=PointA[0];
                D2P[1]=PointA[1];
                D2P[2]=PointB[0];
                D2P[3]=PointB[1];
                D2P[4]=PointC[0];
                D2P[5]=PointC[1];
                D2P[6]=PointD[0];
                D2P[7]=PointD[1];
                graphic.DisplayRectangleSet(D2P);

                double[] L2D=new double[10];
                graphic.DisplayRectangle(canvas.getWidth(),canvas.getHeight(),4,L2D); //取得AB至CD線座標

                StringAB[0]=(float)L2D[0];
                StringAB[1]=(float)L2D[1];
                StringBD[0]=(float)L2D[2];
                StringBD[1]=(float)L2D[3];
                StringDC[0]=(float)L2D[4];
                StringDC[1]=(float)L2D[5];
                StringCA[0]=(float)L2D[6];
                StringCA[1]=(float)L2D[7];
                StringAREA[0]=(float)L2D[8];
                StringAREA[1]=(float)L2D[9];

                // Exact-match checks decide the fading here. PointCount 2 or less fades every
                // edge. PointCount 3 keeps only AB opaque, PointCount 4 keeps AB and BD, and 5 or
                // more keeps all four edges.
                if(PointCount<=2){
                    linepaint.setAlpha(51);
                    boldlinepaint.setAlpha(51);
                }
                canvas.drawLine(PointA[0], PointA[1], PointB[0], PointB[1], boldlinepaint); // 画一条直线
                canvas.drawLine(PointA[0], PointA[1], PointB[0], PointB[1], linepaint); // 画一条直线
                if(PointCount==3){
                    linepaint.setAlpha(51);
                    boldlinepaint.setAlpha(51);
                }
                canvas.drawLine(PointB[0], PointB[1], PointD[0], PointD[1], boldlinepaint); // 画一条直线
                canvas.drawLine(PointB[0], PointB[1], PointD[0], PointD[1], linepaint); // 画一条直线
                if(PointCount==4){
                    linepaint.setAlpha(51);
                    boldlinepaint.setAlpha(51);
                }
                canvas.drawLine(PointD[0], PointD[1], PointC[0], PointC[1], boldlinepaint); // 画一条直线
                canvas.drawLine(PointD[0], PointD[1], PointC[0], PointC[1], linepaint); // 画一条直线
                // CA has no check of its own, so it inherits whatever opacity DC was drawn with.
                canvas.drawLine(PointC[0], PointC[1], PointA[0], PointA[1], boldlinepaint); // 画一条直线
                canvas.drawLine(PointC[0], PointC[1], PointA[0], PointA[1], linepaint); // 画一条直线


                    if(ShowString){
                        float h = paint.descent() - paint.ascent();                      //计算文字高度
                    if (LineAB*unit > 10) {                                                      // 画AB边
                        df.applyPattern("0.0");
                    } else {
                        df.applyPattern("0.00");
                    }

                    String StringAB = globalVariable.ChangeDecimalPoint(df.format(LineAB*unit));
                    canvas.drawText(StringAB, this.StringAB[0], this.StringAB[1]+h*0.85f, fontpaint);	//显示文字

                    if (LineBD*unit > 10) {                                                      // 画BD边
                        df.applyPattern("0.0");
                    } else {
                        df.applyPattern("0.00");
                    }
                    String StringBD = globalVariable.ChangeDecimalPoint(df.format(LineBD*unit));
                    canvas.drawText(StringBD, this.StringBD[0], this.StringBD[1]+h*0.85f, fontpaint);	//显示文字

                    if (LineDC*unit > 10) {                                                      // 画DC边
                        df.applyPattern("0.0");
                    } else {
                        df.applyPattern("0.00");
                    }
                    String StringDC = globalVariable.ChangeDecimalPoint(df.format(LineDC*unit));
                    canvas.drawText(StringDC, this.StringDC[0], this.StringDC[1]+h*0.85f, fontpaint);	//显示文字

                    if (LineCA*unit > 10) {                                                      // 画CA边
                        df.applyPattern("0.0");
                    } else {
                        df.applyPattern("0.00");
                    }
                    String StringCA = globalVariable.ChangeDecimalPoint(df.format(LineCA*unit));
                    canvas.drawText(StringCA, this.StringCA[0], this.StringCA[1]+h*0.85f, fontpaint);	//显示文字

                    // Area converts with the factor squared; for example 10000 cm² in metres is
                    // 10000*0.0001 = 1, shown as "1.0". Areas above 10 show no decimals.
                    if ((LineAREA*Math.pow(unit,2)) > 10) {                                                      // 画面积
                        df.applyPattern("0");
                    } else {
                        df.applyPattern("0.0");
                    }
                    String StringArea = globalVariable.ChangeDecimalPoint(df.format(LineAREA*Math.pow(unit,2)));
                    canvas.drawText(StringArea, StringAREA[0], StringAREA[1]+h*0.85f, fontpaint);	//显示文字

                    df.applyPattern("0.00");
                    // Distance and area share one footer line, with the area ending in the plain
                    // unit suffix so that a superscript 2 can follow it.
                    String StringSum =Unit_Distance+":"+ df.format(DLine * unit) + unitstr;
                    StringSum = StringSum+" "+Unit_Area+":"+df.format(LineAREA * Math.pow(unit,2))+unitstr;
                    canvas.drawText(globalVariable.ChangeDecimalPoint(StringSum), 20f*Scale*ratio, canvas.getHeight()-20f*Scale*ratio, fontpaint);	//显示文字
                    // The superscript's x position is the footer's measured width past the left
                    // margin.
                    float textwidth=this.getTextWidth(fontpaint, StringSum);
                    StringSum=String.valueOf(2); //面积单位的平方上标
                    // Ascent is negative, so adding two thirds of it lifts the smaller "2" above
                    // the baseline.
                    canvas.drawText(globalVariable.ChangeDecimalPoint(StringSum),20f*Scale*ratio+textwidth, canvas.getHeight()-20f*Scale*ratio+fontpaint.ascent()*2f/3f, subpaint);	//显示文字


                }

                break;
            default:
                break;
        }
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

        return canvas;
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private int getTextWidth(Paint paint, String str) {
        int iRet = 0;
        if (str != null && str.length() > 0) {
            int len = str.length();
            float[] widths = new float[len];

            paint.getTextWidths(str, widths);

            for (int j = 0; j < len; j++) {
                iRet += (int) Math.ceil(widths[j]);
            }
        }

        return iRet;
    }
    //////////////////////////////////////设置相关/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void setSize(int sizex, int sizey) {
        WidthPixel = sizex;
        HeightPixel = sizey;
        this.invalidate();
    }

    public void setSaveLaser(double saveLaserX, double saveLaserY) {
        SaveLaserX = saveLaserX;
        SaveLaserY = saveLaserY;
        this.invalidate();
    }
    //////////////////////////////////////*******************************获取坐标*******************************/////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void setPointWidth(float pointwidth){
        PointWidth=pointwidth;
        this.invalidate();
    }    //设置+偏移量

    /**
     * Unlike the source-point setters, this does not invalidate; call Update or another setter to
     * redraw. For example, with PointWidth 5, the point (100, 200) is stored as (105, 205).
     */
    public void setPointA(float pointax, float pointay) {
        PointA[0] = pointax+PointWidth;
        PointA[1] = pointay+PointWidth;
    }    //设置实际坐标A

    public void setPointB(float pointbx, float pointby) {
        PointB[0] = pointbx+PointWidth;
        PointB[1] = pointby+PointWidth;
    }    //设置实际坐标B

    public void setPointC(float pointcx, float pointcy) {
        PointC[0] = pointcx+PointWidth;
        PointC[1] = pointcy+PointWidth;
    }    //设置实际坐标C

    public void setPointD(float pointdx, float pointdy) {
        PointD[0] = pointdx+PointWidth;
        PointD[1] = pointdy+PointWidth;
    }    //设置实际坐标D

    /**
     * Stored as doubles for Calculate; the matching getters truncate to int.
     */
    public void setsPointA(double sax, double say) {
        sPointA[0] = sax;
        sPointA[1] = say;
        this.invalidate();
    }    //元件传过来的坐标A

    public void setsPointB(double sbx, double sby) {
        sPointB[0] = sbx;
        sPointB[1] = sby;
        this.invalidate();
    }    //元件传过来的坐标B

    public void setsPointC(double scx, double scy) {
        sPointC[0] = scx;
        sPointC[1] = scy;
        this.invalidate();
    }    //元件传过来的坐标C

    public void setsPointD(double sdx, double sdy) {
        sPointD[0] = sdx;
        sPointD[1] = sdy;
        this.invalidate();
    }    //元件传过来的坐标D
    //////////////////////////////////////设置传感器相关/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void setType_Cam(int type_Cam) {
        Type_Cam = type_Cam;
        this.invalidate();
    }

    public void setLuy(double luy) {
        Luy = luy;
        this.invalidate();
    }

    public void setLx(double lx) {
        Lx = lx;
        this.invalidate();
    }

    public void setLy(double ly) {
        Ly = ly;
        this.invalidate();
    }

    public void setTh1xc(double th1xc) {
        this.th1xc = th1xc;
        this.invalidate();
    }

    public void setTh1yc(double th1yc) {
        this.th1yc = th1yc;
        this.invalidate();
    }

    public void setTh2xc(double th2xc) {
        this.th2xc = th2xc;
        this.invalidate();
    }

    public void setTh2yc(double th2yc) {
        this.th2yc = th2yc;
        this.invalidate();
    }

    public void setTh1x(double th1x) {
        this.th1x = th1x;
        this.invalidate();
    }

    public void setTh1y(double th1y) {
        this.th1y = th1y;
        this.invalidate();
    }

    public void setTh2x(double th2x) {
        this.th2x = th2x;
        this.invalidate();
    }

    public void setTh2y(double th2y) {
        this.th2y = th2y;
        this.invalidate();
    }

    /**
     * Passed to Calculate only by Adjust.
     */
    public void setDevice(int device) {
        Device = device;
        this.invalidate();
    }

    public void setDLine(double dline) {
        DLine = dline;
        this.invalidate();
    }

    /**
     * Phone pitch and roll; Adjust and the 3D routines read both, and the wall routine reads
     * neither.
     */
    public void setAngle(double pitch, double roll) {
        Pitch = pitch;
        Roll = roll;
        this.invalidate();
    }

    ////////////////////////////////////////设置单位相关///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public void setSetWidth(double setWidth) {
        SetWidth = setWidth;
        this.invalidate();
    }

    public void setSetHeight(double setHeight) {
        SetHeight = setHeight;
        this.invalidate();
    }
    /////////////////////////////////////////设置模式相关///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public void setDirectionType(int directiontype) {
        DirectionType = directiontype;
        this.invalidate();
    }

    public void setMode(int mode) {
        this.Mode = mode;
        this.invalidate();
    }

    public void setUnit(int unit) {
        this.Unit = unit;
        this.invalidate();
    }

    public void setScale(float scale){
        this.Scale=scale;
        this.invalidate();
    }

    public void setFontType(int fonttype){
        this.FontType=fonttype;
        this.invalidate();
    }

    public void setTimeStamp(int timestamp){
        this.TimeStamp=timestamp;
        this.invalidate();
    }

    public void setShowString(boolean showString){
        this.ShowString=showString;
        this.invalidate();
    }

    public void setPointCount(int pointcount){
        this.PointCount=pointcount;
        this.invalidate();
    }

    /**
     * Must be called before the first draw, because Draw reads globalVariable for strings, decimal
     * handling and test logging.
     */
    public void setGlobalVariable(GlobalVariable globalVariable){
        this.globalVariable=globalVariable;
        this.invalidate();
    }

    /**
     * Forces a redraw after setPointA to setPointD, which do not invalidate on their own.
     */
    public void Update(){
        this.invalidate();
    }

    ////////////////////////////////////////校正相关///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public int Adjust() {
        int ra = 0;
        double[] dth1x = new double[1];
        double[] dth1y = new double[1];
        double[] dth2x = new double[1];
        double[] dth2y = new double[1];
        calculate = new Calculate();
        // Sets the direction and the device before the adjust call, in the same set-then-run order
        // as the other routines.
        calculate.iPinCalibrateV2SetDir(0);
        calculate.iPinAdjustV2SetDev(Device);
        ra = calculate.iPinAdjustV2(th1xc, th1yc, th2xc, th2yc, DLine, Pitch, Roll, dth1x, dth1y, dth2x, dth2y);
        if (ra == 0) {
            th1x = dth1x[0];
            th1y = dth1y[0];
            th2x = dth2x[0];
            th2y = dth2y[0];
        }
        // The adjust info is filled whether or not the adjustment succeeded, so the debug getters
        // can show a failed attempt.
        calculate.iPinAdjustV2AdjustInfo(Dth1xc, Dth1yc, Dth2xc, Dth2yc, Dthgp, Dthgr, dth1x, dth1y, dth2x, dth2y);
        return ra;
    }

    /**
     * Calibrates from a reference sheet marked by the four points, then runs Adjust on success.
     * The return is the first nonzero code from either step, or 0 when both succeed.
     */
    public int GetCalibrate() {
        int ra = 0;

        double NewW, NewH;

        // The screen lengths of AB and BD are compared so that the sheet's longer side is assigned
        // to the longer marked edge. For example, with SetWidth 21, SetHeight 29.7, AB at 400
        // pixels and BD at 300 pixels, the values swap to width 29.7 and height 21.
        if (Math.sqrt(Math.pow(PointB[0] - PointA[0], 2)+Math.pow(PointB[1] - PointA[1], 2))
                > Math.sqrt(Math.pow(PointD[0] - PointB[0], 2)+Math.pow(PointD[1] - PointB[1], 2))) {
            if (SetHeight > SetWidth) {
                NewH = SetWidth;
                SetWidth = SetHeight;
                SetHeight = NewH;
            }
        } else {
            if (SetWidth > SetHeight) {
                NewW = SetHeight;
                SetHeight = SetWidth;
                SetWidth = NewW;
            }
        }

        //-----------------------------------------------------------------------------------------
        calculate = new Calculate();
        calculate.iPinCalibrateV2SetDir(0);
        // Calibration takes the source points in A, B, D, C order, along with the image centre and
        // laser spot.
        calculate.iPinCalibrateV2Set(Luy, Type_Cam, SetWidth, SetHeight, DLine, WidthPixel / 2, HeightPixel / 2, SaveLaserX, SaveLaserY, sPointA[0], sPointA[1],
                sPointB[0], sPointB[1], sPointD[0], sPointD[1], sPointC[0], sPointC[1]);

        double[] lx = new double[1];
        double[] ly = new double[1];
        double[] th1xc = new double[1];
        double[] th1yc = new double[1];
        double[] th2xc = new double[1];
        double[] th2yc = new double[1];
        ra = calculate.iPinCalibrateV2(lx, ly, th1xc, th1yc, th2xc, th2yc);
        // The info call runs regardless of the result; it overwrites DD, DLx and DLy, which Draw's
        // debug call also writes, so whichever runs last wins.
        calculate.iPinCalculateInfo(DType_Cam, DLc1, DLc2, DD, DLx, DLy);
        // On failure, Lx, Ly and the th*c values keep their earlier contents and Adjust is
        // skipped.
        if (ra == 0) {
            Lx = lx[0];
            Ly = ly[0];
            this.th1xc = th1xc[0];
            this.th1yc = th1yc[0];
            this.th2xc = th2xc[0];
            this.th2yc = th2yc[0];
            ra = Adjust();
        }
        return ra;
    }
    //////////////////////////////////////////获取相关参数///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public int getType_Cam() {
        return Type_Cam;
    }

    public int getDevice() {
        return Device;
    }

    public double getLx() {
        return Lx;
    }

    public double getLy() {
        return Ly;
    }

    public double getTh1xc() {
        return th1xc;
    }

    public double getTh1yc() {
        return th1yc;
    }

    public double getTh2xc() {
        return th2xc;
    }

    public double getTh2yc() {
        return th2yc;
    }

    public double getTh1x() {
        return th1x;
    }

    public double getTh1y() {
        return th1y;
    }

    public double getTh2x() {
        return th2x;
    }

    public double getTh2y() {
        return th2y;
    }

    /**
     * Returns 0 until a draw has computed a value.
     */
    public double getLineAB() {
        return LineAB;
    }

    public double getLineBD() {
        return LineBD;
    }

    public double getLineDC() {
        return LineDC;
    }

    public double getLineCA() {
        return LineCA;
    }

    public double getLineAD() {
        return LineAD;
    }
    public double getLineAREA() {
        return LineAREA;
    }
    /**
     * The int cast truncates toward zero, so 12.9 reads as 12 and -0.5 reads as 0.
     */
    public int getsPointAx() {
        return (int) sPointA[0];
    }

    public int getsPointAy() {
        return (int) sPointA[1];
    }

    public int getsPointBx() {
        return (int) sPointB[0];
    }

    public int getsPointBy() {
        return (int) sPointB[1];
    }

    public int getsPointCx() {
        return (int) sPointC[0];
    }

    public int getsPointCy() {
        return (int) sPointC[1];
    }

    public int getsPointDx() {
        return (int) sPointD[0];
    }

    public int getsPointDy() {
        return (int) sPointD[1];
    }

    /**
     * Written by the debug info calls in Draw.
     */
    public double getDth1x() {
        return Dth1x[0];
    }

    public double getDth1y() {
        return Dth1y[0];
    }

    public double getDth2x() {
        return Dth2x[0];
    }

    public double getDth2y() {
        return Dth2y[0];
    }

    /**
     * Written only by Adjust's info call.
     */
    public double getDth1xc() {
        return Dth1xc[0];
    }

    public double getDth1yc() {
        return Dth1yc[0];
    }

    public double getDth2xc() {
        return Dth2xc[0];
    }

    public double getDth2yc() {
        return Dth2yc[0];
    }

    public double getDthgp() {
        return Dthgp[0];
    }

    public double getDthgr() {
        return Dthgr[0];
    }

    public double getDLx() {
        return DLx[0];
    }

    public double getDLy() {
        return DLy[0];
    }

    public double getDD() {
        return DD[0];
    }

    /**
     * Written only by GetCalibrate's info call.
     */
    public double getDLc1() {
        return DLc1[0];
    }

    public double getDLc2() {
        return DLc2[0];
    }

    /**
     * The stored int is widened to double on return.
     */
    public double getDType_Cam() {
        return DType_Cam[0];
    }

}
